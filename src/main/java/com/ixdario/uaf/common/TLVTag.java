package com.ixdario.uaf.common;

import com.ixdario.util.Convert;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The TLV Tag is designed for processing out 'TLV' binary data structure for
 * variable field types defined by the UAF protocol specification. The TLV
 * binary data structure has the following general definition:
 * <ul>
 * <li>T (2 bytes) : Type of the TLV
 * <li>L (2 bytes) : Length of the series of bytes for the value portion
 * <li>V (N bytes) : The series of bytes contain the value
 * </ul>
 * <p>
 * Obviously, the type is declared through the tag, the tag essentially is an
 * enumeration value implemented as an integer. The TLV String format is for now
 * assumed as UTF-8.
 * <p>
 * <b>Implementation Note:</b> Only the declared data length is validated in this
 * class, if you use this, you need to do the following:
 * <ul>
 * <li>Make sure the buffer holds enough bytes <b>BEFORE</b> calling these parse
 * methods.
 * </ul>
 */
public class TLVTag {
  // TODO: read the TLV value length from the TLV to check if there is enough
  // bytes to read from a ByteBuffer or byte array. Currently this implementation
  // assumes the incoming byte array is with no problem.

  private static final int MAX_DATALENGTH = 4096;

  /**
   * Returned by parseString for a zero length value without allocating or reading any bytes.
   */
  private static final String EMPTY_STRING = "";

  // The value of the field's tag/label
  private short value = -1;

  /**
   * The tag is only held here. The parse methods read no tag and expect the buffer to sit at the
   * 2-byte length field, just after the tag.
   */
  public TLVTag(short val) {
    this.value = val;
  }

  /**
   * Get the underlying tag value in the TLV
   * 
   * @return
   */
  public short getValue() {
    return value;
  }

  /**
   * Get the length of the series of bytes for the value portion in the TLV
   * 
   * @return
   */
  private short getDataLength(ByteBuffer buffer) {
    // Take a snapshot of the ByteOrder of the buffer before proceeding
    ByteOrder order = buffer.order();

    // Set the ByteOrder to be consistent with little endian and calculate the
    // length
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // Reads the 2-byte length and advances the position by 2. For example, bytes 08 00 give 8. As
    // a signed short, any length over 32767 comes out negative.
    short length = buffer.getShort();

    // Restore the ByteOrder
    buffer.order(order);

    return length;
  }

  /**
   * Serialize a long value into a byte array based on the UAF TLV format
   * 
   * @param value
   * @return a byte array containing the serialized long value, this is an eight
   *         byte array.
   */
  public byte[] forLong(long value) {
    // Only the value bytes are produced, with no tag and no length. For example, 1L gives 01 00 00
    // 00 00 00 00 00.
    return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(value).array();
  }

  /**
   * Parse a long value from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the long value in this TLV data
   */
  public long parseLong(ByteBuffer buffer) {
    // Get the length of data
    short len = getDataLength(buffer);

    // Beaten long? Check the expected length
    if (len != Long.SIZE / Byte.SIZE)
      throw new IllegalArgumentException(
          "Invalid data length for a long value in the TLV data: " + len);

    // Take a snapshot of the ByteOrder of the buffer before proceeding
    ByteOrder order = buffer.order();

    // Little endian matches forLong. The caller's order is put back afterwards so a shared buffer
    // keeps its own order.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    long value = buffer.getLong();

    // Restore the ByteOrder
    buffer.order(order);

    return value;
  }

