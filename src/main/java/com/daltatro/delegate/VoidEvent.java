/*
 * Single-method callback with no arguments, used to signal that something happened.
 */
package com.daltatro.delegate;

public interface VoidEvent {
    public void callback();
}
