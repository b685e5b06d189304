package com.elbeno.xbrl.util;

import java.util.StringTokenizer;

/**
 * Holds up to four numeric parts. Positions that were never given stay 0.
 */
public class VersionWithDots implements Comparable<VersionWithDots> {

	private int[] versionNumbers = new int[4];
	private int dots = 0;

	public VersionWithDots(int versionnumber) {
		this(versionnumber, 0);
		// The chained constructor has already set dots, so this assignment must stay after the
		// this(...) call to take effect.
		dots = 1;
	}

	public VersionWithDots(int versionnumber1, int versionnumber2) {
		this(versionnumber1, versionnumber2, 0);
		dots = 2;
	}

	public VersionWithDots(int versionnumber1, int versionnumber2, int versionnumber3) {
		this(versionnumber1, versionnumber2, versionnumber3, 0);
		dots = 3;
	}

	public VersionWithDots(int versionnumber1, int versionnumber2, int versionnumber3, int versionnumber4) {
		versionNumbers[0] = versionnumber1;
		versionNumbers[1] = versionnumber2;
		versionNumbers[2] = versionnumber3;
		versionNumbers[3] = versionnumber4;
		dots = 4;
	}

	public VersionWithDots(String versionInText) {
		int i = 0;
		StringTokenizer st = new StringTokenizer(versionInText, ".");
		while (st.hasMoreTokens()) {
			// StringTokenizer skips empty parts, so "1..2" yields two numbers. A fifth part
			// overflows the array, and a non-numeric or out-of-int-range part throws
			// NumberFormatException.
			versionNumbers[i] = Integer.parseInt(st.nextToken());
			i++;
		}
		// dots becomes the count of parsed parts: "1.2.3" gives 3, and an empty string gives 0.
		dots = i;
		while (i < 4) {
			versionNumbers[i] = 0;
			i++;
		}
	}

	public static boolean isVersionString(String version) {
		// Accepts the empty string and at most four parts. The first part may be empty, as in
		// ".5".
		String pattern = "\\d*(\\.\\d+){0,3}";
		return version.matches(pattern);
	}

	public static boolean checkDifferentVersions(Object oldvalue, Object newvalue) {
		// Two version strings only count as different if the new one is newer;
		// other values are compared as text.
		boolean isVersion1 = false;
		String testForVersion = oldvalue.toString();
		try {
			if (isVersionString(testForVersion)) {
				oldvalue = new VersionWithDots(testForVersion);
				isVersion1 = true;
			}
		} catch (Exception e) {
			// Unparsable version numbers fall back to a text comparison
			XMLTools.noopExceptionIgnored(e);
		}

		boolean isVersion2 = false;
		String testForNewVersion = newvalue.toString();
		try {
			if (isVersionString(testForNewVersion)) {
				newvalue = new VersionWithDots(testForNewVersion);
				isVersion2 = true;
			}
		} catch (Exception e) {
			// Unparsable version numbers fall back to a text comparison
			XMLTools.noopExceptionIgnored(e);
		}

		if (!isVersion1 || !isVersion2) {
			return !testForVersion.equals(testForNewVersion);
		} else {
			VersionWithDots vwd1 = (VersionWithDots) oldvalue;
			VersionWithDots vwd2 = (VersionWithDots) newvalue;
			int comp = vwd1.compareTo(vwd2);
			// A new version that is older or equal counts as unchanged.
			return (comp < 0);
		}
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < dots; i++) {
			if (i > 0)
				b.append('.');
			b.append(versionNumbers[i]);
		}

		return b.toString();
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj instanceof VersionWithDots) {
			VersionWithDots vwd = (VersionWithDots) obj;
			if (dots != vwd.dots)
				return false;
			for (int i = 0; i < dots; i++) {
				if (this.versionNumbers[i] != vwd.versionNumbers[i])
					return false;
			}
			return true;
		}
		// Any other object is compared through its text when that text reads as a version, e.g.
		// the String "1.2".
		String v = obj.toString();
		if (isVersionString(v)) {
			VersionWithDots vwd = new VersionWithDots(v);
			return this.equals(vwd);
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dots;
		// Adds all four slots, and unused ones are 0, so equal objects hash alike. 1.2 and 2.1
		// also collide.
		result = prime * result + versionNumbers[0] + versionNumbers[1] + versionNumbers[2] + versionNumbers[3];
		return result;
	}

	public int compareTo(VersionWithDots o) {
		int dotsInCommon = Math.min(dots, o.dots);

		// Parts compare as numbers, so 1.10 is greater than 1.9.
		for (int i = 0; i < dotsInCommon; i++) {
			if (this.versionNumbers[i] > o.versionNumbers[i])
				return 1;
			if (this.versionNumbers[i] < o.versionNumbers[i])
				return -1;
		}
		// So far all common version numbers agreed.
		// Check if this or o have more version numbers in text
		if (dots > o.dots) {
			// if any of these has a value
			// eg 1.2.3.4 > 1.2.3, but 1.2.1.0 == 1.2.1
			for (int i = o.dots; i < dots; i++) {
				if (this.versionNumbers[i] > 0)
					return 1;
			}
		} else {
			if (o.dots > dots) {
				// Same as above with changed roles.
				for (int i = dots; i < o.dots; i++) {
					if (o.versionNumbers[i] > 0)
						return -1;
				}
			}
		}
		// So far the objects always agreed if versions were at the same position
		// but maybe one has more positions. Both are the same, if neither has a value
		// for the position or the other has a 0 for the position.
		return 0;
	}

}
