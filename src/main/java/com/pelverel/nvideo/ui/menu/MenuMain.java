/*
 * Main menu screen. It shows the signed-in relative's name and avatar and picks which sub-menu to
 * load from configuration. It also handles several server message codes. Message 23 loads the
 * account into ShareState and the static avatar views. updateAvatar and onAccountRefresh decide
 * when to request it again. On the paged menu branch, setupViews sets fragmentClass and
 * pagerAdapter and requests message 182, and its reply builds one fragment per six products. An
 * async HTTP call set up in initViews reports back through onComplete. Message 0 either opens the
 * startup page or moves on to the activation activity.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.BoardVariantContext;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.HttpHelper;
import com.pelverel.nvideo.util.MediaPlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主菜单界面
 *
 */
@SuppressWarnings("boxing")
public final class MenuMain extends MenuMainAbstract implements HttpHelper.HttpCallback{

    private static final String TAG2 = MenuMain.class.getName();
    
    /**
     * Static, so getAccountAvatar can hand the avatar view to other code. onDestroy clears both
     * fields.
     */
    private static LinearLayout accountLayout;
    private static ImageView accountAvatar;

    private boolean accountLoaded = false;

    /**
     * Set once the activation activity has been started, so a repeated call does not open it
     * twice.
     */
    boolean navigating;

    /**
     * Set when an account refresh arrives while the screen is not resumed. The next updateAvatar
     * then requests the account again.
     */
    private boolean needsRefresh;

    private FragmentListPagerAdapter pagerAdapter;

    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Only the paged menu branch of setupViews assigns this. Message 182 uses it to create one
     * page fragment per six products.
     */
    private Class fragmentClass = null;

    /**
     * 跳转到下一个界面并结束当前界面
     * 
     * @param object
     *            服务器返回的字典集
     */
    private void openNextActivity(Map<String, Object> object) {
        // Only the first call proceeds. Later calls return at once.
        if (navigating) {
            return;
        } else {
            navigating = true;
        }
        Intent intent = new Intent(this,
                NVideoContext.getInstance()
                        .getActivityClass(SystemConstants.CLASS_OF_ACTIVATE_ACTIVITY));

        // String.valueOf turns a missing country code into the text "null" rather than null. The
        // other values are cast and may be null.
        String counrtyCode = String.valueOf(object.get("country_code"));
        String counrtyName = (String) object.get("country_name");
        String shortCountryCode = (String) object.get("short_country_name");

        intent.putExtra("country_code", counrtyCode);
        intent.putExtra("country_name", counrtyName);
        intent.putExtra("short_country_name", shortCountryCode);
        intent.putExtra("connect_token", (String) object.get("connect_token"));
        startActivity(intent);
        finish();
    }

    public static ImageView getAccountAvatar() {
        return accountAvatar;
    }

    public static void onAccountRefresh() {
        // current is the instance held by the superclass. While it is resumed, the request goes
        // out now. Otherwise it is deferred to updateAvatar on resume.
        MenuMain menuMain = (MenuMain) current;
        if (menuMain != null) {
            if (menuMain.resumed) {
                ServerMessageDispatcher.sendMessage(23);
                menuMain.needsRefresh = false;
            } else {
                menuMain.needsRefresh = true;
            }
        }
    }

