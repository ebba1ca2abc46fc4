package com.galveria.infotab;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.infotab";

  public static final String BUILD_TYPE = "debug";

  public static final String DEFAULT_CATALOG_URL = "https://kiosk.example/catalog/clinic.json";

  public static final long CATALOG_REFRESH_INTERVAL_SECONDS = 10L;

  public static final long MAX_CATALOG_BYTES = 1048576L;

  public static final long IMAGE_CACHE_BYTES = 134217728L;

  public static final long VIDEO_CACHE_BYTES = 1073741824L;

  public static final long MINIMUM_FREE_SPACE_BYTES = 536870912L;

  public static final String PUBLIC_BASE_URL = "https://kiosk.example";

  public static final String LIBRARY_CATALOG_URL = "https://kiosk.example/api/v1/public/document-library/";

  public static final long LIBRARY_CACHE_BYTES = 134217728L;

  public static final int LIBRARY_CONNECT_TIMEOUT_SECONDS = 10;

  public static final int LIBRARY_READ_TIMEOUT_SECONDS = 20;

  public static final int LIBRARY_MAX_BITMAP_PIXELS = 4194304;

  public static final long LIBRARY_MAX_CATALOG_BYTES = 2097152L;

  public static final int LIBRARY_MAX_DOCUMENT_PAGES = 200;

  public static final long LIBRARY_MAX_FILE_BYTES = 20971520L;

  public static final int LIBRARY_MAX_IMAGE_PIXELS = 20000000;

  public static final long LIBRARY_MINIMUM_FREE_SPACE_BYTES = 67108864L;

  public static final String UPDATE_MANIFEST_URL = "https://kiosk.example/updates/latest.json";

  public static final long MAX_UPDATE_MANIFEST_BYTES = 65536L;

  public static final long MAX_UPDATE_APK_BYTES = 134217728L;

  public static final long UPDATE_FREE_SPACE_RESERVE_BYTES = 134217728L;

  public static final int VERSION_CODE = 11;

  public static final String VERSION_NAME = "0.8.2";
}
