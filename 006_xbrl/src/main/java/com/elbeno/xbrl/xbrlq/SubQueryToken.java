/*
 * Turns one parsed filter into a Hibernate query over fact ids: a token such as concept, company,
 * value or date, together with a filter name and an argument. execute returns the matching ids as
 * an XBRLqResult built on a scrollable cursor, while executeIds does the same work on plain id
 * lists. The concept and company filters search the whole database and ignore their input. The
 * value and date filters narrow the ids of a previous result and return an empty result when that
 * input is empty. Any combination that is not handled throws XBRLqParserException.
 */
package com.elbeno.xbrl.xbrlq;

import com.elbeno.xbrl.pojo.XBRLFact;

import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class SubQueryToken {

	private String token;
	/**
	 * Sub-filter name for concept (label) and company (name, alias, scheme); the value and date
	 * branches do not read it.
	 */
	private String filter;
	/**
	 * Search text for concept and company, a comparison such as ">= 100" for value, or a single
	 * date or a "start|end" range for date.
	 */
	private String argument;
	private String operator;
	
	/**
	 * Two-character operators come before their one-character prefixes, so "<=5" matches "<=" and
	 * is not read as "<" followed by "=5", which would fail to parse.
	 */
	private static final String[] COMPARISONS={"<>","!=","<=",">=","=","<",">"};
	
	public SubQueryToken(String token, String operator) {
		this.token=token;
		this.operator=operator;
	}
	
	public void setFilter(String filter) {
		this.filter=filter;
	}
	
	public void setArgument(String argument) {
		this.argument=argument;
	}

	public String getOperator() {
		return operator;
	}
	
	/**
	 * Returns {operator, number}. For example, " >= 1.5 " is trimmed, does not match "<>", "!=" or
	 * "<=", matches ">=", and leaves "1.5", which parses, giving {">=", "1.5"}. If the text after
	 * the first matching operator is not a number, the loop stops and the exception is thrown.
	 * Text with none of the listed operators also throws.
	 */
	private static String[] splitComparison(String argument) throws XBRLqParserException {
		String text=argument.trim();
		for (String op : COMPARISONS) {
			if (text.startsWith(op)) {
				String number=text.substring(op.length()).trim();
				try {
					Double.parseDouble(number);
				} catch (NumberFormatException e) {
					break;
				}
				return new String[] {op, number};
			}
		}
		throw new XBRLqParserException("Invalid value filter "+ argument);
	}
	
	/**
	 * Runs this token's filter as a query over the facts.
	 * @param session is the database session
	 * @param input is the input of the query
	 * @return the ids of the facts that pass the filter.
	 * @throws XBRLqParserException 
	 */
	public XBRLqResult<XBRLFact> execute(Session session, XBRLqResult<XBRLFact> input) throws XBRLqParserException {
		Query q;
		if ("concept".equals(token)) {
			if ("label".equals(filter)) {
				// Matches facts whose concept is the source of a relationship pointing to a
				// resource whose name contains the argument.
				q=session.createQuery("select f.id from XBRLFact as f where f.concept in (select r.from from XBRLRelationship as r where r.to in (from XBRLResource as r where lower(r.value.name) like :s))").setReadOnly(true);
				// The % on both sides makes LIKE a substring match, and lowercasing both sides
				// makes it ignore case, so "Cash" and "cash" select the same rows.
				q.setString("s","%"+ argument.toLowerCase()+"%");
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			}
		} else if ("company".equals(token)) {
			if ("name".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFactItem as f where lower(f.context.entity.identifier) like :s").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			} else if ("alias".equals(filter)) {
				// The same :s pattern is bound twice. The entity's scheme and its identifier must
				// each appear among matching friendly names, and the two are checked
				// independently.
				q=session.createQuery("select f.id from XBRLFactItem as f where f.context.entity in ( from XBRLEntity where scheme in (select scheme from FriendlyCompanyName where lower(friendlyName) like :s) and identifier in (select identifier from FriendlyCompanyName where lower(friendlyName) like :s))").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			} else if ("scheme".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFactItem as f where lower(f.context.entity.scheme) like :s").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			}
		} else if ("value".equals(token)) {
			// value narrows an earlier result; with no input ids it returns an empty result
			// without querying.
			if (input.size() > 0) {
				String[] comparison=splitComparison(argument);
				// The operator is concatenated into the query text, but splitComparison returns
				// only one of the listed operators, and the number is bound as a parameter.
				q=session.createQuery("select f.id from XBRLFactNumeric as f where f.id in (:l) and f.doubleValue "+ comparison[0] +" :v").setReadOnly(true);
				q.setDouble("v", Double.parseDouble(comparison[1]));
				q.setParameterList("l",input.getAllContentIds());
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			} else return new XBRLqResult<XBRLFact>();
		} else if ("date".equals(token)) {
			// A '|' separates start and end: "A|B" gives d1 = "A" and d2 = "B". Without a '|', the
			// argument is compared with the period's instant.
			int dateIndex=argument.indexOf('|');
			if (input.size() > 0) {
				if (dateIndex == -1) {
					q=session.createQuery("select f.id from XBRLFactItem as f where f.id in (:l) and f.context.period.instant = date(:d)").setReadOnly(true);
					q.setParameter("d", argument);
				} else {
					// A range keeps facts whose period lies fully inside it: start not before d1
					// and end not after d2.
					q=session.createQuery("select f.id from XBRLFactItem as f where f.id in (:l) and f.context.period.start >= date(:d1) and f.context.period.end <= date(:d2)").setReadOnly(true);
					q.setParameter("d1", argument.substring(0,dateIndex));
					q.setParameter("d2", argument.substring(dateIndex+1));
				}
				q.setParameterList("l",input.getAllContentIds());
				ScrollableResults results=q.scroll(ScrollMode.SCROLL_INSENSITIVE);
				return new XBRLqResult<XBRLFact>(results);
			} else return new XBRLqResult<XBRLFact>();
		}
		// Reached for an unknown token, and for a known token with an unhandled filter, such as
		// concept with the filter name.
		throw new XBRLqParserException("Unimplemented filter "+ filter);
	}
	
	/**
	 * Variant of execute that works on lists of ids.
	 * @param session is the database session
	 * @param input is the input of the query
	 * @return the ids of the facts that pass the filter.
	 * @throws XBRLqParserException 
	 */
	public ArrayList<Long> executeIds(Session session, ArrayList<Long> input) throws XBRLqParserException {
		// Mirrors execute branch for branch, but binds the input list directly and returns the
		// query's list instead of a cursor.
		Query q;
		if ("concept".equals(token)) {
			if ("label".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFact as f where f.concept in (select r.from from XBRLRelationship as r where r.to in (from XBRLResource as r where lower(r.value.name) like :s))").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				return (ArrayList<Long>) q.list();
			}
		} else if ("company".equals(token)) {
			if ("name".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFactItem as f where lower(f.context.entity.identifier) like :s").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				return (ArrayList<Long>) q.list();
			} else if ("alias".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFactItem as f where f.context.entity in ( from XBRLEntity where scheme in (select scheme from FriendlyCompanyName where lower(friendlyName) like :s) and identifier in (select identifier from FriendlyCompanyName where lower(friendlyName) like :s))").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				return (ArrayList<Long>) q.list();
			} else if ("scheme".equals(filter)) {
				q=session.createQuery("select f.id from XBRLFactItem as f where lower(f.context.entity.scheme) like :s").setReadOnly(true);
				q.setString("s","%"+ argument.toLowerCase()+"%");
				return (ArrayList<Long>) q.list();
			}
		} else if ("value".equals(token)) {
			if (input.size() > 0) {
				String[] comparison=splitComparison(argument);
				q=session.createQuery("select f.id from XBRLFactNumeric as f where f.id in (:l) and f.doubleValue "+ comparison[0] +" :v").setReadOnly(true);
				q.setDouble("v", Double.parseDouble(comparison[1]));
				q.setParameterList("l",input);
				return (ArrayList<Long>) q.list();
			} else return new ArrayList<Long>();
		} else if ("date".equals(token)) {
			int dateIndex=argument.indexOf('|');
			if (input.size() > 0) {
				if (dateIndex == -1) {
					q=session.createQuery("select f.id from XBRLFactItem as f where f.id in (:l) and f.context.period.instant = date(:d)").setReadOnly(true);
					q.setParameter("d", argument);
				} else {
					q=session.createQuery("select f.id from XBRLFactItem as f where f.id in (:l) and f.context.period.start >= date(:d1) and f.context.period.end <= date(:d2)").setReadOnly(true);
					q.setParameter("d1", argument.substring(0,dateIndex));
					q.setParameter("d2", argument.substring(dateIndex+1));
				}
				q.setParameterList("l",input);
				return (ArrayList<Long>) q.list();
			} else return new ArrayList<Long>();
		}
		throw new XBRLqParserException("Unimplemented filter "+ filter);
	}
}
