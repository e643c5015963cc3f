/*
 * Inflates the question list layout and fills its list view with a QuestionAdapter built on the
 * hosting activity, as one sub-page of the More menu.
 */
package com.pelverel.nvideo.ui.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverel.nvideo.tv.R;

public class QuestionListFragment extends MenuMoreSubFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so no layout params from the container apply to
        // the root.
        View root = inflater.inflate(R.layout.os_more_question_list_activity, null);
        ListView questionListView = (ListView) root.findViewById(R.id.question_list_view);
        questionListView.setAdapter(new QuestionAdapter(getActivity()));
        return root;
    }
}
