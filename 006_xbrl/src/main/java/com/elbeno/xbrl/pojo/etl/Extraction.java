package com.elbeno.xbrl.pojo.etl;

import com.elbeno.xbrl.pojo.XBRLConcept;

import java.io.Serializable;
import java.util.Set;

/**
 * One extraction: the facts of a concept go to column colname of table tname, optionally only
 * those carrying the explicit dimension members in extractiondims. dataType: 0 text, 8 numeric,
 * 1024 fact id.
 */
public class Extraction implements Serializable {

	private static final long serialVersionUID = -4466021367384532154L;

	private Long id;

	private String tname;

	private String colname;

	private XBRLConcept conceptID;

	private Integer dataType;

	private Set<ExtractionDims> extractiondims;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public XBRLConcept getConceptID() {
		return conceptID;
	}

	public void setConceptID(XBRLConcept conceptID) {
		this.conceptID = conceptID;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public Set<ExtractionDims> getExtractiondims() {
		return extractiondims;
	}

	public void setExtractiondims(Set<ExtractionDims> extractiondims) {
		this.extractiondims = extractiondims;
	}

}
