/*
 * Reports an element used in an instance that has a non en-US label but no en-US standard label,
 * under code 61003.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

/**
 * Extends XBRLValidationException directly instead of EFMValidationException.
 */
public class EFMMissinLabelForENUSLang extends XBRLValidationException {

	private static final long serialVersionUID = -153802337046439829L;

	public EFMMissinLabelForENUSLang(XMLFragment o) {
		super(61003, "Element "+o.toString()+" lacks an english standard label. EFM rule"
				+" 6.10.3 states that if an element used in an instance is assigned a label"
				+" in the DTS whose xml:lang attribute is not “en-US”, then the DTS must also"
				+" contain a link:label for the same element and all other attributes with an"
				+" xml:lang attribute equal to “en-US”.");
	}

}
