/*
 * Pairs a TextFileWriter with a long timestamp; both are only stored, and the timestamp is 0 until
 * set.
 */
package com.prinerel.pegasus.console.bean;

import com.prinerel.pegasus.console.file.TextFileWriter;

public class FileWriterBean {
    private TextFileWriter fileWriter;
    private long timestamp;

    public TextFileWriter getFileWriter() {
        return fileWriter;
    }

    public void setFileWriter(TextFileWriter fileWriter) {
        this.fileWriter = fileWriter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
