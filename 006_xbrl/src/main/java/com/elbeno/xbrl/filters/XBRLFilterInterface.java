package com.elbeno.xbrl.filters;

import java.util.List;

import org.hibernate.Query;

/**
 *  A filter over XBRL facts, usable both in memory and as part of a query.
 *  getAsString returns the string representing this filter.
 */
public interface XBRLFilterInterface {
	public boolean hasWhereClause();
	public boolean hasTables();
	public String getWhere() throws IllegalAccessException;
	public String getTable() throws IllegalAccessException;
	public String getTableWhere() throws IllegalAccessException;
	/**
	 * Binds every named parameter that getWhere uses. getTable and getTableWhere apply only when
	 * hasTables is true.
	 */
	public Query setParameters(Query q) throws IllegalAccessException;
	public String getAsString();
	public void removeFactsNotPass(List<?> facts);
}
