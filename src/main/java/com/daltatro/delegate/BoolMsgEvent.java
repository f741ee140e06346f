/*
 * Single-method callback that reports a boolean result to its listener.
 */
package com.daltatro.delegate;

public interface BoolMsgEvent {
    void callback(boolean flag);
}
