/*
 * Models the range of exact values a numeric fact may stand for, given its decimals and the
 * rounding mode in its container's properties, as an interval whose two ends are each open or
 * closed. Intervals built from facts can be scaled by weights with mult, summed with add, narrowed
 * with intersection and tested with overlaps. Nothing in the class changes the bounds after
 * construction.
 */
package com.elbeno.xbrl.om.c11;

import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

public class C11ValueInterval {
	private BigDecimal lo;
	private BigDecimal hi;
	private boolean loInc;
	private boolean hiInc;
	
	/**
	 * Set only by the fact constructor; intervals from add, mult, intersection and zero keep it
	 * false, and equals and hashCode include it.
	 */
	private boolean digitsInExcess = false;
	
	/**
	 * Bounds add pairwise and a bound is closed only when both operands close it: [1, 2] + [3, 4] gives [4, 6].
	 */
	public static C11ValueInterval add(C11ValueInterval va, C11ValueInterval vb) {
		return new C11ValueInterval(va.lo.add(vb.lo), va.loInc && vb.loInc, va.hi.add(vb.hi), va.hiInc && vb.hiInc);
	}
	
	/**
	 * A negative p swaps which end is lower, so the closed flags swap too: [1, 2) times -2 gives
	 * (-4, -2]. For p = 0 both bounds become 0 and the flags stay as they were.
	 */
	public static C11ValueInterval mult(C11ValueInterval va, BigDecimal p) {
		BigDecimal v1 = va.lo.multiply(p);
		BigDecimal v2 = va.hi.multiply(p);
		boolean neg = p.signum() < 0;
		return new C11ValueInterval(v1.min(v2), neg ? va.hiInc : va.loInc, v1.max(v2), neg ? va.loInc : va.hiInc);
	}
	
	/**
	 * Narrows to the greatest lower and least upper bound, taking the open or closed flags from
	 * the first interval in iteration order. An empty collection gives (0, 0) with both ends open.
	 * The one-element arrays let the lambda update this method's state.
	 */
	public static C11ValueInterval intersection(Collection<C11ValueInterval> intervals) {
		final boolean []factLoInc =  new boolean[] {false};
		final boolean []factHiInc =  new boolean[] {false};
		final BigDecimal lowerBound [] = new BigDecimal[] {null};
		final BigDecimal upperBound [] = new BigDecimal[] {null};
		
		intervals.forEach(i -> {
			if(lowerBound[0] == null) {
				factLoInc[0] = i.loInc;
				factHiInc[0] = i.hiInc;
				lowerBound[0] = i.lo;
				upperBound[0] = i.hi;
			}
			else {
				lowerBound[0] = lowerBound[0].max(i.lo);
				upperBound[0] = upperBound[0].min(i.hi);
			}
		});
		
		return new C11ValueInterval(lowerBound[0] == null? BigDecimal.ZERO:lowerBound[0], factLoInc[0], upperBound[0] == null? BigDecimal.ZERO:upperBound[0], factHiInc[0]);
	}
	

	public static C11ValueInterval zero(C11ValueInterval interval) {
		return new C11ValueInterval(BigDecimal.ZERO, interval.loInc, BigDecimal.ZERO, interval.hiInc);
	}
	private C11ValueInterval(BigDecimal lo, boolean linc, BigDecimal hi, boolean hinc) {
		loInc = linc;
		hiInc = hinc;
		this.lo = lo;
		this.hi = hi;
	}
	
	public C11ValueInterval(XBRLFactNumeric factValue) {
		
		String rndModeStr = factValue.getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/c11-rounding-mode");
		int decimalsReal = factValue.getDecimalsRealOrInferred();
		BigDecimal factValueNumeric = new BigDecimal(factValue.getStringValue());
		
		
		// XBRLNumber.INF marks decimals="INF"
		if(decimalsReal == XBRLNumber.INF) {
			loInc = hiInc = true;
			lo = hi = factValueNumeric;
			digitsInExcess = false;
		}
		else {
			// Half a unit either side, both ends closed: decimals 2 and 1.23 give epsilon 0.005
			// and [1.225, 1.235], while decimals -3 gives epsilon 500.
			if ("round-to-nearest".equals(rndModeStr)) {
				
				loInc = hiInc = true;
				BigDecimal epsilon = BigDecimal.valueOf(0.5).multiply(BigDecimal.valueOf(10).pow(0-decimalsReal, MathContext.DECIMAL128));
				lo = factValueNumeric.subtract(epsilon);
				hi = factValueNumeric.add(epsilon);			
			}
			else if ("truncation".equals(rndModeStr)) {
				// The reported value is the closed end nearest zero and the other end lies one
				// unit away, open: decimals 2 gives [1.23, 1.24) for 1.23, (-1.24, -1.23] for
				// -1.23, and (-0.01, 0.01) for 0.
				int val = factValueNumeric.compareTo(BigDecimal.ZERO);
				loInc = val>0;
				hiInc = val<0;
				hi = val >= 0? factValueNumeric.add(BigDecimal.valueOf(10).pow(0-decimalsReal, MathContext.DECIMAL128)):factValueNumeric;
				lo = val > 0? factValueNumeric : factValueNumeric.subtract(BigDecimal.valueOf(10).pow(0-decimalsReal, MathContext.DECIMAL128));
			}
			else {
				throw new XBRLRuntimeException("No rounding mode specified", new XBRLValidationException (740, "Can't obtain C11FactValueInverval when no rounding mode is set"));
			}
			
			// Flags digits finer than one unit: 1.234 with decimals 2 leaves remainder 0.004, so
			// the flag is set.
			digitsInExcess = factValueNumeric.remainder(BigDecimal.valueOf(10).pow(0-decimalsReal, MathContext.DECIMAL128)).compareTo(BigDecimal.ZERO) != 0;			
		}
	}
	
	public boolean hasDigitsInExcess() {
		return digitsInExcess;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (digitsInExcess ? 1231 : 1237);
		result = prime * result + (loInc ? 1231 : 1237);
		result = prime * result + ((lo == null) ? 0 : lo.hashCode());
		result = prime * result + (hiInc ? 1231 : 1237);
		result = prime * result + ((hi == null) ? 0 : hi.hashCode());
		return result;
	}
	/**
	 * [1, 2] and [2, 3] overlap at 2, but [1, 2) and [2, 3] do not.
	 */
	public boolean overlaps(C11ValueInterval other) {
		int v1 = this.lo.compareTo(other.hi);
		int v2 = this.hi.compareTo(other.lo);
		
		// each pair of facing bounds may touch only when both of them are closed
		return (v1 < 0 || (v1 == 0 && this.loInc && other.hiInc)) &&
				(v2 > 0 || (v2 == 0 && this.hiInc && other.loInc));
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		C11ValueInterval other = (C11ValueInterval) obj;
		if (digitsInExcess != other.digitsInExcess)
			return false;
		if (loInc != other.loInc)
			return false;
		if (lo == null) {
			if (other.lo != null)
				return false;
		} else if (!lo.equals(other.lo))
			return false;
		if (hiInc != other.hiInc)
			return false;
		if (hi == null) {
			if (other.hi != null)
				return false;
		} else if (!hi.equals(other.hi))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return String.format("%s%s, %s%s", loInc? '[':'(', lo.toString(), hi.toString(), hiInc? ']':')');
	}
	
	
}
