/*
 * A value paired with display text, plus an equality check between such values.
 */
package com.elbeno.xbrl.gui.basic;

public interface DecorableValue<T> {
	String getText();
	T getValue();
	boolean equals(DecorableValue<?> value);

}
