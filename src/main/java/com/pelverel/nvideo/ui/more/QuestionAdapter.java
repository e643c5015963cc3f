/*
 * Shows question and answer pairs, taken from two string-array resources, as list rows. Entries
 * are paired by index. getCount uses the shorter array, so the extra entries of the longer array
 * never appear. getView reuses convertView when one is given and fills both text views from the
 * same index.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;

/**
 * 问题列表Adapter
 */
public class QuestionAdapter extends BaseAdapter {
    private String[] questions;
    private String[] answers;
    @SuppressWarnings("unused")
    private Context context;

    QuestionAdapter(Context context) {
        this.context = context;
        questions = context.getResources().getStringArray(R.array.question_list);
        answers = context.getResources().getStringArray(R.array.answer_list);
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // With 10 questions and 8 answers, 8 rows are shown; a missing array counts as length 0.
        return Math.min(
            questions != null ? questions.length : 0,
            answers != null ? answers.length : 0
        );
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // The position stands in for both the item and its id; the strings are read directly in
        // getView.
        return position;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both texts are overwritten below.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.question_list_item, null);
        }
        String question = questions[position];
        String answer = answers[position];

        TextView questionView = (TextView) convertView.findViewById(R.id.question_text_view);
        TextView answerView = (TextView) convertView.findViewById(R.id.answer_text_view);

        questionView.setText(question);
        answerView.setText(answer);

        return convertView;
    }
}
