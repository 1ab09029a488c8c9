package com.dranolio.audiojoiner;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {

    public boolean verticalScrollEnabled = true;

    public MyLinearLayoutManager(Context context, int mHorizontal, boolean b) {
        super(mHorizontal, b);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean h() {
        // Disabling vertical scroll makes this report false whatever the superclass says.
        return verticalScrollEnabled && super.h();
    }

    @Override
    public void k0(RecyclerView.t_2 recycler, RecyclerView.x_2 state) {
        // Exceptions from the layout pass are logged and dropped instead of crashing the list.
        try {
            super.k0(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
