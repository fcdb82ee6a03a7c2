/*
 * Gathers the string keys and numeric flags that the rest of the app shares: property names,
 * preference and lookup keys, sensor type and command name strings, and long bit flags for unit
 * information. It holds no state and no logic. Every field is a static final compile-time
 * constant, so Java inlines the values into the code that uses them, and changing one here means
 * rebuilding those callers too.
 */
package com.jalberix.wialon_client;

public class Constants {

    public static final String WIALON_DASHBOARD_PAKAGE = "com.jalberix.dashboard";
    public static final String WIALON_ICONS_FONT_PATH = "fonts/wialon_icons_font.ttf";

    public static final String MONITORING_UNITS_PROPERTY = "m_monu";
    public static final String ADDRESS_FORMAT_PROPERTY = "us_addr_fmt";

    public static final String MOBILE_GEOFENCES_INSTEAD_ADDRESS = "m_gia";

    /**
     * Each of these values is a power of two and takes its own bit, so they can be combined with
     * bitwise OR without overlapping; for example, UNIT_INFO_SPEED | UNIT_INFO_SATS = 2 | 4 = 6.
     */
    public static final long UNIT_INFO_HW = 1L;
    public static final long UNIT_INFO_SPEED = 2L;
    public static final long UNIT_INFO_ALT = 32L;

    public static final long UNIT_INFO_SATS = 4L;
    public static final long UNIT_INFO_ADDRESS = 33L;
    /**
     * In two's complement, -1L has all 64 bits set, so ANDing it with any flag in this class gives
     * back that same flag.
     */
    public static final long UNIT_INFO_DEFAULT_FLAGS = -1L;
    public static final long UNIT_INFO_COUNTERS = 16L;
    public static final long UNIT_INFO_LOCATION = 8L;
    public static final long UNIT_INFO_CFIELDS = 1024L;
    public static final long UNIT_INFO_DRIVERS = 4096L;

    public static final long UNIT_INFO_ZONES = 128L;
    public static final long UNIT_INFO_SENSORS = 256L;
    public static final long UNIT_INFO_MAINTENCE = 512L;
    public static final long UNIT_INFO_NOT_USABLE = 2048L;
    public static final long UNIT_INFO_LAST_MSG_TIME = 16384L;
    public static final long UNIT_INFO_TRAILERS = 8192L;

    public static final long UNIT_INFO_MSG_PARAMS = 64L;

    public static final long UNIT_DRIVERS = 65L;
    public static final long UNIT_TRAILERS = 66L;

    /**
     * These key strings only work when the code that stores a value and the code that reads it
     * both use this exact constant.
     */
    public static final String UNIT_ID_KEY = "unit_id_key";
    public static final String NOTIFICATION_ID_KEY = "notification_id_key";

    public static final String PUSH_NOTIFICATION_SHOW = "push_notification_show";
    public static final String WIALON_AUTH_HASH_KEY = "wialon_auth_hash_key";
    public static final String WIALON_AUTH_HASH_LOGIN_KEY = "wialon_auth_hash_login_key";

    /**
     * Sensor type names are kept as exact lowercase strings with spaces, so any comparison against
     * them depends on this precise spelling.
     */
    public final static String SENSOR_ENGINE_EFFICIENCY = "engine efficiency";
    public final static String SENSOR_IGNITION = "engine operation";
    public final static String SENSOR_PRIVATE_MODE = "private mode";
    public final static String SENSOR_DIGITAL = "digital";
    public final static String SENSOR_ALARM_TRIGGER = "alarm trigger";


    /**
     * Command names are fixed lowercase snake_case identifiers, and each one is a distinct string.
     */
    public final static String COMMAND_BLOCK_ENGINE = "block_engine";
    public final static String COMMAND_UNBLOCK_ENGINE = "unblock_engine";
    public final static String COMMAND_DRIVER_MSG = "driver_msg";
    public final static String COMMAND_OUTPUT_ON = "output_on";
    public final static String COMMAND_OUTPUT_OFF = "output_off";
    public final static String COMMAND_QUERY_DDD = "query_ddd";
    public final static String COMMAND_QUERY_POS = "query_pos";
    public final static String COMMAND_QUERY_PHOTO = "query_photo";
    public final static String COMMAND_CUSTOM_MSG = "custom_msg";

    /**
     * Only SHARED_PREFERENCES_KEY and SHARED_PREFERENCES_TMP_USER are spelled-out words; the keys
     * starting with m_ follow the same short style as MONITORING_UNITS_PROPERTY above.
     */
    public final static String SHARED_PREFERENCES_KEY = "shared_preferences_key";
    public final static String MOBILE_MAP_LAYER_KEY = "m_ml";
    public final static String MOBILE_MAP_UNIT_ICONS_KEY = "m_ui";
    public final static String MOBILE_MAP_GROUP_UNITS_KEY = "m_gu";
    public final static String MOBILE_MAP_UNIT_NAMES_KEY = "m_un";
    public final static String MOBILE_MAP_GEOFENCES_KEY = "m_ge";
    public final static String MOBILE_MAP_TRAFFIC = "m_mt";

    public final static String SHARED_PREFERENCES_TMP_USER = "shared_preferences_tmp_user";

    public final static String TAB_LIST_ITEM = "tab_list_item";

    public static final String EXTERNAL_INTENT_EXTRA_QA_URL = "qa_url";
}
