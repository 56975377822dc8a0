package com.ixdario.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Text util
 */
public class TextUtil {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * White space is unicode "000020"
     * @param text
     * @return
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
    
    public static boolean isNotBlank(String text) {
        if(null != text && !text.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Does text has only allowed characters?
     * @param text  text to check
     * @param allow allowed characters
     * @return true/false
     */
    public static boolean containsOnly(String text, String allow) {
        for (int i = 0; i < text.length(); i++) {
            if (allow.indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    public static String escapeHtmlAndJs(String rawString) {
        if(null != rawString) {
            rawString = StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(rawString));
        }
        return rawString;
    }
}
