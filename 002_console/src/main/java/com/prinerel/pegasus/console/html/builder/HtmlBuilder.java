/*
 * Fluent builder that appends script-tag pieces and raw text to one buffer. Each method returns
 * the same builder so calls can chain, and toString yields the text gathered so far.
 */
package com.prinerel.pegasus.console.html.builder;

/**
 * 拼接页面脚本的简单构造器
 */
public class HtmlBuilder {

    private StringBuilder html = new StringBuilder();

    /** 开始一个script标签: {@code <script} */
    public HtmlBuilder script() {
        html.append("<script");
        return this;
    }

    /** 标签的type属性 */
    public HtmlBuilder type(String type) {
        html.append(" type=\"").append(type).append('"');
        return this;
    }

    /** 结束开始标签: {@code >} */
    public HtmlBuilder close() {
        html.append('>').append('\n');
        return this;
    }

    /**
     * Content goes in exactly as given.
     */
    public HtmlBuilder append(String content) {
        html.append(content);
        return this;
    }

    public HtmlBuilder semicolon() {
        html.append(';');
        return this;
    }

    public HtmlBuilder newline() {
        html.append('\n');
        return this;
    }

    /** 结束script标签 */
    public HtmlBuilder scriptEnd() {
        html.append("</script>").append('\n');
        return this;
    }

    /**
     * Empties the buffer so the same builder can be reused for another page.
     */
    public void clean() {
        html.setLength(0);
    }

    @Override
    public String toString() {
        return html.toString();
    }
}
