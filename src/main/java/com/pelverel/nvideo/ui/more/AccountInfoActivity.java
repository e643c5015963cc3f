/*
 * Shows the signed-in account's details and lets the user rename it and take a new avatar photo.
 * initViews sends message 23 and keeps the content hidden; when the reply has state 1,
 * onServerMessage fills the views through addViews and reveals them, and a state-1 reply to 24
 * requests 23 again. A tap on the photo area opens TakePictureActivity, and by the time RESULT_OK
 * arrives the static pictureData, pictureSize and isJpeg fields are expected to hold the captured
 * frame. onActivityResult turns that frame into JPEG bytes on a worker thread and hands them to
 * mHandler, which scales, shows and uploads the photo on the main thread. Handler messages with
 * any other code carry the upload result as a string.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.PhotoKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AccountInfoActivity extends AbstractStandardActivity implements View.OnClickListener {
    
    /**
     * The handler code for JPEG bytes sent from the worker thread; mHandler treats any other code
     * as an upload result.
     */
    private static final int MESSAGE_UPLOAD_PHOTO = 1;

    /**
     * Created lazily by getPhotoKit and cleared in onDestroy.
     */
    private PhotoKit photoKit = null;
    
	/**
	 * Request code passed to startActivityForResult for TakePictureActivity and matched again in
	 * onActivityResult.
	 */
	private static final int DIALOG_TAKEPHOTO = 1;
	
	private ImageView mPhotoView;
	private LinearLayout takephoto;
	private Button modify_name;
	
	private Bitmap mNewPhoto;
	private File mCurrentPhotoFile;
    /**
     * Set from the server reply in addViews, then used for the phone text, the QR code content and
     * building a new name.
     */
    private String mRelativeQid;
    
    /**
     * Updated to the edited value before message 88 is sent; a state-1 reply to 88 writes it into
     * the name view.
     */
    private String mRelativeName;
    
    private ImageView qrcode;
    
    private View contentContainer;

	@Override
	protected void initViews() {
		setContentView(R.layout.accout_info_activity);
		contentContainer = findViewById(R.id.content_container);
		// Stays hidden until a reply to message 23 with state 1 reaches onServerMessage, which
		// fills the views through addViews.
		contentContainer.setVisibility(View.INVISIBLE);
		qrcode = (ImageView) findViewById(R.id.qrcode);
		qrcode.setVisibility(View.INVISIBLE);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		
		takephoto = (LinearLayout) findViewById(R.id.takephoto);
		modify_name = (Button) findViewById(R.id.modify_name);
		modify_name.setOnClickListener(this);
		// The photo area is clickable and focused only when the device reports at least one
		// camera; otherwise it is disabled.
		if (0 < Camera.getNumberOfCameras()) {
		    takephoto.setOnClickListener(this);
		    takephoto.requestFocus();
		} else {
		    takephoto.setEnabled(false);
		}
		
		// Requests the account data; the reply arrives in onServerMessage under id 23.
		ServerMessageDispatcher.sendMessage(23, new HashMap<String, Object>());
	}
	
	/**
	 * Each field is written only when its key is present, so missing keys leave the layout's own
	 * text; created_time is formatted only when it is nonzero.
	 */
	@SuppressWarnings("deprecation")
    public void addViews(Map<String,Object> account){
        mRelativeName = (String) account.get("relative_nickname");
        if (mRelativeName != null) {
            ((TextView) this.findViewById(R.id.name)).setText(mRelativeName);
        }
        
        mRelativeQid = (String) account.get("relative_qid");
        if (mRelativeQid != null) {
            ((TextView) this.findViewById(R.id.user_phone)).setText(ToolKit.getPhoneNumber(mRelativeQid, null));
        }
        
        String deviceId = (String) account.get("device_id");
        if (deviceId != null) {
            ((TextView) this.findViewById(R.id.user_device_id)).setText(deviceId);
        }
        
        Long createdTime = (Long) account.get("created_time");
        if ((createdTime != null) && (createdTime != 0)) {
            ((TextView) this.findViewById(R.id.user_register_time)).setText(DateTimeKit.convertLongtoString(
                    createdTime, DateTimeKit.getDateFormat()));
        }
        
        int deviceMinSide = 0;
        int sideLength = 0;
        String qrCodeContent = null;
        // The QR side is the smaller of the view's current width and height.
        deviceMinSide = Math.min(qrcode.getWidth(),qrcode.getHeight());
        sideLength = getResources().getDimensionPixelSize(R.dimen.px_5);
        // qrCodeContent is still null here, so the QR code encodes mRelativeQid.
        if(TextUtils.isEmpty(qrCodeContent))
            qrCodeContent = mRelativeQid;
        ToolKit.QRCodeCallback callback = new ToolKit.QRCodeCallback() {
            @Override
            public void succeed(Bitmap bitmap) {
                // The QR view stays hidden until a bitmap arrives; a failure leaves it hidden.
                qrcode.setImageBitmap(bitmap);
                qrcode.setScaleType(ImageView.ScaleType.CENTER);
                qrcode.setVisibility(View.VISIBLE);
            }
            @Override
            public void failed(Exception e) {
            }         
        };
        ToolKit.makeQRCodeBitmap(qrCodeContent, deviceMinSide, sideLength, callback);
        
        Long avatarTime = (Long) account.get("avatar_last_modified_time");
        // The avatar is fetched only for a nonzero modification time; the URL is built from the
        // AppRunningInfo account id and that time.
        if (null != avatarTime && 0 != avatarTime) {
            
            Long accountId=Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
            String qid=AppRunningInfo.ACCOUNT_RELATIVE_QID;
            AvatarManager.getInstance().showImageAsynOrNot(mPhotoView,
                    ConfigOfApplication.getDownLoadAddress(accountId, avatarTime),qid, avatarTime);
        }
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takephoto: {
			// When the VIP prompt is enabled, a tap shows it instead of opening the camera.
			if (ConfigOfRunning.getToOpenVipIsVisible()) {
				dialog = UiKit.showOpenVip(this, R.string.vip_to_open, null,
						null);
			} else {
                Intent intent=new Intent(this,TakePictureActivity.class);
                this.startActivityForResult(intent, DIALOG_TAKEPHOTO);
			}
			break;
		}
		case R.id.modify_name:
            modifyContactsDialog();
			break;
		default:
			break;
		}
	}
	
     /**
      * OK trims the text, passes it through createRelativeNameFromQid and sends the result as
      * relative_nickname in message 88, then hides the keyboard and closes; Cancel only hides the
      * keyboard and closes.
      */
     public void modifyContactsDialog() {
         final EditText mEditText = ToolKit.initEditTextOfModifyRelativeName(this,
                 mRelativeName,
                 mRelativeQid);
         UiKit.modifyRelativeName(
                 this,
                 mEditText,
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         mRelativeName = mEditText.getText().toString().trim();
                         // mRelativeName changes now, before the server answers; the view shows it
                         // only after a state-1 reply to 88.
                         mRelativeName = ToolKit.createRelativeNameFromQid(mRelativeQid, mRelativeName, null);
                         Map<String, Object> params = new HashMap<String, Object>();
                         params.put("relative_nickname", mRelativeName);
                         ServerMessageDispatcher.sendMessage(88, params);
                         ToolKit.hideKeyboard(mEditText);
                         dialog.dismiss();
                     }
                 }, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         ToolKit.hideKeyboard(mEditText);
                         dialog.dismiss();
                     }
                 }, null);
     }
     
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
	        switch (requestCode) {
	            case DIALOG_TAKEPHOTO: {
                    if (null != pictureData) {
                        // isDeleted is passed on to uploadFileOfImage when the handler uploads the
                        // photo.
                        isDeleted = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int width = pictureSize.width;
                                int height = pictureSize.height;
                                byte[] bytes;
                                // A JPEG frame is forwarded unchanged.
                                if (isJpeg) {
                                    bytes = pictureData;
                                } else {
                                    YuvImage image = new YuvImage(pictureData, ImageFormat.NV21, width, height,
                                            null);
                                    ByteArrayOutputStream os = new ByteArrayOutputStream(pictureData.length);
                                    // Crop the preview frame to a centered square
                                    int margin = (width - height) / 2;
                                    // For a 640x480 frame the margin is (640-480)/2 = 80, so the
                                    // rect spans x 80..560 and y 0..480, a 480x480 square encoded
                                    // at quality 100.
                                    if (!image
                                            .compressToJpeg(new Rect(margin, 0, width - margin, height), 100,
                                                    os)) {
                                        // If encoding fails, nothing reaches the handler and the
                                        // shown photo stays as it was.
                                        return;
                                    }
                                    bytes = os.toByteArray();
                                }
                                // mHandler was created with the activity on the main thread, so
                                // the bitmap, view and upload work run there.
                                mHandler.sendMessage(mHandler.obtainMessage(
                                        MESSAGE_UPLOAD_PHOTO, bytes));
                            }
                        }).start();
                    }
	                break;
	            }
	        }
		}
	}
	
	/**
	 * Target size passed to compressImageFromFile for the new avatar.
	 */
	public static final int PORTRAIT_WIDTH = 200;
    public static final int PORTRAIT_HEIGHT = 200;
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(MESSAGE_UPLOAD_PHOTO==msg.what){
                // Frees the view's previous bitmap before a new one replaces it.
                if(null != mNewPhoto){
                      UiKit.releaseViewMem(mPhotoView);
                }
                mNewPhoto = getPhotoKit().compressImageFromFile(
                        (byte[]) msg.obj, PORTRAIT_WIDTH, PORTRAIT_HEIGHT);
                // With the static frame cleared, a later result without a new capture finds
                // pictureData null and does nothing.
                pictureData = null;
                fileName = FileManager.getFileNameOfImage();
                // getFile gives null when the file cannot be created; the upload call still
                // receives that value.
                mCurrentPhotoFile = getFile(fileName);
                if (null != mPhotoView) {
                    mPhotoView.setImageBitmap(mNewPhoto);
                    // The main menu's avatar, when that view exists, gets the same drawable so
                    // both stay in step.
                    ImageView mIconView = MenuMain.getAccountAvatar();
                    if (null != mIconView) {
                        mIconView.setImageDrawable(mPhotoView.getDrawable());
                    }
                }
                getPhotoKit().uploadFileOfImage(mNewPhoto,
                        mCurrentPhotoFile,isDeleted,mHandler);
                // The bitmap reference and the temporary file are dropped once the upload call
                // returns.
                mNewPhoto = null;
                if (null != mCurrentPhotoFile) {
                    mCurrentPhotoFile.delete();
                    mCurrentPhotoFile = null;
                }  
            }else{
                // Null shows the upload-error toast, the text true shows the success toast, and
                // any non-null result refreshes the menu's account data.
                String result = (String) msg.obj;
                if (null == result) {
                    ToastKit.showToast(R.string.uploaderror);
                } else {
                    if ("true".equals(result.trim())) {
                        ToastKit.showToast(R.string.uploadsuccess);
                    }
                    MenuMain.onAccountRefresh();
                }
            }       
        }
     };
	
    private PhotoKit getPhotoKit() {
        if (null == photoKit) {
            photoKit = new PhotoKit(this);
        }
        return photoKit;
    }

    /**
     * Creates the image file through FileManager and also stores it in mCurrentPhotoFile; any
     * exception yields null.
     */
    private File getFile(String fileName) {
        File imageFile;
        try {
            imageFile = FileManager.createFileOfImage(fileName);
            mCurrentPhotoFile = imageFile;
        } catch (Exception e) {
            imageFile = null;
        }
        return imageFile;
    }

 	
    @Override
    public int[][] getMethodCodes() {
        // These ids are the ones onServerMessage handles.
        int hope[][] = {
                { 23, 0, 0 },
                { 24, 0, 0 },
                { 88, 1, 1 } };
        return hope;
    }
    @Override
    public void onServerMessage(int messageId, ServerMessage messageObj) {
        switch (messageId) {
            case 23:
                if (1 == messageObj.getState()) {
                    addViews(messageObj.getData());
                    contentContainer.setVisibility(View.VISIBLE);
                } else {
                    ToastKit.showToast4Debug(messageObj.getDesc());
                }
                break;
        case 24:
            if (1 == messageObj.getState()) {
                ToastKit.showToast4Debug(messageObj.getDesc());
                ServerMessageDispatcher.sendMessage(23);
            } else {
                ToastKit.showToast4Debug(messageObj.getDesc());
            }
        		break;
        case 88:
            if (1 == messageObj.getState()) {
                ((TextView) this.findViewById(R.id.name)).setText(mRelativeName);
            }
            break;
        default:
            break;
        }
    }

	@Override
	protected int getTitleResId() {
		return R.string.more_viewinfo;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(null != mNewPhoto){
		    mNewPhoto = null;
		    UiKit.releaseViewMem(mPhotoView);
		    mPhotoView = null;
		}
		UiKit.releaseViewMem(this.findViewById(R.id.qrcode));
		photoKit = null;
		modify_name = null;
		takephoto = null;
		pictureData = null;
		pictureSize = null;
	}
	
	/**
	 * Static so the capture can be handed over between activities; read by onActivityResult and
	 * cleared by the handler and onDestroy.
	 */
	public static byte[] pictureData;
	public static Camera.Size pictureSize;
	/**
	 * Tells onActivityResult whether pictureData is already JPEG or NV21 preview data that must be
	 * encoded.
	 */
	public static boolean isJpeg = false;
	String fileName;
	private boolean isDeleted;
    
}
