/*
 * Implements CountedService with one method that succeeds, one that throws and one that is slow,
 * for the console tests.
 */
package com.prinerel.pegasus.console;

public class CountedServiceImpl implements CountedService {

    @Override
    public String hello(String name) {
        return "hello " + name;
    }

    @Override
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public String sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still returns "slept", so an interrupted sleep is
            // not reported as a service exception.
            Thread.currentThread().interrupt();
        }
        return "slept";
    }
}
