/*
 * Shows the user's account page: name, phone number, a QR code, the avatar and the default
 * address, and lets the user edit them. On resume it asks the server for the profile (23) and the
 * address (178) until a profile response has arrived. onResponse fills the views and confirms the
 * edits that were sent: a name change (88) and a photo upload (169). A new photo comes back from
 * TakePictureActivity as a static preview buffer, which a worker thread turns into JPEG bytes.
 * uploadHandler then decodes, shows and saves them on the fragment's thread. Address editing swaps
 * the content panel for an embedded web page. The phone-number button ends the session and
 * restarts activation.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuMoreActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.BitmapHelper;
import com.pelverel.nvideo.util.Callback;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AccountInfoFragment extends MenuMoreSubFragment
		implements View.OnClickListener {
	
	/**
	 * Read from the "just_activated" argument; once the profile has loaded successfully, it opens
	 * the name editor a single time and is then cleared.
	 */
	private boolean justActivated;
	protected View contentView;

	private ImageView qrCodeView;
	private ImageView photoView;
	String photoFileName;
	/**
	 * Temporary file for the new photo; it is deleted and nulled when the 169 response arrives,
	 * whatever its result.
	 */
	private File photoFile;
	private Bitmap photoBitmap;
	private boolean photoChanged;
	
	private String relativeName;
	private String relativeQid;
	
	/**
	 * Set to true as soon as the tracked profile response arrives, even a failed one, so onResume
	 * stops re-sending requests after that.
	 */
	private boolean dataLoaded;
	/**
	 * Request code of the latest profile request; a 23 response carrying any other request code is
	 * ignored.
	 */
	private int loadRequestId = Integer.MIN_VALUE;

	private View addressContainer;
	private AddressManagerH5Fragment addressFragment;
	
	private BitmapHelper bitmapProcessor = null;
	
	/**
	 * Filled outside this class before TakePictureActivity returns; previewSize must be set
	 * whenever the buffer is not JPEG, and the buffer is cleared after decoding.
	 */
	public static byte[] cameraPreviewData;
	public static Camera.Size previewSize;
	public static boolean isPreviewJpeg = false;
	
	/**
	 * The bitmap side is the smaller of the view's current width and height, and the padding comes
	 * from a dimen. Drawing the app icon onto the canvas happens before onSuccess shows the bitmap
	 * centred.
	 */
	private void showQrCode(final String phoneNumber) {
		final int size = Math.min(qrCodeView.getWidth(), qrCodeView.getHeight());
		final int padding = getResources().getDimensionPixelSize(
				ResourceIds2.getDimenId("qrcode_bitmap_padding"));
		ToolKit.createQrCode(
				phoneNumber, size, padding, 5, new ToolKit.QrCodeCallback() {

					@Override
					public void onSuccess(Bitmap bmp) {
						if (qrCodeView != null) {
							qrCodeView.setImageBitmap(bmp);
							qrCodeView.setScaleType(ImageView.ScaleType.CENTER);
							qrCodeView.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onSuccessWithCanvas(Bitmap bmp, Canvas canvas) {
						ToolKit.drawAppIcon(bmp, canvas, getResources(), 
								size, padding, true);
					}
					
					// On failure the QR view keeps the INVISIBLE state set in onCreateView.
					@Override
					public void onError(Exception e) {
						
					}
				});
	}

	/**
	 * Each field is applied only when present. The QR code encodes the country code text followed
	 * by the qid: country_code 44 and relative_qid "123" give "44123". A missing country_code
	 * becomes the text "null".
	 */
	@SuppressWarnings("unchecked")
	protected void onAccountInfoLoaded(final Map<String, Object> profile) {
		relativeName = (String) profile.get("relative_name");
		if (relativeName != null && contentView != null) {
			((TextView) contentView.findViewById(R.id.text_view_name))
				.setText(relativeName);
		}
		
		relativeQid = (String) profile.get("relative_qid");
		if (relativeQid != null) {
			((TextView) contentView.findViewById(R.id.text_view_phone_number))
					.setText(
							ToolKit.formatNumber(
									String.valueOf(profile.get("country_code")),
									relativeQid, 0, ConfigOfApplication.getTerminalType()));
		}
		
		// The avatar is loaded only when a non-zero modification time is given, using the id and
		// qid from ShareState rather than the profile.
		Long lastModifiedTime = (Long) profile.get("avatar_last_modified_time");
		if (lastModifiedTime != null && 0 != lastModifiedTime) {
			long relativeId = Long.valueOf(ShareState.relativeId);
			ImageView imageView = (ImageView) contentView.findViewById(R.id.photo);
			AvatarManager.getInstance().displayAvatar(
					imageView, relativeId, ShareState.relativeQid, lastModifiedTime);
		}
		
		String countryCode = String.valueOf(profile.get("country_code"));
		showQrCode(countryCode + relativeQid);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			justActivated = b.getBoolean("just_activated");
		}
		dataLoaded = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_more_accout_info, null);
		contentView = v.findViewById(R.id.content_container);
		contentView.setVisibility(View.INVISIBLE);
		addressContainer = v.findViewById(R.id.address_frame_container);
		photoView = (ImageView) v.findViewById(R.id.photo);
		View setPhoto = v.findViewById(R.id.button_modify_photo);
		// Without any camera the photo button stays hidden and gets no listener.
		if (Camera.getNumberOfCameras() > 0) {
			setPhoto.setVisibility(View.VISIBLE);
			setPhoto.setOnClickListener(this);
		} else {
			setPhoto.setVisibility(View.INVISIBLE);
		}
		v.findViewById(R.id.button_modify_name).setOnClickListener(this);
		v.findViewById(R.id.button_modify_location).setOnClickListener(this);
		v.findViewById(R.id.button_change_phone_number).setOnClickListener(this);

		qrCodeView = (ImageView) v.findViewById(R.id.image_qrcode);
		// Hidden until showQrCode succeeds.
		qrCodeView.setVisibility(View.INVISIBLE);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the profile request is tracked through loadRequestId; the address request is sent
		// alongside it untracked.
		if (!dataLoaded) {
			loadRequestId = ServerMessageDispatcher.sendMessage(23);
			ServerMessageDispatcher.sendMessage(178);
		}
	}
	
	@Override
	public void onResponse(int method, ServerMessage message) {
		switch (method) {
		case 23:
			// Content stays INVISIBLE until a successful profile response; on failure the server's
			// message is toasted instead.
			if (message.getRequestCode() == loadRequestId) {
				dataLoaded = true;
				if (message.getCode() == 1) {
					onAccountInfoLoaded(message.getObjectAsMap());
					contentView.setVisibility(View.VISIBLE);
					if (justActivated) {
						editName();
						justActivated = false;
					}
				} else {
					ToastUtils.showToast(message.getMessage());
				}
			}
			break;
		case 178:
			if (message.getCode() == 1) {
				showAddress(message.getObjectAsMap());
			}
			break;
		// relativeName already holds the new name set in editName, so the label changes only after
		// the server confirms with code 1.
		case 88:
			if (message.getCode() == 1) {
				((TextView) contentView.findViewById(R.id.text_view_name)).setText(relativeName);
				MenuMain.onAccountRefresh();
			}
			break;
		case 169:
			if (message.getCode() == 1) {
				ToastUtils.showToast(R.string.uploadsuccess);
				MenuMain.onAccountRefresh();
			} else {
				ToastUtils.showToast(R.string.uploaderror);
			}
			// The temp file is removed on both success and failure.
			if (photoFile != null) {
				photoFile.delete();
				photoFile = null;
			}
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void showAddress(Map<String, Object> msg) {
		String defAddress = (String) msg.get("default_address");
		Button action_button_address = (Button) contentView.findViewById(R.id.button_modify_location);
		// A null or empty default address shows a hint text and the "add" label; otherwise the
		// address is shown with the "modify" label.
		if (null == defAddress || ("").equals(defAddress)) {
			defAddress = NVideoContext.getContext().getResources().getString(R.string.tip_add_address);
			action_button_address.setText(R.string.add_address);
		} else {
			action_button_address.setText(R.string.modify_address);
		}
		((TextView) contentView.findViewById(R.id.text_view_location)).setText(defAddress);
	}

	/**
	 * Returns true when back was consumed, which happens exactly while the address panel is
	 * shown. Back first goes back inside the web page, then closes the panel.
	 */
	public boolean handleBack() {
		if (View.VISIBLE == addressContainer.getVisibility()) {
			if (addressFragment != null && addressFragment.goBack()) {
				// do nothing.
			} else {
				showAddressPanel(false);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		switch (arg0) {
		case 12345:
			// Request code 12345 matches the one used for TakePictureActivity in onClick; other
			// codes go to the superclass.
			if (Activity.RESULT_OK == arg1 && cameraPreviewData != null) {
				photoChanged = true;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						int width = previewSize.width, height = previewSize.height;
						byte[] data = null;
						if (isPreviewJpeg) {
							data = cameraPreviewData;
						} else {
							YuvImage img = new YuvImage(cameraPreviewData, 
									ImageFormat.NV21, width, height, null);
							ByteArrayOutputStream bao = new ByteArrayOutputStream(cameraPreviewData.length);
							// NV21 previews are cropped to a centred square before JPEG
							// compression. A 640x480 preview gives offset 80 and Rect(80, 0, 560,
							// 480), a 480x480 image.
							int offset = (width - height) / 2;
							// If compression fails, nothing is posted and the shown photo stays
							// unchanged.
							if (!img.compressToJpeg(
									new Rect(offset, 0, width - offset, height), 100, bao)) {
								return;
							} else {
								data = bao.toByteArray();
							}
						}
						// JPEG bytes go back to the handler with what = 1, so decoding into views
						// happens off this worker thread.
						uploadHandler.obtainMessage(1, data).sendToTarget();
					}
				}).start();
			}
			break;
		default:
			super.onActivityResult(arg0, arg1, arg2);
			break;
		}
	}
	
	/**
	 * Created with the thread that builds the fragment, so handleMessage runs there. Only what = 1
	 * carries image bytes; any other message must carry a String result or null.
	 */
	private Handler uploadHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				// Releases the view's previous bitmap before it is replaced.
				if (photoBitmap != null) {
					UiHelper.releaseView(photoView);
				}
				// The bytes are decoded scaled to a 200x200 bound; the new drawable is also copied
				// to the main menu's avatar when that view exists.
				photoBitmap = getBitmapProcessor().decodeBytesScaled((byte[]) msg.obj, 200.0f, 200.0f);
				cameraPreviewData = null;
				photoFileName = FileUtils.newImageName();
				photoFile = createPhotoFile(photoFileName);
				if (photoView != null) {
					photoView.setImageBitmap(photoBitmap);
					ImageView accImg = MenuMain.getAccountAvatar();
					if (accImg != null) {
						accImg.setImageDrawable(photoView.getDrawable());
					}
					
				}
				// The bitmap is saved to the new temp file, and this handler is passed along with
				// the photoChanged flag.
				getBitmapProcessor().saveAsync(
						photoBitmap, photoFile, photoChanged, uploadHandler);
			} else {
				// A trimmed "true" toasts success; any non-null result refreshes the account menu,
				// and null toasts an upload error.
				String retVal = (String) msg.obj;
				if (retVal != null) {
					if ("true".equals(retVal.trim())) {
						ToastUtils.showToast(R.string.uploadsuccess);
					}
					MenuMain.onAccountRefresh();
				} else {
					ToastUtils.showToast(R.string.uploaderror);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_modify_photo:
			startActivityForResult(
					new Intent(getActivity(), TakePictureActivity.class), 12345);
			break;
		case R.id.button_modify_name:
			editName();
			break;
		case R.id.button_modify_location:
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// A new address page is placed in address_container on each click, then the panel is
			// shown over the content.
			addressFragment = new AddressManagerH5Fragment();
			if (addressFragment == null) {
				ft.add(R.id.address_container, addressFragment);
			} else {
				ft.replace(R.id.address_container, addressFragment);
			}
			ft.commit();
			showAddressPanel(true);
			break;
		case R.id.button_change_phone_number:
			final Activity activity = getActivity();
			// Both dialog buttons use changePhoneListener, which acts only on the positive button.
			UiHelper.createDialog(activity, null, 
					activity.getResources().getString(R.string.more_exit_warning), R.string.tip,
					changePhoneListener, changePhoneListener, new Callback() {
						
						@Override
						public void onDone() {
						}
					});
			break;
		}
	}
	
	private DialogInterface.OnClickListener changePhoneListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			// Stops SIP and MQTT and clears the session before launching activation, then finishes
			// both menu activities.
			case DialogInterface.BUTTON_POSITIVE:
				NVideoSipConnection.stopSipService(getActivity());
				ServerMessageDispatcher.getInstance().disconnectMqtt(0L);
				StartupActivity.clearSessionState();
				// 更换手机号
				launchActivity(ActivateActivity.class, null);
				MenuMoreActivity.finishInstance();
				MenuMain.finishInstance();
				break;
			}
		}
	};
	
	public void editName() {
		final EditText v = ToolKit.createEditText(getActivity(), relativeName, relativeQid);
		v.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Names are capped at 15 characters.
		v.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15)});
		UiHelper.showEditDialog(getActivity(), v, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = v.getText().toString().trim();
						// An invalid name leaves the dialog open; a valid one is stored and sent
						// as relative_name with request 88, and its label updates when the 88
						// response arrives.
						if (ToolKit.checkNameValid(newName)) {
							relativeName = newName;
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("relative_name", relativeName);
							ServerMessageDispatcher.sendMessage(88, param);
							ToolKit.hideSoftKeyboard(v);
							dialog.dismiss();
						}
					}
		},
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ToolKit.hideSoftKeyboard(v);
				dialog.dismiss();
			}
		}, null);
	}
	
	/**
	 * Shows either the address panel or the content, never both. Closing the panel re-requests the
	 * address (178) so the label reflects any edit made in the page.
	 */
	private void showAddressPanel(boolean show) {
		addressContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		contentView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		if (!show) {
			ServerMessageDispatcher.sendMessage(178);
		}
	}
	
	/**
	 * Created lazily with the current activity and then reused.
	 */
	private BitmapHelper getBitmapProcessor() {
		if (bitmapProcessor == null) {
			bitmapProcessor = new BitmapHelper(getActivity());
		}
		return bitmapProcessor;
	}
	
	/**
	 * Sets photoFile as a side effect; any exception yields null instead.
	 */
	private File createPhotoFile(String name) {
		try {
			return photoFile = FileUtils.createFile(name);
		} catch (Exception e) {
			return null;
		}
	}
}
