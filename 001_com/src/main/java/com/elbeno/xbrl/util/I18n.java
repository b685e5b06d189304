package com.elbeno.xbrl.util;

/**
 * Count phrases for messages. The phrase may start in lower case; callers raise the first letter
 * when it starts a sentence.
 */
public class I18n
{
	/**
	 * Writes a number of things named by a masculine noun: "no concept", "one concept",
	 * "3 concepts".
	 * 
	 * @param count the number of things
	 * @param noun the noun in singular
	 * @return the phrase
	 */
	public static String getNumberMale(int count, String noun)
	{
		switch (count) {
		case 0:
			return String.format(Messages.getString("I18n.NumberMale.None"), noun); //$NON-NLS-1$
		case 1:
			return String.format(Messages.getString("I18n.NumberMale.One"), noun); //$NON-NLS-1$
		default:
			return String.format(Messages.getString("I18n.NumberMale.Plural"), noun, count); //$NON-NLS-1$
		}
	}
}
