package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Base class for Quality Check Inconsistencies for adding basic functionality
 * 
 * 
 */
public abstract class QualityCheckInconsistency extends XBRLInconsistency {

  /** Maximum concepts in a list, when making a String with concepts list */
  private static int maxConceptsInList = 10;

  /**
   * Creates the inconsistency
   * 
   * @param severity
   *          the inconsistency severity
   * @param message
   *          the inconsistency message
   */
  public QualityCheckInconsistency( int severity, String message ) {
    super( severity, message );
  }

  /**
   * Creates the inconsistency
   * 
   * @param severity
   *          the inconsistency severity
   * @param onFact
   *          the fact (if any)
   * @param message
   *          the inconsistency message
   */
  public QualityCheckInconsistency( int severity, QName onFact, String message ) {
    super( severity, onFact, message );
  }

  /**
   * Returns a String with a concepts list.
   * 
   * This function outputs "AB, CD and EF", or "AB and CD" or "EF" depending on the elements size. Given a Null list
   * return a null string.
   * 
   * Never returns more than 10 concept names
   * 
   * @param s
   *          the list of elements
   * @return a String with the concepts list names
   */
  protected static String makeConceptsList( List<XMLElementDefinition> s ) {
    // Joins names as "A, B and C" with no comma before the last name. An empty list gives an empty
    // string. Once 10 names are written, the rest is summarised: 14 elements give 10 names, then
    // the localized AND and ANOTHER texts, the number 4 and MORECONCEPTS.
    if( s == null )
      return null;
    StringBuilder sb = new StringBuilder();
    int size = s.size();
    int index = 0;
    for( XMLElementDefinition elem : s ) {
      if( index > 0 ) {
        // Tested before the last-item case, so an 11-element list ends in the summary with count 1
        // instead of the 11th name.
        if( index == maxConceptsInList ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
          sb.append( Messages.getString( "ANOTHER" ) );
          sb.append( ' ' );
          sb.append( size - index );
          sb.append( ' ' );
          sb.append( Messages.getString( "MORECONCEPTS" ) );
          break;
        }
        // Only the final name gets AND; every earlier separator is a comma.
        if( index == size - 1 ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
        }
        else
          sb.append( ", " );
      }
      sb.append( XMLTools.qnameToString3( elem.getQName() ) );
      index++;
    }
    return sb.toString();
  }

  /**
   * Returns a String with a concepts list as HTML links.
   * 
   * This function outputs "AB, CD and EF", or "AB and CD" or "EF" depending on the elements size. Given a Null list
   * return a null string.
   * 
   * Never returns more than 10 concept names
   * 
   * @param s
   *          the list of elements
   * @param keysProvider
   *          provider of the link targets, can be <code>null</code>
   * @return a String with the concepts list names
   */
  protected static String makeConceptsListHTML( List<XMLElementDefinition> s, KeysForFactsProvider keysProvider ) {
    // Same joining and 10-name cutoff as makeConceptsList, with each name wrapped in an anchor.
    // Without a keysProvider every href is empty.
    if( s == null )
      return null;
    StringBuilder sb = new StringBuilder();
    int size = s.size();
    int index = 0;
    for( XMLElementDefinition elem : s ) {
      if( index > 0 ) {
        if( index == maxConceptsInList ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
          sb.append( Messages.getString( "ANOTHER" ) );
          sb.append( ' ' );
          sb.append( size - index );
          sb.append( ' ' );
          sb.append( Messages.getString( "MORECONCEPTS" ) );
          break;
        }
        if( index == size - 1 ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
        }
        else
          sb.append( ", " );
      }
      KeysForFactsProvider.ReferenciableElement refElem = new KeysForFactsProvider.ReferenciableElement( elem );
      // Only names actually written are registered with the provider, so elements past the cutoff
      // get no link target.
      String elemUrl = keysProvider == null ? "" : keysProvider.addElementRef( refElem );
      sb.append( "<a href=\"" + elemUrl + "\">" + XMLTools.qnameToString3( elem.getQName() ) + "</a>" );
      index++;
    }
    return sb.toString();
  }

