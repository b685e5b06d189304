package com.elbeno.xbrl.pojo.etl;

import com.elbeno.xbrl.pojo.QName;

import java.io.Serializable;

/**
 * An explicit dimension and the member an extracted fact must carry for it. Identity is the
 * dimension plus the member; the id takes no part in equals or hashCode.
 */
public class ExtractionDims implements Serializable {

	private static final long serialVersionUID = -1409786322160546683L;

	private Long id;

	private QName dimension;

	private QName member;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public QName getDimension() {
		return dimension;
	}

	public void setDimension(QName dimension) {
		this.dimension = dimension;
	}

	public QName getMember() {
		return member;
	}

	public void setMember(QName member) {
		this.member = member;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((member == null) ? 0 : member.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExtractionDims)) {
			return false;
		}
		ExtractionDims other = (ExtractionDims) obj;
		if (dimension == null) {
			if (other.getDimension() != null) {
				return false;
			}
		} else if (!dimension.equals(other.getDimension())) {
			return false;
		}
		if (member == null) {
			if (other.getMember() != null) {
				return false;
			}
		} else if (!member.equals(other.getMember())) {
			return false;
		}
		return true;
	}

}
