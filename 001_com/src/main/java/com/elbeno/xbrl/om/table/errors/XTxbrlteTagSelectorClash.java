package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Tag Selectors 
 * 
 * All tagName attributes on a tag selector element must be unique. 
 * 
 */
public class XTxbrlteTagSelectorClash extends XTValidationException {

	private static final long serialVersionUID = 895700052702047890L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param name
	 * @param file
	 * @param line
	 */
	public XTxbrlteTagSelectorClash(int version, String name, String file, String line) {
		// The template receives name, file and line in that order, so its placeholders must be
		// kept in the same order.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tagSelectorClash", "xbrlte"),
				String.format(Messages.getString("XTxbrlteTagSelectorClash"), name, file, line));
	}

}