  /**
   * Returns a distinct Set containing all the different documents URI's from a relationship set
   * 
   * @param relset
   *          the relationship set
   * @return a distinct set of URI's
   */
  protected static Set<URI> obtainURISetFromRelationships( Set<XBRLRelationship> relset ) {
    // LinkedHashSet drops repeated URIs and keeps the order of first appearance in relset.
    Set<URI> s = new LinkedHashSet<>();
    for( XBRLRelationship rel : relset )
      s.add( rel.getContainerDocumentURI() );
    return s;
  }

  /**
   * Returns a relationship list (for error messages)
   * 
   * @param relationships
   *          the list of relationships
   * @return a String representation of that list
   */
  protected static Object makeStringRelationshipSet( Set<XBRLRelationship> relationships ) {
    // No cutoff here: every relationship is listed, in the set's iteration order. An empty set
    // gives an empty string.
    StringBuilder sb = new StringBuilder();
    int n = 0;
    int size = relationships.size();
    for( XBRLRelationship rel : relationships ) {
      if( n != 0 ) {
        if( n == size - 1 ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
        }
        else
          sb.append( ", " );
      }
      sb.append( rel.toString() );
      n++;
    }
    return sb.toString();
  }

  /**
   * Returns a relationship list (for error messages)
   * 
   * @param relationships
   *          the list of relationships
   * @return a String representation of that list
   */
  protected static Object makeStringRelationshipSetHTML( Set<XBRLRelationship> relationships ) {
    // Same joining as makeStringRelationshipSet, but each entry's text passes through colorizeXML.
    StringBuilder sb = new StringBuilder();
    int n = 0;
    int size = relationships.size();
    for( XBRLRelationship rel : relationships ) {
      if( n != 0 ) {
        if( n == size - 1 ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
        }
        else
          sb.append( ", " );
      }
      sb.append( XMLTools.colorizeXML( rel.toString() ) );
      n++;
    }
    return sb.toString();
  }

  /**
   * Returns a "file, file2 and file3" list representing all the distinct documents URI's in the set
   * 
   * @param s
   *          the set of document URI's
   * @param container
   *          the DTS used to relativize the URI's
   * @return the distinct files in this set
   */
  protected static String makeStringDistinctFiles( Set<URI> s, DTSContainer container ) {
    // The "file"/"files" prefix is fixed English text rather than a Messages entry. An empty set
    // yields just "files ".
    StringBuilder sb = new StringBuilder();
    int n = 0;
    int size = s.size();
    if( size == 1 )
      sb.append( "file " );
    else
      sb.append( "files " );
    for( URI uri : s ) {
      if( n > 0 ) {
        if( n == size - 1 ) {
          sb.append( ' ' );
          sb.append( Messages.getString( "AND" ) );
          sb.append( ' ' );
        }
        else
          sb.append( ", " );
      }
      // Each URI is shown relative to the container.
      sb.append( container.getRelativeURI( uri ).toString() );
      n++;
    }
    return sb.toString();

  }

  /**
   * Returns a "file, file2 and file3" HTML like list representing all the distinct documents URI's in the set
   * 
   * @param s
   *          the set of document URI's
   * @param container
   *          the DTS used to relativize the URI's
   * @return the distinct files in this set
   */
  protected static String makeStringDistinctFilesHTML( Set<URI> s, DTSContainer container ) {
    // Delegates unchanged, so the result carries no HTML markup.
    return makeStringDistinctFiles( s, container );
  }

  @Override
  public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
    // Tags the report data of every inconsistency from these checks with this processor's name.
    EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> m = super.getValidationReportData();
    m.put( XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, QualityProcessor.PROCESSORNAME );
    return m;
  }

}
