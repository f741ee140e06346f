/*
 * Single-method callback that hands one string message to its listener.
 */
package com.daltatro.delegate;

public interface StringEvent {
    void callback(String Msg);
}
