/*
 * Static helpers for an Android client. They control the soft keyboard and read network and
 * mobile-data state, partly by reflection on the connectivity service. They also parse qids and
 * phone numbers, convert between half-width and full-width text, limit EditText length, convert dp
 * and px, ping hosts and find the host IP. For QR codes they serialise primitives to bytes, wrap
 * the bytes in a prefixed Base64 string and draw bitmaps. Many methods take their Context from
 * NVideoApp.getContext(), so the application must be set up before they run. The text-width
 * helpers share isChinese and count a matching character as two units and any other character as
 * one.
 */
package com.pelverel.nvideo.kit;

import org.fenvavia.ngn.utils.Log;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.db.RelativeInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the public notification fields are shared static state that any
 * caller can replace.
 */
public final class ToolKit {
    
    private static final String TAG = "ToolKit";

    /**
     * Passed to ping as the -c packet count in PingIp.
     */
    private static final int PING_TIMES = 1;

    /**
     * Passed to ping as the -w deadline in seconds in PingIp, which bounds how long the worker
     * thread blocks.
     */
    private static final int PING_TIME_OUT = 5;

    /**
     * Column count that getNumOfSingleLine returns when the TextView's width converts to 0 dp, for
     * example before the view has been laid out.
     */
    private static int DEFALT_WIDTH = 10;

    /**
     * Leading digits of a V number; with PHONE_NUMBER_LENGTH of 11, isVNumber expects exactly 8
     * more digits after it.
     */
    public static final String VNUMBER_PREFIX = "200";

    public static NotificationManager mNotifManager;

    public static PendingIntent mPendingIntent;

    // 半角转全角
    static final char DBC_SPACE = ' ';

    /**
     * The full-width ideographic space U+3000, which ToSBC writes for each ASCII space and ToDBC
     * maps back.
     */
    static final char SBC_SPACE = 12288;

    /**
     * First printable ASCII character '!'; the convertible half-width range runs from here to '~'
     * inclusive.
     */
    static final char DBC_CHAR_START = 33;

    static final char DBC_CHAR_END = 126;

    /**
     * Each bound of this range equals the matching ASCII bound plus CONVERT_STEP, so the two
     * ranges map one-to-one.
     */
    static final char SBC_CHAR_START = 65281;

    static final char SBC_CHAR_END = 65374;

    /**
     * Offset between the two ranges: 33 + 65248 = 65281 and 126 + 65248 = 65374.
     */
    static final int CONVERT_STEP = 65248;

