/*
 * A RecyclerView that lets go of its adapter each time it leaves its window.
 */
package com.eldevan.semongko;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views, so this view holds neither the
        // adapter nor those views once it is detached.
        swapAdapter(null, true);
    }
}
