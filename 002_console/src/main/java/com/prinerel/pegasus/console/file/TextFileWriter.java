/*
 * Writes UTF-8 text files line by line through one buffered writer, creating missing parent
 * directories first. Every write method is synchronized on the instance, and writeLineExcRewrit
 * compares with the last line written to drop an immediate repeat.
 */
package com.prinerel.pegasus.console.file;

import com.prinerel.pegasus.console.exception.FileIllegitimateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * 文本文件写入(UTF-8，按行)
 */
public class TextFileWriter {

    private final BufferedWriter writer;

    private String lastLine;

    /**
     * 追加写入
     */
    public TextFileWriter(String filePath) throws IOException {
        this(filePath, true);
    }

    /**
     * @param append false时覆盖原文件
     */
    public TextFileWriter(String filePath, boolean append) throws IOException {
        // A path ending in "/" names a directory, so it is refused before any file is opened.
        if (filePath == null || filePath.trim().length() == 0 || filePath.endsWith("/")) {
            throw new FileIllegitimateException("file path is not legitimate: " + filePath);
        }
        File file = new File(filePath);
        File parent = file.getAbsoluteFile().getParentFile();
        // isDirectory is checked again after a failed mkdirs, so a directory created meanwhile by
        // another thread or process still counts as success. The parent is null only when the
        // absolute path has no parent.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create directory " + parent);
        }
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8));
    }

    public synchronized void writeLine(String line) throws IOException {
        writer.write(line);
        writer.newLine();
        // Recorded only after the write returns, so a line whose write threw is not treated as
        // written.
        lastLine = line;
    }

    /**
     * 写入一行，与上一次写入的行相同时不重复写(排除重写)
     */
    public synchronized void writeLineExcRewrit(String line) throws IOException {
        if (line != null && line.equals(lastLine)) {
            return;
        }
        writeLine(line);
    }

    public synchronized void flush() throws IOException {
        // Lines stay in the buffer until flush or close is called.
        writer.flush();
    }

    public synchronized void close() {
        try {
            writer.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
