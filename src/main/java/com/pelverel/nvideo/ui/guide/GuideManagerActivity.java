/*
 * Drives the three-page guide on a remote-style device. It consumes directional and confirm key
 * events to move the pager. It also listens for focus on the page radio buttons, and it finishes
 * on the last page or when stepping past it. currentPage, viewPager and radioButtons are shared
 * with the base class, whose onPageSelected keeps currentPage and focus in step with the pager.
 * The button on the last page and the home key both end the guide.
 */
package com.pelverel.nvideo.ui.guide;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.tv.R;

/**
 * 应用引导管理Activity
 *
 */
public final class GuideManagerActivity extends GuideManagerActivityAbstract implements View.OnClickListener, View.OnFocusChangeListener, HomeKeyEventReceiver.HomeKeyListener {

    private Button lastPageButton;

    /**
     * True until the last radio button first gains focus. At that moment focus is passed once to
     * the last-page button, and later focus on that radio button keeps it.
     */
    boolean initialFocus = true;

    /**
     * Acts only on key-down events and returns true for every key it consumes, so dispatchKeyEvent
     * skips normal handling for those keys.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        boolean downEvent = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean handled = false;
        if (downEvent) {
            switch (event.getKeyCode()) {
                // BACK and CENTER are consumed on every page but finish the guide only on the last
                // page. On earlier pages, back therefore does nothing.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (currentPage == (radioButtons.length - 1)) { // 在最后一页时退出引导
                        finish();
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (currentPage > 0) {
                        currentPage--;
                        viewPager.setCurrentItem(currentPage, true);
                    }
                    handled = true;
                    break;

                // With three pages, pressing right on page 1 moves to page 2 and focuses the
                // last-page button. Pressing right on page 2 raises currentPage to 3, which equals
                // the length, so the pager is left alone and the activity finishes.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    currentPage++;
                    if (currentPage < radioButtons.length) {
                        viewPager.setCurrentItem(currentPage, true);
                    }
                    if (currentPage == (radioButtons.length - 1)) { // 移动到最最后显示可按钮位置
                        lastPageButton.requestFocus();
                    }
                    if (currentPage == radioButtons.length) {
                        finish();
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelverel.nvideo.ui.guide.GuideManagerActivityAbstract#initViews()
     */
    @Override
    protected void initViews() {
        lastPageButton = (Button) findViewById(R.id.guide_page_3_btn);
        lastPageButton.setOnClickListener(this);
        viewPager.setCurrentItem(0, true);

        // Runs after the base class has filled radioButtons. The first button takes initial focus,
        // and every button reports focus changes to this activity.
        for (int i = 0; i < radioButtons.length; ++i) {
            if (i == 0) {
                radioButtons[i].requestFocus();
            } else if (2 == i) {
                radioButtons[i].setOnClickListener(this);
            }
            radioButtons[i].setOnFocusChangeListener(this);
        }
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.pelverel.nvideo.HomeKeyEventReceiver.HomeKeyListener#onHomeKeyPressed
     * ()
     */
    @Override
    public void onHomeKeyPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumed keys stop here. All other keys go to the default activity dispatch.
        return this.handleKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }


    /*
     * 最后一页点击事 执行finish()函数
     */
    @Override
    public void onClick(View v) {
        if (v == lastPageButton) {
            finish();
        }

    }

    /*
     * 焦点改变的时候需要更换相应引导界面
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            int length = radioButtons.length;

            for (int i = 0; i < length; ++i) {
                if (v == radioButtons[i]) {
                    radioButtons[i].setChecked(true);
                    viewPager.setCurrentItem(i, true);
                    break;
                }
            }

            // The last-page button is shown only while the last radio button has focus and is
            // removed from layout for the others.
            if (v == radioButtons[length - 1]) {
                lastPageButton.setVisibility(View.VISIBLE);
                if (initialFocus && hasFocus) {
                    initialFocus = false;
                    lastPageButton.requestFocus();
                }
            }
            else {
                lastPageButton.setVisibility(View.GONE);
            }
        }

    }
}
