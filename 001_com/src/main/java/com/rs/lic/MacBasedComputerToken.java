/*
 * Derives a short hex code from a network interface's hardware address and display name, used to
 * tie a license to a machine. getMacs turns interfaces with six-byte addresses into tokens;
 * newLicenseToken picks one at random, and verifyLicenseToken accepts a code matching any
 * interface or the fixed no-card token. Codes come from hashCode, so changing it changes every
 * issued code.
 */
package com.rs.lic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class MacBasedComputerToken {
	private String name;
	private byte[] mac;

	/**
	 * Fallback token with a fixed address and name, handed out when no interface qualifies and
	 * always accepted on verification.
	 */
	private static MacBasedComputerToken noCardToken = new MacBasedComputerToken();
	static {
		noCardToken.name = "no_card";
		noCardToken.mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			noCardToken.mac[i] = (byte) (5 + i);
		}
	}

	private static Vector<MacBasedComputerToken> getMacs(boolean includeVirtualInterfaces) {
		Vector<MacBasedComputerToken> rv = new Vector<>();
		try {
			Enumeration<NetworkInterface> x = NetworkInterface.getNetworkInterfaces();
			if (x != null) {
				while (x.hasMoreElements()) {
					NetworkInterface e = x.nextElement();

					if (includeVirtualInterfaces) {
						// With the flag true, interfaces that are down, virtual, loopback or named
						// with "vpn" or "virtual" are skipped; with it false every interface is
						// kept.
						if (!e.isUp() || e.isVirtual() || e.isLoopback() || e.getDisplayName().toLowerCase().contains("vpn")
								|| e.getDisplayName().toLowerCase().contains("virtual")) {
							continue;
						}
					}

					MacBasedComputerToken ctok = new MacBasedComputerToken();
					try {
						ctok.mac = e.getHardwareAddress();
					} catch (SocketException e1) {
						continue;
					}
					if (ctok.mac != null && ctok.mac.length == 6) {
						ctok.name = e.getDisplayName();
						rv.add(ctok);
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// A failed enumeration yields an empty list, so only the no-card code can then verify.
			rv.clear();
		}
		return rv;
	}

	public static String newLicenseToken() {
		Vector<MacBasedComputerToken> macs = getMacs(true);
		if (macs.size() > 0) {
			// Index is floor(size × random), always within 0..size-1; three interfaces and 0.7
			// give index 2.
			return macs.get((int) (macs.size() * Math.random())).getCode();
		}

		return noCardToken.getCode();
	}

	public static boolean verifyLicenseToken(String s) {
		Vector<MacBasedComputerToken> macs = getMacs(false);
		for (MacBasedComputerToken t : macs) {
			if (t.getCode().equals(s)) {
				return true;
			}
		}

		if (s.equals(noCardToken.getCode())) {
			return true;
		}

		return false;
	}

	public String getCode() {
		// A hash of 0x1A2B3C4D gives "1A2B-3C4D".
		String r = String.format("%X", hashCode());
		return r.substring(0, 4) + "-" + r.substring(4);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(mac);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MacBasedComputerToken)) {
			return false;
		}
		MacBasedComputerToken other = (MacBasedComputerToken) obj;
		if (!Arrays.equals(mac, other.mac)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
}
