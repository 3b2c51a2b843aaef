package br.com.elvilia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.elvilia.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.3.5";
    public static final String PAINEL_HOME = "https://app.painel.example/admin/";
}
