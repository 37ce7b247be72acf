/*
 * Holds the element and attribute names of the configuration XML as private static strings, all
 * assigned in one static initializer when the class loads, and gathers most of them into ALL_KEYS.
 * The strings match literals that XmlConfiguration reads directly, such as mxp, engine, plugins,
 * securities, devicePolicies, event, priority, class and android.
 */
package com.solvador.configuration;

import java.util.ArrayList;

public final class ConfigurationKeys {
    /**
     * Assigned in the static block rather than at declaration, so every value is set when the
     * class initializes, before any use inside it.
     */
    private static String MXP_KEY;
    private static String ENGINE_KEY;
    private static String PROPERTY_KEY;
    private static String NAME_KEY;
    private static String CONFIGURATION_KEY;
    private static String PROJECT_KEY;
    private static String APP_ID_KEY;
    private static String PLATFORM_KEY;
    private static String ENABLE_KEY;
    private static String PLUGINS_KEY;
    private static String LISTENER_KEY;
    private static String LOGGER_KEY;
    private static String LOG_KEY;
    private static String HYBRID_KEY;
    private static String ID_KEY;
    private static String CLASS_KEY;
    private static String SECURITIES_KEY;
    private static String DEVICE_POLICIES_KEY;
    private static String EVENT_KEY;
    private static String PRIORITY_KEY;
    private static String TYPE_KEY;
    private static String ANDROID_KEY;
    /**
     * A list rather than a set: it keeps the order of the adds below, and a contains check on it
     * compares with String.equals, so case must match exactly.
     */
    private static ArrayList<String> ALL_KEYS;

    static {
        ConfigurationKeys.MXP_KEY = "mxp";
        ConfigurationKeys.ENGINE_KEY = "engine";
        ConfigurationKeys.PROPERTY_KEY = "property";
        ConfigurationKeys.NAME_KEY = "name";
        ConfigurationKeys.CONFIGURATION_KEY = "configuration";
        ConfigurationKeys.PROJECT_KEY = "project";
        ConfigurationKeys.APP_ID_KEY = "appId";
        ConfigurationKeys.PLATFORM_KEY = "platform";
        ConfigurationKeys.ENABLE_KEY = "enable";
        ConfigurationKeys.PLUGINS_KEY = "plugins";
        ConfigurationKeys.LISTENER_KEY = "listener";
        ConfigurationKeys.LOGGER_KEY = "logger";
        ConfigurationKeys.LOG_KEY = "log";
        ConfigurationKeys.HYBRID_KEY = "hybrid";
        ConfigurationKeys.ID_KEY = "id";
        ConfigurationKeys.CLASS_KEY = "class";
        ConfigurationKeys.SECURITIES_KEY = "securities";
        ConfigurationKeys.DEVICE_POLICIES_KEY = "devicePolicies";
        ConfigurationKeys.EVENT_KEY = "event";
        ConfigurationKeys.PRIORITY_KEY = "priority";
        ConfigurationKeys.TYPE_KEY = "type";
        ConfigurationKeys.ANDROID_KEY = "android";
        // The list is created only after every key is assigned, so each add stores a non-null
        // string.
        ConfigurationKeys.ALL_KEYS = new ArrayList<String>();
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.MXP_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.ENGINE_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.PROPERTY_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.NAME_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.CONFIGURATION_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.PROJECT_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.APP_ID_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.PLATFORM_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.ENABLE_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.PLUGINS_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.LISTENER_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.LOGGER_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.LOG_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.HYBRID_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.ID_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.CLASS_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.SECURITIES_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.DEVICE_POLICIES_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.EVENT_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.PRIORITY_KEY);
        ConfigurationKeys.ALL_KEYS.add(ConfigurationKeys.TYPE_KEY);
    }
}
