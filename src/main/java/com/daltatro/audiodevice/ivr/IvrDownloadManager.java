/*
 * Declares a public class with no fields or methods; it holds no behaviour.
 */
package com.daltatro.audiodevice.ivr;

public class IvrDownloadManager {
}
