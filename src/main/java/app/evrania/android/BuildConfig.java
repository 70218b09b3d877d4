package app.evrania.android;

/**
 * Android Gradle build constants fixed at package time.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.evrania.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
  public static final String EVRANIA_API_BASE_URL = "https://www.gallery.example";
  public static final String EVRANIA_ENVIRONMENT_NAME = "production";
  public static final String EVRANIA_PUBLIC_WEB_ORIGIN = "https://www.gallery.example";
}
