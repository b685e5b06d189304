/*
 * Runs XBRLq text queries against the database through a Hibernate session. execute reads the
 * first word as the collection and dispatches on it. Every filtered path goes through
 * executeFacts, where parseSubTokens turns the rest of the query into SubQueryToken objects (a
 * keyword such as concept or value, an optional by/with filter and an argument), and their results
 * are combined by union or intersection. Companies and reports are then found by mapping the
 * matching fact ids to entity or instance ids in a second query. All parse methods read from one
 * shared QueryParser in sequence, so the order of their search calls decides which text each
 * subquery receives.
 */
package com.elbeno.xbrl.xbrlq;

import com.elbeno.xbrl.pojo.XBRLEntity;
import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLInstance;

import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class XBRLq {

    /**
     * Words accepted as the first word of a query; reports and instances lead to the same method.
     */
    private static final String FACTSCOLLECTION = "facts";
    private static final String COMPANIESCOLLECTION = "companies";
    private static final String REPORTSCOLLECTION = "reports";
    private static final String INSTANCESCOLLECTION = "instances";
    
    /**
     * Used only to list the valid collections in the error message built by execute.
     */
    private static String[] collectionNames = {
        FACTSCOLLECTION, 
        COMPANIESCOLLECTION, 
        REPORTSCOLLECTION, 
        INSTANCESCOLLECTION, 
        };
    
    
    /**
     * Operators joining subqueries: "or" unions the ids, "and" intersects them, and a subquery
     * with no operator is unioned as well.
     */
    private static final String ANDOP = "and";
    private static final String OROP = "or";
    private static String[] operators = {ANDOP, OROP};
    
    /**
     * Subquery keywords: the tokens array is what parseSubTokens searches for, and parseToken
     * dispatches on the keyword found.
     */
    static final String CONCEPT = "concept";
    static final String COMPANY = "company";
    static final String DATE = "date";
    static final String SEGMENT = "segment";
    static final String SCENARIO = "scenario";
    static final String DIMENSION = "dimension";
    static final String VALUE = "value";
    private static final String[] tokens = {CONCEPT, VALUE, COMPANY, DATE, SEGMENT, SCENARIO, DIMENSION};
    
    /**
     * Either word may introduce the filter name; parseConceptToken and parseCompanyToken accept
     * both through byClauses.
     */
    private static final String BY = "by";
    private static final String WITH = "with";
    private static final String[] byClauses = {"by", "with"};
    
    /**
     * Filter names that may follow by/with: concepts accept name, label and reference, and
     * companies accept name, alias and scheme.
     */
    static final String NAME = "name";
    static final String LABEL = "label";
    static final String REFERENCE = "reference";
    static final String ALIAS = "alias";
    static final String SCHEME = "scheme";
    
    /**
     * Keyword for a date range of the form "between A and B".
     */
    static final String BETWEEN = "between";
    
    private static final String[] conceptFilters = {NAME, LABEL, REFERENCE};
    private static final String[] companyFilters = {NAME, ALIAS, SCHEME};
    
    
    public XBRLq() {
               
    }
    
    /**
     * The query starts with the collection to return (facts, companies, reports or instances),
     * followed by the subqueries that filter the facts, for example
     * "facts concept by label assets and value > 1000". Reports and instances are the same
     * collection: the instances that hold the matching facts. An empty query gives an empty result.
     */
    public XBRLqResult<?> execute(String query, Session session) throws XBRLqParserException {
        // A null query gives an empty result instead of an exception.
        if (query == null) {
            return new XBRLqResult<Object>();
        }
        QueryParser qp = new QueryParser(query);
        String collection = qp.peek();
        // A query with no first word, such as an empty one, also gives an empty result.
        if (collection == null) {
            return new XBRLqResult<Object>();
        }
        // Lowercased so that "Facts" or "FACTS" match as well.
        collection = collection.toLowerCase();
        if (FACTSCOLLECTION.equals(collection)) {
            return executeFacts(qp, session);
        } else if (COMPANIESCOLLECTION.equals(collection)) {
            return executeCompanies(qp, session);
        } else if (REPORTSCOLLECTION.equals(collection) || INSTANCESCOLLECTION.equals(collection)) {
            return executeReports(qp, session);
        }
        // Builds the error text; the loop writes no separator before the first name, ", " before
        // the middle ones and " and " before the last, giving "facts, companies, reports and
        // instances".
        StringBuffer sb = new StringBuffer();
        sb.append("A query must start with the collection to search, \"");
        sb.append(collection);
        sb.append("\" is not one of ");
        for (int i = 0; i < collectionNames.length; i++) {
            if (i > 0 && (i < collectionNames.length - 1)) {
                sb.append(", ");
            } else if (i == collectionNames.length - 1) {
                sb.append(" and ");
            }
            sb.append(collectionNames[i]);
        }
        sb.append(". Example of a valid query is: facts concept by label total assets");
        throw new XBRLqParserException(sb.toString());
    }
    
    
    private XBRLqResult<XBRLInstance> executeReports(QueryParser qp, Session session) throws XBRLqParserException {
        XBRLqResult result;
        // When qp.size() is 1, no subquery is parsed and the ids of every instance are scrolled.
        if (qp.size() == 1) {  
            ScrollableResults sr = session.createQuery("select id from XBRLInstance")
                .setReadOnly(true).scroll(ScrollMode.SCROLL_INSENSITIVE);
            result = new XBRLqResult(sr);    
        } else {            
            result = executeFacts(qp, session);
            // An empty fact result returns an empty result straight away, so the id list bound to
            // :l is never empty.
            if (result.size() > 0) {
                Query q = session.createQuery("select i.id from XBRLInstance as i where i.id in "
                    + "(select z.instance.id from XBRLFact as z where z.id in (:l))").setReadOnly(true);
                q.setParameterList("l", result.getAllContentIds());
                ScrollableResults sr = q.scroll(ScrollMode.SCROLL_INSENSITIVE);
                result = new XBRLqResult(sr);        
            } else {
                result = new XBRLqResult();
            }
        }        
                
        return result;
    }
    
    
    private XBRLqResult<XBRLEntity> executeCompanies(QueryParser qp, Session session) throws XBRLqParserException {
        XBRLqResult result;
        // When qp.size() is 1, all companies are listed, one entity id for each distinct scheme
        // and identifier pair.
        if (qp.size() == 1) {  
            ScrollableResults sr = session.createQuery(
                    "select distinct e.scheme, e.identifier from XBRLEntity as e")
                .setReadOnly(true).scroll(ScrollMode.SCROLL_INSENSITIVE);
            
            // Keep a single entity id for each scheme:identifier pair
            XBRLqResult schemeAndIdentifiers = new XBRLqResult(sr);    
            ArrayList<Object[]> schIds = schemeAndIdentifiers.getRawContent(0, schemeAndIdentifiers.size(), session);
            ArrayList<Long> ids = new ArrayList<Long>();
            Query q = session.createQuery("select x.id from XBRLEntity x where x.identifier= :i and x.scheme = :s").setReadOnly(true);
            for (Object[] sid : schIds) {
                // setMaxResults(1) lets uniqueResult return one id even when several entity rows
                // share the pair; the casts expect both columns to hold strings.
                ids.add((Long) q.setParameter("s", (String) sid[0]).setParameter("i", (String) sid[1]).setReadOnly(true).setMaxResults(1).uniqueResult());
            }
            result = new XBRLqResult(ids);    
        } else {            
            result = executeFacts(qp, session);
            // Maps the matching fact items to the entities of their contexts, and skips the query
            // when there are no facts.
            if (result.size() > 0) {
                Query q = session.createQuery("select x.id from XBRLEntity as x where x.id in "
                    + "(select z.context.entity.id from XBRLFactItem as z where z.id in (:l))").setReadOnly(true);
                q.setParameterList("l", result.getAllContentIds());
                ScrollableResults sr = q.scroll(ScrollMode.SCROLL_INSENSITIVE);
                result = new XBRLqResult(sr);        
            } else {
                result = new XBRLqResult();
            }
        }        
                
        return result;
    }
    
    
    private XBRLqResult<XBRLFact> executeFacts(QueryParser qp, Session session) throws XBRLqParserException {
        
        //Get parsed subqueries ready for automatic execution:
        ArrayList<SubQueryToken> subs = parseSubTokens(qp);
        
        // Starts empty, which is why the first subquery, whose operator is always null, is unioned
        // in; intersecting with this empty result would leave nothing.
        XBRLqResult<XBRLFact> result = new XBRLqResult();
        
        // With no subquery keyword found, every fact item id is returned.
        if (subs.size() == 0) {
            ScrollableResults sr = session.createQuery("select id from XBRLFactItem").setReadOnly(true).scroll(ScrollMode.SCROLL_INSENSITIVE);
            result = new XBRLqResult(sr);
        } else {        
            //Execute subqueries:
            for (SubQueryToken sub : subs) {
                // Each subquery gets the session and the ids accumulated so far. For "concept by
                // label assets and value > 1000" the concept ids are added first, then only those
                // also found by the value subquery are kept.
                XBRLqResult<XBRLFact> subresult = sub.execute(session, result);            

                //Add subquery result:
                if ("or".equals(sub.getOperator())) {
                    result.addAll(subresult);
                } else if ("and".equals(sub.getOperator())) {
                    result.retainAll(subresult);
                } else {//No operator specified: results are added
                    result.addAll(subresult);
                }        
            }
        }
        
        return result;
        
    }
    
    /**
     * Each SubQueryToken gets the operator found after the previous subquery, so the first always
     * has null. The loop stops when no keyword is found or when a subquery is not followed by
     * "and" or "or". "concept by label assets and value > 1000" gives concept/null and
     * value/"and".
     */
    private ArrayList<SubQueryToken> parseSubTokens(QueryParser qp) throws XBRLqParserException {
        ArrayList<SubQueryToken> list = new ArrayList();
        String op = null;
        do {
            String token = qp.searchToken(tokens);
            if (token == null){
                break;
            }
            
            SubQueryToken sub = new SubQueryToken(token, op);
            
            parseToken(token, qp, sub);

            list.add(sub);

            //Scan for operator
            op = qp.searchToken(operators);

        } while (op != null);  
        
        return list;
    }
    
    /**
     * Hands the shared parser to the method for the keyword found; each parse method fills in the
     * filter and argument of sub.
     */
    private void parseToken(String token, QueryParser qp, SubQueryToken sub) throws XBRLqParserException {
        
        if (CONCEPT.equals(token)) {
            parseConceptToken(qp, sub);
        } else if (VALUE.equals(token)) {
            parseValueToken(qp, sub);
        } else if (COMPANY.equals(token)) {
            parseCompanyToken(qp, sub);
        } else if (DATE.equals(token)) {
            parseDateToken(qp, sub);
        } else if (SEGMENT.equals(token)) {
            parseSegmentToken(qp, sub);
        } else if (SCENARIO.equals(token)) {
            parseScenarioToken(qp, sub);
        } else if (DIMENSION.equals(token)) {
            parseDimensionToken(qp, sub);
        } 
    }
    
    private void parseDimensionToken(QueryParser qp,
            SubQueryToken sub) {
        //TODO break down dimensions:
    }

    private void parseScenarioToken(QueryParser qp,
            SubQueryToken sub) {
        //TODO break down scenarios:
    }

    private void parseSegmentToken(QueryParser qp,
            SubQueryToken sub) {
        //TODO break down segments:
    }

    /**
     * The argument is either the single word returned by peek or two words joined by "|", so
     * "between A and B" gives "A|B".
     */
    private void parseDateToken(QueryParser qp, SubQueryToken sub) throws XBRLqParserException {
        //filter can be "between ..... and...."
        String filter = qp.searchToken(new String[]{BETWEEN});
        String d_or_dstart, dEnd;

        if (filter == null) {
            d_or_dstart = qp.peek();
            sub.setArgument(d_or_dstart);
        } else {//search between date and date
            d_or_dstart = qp.peek();
            filter = qp.searchToken(new String[]{"and"});
            // After "between" an "and" is required; without it the date subquery is a syntax
            // error.
            if (filter == null) {
                throw new XBRLqParserException("Date filter contains syntax errors.");
            } else {
                dEnd = qp.peek();
            }
            
            sub.setArgument(d_or_dstart + "|" + dEnd);
        }        
        
    }

    
    /**
     * A company subquery needs "by" or "with" followed by one of companyFilters; element 1 of the
     * returned pair is the filter name stored in sub.
     */
    private void parseCompanyToken(QueryParser qp, SubQueryToken sub) throws XBRLqParserException {
        //Check by clause and get the filter applicable to companies:
        String[] filterAndOp = qp.searchTwoTokens(byClauses, companyFilters);
        
        if (filterAndOp == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Searching for companies requires a BY filter, the \"by or with\" token has not been found near ");
            // Only the first 20 characters of the remaining query are quoted, followed by "...",
            // and the filters are listed as "name, alias and scheme".
            StringBuffer sb2 = new StringBuffer(qp.remainingString());
            if (sb2.length() > 20) {
                sb2.setLength(20);
                sb2.append("...");
            }
            sb.append(sb2);
            sb.append(" defined filters are ");
            for (int i = 0; i < companyFilters.length; i++) {
                if (i > 0 && (i < companyFilters.length - 1)) {
                    sb.append(", ");
                } else if (i == companyFilters.length - 1) {
                    sb.append(" and ");
                }
                sb.append(companyFilters[i]);
            }
            sb.append(". Example of a valid company filter is: ... companies with alias MSFT ... ");
            throw new XBRLqParserException(sb.toString());
        }
        
        sub.setFilter(filterAndOp[1]);
         
        // Both the operators and the keywords are passed, so the argument is meant to stop where
        // the next "and"/"or" or the next subquery begins.
        String argument = qp.textBeforeTwoTokens(operators, tokens);
        sub.setArgument(argument);        
    }
    

    private void parseValueToken(QueryParser qp, SubQueryToken sub) {
        // Value subqueries take no by/with filter: the whole text up to the next operator or
        // keyword, such as "> 1000", becomes the argument.
        sub.setArgument(qp.textBeforeTwoTokens(operators, tokens));
    } 
    
    
    /**
     * Works like parseCompanyToken but checks conceptFilters, so the filter must be name, label or
     * reference.
     */
    private void parseConceptToken(QueryParser qp, SubQueryToken sub) throws XBRLqParserException {
        
        //Check by clause and get the filter applicable to concepts:
        String[] filterAndOp = qp.searchTwoTokens(byClauses, conceptFilters);
        
        if (filterAndOp == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Searching for concepts requires a BY filter, the \"by or with\" token has not been found near ");
            StringBuffer sb2 = new StringBuffer(qp.remainingString());
            // Quotes at most 20 characters of the remaining query, and the filters are listed as
            // "name, label and reference".
            if (sb2.length() > 20) {
                sb2.setLength(20);
                sb2.append("...");
            }
            sb.append(sb2);
            sb.append(" defined filters are ");
            for (int i = 0; i < conceptFilters.length; i++) {
                if (i > 0 && (i < conceptFilters.length - 1)) {
                    sb.append(", ");
                } else if (i == conceptFilters.length - 1) {
                    sb.append(" and ");
                }
                sb.append(conceptFilters[i]);
            }
            sb.append(". Example of a valid concepts filter is: ... concepts by label Property plant and Equipment ... ");
            throw new XBRLqParserException(sb.toString());
        }
        
        sub.setFilter(filterAndOp[1]);
         
        String argument = qp.textBeforeTwoTokens(operators, tokens);
        sub.setArgument(argument);
        
       
    }

}