    public static void hideKeyboard(View view) {
        // A null view is ignored; otherwise the view's window token tells the input method which
        // window to hide from, and HIDE_NOT_ALWAYS leaves alone a keyboard that was opened
        // explicitly.
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) NVideoApp.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboard() {
        // Toggles the soft input instead of naming a window, so the result depends on whether the
        // keyboard is visible at call time.
        InputMethodManager imm = (InputMethodManager) NVideoApp.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(View view) {
        // First asks to show input for the view's window with SHOW_FORCED, then toggles with
        // HIDE_IMPLICIT_ONLY; the view must be non-null because its window token is read.
        InputMethodManager imm = (InputMethodManager) NVideoApp.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(view.getWindowToken(),
                InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Returns whether mobile data is enabled, or {@code false} if no SIM card
     * is ready or the query fails.
     */
    public static boolean isMobileDataEnable() {
        // Without a ready SIM the reflection below is skipped and false is returned.
        if (!NVideoApp.getTerminal().isSimCardReady()) {
            return false;
        }

        boolean isMobileDataEnable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) NVideoApp.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Reads ConnectivityManager's private mService field and calls getMobileDataEnabled on
            // that object; a missing field or method or a refused access is caught, which leaves
            // the result false.
            Class cmClass = Class.forName(cm.getClass().getName());
            Field field = cmClass.getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(cm);

            Class serviceClass = Class.forName(service.getClass().getName());
            java.lang.reflect.Method isDataNetTypeWorkingMethod = serviceClass.getDeclaredMethod("getMobileDataEnabled");
            isDataNetTypeWorkingMethod.setAccessible(true);

            Object obj = isDataNetTypeWorkingMethod.invoke(service);
            Log.d(TAG, "isMobileDataEnable() getMobileDataEnabledMethod=" + obj);
            // Unboxes the returned Boolean; a null return would throw here and also end as false.
            isMobileDataEnable = (Boolean) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMobileDataEnable;
    }

    /**
     * Dangerous API
     * <p>
     * WARNING: setMobileDataEnabled of the connectivity service is a private,
     * hidden API reached through reflection.
     *
     * @param enabled
     */
    public static void setMobileDataEnable(boolean enabled) {
        // Logs the state before the change so the log can be compared with the one written after
        // it.
        Log.d(TAG, "setMobileDataEnable() SDK_INT=" + Build.VERSION.SDK_INT + ", " + isMobileDataEnable());
        try {
            ConnectivityManager cm = (ConnectivityManager) NVideoApp.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            Class cmClass = Class.forName(cm.getClass().getName());
            Field field = cmClass.getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(cm);

            Class serviceClass = Class.forName(service.getClass().getName());

            // Tries the one-argument setMobileDataEnabled first and, if that fails for any reason,
            // the (String, boolean) variant with "0"; if both fail, the outer catch prints the
            // stack trace and the state is left as it was.
            try {
                java.lang.reflect.Method setMobileDataEnabledMethod = serviceClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(service, enabled);
            } catch (Exception e) {
                java.lang.reflect.Method setMobileDataEnabledMethod =
                        serviceClass.getDeclaredMethod("setMobileDataEnabled", String.class, boolean.class);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(service, "0", enabled);
            }

            // Reads the state back through isMobileDataEnable, so the log shows whether the call
            // took effect.
            Log.d(TAG, "Success change data connection state." + isMobileDataEnable());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getMessageList(List<Map<String, Object>> data) {
        // Returns null, not an empty list, for null or empty input. Each map gives one "qid=name"
        // entry, for example relative_qid "123" and relative_name "Mum" give "123=Mum", and a
        // missing key shows up as the text "null".
        ArrayList<String> list = null;
        if (data != null && data.size() != 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < data.size(); i++) {
                list.add(data.get(i).get("relative_qid") + "=" + data.get(i).get("relative_name"));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getMessageListForAddGuardians(List<Map<String, Object>> data) {
        // Returns null for null or empty input; each relative_qid value is cast to String, so a
        // non-String value throws ClassCastException.
        ArrayList<String> list = null;
        if (data != null && data.size() != 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < data.size(); i++) {
                list.add((String) data.get(i).get("relative_qid"));
            }
        }
        return list;
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // StringBuilder 重新封装
    //
    // ///////////////////////////////////////////////////////////////////////////
    public static String concat(String... strings) {
        // Skips null elements and returns "" for a null or empty array, so concat("a", null, "b")
        // gives "ab" and concat() gives "".
        String ret = "";
        if (strings == null || strings.length == 0)
            return ret;
        if (strings.length == 1) {
            ret = strings[0] != null ? strings[0] : "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.length; i++) {
                if (strings[i] != null) {
                    sb.append(strings[i]);
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    public static String trimLeaddingZero(String toTrim) {
        // firstNoZero starts at the length, so an all-zero input becomes "". For example "007"
        // gives "7", "000" gives "" and null gives "".
        if (!TextUtils.isEmpty(toTrim)) {
            int firstNoZero = toTrim.length(); // = toTrim.length() if no
            for (int i = 0; i < toTrim.length(); i++) { // non - '0' chars
                if (toTrim.charAt(i) != '0') {
                    firstNoZero = i;
                    break;
                }
            }
            if (firstNoZero != 0)
                toTrim = toTrim.substring(firstNoZero);
        } else {
            toTrim = "";
        }
        return toTrim;
    }

    private static final int PHONE_NUMBER_LENGTH = 11;

    public static boolean isVNumber(String text) {
        Log.d(TAG, "isVNumber:"+text);
        boolean isDigit = false;
        if (TextUtils.isEmpty(text)) {
            isDigit = false;
        } else {
            // Builds ^(200)\d{8}$ on every call, so only 11-digit strings that start with the
            // prefix match: "20012345678" is true, "2001234567" is false.
            Pattern p = Pattern.compile("^(" + VNUMBER_PREFIX + ")\\d{" + (PHONE_NUMBER_LENGTH - VNUMBER_PREFIX.length()) + "}$");
            Matcher m = p.matcher(text);
            isDigit = m.matches();
        }
        return isDigit;
    }

    public static boolean isNumberOfNoAudioCODE(String text) {
        // Both prefixes are three digits long, so the same {8} count gives 11 digits for either;
        // for example "17312345678" matches.
        Pattern p = Pattern.compile("^((173)|("+VNUMBER_PREFIX+"))\\d{" + (PHONE_NUMBER_LENGTH - VNUMBER_PREFIX.length()) + "}$");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    public static boolean isStartWithNum(String s) {
        // True when the first character is a digit: "9abc" is true, "abc9" and "" are false.
        String reg = "^\\d.*$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(s);
        return m.matches();
    }

    public static boolean isSpecialChracter(String s){
        // matches() needs the whole input to match this one-character class, so the result is true
        // only for a single listed character: "@" gives true, "a@" gives false.
        String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        return m.matches();
    }

    /**
     * To chmod the file.
     *
     * @param path  The path of chmod file.
     * @return      True if execute success,otherwise false
     */
    public static boolean chmod(String path) {
        Process proc = null;
        Runtime runtime = Runtime.getRuntime();
        boolean result = false;
        try {
            // Runtime.exec(String) splits the command on whitespace, so the absolute path is
            // passed as one argument only when it has no spaces.
            String cmd = "chmod 777 " + new File(path).getAbsolutePath();
            proc = runtime.exec(cmd);
            // Blocks until chmod exits; the result is true only for exit code 0, and any exception
            // leaves it false.
            result = ( proc.waitFor() == 0 );
            } catch (Exception e) {
                e.printStackTrace();
            }
        return result;
    }

    /**
     * To get current activated network.
     *
     * @return  Activated network type.Or empty if not match any network.
     */
    @SuppressLint("InlinedApi")
    public static String getNetType() {
        ConnectivityManager connMgr = (ConnectivityManager) NVideoApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return "";
        }
        // 检查网络连接
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks in the order Wi-Fi, mobile, WiMAX, Ethernet, and the first connected type wins,
        // so a device on both Wi-Fi and mobile data reports "TYPE_WIFI"; "" means none is
        // connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            return "TYPE_WIFI";
        }
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return "TYPE_MOBILE";
        }
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX); // WiMAX
                                                                                // 网络
        if (networkInfo != null && networkInfo.isConnected()) {
            return "TYPE_WIMAX";
        }

        /*
         * TYPE_ETHERNET is only available from Android API version 13.
         */
            if (Build.VERSION.SDK_INT >= 13) {
                networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (networkInfo != null && networkInfo.isConnected()) {
                    return "TYPE_ETHERNET";
                }
            }

        return "";
    }
    
    public static void setEditTextSelection(EditText editText, int index) {

        // Selection.setSelection throws IndexOutOfBoundsException when index lies outside 0..text
        // length.
        Editable etable = editText.getText();

        Selection.setSelection(etable, index);
    }

    public static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }
    
    public static void limitEditTextLength(final EditText editText, final int length) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts weighted units again on every change, with 2 for isChinese characters and
                // 1 for others. For a length of 20, ten such characters fit, and an eleventh
                // brings the count to 22, so the text is cut to the first ten.
                int Znum = 0, Enum = 0;
                char[] nameChars = s.toString().toCharArray();
                for (int i = 0; i < nameChars.length; i++) {
                    if (isChinese("" + nameChars[i]))
                        Znum += 2;
                    else
                        Enum++;
                    // 我们已限制输入文字的字节数，如果超过了，就截去超过的那一部分
                    // 最后还要把光标一直移到最后
                    if(Znum + Enum> length) {
                        // Keeps only the characters before the one that overflowed. setText fires
                        // this watcher again, but the shorter text stays within the limit, so the
                        // second pass changes nothing; the caret is then placed at the end.
                        editText.setText(s.toString().substring(0, i));
                        Editable etable = editText.getText();
                        Selection.setSelection(etable, s.toString().substring(0, i).length());
                        break;
                    }                                           
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
     }
    
    /** 
     * 半角字符串转全角字符串 
     *  
     * @param src 
     *            要转换的字符串 
     * @return 转换后的字符串 
     */  
    public static String ToSBC(String src)  
    {  
        // Null is returned unchanged. A space becomes SBC_SPACE, '!'..'~' are shifted up by
        // CONVERT_STEP ('A' 65 becomes 65313), and every other character is copied unchanged.
        if (src != null)  
        {  
            StringBuilder buf = new StringBuilder(src.length());  
            char[] ca = src.toCharArray();  
            for (int i = 0; i < ca.length; i++)  
            {  
                if (ca[i] == DBC_SPACE)  
                {  
                    buf.append(SBC_SPACE);  
                }  
                else if ((ca[i] >= DBC_CHAR_START) && (ca[i] <= DBC_CHAR_END))  
                {  
                    buf.append((char) (ca[i] + CONVERT_STEP));  
                }  
                else  
                {  
                    buf.append(ca[i]);  
                }  
            }  
            src = buf.toString();  
            return src;  
        }  
        else  
        {  
            return src;  
        }  
    }    
  
    public static String ToDBC(String src)  
    {  
        // The inverse of ToSBC: 65281..65374 are shifted down by CONVERT_STEP and 12288 becomes a
        // space. Because 12288 lies below the shifted range, the order of the two tests does not
        // matter.
        if (src != null)  
        {  
            StringBuilder buf = new StringBuilder(src.length());  
            char[] ca = src.toCharArray();  
            for (int i = 0; i < src.length(); i++)  
            {  
                if (ca[i] >= SBC_CHAR_START && ca[i] <= SBC_CHAR_END)  
                {  
                    buf.append((char) (ca[i] - CONVERT_STEP));  
                }  
                else if (ca[i] == SBC_SPACE) // 如果是全角空格  
                {  
                    buf.append(DBC_SPACE);  
                }  
                else  
                { // 否则不转换  
                    buf.append(ca[i]);  
                }  
            }  
            src = buf.toString();  
            return src;  
        }  
        else  
        {  
            return src;  
        }  
    }
    
    /**
     * Get text view's number of a single line.
     */
    public static int getNumOfSingleLine(TextView textView) {
       
        // Measures with UNSPECIFIED specs but then reads getWidth(), the laid-out width. The
        // column count is that width in dp divided by the text size in dp: 540 px at density 1.5
        // is 360 dp, and 24 px text is 16 dp, so the result is 22.
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        textView.measure(width, height);

        textView.measure(width, height);
        width = textView.getWidth();
        width =  px2dip(NVideoApp.getContext(), width);
        if (width == 0) {
            width = DEFALT_WIDTH;
        } else {
            int textsize = px2dip(NVideoApp.getContext(), textView.getTextSize());
            width = width/textsize;
        }
        return width;
    }
    
    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(float dpValue) {
        // TypedValue gives a float and the cast truncates, so 3 dp at density 1.5 gives 4 here but
        // 5 from dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, NVideoApp.getContext().getResources().getDisplayMetrics());
    }
    
    public static int px2dip(Context context, float pxValue) {
        // Rounds to the nearest dp: 45 px at density 1.5 is 30 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    
    public static String getTextViewResourse(String resourse, int num) {
        // Adds a newline after the character at which the weighted count reaches num*2 and then
        // starts a new count, so num is the number of two-unit characters per line. With num 2,
        // "abcdef" becomes "abcd\nef".
        String tempString = "";
        // 算出文本框一行有多少个文字,一个汉字顶两个英文字母的长度
        int Znum = 0, Enum = 0;
        char[] nameChars = resourse.toString().toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            if (isChinese("" + nameChars[i]))
                Znum += 2;
            else
                Enum++;
            if ((Znum + Enum) >= (num*2)) {
                tempString += nameChars[i]+"\n";
                Znum = 0;
                Enum = 0;
            }
            else {
                tempString += nameChars[i];
            }
        }
        
        return tempString;
    }
    
    
    /**
     * Init and get EditText object on modify relative name.
     */
    @SuppressWarnings("deprecation")
    public static EditText initEditTextOfModifyRelativeName(Context mContext, String mRelativeName, String mRelativeQid) {
        EditText editText = new EditText(mContext);
        // The dimension in px divided by density gives a dp value, and setTextSize reads it as sp,
        // so at a font scale of 1 the text shows at the resource size.
        float textsize = mContext.getResources().getDimension(ResourceManager.getDimen("ts_55"))/mContext.getResources().getDisplayMetrics().density;
        editText.setTextSize(textsize);
        editText.setSingleLine();
        // The name is filled in only when it differs from the number getPhoneNumber derives from
        // the qid, so a name that only repeats the default number leaves the field empty.
        if (mRelativeName != null && !mRelativeName.equals(ToolKit.getPhoneNumber(mRelativeQid, null))) {
            editText.setText(mRelativeName);
            ToolKit.setEditTextSelection(editText, mRelativeName.length());
        }
        // 20 weighted units allow up to 10 two-unit characters or 20 others.
        ToolKit.limitEditTextLength(editText, 20);
        editText.setSelectAllOnFocus(true);
        
        return editText;
    }

    public static float convertToPx(int unit, float size) {
        // unit is one of the TypedValue.COMPLEX_UNIT_* constants, and the result is an unrounded
        // float.
        Resources res = NVideoApp.getContext().getResources();
        return TypedValue.applyDimension(unit, size, res.getDisplayMetrics());
    }

    /**
     * Insert SMS text to System SMS database
     *
     * @param context
     * @param number
     * @param text
     */
    public static void insertSMStoDB(Context context, String number, String text) {
        // Writes one row to the system SMS provider with read 0 and type 2, the provider's
        // sent-message type, stamped with the current time.
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("type", 2);
        values.put("address", number);
        values.put("body", text);

        context.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    /*
     * 汉字
     */
    private static boolean isChinese(String text) {
        // The first alternative matches one CJK unified ideograph. The second matches any run,
        // even an empty one, of characters in U+FE30–U+FFA0, which includes the full-width forms
        // ToSBC produces. Callers pass one character at a time, so each full-width character also
        // counts as two units.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]|[\ufe30-\uffa0]*");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * get phone number
     * 
     * @param qid
     * @param load_flags
     * @return
     */
    public static String getPhoneNumber(String qid, Integer load_flags) {
        // Drops the last character of the qid unless load_flags marks a special qid; for example
        // "138001380001" becomes "13800138000". A null flag also drops it, and an empty qid makes
        // substring throw.
        if (qid == null) {
            return null;
        }
        if (load_flags == null) {
            qid = qid.substring(0, qid.length() - 1);
        } else if (RelativeInfo.isSpecialQid(load_flags)) {
            // Special qid like guest do nothing, direct return qid
        } else {
            qid = qid.substring(0, qid.length() - 1);
        }
        return qid;
    }

    /**
     * Removes a leading '+' and every non-digit character. Returns
     * {@code null} if fewer than PHONE_NUMBER_LENGTH digits are available.
     * 
     * @param phone_number
     * @return
     */
    public static String formatPhoneNumber(String phone_number) {
        if (phone_number == null) {
            return null;
        }
        // The length is checked before and after removing a leading '+', and again after keeping
        // only digits. Longer results are not cut, so "+86 138-0013-8000" gives "8613800138000".
        if (phone_number.length() < PHONE_NUMBER_LENGTH) {
            return null;
        }
        if ('+' == phone_number.charAt(0)) {
            phone_number = phone_number.substring(1);
        }
        if (phone_number.length() < PHONE_NUMBER_LENGTH) {
            return null;
        }

        StringBuffer sb = new StringBuffer(PHONE_NUMBER_LENGTH);
        for (int i = 0; i < phone_number.length(); i++) {
            char ch = phone_number.charAt(i);
            if ('0' <= ch && ch <= '9') {
                sb.append(ch);
            }
        }
        if (sb.length() < PHONE_NUMBER_LENGTH) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Returns the given name, or the phone number derived from the qid when
     * the name is empty.
     * 
     * @param qid
     * @param name
     * @param load_flags
     * @return
     */
    public static String createRelativeNameFromQid(String qid, String name, Integer load_flags) {
        // An empty name falls back to getPhoneNumber, so the load_flags rules there decide whether
        // the qid's last character is dropped.
        if (name == null || name.length() == 0) {
            return getPhoneNumber(qid, load_flags);
        }
        return name;
    }

    // Terminal type 1: TV
    public static boolean isTvRelative(String qid) {
        return isTerminal(1, qid);
    }

    // Terminal type 0: phone
    public static boolean isPhoneRelative(String qid) {
        return isTerminal(0, qid);
    }

    private static boolean isTerminal(int terminal, String qid) {
        // Compares the type code that TerminalInterface derives from the qid with the code asked
        // for.
        return terminal == TerminalInterface.getTerminalType(qid);
    }

    public static void PingIp(final String ipString, final Handler mHandler, final int what) {
        // Each call starts its own thread, which blocks in waitFor for up to PING_TIME_OUT
        // seconds.
        Thread pingThread = new Thread() {
            @Override
            public void run() {
                int status = -1;
                try {
                    Log.i(TAG, "ip address==" + ipString);
                    Process p = Runtime.getRuntime().exec(
                            new StringBuilder("ping -c ").append(PING_TIMES).append(" -w ")
                                    .append(PING_TIME_OUT).append(" ").append(ipString)
                                    .toString());
                    // The exit status of the ping process becomes the result; any exception sets
                    // it to -1.
                    status = p.waitFor();
                    Log.i(TAG, "ping ip");
                } catch (Exception e) {
                    status = -1;
                    Log.e(TAG, e.getLocalizedMessage());
                } finally {
                    // Sent from finally, so exactly one message per call reaches the handler, with
                    // the status boxed as obj under the caller's what code.
                    mHandler.sendMessage(mHandler.obtainMessage(what, status));
                }
            }
        };
        pingThread.start();
    }
    
    /**
     * 
     * @param on
     * @param mContext
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(boolean on, Activity mContext) {
        // Sets or clears only the translucent-status bit and keeps every other window flag;
        // setAttributes is needed to apply the changed params.
        Window win = mContext.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
    
    /**
     * Transform data into byte array.
     * 
     * @param datas
     *            Source data
     * @return Byte array
     * @throws IOException
     */
    public static byte[] dataToBytes(List<Object> datas) throws IOException {
        // Null or empty input gives null. Values are written in list order with no type tags, so a
        // reader must know the order and types in advance.
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < datas.size(); i++) {
                Object data = datas.get(i);
                // A null element or an unsupported type aborts the whole call, and any bytes
                // already written are discarded.
                if (data == null) {
                    throw new NullPointerException("data can not be null.");
                }

                if (data instanceof String) {
                    // writeUTF writes a 2-byte length and then modified UTF-8, so "ab" followed by
                    // Integer 5 gives 4 + 4 = 8 bytes.
                    dos.writeUTF((String) data);
                } else if (data instanceof Boolean) {
                    dos.writeBoolean((Boolean) data);
                } else if (data instanceof Byte) {
                    dos.writeByte((Byte) data);
                } else if (data instanceof Short) {
                    dos.writeShort((Short) data);
                } else if (data instanceof Character) {
                    dos.writeChar((Character) data);
                } else if (data instanceof Integer) {
                    dos.writeInt((Integer) data);
                } else if (data instanceof Float) {
                    dos.writeFloat((Float) data);
                } else if (data instanceof Long) {
                    dos.writeLong((Long) data);
                } else if (data instanceof Double) {
                    dos.writeDouble((Double) data);
                } else {
                    throw new IllegalArgumentException(data.getClass().getCanonicalName() + " not supported.");
                }
            }
        } finally {
            dos.close();
        }

        // ByteArrayOutputStream keeps its data after close, so reading it after the finally block
        // works.
        return baos.toByteArray();
    }
    
    /**
     * Charset hint passed to the QR encoder so non-ASCII content is encoded as UTF-8.
     */
    private static final String QR_CHARSET = "UTF-8";
    /**
     * Marker that decodeQRCodeString requires before it will Base64-decode a scanned string.
     */
    private static final String QR_PREFIX = "pelverel:";
    
    /**
     * Encode String to show on Qr code.
     *
     * @param contentBytes 
     *         Content byte array
     * @return
     */
    public static String encodeQRCodeString(byte[] contentBytes) {
        try {
            // Null or empty input gives null. Base64.DEFAULT wraps long output and ends with a
            // newline, so the bytes {1,2,3} give the prefix followed by "AQID\n".
            if (contentBytes != null && contentBytes.length > 0) {
                String base64 = Base64.encodeToString(contentBytes, Base64.DEFAULT);
                return new StringBuilder(QR_PREFIX).append(base64).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decode String from Qr code scan result.
     * @param qrContent
     *          Qr code content
     * @return
     */
    public static byte[] decodeQRCodeString(String qrContent) {
        // Returns null when the prefix is missing or the Base64 text is malformed; the decoder's
        // exception is caught and printed.
        if (!TextUtils.isEmpty(qrContent) && qrContent.startsWith(QR_PREFIX)) {
            try {
                String base64String = qrContent.substring(QR_PREFIX.length());
                return Base64.decode(base64String, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Make QR code BitMap
     *
     * @param content
     *          Src content
     * @param bitmapSize
     *          Bitmap size
     * @param padding
     *          Padding
     * @param callback
     *          Callback
     */
    public static void makeQRCodeBitmap(final String content, final int bitmapSize, final int padding, final QRCodeCallback callback) {
        // With no callback nobody could receive the result, so no work is started.
        if (callback == null) {
            return;
        }

        // The encoding and drawing run in doInBackground, and the result goes back through
        // onPostExecute on the main thread. AsyncTask.execute has to be called from the main
        // thread, so this method must be too.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // A two-slot result: slot 0 holds a Boolean for success and slot 1 holds the
                // Bitmap or the Exception.
                Object[] result = new Object[2];
                try {
                    Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                    hints.put(EncodeHintType.CHARACTER_SET, QR_CHARSET);
                    QRCode qrCode = Encoder.encode(content, ErrorCorrectionLevel.M, hints);
                    // A version-1 symbol (21×21 modules) is encoded again with the version forced
                    // to 2 (25×25), so very short content is never drawn as the smallest symbol.
                    if (qrCode.getVersion().getVersionNumber() < 2) {
                        hints.put(EncodeHintType.QR_VERSION, 2);
                        qrCode = Encoder.encode(content, ErrorCorrectionLevel.M, hints);
                    }
                    ByteMatrix bm = qrCode.getMatrix();
                    int w = bm.getWidth();
                    int h = bm.getHeight();
                    int s = Math.max(w, h);
                    // Modules are scaled to fill the area inside the padding and centred on the
                    // other axis. For a 300 px bitmap with 25 px padding and 25 modules, realSize
                    // is 250, blockSize is 10 and both offsets are 0.
                    int realSize = bitmapSize - padding - padding;
                    float blockSize = 1f * realSize / s;
                    float oriX = (realSize - w * blockSize) / 2;
                    float oriY = (realSize - h * blockSize) / 2;

                    // Create Bitmap and draw
                    Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Config.ARGB_4444);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    canvas.drawColor(Color.WHITE);
                    canvas.save();
                    // The clip keeps the fractional-sized module squares inside the padded area;
                    // the translate moves the origin to the symbol's top-left corner.
                    canvas.clipRect(padding, padding, padding + realSize, padding + realSize);
                    canvas.translate(padding, padding);
                    canvas.translate(oriX, oriY);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            byte b = bm.get(x, y);
                            // Only non-zero matrix cells are drawn, as black squares, over the
                            // white background.
                            if (0 != b) {
                                float left = x * blockSize;
                                float top = y * blockSize;
                                canvas.drawRect(left, top, left + blockSize, top + blockSize, paint);
                            }
                        }
                    }
                    canvas.restore();
                    result[0] = true;
                    result[1] = bitmap;
                } catch (Exception e) {
                    result[0] = false;
                    result[1] = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object object) {
                if (callback != null && object != null) {
                    Object[] result = (Object[])object;
                    // Reports through exactly one callback method, on the main thread, once the
                    // task completes.
                    if (result.length >= 2 && result[0] != null) {
                        boolean ok = (Boolean)result[0];
                        if (ok) {
                            callback.succeed((Bitmap)result[1]);
                        } else {
                            callback.failed((Exception)result[1]);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * QR Code callback
     *
     */
    public interface QRCodeCallback {
        /**
         * Receives the finished QR bitmap on the main thread.
         */
        void succeed(Bitmap bitmap);

        /**
         * Receives the exception thrown while encoding or drawing, on the main thread.
         */
        void failed(Exception e);
    }

    /**
     * 优先获取eth0端口的Ip对象,如果eth0不存在或者未获取到则随机从集合里面取出一个或者获取不为空的IP对象;
     * 如果maps没有数据说明获取Ip出现异常了,异常则返回<code>null</code>.
     */
    private static final String ETH0 = "eth0";

    public static String getHostIp() {
        // The map keeps one address per interface name, so the last non-loopback address listed
        // for an interface, which may be IPv6, replaces earlier ones.
        Map<String, String> maps = new HashMap<String, String>();
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                Enumeration<InetAddress> ipAddr = intf.getInetAddresses();
                while (ipAddr.hasMoreElements()) {
                    InetAddress inetAddress = ipAddr.nextElement();
                    String ipaddress = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress()) {
                        maps.put(name, ipaddress);
                    }
                }
            }
            // Without eth0 the result is the first value in HashMap iteration order, which is not
            // defined. When no address was collected, toArray()[0] throws, and the empty catch
            // leaves the result null.
            hostIp = maps.containsKey(ETH0) ? maps.get(ETH0) : (String) maps.values().toArray()[0];
        } catch (Exception e) {

        }
        return hostIp;
    }

    public static void dumpClass(String className) {
        try {
            // Loads the class by name; an unknown name is caught and printed, and nothing is
            // logged.
            dumpClass(Class.forName(className));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dumpClass(Class clazz) {
        try {
            Log.d(TAG, "dumpClass() class=" + clazz.getName());

            // getMethods and getFields list only public members, including inherited ones; each is
            // logged with its index.
            Method []ms = clazz.getMethods();
            for (int i = 0; i < ms.length; i++) {
                Log.d(TAG, "dumpClass() method[" + i + "]=" + ms[i]);
            }

            Field []fs = clazz.getFields();
            for (int i = 0; i < fs.length; i++) {
                Log.d(TAG, "dumpClass() field[" + i + "]=" + fs[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
