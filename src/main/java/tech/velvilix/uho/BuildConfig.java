package tech.velvilix.uho;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvilix.uho";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 159;
  public static final String VERSION_NAME = "1.8";
  public static final String INGEST_BASE = "https://ingest.example";
  public static final String OIDC_ISSUER = "https://auth.example/application/o/uho-mobile/";
  public static final String OIDC_CLIENT_ID = "YOUR_OIDC_CLIENT_ID";
}
