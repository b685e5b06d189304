/*
 * Pairs two XBRL contexts as a value whose equality and hash depend on both contexts, so it can
 * serve as a map or set key.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLContext;

public class TwoContexts {
		private XBRLContext c1, c2;
		
		public TwoContexts( XBRLContext c1, XBRLContext c2 ){
			this.c1 = c1;
			this.c2 = c2;
		}
		
		public XBRLContext getContext1(){
			return c1;
		}
		
		public XBRLContext getContext2(){
			return c2;
		}

		@Override
		public int hashCode() {
			// Order matters: (a,b) and (b,a) combine the hashes differently. Either context may be
			// null and then contributes 0.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((c1 == null) ? 0 : c1.hashCode());
			result = prime * result + ((c2 == null) ? 0 : c2.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison means an instance of a subclass never equals a TwoContexts.
			if (getClass() != obj.getClass())
				return false;
			TwoContexts other = (TwoContexts) obj;
			if (c1 == null) {
				if (other.c1 != null)
					return false;
			} else if (!c1.equals(other.c1))
				return false;
			if (c2 == null) {
				if (other.c2 != null)
					return false;
			} else if (!c2.equals(other.c2))
				return false;
			return true;
		}
		
	}
