package com.prinerel.pegasus.console;

/**
 * The service the console tests call: a success, a service exception and a slow call.
 */
public interface CountedService {

    String hello(String name);

    String fail(String message);

    /**
     * The caller chooses the length, so a short client timeout can be forced.
     */
    String sleep(long millis);
}
