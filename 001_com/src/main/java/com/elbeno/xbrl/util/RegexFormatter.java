package com.elbeno.xbrl.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.DefaultFormatter;

/**
 * Formatter for text fields that accepts only text fully matching a regular expression.
 */
public class RegexFormatter extends DefaultFormatter
{
	private static final long serialVersionUID = 1L;

	private final Pattern pattern;

	/**
	 * @param regex the regular expression the text must match
	 * @throws ParseException if the regular expression is not valid
	 */
	public RegexFormatter(String regex) throws ParseException
	{
		super();
		try {
			pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ParseException(e.getDescription(), Math.max(e.getIndex(), 0));
		}
	}

	/**
	 * @return the value of the text when it matches the pattern
	 * @throws ParseException when it does not match
	 */
	@Override
	public Object stringToValue(String text) throws ParseException
	{
		Matcher matcher = pattern.matcher(text == null ? "" : text);
		if (matcher.matches())
			return super.stringToValue(text);
		throw new ParseException(text, 0);
	}
}
