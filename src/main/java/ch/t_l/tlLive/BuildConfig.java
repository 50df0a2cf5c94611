package ch.t_l.tlLive;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.t_l.tlLive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "envProd";
    public static final int VERSION_CODE = 65002;
    public static final String VERSION_NAME = "6.5.2";
    public static final boolean DEV = false;
    public static final boolean LIGHT = false;
    public static final boolean LOCAL = false;
    public static final boolean PRODUCTION = true;
    public static final boolean SIMULATOR = false;
    public static final boolean MENU_CLUBCARD = true;
    public static final boolean PUSH_FOLLOW_MENU = true;
    public static final boolean PUSH_FOLLOW_MESSAGE = true;
    public static final boolean RATING = true;
    public static final boolean ROUTE_DIRECT = false;
    public static final boolean ROUTE_PMR = false;
    public static final String ENCODING = "utf-8";
    public static final boolean DIALOG_FORCE_RATING = false;
}
