/*
 * Shows a titled dialog holding a list whose rows come from two parallel arrays, image resource
 * ids and texts. show() installs the content layout, fills or hides the title and then calls
 * setupList, which turns the arrays into SimpleAdapter rows and binds them to the list view.
 * setupList reads views of that layout, so it only works after show() has set the content. The
 * listener and the selected index are fixed in the constructor.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A popup menu that lists its items one under another, each an image, a text or both (either
 * array may be null), with the selected item focused. The item click listener gets the position.
 */
public final class ListPopupMenu extends AlertDialog {
    private final String title;
    /**
     * Row to select once the list is built; an index outside the rows is ignored.
     */
    private final int selectedIndex;
    private final int[] itemImages;
    private final String[] itemTexts;
    private final AdapterView.OnItemClickListener itemClickListener;

    public ListPopupMenu(Context context, String title, int selectedIndex, int[] itemImages,
            String[] itemTexts, AdapterView.OnItemClickListener itemClickListener) {
        super(context, ResourceIds2.getStyleId("grid_popup_menu_style"));
        this.title = title;
        this.selectedIndex = selectedIndex;
        this.itemImages = itemImages;
        this.itemTexts = itemTexts;
        this.itemClickListener = itemClickListener;
    }

    private void setupList() {
        // The row count is the longer array's length, a null array counting as 0: three images and
        // two texts give three rows, the last with an image only.
        int count = Math.max(itemImages == null ? 0 : itemImages.length,
                itemTexts == null ? 0 : itemTexts.length);
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Each row map gets a key only for the arrays that reach its index, so a shorter array
            // leaves later rows without that entry.
            if (itemImages != null && i < itemImages.length) {
                map.put("MenuItemImage", itemImages[i]);
            }
            if (itemTexts != null && i < itemTexts.length) {
                map.put("MenuItemText", itemTexts[i]);
            }
            data.add(map);
        }

        final int imageId = ResourceIds2.getIdId("list_popup_menu_item_image");
        final int textId = ResourceIds2.getIdId("list_popup_menu_item_text");
        // Only the columns that were given are bound; the view of a missing one is hidden.
        String[] from;
        int[] to;
        if (itemImages == null) {
            from = new String[] { "MenuItemText" };
            to = new int[] { textId };
        } else if (itemTexts == null) {
            from = new String[] { "MenuItemImage" };
            to = new int[] { imageId };
        } else {
            from = new String[] { "MenuItemImage", "MenuItemText" };
            to = new int[] { imageId, textId };
        }
        // Id of the item view to hide: the image view when there are no images, the text view when
        // there are no texts, and 0 (hide nothing) when both arrays exist.
        final int hiddenId = itemImages == null ? imageId : (itemTexts == null ? textId : 0);
        SimpleAdapter adapter = new SimpleAdapter(getContext(), data,
                ResourceIds2.getLayoutId("os_list_popup_menu_item"), from, to) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // The view is hidden again on every call because SimpleAdapter may hand back a
                // recycled row.
                View result = super.getView(position, convertView, parent);
                if (hiddenId != 0) {
                    result.findViewById(hiddenId).setVisibility(View.GONE);
                }
                return result;
            }
        };

        ListView listView = (ListView) findViewById(ResourceIds2.getIdId("list_popup_menu_view"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // A negative or too large index is never passed to setSelection, so the list stays at its
        // default position.
        if (selectedIndex >= 0 && selectedIndex < count) {
            listView.setSelection(selectedIndex);
        }
    }

    /**
     * 调用此方法显示菜单
     */
    @Override
    public void show() {
        // The window background is replaced before showing; a BitmapDrawable built without a
        // bitmap draws nothing.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        super.show();
        // The content layout is set after super.show(), and the title lookup and setupList below
        // need it, so they must stay after this line.
        setContentView(ResourceIds2.getLayoutId("os_list_popup_menu"));

        TextView titleView = (TextView) findViewById(ResourceIds2.getIdId("list_popup_menu_title"));
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        setupList();
        getWindow().setGravity(Gravity.CENTER);
    }
}
