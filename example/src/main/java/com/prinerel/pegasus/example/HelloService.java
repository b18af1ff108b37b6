/*
 * Declares one greeting operation that turns a name into a reply string.
 */
package com.prinerel.pegasus.example;

public interface HelloService {

    String sayHello(String name);
}
