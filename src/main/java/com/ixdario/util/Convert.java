package com.ixdario.util;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

/**
 * The convert utility class
 */
public class Convert
{
    /**
     * Convert to ASCII
     *
     * @param s the specified string
     * @return converted byte array
     * @throws java.io.UnsupportedEncodingException
     *          Unsupported encoding exception
     */
    public static byte[] toAscii(String s)
        throws UnsupportedEncodingException
    {
        return s.getBytes(ASCII);
    }
    
    /**
     * Get string from ASCII
     *
     * @param raw the specified byte array
     * @return converted string
     * @throws java.io.UnsupportedEncodingException
     *          Unsupported encoding exception
     */
    public static String fromAscii(byte[] raw)
        throws UnsupportedEncodingException
    {
        return new String(raw, ASCII);
    }
    
    /**
     * Convert to UTF-8
     *
     * @param s the specified string
     * @return converted byte array
     * @throws java.io.UnsupportedEncodingException
     *          Unsupported encoding exception
     */
    public static byte[] toUtf8(String s)
        throws UnsupportedEncodingException
    {
        return s.getBytes(UTF8);
    }
    
    /**
     * Get string from UTF-8
     *
     * @param raw the specified byte array
     * @return converted string
     * @throws java.io.UnsupportedEncodingException
     *          Unsupported encoding exception
     */
    public static String fromUtf8(byte[] raw)
        throws UnsupportedEncodingException
    {
        return new String(raw, UTF8);
    }
    
    /**
     * 整型按大端序写入数组的指定偏移处
     *
     * @param i
     * @param buf
     * @param off
     */
    
    public static void toBigEndian(int i, byte[] buf, int off)
    {
        // Writes four bytes, most significant first, into buf[off] to buf[off+3]. buf must hold
        // off+4 bytes.
        for (int j = 3; j >= 0; --j)
        {
            buf[off + j] = (byte)(i & 0xFF);
            i >>= 8;
        }
    }
    
    /**
     * 整型转数组
     *
     * @param i
     * @param buf
     */
    public static void toBigEndian(int i, byte[] buf)
    {
        toBigEndian(i, buf, 0);
    }
    
    public static byte[] toBigEndian(int i)
    {
        byte[] buf = new byte[4];
        toBigEndian(i, buf);
        return buf;
    }
    
    /**
     * 长整型转数组
     *
     * @param l
     * @param buf
     * @param off
     */
    public static void toBigEndian(long l, byte[] buf, int off)
    {
        // Writes eight bytes, most significant first, starting at buf[off].
        for (int j = 7; j >= 0; --j)
        {
            buf[off + j] = (byte)(l & 0xFFL);
            l >>= 8;
        }
    }
    
    public static void toBigEndian(long l, byte[] buf)
    {
        toBigEndian(l, buf, 0);
    }
    
    public static byte[] toBigEndian(long l)
    {
        byte[] buf = new byte[8];
        toBigEndian(l, buf);
        return buf;
    }
    
    /**
     * Reads buf[0..3] as big-endian. For example, {0,0,1,2} gives 258.
     */
    public static int intFromBigEndian(byte[] buf)
    {
        int l = 0;
        int shift = 0;
        
        for (int j = 3; j >= 0; --j)
        {
            l |= (buf[j] & 0xFF) << shift;
            shift += 8;
        }
        
        return l;
    }
    
    public static long longFromBigEndian(byte[] buf)
    {
        long l = 0;
        int shift = 0;
        
        for (int j = 7; j >= 0; --j)
        {
            l |= ((long)(buf[j] & 0xFF)) << shift;
            shift += 8;
        }
        
        return l;
    }
    
    /**
     * Reads buf[0] as the least significant byte. Needs at least eight bytes.
     */
    public static long longFromLittleEndian(byte[] buf)
    {
        long l = 0;
        
        for (int j = 0; j < 8; ++j)
        {
            l += ((long)(buf[j] & 0xFF)) << 8 * j;
        }
        
        return l;
    }
    
    public static String toHex(byte b)
    {
        return toHex(new byte[] {b});
    }
    
    public static String toHex(byte[] raw)
    {
        // Produces uppercase hex digits.
        return DatatypeConverter.printHexBinary(raw);
    }
    
