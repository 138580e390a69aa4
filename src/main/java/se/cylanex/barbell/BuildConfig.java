package se.cylanex.barbell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.cylanex.bosu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePlayBosu";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "";
  // Fields from product flavor: bosu
  public static final String FLAVOR_app = "bosu";
  // Fields from product flavor: googlePlay
  public static final String FLAVOR_appMarketplace = "googlePlay";
}
