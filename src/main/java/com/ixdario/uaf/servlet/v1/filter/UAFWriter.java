package com.ixdario.uaf.servlet.v1.filter;

import java.io.PrintWriter;

/**
 * Forwards every write to the container's writer and keeps a copy, so ResponseFilter can read the
 * body after the chain has run.
 */
public class UAFWriter extends PrintWriter {

    private final StringBuilder content = new StringBuilder();

    public UAFWriter(PrintWriter writer) {
        super(writer);
    }

    @Override
    public void write(int c) {
        super.write(c);
        content.append((char) c);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        super.write(buf, off, len);
        content.append(buf, off, len);
    }

    @Override
    public void write(String s, int off, int len) {
        super.write(s, off, len);
        content.append(s, off, off + len);
    }

    public String getContent() {
        return content.toString();
    }
}
