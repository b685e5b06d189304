/*
 * Holds a query result of ids, first as an open Hibernate scroll and, once combined with another
 * result, as an in-memory list of Long ids. size counts the rows once and caches the count.
 * getContent and getRawContent page through the rows, and getObject turns each Long id into a
 * stored object by trying one table after another. addAll and retainAll first call copyToInternal,
 * which copies the first column into internalCopy and closes the scroll, so from then on the list
 * is the only source. Copying ids needs a Long id in the first column of every row.
 */
package com.elbeno.xbrl.xbrlq;

import com.elbeno.xbrl.pojo.HasId;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XBRLEntity;
import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLLinkbase;
import com.elbeno.xbrl.pojo.XBRLTaxonomy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.internal.ScrollableResultsImpl;

/**
 * This class is a XBRLq query result that encapsulates the ScrollableResults
 * object of the HibernateQL query, avoiding the need to fetch it at once.
 *
 * For memory efficiency, it can convert into an ArrayList of Longs
 *
 * No order of the results is warranted.
 *
 */
public class XBRLqResult<T> {

    /**
     * Null either for an empty result or after the ids were copied into internalCopy.
     */
    private ScrollableResults internalResult;
    /**
     * Null means the count must be worked out again; addAll, retainAll and clear reset it.
     */
    private Integer cachedSize = null;
    /**
     * When not null it takes precedence over the scroll in getContent and getAllContentIds.
     */
    private ArrayList<Long> internalCopy = null;
    
    //Attempt to show data even when an exception occured:
    private ArrayList<Object[]> dataCache = null;

    /**
     * The scroll stays open until copyToInternal or clear closes it.
     */
    public XBRLqResult(ScrollableResults sr) {
        this.internalResult = sr;
    }

    public XBRLqResult() {
        this((ScrollableResults) null);
    }

    /**
     * The list is stored as given, so later addAll or retainAll calls change the caller's list
     * too.
     */
    public XBRLqResult(ArrayList<Long> ids) {
        this.internalResult = null;
        this.internalCopy = ids;
    }

    //Counts the rows once and caches the count
    public int size() {

        if (this.cachedSize == null) {
            if ((this.internalResult == null) && (this.internalCopy == null)) {
                this.cachedSize = 0;
            } else {
                if (this.internalResult != null) {
                    try {
                        // last() returning false means the scroll holds no rows, giving a size of
                        // 0.
                        if (internalResult.last()) {
                            if (this.internalResult instanceof ScrollableResultsImpl) {
                                // Row numbers are 0-based, so a last row of 41 means 42 rows.
                                this.cachedSize = this.internalResult.getRowNumber() + 1;
                            } else {
                                // Other implementations are counted by walking forward from the
                                // first row, which is why count starts at 1.
                                this.internalResult.first();
                                int count = 1;
                                while (this.internalResult.next()) {
                                    count++;
                                }
                                this.cachedSize = count;
                            }
                        } else {
                            this.cachedSize = 0;
                        }
                    } catch (HibernateException e) {//Necessary because Hibernate implementation
                        //is unable to move through data, only forward:
                        this.dataCache = new ArrayList<Object[]>();
                        // Reads forward from wherever the cursor is, and keeps every row so that
                        // getRawContent can serve it later.
                        int count = 0;
                        while (this.internalResult.next()) {
                            this.dataCache.add(this.internalResult.get());
                            count++;                            
                        }
                        this.cachedSize = count;
                    }
                } else if (this.internalCopy != null) {
                    this.cachedSize = this.internalCopy.size();
                }
            }
        }

        return this.cachedSize;
    }

