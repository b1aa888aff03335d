package com.fenretix.kpos;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
