package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import com.elbeno.xbrl.om.XBRLAttribute;

/**
 * Iterates the attributes of a source iterator, leaving out those whose name is in the skip list
 * and those for which shouldBeSkiped returns true. A null source is iterated as empty; a null skip
 * list skips no name.
 */
public abstract class AttributeFilter implements Iterator<XBRLAttribute>
{
	private final Iterator<XBRLAttribute> source;
	private final QName[] skip;
	private XBRLAttribute nextAttribute = null;
	/** The next attribute is looked for lazily, so subclasses are fully built when shouldBeSkiped runs */
	private boolean bLookedAhead = false;

	public AttributeFilter(Iterator<XBRLAttribute> source, QName[] skip)
	{
		this.source = source;
		this.skip = skip;
	}

	/**
	 * @return true when the attribute must not be returned
	 */
	public abstract boolean shouldBeSkiped(XBRLAttribute attribute);

	private boolean isInSkipList(XBRLAttribute attribute)
	{
		if (skip != null) {
			QName name = attribute.getNodeName();
			for (QName q : skip) {
				if (q != null && q.equals(name))
					return true;
			}
		}
		return false;
	}

	private void advance()
	{
		bLookedAhead = true;
		nextAttribute = null;
		if (source == null)
			return;
		while (source.hasNext()) {
			XBRLAttribute a = source.next();
			if (a != null && !isInSkipList(a) && !shouldBeSkiped(a)) {
				nextAttribute = a;
				return;
			}
		}
	}

	@Override
	public boolean hasNext()
	{
		if (!bLookedAhead)
			advance();
		return nextAttribute != null;
	}

	@Override
	public XBRLAttribute next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		XBRLAttribute result = nextAttribute;
		bLookedAhead = false;
		return result;
	}
}
