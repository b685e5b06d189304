package com.elbeno.xbrl.dts;

import javax.xml.namespace.QName;

/**
 * Adds setters for the default unit, plus switches for converting units and scaling values.
 */
public interface DefaultUnitEditorInterface extends DefaultUnitProviderInterface {

	public void setDefaultUnit(QName unitName);
	
	/**
	 * If set to true, will convert all units as possible rather than use only the default unit
	 */
	public boolean isConvertUnits();
	public void setConvertUnits(boolean yes);

	/**
	 * 
	 * @return true if default scale should be applied
	 */
	public boolean isScaleValues();
	
	public ScaleValue getScaleValues();
	
	public void setScaleValues(ScaleValue scaleValue);
}
