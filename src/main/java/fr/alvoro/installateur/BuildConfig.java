package fr.alvoro.installateur;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.alvoro.installateur";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.5.0-20261130.2328";
  public static final int VERSION_CODE = 1006528;
  public static final String HAA_SERVER_URL = "https://server.example";
}
