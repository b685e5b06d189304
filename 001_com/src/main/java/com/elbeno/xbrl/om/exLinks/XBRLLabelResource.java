package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionLabelResourceLangMising;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import net.sf.saxon.value.StringValue;

/**
 * A label resource inside an extended link. The only rule validate enforces is that a language is
 * present.
 */
public class XBRLLabelResource extends XBRLResource {


	private static final long serialVersionUID = -909046087631900626L;

	/* Generic container constructor */
	private XBRLLabelResource(DTSContainer container) {
		super(container);
	}

	/**
	 * This API is for serialization purposes only. It uses the fragment passed as parameter to produce an API of 
	 * an XBRLLabelResource.
	 * @param link The XBRLLabelLink link containing this label resource
	 * @param fragment The fragment of DOM to use to extract the data for this object
	 */
	public XBRLLabelResource(XBRLExtendedLink link, XMLFragment fragment) {
		super(link, fragment);
		replace(fragment);
	}

	/**
	 * Clone constructor.
	 * @param lres label resource to clone
	 */
	public XBRLLabelResource(XBRLResource lres) {
		super(lres);
	}

	/**
	 * Programmatic construction constructor. It uses a series of parameters to create a new label resource from scratch,
	 * taking into account the required elements and the parent link to relate with.
	 * @param link The XBRLLabelLink to relate this label resource with.
	 * @param lang The language in which the label is going to be
	 * @param labelText The label text associate with the label element
	 * @param role The role that may need to be associated, can be null if the label in question does not represent an element
	 * @param setParent if true the new label resource is added as a child element to the XBRLlabelLink
	 */
	public XBRLLabelResource(XBRLExtendedLink link, String lang, String labelText, XBRLRoleType role, boolean setParent) {
		super(link, LabelLinkbase.lbResource, false);
		XBRLLabelResource newLabelResource = this;
		// The role is optional and is skipped when null. The link is recorded as the parent only
		// when setParent is true; otherwise the caller must attach the resource.
		newLabelResource.setLang(lang);
		if(role != null) newLabelResource.setRoleType(role);
		newLabelResource.setValue(new StringValue(labelText));
		if(setParent){
			newLabelResource.setRawParentXBRL(link);
		}
	}

	public void validate() throws XBRLValidationException
	{
		// A missing lang is the only check; the text and role are not validated.
		if(getLang() == null)
			throw new XBRLValidationExceptionLabelResourceLangMising(this);
	}

	@Override
	public String getFriendlyName()
	{
		// The label is identified by its XPointer shorthand when available, falling back to the
		// XPath2 scheme.
		String friendlySchemeName = this.getXPointerShorthandScheme(); 
		if(friendlySchemeName == null)
			friendlySchemeName = this.getXPointerXPath2Scheme();

		String text = this.getStringValue();
		return String.format(Messages.getString("XBRLLabelResource.0"), friendlySchemeName, text); //$NON-NLS-1$
	}
	
	
	@Override
	public String getFriendlyName(int renderingOptions, LabelsProvider labelsProvider){
		// option bit 4 renders the plain label text
		if((renderingOptions & 4) == 4){
			return this.getStringValue();
		}
		return super.getFriendlyName(renderingOptions, labelsProvider);
	}

}
