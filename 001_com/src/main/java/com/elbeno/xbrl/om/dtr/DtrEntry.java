/*
 * Builds one Design Types Registry entry from a type element of the registry document, reading
 * each field from a child element in the DTR namespace. Requirement and definition texts are
 * gathered per language, with the language taken from the element or its nearest ancestor. Entries
 * compare and hash by type name alone, which matches how the registry keys them.
 */
package com.elbeno.xbrl.om.dtr;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class DtrEntry {

	private QName typeName;
	private DtrRegistry.Status status;
	private Date versionDate;
	private URI authoritativeHref;
	/**
	 * Maps a language code to its trimmed requirement text. LinkedHashMap keeps the order in which
	 * each language first appeared.
	 */
	private LinkedHashMap<String, String> requirementByLang;
	private LinkedHashMap<String, String> definitionByLang;
	private String xbrlVersion;
	private Date minimumEditionDate;

	public DtrEntry(XdmNode nodeEntry) {
		super();
		this.requirementByLang = new LinkedHashMap<>();
		this.definitionByLang = new LinkedHashMap<>();
		// Each single-valued field takes the first matching child and trims its text. The
		// namespace and the local name together form the type name key.
		String typeNamespace = nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "typeNamespace")).next().getStringValue().trim();
		String typeModel = nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "typeName")).next().getStringValue().trim();
		this.typeName = new QName(typeNamespace, typeModel);
		// An unrecognised status string gives a null status rather than an error.
		this.status = DtrRegistry.Status.parse(nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "status")).next().getStringValue().trim());
		this.versionDate = TimeUtils.parseIso8601Date(
				nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "versionDate"))
						.next().getStringValue().trim());
		this.authoritativeHref = URI.create(nodeEntry
				.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "authoritativeHref")).next()
				.getStringValue().trim());
		XdmSequenceIterator iterator7 = nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "requirement"));
		while (iterator7.hasNext()) {
			XdmNode nd = (XdmNode) iterator7.next();
			// Elements with no language anywhere up the tree are filed under en. When two elements
			// share a language, the later text is kept, since put replaces the value.
			String lang = getLang(nd);
			if (lang == null) {
				lang = "en"; //$NON-NLS-1$
			}
			requirementByLang.put(lang, nd.getStringValue().trim());
		}
		XdmSequenceIterator iterator8 = nodeEntry.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "definition"));
		while (iterator8.hasNext()) {
			XdmNode nd = (XdmNode) iterator8.next();
			String lang = getLang(nd);
			if (lang == null) {
				lang = "en"; //$NON-NLS-1$
			}
			definitionByLang.put(lang, nd.getStringValue().trim());
		}
		this.xbrlVersion = nodeEntry
				.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "versionOfXBRL")).next()
				.getStringValue().trim();
		// Any runtime failure while reading or parsing the minimum edition date, such as a
		// malformed date, leaves the field null and lets construction finish.
		try {
		this.minimumEditionDate = TimeUtils.parseIso8601Date(
				nodeEntry
						.axisIterator(Axis.CHILD,
								new net.sf.saxon.s9api.QName(DtrRegistry.DTR_NS, "minimumEditionDate"))
						.next().getStringValue().trim());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks from the node up through its parents and returns the first value of the language
	 * attribute it finds. Returns null once the walk passes the root.
	 */
	private String getLang(XdmNode nd) {
		if (nd == null) {
			return null;
		}
		String ret = nd.getAttributeValue(XMLTools.saxonQName(XMLFragment.langQName));
		if (ret == null) {
			return getLang(nd.getParent());
		} else {
			return ret;
		}
	}

	public QName getTypeName() {
		return typeName;
	}

	public URI getAuthoritativeHref() {
		return authoritativeHref;
	}

	public DtrRegistry.Status getStatus() {
		return status;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	public Date getMinimumEditionDate() {
		return minimumEditionDate;
	}

	/**
	 * Returns the entry's own map, so changes a caller makes are seen by the entry.
	 */
	@SuppressWarnings("static-method")
	public Map<String, String> getDefinition() {
		return definitionByLang;
	}

	/**
	 * Returns the entry's own requirement map, with every language in it.
	 */
	@SuppressWarnings("static-method")
	public Map<String, String> getRequirement(String lang) {
		return requirementByLang;
	}

	public String getXbrlVersion() {
		return xbrlVersion;
	}

	/**
	 * Hashes only the type name, to agree with equals, so two entries with the same namespace and
	 * local name are interchangeable as keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DtrEntry other = (DtrEntry) obj;
		if (typeName == null) {
			if (other.typeName != null)
				return false;
		} else if (!typeName.equals(other.typeName))
			return false;
		return true;
	}
}