    public static String toHex(String s)
        throws UnsupportedEncodingException
    {
        return toHex(toUtf8(s));
    }
    
    /**
     * Check hex data
     *
     * @param input the specified input string
     * @return true if hex, otherwise false
     */
    public static boolean isHex(String input)
    {
        final String hexAlphabet = "1234567890ABCDEFabcdef";
        return TextUtil.containsOnly(input, hexAlphabet);
    }
    
    /**
     * Convert hex data to byte array
     *
     * @param hex the specified hex data
     * @return byte array
     */
    public static byte[] fromHex(String hex)
    {
        // Odd-length input gets one leading zero. For example, "abc" parses as bytes 0A BC.
        if (hex.length() % 2 != 0)
        {
            hex = "0" + hex;
        }
        return DatatypeConverter.parseHexBinary(hex);
    }
    
    public static String stringFromHex(String hex)
        throws UnsupportedEncodingException
    {
        return fromUtf8(fromHex(hex));
    }
    
    public static String toBase64(byte[] raw)
    {
        // Uses the URL-safe alphabet without padding. toBase64String uses the standard alphabet
        // with padding.
        return Base64.encodeBase64URLSafeString(raw);
    }
    
    public static String toBase64String(byte[] raw)
    {
        return Base64.encodeBase64String(raw);
    }
    
    public static boolean isBase64(String s)
    {
        return Base64.isBase64(s);
    }
    
    public static byte[] fromBase64(String base64)
    {
        return Base64.decodeBase64(base64);
    }
    
    public static byte[] intToByteArray(int n)
    {
        int m = n < 0 ? ~n : n;
        int highBit = 40 - Integer.numberOfLeadingZeros(m);
        int length = highBit / 8;
        byte[] ret = new byte[Math.max(2, length)];
        
        for (int i = 0; i < length; i++)
        {
            ret[ret.length - 1 - i] = (byte)(n >>> (i * 8));
        }
        
        return ret;
    }
    
    /**
     * Reads buffer[0..3] big-endian, giving the same result as intFromBigEndian.
     */
    public static int byteArrayToInt(byte[] buffer)
    {
        return buffer[3] & 0xff | (buffer[2] & 0xff) << 8 | (buffer[1] & 0xff) << 16 | (buffer[0] & 0xff) << 24;
    }
    
    public static byte[] toByteArray(String hexString)
    {
        // Spaces are dropped before digits are paired. For example, "0A 1B" gives {0x0A, 0x1B},
        // and a trailing odd digit is ignored.
        int len = hexString.replace(" ", "").length() / 2;
        byte[] result = new byte[len];
        char[] chars = hexString.replace(" ", "").toCharArray();
        
        for (int i = 0; i < len; i++)
        {
            int pos = i * 2;
            result[i] = (byte)(Character.digit(chars[pos], 16) << 4 | Character
                .digit(chars[pos + 1], 16));
        }
        
        return result;
    }
    
    /**
     * Copy a short value into a byte array, low byte first
     *
     * @param inputArray input byte array
     * @param inOffset   offset
     * @param value      input value
     * @return 下一个偏移量  offset value for the next input, The offset is based on byte
     */
    public static final short setShort16(byte inputArray[], short inOffset, short value)
    {
        // Writes the low byte first. For example, 0x1234 at offset 0 writes 34 12, and the method
        // returns 2.
        inputArray[inOffset + 1] = (byte)(value >> 8);
        inputArray[inOffset + 0] = (byte)(value >> 0);
        return (short)(inOffset + 2);
    }
    
    /**
     * 从数组中 读出short值
     *
     * @param array
     * @param start
     * @return
     */
    public static final short getShort(byte[] array, int start)
    {
        // Reverse of setShort16: array[start] holds the low byte.
        return (short)((array[start + 1] << 8) | (array[start + 0] & 0xff));
    }
    
    //byte 转 int
    public static int byteToInt(byte b)
    {
        // The mask gives a value from 0 to 255. For example, (byte)0xF0 gives 240.
        return b & 0xff;
    }
    
    private static final String ASCII = "US-ASCII";
    
    private static final String UTF8 = "UTF-8";
}
