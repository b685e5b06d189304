package com.elbeno.xbrl.dts;

/**
 * Apart from 0, the view modes are distinct powers of two, so they can be combined and tested as
 * bit flags.
 */
public class GuiConstants {

	/**
	 * When we don't have an instance, yet.
	 */
	public static final int VIEW_MODE_NO_INSTANCE_LOADED = 0;

	/**
	 * Non-dimensional view, style for master detail components.
	 */
	public static final int VIEW_MODE_NON_DIMENSIONAL = 1;

	/**
	 * For dimension editing, new editor.
	 */
	public static final int VIEW_MODE_DIMENSIONAL = 2;

	/**
	 * For web forms.
	 */
	public static final int VIEW_MODE_FORM = 4;

	/**
	 * Inline XBRL.
	 */
	public static final int VIEW_MODE_IXBRL = 8;

}

/* EOF */
