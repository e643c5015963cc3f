/*
 * Gives the web view base fragment its page address, which AppConfig builds from the
 * system_message_id argument, or from -1 when that argument is absent.
 */
package com.pelverel.nvideo.ui.more;

import com.pelverel.nvideo.config.AppConfig;

/**
 * <p>
 * 系统消息H5详细信息
 *
 */
public final class SystemMsgDetailH5Fragment extends AbstractWebViewH5Fragment {

    /**
     * get url link for message
     */
    @Override
    protected String getUrl() {
        long messageId = getArguments().getLong("system_message_id", -1);
        return AppConfig.getSystemMessageUrl(Long.valueOf(messageId));
    }
}
