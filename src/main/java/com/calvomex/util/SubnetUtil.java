package com.calvomex.util;

/**
 * Utility for calculating values for defined subnet mask.
 *
 */
@Deprecated
public class SubnetUtil {

	private static final int MASK_LENGTH = 8; // number of bits per mask
	private static final int NUM_MASKS = 4; // 32/(size of MASK_LENGTH)
	
	public static String getSubnetFromCidrPrefix(int prefix) {
		int[][] binaryMasks = createMasks(prefix);
		int[] decimalMasks = getValuesFromMasks(binaryMasks);
		return parseToString(decimalMasks);
	}
	
	private static int[][] createMasks(int prefix) {
		int[][] masks = new int[NUM_MASKS][MASK_LENGTH];
		for(int mask = 0 ; mask < NUM_MASKS ; mask++) {
			for(int i = 0; i < MASK_LENGTH ; i++) {
				// Bit index mask*8+i counts from the most significant bit of the first octet.
				masks[mask][i] = (prefix > mask * MASK_LENGTH + i) ? 1 : 0; // if the prefix is larger than the bit position, the bit is part of the mask
			}
		}
		return masks;
	}

	/**
	 * Converts the given binary masks to decimal numbers.
	 * @param masks A 8 bit mask, e.g. {{1,1,1,1,1,1,1,1}, {0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0}}
	 * @return 255,0,0,0
	 */
	private static int[] getValuesFromMasks(int[][] masks) {
		int[] values = new int[NUM_MASKS];
		for(int i = 0 ; i < values.length ; i++) {
			values[i] = getValueFromMask(masks[i]);
		}
		return values;
	}
	
	/**
	 * Converts the given binary mask to a decimal number.
	 * @param mask Binary mask with uses most significant bit numerical representation.
	 * @return The decimal number as defines by the given mask.
	 */
	private static int getValueFromMask(int[] mask) {
		int value = 0;
		for(int maskByte : mask) {
			// Bits are read most significant first, so {1,1,1,1,0,0,0,0} gives 240.
			value *= 2; // shift left by one bit
			value += maskByte;
		}
		return value;
	}

	private static String parseToString(int[] values) {
		StringBuilder str = new StringBuilder();
		for(int i = 0 ; i < values.length ; i++) {
			// A dot goes only between octets, with none leading or trailing.
			if (i != 0)
				str.append('.');
			str.append(values[i]);
		}
		return str.toString();
	}
}
