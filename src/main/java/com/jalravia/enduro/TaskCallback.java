/*
 * Single-method callback that background tasks call with their result when done.
 */
package com.jalravia.enduro;

public interface TaskCallback {
    void onFinished(Object result);
}
