/*
 * Lays out a video call screen from text commands, each of which resizes and moves the container,
 * the remote view or the local view, or adds a new image, GIF or video view to the container.
 * Positions and sizes in a command are percentages of a screen size that is raised to one of two
 * reference resolutions. Media given by URL is downloaded on a worker thread, recorded through
 * ImageDao and queued in pendingViews under its local file path. A handler hands the file to the
 * queued views 300 ms later, once the file exists. release stops GIF animations, drops queued
 * messages and clears the shared state.
 */
package com.pelverel.nvideo.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.ContactEntry;
import com.pelverel.nvideo.database.ImageDao;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.HttpDownloader;
import com.pelverel.nvideo.ui.widget.GifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class VideoScreenLayouter
{
    /**
     * Margins taken from the most recent left and bottom alignment in any command.
     */
    private int lastLeftMargin;
    private int lastBottomMargin;
    /**
     * Views waiting for a local file, keyed by file path. The handler removes an entry when it
     * shows the file. After release the map is null and scheduleDisplay returns at once.
     */
    private HashMap<String, View[]> pendingViews = new HashMap<String, View[]>();
    /**
     * Maps a remote URL to the local file chosen when its download starts, so a repeated URL
     * reuses that file instead of downloading again.
     */
    private HashMap<String, String> localPaths = new HashMap<String, String>();
    private LinkedList<GifView> gifViews = new LinkedList<GifView>();
    /**
     * Added views whose left edge is past the middle of the screen and whose right side ends
     * within 10 px of the right edge.
     */
    private LinkedList<View> rightEdgeViews = new LinkedList<View>();
    /**
     * Set once any new view has been added to the container, and reported by hasElements.
     */
    private boolean added = false;

    /**
     * Screens narrower than 720 px are laid out as 720x1280. Screens wider than 720 px but
     * narrower than 1080 px are laid out as 1080x1920.
     */
    private final int refWidth = 720;
    private final int refHeight = 1280;

    private final int midWidth = 1080;
    private final int midHeight = 1920;

    private Activity activity;
    private ViewGroup container;
    private View remoteView;
    private View localView;
    private String separator;

    private int screenWidth;
    private int screenHeight;

    /**
     * 30 % of the normalized height, e.g. 1280 * 30 / 100 = 384.
     */
    public int smallHeight;

    /**
     * Starts as the whole normalized screen, and the width and height of a "remote" command
     * overwrite it.
     */
    public int fullHeight;
    public int fullWidth;

    public VideoScreenLayouter(Activity activity, ViewGroup container, View remoteView, View localView, String separator)
    {
        this.activity = activity;
        this.container = container;
        this.remoteView = remoteView;
        this.localView = localView;
        this.separator = separator;

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Example: a 600 px wide screen becomes 720x1280 and a 900 px one becomes 1080x1920.
        // Widths of exactly 720, exactly 1080 or more keep the real metrics. The height is
        // replaced along with the width, so the real aspect ratio is not kept.
        if (screenWidth < refWidth)
        {
            screenWidth = refWidth;
            screenHeight = refHeight;
        }
        else if (screenWidth > refWidth && screenWidth < midWidth)
        {
            screenWidth = midWidth;
            screenHeight = midHeight;
        }

        smallHeight = screenHeight * 30 / 100;
        fullHeight = screenHeight * 100 / 100;
        fullWidth = screenWidth * 100 / 100;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            String file = (String) msg.obj;
            // While the file is still missing (its download runs) the views stay queued for the
            // message that the finished download posts. Later messages for the same file find no
            // entry and do nothing.
            File f = new File(file);
            if (!f.exists())
                return;
            // Removing the entry before display means each queued view receives the file only
            // once.
            View[] views = pendingViews.remove(file);
            if (views == null)
                return;
            if (2 == msg.what)
            {
                applyBackground(views, file);
            }
            else if (1 == msg.what)
            {
                showMedia(views, file);
            }
        }

        private void applyBackground(View[] views, String file)
        {
            // One decoded Drawable is shared by every view queued for this background.
            Drawable bgNew = BitmapDrawable.createFromPath(file);
            for (int i = 0; i < views.length; ++i)
            {
                views[i].setBackgroundDrawable(bgNew);
            }
        }

        private void showMedia(View[] views, String file)
        {
            // Views that are not GIF, image or video views are left unchanged.
            for (int i = 0; i < views.length; ++i)
            {
                View v = views[i];
                if (v instanceof GifView)
                {
                    ((GifView) v).loadFromFile(file);
                }
                else if (v instanceof ImageView)
                {
                    // If opening or decoding fails, the image view keeps whatever it showed
                    // before.
                    try
                    {
                        ((ImageView) v).setImageBitmap(BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(file))));
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
                else if (v instanceof VideoView)
                {
                    ((VideoView) v).setMediaController(new MediaController(activity));
                    ((VideoView) v).setVideoPath(file);
                }
            }
        }
    };

    /**
     * Appends the view to the array for this file by copying into a longer array, e.g. a third
     * view for the same file gives an array of length 3. Each call posts its own message, so the
     * first message that finds the file shows all queued views and the later ones find no entry.
     */
    private void scheduleDisplay(String file, View view, boolean isBackground)
    {
        if (pendingViews == null)
            return;
        View[] views;
        if (pendingViews.get(file) != null)
        {
            View[] existing = pendingViews.get(file);
            views = new View[existing.length + 1];
            System.arraycopy(existing, 0, views, 0, existing.length);
        }
        else
        {
            views = new View[1];
        }
        views[views.length - 1] = view;
        pendingViews.put(file, views);
        handler.sendMessageDelayed(handler.obtainMessage(isBackground ? 2 : 1, file), 300);
    }

    /**
     * Called when a download ends. It saves the result in a ContactEntry whose fields are reused:
     * name holds ShareState.relativeQid, updatedAt the timestamp, email the local file and phone
     * the content key. addLayoutElement reads these back to decide whether a cached file is
     * current.
     */
    private class MediaDownloadListener implements HttpDownloader.DownloadListener
    {
        private View view;
        /**
         * Passed on as the background flag of scheduleDisplay: true for background= downloads and
         * false for content downloads.
         */
        private boolean isImage;
        private long lastModified;
        private String contentKey;

        MediaDownloadListener(View view, boolean isImage, long lastModified, String contentKey)
        {
            this.view = view;
            this.isImage = isImage;
            this.lastModified = lastModified;
            this.contentKey = contentKey;
        }

        @Override
        public void onDownloaded(int result, String file)
        {
            AppLog.debug("VideoScreenLayouter", "onResult() file=" + file);
            ContactEntry entity = new ContactEntry();
            entity.setName(ShareState.relativeQid);
            entity.setUpdatedAt(Long.valueOf(lastModified));
            entity.setEmail(file);
            entity.setPhone(contentKey);
            ImageDao.replaceByAvatarUrl(entity);
            // The result code is not checked. The display step keeps the views waiting if the file
            // does not exist.
            scheduleDisplay(file, view, isImage);
        }
    }

    /**
     * Uses the cached local path if the URL already has one. Otherwise a worker thread derives a
     * local file from the URL's file name through FileUtils.getAdsFile and starts an async
     * download whose listener queues the view.
     */
    private void downloadMedia(final String path, final View view, final boolean isBackground, final long lastModified, final String contentKey)
    {

        AppLog.debug("VideoScreenLayouter", "downloadMedia() " + path);
        // A cached path is scheduled even if its download has not finished yet. The handler keeps
        // the views until the file is there.
        String filePath = localPaths.get(path);
        if (filePath != null && filePath.length() > 0)
        {
            scheduleDisplay(filePath, view, isBackground);
        }
        else
        {
            try
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            File file = FileUtils.getAdsFile(FileUtils.getFileName(path));
                            // Stored before the download is started, so another request for the
                            // same URL while it runs finds the path in the cache.
                            localPaths.put(path, file.toString());
                            HttpDownloader.downloadAsync(path, file, new MediaDownloadListener(view, isBackground, lastModified, contentKey));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // Parses one command of key=value parts and places or resizes the view it describes.
    public void addLayoutElement(String cmd)
    {
        String rawCmd = cmd;
        // Commands that do not begin with "type=" are ignored. The type must come first so that
        // child exists before other parts are applied.
        if (rawCmd.startsWith("type="))
        {
            int eleX = 0;
            int eleY = 0;
            int eleWidth = 0;
            int eleHeight = 0;
            View child = null;
            String value = "";
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            boolean isScreen = false;
            boolean isLocal = false;
            // String.split treats separator as a regular expression.
            String[] the_family = rawCmd.split(separator);
            String url = "";
            // Parts take effect in order. x and y must come before align, which reads them as
            // margins. width and height must also precede a right or bottom alignment. content
            // must precede ads_last_modified_time, and background only sees a content URL given
            // earlier.
            for (String thisAttr : the_family)
            {
                if (thisAttr.startsWith("type="))
                {

                    value = thisAttr.substring("type=".length());
                    if (value.equals("screen"))
                    {
                        child = container;
                        layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                    }
                    else if (value.equals("local"))
                    {
                        isLocal = true;
                        child = localView;
                        layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                        // The rest of a "local" command is skipped, so the local view keeps its
                        // current layout parameters.
                        break;
                    }
                    else if (value.equals("remote"))
                    {
                        // Marks the remote view so that its width and height also become fullWidth
                        // and fullHeight.
                        isScreen = true;
                        child = remoteView;
                        layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                    }
                    else if (value.equals("gif"))
                    {
                        child = new GifView(activity);
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        gifViews.add((GifView) child);
                    }
                    else if (value.equals("video"))
                    {
                        child = new VideoView(activity);
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }
                    else
                    {
                        // Any other type, "image" included, gives an ImageView stretched to its
                        // bounds.
                        child = new ImageView(activity);
                        ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_XY);
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
                else if (thisAttr.startsWith("x="))
                {
                    // Percent of the normalized width, e.g. x=50 on a 720 px screen gives 360. A
                    // value that is not a number throws NumberFormatException out of this method.
                    eleX = (int) (Double.parseDouble(thisAttr.substring("x=".length())) * screenWidth / 100);
                }
                else if (thisAttr.startsWith("y="))
                {
                    eleY = (int) (Double.parseDouble(thisAttr.substring("y=".length())) * screenHeight / 100);
                }
                else if (thisAttr.startsWith("width="))
                {
                    eleWidth = (int) (Double.parseDouble(thisAttr.substring("width=".length())) * screenWidth / 100);
                    System.out.println("layoutParams.width:" + eleWidth);
                    layoutParams.width = eleWidth;
                    if (isScreen)
                    {
                        fullWidth = eleWidth;
                    }
                }
                else if (thisAttr.startsWith("height="))
                {
                    eleHeight = (int) (Double.parseDouble(thisAttr.substring("height=".length())) * screenHeight / 100);
                    if (isScreen)
                    {
                        fullHeight = eleHeight;
                        layoutParams.height = eleHeight;
                    }
                    else
                    {
                        layoutParams.height = eleHeight;
                    }
                }
                else if (thisAttr.startsWith("align="))
                {
                    // Several alignments can be joined with '|', e.g. align=left|top.
                    String[] family = thisAttr.substring("align=".length()).split("\\|");
                    for (int i = 0; i < family.length; i++)
                    {
                        int alignRule;
                        if (family[i].equals("left"))
                        {
                            alignRule = RelativeLayout.ALIGN_PARENT_LEFT;
                            layoutParams.leftMargin = eleX;
                            lastLeftMargin = eleX;

                        }
                        else if (family[i].equals("top"))
                        {
                            alignRule = RelativeLayout.ALIGN_PARENT_TOP;
                            layoutParams.topMargin = eleY;
                        }
                        else if (family[i].equals("right"))
                        {
                            // Example on 720 px: x=80 gives 576 and width=20 gives 144, so right =
                            // 720 - 576 - 144 = 0. Negative results are clamped to 0.
                            int right = screenWidth - eleX - eleWidth;
                            if (right < 0)
                                right = 0;
                            layoutParams.rightMargin = right;
                            alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                        }
                        else
                        {
                            // Any word other than left, top or right is treated as bottom.
                            int bottom = screenHeight - eleY - eleHeight;
                            if (bottom < 0)
                                bottom = 0;
                            layoutParams.bottomMargin = bottom;
                            lastBottomMargin = bottom;
                            alignRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                        }
                        layoutParams.addRule(alignRule, RelativeLayout.TRUE);
                    }
                }
                else if (thisAttr.startsWith("time="))
                {
                    // not used
                }
                else if (thisAttr.startsWith("background="))
                {
                    String background = thisAttr.substring("background=".length());
                    if (background.length() == 0)
                    {
                        // An empty background ends the parsing of all remaining parts, but the
                        // view is still placed below.
                        break;
                    }
                    if ('#' == background.charAt(0))// color
                    {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse.
                        child.setBackgroundColor(Color.parseColor(background));
                    }
                    else // url
                    {
                        // Downloaded with timestamp 0, keyed by the content URL seen so far, and
                        // queued as a background.
                        downloadMedia(background, child, true, 0, url);
                    }
                }
                else if (thisAttr.startsWith("content="))
                {
                    url = thisAttr.substring("content=".length());
                }
                else if (thisAttr.startsWith("ads_last_modified_time="))
                {
                    long lastModified = Long.parseLong(thisAttr.substring("ads_last_modified_time=".length()));
                    if (url.length() == 0)
                    {
                        // Without an earlier content URL, parsing of the remaining parts stops
                        // here.
                        break;
                    }
                    // Only image, gif and video types use content. Other types ignore it.
                    if (value.equals("image") || value.equals("gif") || value.equals("video"))
                    {
                        ContactEntry entity = ImageDao.findByUrlAndQid(url, ShareState.relativeQid);
                        if (null == entity)
                        {
                            downloadMedia(url, child, false, lastModified, url);
                        }
                        else
                        {
                            long oldTime = entity.getUpdatedAt();
                            String file = entity.getEmail();
                            // Example: a stored timestamp of 100 and a command timestamp of 200
                            // trigger a new download. An equal timestamp with the file present
                            // uses the cached file.
                            if (lastModified > oldTime || !new File(file).exists())
                            {// Update.
                                downloadMedia(url, child, false, lastModified, url);
                            }
                            else
                            {// Use local.
                                scheduleDisplay(file, child, false);
                            }
                        }
                    }
                }
            }
            // The local and remote views stay where they are and only get new parameters. Every
            // other type is a new view added to the container.
            if (isLocal || isScreen)
            {
                child.setLayoutParams(layoutParams);
            }
            else
            {

                added = true;
                // Example on 720 px: x=576 is past 360, and 576 + 144 + 0 = 720 ≥ 710, so the view
                // is recorded. rightMargin is 0 unless an alignment set it.
                if (eleX > screenWidth / 2 && eleX + eleWidth + layoutParams.rightMargin >= (screenWidth - 10))
                    rightEdgeViews.add(child);
                container.addView(child, layoutParams);
            }
        }
    }

    public boolean hasElements()
    {
        return added;
    }

    public void release()
    {
        // Dropping queued display messages first keeps the handler away from the map that is
        // nulled below.
        handler.removeMessages(2);
        handler.removeMessages(1);
        for (int i = 0; i < gifViews.size(); ++i)
        {
            gifViews.get(i).stopAnimation();
        }
        gifViews.clear();
        gifViews = null;
        localPaths.clear();
        localPaths = null;
        pendingViews.clear();
        pendingViews = null;
        activity = null;
        container = null;
        remoteView = null;
        localView = null;

        rightEdgeViews.clear();
        rightEdgeViews = null;
    }
}
