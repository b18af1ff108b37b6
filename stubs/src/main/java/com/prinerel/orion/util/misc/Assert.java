/*
 * Stand-in for the maker's orion utility library: the assertions Pegasus calls.
 */
package com.prinerel.orion.util.misc;

public abstract class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasLength(String text, String message) {
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }
}
