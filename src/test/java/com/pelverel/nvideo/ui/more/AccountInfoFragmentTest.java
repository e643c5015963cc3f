/*
 * Exercises the account page of the "more" screen for a signed-in TestApp session: it shows the
 * phone number and address the backend holds, renames the user through a dialog, and replaces the
 * photo through TakePictureActivity. openAccount focuses the user centre title, lets the posted
 * page swap run, then waits until content_container is visible before any field is read. The name
 * change is confirmed on screen and again by asking the backend through session.answer. The photo
 * path shares the static AccountInfoFragment.cameraPreviewData, written by the camera screen and
 * read after the result returns.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuMoreActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account page of "more": the profile from the backend, a new name, a new photo. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    /**
     * Depth-first search that returns the first EditText under view in child order, or null when
     * there is none; the dialog's input is found by type rather than by id.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }

    private static View openAccount(MenuMoreActivity more) throws Exception {
        more.findViewById(R.id.menu_more_title_user_center).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is read only after the looper has run the swap; waiting for
        // content_container to become visible lets the asynchronous profile load finish first.
        final View page = more.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        TestApp.waitFor(() -> page.findViewById(R.id.content_container).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void showsTheProfileAndChangesTheName() throws Exception {
        TestApp session = new TestApp();
        session.logIn();
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        final View page = openAccount(more);
        String number = ((TextView) page.findViewById(R.id.text_view_phone_number)).getText().toString();
        // Spaces are removed before matching, so a number shown in groups still contains the
        // session's phone.
        assertTrue(number, number.replace(" ", "").contains(session.phone));

        page.findViewById(R.id.button_modify_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        findEdit(edit.getWindow().getDecorView()).setText("Grandpa");
        // The dialog's confirm button is looked up by resource name through ResourceIds2.
        edit.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        final TextView name = (TextView) page.findViewById(R.id.text_view_name);
        // The label changes only after the backend round trip, hence the wait; the map returned
        // for message 23 then shows that relative_name was stored, not merely displayed.
        TestApp.waitFor(() -> "Grandpa".equals(name.getText().toString()));
        assertEquals("Grandpa", session.answer(ServerMessageDispatcher.sendMessage(23))
                .getObjectAsMap().get("relative_name"));
    }

    @Test
    public void showsTheAddressThatTheBackendHolds() throws Exception {
        TestApp session = new TestApp(new int[] {20, 0, 0}, new int[] {9, 0, 0}, new int[] {0, 0, 0},
                new int[] {88, 0, 0});
        session.logIn();
        // An address that the backend holds for the account.
        Map<String, Object> address = new HashMap<String, Object>();
        address.put("province", "Guangdong");
        address.put("address_detail", "8 Garden Road");
        // The backend must answer with code 1 before the screen opens, so the address is already
        // in place when the page loads the profile.
        assertEquals(1, session.answer(ServerMessageDispatcher.sendMessage(88, address)).getCode());
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        final TextView location = (TextView) openAccount(more).findViewById(R.id.text_view_location);
        // The page joins province and address_detail with a single space.
        TestApp.waitFor(() -> "Guangdong 8 Garden Road".equals(location.getText().toString()));
    }

    @Test
    public void takesANewPhotoWithTheCamera() throws Exception {
        // Registers one camera with Robolectric so that TakePictureActivity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        new TestApp().logIn();
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        View page = openAccount(more);
        page.findViewById(R.id.button_modify_photo).performClick();
        Intent take = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePictureActivity.class.getName(), take.getComponent().getClassName());

        TakePictureActivity camera = Robolectric.buildActivity(TakePictureActivity.class, take).setup().get();
        camera.findViewById(R.id.take_picture).performClick();
        // Taking the picture finishes the camera screen with RESULT_OK and leaves bytes in the
        // static cameraPreviewData.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertNotNull(AccountInfoFragment.cameraPreviewData);

        // Robolectric's camera gives no picture data: a frame stands in for the shot.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 64 by 48 JPEG at quality 90 replaces the field's contents, so the fragment has bytes
        // it can decode and upload.
        AccountInfoFragment.cameraPreviewData = jpeg.toByteArray();
        // Hands the camera's result to the menu activity as the answer to the intent that started
        // it; the fragment then picks up cameraPreviewData.
        shadowOf(more).receiveResult(take, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        final ImageView photo = (ImageView) page.findViewById(R.id.photo);
        // Waits for both the new bitmap and a toast, because the upload ends after the image is
        // set; the latest toast must then be the upload success text.
        TestApp.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ShadowToast.getLatestToast() != null);
        assertEquals(more.getString(R.string.uploadsuccess), ShadowToast.getTextOfLatestToast());
    }
}
