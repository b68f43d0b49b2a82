package dk.vallerix.tagscanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dk.vallerix.tagscanner";
    public static final String BUILD_TYPE = "delivery";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "0.12";
  // Fields from build type: delivery
  public static final String intendedUse = "";
  public static final String serverUrl = "https://ds.tag-vendor.example/scan.php";
  public static final boolean useHttps = true;
}
