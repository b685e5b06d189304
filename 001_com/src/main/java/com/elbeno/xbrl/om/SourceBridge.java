package com.elbeno.xbrl.om;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SourceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * This class resolves sources by invoking the contained URIResolver. It can be
 * used to bridge the saxon API with any requirements of URI resolution.
 * <p/>
 */

public class SourceBridge implements SourceResolver
{
  private URIResolver uriResolver = null;
  private DTSContainer dts;

  /**
   * Private, so a bridge is only built through the public constructor, which also sets the
   * resolver.
   */
  private SourceBridge(DTSContainer dts)
  {
    this.dts = dts;
  }

  /**
   * Create a source bridge over an source providing identification mechanism.
   *
   * @param sourceProvider The source provider to wrap in order to use
   *                       the Saxon API.
   * @param dts            The DTS being built which needs this source
   *                       resolver.
   */
  public SourceBridge(URIResolver sourceProvider, DTSContainer dts)
  {
    this(dts);
    this.uriResolver = sourceProvider;
  }

  public Source resolveSource(Source locator, Configuration configuration) throws XPathException
  {
    try
    {
      // The DTS base URI is read on each call, so a later change to it applies to later lookups.
      String base = dts.getBaseURI().toString();
      String relURI = locator.getSystemId();
      return uriResolver.resolve(relURI, base);
    }
    catch (TransformerException te)
    {
      // Resolver failures are wrapped, since this method may only throw XPathException.
      throw new XPathException(te);
    }
  }
}
