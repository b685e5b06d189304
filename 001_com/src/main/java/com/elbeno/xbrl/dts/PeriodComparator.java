/*
 * Orders members through their own compareTo; DESCENDING swaps the two arguments first, so the
 * result is reversed.
 */
package com.elbeno.xbrl.dts;

import java.util.Comparator;

public class PeriodComparator implements Comparator<Member<?>> {
    public static enum PeriodComparatorType {
        ASCENDING,
        DESCENDING
    }
    
    private PeriodComparatorType mode;
    
    public PeriodComparator(PeriodComparatorType mode) {
        this.mode = mode;
    }

    public int compare(Member<?> m1,Member<?> m2) {
        if (this.mode == PeriodComparatorType.DESCENDING) {
            Member<?> m3 = m1;
            m1 = m2;
            m2 = m3;
        }
        
        return m1.compareTo(m2);
    }   

}
