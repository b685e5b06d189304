/*
 * Holds lists of member QNames, each stored under a member, link role, arc role and axis. Callers
 * look a list up with cacheGet and store one with cachePut. cacheGet returns null when nothing is
 * stored. Each list is kept as the same object that was passed in, without a copy.
 */
package com.elbeno.xbrl.om.formula.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class FilterMemberCache {
    /**
     * Equality covers all four fields, null matching null; for the three text fields it relies on
     * the equals of the CharSequence values returned by getPrimitiveStringValue.
     */
    private static class ClsKey{
        QNameValue member;
        CharSequence qLinkRole;
        CharSequence arcRole;
        CharSequence axis;

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((arcRole == null) ? 0 : arcRole.hashCode());
            result = prime * result + ((axis == null) ? 0 : axis.hashCode());
            result = prime * result + ((member == null) ? 0 : member.hashCode());
            result = prime * result + ((qLinkRole == null) ? 0 : qLinkRole.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ClsKey))
                return false;
            ClsKey other = (ClsKey) obj;
            if (arcRole == null) {
                if (other.arcRole != null)
                    return false;
            } else if (!arcRole.equals(other.arcRole))
                return false;
            if (axis == null) {
                if (other.axis != null)
                    return false;
            } else if (!axis.equals(other.axis))
                return false;
            if (member == null) {
                if (other.member != null)
                    return false;
            } else if (!member.equals(other.member))
                return false;
            if (qLinkRole == null) {
                if (other.qLinkRole != null)
                    return false;
            } else if (!qLinkRole.equals(other.qLinkRole))
                return false;
            return true;
        }

    }
    /**
     * A ConcurrentHashMap lets threads share the cache without locking, but it rejects null
     * values, so passing a null list to cachePut throws NullPointerException.
     */
    private Map<ClsKey, ArrayList<QNameValue>> cache = new ConcurrentHashMap<>();

    public void clear(){
        cache.clear();
    }

    public List<QNameValue> cacheGet(QNameValue member, StringValue qLinkRole,
                                     StringValue arcRole, StringValue axis){
        ClsKey key = new ClsKey();
        key.member = member;
        // Each StringValue argument must be non-null, since its primitive string value is read
        // here.
        key.qLinkRole = qLinkRole.getPrimitiveStringValue();
        key.arcRole = arcRole.getPrimitiveStringValue();
        key.axis = axis.getPrimitiveStringValue();
        return cache.get(key);
    }

    public void cachePut(QNameValue member, StringValue qLinkRole,
                                     StringValue arcRole, StringValue axis, ArrayList<QNameValue> list){
        ClsKey key = new ClsKey();
        key.member = member;
        key.qLinkRole = qLinkRole.getPrimitiveStringValue();
        key.arcRole = arcRole.getPrimitiveStringValue();
        key.axis = axis.getPrimitiveStringValue();
        cache.put(key, list);
    }
}
