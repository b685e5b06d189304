package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.util.TextTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A unit: numerator and denominator measures. md5 is kept in step with the measures by the
 * setters and is the key the database accessor looks units up by.
 */
public class XBRLUnit implements Serializable, HasId {

	private static final long serialVersionUID = -8412270652011567731L;

	private Long id;

	private Collection<QName> numerator;

	private Collection<QName> denominator;

	private String md5;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Collection<QName> getNumerator() {
		return numerator;
	}

	public void setNumerator(Collection<QName> numerator) {
		this.numerator = numerator;
		this.md5 = prepareMd5(this.numerator, this.denominator);
	}

	public Collection<QName> getDenominator() {
		return denominator;
	}

	public void setDenominator(Collection<QName> denominator) {
		this.denominator = denominator;
		this.md5 = prepareMd5(this.numerator, this.denominator);
	}

	public String getMd5() {
		return md5;
	}

	@SuppressWarnings("unused")
	private void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * MD5 of the measures as {namespace}name, sorted within numerator and within denominator, so
	 * the order of the measures does not matter. Null when both are empty: then there is nothing
	 * to look up.
	 */
	public static String prepareMd5(Collection<QName> numerator, Collection<QName> denominator) {
		if ((numerator == null || numerator.isEmpty()) && (denominator == null || denominator.isEmpty())) {
			return null;
		}
		return TextTools.md5(measures(numerator) + "/" + measures(denominator));
	}

	private static String measures(Collection<QName> qnames) {
		List<String> list = new ArrayList<String>();
		if (qnames != null) {
			for (QName q : qnames) {
				String ns = (q.getNamespace() == null || q.getNamespace().getNamespace() == null) ? "" : q.getNamespace().getNamespace();
				list.add("{" + ns + "}" + q.getName());
			}
		}
		Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append('*');
			}
			sb.append(s);
		}
		return sb.toString();
	}

}