    /**
     * <p>Gets a list of objects found among indexes start and start - 1 + count</p>
     * 
     * <p>If the internal result contains Longs it looks in database for the
     * objects and returns an ArrayList of objects sorted as in the DB
     * if the internal result contains other objects, creates an ArrayList
     * of objects</p>
     * 
     * @param start index; 0-based
     * @param count
     * @param sess
     * @return The ArrayList of objects
     */
    public ArrayList<T> getContent(final int start, final int count, Session sess) {

        // Clamps the page to the rows that exist: with 10 rows, start 8 and count 5 give 2 rows (8
        // and 9), and start 12 gives -2, raised to 0.
        int max = Math.min(count, this.size() - start);
        if (max < 0) {
            max = 0;
        }

        if (this.internalCopy == null) {
            ArrayList<Object> objects = new ArrayList(this.internalResult == null ? 0 : max);
            int end = start + max;
            for (int i = start; i < end; i++) {   
                // setRowNumber moves the cursor to an absolute row, so pages can be read in any
                // order.
                this.internalResult.setRowNumber(i);
                Object[] ary = this.internalResult.get();
                Object add = null;
                // A single Long column is treated as an id and loaded; any other single value is
                // returned as is, and a row of several columns is returned as its array.
                if ((ary.length == 1) && (ary[0] instanceof Long)) {
                    add = getObject((Long) ary[0], sess);
                } else if (ary.length == 1) {
                    add = ary[0];
                } else {
                    add = ary;
                }
                objects.add(add);
            }
            
            return (ArrayList<T>) objects;
            
        } else {
            
            ArrayList<T> objects = new ArrayList(this.internalCopy == null ? 0 : max);
            int end = start + max;
            // The list path only holds ids, so every element is loaded through getObject and may
            // be null when no table has that id.
            for (int i = start; i < end; i++) {
                objects.add((T) (getObject(this.internalCopy.get(i), sess)));
            }
            
            return objects;
            
        }

    }
    
    
    /**
     * Returns the rows as arrays without loading any objects; executeCompanies uses this to read
     * scheme and identifier pairs.
     */
    public ArrayList<Object[]> getRawContent(final int start, final int count, Session sess) {

        int max = Math.min(count, this.size() - start);
        if (max < 0) {
            max = 0;
        }
        ArrayList<Object[]> objects = new ArrayList(max);
        
        if ((this.internalResult == null) && (this.internalCopy == null)) {
            //The result is empty
        } else if (this.internalResult != null) {
            try {
                int end = start + max;
                for (int i = start; i < end; i++) {
                    this.internalResult.setRowNumber(i);
                    objects.add(this.internalResult.get());
                }
            } catch (HibernateException e) {
                //Unable to set row if not scanned
                objects.clear();
                // Falls back to the rows that size() cached after its own failure, or else fills
                // the page with one-element "ERROR:" arrays so it keeps its length.
                for (int i = start; i < start + max; i++) {
                    objects.add(this.dataCache == null ? new String[]{"ERROR:" + e.getMessage()} : this.dataCache.get(i));
                }
            }
        } else if (this.internalCopy != null) {
            int end = start + max;
            for (int i = start; i < end; i++) {
                // List ids are wrapped in one-element arrays so that both paths return rows of the
                // same shape.
                objects.add(new Object[]{internalCopy.get(i)});
            }
        }
        
        return objects;
    }
    
    
    /**
     * Looks the id up in a fixed order: instance, fact, entity, taxonomy, linkbase, namespace,
     * then QName. The first table holding the id wins, so an id found in two tables returns the
     * earlier type. A GenericJDBCException or no match at all gives null.
     */
    private HasId getObject(Long id, Session sess) {
        
        Query qi = sess.createQuery("from XBRLInstance where id = :i").setParameter("i", id);
        Query qf = sess.createQuery("from XBRLFact where id = :i").setParameter("i", id);
        Query qe = sess.createQuery("from XBRLEntity where id = :i").setParameter("i", id);
        Query qt = sess.createQuery("from XBRLTaxonomy where id = :i").setParameter("i", id);
        Query qb = sess.createQuery("from XBRLLinkbase where id = :i").setParameter("i", id);
        Query qn = sess.createQuery("from Namespace where id = :i").setParameter("i", id);
        Query qq = sess.createQuery("from QName where id = :i").setParameter("i", id);
           
        try {
            List l = qi.list();
            if (l.size() > 0) return (XBRLInstance) l.get(0);
            l = qf.list();
            if (l.size() > 0) return (XBRLFact) l.get(0);
            l = qe.list();
            if (l.size() > 0) return (XBRLEntity) l.get(0);
            l = qt.list();
            if (l.size() > 0) return (XBRLTaxonomy) l.get(0);
            l = qb.list();
            if (l.size() > 0) return (XBRLLinkbase) l.get(0);
            l = qn.list();
            if (l.size() > 0) return (Namespace) l.get(0);
            l = qq.list();
            if (l.size() > 0) return (QName) l.get(0);
            
        } catch (GenericJDBCException e) {//Probably the ID does not exist
        }
        return null;
    }
    

    public ArrayList<T> getAllContents(Session sess) {
        // The whole range from row 0, each id loaded as in getContent.
        return getContent(0, size(), sess);
    }

    /**
     * Does nothing for an empty result or one that is already a list.
     */
    private void copyToInternal() {
        //If not already a copy, convert to a copy of the ids in the first column
        //and keep it for later operations
        if ((this.internalResult != null) && (this.internalCopy == null)) {
            this.internalCopy = this.getAllContentIds();
            this.internalResult.close();
            this.internalResult = null;
        }
    }

    /**
     * Appends the other result's ids after this result's own. This result is converted to a list
     * even when the argument is null.
     */
    public void addAll(XBRLqResult<T> result) {

        copyToInternal();

        if (result == null) {
            return;
        } else {
            int size = result.size();
            if (this.internalCopy != null) {
                size += this.internalCopy.size();
            }
            if (this.internalCopy == null) {
                this.internalCopy = new ArrayList(size);
            }
            // The capacity is this result's size plus the other's, so the append needs no further
            // growth.
            this.internalCopy.ensureCapacity(size);
            this.internalCopy.addAll(result.getAllContentIds());
            this.cachedSize = null;
        }
    }

    /**
     * Keeps only the ids also present in the argument: [1, 2, 3] against [2, 3, 4] leaves [2, 3].
     * An empty result gets an empty list and stays empty.
     */
    public void retainAll(XBRLqResult<T> result) {
        copyToInternal();
        if (this.internalCopy == null) {
            this.internalCopy = new ArrayList<Long>();
        }
        this.internalCopy.retainAll(result.getAllContentIds());
        this.cachedSize = null;
    }

    

    /**
     * Reads the first column of every row as a Long; size() runs first, so the scroll has already
     * been counted before setRowNumber is used.
     */
    public ArrayList<Long> getAllContentIds() {
        
        ArrayList<Long> ids = new ArrayList(this.size());
        
        if (this.internalCopy == null) {
            int size = this.size();
            
            for (int i = 0; i < size; i++) {
                this.internalResult.setRowNumber(i);
                ids.add((Long) this.internalResult.get()[0]);
            }
        } else {
            int size = this.size();
            for (int i = 0; i < size; i++) {
                ids.add(this.internalCopy.get(i));
            }
        }
        
        return ids;
    }

    /**
     * Closes the scroll and empties the list, and resetting cachedSize makes the next size() count
     * 0.
     */
    public void clear() {
        if (this.internalResult != null) {
            this.internalResult.close();
            this.internalResult = null;
        }
        if (this.internalCopy != null) {
            this.internalCopy.clear();
        }
        this.cachedSize = null;
    }
}
