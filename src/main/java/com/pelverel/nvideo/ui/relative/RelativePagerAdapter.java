/*
 * Pages a list of RecordInfo relatives for a view pager, six per page, filling six fixed slots in
 * each page view. setData copies the qids and relatives and sorts the relatives by sort order,
 * then by qid. setCurrentQid re-sorts them by owner qid, rotated so that currentQid's group comes
 * first. Live page views are tracked in pageViews, so notifyDataSetChanged can refill them in
 * place.
 */
package com.pelverel.nvideo.ui.relative;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.PageListenerAdapter;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RelativePagerAdapter extends PageListenerAdapter {
    
    /**
     * Six slot ids; fillPage indexes them 0 to 5, so its N of 6 must match this length.
     */
    static final int[] pageSlotIds = new int[] {
        R.id.relative_1,
        R.id.relative_2,
        R.id.relative_3,
        R.id.relative_4,
        R.id.relative_5,
        R.id.relative_6
    };
    
    /**
     * Order of owner qids that qidOrderComparator rotates around currentQid.
     */
    private ArrayList<String> qids = new ArrayList<String>();
    private ArrayList<RecordInfo> relatives = new ArrayList<RecordInfo>();
    /**
     * Keyed by page position; entries are added in instantiateItem and removed in destroyItem.
     */
    private SparseArray<View> pageViews = new SparseArray<View>();
    // 默认按排序值排序，相同时按qid排序
    Comparator<RecordInfo> defaultComparator = new Comparator<RecordInfo>() {

        // Ties on sort order fall back to String.compareTo on qids, so getQid must not return
        // null.
        private int compareRelatives(RecordInfo left, RecordInfo right) {
            int leftOrder = left.getSortOrder();
            int rightOrder = right.getSortOrder();

            if (leftOrder < rightOrder) {
                return -1;
            } else if (leftOrder > rightOrder) {
                return 1;
            } else {
                return left.getQid().compareTo(right.getQid());
            }
        }
        
        @Override
        public int compare(RecordInfo object1, RecordInfo object2) {
            return compareRelatives(object1, object2);
        }
    };
    
    // 按qids列表的顺序排列，从currentQid开始
    private String currentQid;
    private Comparator<RecordInfo> qidOrderComparator = new Comparator<RecordInfo>() {
        
        // Maps each owner qid to its index in qids and adds N to indices before currentQid, which
        // rotates the order. Example: qids [a, b, c] with currentQid b give a=3, b=1, c=2, so the
        // order is b, c, a. An owner missing from qids gets -1, which becomes N-1 and sorts with
        // the last owner; if currentQid itself is missing, nothing is shifted.
        private int compareByQidOrder(RecordInfo left, RecordInfo right) {
            String leftQid = left.getOwnerQid();
            String rightQid = right.getOwnerQid();
            
            final int N = qids.size();
            int currentIndex = qids.indexOf(currentQid);
            int leftIndex = qids.indexOf(leftQid);
            int rightIndex = qids.indexOf(rightQid);
            
            if (leftIndex < currentIndex) {
                leftIndex += N;
            }
            
            if (rightIndex < currentIndex) {
                rightIndex += N;
            }
            
            // Records of the same owner are ordered by defaultComparator.
            if (leftIndex == rightIndex) {
                // 当前qid再次进行细分
                return defaultComparator.compare(left, right);
            }
            
            return leftIndex - rightIndex;
        }
        
        @Override
        public int compare(RecordInfo object1, RecordInfo object2) {
            return compareByQidOrder(object1, object2);
        }
    };
    
    RelativePagerAdapter(Listener listener) {
        super(listener);
    }
    
    private void fillPage(View frame, int index) {
        
        // 填充6个亲友
        final int N = 6;
        int total = relatives.size();        
        // Example: with 14 relatives, page 2 gives start 12 and end 14, so slots 0 and 1 are
        // filled and slots 2 to 5 are hidden.
        int start = index * N;
        int end = Math.min(start + N, total);        
        
        for (int i=0; i < N; i++) {
            View slot = frame.findViewById(pageSlotIds[i]);
            // 先清除"第一个"和"最后一个"的标记，它们是相对于整个列表而言的
            slot.setTag(R.id.is_first, null);
            slot.setTag(R.id.is_last, null);
            int pos = start + i;
            if (pos < end) {
                slot.setVisibility(View.VISIBLE);
                RecordInfo relative = relatives.get(pos);
                
                // 绑定数据
                bindRelative(slot, relative);
                
                // 增加监听器
                attachListeners(slot);
                
                // 保存数据
                slot.setTag(relative);
                
                // 标记是否是第一个或者最后一个
                if (pos == 0) {
                    slot.setTag(R.id.is_first, true);
                }
                if (pos == total - 1) {
                    slot.setTag(R.id.is_last, true);
                }
            } else {
                // INVISIBLE rather than GONE keeps the empty slots' space, so the filled ones stay
                // in place; the cleared tag means the slot has no relative.
                slot.setVisibility(View.INVISIBLE);
                slot.setTag(null);
            }
        }
    }
    
    private void bindRelative(View frame, RecordInfo relative) {
        ImageView photo = (ImageView) frame.findViewById(R.id.photo);
        String qid = relative.getQid();
        int flags = relative.getFlags();
        boolean specialIcon = AvatarManager.applyStaticIcon(photo, qid, flags, relative.getRelativeType());
        // 显示头像
        if (!specialIcon) {
            long lastModified = relative.getCreatedTime();
            AvatarManager.getInstance().displayAvatarWithOptions(photo, relative.getId(), qid, lastModified, false, true);
        }
        TextView name = (TextView) frame.findViewById(R.id.name);
        name.setText(relative.getRelativeName()); 
        TextView phoneNumber = (TextView) frame.findViewById(R.id.phone_number);
        phoneNumber.setText(ToolKit.formatNumber(relative.getDisplayLabel(), qid, flags, relative.getRelativeType()));
    }
    
    /**
     * Only re-sorts; pages already shown change only after notifyDataSetChanged.
     */
    public void setCurrentQid(String qid) {
        this.currentQid = qid;
        Collections.sort(relatives, qidOrderComparator);
    }
    
    /**
     * Null lists count as empty; both lists are copied into the adapter's own lists, replacing
     * their contents.
     */
    public void setData(List<String> qids, List<RecordInfo> relatives) {
        this.qids.clear();
        this.relatives.clear();
        if (qids != null) {            
            this.qids.addAll(qids);
        }
        
        if (relatives != null) {
            this.relatives.addAll(relatives);
        }
        if (!this.relatives.isEmpty()) {
            Collections.sort(this.relatives, defaultComparator);
        }
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pageViews.remove(position);
    }
    
    @Override
    public int getCount() {
        // Rounds up to whole pages, with at least one: 14 relatives give 2 full pages plus a
        // remainder of 2, so 3 pages; 0 relatives still give 1 empty page.
        int total = relatives == null ? 0 : relatives.size();
        final int N = 6;
        int pageCount = total/N;
        if (total % N > 0) {
            pageCount++;
        }
        // 至少需要一页
        if (pageCount == 0) {
            pageCount = 1;
        }
        return pageCount;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View frame = View.inflate(container.getContext(), R.layout.relative_book_list, null);
        fillPage(frame, position);
        frame.setTag(position);
        container.addView(frame);
        // Recorded so notifyDataSetChanged can refill this page while it stays attached.
        pageViews.put(position, frame);
        return frame;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the base notification, every tracked page is refilled from the current sorted
        // relatives.
        int N = pageViews.size();
        for (int i=0; i < N; i++) {
            int position = pageViews.keyAt(i);
            View frame = pageViews.get(position);
            fillPage(frame, position);
        }
    }
    
}
