package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

/**
 * Static lookups of role URIs in the fixed lists of the support classes. Matching is by exact,
 * case-sensitive string equality.
 */
public class RoleChecker {
	private RoleChecker() {
		// Not instantiable
	}

	/**
	 * Linkbase is a negated linkbase
	 * 
	 * @return
	 */
	static public boolean isNegated(XBRLRoleType roleType) {
		// A null role type is never negated, total or net.
		if (roleType == null) {
			return false;
		}
		return isNegated(roleType.getRoleAndArcroleURI());
	}

	/**
	 * Linkbase is a total linkbase
	 * 
	 * @return
	 */
	static public boolean isTotal(XBRLRoleType roleType) {
		if (roleType == null) {
			return false;
		}
		return isTotal(roleType.getRoleAndArcroleURI());
	}

	/**
	 * Linkbase is a net linkbase
	 * 
	 * @return
	 */
	static public boolean isNet(XBRLRoleType roleType) {
		if (roleType == null) {
			return false;
		}
		return isNet(roleType.getRoleAndArcroleURI());
	}

	/**
	 * Linkbase is a negated linkbase
	 * 
	 * @return
	 */
	static public boolean isNegated(String sRoleURI) {
		// Linear scan. The first equal entry returns true.
		for (String s : NegatedSupport.negatedRoleURIS) {
			if (s.equals(sRoleURI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linkbase is a total linkbase
	 * 
	 * @return
	 */
	static public boolean isTotal(String sRoleURI) {
		for (String s : TotalSupport.totalRoleURIS) {
			if (s.equals(sRoleURI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linkbase is a net linkbase
	 * 
	 * @return
	 */
	static public boolean isNet(String sRoleURI) {
		for (String s : NetSupport.netRoleURIS) {
			if (s.equals(sRoleURI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * BOP and EOP have no XBRLRoleType overload, so callers pass the URI directly.
	 */
	public static boolean isBOP(String sRoleURI) {
		for (String s : BOPSupport.bopRoleURIS) {
			if (s.equals(sRoleURI)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEOP(String sRoleURI) {
		for (String s : EOPSupport.eopRoleURIS) {
			if (s.equals(sRoleURI)) {
				return true;
			}
		}
		return false;
	}

}
