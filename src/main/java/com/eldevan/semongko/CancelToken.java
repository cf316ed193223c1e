package com.eldevan.semongko;

/**
 * The flag is volatile, because it is set on one thread and read on another.
 */
public class CancelToken implements Cancelable
{
    private volatile boolean cancelled;

    @Override
    public void cancel ()
    {
        // Never cleared again, so a token serves a single task.
        cancelled = true;
    }

    @Override
    public boolean isCancelled ()
    {
        return cancelled;
    }
}
