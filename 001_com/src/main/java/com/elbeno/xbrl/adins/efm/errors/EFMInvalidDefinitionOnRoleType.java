package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

/**
 * EFM Rule 6.7.12<br/>
 * The content of a link:definition child of a link:roleType in an entry point must have 
 * nonempty text with the following pattern: 
 * <pre>[0-9]+ - {Statement|Disclosure|Schedule|Document} - .*[^\s]</pre>
 * The first [0-9]+ specifies the sort position of the links in the role in the 
 * human-readable report. The phrase {Statement|Disclosure|Schedule|Document}
 * is the document type, and the phrase .*[^\s] is the human-readable description 
 * of the links in the role.
 *
 */
public class EFMInvalidDefinitionOnRoleType extends EFMValidationException {

	private static final long serialVersionUID = 5360412963878726321L;

	public EFMInvalidDefinitionOnRoleType(XBRLRoleType roletype) {
		// Example: "100 - Statement - Balance Sheet" matches the pattern; the leading number sets
		// the sort position.
		super(
				60712,
				"The definition for role "+roletype.getRoleAndArcroleURI()+" is not valid. The indicated definition is '"
						+ (roletype.getDefinition() == null ? "nothing" : roletype.getDefinition())
						+ "' and the definition must match the following regular expression: [0-9]+ \\- "
						+ "{Statement|Disclosure|Schedule|Document} \\-.*[^\\s]. EFM rule 6.7.12 says that a link:roleType "
						+ "element must contain a link:definition child element whose content will communicate the title of "
						+ "the financial statement section, the level of facts in the instance that a presentation relationship "
						+ "in the base set of that role would display, and sort alphanumerically into the order that statements "
						+ "and footnotes appear in the official HTML/ASCII document.");
	}

}
