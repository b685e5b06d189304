package com.elbeno.xbrl.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.TextImpl;

/**
 * Slightly different "implementation" for an immutable TextImpl that omits
 * XML escaping of characters. To be used when one needs to output unescaped
 * text.
 */

public class TextRawImpl extends TextImpl
{

  public TextRawImpl(String content)
  {
    super(content);
  }

  public void copy(Receiver out, int copyOptions, int locationId)
          throws XPathException
  {
    // Copying ignores copyOptions and sends only this node's text, as one characters event with
    // the fixed property value given here.
    out.characters(super.getStringValue(), locationId,
            4);
  }

}
