/*
 * Reads config.sql as text and finds a row's value with a regex: the quoted name, a comma, then
 * the next single-quoted string. Only the first match is used.
 */
package com.ixdario.testsupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values of the shipped config rows (src/main/resources/sql/config.sql), as the server reads them.
 */
public class Shipped {
    public static String configValue(String name) throws Exception {
        String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/config.sql")),
                StandardCharsets.UTF_8);
        // Pattern.quote makes the dots in names such as uaf.jce.providers match literally. The
        // value group stops at the next single quote.
        Matcher m = Pattern.compile("'" + Pattern.quote(name) + "'\\s*,\\s*'([^']*)'").matcher(sql);
        if (!m.find()) {
            throw new IllegalStateException("no shipped row " + name);
        }
        return m.group(1);
    }

    /** The crypto settings of the shipped config. */
    public static Properties cryptoProperties() throws Exception {
        Properties p = new Properties();
        // Each name throws IllegalStateException if its row is absent, so a missing setting fails
        // here instead of yielding an empty Properties.
        for (String name : new String[] {"uaf.jce.providers", "uaf.default.external.encryption.key"}) {
            p.setProperty(name, configValue(name));
        }
        return p;
    }
}
