/*
 * Stand-in for the maker's orion configuration: the settings Pegasus reads.
 */
package com.prinerel.orion.config;

public interface ExtConfiguration {

    String getAppName();

    String getEnvironment();

    String getProperty(String key);
}
