/*
 * Builds the EFM 60717 error for an element whose id does not follow the prefix, underscore, name
 * form. The message quotes both the element's name and its id attribute.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

public class EFMInvalidConceptId extends EFMValidationException {

	private static final long serialVersionUID = -5438528395030286612L;

	public EFMInvalidConceptId(XMLElementDefinition element) {
		super(
				60717,
				"Invalid id on a concept definition. The concept name is '"
						+ element.getName()
						+ "' the id attribute is '"
						+ element.getId()
						+ "'. EFM Rule 6.7.17 states that the id attribute of an xsd:element must consist of "
						+ "the Recommended Namespace Prefix of the element namespace, followed by one "
						+ "underscore, followed only by its name attribute.");
	}
}
