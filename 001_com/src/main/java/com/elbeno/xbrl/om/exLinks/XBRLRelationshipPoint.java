package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Interface of objects that can be 
 * the from or the to point of 
 * relationships
 */
public interface XBRLRelationshipPoint{
	
	/**
	 * Adds a relationship that has this object as its from point.
	 * @param toAdd The {@link XBRLRelationship relationship} to add
	 * @return <code>true</code> if the target {@link XBRLRelationship} was added.
	 * 			 <code>false</code> otherwise
	 * @throws XBRLInconsistentDTSException if there is an issue with the dts provided in the relationship object
	 * 
	 */
	boolean addFromRelationship(XBRLRelationship toAdd)
		throws XBRLInconsistentDTSException;

	/**
	 * Adds a relationship that has this object as its to point.
	 * @param toAdd The {@link XBRLRelationship relationship} to add
	 * @return <code>true</code> if the target {@link XBRLRelationship} was added.
	 * 			 <code>false</code> otherwise
	 * @throws XBRLInconsistentDTSException if there is an issue with the dts provided in the relationship object
	 */
	boolean addToRelationship(XBRLRelationship toAdd)
			throws XBRLInconsistentDTSException;

	/**
	 * Returns an {@link Iterator} over the relationships that have this object as from point.
	 * 
	 * @param relType a {@link XBRLArcroleType} that filters 
	 * the relationships to be of this specific type
	 * @param dts the base the relationships belong to
     *  @return an iterator over the from relationships of this point
	 */
	Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType relType, DTSBase dts);
	
	/**
	 * Is an equivalent of {@link #getFromRelationships(XBRLArcroleType, DTSBase) this 
	 * signature} for relationship types given by number.
	 */
	Iterator<XBRLRelationship> getFromRelationships(int relationshipType, DTSBase dts);
	
	/**
	 * Returns an {@link Iterator} over the relationships that have this object as from point. 
	 * @param relType a {@link XBRLArcroleType} that filters the relationships
	 * @return an iterator over the from relationships of this point. 
	 */
	Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType relType);
	
	/**
	 * @see #getFromRelationships(int, DTSBase) 
	 */
	Iterator<XBRLRelationship> getFromRelationships(int relationshipType);

	/**
	 * Returns an iterator to enumerate all the relationships 
	 * that have this object as from point.
	 * @return an iterator over the from relationships of this point
	 */
	Iterator<XBRLRelationship> getFromRelationships();
	
	/**
	 * @return the number of relationships that have this object as from point
	 */
	int getNumberOfFromRelationships();

	/**
	 * Returns an {@link Iterator} over the relationships that have this object as to point.
	 * @param relType a {@link XBRLArcroleType} that filters 
	 * the relationships to be of this specific type
	 * @param dts the base the relationships belong to
	 * @return an iterator over the to relationships of this point
	 */
	Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType relType, DTSBase dts);
	
	/**
	 * Equivalent of getToRelationships(XBRLArcroleType, DTSBase) with the relationship type given
	 * by number, mirroring the from side.
	 */
	Iterator<XBRLRelationship> getToRelationships(int relationshipType, DTSBase dts);
	
	/**
	 * Is a signature equivalent to {@link #getToRelationships(XBRLArcroleType, DTSBase)}
	 * @param relType a {@link XBRLArcroleType} that filters the relationships
	 * @return an iterator over the to relationships of this point
	 */
	Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType relType);

	/**
	 * Equivalent of getToRelationships(XBRLArcroleType) with the relationship type given by number
	 * and no base given.
	 */
	Iterator<XBRLRelationship> getToRelationships(int relationshipType);
	
	/**
	 * Returns an {@link Iterator} over the relationships that have this object as to point.
	 * @return an iterator over the to relationships of this point
	 */
	Iterator<XBRLRelationship> getToRelationships();
	
	/**
	 * @return the number of relationships that have this object as to point
	 */
	int getNumberOfToRelationships();

	/**
	 * Removes a relationship that has this object as from point
	 * @param rel {@link XBRLRelationship} to delete
	 * @return <code>true</code> if the XBRLRelationship was removed
	 * @throws XBRLInconsistentDTSException if there is an issue with the dts provided in the relationship object
	 */
	boolean removeFromRelationship(XBRLRelationship rel)
		throws XBRLInconsistentDTSException;

	/**
	 * Removes a relationship that has this object as to point
	 * @param rel {@link XBRLRelationship} to delete
	 * @return <code>true</code> if the XBRLRelationship was removed
	 * @throws XBRLInconsistentDTSException if there is an issue with the dts provided in the relationship object
	 */
	boolean removeToRelationship(XBRLRelationship rel)
		throws XBRLInconsistentDTSException;
	
	/**
	 * @return an {@link Iterator} over the bases of the relationships 
	 * of this XBRLRelationshipPoint object
	 * @throws XBRLValidationException if the relationships cannot be evaluated
	 */
	Iterator<DTSBase> getRelationshipsBases() throws XBRLValidationException;
	
	/**
	 * @param dts the base the relationships belong to
	 * @return an {@link Iterator} over the {@link QName names} of the relationship 
	 * types this XBRLRelationshipPoint object takes part in
	 * @throws XBRLValidationException if the relationships cannot be evaluated
	 */
	Iterator<QName> getRelationshipTypes(DTSBase dts) throws XBRLValidationException;
	
	/**
	 * Returns relationships chain grouped according to its order value
	 * 
	 * @param dts the base the relationships belong to
	 * @param relType the relationship type of the chain
	 * @return an iterator over the links of the chain. Each link contains the 
	 * relationships that share an order value
	 */
	Iterator<XBRLRelationshipsChainLink> getRelationshipsChain(DTSBase dts, QName relType);
	
}