  /**
   * Serialize a short value into a byte array based on the UAF TLV format
   * 
   * @param value
   * @return a byte array containing the serialized short value.
   */
  public byte[] forShort(short value) {
    // Two value bytes in little endian order, so 0x0102 gives 02 01.
    return ByteBuffer.allocate(Short.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(value).array();
  }

  /**
   * Parse a short value from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the short value in this TLV data
   */
  public short parseShort(ByteBuffer buffer) {
    // Get the length of data
    short len = getDataLength(buffer);

    // Beaten short? Check the expected length
    if (len != Short.SIZE / Byte.SIZE)
      throw new IllegalArgumentException(
          "Invalid data length for a short value in the TLV data: " + len);

    // Take a snapshot of the ByteOrder of the buffer before proceeding
    ByteOrder order = buffer.order();

    buffer.order(ByteOrder.LITTLE_ENDIAN);
    short value = buffer.getShort();

    // Restore the ByteOrder
    buffer.order(order);

    return value;
  }

  /**
   * Serialize a boolean value into a byte array based on the UAF TLV format
   * 
   * @param value
   * @return a byte array containing the serialized boolean value.
   */
  public byte[] forBoolean(boolean value) {
    // Byte.SIZE / Byte.SIZE is 1, so this is a single byte that is 1 for true and 0 for false.
    return ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put((byte) (value ? 1 : 0)).array();
  }

  /**
   * Parse a boolean value from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the boolean value in this TLV data
   */
  public boolean parseBoolean(ByteBuffer buffer) {
    // Get the length of data
    short len = getDataLength(buffer);

    // Beaten boolean? Check the expected length
    if (len != Byte.SIZE / Byte.SIZE)
      throw new IllegalArgumentException(
          "Invalid data length for a boolean value in the TLV data: " + len);

    // Only a byte equal to 1 reads as true. Any other value, such as 2 or -1, reads as false.
    return (buffer.get() == 1);
  }

  /**
   * Serialize a byte value into a byte array based on the UAF TLV format
   * 
   * @param value
   * @return a byte array containing the serialized byte value.
   */
  public byte[] forByte(byte value) {
    return new byte[] {value};
  }

  /**
   * Parse a byte value from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the byte value in this TLV data
   */
  public byte parseByte(ByteBuffer buffer) {
    // Get the length of data
    short len = getDataLength(buffer);

    // Beaten byte? Check the expected length
    if (len != Byte.SIZE / Byte.SIZE)
      throw new IllegalArgumentException(
          "Invalid data length for a byte value in the TLV data: " + len);

    return buffer.get();
  }

  /**
   * Serialize a String value into a byte array based on the UAF TLV format
   * 
   * @param value
   * @return a byte array containing the serialized String value.
   * @throws UnsupportedEncodingException
   */
  public byte[] forString(String value) throws UnsupportedEncodingException {
    // Null produces zero bytes, the same as an empty string. parseString then returns an empty
    // string, so null does not come back as null.
    if (value == null)
      return new byte[0];
    return Convert.toUtf8(value);
  }

  /**
   * Parse a String value from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the String value in this TLV data
   * @throws UnsupportedEncodingException
   */
  public String parseString(ByteBuffer buffer) throws UnsupportedEncodingException {
    // Get the length of data
    short length = getDataLength(buffer);

    // Check if the size is valid
    if (length < 0 || length > MAX_DATALENGTH)
      throw new IllegalArgumentException(
          "Invalid data length for a string value in the TLV data: " + length);

    // A zero length consumes nothing beyond the length field.
    if (length == 0)
      return EMPTY_STRING;
    // The range check above caps this allocation at 4096 bytes. If fewer bytes remain, get throws
    // BufferUnderflowException and copies nothing.
    byte[] strValue = new byte[length];
    buffer.get(strValue);

    return Convert.fromUtf8(strValue);
  }

  /**
   * Serialize a byte array value into a byte array based on the UAF TLV format.
   * This is actually a bit redundant as the same byte array would simply be
   * used directly in some cases but used for consistency.
   * 
   * @param value
   * @return a byte array containing the serialized byte array value.
   */
  public byte[] forByteArray(byte[] value) {
    // Returns the same array, not a copy, so later changes to it show in the output.
    return value;
  }

  /**
   * Parse a byte array from a byte array based on the UAF TLV format
   * 
   * @param buffer
   *          the buffer containing the TLV data
   * @return the byte array value in this TLV data
   */
  public byte[] parseByteArray(ByteBuffer buffer) {
    // Get the length of data
    short length = getDataLength(buffer);

    // Check if the size is valid
    if (length < 0 || length > MAX_DATALENGTH)
      throw new IllegalArgumentException(
          "Invalid data length for a byte array value in the TLV data: " + length);

    // Unlike parseString, a zero length here yields an empty array.
    byte[] arrValue = new byte[length];
    buffer.get(arrValue);

    return arrValue;
  }

  /**
   * A general way to read the TAG of a TLV structure.
   * 
   * @param buffer
   * @return
   */
  public static short readTag(ByteBuffer buffer) {
    // Take a snapshot of the ByteOrder of the buffer before proceeding
    ByteOrder order = buffer.order();

    // Set the ByteOrder to be consistent with little endian and read the tag
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // The finally block restores the caller's byte order even when getShort throws because fewer
    // than 2 bytes remain.
    try {
      return buffer.getShort();
    } finally {
      buffer.order(order);
    }
  }

}
