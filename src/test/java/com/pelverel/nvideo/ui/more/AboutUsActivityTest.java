/*
 * Covers the screens reached from "about": the version text and debug switch of AboutUsActivity,
 * the agreement and help pages loaded from bundled assets into a WebView, the QR code of
 * DownloadAppActivity, and the question list, whose rows pair each entry of question_list with the
 * entry at the same index of answer_list. The agreement screen is built from the very intent the
 * about screen started, so the extras it carries are exercised too.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About us with the agreement, download app, help and questions. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aboutShowsTheVersionKeepsTheSwitchAndOpensTheAgreement() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.version_textview)).getText().toString();
        // Only the prefix is fixed by the version_code string; the whole text is passed as the
        // assertion message so a failure shows it.
        assertTrue(version, version.startsWith(about.getString(R.string.version_code)));

        CheckBox debug = (CheckBox) about.findViewById(R.id.show_video_debug_info);
        // The stored value is read before the click and compared after, so the check holds
        // whichever way the switch starts; AppState.load() must see the flipped value at once.
        boolean before = AppState.load().showVideoDebugInfo;
        debug.performClick();
        assertEquals(!before, AppState.load().showVideoDebugInfo);

        about.findViewById(R.id.protocol_textview).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        // Building from next hands the agreement screen exactly what the about screen put in its
        // intent.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
        WebView page = (WebView) agreement.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help/agreement.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void downloadAppShowsTheQrCode() throws Exception {
        DownloadAppActivity download = Robolectric.buildActivity(DownloadAppActivity.class).setup().get();
        ImageView qr = (ImageView) download.findViewById(R.id.qr_code);
        // The QR image is set asynchronously, so the test polls until a drawable is present before
        // checking it.
        TestApp.waitFor(() -> qr.getDrawable() != null);
        assertNotNull(qr.getDrawable());
        assertEquals(View.VISIBLE, qr.getVisibility());
    }

    @Test
    public void helpListsEachQuestionWithItsAnswer() {
        QuestionListActivity questions = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = (ListView) questions.findViewById(R.id.question_list_view);
        String[] asked = app.getResources().getStringArray(R.array.question_list);
        String[] answered = app.getResources().getStringArray(R.array.answer_list);
        // One adapter row per entry of question_list.
        assertEquals(asked.length, list.getAdapter().getCount());
        // Row 1 rather than row 0 shows that the index picks the matching entry from both arrays,
        // not just the first one.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(asked[1], ((TextView) row.findViewById(R.id.question_text_view)).getText().toString());
        assertEquals(answered[1], ((TextView) row.findViewById(R.id.answer_text_view)).getText().toString());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/help/tv_help.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
