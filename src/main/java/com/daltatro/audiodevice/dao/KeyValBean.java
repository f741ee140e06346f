/*
 * Pairs a key with a value string, both empty by default.
 */
package com.daltatro.audiodevice.dao;

/**
 * 键值对（声音源sn与其IP）
 */
public class KeyValBean {
    public String key = "";
    public String val = "";

    public KeyValBean(String key, String val) {
        this.key = key;
        this.val = val;
    }
}
