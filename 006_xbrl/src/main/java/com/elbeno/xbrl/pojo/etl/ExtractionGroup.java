package com.elbeno.xbrl.pojo.etl;

import java.io.Serializable;
import java.util.List;

/**
 * A named, ordered group of extractions; the extraction engine builds one database view per
 * group, named after it.
 */
public class ExtractionGroup implements Serializable {

	private static final long serialVersionUID = 2253071496513305742L;

	private Long id;

	private String groupName;

	private List<Extraction> extractions;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<Extraction> getExtractions() {
		return extractions;
	}

	public void setExtractions(List<Extraction> extractions) {
		this.extractions = extractions;
	}

}
