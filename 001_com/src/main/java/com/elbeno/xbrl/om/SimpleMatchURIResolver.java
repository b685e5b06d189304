/*
 * Maps URIs under one prefix onto another location by textual prefix replacement and reads the
 * mapped target as a file, passing every other URI to the next resolver.
 */
package com.elbeno.xbrl.om;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * Implements an URI resolver that will match exact URIs and change the sources so
 * it's easier to install a file tree anywhere and match those.
 */

public class SimpleMatchURIResolver implements URIResolver
{
  private String startString = null;
  private String replaceString = null;
  private URIResolver nextResolver = null;

  public SimpleMatchURIResolver(String startString, String replaceString, URIResolver nextIn)
  {
    this.startString = startString;
    this.replaceString = replaceString;
    this.nextResolver = nextIn;
  }

  public Source resolve(String href, String base) throws TransformerException
  {
    Source ret = null;
    String hrefIn;
    if (base != null)
    {
      URI baseURIObj = URI.create(base);
      URI res = baseURIObj.resolve(href);
      hrefIn = res.toASCIIString();
    }
    else
    {
      hrefIn = URI.create(href).toASCIIString();
    }
    if (hrefIn.startsWith(startString))
    {
      StringBuilder aux = new StringBuilder();
      aux.append(replaceString);
      String freeSegment = hrefIn.substring(startString.length());
      aux.append(freeSegment);
      try
      {
        File f = new File(new URI(aux.toString()));
        InputSource iSrc = new InputSource(new FileInputStream(f));
        SAXSource simpleSrc = new SAXSource(iSrc);
        simpleSrc.setSystemId(hrefIn);
        ret = simpleSrc;
      }
      catch (FileNotFoundException fne)
      {
        throw new TransformerException(fne);
      }
      catch (URISyntaxException use)
      {
        throw new TransformerException(use);
      }
    }
    else
    {
      // The original href and base, not the absolutized form, are passed on.
      ret = nextResolver.resolve(href, base);
    }
    return ret;
  }
}
