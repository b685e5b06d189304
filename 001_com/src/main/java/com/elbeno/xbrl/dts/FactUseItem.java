package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Collection;
import java.util.HashSet;

/**
 * To track an item definition inside XBRL components (concepts can
 * appear many times) + other settings.
 */
public class FactUseItem extends FactUse {

    /**
     * Beginning of period, begin of year, or whatever it means.
     */
    public static final int BEGINNING = 0x01;
    /**
     * End of period, end of year...
     */
    public static final int END = 0x02;

    /**
     * A negated item
     */
    private static final int NEGATED = 0x04;

    /**
     * Closing books of the previous year.
     */
    public static final int CLOSING_BOOKS_PREVIOUS_YEAR = 0x08;

    // The use flags, plus the negation bit
    private int use = NORMAL;

    // Row number or index, in case we might have
    // many beginnings, ends or whatever we call "middles"
    private int index = 0;

    // Cached hashcode for this entry, as this class is normally
    // stored inside hashes (rather than trees).
    private Integer cachedHash = null;

    private static HashSet<String> beginningOfPeriodRoles = new HashSet<String>();

    private static HashSet<String> endOfPeriodRoles = new HashSet<String>();

    private static HashSet<String> closingPreviousYearRoles = new HashSet<String>();

    /**
     * CONSTRUCTOR: Creates a new FactUseItem
     *
     * @param parentXBRL
     * @param item
     * @param use
     * @param index
     * @param origIsNegativeSign
     * @param rowKey
     */
    public FactUseItem(XBRLFactsList parentXBRL, XBRLItem item, int use, int index, boolean origIsNegativeSign, RowKey rowKey) {
        super(item, parentXBRL, rowKey);
        // The negation is kept as bit 0x04 inside the use flags, next to the public flags 0x01,
        // 0x02 and 0x08.
        this.use = use | (origIsNegativeSign ? NEGATED : 0);
        this.index = index;
    }

    /**
     * The use tag.
     *
     * @return
     */
    public int getUse() {

        // The mask 0xB (0x01 | 0x02 | 0x08) keeps only the public flags. For example, END with
        // negation is stored as 0x06, and getUse returns 0x02.
        if (isNegated()) {

            // We don't want to know the negation here -- just via isNegated() method
            return (use - (use & NEGATED))& 0xB;
        }
        return use& 0xB;

    }

    /**
     * Whether it was a negative sign or not...
     *
     * @return
     */
    public boolean isNegated() {

        return (use & NEGATED) == NEGATED;
    }

    /**
     * The 0-based index for this use.
     *
     * @return
     */
    public int getIndex() {

        return index;
    }

    /**
     * Type-dependent getter on instance type
     */
    public XBRLItem getItem() {

        return (XBRLItem) super.getItem();
    }

    /**
     * Overriden: {@inheritDoc}
     */
    public int hashCode() {

        // The hash is computed once and reused. This relies on the item, parent, row key, use and
        // index never changing after construction.
        if (cachedHash != null) {
            return cachedHash;
        }

        final int PRIME = 31;
        int result = super.hashCode();

        // The negation bit is not part of the hash, matching equals. Example: BEGINNING at index 0
        // adds 100 * 2 = 200, and then 10000 * 1 on the next line.
        result = PRIME * result + 100 * (getUse() + 1);
        result = PRIME * result + 10000 * (index + 1);

        cachedHash = result;

        return result;
    }

    /**
     * Overriden: {@inheritDoc}
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (!super.equals(obj)) return false;

        if (!(obj instanceof FactUseItem)) {
            return false;
        }

        FactUseItem other = (FactUseItem) obj;

        // getUse drops the negation bit, so a negated and a plain use of the same item are equal.
        if (getUse() != other.getUse()) return false;


        if (index != other.index) return false;

        return true;
    }

    /**
     * The beginning of period roles.
     *
     * @return
     */
    private static HashSet<String> getBeginningOfPeriodRoles() {

        // Filled on the first call while empty. If the source list is empty, every call repeats
        // the attempt.
        if (beginningOfPeriodRoles.size() == 0) {

            for (String s : BOPSupport.bopRoleURIS) {

                beginningOfPeriodRoles.add(s);
            }
        }

        return beginningOfPeriodRoles;
    }

    /**
     * The end of period roles.
     *
     * @return
     */
    private static HashSet<String> getEndOfPeriodRoles() {

        if (endOfPeriodRoles.size() == 0) {

            for (String s : EOPSupport.eopRoleURIS) {

                endOfPeriodRoles.add(s);
            }
        }

        return endOfPeriodRoles;
    }

    /**
     * The EPY roles.
     *
     * @return
     */
    private static HashSet<String> getClosingPreviousYearRoles() {

        if (closingPreviousYearRoles.size() == 0) {

            // Roles that map to CLOSING_BOOKS_PREVIOUS_YEAR.
            closingPreviousYearRoles.add("http://www.bcentral.cl/2012/role/CierreAñoAnterior");

            closingPreviousYearRoles.add("http://www.bcentral.cl/2012/role/TotalCierreAñoAnterior");
        }

        return closingPreviousYearRoles;
    }

    /**
     * Tells the Use indicator for the use based on
     * role type.
     *
     * @param r
     * @return
     */
    public static int getUseFromRole(XBRLRoleType r) {

        // A missing role is treated as a normal use.
        if (r == null) {

            return NORMAL;
        }

        return getUseFromRole(r.getRoleAndArcroleURI());
    }

    /**
     * Tells the Use indicator for the use based on
     * role name.
     *
     * @param roleName
     * @return
     */
    public static int getUseFromRole(String roleName) {

        if (roleName == null) {

            return NORMAL;
        }

        // The order of the checks matters: a role present in more than one set maps to the first
        // match, BEGINNING before END before CLOSING_BOOKS_PREVIOUS_YEAR.
        if (getBeginningOfPeriodRoles().contains(roleName)) {

            return BEGINNING;
        }

        if (getEndOfPeriodRoles().contains(roleName)) {

            return END;
        }

        if (getClosingPreviousYearRoles().contains(roleName)) {

            return CLOSING_BOOKS_PREVIOUS_YEAR;
        }

        return NORMAL;
    }

    /**
     * The returned set <B>must not be</B> modified.
     *
     * @return
     */
    public static Collection<String> getBeginningOfPeriodRolesCollection() {

        // Returns the shared static set itself, not a copy.
        return getBeginningOfPeriodRoles();
    }

    /**
     * The returned set <B>must not be</B> modified.
     *
     * @return
     */
    public static Collection<String> getEndOfPeriodRolesCollection() {

        return getEndOfPeriodRoles();
    }
}
