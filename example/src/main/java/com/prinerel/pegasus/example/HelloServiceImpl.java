/*
 * Logs each call to standard output, then returns the name after "Hello, ", so "Ann" gives "Hello,
 * Ann".
 */
package com.prinerel.pegasus.example;

public class HelloServiceImpl implements HelloService {

    @Override
    public String sayHello(String name) {
        System.out.println("server: sayHello(" + name + ")");
        return "Hello, " + name;
    }
}
