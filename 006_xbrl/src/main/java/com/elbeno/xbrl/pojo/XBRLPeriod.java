package com.elbeno.xbrl.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * A context period: forever, an instant, or a start and end date. Identity is the four values;
 * the id takes no part in equals or hashCode.
 */
public class XBRLPeriod implements Serializable, HasId {

	private static final long serialVersionUID = 6325089927004716372L;

	private Long id;

	private boolean forever;

	private Date start;

	private Date end;

	private Date instant;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isForever() {
		return forever;
	}

	public void setForever(boolean forever) {
		this.forever = forever;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getInstant() {
		return instant;
	}

	public void setInstant(Date instant) {
		this.instant = instant;
	}

	/**
	 * Dates are compared by their time value, so a java.sql.Timestamp read back from the database
	 * matches the java.util.Date it was stored from.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (forever ? 1231 : 1237);
		result = prime * result + ((start == null) ? 0 : time(start).hashCode());
		result = prime * result + ((end == null) ? 0 : time(end).hashCode());
		result = prime * result + ((instant == null) ? 0 : time(instant).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof XBRLPeriod)) {
			return false;
		}
		XBRLPeriod other = (XBRLPeriod) obj;
		if (forever != other.isForever()) {
			return false;
		}
		if (start == null ? other.getStart() != null : !time(start).equals(time(other.getStart()))) {
			return false;
		}
		if (end == null ? other.getEnd() != null : !time(end).equals(time(other.getEnd()))) {
			return false;
		}
		if (instant == null ? other.getInstant() != null : !time(instant).equals(time(other.getInstant()))) {
			return false;
		}
		return true;
	}

}
