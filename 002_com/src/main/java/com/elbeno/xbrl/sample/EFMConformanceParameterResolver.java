/*
 * Stores named parameters with their XML Schema type and string value, and converts each to a
 * String or Boolean when it is looked up. The cikList and cikNameList parameters are not stored
 * under their own names. Each is split into a list, and once both lists exist they are paired by
 * position and stored as string parameters keyed by CIK. While useDefaults is set, lookups fall
 * back to fixed values for a few names, and clear resets the state for the next run.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.adins.efm.EFMParameterResolver;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

class EFMConformanceParameterResolver implements EFMParameterResolver {

	static class ClsTypeAndValue {
		QName pType;
		String pValue;
		XdmNode sourceNode;

		/**
		 * Only xs:string and xs:boolean are converted; Boolean.parseBoolean returns true only for
		 * "true" in any case, so "1" yields false.
		 */
		public Object getParameterValue() {
			if (new QName("http://www.w3.org/2001/XMLSchema", "string").equals(this.pType)) {
				return this.pValue;
			}
			if (new QName("http://www.w3.org/2001/XMLSchema", "boolean").equals(this.pType)) {
				return Boolean.parseBoolean(this.pValue);
			}
			throw new UnsupportedOperationException("Parameter conversion to " + this.pType.getLocalPart() + " not implemented.");
		}
	}
	Hashtable<String, ClsTypeAndValue> database = new Hashtable<String, ClsTypeAndValue>();
	private boolean useDefaults = true;
	private String defaultTestCaseName = null;
	private boolean bCikListAdded = false;
	private boolean bCikNameListAdded = false;
	private Vector<String> vCIKs = null;
	private Vector<String> vNAMEs = null;

	public void setDefaultTestCaseName(final String pValue) {
		this.defaultTestCaseName = pValue;
	}

	public void addParameter(final String pName, final QName pType, final String pValue, final XdmNode nodeParam) {
		final ClsTypeAndValue value = new ClsTypeAndValue();
		// Special treatment in case when we have cikList and cikNameList vars. We need to merge those two.
		if ("cikNameList".equals(pName)) {
			this.addCikNameList(pValue);
			return;
		}
		if ("cikList".equals(pName)) {
			this.addCikList(pValue);
			return;
		}
		value.pType = pType;
		value.pValue = pValue;
		value.sourceNode = nodeParam;
		this.database.put(pName, value);
	}

	private void addCikList(final String pValue) {
		// Tokens are trimmed, and StringTokenizer skips empty tokens between adjacent commas, so
		// "1,,2 " gives [1, 2].
		final StringTokenizer st = new StringTokenizer(pValue, ",");

		this.vCIKs = new Vector<String>(st.countTokens());
		while (st.hasMoreTokens()) {
			this.vCIKs.add(st.nextToken().trim());
		}

		this.bCikListAdded = true;
		this.processCiks();
	}

	private void addCikNameList(final String pValue) {
		this.vNAMEs = new Vector<String>();
		// The pipes in the split pattern are escaped so the whole separator is matched literally,
		// and each piece is trimmed.
		for (final String val : pValue.split("\\|Edgar\\|")) {
			this.vNAMEs.add(val.trim());
		}

		this.bCikNameListAdded = true;
		this.processCiks();
	}

	private void processCiks() {
		// Pairing waits until both lists exist, so the two parameters may arrive in either order.
		// It stops at the shorter list: three CIKs and two names store two entries.
		if (this.bCikListAdded && this.bCikNameListAdded) {
			final Iterator<String> iterNames = this.vNAMEs.iterator();
			final Iterator<String> iterCIK = this.vCIKs.iterator();
			while (iterNames.hasNext() && iterCIK.hasNext()) {
				final String name = iterNames.next();
				final String cik = iterCIK.next();
				final ClsTypeAndValue value = new ClsTypeAndValue();
				value.pType = new QName("http://www.w3.org/2001/XMLSchema", "string");
				value.pValue = name;
				this.database.put(cik, value);
			}
		}
	}

	public Object getParameterValue(final String pName) {
		final ClsTypeAndValue c = this.database.get(pName);
		if (c != null) {
			return c.getParameterValue();
		}
		// Defaults apply only when nothing is stored under the name. The default CIK value is
		// itself a default key that returns defaultTestCaseName, mirroring how processCiks keys
		// names by CIK.
		if (this.useDefaults) {
			if ("submissionType".equals(pName)) {
				return "8-K";
			}
			if ("CIK".equals(pName)) {
				return "9876543210";
			}
			if ("9876543210".equals(pName)) {
				return this.defaultTestCaseName;
			}
			if ("forceUtrValidation".equals(pName)) {
				return Boolean.valueOf(false);
			}
		}
		return null;
	}

	public boolean isDefaultParameterValue(final String pName, final Object pValue) {
		// Compares against the full lookup, stored values included, not only the built-in
		// defaults; a null lookup matches only a null value.
		final Object oToCompare = this.getParameterValue(pName);
		if (oToCompare == null) {
			return pValue == null;
		}
		return oToCompare.equals(pValue);
	}

	public void clear() {
		this.database.clear();
		this.defaultTestCaseName = null;
		this.bCikListAdded = false;
		this.bCikNameListAdded = false;
		if (this.vCIKs != null) {
			this.vCIKs.clear();
		}
		this.vCIKs = null;
		if (this.vNAMEs != null) {
			this.vNAMEs.clear();
		}
		this.vNAMEs = null;
	}

}
