/*
 * Acts as a data source that supplies nothing: every query returns zero, null, false, true or a
 * fixed default, and every lifecycle call does nothing. The mapping engine can therefore run its
 * usual sequence of calls on fields whose content is produced elsewhere, and getSourceReference
 * reports such values as internally generated. No configuration, input file or tuple source is
 * required, so setConfigFile, init and save have nothing to handle.
 */
package com.elbeno.xbrl.mapper.source;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * Utility driver that makes it possible to assign xml fields with data that will be generated
 * by the mapping agent.
 */
public class VoidDataSource implements XBRLDataSource {

	@Override
	public void endOfDocument(XBRLInstance aInstance) {
	}

	@Override
	public void endOfFact(String aMapIdentifier, QName aName) {
	}

	@Override
	public XBRLContext getContext(String aMapIdentifier, int aIndex, XBRLContext aContext) {
		// Returns null instead of handing back the proposed context as CSVDataSource does.
		return null;
	}

	@Override
	public Object getFootnote(String aMapIdentifier, int aIndex, XBRLFact aFact) {
		return null;
	}

	@Override
	public String getFootnoteLang(String aMapIdentifier, int aIndex, XBRLFact aFact, Object aFootnote) {
		return null;
	}

	@Override
	public int getNumberOfValues(String aMapIdentifier, MapperFact aFact) {
		// Zero values, so no index is ever valid for getValue.
		return 0;
	}

	@Override
	public AtomicValue getValue(String aMapIdentifier, int aIndex, XBRLContext aContext, SimpleType aType) {
		// Null for every identifier and index.
		return null;
	}

	@Override
	public boolean isNil(String aMapIdentifier, int aIndex, XMLElementDefinition aElementDefinition) {
		return false;
	}

	@Override
	public void startOfDocument(XBRLInstance aInstance, Object[] aInput, DTSLoadingBarInterface bar) throws MapException {
	}

	@Override
	public void startOfFact(String aMapIdentifier, QName aName) {
	}

	@Override
	public void init() throws MapConfigurationFileException {
	}

	@Override
	public void setConfigFile(URI aConfigFileName) {
	}

	@Override
	public XBRLNumber.ExactitudeMode getFormat(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		// Same default as CSVDataSource before configuration: decimals, paired with INF from
		// getFormatValue.
		return XBRLNumber.ExactitudeMode.DECIMALS;
	}

	@Override
	public String getFormatValue(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		return "INF";
	}

	@Override
	public XBRLUnit getUnit(String aMapIdentifier, int aIndex, XBRLContext aContext, XBRLUnit aUnit) {
		// The proposed unit is passed through unchanged.
		return aUnit;
	}

	@Override
	public URI getConfigFile() {
		return null;
	}

	@Override
	public Object getSampleData(Object aDataPointer) throws MapException {
		// No sample data exists for this source, whatever pointer is given.
		return null;
	}

	@Override
	public void createConfigFileContent() {
	}

	@Override
	public boolean isConfigfileRequired() {
		// No configuration file is needed, which is why init and setConfigFile can do nothing.
		return false;
	}

	@Override
	public void save(MapperFileSaveInterface aMapperFileSaver) {
	}

	@Override
	public boolean isInputFileRequired() {
		return false;
	}

	@Override
	public boolean isTupleSourceRequired() {
		return false;
	}

	@Override
	public String getSourceReference(String aMapIdentifier, int aIndex, XBRLContext aContext, SimpleType aType) {
		// Fixed text shown as the origin of every value from this source.
		return "Internally generated data";
	}

	@Override
	public boolean verifyRule(MapperSection aSection) {
		return true;
	}

	@Override
	public Object[] getMapIdentifierReferences(String aMapIdentifier) {
		// Null rather than an empty array, unlike CSVDataSource.
		return null;
	}

	@Override
	public void setContainer(DTSContainer aContainer) {
	}
	
}
