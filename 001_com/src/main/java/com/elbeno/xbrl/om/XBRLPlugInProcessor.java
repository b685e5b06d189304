package com.elbeno.xbrl.om;

import com.elbeno.xbrl.dts.HasDTSContainer;

import java.util.Properties;

/**
 * A validator bound to a DTS and produced by XBRLProcessorFactory.create. Callers invoke clear
 * when done so it can be garbage collected.
 */
public interface XBRLPlugInProcessor extends HasDTSContainer
{
	/**
	 * This method validate the document based on the DTS
	 * where the processor was created.
	 * 
	 * @return XBRLValidationReport
	 */
	public XBRLValidationReport validate();
	
	/**
	 * This method validate the document based on the DTS
	 * where the processor was created. 
	 * 
	 * @param doc XBRLDocument containing the XML instance
	 * @return XBRLValidationReport
	 */
	public XBRLValidationReport validate(XBRLDocument doc);
	
	/**
	 * This method return the processor's name
	 * 
	 * @return String
	 */
	public String getName();
	
	/**
	 * This method return the processor's description
	 * 
	 * @return String
	 */
	public String getDescription();
	
	/**
	 * This method configure the plugin
	 * 
	 * @param parameters Properties
	 */
	public void configure(Properties parameters);
	
	/**
	 * 
	 * @return boolean (for example don't show in lists)
	 */
	public boolean isHidden();

	/**
	 * clears the plug-in so it can be garbage collected
	 * 
	 * @throws Throwable
	 */
	public void clear() throws Throwable;
	
}
