/*
 * Checks that SubnetUtil and NetworkUtils give the same dotted mask for a CIDR prefix, including
 * the bounds 0 and 32, and that bytesToHex writes uppercase digit pairs.
 */
package com.calvomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkUtilsTest {

	@Test
	public void subnetMasksFromPrefix() throws Exception {
		// Twenty set bits are 8+8+4, so the third octet is 11110000 = 240.
		assertEquals("255.255.240.0", SubnetUtil.getSubnetFromCidrPrefix(20));
		assertEquals("255.255.240.0", NetworkUtils.prefixLengthToSubnetMask((short) 20));
		assertEquals("0.0.0.0", NetworkUtils.prefixLengthToSubnetMask((short) 0));
		assertEquals("0.0.0.0", SubnetUtil.getSubnetFromCidrPrefix(0));
		assertEquals("255.255.255.255", NetworkUtils.prefixLengthToSubnetMask((short) 32));
		assertEquals("255.255.255.255", SubnetUtil.getSubnetFromCidrPrefix(32));
	}

	@Test
	public void bytesToHex() {
		assertEquals("0AFF00", NetworkUtils.bytesToHex(new byte[] { 0x0A, (byte) 0xFF, 0 }));
	}
}
