package de.veldaren.usb;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
