/*
 * Pairs display text with an optional QName. Equality, hashing and ordering all use only the text,
 * so two entries with the same text and different QNames count as equal.
 */
package com.elbeno.xbrl.gui.basic;

import javax.xml.namespace.QName;

public class DecoratedQName implements Comparable<DecoratedQName>, DecorableValue<QName>{
	private String text;
	private QName qname; 
	
	public DecoratedQName(String text) {
		this.text = text;
		this.qname = null;
	}
	
	public DecoratedQName(String text, QName qname) {
		this.text = text;
		this.qname = qname;
	}

	public QName getQname() {
		return qname;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.basic.DecorableValue#getText()
	 */
	public String getText() {
		return text;
	}

	public String toString() {
		return getText();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any DecorableValue is accepted, not only a DecoratedQName, and the comparison goes
		// through its text.
		if (!(obj instanceof DecorableValue<?>))
			return false;
		DecorableValue<?> other = (DecorableValue<?>)obj;
		return equals(other);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(DecoratedQName other) {
		// A null text sorts before any non-null text: null against "a" gives -1, and two nulls
		// give 0.
		if (text == null) {
			if (other.text == null) return 0;
			else return -1;
		} else {
			if (other.text == null) return 1;
		}
		
		return text.compareTo(other.text);
		
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.basic.DecorableValue#getValue()
	 */
	@Override
	public QName getValue() {
		return getQname();
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.basic.DecorableValue#equals(com.elbeno.xbrl.gui.basic.DecorableValue)
	 */
	@Override
	public boolean equals(DecorableValue<?> other) {
		if (text == null) {
			return other.getText() == null;
		} else {
			return text.equals(other.getText());
		}
	}
}
