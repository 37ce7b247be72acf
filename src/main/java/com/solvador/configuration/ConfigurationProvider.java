/*
 * Lazily builds one XmlConfiguration from the first caller's context and returns it on every later
 * call; synchronized so concurrent first calls create only one.
 */
package com.solvador.configuration;

import android.content.Context;

public final class ConfigurationProvider
{
    private Context context;
    private static Configuration2 instance;
    private String configPath;
    
    public static synchronized Configuration2 getInstance(final Context context) {
        if (ConfigurationProvider.instance == null) {
            ConfigurationProvider.instance = new XmlConfiguration(context);
        }
        return ConfigurationProvider.instance;
    }
}
