/*
 * Shows comments as two-line rows, nickname on top and content below, through TwoLineAdapter.
 */
package com.selnolor.adapter;

import android.content.Context;

import com.selnolor.bean.Comment;

import java.util.List;

public class CommentAdapter extends TwoLineAdapter<Comment> {

    public CommentAdapter(Context context, int resource, List<Comment> data) {
        super(context, data);
    }

    @Override
    String firstLine(Comment item) {
        return item.getNickname();
    }

    @Override
    String secondLine(Comment item) {
        return item.getContent();
    }
}
