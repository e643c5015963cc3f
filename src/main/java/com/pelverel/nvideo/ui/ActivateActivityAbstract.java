/*
 * Runs phone-number activation. The user picks a country and requests a verification code (method
 * 20). They then type a 4-character code, accept the agreement and submit (method 9). A successful
 * registration saves credentials and starts a login (method 0). A successful login makes the
 * handler check once a second for MQTT and, when ShareState.enabled is set, for the SIP sign
 * result, then leave for the main menu or return a result. Server replies change the UI through
 * handler message codes 1 to 6, where 6 is the shared failure path.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.database.CountryCodeDao;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.ui.more.AgreementActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.SmsObserver;
import com.pelverel.nvideo.util.ToolKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivateActivityAbstract extends AbstractStandardActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static flag set true in initViews and false in finish and onDestroy, so other code can tell
     * whether this screen is showing.
     */
    public static boolean activityVisible = false;
    private Button okButton;
    private Button getCodeButton;
    private View countryCodeButton;
    // 收发协议
    private CheckBox agreeCheckBox;
    private TextView protocolView;
    private TextView countryCodeView;
    /**
     * Seconds left before the get-code button is enabled again. It is set to 60 by a successful
     * method 20 reply and counted down by handler message 1.
     */
    private int countdownSeconds = 0;
    /**
     * Stored as digits without "+", because the phone watcher, onClick and the submit paths parse
     * it as an int.
     */
    private String countryCode;
    private String countryName;
    private SmsObserver smsObserver;
    protected EditText phoneNumberEdit;
    protected EditText activateCodeEdit;
    /**
     * True only while the activation code field holds exactly 4 trimmed characters. Together with
     * the agree checkbox it decides whether the OK button is enabled.
     */
    private boolean codeValid;
    /**
     * Chooses verify_code_type for the next code request: true sends 0, false sends 1. A
     * successful request sets it false, and the countdown end may set it back to true.
     */
    private boolean useSmsCode = true;
    /**
     * Set only by handler message 4 and read by finish to choose the activity result.
     */
    private boolean loginSucceeded;
    /**
     * Saved by submitActivation so that the method 9 reply can store it with the password the
     * server returns.
     */
    private String phoneNumber;
    /**
     * Matches the login reply in onServerMessage case 0. Other method 0 replies are ignored.
     */
    private int loginRequestId = Integer.MIN_VALUE;
    private boolean isFirstLogin = false;

    @SuppressLint("HandlerLeak")
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;

                case 1:
                    // Example: a successful method 20 reply sets 60 and sends message 1 at once,
                    // so the button shows 59 down to 1. It is enabled again on the tick that
                    // reaches 0, about 59 seconds later.
                    countdownSeconds = countdownSeconds - 1;
                    if (countdownSeconds <= 0) {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setClickable(true);
                        // When the number is not a V-number pattern and the upper-cased country is
                        // a suffix of "zh-rCN" (for example "cn" becomes "CN"), the button offers
                        // a code by call and useSmsCode stays false. Otherwise SMS is restored.
                        if (!ToolKit.isVNumberPattern(phoneNumberEdit.getText().toString().trim()) && "zh-rCN".endsWith(AppConfig.getCountry().trim().toUpperCase())) {
                            getCodeButton.setText(ResourceIds2.getStringId("get_activate_code_by_call"));
                        } else {
                            useSmsCode = true;
                            getCodeButton.setText(ResourceIds2.getStringId("get_activate_code"));
                            // This branch returns without reaching the super.handleMessage call at
                            // the end.
                            return;
                        }
                    } else {
                        getCodeButton.setText(countdownSeconds + getString(ResourceIds.StringIds.seconds));
                        handler.sendEmptyMessageDelayed(1, 1000L);
                    }
                    break;

                case 2:
                    ServerMessageDispatcher.getInstance().reportAppVersion();
                    break;

                case 3:
                    if (countryName != null && countryCode != null) {
                        if (AppConfig.isPhoneTerminal()) {
                            // Phone terminals show name and code in the text view, for example
                            // "France(+33)". Other terminals put only "+33" on the button. Nothing
                            // changes until both values are known.
                            countryCodeView.setText((new StringBuilder()).append(countryName).append("(+").append(countryCode).append(")").toString());
                        } else {
                            ((Button) countryCodeButton).setText((new StringBuilder()).append("+").append(countryCode).toString());
                        }
                    }
                    break;

                case 4:
                    // Marks success before finish so that finish returns a positive result. When
                    // startup is already done, this screen simply closes. Otherwise it opens the
                    // main menu itself.
                    loginSucceeded = true;
                    if (UiHelper.isStartupDone()) {
                        finish();
                    } else {
                        enterMainMenu(null);
                    }
                    break;
                case 5:
                    // arg1 holds how many checks have already failed, so this is the running
                    // attempt number. It starts at 1 for the check posted by
                    // scheduleConnectionCheck(0).
                    int failedTimes = msg.arg1 + 1;
                    AppLog.debug("ActivateActivityAbstract", "MESSAGE_CHECK_CONNECTED:" + failedTimes);
                    boolean mqtt = ServerMessageDispatcher.getInstance().isMqttConnected();
                    AppLog.debug("ActivateActivityAbstract", "mqtt:" + mqtt);
                    if (!mqtt) {
                        scheduleConnectionCheck(failedTimes);
                        break;
                    }
                    // Only when SIP sharing is enabled does login also wait for the SIP sign
                    // result. Otherwise MQTT alone is enough to finish.
                    if (ShareState.enabled) {
                        Boolean sipConnected = sipConnection.signResult;
                        AppLog.debug("ActivateActivityAbstract", "sipConnected:" + sipConnected);
                        // null means SIP has not reported yet, so the check is simply retried
                        // later.
                        if (sipConnected != null) {
                            if (sipConnected) {
                                handler.sendEmptyMessage(4);
                            } else {
                                // A failed sign clears the stale result and restarts the SIP
                                // service before the next check, so the retry waits for a new
                                // outcome.
                                sipConnection.clearSignResult();
                                NVideoSipConnection.reconnectSipService(ActivateActivityAbstract.this);
                                scheduleConnectionCheck(failedTimes);
                            }
                        } else {
                            scheduleConnectionCheck(failedTimes);
                        }
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                    break;
                case 6:
                    // Shared failure path, reached from onRequestFailed, a failed login reply and
                    // exhausted connection checks. It updates the floating connection window and
                    // dismisses any open dialog.
                    FloatingMessageWindow.scheduleCreate();
                    FloatingMessageWindow.notifyConnectionChanged(false, false, false, false);
                    if (handler != null && dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Created and registered in initViews and unregistered in onDestroy. Its signResult is cleared
     * before each login's connection checks.
     */
    private NVideoSipConnection.SipSignStatus sipConnection;

    /**
     * Builds an error dialog whose button falls back to the menu saved in menu-main.data. It
     * closes this screen if no saved menu exists.
     */
    private CustomAlertDialog buildErrorDialog(Integer titleResId, String message, int positiveActionTextResId) {
        return UiHelper.createDialog(this, titleResId, message, positiveActionTextResId, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                List<Map<String, Object>> records = FileUtils.loadMenu("menu-main.data");
                if (records == null) {
                    finish();
                } else {
                    StartupActivity.startMenuActivity(records, true, ActivateActivityAbstract.this);
                }
            }
        }, null, null);
    }

    /**
     * Posts the next check one second later while fewer than 30 attempts have failed. Trace: start
     * at 0, attempts 1 to 29 reschedule, and a failure on attempt 30 sends message 6, about 30
     * seconds in all.
     */
    private void scheduleConnectionCheck(int failedTimes) {
        if (failedTimes < 30) {
            Message msg = handler.obtainMessage(5);
            msg.arg1 = failedTimes;
            handler.sendMessageDelayed(msg, 1000L);
        } else {
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Opens the menu with the given records (null from message 4), sends message 23 to the
     * dispatcher and closes this screen.
     */
    private void enterMainMenu(List<Map<String, Object>> records) {
        StartupActivity.startMenuActivity(records, isFirstLogin, this);
        ServerMessageDispatcher.sendMessage(23);
        finish();
    }

    /**
     * Takes the default country code and name from ToolKit (index 0 is the code, 1 is the name)
     * and shows them through message 3.
     */
    private void loadCountryInfo() {
        String countryCodeAndName[] = ToolKit.getCountryCodeAndName(this);
        countryCode = countryCodeAndName[0].trim();
        countryName = countryCodeAndName[1].trim();
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onRequestFailed(int requestId, int method, boolean connectionLost) {
        // Any failed request, whatever its method, goes to the shared failure path.
        handler.sendEmptyMessage(6);
    }

    @Override
    public void onServerMessage(int method, ServerMessage serverMessage) {
        // Every reply ends the progress indicator before it is handled by method.
        hideProgress();
        switch (method) {
            default:
                break;

            case 165: // This is list of country code
                // Replaces the stored country list with the server's list, then looks up the name
                // again for the current code, which may now differ.
                CountryCodeDao.clearCountryCodes();
                CountryCodeDao.insertCountryCodes(serverMessage.getDataAsMapList());
                countryName = CountryCodeDao.getCountryName(countryCode);
                handler.sendEmptyMessage(3);
                break;

            case 9:
                // 保存终端号绑定信息
                if (serverMessage.getCode() == 1) {
                    StartupActivity.clearSessionState();
                    Map<String, Object> registerInfo = serverMessage.getObjectAsMap();
                    // Stores the number saved by submitActivation together with the password from
                    // the reply, before logging in with them.
                    String password = (String) registerInfo.get("password");
                    ServerMessageDispatcher.getInstance().savePhoneNumberAndPassword(phoneNumber, password);
                    ServerMessageDispatcher.getInstance().saveRegisterInfo(registerInfo);
                    // Keeps the request id so that only this login's reply is handled in case 0.
                    loginRequestId = ServerMessageDispatcher.getInstance().login();
                    // Unboxing throws if the reply lacks is_first_login.
                    isFirstLogin = (Boolean) registerInfo.get("is_first_login");
                }

                break;

            case 20:
                if (serverMessage.getCode() == 1) {
                    // On success, focus moves to the code field and the 60-second countdown
                    // starts. The next request for this number then uses verify_code_type 1.
                    activateCodeEdit.requestFocus();
                    ToolKit.toggleSoftKeyboard();
                    countdownSeconds = 60;
                    handler.sendEmptyMessage(1);
                    if (useSmsCode) {
                        useSmsCode = false;
                    }
                } else {
                    // 发送验证码失败
                    getCodeButton.setClickable(true);
                    // Undoes the blocking done in onClick so the user can request again. It is
                    // enabled again only on phone terminals, because only those were disabled.
                    if (AppConfig.isPhoneTerminal()) {
                        getCodeButton.setEnabled(true);
                    }

                }
                break;

            case 25:
                if (serverMessage.getCode() == 1) {
                    List<Map<String, Object>> records = serverMessage.getDataAsMapList();
                    // A reply with code 1 and at least one record caches the menu in ShareState
                    // and in menu-main.data, then opens it. All other cases fall through to the
                    // error dialog.
                    if (records != null && !records.isEmpty()) {
                        ShareState.records = records;
                        FileUtils.saveMenu("menu-main.data", records);
                        enterMainMenu(records);
                        break;
                    }

                }
                // Kept in dialog so that handler message 6 can dismiss it.
                this.dialog = buildErrorDialog(null, getResources().getString(ResourceIds2.getStringId("noactivitymodel")), ResourceIds2.getStringId("action"));
                break;
            case 0:
                if (loginRequestId == serverMessage.getRequestCode()) {
                    int code = serverMessage.getCode();
                    if (1 == code) {
                        // Clears any earlier SIP result so that the connection checks started here
                        // react only to a sign after this login.
                        sipConnection.clearSignResult();
                        StartupActivity.applyLoginInfo(serverMessage.getObjectAsMap(), this);
                        scheduleConnectionCheck(0);
                    } else {
                        handler.sendEmptyMessage(6);
                    }
                }
                break;
        }
    }

    /**
     * Builds the method 9 registration request. The phone number is kept so that the reply handler
     * can store it with the returned password.
     */
    protected void submitActivation(int countryCode, String phoneNumber, String verifyCode) {
        this.phoneNumber = phoneNumber;
        // Starts from a copy of the settings map returned by reset(). The settings are cleared
        // after sending.
        Map<String, Object> registerInfo = new HashMap<>(NVideoContext.getSettings().reset());
        registerInfo.put("app_version_name", AppConfig.getVersionName());
        registerInfo.put("app_version_code", AppConfig.getBuildNumber());
        registerInfo.put("country_code", countryCode);
        registerInfo.put("phone_number", phoneNumber);
        registerInfo.put("verify_code", verifyCode);
        registerInfo.put("terminal_type", AppConfig.getTerminalTypeName());
        registerInfo.put("language", AppConfig.getCountry());
        registerInfo.put("sign_type", AppConfig.getSignType());
        registerInfo.put("local_area_network", AppConfig.isServerSecure());
        // The serial number (terminal session id) is sent only for a secure server, matching the
        // local_area_network flag above.
        if (AppConfig.isServerSecure()) {
            registerInfo.put("serial_number", TerminalManager.getInstance().getSessionId());
        }
        ServerMessageDispatcher.sendMessage(9, registerInfo);
        NVideoContext.getSettings().clear();
    }

    @Override
    public void finishIfLoggedOut() {
        finish();
    }

    @Override
    public int[][] getMethodCodes() {
        // Lists the server methods this screen handles, the same ones switched on in
        // onServerMessage: 20, 9, 25, 165 and 0.
        return (new int[][]{{20, 1, 1}, {9, 1, 1}, {25, 0, 0}, {165, 0, 0}, {0, 0, 0}});
    }

    @Override
    public void finish() {
        // Set activity's return value
        if (UiHelper.isStartupDone()) {
            Intent result = new Intent();
            result.putExtra("is_first_login", isFirstLogin);
            // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. Success depends on
            // loginSucceeded, which only handler message 4 sets.
            setResult(loginSucceeded ? -1 : 0, result);
        }
        activityVisible = false;
        super.finish();
    }

    @Override
    protected void initViews() {
        if (AppConfig.isPhoneTerminal()) {
            setStatusBarColor();
        }
        // Subclasses call this first and then find their own views in the same layout.
        setContentView(ResourceIds2.getLayoutId("os_activate_activity"));
        activityVisible = true;
        phoneNumberEdit = (EditText) findViewById(ResourceIds2.getIdId("phone_number_edittext"));
        activateCodeEdit = (EditText) findViewById(ResourceIds2.getIdId("activate_code_edittext"));
        okButton = (Button) findViewById(ResourceIds2.getIdId("ok_button"));
        okButton.setOnClickListener(this);
        // OK starts disabled and is enabled only when a 4-character code is present and the
        // agreement is checked.
        okButton.setEnabled(false);
        getCodeButton = (Button) findViewById(ResourceIds2.getIdId("get_activate_code_button"));
        getCodeButton.setOnClickListener(this);
        agreeCheckBox = (CheckBox) findViewById(ResourceIds2.getIdId("agree_checkbox"));
        agreeCheckBox.setOnCheckedChangeListener(this);
        protocolView = (TextView) findViewById(ResourceIds2.getIdId("protocol_textview"));
        protocolView.setOnClickListener(this);
        // Shows a border while the protocol link has focus, so remote-control users can see where
        // focus is.
        protocolView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    protocolView.setBackgroundResource(ResourceIds2.getDrawableId("os_border_background"));
                } else {
                    protocolView.setBackgroundDrawable(null);
                }
            }
        });

        activateCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i1, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i1, int i2, int i3) {
                // Exactly 4 trimmed characters counts as a complete code. Any other length keeps
                // focus in the field and disables OK.
                if (activateCodeEdit.getText().toString().trim().length() == 4) {
                    okButton.requestFocus();
                    ToolKit.hideSoftKeyboard(activateCodeEdit);
                    okButton.setEnabled(agreeCheckBox.isChecked());
                    codeValid = true;
                } else {
                    activateCodeEdit.requestFocus();
                    codeValid = false;
                    okButton.setEnabled(false);
                }
            }
        });
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i1, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i1, int i2, int i3) {
                String phoneNumber = phoneNumberEdit.getText().toString().trim();
                // The number is accepted if any of the three checks passes, and then focus moves
                // to the get-code button. The check parses countryCode, which must already be
                // numeric by the time text is typed.
                if (TerminalManager.isValidNumberForCountry(phoneNumber, Integer.parseInt(countryCode)) || TerminalManager.isValidPhoneNumber(phoneNumber, countryCode) || ToolKit.isVNumber(phoneNumber)) {
                    getCodeButton.requestFocus();
                    ToolKit.hideSoftKeyboard(phoneNumberEdit);
                } else {
                    phoneNumberEdit.requestFocus();
                }
            }
        });
        countryCodeButton = findViewById(ResourceIds2.getIdId("get_country_code"));
        countryCodeButton.setOnClickListener(this);
        countryCodeView = (TextView) findViewById(ResourceIds2.getIdId("country_code"));
        // The country must be loaded before the user can type, because the phone watcher parses
        // countryCode.
        loadCountryInfo();
        // Registered before any login can succeed, because the login reply and handler message 5
        // both use sipConnection.
        sipConnection = new NVideoSipConnection.SipSignStatus("ActivateActivityAbstract");
        NVideoSipConnection.addListener(sipConnection);
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds2.getStringId("activate");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the country picker started in onClick. Other results are ignored.
        if (requestCode == 1 && resultCode == -1) {
            HashMap<String, String> selectedCountry = (HashMap<String, String>) data.getSerializableExtra("list_of_country_code");
            countryCode = selectedCountry.get("country_code").trim();
            // Normalizes the picked code, for example "+44 " becomes "44", so later parsing works.
            countryCode = countryCode.replace("+", "").trim();
            countryName = selectedCountry.get("country_name").trim();
            handler.sendEmptyMessage(3);
            phoneNumberEdit.requestFocus();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean isCheck) {
        AppLog.debug("ActivateActivityAbstract", "onCheckedChanged() " + isCheck + ", " + codeValid);
        // Both conditions must hold, matching the rule kept by the code-field watcher and
        // onResume.
        okButton.setEnabled(isCheck && codeValid);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ResourceIds2.getIdId("agree_checkbox") == id) {
            // 单击“同意”时，“注册并设置”变亮，可以注册
            okButton.setEnabled(agreeCheckBox.isChecked());
        } else if (ResourceIds2.getIdId("protocol_textview") == id) {
            // 查看《收发声明》，进入条款界面
            Intent intent = new Intent(this, AgreementActivity.class);
            intent.setFlags(1 << 26);
            startActivity(intent);
        } else if (ResourceIds2.getIdId("get_activate_code_button") == id) {
            hideProgress();
            String number = phoneNumberEdit.getText().toString().trim();
            // 是否是空号码
            if (number != null && !"".equals(number)) {

                // 是否登记本机号码
                if (UiHelper.isStartupDone() || !number.equals(ToolKit.trimLastCharacter(ShareState.relativeQid, 0, AppConfig.getTerminalType()))) {
                    // Blocks repeated requests until the method 20 reply re-enables the button, or
                    // the countdown does after a success.
                    getCodeButton.setClickable(false);
                    if (AppConfig.isPhoneTerminal()) {
                        getCodeButton.setEnabled(false);
                    }
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("phone_number", number);
                    values.put("country_code", Integer.valueOf(countryCode));
                    values.put("service_company_name", getString(ResourceIds2.getStringId("service_company_name")));
                    // 0 requests a code by SMS and 1 the alternative type, based on useSmsCode.
                    values.put("verify_code_type", Integer.valueOf(useSmsCode ? "0" : "1"));
                    ServerMessageDispatcher.sendMessage(20, values);
                    // Registered once per activity, on phone terminals only, so that an incoming
                    // SMS can fill in the code. It is unregistered in onDestroy.
                    if (AppConfig.isPhoneTerminal() && smsObserver == null) {
                        smsObserver = new SmsObserver(this, handler, activateCodeEdit);
                        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
                    }
                } else {
                    ToastUtils.showToast(ResourceIds2.getStringId("binding_error_number_yourself"));
                }
            } else {
                // 空号码
                ToastUtils.showToast(ResourceIds2.getStringId("binding_error_number_format"));
                phoneNumberEdit.requestFocus();
            }
        } else if (ResourceIds2.getIdId("ok_button") == id) {
            String number = phoneNumberEdit.getText().toString().trim();
            // 是否是空号码
            if (number != null && number.length() != 0) {

                // 是否登记本机号码
                if (UiHelper.isStartupDone() || !number.equals(ToolKit.trimLastCharacter(ShareState.relativeQid, 0, AppConfig.getTerminalType()))) {

                    String activateCode = activateCodeEdit.getText().toString().trim();
                    // A missing code stops here with a hint. It does not reach the server.
                    if (activateCode == null || activateCode.length() == 0) {
                        hideProgress();
                        ToastUtils.showToast(ResourceIds2.getStringId("please_input_activate_code"));
                        activateCodeEdit.requestFocus();
                    } else {
                        showProgress();
                        // countryCode is stored without "+", so it parses as a plain integer here.
                        submitActivation(Integer.valueOf(countryCode).intValue(), number, activateCode);
                    }
                } else {
                    ToastUtils.showToast(ResourceIds2.getStringId("binding_error_number_yourself"));
                }
            } else {
                // 空号码
                ToastUtils.showToast(ResourceIds2.getStringId("binding_error_number_format"));
                phoneNumberEdit.requestFocus();
            }
        } else if (ResourceIds2.getIdId("get_country_code") == id) {
            // 选择国家代码
            Intent countryCode = new Intent();
            countryCode.setClass(this,
                    NVideoContext.getInstance()
                            .getActivityClass(SystemConstants.CLASS_OF_COUNTRY_CODES_LIST_ACTIVITY));
            // Passes the stored country list and the current code to the picker. The reply comes
            // back in onActivityResult with request code 1.
            countryCode.putExtra("list_of_country_code", (Serializable) CountryCodeDao.listCountryCodes());
            countryCode.putExtra("country_code", this.countryCode);
            startActivityForResult(countryCode, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending connection checks so that none run after the screen is gone, then
        // unregisters the SIP and SMS listeners.
        handler.removeMessages(5);
        if (sipConnection != null) {
            NVideoSipConnection.removeListener(sipConnection);
            sipConnection = null;
        }
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }

        activityVisible = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onResume() {
        // The check can change while this screen is away (for example while the agreement screen
        // is open), so OK is recomputed here. It is skipped if the views are not bound yet.
        if (agreeCheckBox != null) {
            // Enable register button action when the code is OK and Agree chechkbox is checked.
            okButton.setEnabled(codeValid && agreeCheckBox.isChecked());
        }
        super.onResume();
    }

}
