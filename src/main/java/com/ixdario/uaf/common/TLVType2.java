/*
 * Collects TLV segments in a synchronized list and writes them in insertion order, each as a
 * little-endian two-byte tag and length followed by the data. Subclasses add segments, read a
 * value by tag, then call getTLVBytes.
 */
package com.ixdario.uaf.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TLVType2 {

  static final int TAG_SIZE = 2;
  static final int LENGTH_SIZE = 2;
  List<TLVSegment> tlvs = Collections.synchronizedList(new ArrayList<TLVSegment>());

  public void addTLVSegment(short t, short l, byte[] v) {

    TLVSegment tlv = new TLVSegment(t, l, v);
    synchronized (tlvs) {
      tlvs.add(tlv);
    }
  }

  public void addTLVSegment(short t, byte[] v) {

    // Casting the array size to short wraps lengths over 32767 to negatives.
    addTLVSegment(t, (short) v.length, v);
  }

  public byte[] getValueOfTag(short tag) {

    synchronized (tlvs) {
      for (TLVSegment s : tlvs) {
        // With duplicate tags, the first segment added wins.
        if ((tag == s.tag)) {
          return s.data;
        }
      }
    }

    return null;
  }

  /**
   * Returns the byte array of TLV Segment in proper order
   */
  public byte[] getTLVBytes() throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    synchronized (tlvs) {
      for (TLVSegment s : tlvs) {
        // Sized by the stored length, not the data: tag 1 with three bytes gives seven bytes, 01
        // 00 03 00 then the data.
        byte[] seg = new byte[TAG_SIZE + LENGTH_SIZE + s.length];
        ByteBuffer bb = ByteBuffer.wrap(seg).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(s.tag).putShort(s.length).put(s.data != null ? s.data : new byte[0]);

        baos.write(bb.array());
      }
    }
    return baos.toByteArray();
  }

  private static class TLVSegment {

    short tag;
    short length;
    byte[] data;

    TLVSegment(short t, short l, byte[] d) {

      this.tag = t;
      this.length = l;
      this.data = d;
    }
  }

}
