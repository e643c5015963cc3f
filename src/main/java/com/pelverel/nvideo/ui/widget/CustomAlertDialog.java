/*
 * Builds a themed dialog from an inflated layout. The Builder records the title, message, icon,
 * button texts and listeners, list items and a custom view. create turns them into a
 * CustomAlertDialog: it fills or hides each part of the layout, wires clicks to the stored
 * listeners and sizes the window. show calls create, shows the dialog, turns off cancel on outside
 * touch and dismisses on Back. A list is wired only when a custom view has been set, and that view
 * must hold a ListView with the id list_dialog_view.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public final class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private String title;
        private CharSequence message;
        private String positiveText, negativeText;
        private LayoutAdapter<String> plainAdapter;
        private CheckableListAdapter<String> checkableAdapter;
        private boolean hasCheckableItems, hasPlainItems;
        private int checkedItem;
        private List<String> items;
        private Integer iconResId;
        private OnCancelListener cancelListener;
        private OnDismissListener dismissListener;
        private Context context;
        private View customView;
        private DialogInterface.OnClickListener itemClickListener;
        private DialogInterface.OnClickListener checkedItemListener;
        /**
         * The positive and negative listeners start as this dismissing listener, so a button that
         * has text but no listener of its own closes the dialog when clicked.
         */
        private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        private DialogInterface.OnClickListener positiveListener = defaultListener;  
        private DialogInterface.OnClickListener negativeListener = defaultListener;

        public Builder(Context ctx) {
            this.context = ctx;
        }

        public Builder setMessage(int resId) {
            message = context.getText(resId);
            return this;
        }

        /**
         * A null listener keeps whatever positive listener was already set, which is the
         * dismissing default unless an earlier call replaced it.
         */
        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            positiveText = (String) context.getText(textResId);
            if (listener != null) {
                positiveListener = listener;
            }
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder setCustomView(View view) {
            customView = view;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(Integer resId) {
            iconResId = resId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Labels are trimmed, and selectedID is the row that is checked when the list appears.
         * This setter and setItems share the items field, so whichever of them runs last supplies
         * the labels.
         */
        public Builder setSingleChoiceItems(CharSequence[] value, int selectedID,
                DialogInterface.OnClickListener listener) {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < value.length; i++) {
                list.add(value[i].toString().trim());
            }
            items = list;
            checkedItemListener = listener;
            checkedItem = selectedID;
            hasCheckableItems = true;
            return this;
        }

        /**
         * Unlike setSingleChoiceItems, labels are copied untrimmed. If both list setters are used,
         * both flags stay true. create then wires the checkable list first and the plain list
         * second, so the plain list's adapter and click listener replace the checkable ones.
         */
        public Builder setItems(String[] value, DialogInterface.OnClickListener listener) {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < value.length; i++) {
                list.add(value[i]);
            }
            items = list;
            this.itemClickListener = listener;
            hasPlainItems = true;
            return this;
        }

        @SuppressLint("Override")
        public CustomAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The theme and every view id come from resource names looked up at run time. The
            // layout must define title, icon, positiveButton and negativeButton, plus message or
            // content when those are used.
            final CustomAlertDialog dialog = new CustomAlertDialog(context,
                    ResourceIds2.getStyleId("Dialog"));
            View layout = inflater.inflate(
                    ResourceIds2.getLayoutId("os_alert_dialog_layout_diy"), null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((WindowManager) NVideoContext.getContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The list branches change the height in these attributes and the phone branch changes
            // the width. They are passed back through setAttributes only in the phone branch.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            TextView title = (TextView) layout.findViewById(ResourceIds2.getIdId("title"));
            title.setText(this.title);
            ImageView icon = (ImageView) layout.findViewById(ResourceIds2.getIdId("icon"));
            // Without an icon the title is centred; a plain list later sets it back to the left.
            if (iconResId != null) {
                icon.setImageResource(iconResId);
            } else {
                icon.setVisibility(View.GONE);
                title.setGravity(Gravity.CENTER);
            }
            Button bt = (Button) layout.findViewById(ResourceIds2.getIdId("positiveButton"));
            // A button is shown only when its text was set; otherwise it is hidden with GONE.
            if (positiveText != null) {
                bt.setText(positiveText);
                if (positiveListener != null) {
                    bt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                bt.setVisibility(View.GONE);
            }
            bt = (Button) layout.findViewById(ResourceIds2.getIdId("negativeButton"));
            if (negativeText != null) {
                bt.setText(negativeText);
                if (negativeListener != null) {
                    bt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                // This runs when setNegativeButton was given a null listener, which replaces the
                // dismissing default. If there is a cancel listener, the button cancels the dialog
                // so that listener fires. If there is neither, create attaches no click handler.
                if (negativeListener == null && cancelListener != null) {
                    bt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                }
            } else {
                bt.setVisibility(View.GONE);
            }
            // A message takes precedence: when one is set, the custom view is not placed in the
            // content area, although the list code below still looks inside it.
            if (message != null) {
                TextView content = (TextView) layout
                        .findViewById(ResourceIds2.getIdId("message"));
                content.setText(message);
            } else if (customView != null) {
                LinearLayout layout1 = (LinearLayout) layout.findViewById(ResourceIds2
                        .getIdId("content"));
                layout1.removeAllViews();
                layout1.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            int dialogViewResId = ResourceIds2.getIdId("list_dialog_view");
            // Each list case caps the window at half the display height, for example 960 px on a
            // 1920 px display.
            if (hasCheckableItems && customView != null) {
            	lp.height = (int)(display.getHeight()*0.5);
                // Each adapter is built once per builder and reused if create is called again, so
                // an item list set after that is not passed to it.
                if (checkableAdapter == null) {
                	checkableAdapter = new CheckableListAdapter<String>(
                            context,
                            items,
                            ResourceIds2.getDrawableId("selector_checkbox2"),
                            ResourceIds2.getLayoutId("os_list_dialog_single_choice_item"));
                }
                ((ListView) customView.findViewById(dialogViewResId))
                        .setAdapter(checkableAdapter);
                // The initial check is set on the adapter before the click listener exists, so it
                // does not call checkedItemListener.
                checkableAdapter.setCheckedItem(checkedItem);
                ((ListView) customView.findViewById(dialogViewResId))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> a, View v, int p, long i) {
                            	// A tap moves the check mark and then reports the row position as
                            	// which. The dialog stays open unless the listener closes it.
                            	checkableAdapter.setCheckedItem(p);
                                checkedItemListener.onClick(dialog, p);
                            }
                        });
            }           

            if (hasPlainItems && customView != null) {
            	lp.height = (int)(display.getHeight()*0.5);
                if (plainAdapter == null) {
                    plainAdapter = new LayoutAdapter<String>(context, items,
                            ResourceIds2.getLayoutId("os_list_dialog_list_item"));
                }
                title.setGravity(Gravity.LEFT);
                ((ListView) customView.findViewById(dialogViewResId))
                        .setAdapter(plainAdapter);
                ((ListView) customView.findViewById(dialogViewResId))
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> a, View v, int p, long i) {
                                itemClickListener.onClick(dialog, p);
                            }
                        });
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.setContentView(layout);
            
            // Width is set only on phones: half the display width in landscape and 80% in
            // portrait, for example 864 px on a portrait display 1080 px wide.
            if(AppConfig.isPhoneTerminal()){
	            if(NVideoContext.getContext().getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){
	            	lp.width = (int)(display.getWidth()*0.5);   //set width to fit screen
	            }else{
	            	lp.width = (int)(display.getWidth()*0.8);  
	            }
	            dialog.getWindow().setAttributes(lp);
            }
            
            // A BitmapDrawable with no bitmap draws nothing, so no window background shows around
            // the inflated layout.
            BitmapDrawable dwbackground = new BitmapDrawable();     
            dialog.getWindow().setBackgroundDrawable(dwbackground);
            dialog.getWindow().setGravity(Gravity.CENTER);
            
            return dialog;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Unlike setPositiveButton, the listener is stored even when it is null; create then
         * decides what the button does.
         */
        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            negativeText = (String) context.getText(textResId);
            negativeListener = listener;
            return this;
        }

        /**
         * The outside-touch and key settings are applied after the dialog is shown. Back dismisses
         * without calling cancel, and returning false lets the dialog's own key handling run as
         * well.
         */
        public CustomAlertDialog show() {
            CustomAlertDialog dialog = create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return false;
                }
            });
            return dialog;
        }

        /**
         * The same as setCustomViewResource, under the names the call screens use.
         */
        public Builder setContentView(int resId) {
            return setCustomViewResource(resId);
        }

        public Builder setLayout(int resId) {
            return setCustomViewResource(resId);
        }

        /**
         * The view is inflated without a parent, so the resource's root layout params are dropped;
         * create adds the view with fill-width, wrap-height params.
         */
        public Builder setCustomViewResource(int resId) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(resId, null);
            customView = layout;
            return this;
        }
    }
}
