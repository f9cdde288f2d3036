package com.alralia.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The LinearLayoutManager of lists that sit inside a scrolling screen and take the height of their
 * rows (RecyclerView measures a LinearLayoutManager's content for wrap_content).
 */
public class LLayoutWrapContentManager extends LinearLayoutManager {

    public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
