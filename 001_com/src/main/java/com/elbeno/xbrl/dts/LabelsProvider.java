package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

/**
 * Gives the labels of the concepts and resources of one DTS (implemented by LabelsProviderBasic,
 * handed out by LabelsProviderInstance).
 */
public interface LabelsProvider {

	/**
	 * Sets the DTS the labels are read from (null leaves the provider empty).
	 */
	public void setDTS(DTSContainer dts);

	/**
	 * Label of the concept with this name, or the name itself when the concept has no label.
	 */
	public Object getLabel(QName concept);

	/**
	 * Label of the concept in the default label role, or its QName as text.
	 */
	public String getLabel(XMLElementDefinition concept);

	/**
	 * Label of the concept in the given label role.
	 */
	public String getLabel(XMLElementDefinition concept, XBRLRoleType role);

	/**
	 * Label of a resource (for example an assertion or a table).
	 */
	public String getLabel(XBRLResource resource);
}
