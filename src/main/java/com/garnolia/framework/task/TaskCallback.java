package com.garnolia.framework.task;

/**
 * Interface to fire when a ASync task is complete
 */
public interface TaskCallback {
    // callback when complete
    void onComplete();
}
