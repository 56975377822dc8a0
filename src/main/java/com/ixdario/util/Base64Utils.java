/*
 * Encodes bytes to Base64 text and back through one shared commons-codec Base64 instance, using
 * UTF-8 for the text side.
 */
package com.ixdario.util;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {
    
    /**
     * The default constructor encodes without line breaks.
     */
    private static final Base64 base64 = new Base64();
    private final static Charset utf8 = Charset.forName("UTF-8");
    
    public static String encodeToString(byte[] data) {
        
        data = base64.encode(data);
        return new String(data, utf8);
    }
    
    /**
     * Null or empty input returns null rather than an empty array.
     */
    public static byte[] decodeToBytes(String data) {
        if (false == isEmpty(data))
        {
            
            return base64.decode(data.getBytes(utf8));
            
            
        }
        else
        {
            return null;
        }
    }
    
    private static boolean isEmpty(String data) {
        return null == data || data.length() == 0;
    }
    
    public static void main(String[] args) {
        Base64Utils.encodeToString("admin".getBytes());
        
        decodeToBytes("YWRtaW4=");
    }
    
}
