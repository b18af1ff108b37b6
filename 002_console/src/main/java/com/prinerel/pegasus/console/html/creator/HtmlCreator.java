/*
 * Contract for page script generators: create returns the markup, and clean resets any buffered
 * output between uses.
 */
package com.prinerel.pegasus.console.html.creator;

import java.io.IOException;

/**
 * Html生成接口
 *
 */
public interface HtmlCreator {

    public String create() throws IOException;
    
    public void clean();
}
