package com.elbeno.xbrl.adins.eba;

import com.elbeno.xbrl.adins.eba.EBAProcessor.FilingSerializationMode;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.table.definition.XBRLTable;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * What is known about one filing indicator code: the tables labelled with the code, the filing
 * indicator fact of the instance (if any) and the mode it sets. Until a fact includes the code,
 * the mode is EXCLUDE, so its tables are not selected.
 */
public class FilingIndicatorsInfo {

	private String code;
	private XBRLFactItem fact = null;
	private FilingSerializationMode mode = FilingSerializationMode.EXCLUDE;
	private final Collection<XBRLTable> tables = new LinkedHashSet<>();

	public FilingIndicatorsInfo(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the filing indicator fact for this code, or null
	 */
	public XBRLFactItem getFact() {
		return fact;
	}

	public void setFact(XBRLFactItem fact) {
		this.fact = fact;
	}

	public FilingSerializationMode getMode() {
		return mode;
	}

	public void setMode(FilingSerializationMode mode) {
		this.mode = mode;
	}

	/**
	 * @return the tables labelled with this code; the collection can be changed
	 */
	public Collection<XBRLTable> getTables() {
		return tables;
	}

	/**
	 * Adds a table labelled with this code (once)
	 */
	public void addTable(XBRLTable table) {
		tables.add(table);
	}
}
