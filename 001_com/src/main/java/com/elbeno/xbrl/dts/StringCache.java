package com.elbeno.xbrl.dts;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.TextImpl;

/**
 * Class to handle a String buffer to save big amount of repeated
 * strings.
 * This way the strings belong to just one string buffer, avoiding the allocation of multiple
 * strings in memory.
 *
 */
public class StringCache {
	
	/**
	 * String buffer to hold all strings of this cache.
	 */
		StringBuffer sb = new StringBuffer();
		
		/**
		 * Finds the first occurrence of str within all the buffer and returns
		 * its start and length as "start:length"
		 * @param str
		 * @return
		 */
		private String findString( String str ){
			// Gives a reference such as "5:3": start 5, length 3 in the shared buffer.
			StringBuilder sret = new StringBuilder();
			int startPos = findStartPos( str );
			sret.append( startPos );
			sret.append( ":" ); //$NON-NLS-1$
			sret.append( str.length() );			
			return sret.toString();
		}
		
		/**
		 * Searches the whole buffer on each call. Any earlier occurrence is reused, even one that
		 * spans two earlier strings: with "abcd" buffered, "bc" gives position 1.
		 */
		private int findStartPos( String str ){
			String inlongstr = sb.toString();
			int startpos = inlongstr.indexOf( str );
			if ( startpos < 0 ){
				startpos = sb.length();
				sb.append( str );
			}
			return startpos;
		}
		
		/**
		 * The text node stores only the "start:length" reference, while the characters live in the
		 * shared buffer.
		 */
		private class CachedTextImpl extends TextImpl{

			public CachedTextImpl(String str) {
				super( findString( str ) );
			}
			
			@Override
			public String getStringValue(){
				// Resolves the reference, e.g. "12:4" returns buffer characters 12 to 15.
				String mine = super.getStringValue();
				int ddp = mine.indexOf( ':' );
				int startpos = Integer.parseInt( mine.substring( 0, ddp ) );				
				int length = Integer.parseInt( mine.substring( ddp + 1 ) );				
				return new String( sb.substring( startpos, startpos + length ) );				
			}
			
			public void appendStringValue( String str ){
				// The buffer only grows; the previous text remains in it after the node is
				// repointed.
				super.replaceStringValue( findString( getStringValue() + str ) );				
			}
			
			@Override
			public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
				out.characters(getStringValue(), locationId, 0);
			}

			@Override
			public void replaceStringValue(CharSequence stringValue) {				
				// Empty text deletes the node instead of storing a zero-length reference.
				if ( stringValue.length() == 0 ){
					delete();
				}else
					super.replaceStringValue( findString( stringValue.toString() ) );
			}
			
		}
		
		public TextImpl make( String str ){
			return new CachedTextImpl( str );
		}
		
}
