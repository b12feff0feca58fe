package ru.mivavik.agrikhno;

/**
 * Автоматически генерируемый файл. НЕ МОДИФИЦИРОВАТЬ.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.mivavik.agrikhno";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.65";
}
