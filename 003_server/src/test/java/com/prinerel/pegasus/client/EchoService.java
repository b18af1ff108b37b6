package com.prinerel.pegasus.client;

/**
 * The server answers "$echo" with its one argument, whatever the service.
 */
public interface EchoService {

    /**
     * One overload per primitive type, each sent and answered as that type.
     */
    short $echo(short value);

    byte $echo(byte value);

    float $echo(float value);

    char $echo(char value);
}
