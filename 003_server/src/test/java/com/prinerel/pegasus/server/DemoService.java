package com.prinerel.pegasus.server;

public interface DemoService {

    String hello(String name);

    int add(int a, int b);

    String fail(String message);

    String sleep(long millis);

    String getName();
}
