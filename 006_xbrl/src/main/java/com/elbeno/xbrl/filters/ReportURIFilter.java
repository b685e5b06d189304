/*
 * Keeps only facts whose instance URI equals a stored URI, either by pruning a list in memory or
 * by adding a named-parameter condition to a Hibernate query. A filter is built from a fact's
 * document URI or from an "rp:" string, which getAsString writes back.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.pojo.XBRLFact;

import java.util.List;

import org.hibernate.Query;

public class ReportURIFilter implements XBRLFilterInterface {

	/**
	 * getMainFilterArgument strips these three characters, so "rp:abc" yields the URI "abc".
	 */
	static String prefix = "rp:";

	private String uri;

	private ReportURIFilter(String uri) {
		this.uri = uri;
	}

	@Override
	public String getAsString() {
		return prefix + uri;
	}

	@Override
	public void removeFactsNotPass(List<?> facts) {
		// Removes in place, and stepping i back after a removal keeps the element that shifts into
		// slot i from being skipped. Elements that are not XBRLFact stay.
		for(int i=0; i<facts.size(); i++) {
			Object o = facts.get(i);
			if(o instanceof XBRLFact) {
				XBRLFact fact = (XBRLFact) o;
				if(!fact.getInstance().getURI().equals(uri)) {
					facts.remove(i);
					i--;
				}
			}
		}
	}

	public static XBRLFilterInterface newReportURIFilter(com.elbeno.xbrl.om.instance.XBRLFact fact) {
		return new ReportURIFilter(fact.getInstance().getDocumentURI().toString());
	}

	public static XBRLFilterInterface newReportURIFilter(String excelFilterName) {
		if(!isTypeOfFilter(excelFilterName)) {
			return null;
		}
		return new ReportURIFilter(getMainFilterArgument(excelFilterName));
	}

	public static boolean isTypeOfFilter(String excelFilterName) {
		return excelFilterName != null && excelFilterName.startsWith(prefix);
	}

	public static String getMainFilterArgument(String excelFilterName) {
		if(!isTypeOfFilter(excelFilterName)) {
			return null;
		}
		return excelFilterName.substring(prefix.length());
	}

	@Override
	public String getWhere() throws IllegalAccessException {
		// Relies on the query alias f, and the :uri placeholder must be bound by setParameters
		// before the query runs.
		return "f.instance.URI=:uri";
	}

	@Override
	public boolean hasWhereClause() {
		return true;
	}

	@Override
	public Query setParameters(Query q) throws IllegalAccessException {
		return q.setString("uri", uri);
	}

	@Override
	public boolean hasTables() {
		return false;
	}

	@Override
	public String getTable() throws IllegalAccessException {
		throw new IllegalAccessException();
	}

	@Override
	public String getTableWhere() throws IllegalAccessException {
		throw new IllegalAccessException();
	}

}
