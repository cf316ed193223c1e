package com.eldevan.semongko;

/**
 * Receives the parsed status of a stream server, or ShoutcastInfo.empty() when there is none.
 */
interface ShoutcastInfoListener {
    /**
     * Compare the argument with ShoutcastInfo.empty() using ==, because that instance is shared.
     */
    void onTaskCompleted(ShoutcastInfo info);
}
