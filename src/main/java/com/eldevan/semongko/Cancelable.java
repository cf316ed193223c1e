package com.eldevan.semongko;

/**
 * Lets one thread ask a task that runs on another to stop.
 */
public interface Cancelable
{
    /**
     * Only asks; the task must poll isCancelled and stop itself.
     */
    void cancel ();

    boolean isCancelled ();
}
