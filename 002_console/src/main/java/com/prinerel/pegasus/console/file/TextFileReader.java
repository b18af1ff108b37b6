/*
 * Reads a file line by line as UTF-8. The file is opened in the constructor and stays open until
 * close is called.
 */
package com.prinerel.pegasus.console.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 文本文件按行读取(UTF-8)
 */
public class TextFileReader {

    private final BufferedReader reader;

    public TextFileReader(String filePath) throws IOException {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
    }

    /**
     * @return 下一行，文件结束时为null
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * Close errors are swallowed, so close can be called from a finally block without its own
     * handler.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
