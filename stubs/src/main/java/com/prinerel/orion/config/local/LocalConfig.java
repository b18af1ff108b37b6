/*
 * Stand-in for the maker's orion configuration: system properties over the class path file
 * orion.properties (keys app.name, environment, and any service name -> its providers).
 */
package com.prinerel.orion.config.local;

import com.prinerel.orion.config.ExtConfiguration;

import java.io.InputStream;
import java.util.Properties;

public class LocalConfig implements ExtConfiguration {

    private static final LocalConfig INSTANCE = new LocalConfig();

    private final Properties properties = new Properties();

    private LocalConfig() {
        try (InputStream in = LocalConfig.class.getClassLoader().getResourceAsStream("orion.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Load orion.properties failed.", e);
        }
    }

    public static LocalConfig getInstance() {
        return INSTANCE;
    }

    @Override
    public String getAppName() {
        return getProperty("app.name");
    }

    @Override
    public String getEnvironment() {
        return getProperty("environment");
    }

    @Override
    public String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }
}
