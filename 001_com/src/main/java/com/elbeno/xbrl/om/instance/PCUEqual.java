/*
 * Groups facts by their parent facts list, context and unit: two instances are equal, and hash
 * alike, when all three fields are equal by equals(). The three-argument constructor rejects any
 * null argument, while the fact-based one copies whatever the fact returns, so equals and hashCode
 * let a null field match only another null.
 */
package com.elbeno.xbrl.om.instance;

public class PCUEqual{
		private XBRLContext ctx;
		private XBRLUnit unit;
		private XBRLFactsList parent;
		public PCUEqual(XBRLFactsList parent, XBRLContext ctx, XBRLUnit unit){
			if(ctx == null || unit == null || parent == null)
				throw new NullPointerException();
			this.ctx = ctx;
			this.unit = unit;
			this.parent = parent;
		}
		public PCUEqual(XBRLFactNumeric f){
			//parent, context, unit
			this.ctx = f.getContext();
			this.unit = f.getUnit();
			this.parent = f.getParentXBRLFactsList();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Fields are folded in the order ctx, unit, parent with multiplier 31, and a null
			// field adds 0.
			result = prime * result + ((ctx == null) ? 0 : ctx.hashCode());
			result = prime * result + ((unit == null) ? 0 : unit.hashCode());
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PCUEqual))
				return false;
			PCUEqual other = (PCUEqual) obj;
			if (ctx == null) {
				if (other.ctx != null)
					return false;
			} else if (!ctx.equals(other.ctx))
				return false;
			if (unit == null) {
				if (other.unit != null)
					return false;
			} else if (!unit.equals(other.unit))
				return false;
			if (parent == null) {
				if (other.parent != null)
					return false;
			} else if (!parent.equals(other.parent))
				return false;
			return true;
		}
}
