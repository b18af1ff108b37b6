/*
 * Stateless creator for requests with no output. The single shared instance always returns an
 * empty string and clean does nothing, so it can be reused freely.
 */
package com.prinerel.pegasus.console.html.creator;

import java.io.IOException;

/**
 * 无返回结果时的生成
 */
public class NoResponseCreator implements HtmlCreator {

    private NoResponseCreator() {
        
    }

    private static NoResponseCreator instance = new NoResponseCreator();
    
    public static NoResponseCreator getInstance() {
        return instance;
    }

    @Override
    public String create() throws IOException {
        return "";
    }

    @Override
    public void clean() {
        
    }
}
