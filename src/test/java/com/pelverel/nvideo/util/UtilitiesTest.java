package com.pelverel.nvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.database.ContactEntry;
import com.pelverel.nvideo.database.ImageDao;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.ImageEntity;
import com.pelverel.nvideo.db.TableImage;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.tv.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** The login QR code: a long URL is encoded above the minimum version. */
    @Test
    public void qrCodeOfTheLoginUrl() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        ToolKit.createQrCode(AppConfig.getQrLoginUrl("0123456789abcdef0123456789abcdef"), 300, 10,
                new ToolKit.QrCodeCallback() {
                    public void onSuccess(Bitmap bitmap) {
                        result.set(bitmap);
                    }

                    public void onSuccessWithCanvas(Bitmap bitmap, Canvas canvas) {
                    }

                    public void onError(Exception ex) {
                        result.set(ex);
                    }
                });
        TestApp.waitFor(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        Bitmap bitmap = (Bitmap) result.get();
        assertEquals(300, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
    }

    @Test
    public void phoneNumbersAreCheckedForTheirCountry() {
        assertTrue(TerminalManager.isValidPhoneNumber("13812345678", "86"));
        assertFalse(TerminalManager.isValidPhoneNumber("12345", "86"));
        assertTrue(TerminalManager.isValidNumberForCountry("13812345678", 86));
        assertFalse(TerminalManager.isValidNumberForCountry("13812345678", 44));
        assertNotNull(TerminalManager.parseMobileNumber("+8613812345678"));
    }

    @Test
    public void durationsAndDates() {
        assertEquals("1h1min1s", TimeFormats.formatDuration(3661000));
        assertEquals("2min", TimeFormats.formatDuration(120000));
        assertEquals("0s", TimeFormats.formatDuration(0));
        assertEquals(86400000L, TimeFormats.parse("1970-01-02", "yyyy-MM-dd")
                - TimeFormats.parse("1970-01-01", "yyyy-MM-dd"));
    }

    /** Contacts, customer service and unknown callers get their fixed avatars. */
    @Test
    public void staticAvatarsFollowTheFlags() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        assertTrue(AvatarManager.applyStaticIcon(view, "138000000001", 2, 0));
        assertEquals(R.drawable.avatar_contact, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(AvatarManager.applyStaticIcon(view, "10086", 8, 0));
        assertEquals(R.drawable.avatar_kefu, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(AvatarManager.applyStaticIcon(view, null, 0, 0));
        assertEquals(R.drawable.avatar_default, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertFalse(AvatarManager.applyStaticIcon(view, "138000000001", 0, 0));
    }

    /** A newer avatar, downloaded under the stale one's file name, is kept as the cached file. */
    @Test
    public void newerAvatarReplacesTheStaleFile() throws Exception {
        TestApp session = new TestApp(new int[] {20, 0, 0}, new int[] {9, 0, 0}, new int[] {0, 0, 0},
                new int[] {169, 0, 0});
        Map<String, Object> account = session.logIn().getObjectAsMap();
        long relativeId = ((Number) account.get("relative_id")).longValue();
        String qid = (String) account.get("relative_qid");
        // The picture of version 1 is cached under the app's own name for it.
        File cached = FileUtils.createFile(FileUtils.avatarName(qid));
        BitmapHelper.saveBitmap(cached, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ContactEntry stale = new ContactEntry();
        stale.setName(qid);
        stale.setPhone(AppConfig.getAvatarUrl(relativeId, 1));
        stale.setEmail(cached.getPath());
        stale.setUpdatedAt(1L);
        ImageDao.saveImage(stale);
        // Version 2 is at the backend.
        File upload = BitmapHelper.saveBitmap(new File(TestApp.app.getCacheDir(), "new.jpg"),
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        session.answer(ServerMessageDispatcher.uploadFile(relativeId, upload.getPath()));

        ImageView view = new ImageView(TestApp.app);
        AvatarManager.getInstance().displayAvatarWithOptions(view, relativeId, qid, 2L, false, false);
        TestApp.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        ContactEntry saved = ImageDao.findByRelativeQid(qid);
        assertEquals(Long.valueOf(2L), saved.getUpdatedAt());
        assertTrue(saved.getEmail(), new File(saved.getEmail()).exists());
    }

    /** The older avatar manager keeps a newer avatar that it downloaded under the stale one's
     * file name. */
    @Test
    public void olderManagerKeepsTheNewerAvatarInTheStaleFile() throws Exception {
        // Its resources, settings and database are set up as the older application class does.
        ResourceManager.init(TestApp.app);
        ConfigOfApplication.init(TestApp.app);
        DBHelper.init(TestApp.app);
        String qid = "139000000301";
        // The picture of version 1 is cached under the older manager's own name for it.
        File cached = FileManager.createFileOfImage(FileManager.getAvatar(qid));
        BitmapHelper.saveBitmap(cached, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageEntity stale = new ImageEntity();
        stale.setQid(qid);
        stale.setLocalUrLAddress(cached.getPath());
        stale.setLastModifiedTime(1L);
        TableImage.insertImageEntity(stale);
        // Version 2 comes from a picture server of the test's own: this manager asks with a GET,
        // and the backend stand-in answers avatars only to a POST.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        pictures.start();
        ImageView view = new ImageView(TestApp.app);
        com.pelverel.nvideo.kit.AvatarManager.getInstance().showImageAsynOrNot(view,
                "http://127.0.0.1:" + pictures.getAddress().getPort() + "/avatar.jpg", qid, 2L, false, false);
        TestApp.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        pictures.stop(0);
        ImageEntity saved = TableImage.getImageBysendId(qid);
        assertEquals(Long.valueOf(2L), saved.getLastModifiedTime());
        assertTrue(saved.getLocalUrLAddress(), new File(saved.getLocalUrLAddress()).exists());
    }

    /** A thread's crash, the first one, is reported and then handed to the runtime's handler,
     * which ends the process. */
    @Test
    public void crashReachesTheRuntimesHandler() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new CopyOnWriteArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ended.add(ex));
        try {
            // The app's start, as in a new process: its context puts its crash handler in front.
            TestApp.app.onCreate();
            // The report goes out through the dispatcher, which the running app has made.
            ServerMessageDispatcher.getInstance();
            IllegalStateException crash = new IllegalStateException("crash");
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            crashing.join(15000);
            assertEquals(Collections.singletonList(crash), ended);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
