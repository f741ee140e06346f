package com.daltatro.audiolib;

@SuppressWarnings("all")
public final class R {
    private R() {
    }
}
