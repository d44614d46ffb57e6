package net.valmedex.back;

public final class BuildConfig {
  public static final String applicationId = "net.dorvomex.back";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 1;
  public static final String versionName = "1.0.0";

  public static final String sdkVersion = "0.0.6";
  public static final boolean debug = false;
}