    private void showAccountName() {
        TextView accountName = (TextView) findViewById(R.id.account_name);
        accountName.setText(ShareState.errorLog);
        accountLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the account when it has not loaded yet. When the stored qid differs from the one
     * saved on the layout's tag, it shows a default avatar and requests again. With the same qid,
     * it requests again only if a refresh is pending. Finally it records the current qid on the
     * tag.
     */
    private void updateAvatar() {
        if (!accountLoaded) {
            ServerMessageDispatcher.sendMessage(23);
        }
        if (ShareState.relativeQid == null) return;
        String account = (String) accountLayout.getTag();
        if (!ShareState.relativeQid.equals(account)) {
            AvatarManager.showAvatar(accountAvatar, null,
                ShareState.relativeQid, 0, -1);
            ServerMessageDispatcher.sendMessage(23);
        } else if (needsRefresh) {
            ServerMessageDispatcher.sendMessage(23);
        }
        accountLayout.setTag(ShareState.relativeQid);
    }

    @Override
    public void onServerMessage(int action, ServerMessage responseMessage) {
        switch (action) {
            case 0: {
                // Code 1 opens the startup page. On any other code, the session state is cleared,
                // the error is shown, and the activation activity opens with the returned map.
                if (1 == responseMessage.getCode()) {
                    openStartupPage(responseMessage);
                } else {
                    StartupActivity.clearSessionState();
                    ToastUtils.showError(responseMessage.getMessage());
                    openNextActivity(responseMessage.getObjectAsMap());
                }
            }
                break;
            case 23: {
                // Marked as loaded even when the reply fails, so updateAvatar does not request
                // again just for that reason.
                accountLoaded = true;
                if (responseMessage.getCode() == 1) {
                    Map<String, Object> result = responseMessage.getObjectAsMap();
                    Long lastModifiedTime = (Long) result.get("avatar_last_modified_time");
                    ShareState.errorLog = (String) result.get("relative_name");
                    // The id and qid are updated and the avatar loaded only when a non-zero
                    // modification time came back. The name is shown in either case.
                    if (lastModifiedTime != null && 0 != lastModifiedTime) {
                        ShareState.relativeId = String.valueOf(result.get("relative_id"));
                        ShareState.relativeQid = (String) result.get("relative_qid");
    
                        final long relativeId = Long.valueOf(ShareState.relativeId);
                        final String qid = ShareState.relativeQid;
    
                        AvatarManager.getInstance().displayAvatarWithOptions(
                            accountAvatar, relativeId, qid, lastModifiedTime, false,
                            false);
                    }
                    showAccountName();
                } else {
                    ToastUtils.showError(responseMessage.getMessage());
                }
            }
                break;
            case 182:
            {
                Map<String, Object> map = responseMessage.getObjectAsMap();
                if(map != null) {
                    List<Map<String, Object>> products = (List<Map<String, Object>>) map.get("list_of_products");
                    if(products != null && !products.isEmpty()) {
                        try {
                            // 每页6项
                            int size = (products.size() - 1) / 6 + 1;
                            fragments.clear();
                            for(int i = 0;i < size;i ++) {
                                // This needs fragmentClass and pagerAdapter from the paged menu
                                // branch of setupViews. subMenu ends up holding the last page
                                // created.
                                subMenu = (MenuSub) fragmentClass.newInstance();
                                subMenu.updateItems(i, products);
                                fragments.add(subMenu);
                            }
                            pagerAdapter.notifyDataSetChanged();
                        } catch (InstantiationException e) {
                            subMenu = null;
                        } catch (IllegalAccessException e) {
                            subMenu = null;
                        }
                        if(subMenu == null) {
                        }
                    }
                }
                }
                break;
            case 184:
                ToastUtils.showMessage(responseMessage.getMessage());
                break;
            default:
                super.onServerMessage(action, responseMessage);
                break;
        }
    }

    
    @Override
    public void onComplete(HttpHelper.Task task) {
        String responseBody = task.responseBody;
        if (!TextUtils.isEmpty(responseBody)) {
            ServerMessage responseMessage = ServerMessage.fromJson(responseBody, ServerMessage.class);
            if (responseMessage == null) return;
            // Walks content, then address_detail, then province, and returns quietly at the first
            // missing or empty step.
            Map map = (Map) responseMessage.get("content");
            if (map == null) return;
            Map address_detail = (Map) map.get("address_detail");
            if (address_detail == null) return;
            String province = (String) address_detail.get("province");
            if (TextUtils.isEmpty(province)) return;
            ShareState.phoneNumber = province;
            // 去掉最后一个字符
            ShareState.phoneNumber = ShareState.phoneNumber.substring(0, ShareState.phoneNumber.length() - 1);
            AppLog.debug(TAG2,"responseMessage == " + ShareState.phoneNumber);
        }
        
    }
    
    @Override
    protected void openStartupPage(ServerMessage serverMessage) {
        // Shows the name and a default avatar, then requests the account so the real avatar and
        // name follow.
        super.openStartupPage(serverMessage);
        showAccountName();
        AvatarManager.showAvatar(accountAvatar, null, ShareState.relativeQid, 0, -1);
        ServerMessageDispatcher.sendMessage(23);
    }

    @Override
    public int[][] getMethodCodes() {
        // Prepends the rows for the four codes handled in onServerMessage to the superclass's
        // rows.
        return concatRows(new int[][] { { 23, 0, 0 },
           { 0, 0, 0 },
           {182, 0, 0},
           {184, 0, 0} }, super.getMethodCodes());
    }
    
    @Override
    public boolean isPersistent() {
        return true;
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        accountAvatar = (ImageView) findViewById(R.id.account_avatar);
        accountLayout = (LinearLayout) findViewById(R.id.layout);
        // Hidden until showAccountName makes it visible.
        accountLayout.setVisibility(View.INVISIBLE);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openActivity(MenuMoreActivity.class);
            }
        });
        
        HttpHelper.init();
        
        // The reply arrives in onComplete on this activity.
        HttpHelper.postAsync(this, "https://api.map.baidu.com/location/ip?ak=YOUR_API_KEY&mcode=YOUR_MCODE");
        
    }

    
    @Override
    protected int getLayoutId() {
        return R.layout.menu_main;
    }

    
    @Override
    protected void setupViews() {
        // 根据不同用户或配置加载不同菜单项
        if (subMenu == null) {
            // 加载特定菜单页
            if (AppConfig.isServiceCompany("YTONG")) {
                try {
                    // Loads, by reflection, the class named as MenuService's full name plus a
                    // suffix. Any failure leaves subMenu null, and no pager is built.
                    fragmentClass = Class.forName(MenuService.class
                        .getName().concat("YTONG"));
                    subMenu = (MenuSub) fragmentClass.newInstance();
                } catch (Exception e) {
                    subMenu = null;
                }
                if(subMenu != null) {
                    fragments.add(subMenu);
                    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                    // A negative page margin makes neighbouring pages overlap, and up to two pages
                    // on each side stay alive off screen.
                    viewPager.setPageMargin(-getResources().getDimensionPixelSize(R.dimen.px_100));
                    viewPager.setOffscreenPageLimit(2);
                    pagerAdapter = new FragmentListPagerAdapter(getFragmentManager(), fragments);
                    viewPager.setAdapter(pagerAdapter);
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("city_id", getString(R.string.city_id).trim());
                    // The reply to this request arrives as message 182, which replaces the
                    // fragment list with product pages.
                    ServerMessageDispatcher.sendMessage(182, data);
                }
            } else {
                if (AppConfig.hasMetaDataValue(this, "InstallChannel", "server_ljing")) {
                    try {
                        // Loads, by reflection, the class named as MenuVideo's full name plus a
                        // suffix and places it in the container. On failure, nothing is added.
                        subMenu = (MenuSub) Class.forName(MenuVideo.class
                            .getName().concat("LongJing")).newInstance();
                    } catch (Exception e) {
                        subMenu = null;
                    }
                    if (subMenu != null) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                        fragmentTransaction.add(R.id.fragment_container,
                            subMenu);
                        fragmentTransaction.commit();
                    }
                }else {
                    subMenu = new MenuService();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                    fragmentTransaction
                        .add(R.id.fragment_container, subMenu);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static views first, so they no longer point at this destroyed activity.
        if (accountAvatar != null) {
            accountAvatar.setImageDrawable(null);
            accountAvatar = null;
        }
        if (accountLayout != null) {
            accountLayout.setBackgroundResource(0);
            accountLayout = null;
        }
        super.onDestroy();
        MediaPlayerManager.release();
        AvatarManager.release();
        fragments = null;
        fragmentClass = null;
        subMenu = null;
        pagerAdapter = null;
    }

    @Override
    protected void onPause() {
        // Cleared when leaving the foreground, so only a refresh that arrives while paused
        // triggers a request on resume.
        needsRefresh = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BoardVariantContext.refreshBoard();
        showAccountName();
        // Runs after showAccountName, so the name from ShareState is shown before any new request
        // for the account goes out.
        updateAvatar();
        refreshMissedCalls();
    }
}
