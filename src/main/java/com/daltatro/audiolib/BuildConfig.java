package com.daltatro.audiolib;

/**
 * Automatic generated BuildConfig Class.
 */
@SuppressWarnings("all")
public final class BuildConfig {
  /**
   * Whether the library is built as debug.
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /**
   * The library namespace.
   */
  public static final String LIBRARY_PACKAGE_NAME = "com.daltatro.audiolib";

  /**
   * Library build type.
   */
  public static final String BUILD_TYPE = "debug";
}
