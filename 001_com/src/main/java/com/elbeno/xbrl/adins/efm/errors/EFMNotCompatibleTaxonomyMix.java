package com.elbeno.xbrl.adins.efm.errors;

/**
 * EFM Rule 6.22.3 The DTS contains mixed taxonomies that are not
 * supposed to be mixed.
 */
public class EFMNotCompatibleTaxonomyMix extends EFMValidationException {

	private static final long serialVersionUID = 1618625383011861846L;

	/**
	 * Code 62203 encodes rule 6.22.3. Both namespaces are quoted so empty values stay visible in
	 * the message.
	 */
	public EFMNotCompatibleTaxonomyMix(String namespace1, String namespace2) {
		super(62203, "The DTS includes two taxonomies that are not compatible according to EFM rules "
				+"in sedtion 6.22 Supported Versions of XBRL Standard Taxonomies. The namespaces "
				+"for the two taxonomies are '"+namespace1+"' and '"+namespace2+"'. Please select "
				+"just one of those taxonomies.");
	}

}
