/*
 * Finds the first network interface that is up, is not loopback and has an IPv4 address, and can
 * return that interface or its first IPv4 address. The address lookup reuses the interface search,
 * then scans the same address list again. Two helpers format values: one turns a prefix length
 * into a dotted subnet mask, the other turns bytes into uppercase hex.
 */
package com.calvomex.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public static NetworkInterface getFirstNonLoopbackUpIpv4Interface() throws SocketException {
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		for (NetworkInterface i : Collections.list(e)) {
			if (i.isLoopback() || !i.isUp()) {
				// only look at NICs that aren't loop back interfaces and are up
				continue;
			}
			for (InterfaceAddress address : i.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					return i;
				}
			}
		}
		// Null when no interface qualifies; getFirstIpv4InterfaceAddress passes this null on.
		return null;
	}

	public static InterfaceAddress getFirstIpv4InterfaceAddress() throws SocketException {
		NetworkInterface iFace = getFirstNonLoopbackUpIpv4Interface();
		if (iFace == null) {
			return null;
		}
		for (InterfaceAddress address : iFace.getInterfaceAddresses()) {
			if (address.getAddress() instanceof Inet4Address) {
				return address;
			}
		}
		return null;
	}

	public static String prefixLengthToSubnetMask(short prefixLength) throws UnknownHostException {
		// Prefix 24 shifts by 8, giving 0xFFFFFF00, which is 255.255.255.0. The shift is done on a
		// long, so prefix 0 shifts out all 32 bits and gives 0.0.0.0.
		int mask = (int) (0xffffffffL << (32 - prefixLength));
		// The unsigned shift keeps the top byte within 0 to 255; the lower bytes are masked with
		// 0xff instead.
		byte[] bytes = new byte[] { (byte) (mask >>> 24), (byte) (mask >> 16 & 0xff), (byte) (mask >> 8 & 0xff),
				(byte) (mask & 0xff) };
		return InetAddress.getByAddress(bytes).getHostAddress();
	}
	
	public static final String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		// j is recomputed from the new i, so byte i fills slots 2i and 2i+1; 0x3C gives '3' then
		// 'C'.
		for (int i = 0, j = 0; i < bytes.length; i++, j = i * 2) {
			int v = bytes[i] & 0xFF;
			hexChars[j] = HEX_CHARS[v >>> 4];
			hexChars[j + 1] = HEX_CHARS[v & 0x0F];
		}
		return new String(hexChars);
	}
}
