package ru.pelraro.lanrabex.debug;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelraro.lanrabex.debug";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 187;
  public static final String VERSION_NAME = "0.1.186-firebase-support-notify-support-v136-sdk-26";
  public static final String LANRABEX_API_HOST = "https://api.example/";
}
