/*
 * Shows locally stored system messages in pages of five, each page a SystemMsgListFragment swapped
 * into a list container, with a web view detail pane for an opened message. List work goes through
 * a main-thread Handler: a database change notice for the TableSystemMsg key queues a full reload,
 * the page buttons queue page switches, and the back key and delete checkbox queue a delayed
 * refresh of the current page. The shared messages list holds per-row is_checked and is_enabled
 * flags in the row maps, and page fragments receive subList ranges of it. openMessage switches to
 * the detail pane and handleBack switches back.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuMoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMsgFragment extends MenuMoreSubFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DBHelper.DbObserver {
    /**
     * Page p covers messages p×5 through p×5+4, so 12 messages give pages 0 to 2, with two rows on
     * the last page.
     */
    private static final int MESSAGE_PAGE_SIZE = 5;
    /**
     * Handler message codes. onDetach removes all five, so none run after the fragment leaves its
     * activity.
     */
    private static final int MSG_LOAD_MESSAGES = 0;
    private static final int MSG_UPDATE_BUTTONS = 1;
    private static final int MSG_SHOW_PAGE = 2;
    private static final int MSG_REFRESH_CURRENT_PAGE = 3;
    private static final int MSG_DELAY_SELECT = 4;

    /**
     * Set in onCreate to the most recently created fragment and returned by getInstance; null
     * before any onCreate.
     */
    private static SystemMsgFragment instance;
    private View listContainer, detailContainer;
    private View noDataView, pageUpButton, pageDownButton, allReadButton;
    private CheckBox deleteCheckBox;
    private WebView webView;

    private View errorView;
    /**
     * Backing list for every page. loadMessages clears and refills it, and openMessage and
     * onCheckedChanged change flags inside its row maps.
     */
    private List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /**
     * Index of the page on screen. showPage returns early when asked for this page again.
     */
    private int currentPage;
    /**
     * Row position of the opened message, stored by openMessage and read when MSG_DELAY_SELECT is
     * handled.
     */
    private int pendingPosition;

    private int pageCount;
    /**
     * Page fragments keyed by page index. loadMessages resets this to page 0 only; showPage
     * creates other pages on first visit and reuses them afterward.
     */
    private HashMap<Integer, SystemMsgListFragment> fragments = new HashMap<Integer, SystemMsgListFragment>();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_MESSAGES:
                    loadMessages();
                    break;
                case MSG_SHOW_PAGE:
                    showPage(msg.arg1);
                    break;
                case MSG_UPDATE_BUTTONS:
                    updatePageButtons();
                    updateAllReadButton();
                    break;
                case MSG_REFRESH_CURRENT_PAGE:
                    refreshCurrentPage();
                    break;
                case MSG_DELAY_SELECT:
                    // Looks up the cached fragment of the page currently on screen.
                    SystemMsgListFragment listFragment = fragments
                            .get(currentPage);

                    listFragment.selectItem(pendingPosition);
                    break;
            }
        }
    };

    /**
     * Builds or reuses the fragment for the target page and swaps it in. There is no range check
     * here; callers pass currentPage plus or minus one, and updatePageButtons disables the buttons
     * at the ends.
     */
    private void showPage(int page) {
        if (currentPage == page) {
            return;
        }

        SystemMsgListFragment fragment = fragments.get(page);

        if (fragment == null) {
            int messageSize = messages.size();
            // For page 2 with 12 messages, startPos is 10 and endPos is min(15, 12) = 12, so the
            // page holds two rows.
            int startPos = page * MESSAGE_PAGE_SIZE;
            int endPos = Math.min(startPos + MESSAGE_PAGE_SIZE,
                    messageSize);
            List<Map<String, Object>> pageItems = messages.subList(
                    startPos, endPos);

            fragment = new SystemMsgListFragment();
            fragment.replaceItems(pageItems);
            fragments.put(page, fragment);
        }

        FragmentManager fragmentManager = getFragmentManager();

        // When no fragment manager is available nothing is swapped and currentPage keeps its old
        // value.
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();

            // Moving to a higher page slides the new page in from the bottom; moving lower slides
            // it in from the top.
            if (page > currentPage) {
                transaction.setCustomAnimations(
                        R.anim.animation_enter_from_bottom,
                        R.anim.animation_exit_from_top);
            } else {
                transaction.setCustomAnimations(
                        R.anim.animation_enter_from_top,
                        R.anim.animation_exit_from_bottom);
            }

            transaction.replace(R.id.system_msg_list_container, fragment);
            transaction.commit();
            // currentPage changes only after the commit, so the direction test above compared
            // against the old page.
            currentPage = page;
            handler.sendEmptyMessage(MSG_UPDATE_BUTTONS);
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Only an error while the page is visible swaps in the error view; further errors
            // while the error view shows change nothing.
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);
                errorView.requestFocus();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // The load stops on any certificate error instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;

            try {
                if (url.startsWith("tel:") || url.startsWith("alipays://")
                        || url.startsWith("weixin://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));

                    startActivity(intent);
                    return result;
                }
            } catch (Exception ex) {
                return result;
            }

            result = super.shouldOverrideUrlLoading(view, url);
            return result;
        }
    }

    private void initWebView(View root) {
        errorView = root.findViewById(R.id.error);
        errorView.setOnClickListener(this);
        webView = (WebView) root.findViewById(ResourceIds2.getIdId("webview"));
        // The transparent background lets the layout behind show through the message page.
        webView.setBackgroundResource(R.color.transparent);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CustomWebViewClient());

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * true shows the list and loads about:blank so the last message page does not linger; false
     * shows the detail pane and moves focus into the web view.
     */
    private void setListMode(boolean enabled) {
        if (enabled) {
            deleteCheckBox.requestFocus();
            listContainer.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.INVISIBLE);
            webView.loadUrl("about:blank");
        } else {
            webView.requestFocus();
            listContainer.setVisibility(View.INVISIBLE);
            detailContainer.setVisibility(View.VISIBLE);
        }
    }

    public static SystemMsgFragment getInstance() {
        return instance;
    }

    /**
     * Reloads every undeleted message, resets each row's flags and restarts at page 0 with a new
     * fragment, dropping earlier page fragments from the cache.
     */
    private void loadMessages() {
        messages.clear();
        messages.addAll(SystemMessageTable.queryUndeletedMessages());

        for (Map<String, Object> message : messages) {
            // Rows start unchecked and with check state disabled; checking the delete box enables
            // it.
            message.put("is_checked", false);
            message.put("is_enabled", false);
        }

        // With no messages the list container hides and the no-data text shows; no page fragment
        // is made.
        if (messages.isEmpty()) {
            currentPage = 0;
            listContainer.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            listContainer.setVisibility(View.VISIBLE);

            int totalSize = messages.size();

            // Ceiling division: 12 messages give 12 / 5 = 2, plus 1 for the remainder of 2, so 3
            // pages; 10 messages give exactly 2.
            pageCount = totalSize / MESSAGE_PAGE_SIZE;
            if ((totalSize % MESSAGE_PAGE_SIZE) > 0) {
                ++pageCount;
            }

            currentPage = 0;

            int startPos = currentPage * MESSAGE_PAGE_SIZE;
            int end = Math.min(startPos + MESSAGE_PAGE_SIZE, totalSize);
            List<Map<String, Object>> subList = messages.subList(startPos, end);
            SystemMsgListFragment fragment = new SystemMsgListFragment();

            fragment.replaceItems(subList);

            FragmentManager fragmentMgr = getFragmentManager();

            if (fragmentMgr != null) {
                FragmentTransaction transaction = fragmentMgr
                        .beginTransaction();

                // The first load adds into the empty container; later loads replace the fragment
                // shown.
                if (fragments.isEmpty()) {
                    transaction
                            .add(R.id.system_msg_list_container, fragment);
                } else {
                    transaction.replace(R.id.system_msg_list_container,
                            fragment);
                }

                transaction.commit();
                // The cache is reset only after a commit, that is, only when a fragment manager
                // exists.
                fragments.clear();
                fragments.put(currentPage, fragment);
                handler.sendEmptyMessage(MSG_UPDATE_BUTTONS);
            }
        }
    }

    /**
     * Pushes the current page's range of messages into its cached fragment so flag changes in the
     * row maps appear on screen. A fragment must be cached for currentPage.
     */
    private void refreshCurrentPage() {
        int totalSize = messages.size();
        int startPos = currentPage * MESSAGE_PAGE_SIZE;
        int end = Math.min(startPos + MESSAGE_PAGE_SIZE, totalSize);
        List<Map<String, Object>> subList = messages.subList(startPos, end);
        SystemMsgListFragment listFragment = fragments.get(currentPage);

        listFragment.updateItems(subList);
    }

    private void updatePageButtons() {
        // With 3 pages on page 0, up is disabled and down enabled; with one page both are false
        // and both buttons are hidden instead of shown disabled.
        boolean shouldEnableUp = currentPage > 0;
        boolean shouldEnableDown = currentPage < pageCount - 1;

        if (!shouldEnableUp && !shouldEnableDown) {
            pageUpButton.setVisibility(View.INVISIBLE);
            pageDownButton.setVisibility(View.INVISIBLE);
        } else {
            pageUpButton.setVisibility(View.VISIBLE);
            pageDownButton.setVisibility(View.VISIBLE);
            pageUpButton.setEnabled(shouldEnableUp);
            pageDownButton.setEnabled(shouldEnableDown);
        }
    }

    private void updateAllReadButton() {
        // The unread count is queried from the table on each call.
        int unreadCount = SystemMessageTable.countUnreadMessages();

        // The all-read button stays hidden in both cases
        if (unreadCount == 0) {
            allReadButton.setVisibility(View.GONE);
        } else {
            allReadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChanged(String key) {
        // The reload goes through the handler, so it runs on the main thread whichever thread
        // reports the change.
        handler.sendEmptyMessage(MSG_LOAD_MESSAGES);
    }

    /**
     * Loads the message page, marks the message read in the table and as type "1" in the shared
     * row, refreshes the activity's unread count, then switches to the detail pane. The hosting
     * activity must be a MenuMoreActivity, and the row must hold a Long system_message_id.
     */
    public void openMessage(Map<String, Object> message, int position) {
        Long messageId = (Long) message.get("system_message_id");
        String url = AppConfig.getSystemMessageUrl(messageId);

        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.loadUrl(url);
        SystemMessageTable.markMessageRead(message);

        for (Map<String, Object> map : messages) {
            // Rows are matched by identity, so only the same map object taken from messages is
            // updated.
            if (map == message) {
                map.put("type", "1");
            }
        }

        ((MenuMoreActivity) getActivity()).refreshUnreadMsg();
        updateAllReadButton();
        pendingPosition = position;
        setListMode(false);
    }

    /**
     * This observer always reports itself active and in the foreground, and stop does nothing.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isInForeground() {
        return true;
    }

    @Override
    public void stop() {
    }

    /**
     * TableSystemMsg is the only key this observer names.
     */
    @Override
    public String[] getWatchedKeys() {
        return new String[] {
            "TableSystemMsg"
        };
    }

    /**
     * Returns true when the detail pane was showing and has been swapped back to the list; false
     * leaves back handling to the caller. The list is refreshed 200 ms later, replacing any
     * refresh already queued, so the read state set by openMessage is shown.
     */
    public boolean handleBack() {
        boolean handled;

        if (detailContainer.getVisibility() == View.VISIBLE) {
            setListMode(true);
            handler.removeMessages(MSG_REFRESH_CURRENT_PAGE);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_CURRENT_PAGE, 200);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking deletes every checked message and returns without queuing a refresh. If no
        // rows were checked, it clears all flags instead. Checking enables per-row check state
        // with nothing checked. Both non-deleting paths refresh the current page 200 ms later.
        if (!isChecked) {
            List<Long> messageIds = new ArrayList<Long>();

            for (Map<String, Object> message : messages) {
                // Each row must hold a non-null Boolean is_checked, as loadMessages sets; a null
                // would throw on unboxing.
                Boolean checked = (Boolean) message.get("is_checked");

                if (checked) {
                    Long messageId = (Long) message
                            .get("system_message_id");

                    messageIds.add(messageId);
                }
            }

            if (messageIds.size() > 0) {
                SystemMessageTable.deleteMessages(messageIds);

                return;
            } else {
                for (Map<String, Object> message : messages) {
                    message.put("is_checked", false);
                    message.put("is_enabled", false);
                }
            }
        }

        if (isChecked) {
            for (Map<String, Object> message : messages) {
                message.put("is_checked", false);
                message.put("is_enabled", true);
            }
        }

        handler.removeMessages(MSG_REFRESH_CURRENT_PAGE);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_CURRENT_PAGE, 200);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.page_up) {
            // Page changes go through the handler with the target index in arg1.
            Message msg = handler.obtainMessage(MSG_SHOW_PAGE);

            msg.arg1 = currentPage - 1;
            msg.sendToTarget();
        } else if (id == R.id.page_down) {
            Message msg = handler.obtainMessage(MSG_SHOW_PAGE);

            msg.arg1 = currentPage + 1;
            msg.sendToTarget();
        } else if (id == R.id.all_read) {
            // After marking every loaded message read, setChecked(false) runs onCheckedChanged
            // only if the box was checked; that call deletes any checked rows or else clears the
            // flags and refreshes.
            SystemMessageTable.markMessagesRead(messages);
            deleteCheckBox.requestFocus();
            deleteCheckBox.setChecked(false);
        } else if (id == R.id.error) {
            // Retry restores the web view if an error hid it, then reloads the current page in
            // either case.
            if (webView.getVisibility() == View.INVISIBLE) {
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
                errorView.setVisibility(View.GONE);
            }

            webView.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static instance is set before the superclass onCreate runs.
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.system_msg, null);

        // This registration pairs with unregisterObserver in onDestroy.
        DBHelper.getInstance().registerObserver(this);
        listContainer = root.findViewById(R.id.system_msg_container);
        detailContainer = root
                .findViewById(R.id.system_msg_detail_container);
        noDataView = root.findViewById(R.id.no_data_text);
        pageUpButton = root.findViewById(R.id.page_up);
        pageDownButton = root.findViewById(R.id.page_down);
        deleteCheckBox = (CheckBox) root.findViewById(R.id.delete);
        // The delete box is hidden but keeps its listener, so setChecked calls still reach
        // onCheckedChanged.
        deleteCheckBox.setVisibility(View.GONE);
        allReadButton = root.findViewById(R.id.all_read);
        pageUpButton.setOnClickListener(this);
        pageDownButton.setOnClickListener(this);
        deleteCheckBox.setOnCheckedChangeListener(this);
        allReadButton.setOnClickListener(this);
        initWebView(root);
        // The first load is delayed 200 ms and runs on the main thread through the handler.
        handler.sendEmptyMessageDelayed(MSG_LOAD_MESSAGES, 200);
        return root;
    }

    @Override
    public void onDestroy() {
        DBHelper.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Every queued step is removed so none touch views after the fragment detaches.
        handler.removeMessages(MSG_LOAD_MESSAGES);
        handler.removeMessages(MSG_REFRESH_CURRENT_PAGE);
        handler.removeMessages(MSG_UPDATE_BUTTONS);
        handler.removeMessages(MSG_SHOW_PAGE);
        handler.removeMessages(MSG_DELAY_SELECT);

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the box on each resume calls onCheckedChanged only if it was checked, which
        // then deletes the rows checked at that moment.
        deleteCheckBox.setChecked(false);
    }

}
