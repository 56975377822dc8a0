/*
 * Holds PNG header values and a palette array as public fields that Gson maps directly, with plte
 * as the JSON key for the palette.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class PNGCharacteristics {

	@Expose
	public int width;
	
	@Expose
	public int height;
	
	@Expose
	public int bitDepth;
	
	@Expose
	public int colorType;
	
	@Expose
	public int compression;
	
	@Expose
	public int filter;
	
	@Expose
	public int interlace;
	
	@Expose
	@SerializedName("plte")
	public RGBPallet []pallets;
	
	public static class RGBPallet {
		@Expose
		public int r;
		
		@Expose
		public int g;
		
		@Expose
		public int b;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays.toString prints each RGBPallet with Object's default toString, because that class
		// does not override it, and prints null when pallets is unset.
		return "PNGCharacteristics [width=" + width + ", height=" + height
				+ ", bitDepth=" + bitDepth + ", colorType=" + colorType
				+ ", compression=" + compression + ", filter=" + filter
				+ ", interlace=" + interlace + ", pallets="
				+ Arrays.toString(pallets) + "]";
	}
	
	
}
