/*
 * Represents one has-hypercube use of a hypercube, with its arcrole (all or notAll), the base it
 * applies in, and its dimensions. The constructor first reads and checks the relationship's
 * contextElement and closed flag. Then, for each hypercube-dimension relationship from the
 * hypercube item in dimensionDefaultUseBase, it builds one XDTDimensionUse. validate checks each
 * dimension against the context's fragments and removes the matched entries. A closed hypercube
 * then rejects any fragment left over, and notAll inverts the outcome. equals and hashCode ignore
 * the dimension map, and clear drops every reference, so the object can't be used afterwards.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class XDTHypercubeUse {
	private boolean closed;
	/**
	 * Only the value ALL keeps the result of validate as is; any other value inverts it.
	 */
	private int arcroleType; // ALL or NOTALL
	private DTSBase useBase;
	private QName hypercubeName;
	private Map<QName, XDTDimensionUse> dimensions;
	private XDTProcessor processor;
	/**
	 * Set to SEGMENT or SCENARIO by readContextElementAndClosed, which throws rather than leave it
	 * UNDEFINED.
	 */
	private int contextElement;

	
	// to generate hashCode (lazy)
	private Integer cachedHash;
	
	/**
	 * Arcrole codes stored in arcroleType; UNDEFINED is also the starting value of contextElement.
	 */
	public final static int ALL = 1;
	public final static int NOTALL = 2;
	public final static int UNDEFINED = 0;
	
	/**
	 * Codes for contextElement, numbered apart from the arcrole codes 0 to 2.
	 */
	public final static int SEGMENT =3; //ENUM segment scenario 
	public final static int SCENARIO = 4;
	public final static int DEFAULT=5;
	
	
	// constructor
	public XDTHypercubeUse(XDTProcessor processor, XDTHypercube hypercube, int arcroleType, DTSBase useBase, DTSBase dimensionDefaultUseBase, DefinitionLinkbase linkbase, XBRLRelationship hasHypercube) {
		// Insertion order is kept, so validate checks dimensions in relationship order.
		this.dimensions = new LinkedHashMap<QName, XDTDimensionUse>();
		this.cachedHash = null;
		this.arcroleType = arcroleType;
		this.useBase = useBase;
		this.hypercubeName = hypercube.getItem().getQName();
		this.processor = processor;
		// Must run before the dimension loop, because each XDTDimensionUse is given
		// this.contextElement.
		this.readContextElementAndClosed(hasHypercube);

		// get dimensions that this hypercube affects
		if(dimensionDefaultUseBase != null){
			// get dimension declaration
			Iterator<XBRLRelationship> dimensionDeclIterator = hypercube.getItem().getFromRelationships(processor.getArcroleTypeHypercubeDimension(), dimensionDefaultUseBase);
			// If dimensionDefaultUseBase is null this loop is skipped and the hypercube has no
			// dimensions, so validate only applies the closed check.
			while(dimensionDeclIterator.hasNext()) {
				XBRLRelationship hypercubeDimensionDeclaration = dimensionDeclIterator.next();
				DTSBase dimensionBase = XDTProcessor.getTargetRoleBase(processor.getContainer(), hypercubeDimensionDeclaration, dimensionDefaultUseBase);
				// get dimension from reference cache
				XDTDimension dimension = processor.createOrGetDimension(hypercubeDimensionDeclaration.getTo()); 
				XDTDimensionUse dimensionUse = new XDTDimensionUse(processor, dimension, dimensionBase, linkbase, this.arcroleType, this.contextElement);
				// A second relationship to the same dimension QName replaces the earlier use but
				// keeps its first position in the map.
				this.dimensions.put(dimension.getItem().getQName(), dimensionUse);
			}
		}
	}

	
	/**
	 * @param hasHypercube
	 */
	private void readContextElementAndClosed(XBRLRelationship hasHypercube) {
		String attValue;
		this.contextElement = XDTHypercubeUse.UNDEFINED;
		attValue =hasHypercube.getAttributeValue(XDTProcessor.contextElement);
		if(attValue==null)
		{
			// A missing contextElement attribute stops construction with this XDT error code.
			throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors","HasHypercubeMissingContextElementAttributeError"),"Hypercube declarations MUST have a contextElement attribute");
		}
		if("segment".equals(attValue))
		{
			this.contextElement = XDTHypercubeUse.SEGMENT;
		}
		else if("scenario".equals(attValue))
		{
			this.contextElement = XDTHypercubeUse.SCENARIO;
		}
		// The match is case sensitive, so a value such as "Segment" leaves UNDEFINED and throws.
		if(this.contextElement==XDTHypercubeUse.UNDEFINED)
		{
			throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors","HasHypercubeMissingContextElementAttributeError"),"Invalid content in contextElement attribute");
		}

		this.closed = XDTProcessor.isClosed(hasHypercube);
	}

	
	/**
	 * @return Returns the contextElement.
	 */
	public int getContextElement() {
		return contextElement;
	}
	
	/**
	 * Same value as isClosed.
	 */
	public boolean getClosed() {
		return this.closed;
	}

	public boolean isClosed() {
		return this.closed;	
	}

	public boolean isOpen() {
		return !this.closed;	
	}

	public int getArcroleType() {
		return this.arcroleType;
	}
	
	public DTSBase getUseBase() {
		return this.useBase;
	}

	
	/**
	 * @param matching
	 * @param XDTMessages
	 * @param hypercubeStatus
	 * @param contextID
	 * @return
	 */
	public boolean validate(Map<QName, XMLFragment> matching, StringBuilder XDTMessages, XDTValidationHypercube hypercubeStatus, String contextID) {
		// matching maps dimension QNames to context fragments and is changed in place: each
		// checked dimension's entry is removed, so a caller that needs the map later must pass a
		// copy.
		boolean valid = true;

		if (this.processor.logger.isDebugEnabled()) { 
			this.processor.logger.debug("Validating Hypercube " + this.getName());
		}

		
		StringBuilder sIndividualMessages = new StringBuilder();
		XDTValidationDimensions ivd = new XDTValidationDimensions();
		// all dimensions must match
		Iterator<XDTDimensionUse> i = this.getDimensions();
		// Stops at the first invalid dimension: later dimensions get no status entry and stay in
		// matching.
		while (valid && i.hasNext()) {
			XDTDimensionUse d = i.next();
			sIndividualMessages.append(Messages.getString("XDTHypercubeUse.DIMENSION"));
			sIndividualMessages.append(" ");
			sIndividualMessages.append(d.getName());
			QName qn =d.getDimension().getItem().getQName(); 
			//create new dimension to hold status and message
			XDTValidationDimension ivdtemp =ivd.addDimension(qn);

			StringBuilder messages=new StringBuilder();
			// matching.get returns null when the context has no fragment for this dimension, and
			// the dimension use decides that case.
			valid = d.validate(matching.get(qn), messages, ivdtemp, contextID);
			ivdtemp.setValidationResult(valid);
			sIndividualMessages.append(" ");
			if (valid) {
				sIndividualMessages.append(Messages.getString("XDTHypercubeUse.VALID"));
			} else {
				sIndividualMessages.append(Messages.getString("XDTHypercubeUse.INVALID"));
				sIndividualMessages.append(messages);
			}
			sIndividualMessages.append(".\n");
			// Removing matched dimensions is what lets the closed check find extra content.
			matching.remove(qn);
		}
			
		// check closed 
		if (valid && this.closed) {
			if (matching.size() > 0) {
				valid = false;
				if (this.processor.logger.isDebugEnabled()) { 
					this.processor.logger.debug("Hypercube is closed but extra data in context container exist");
					for(XMLFragment xf : matching.values()){
						this.processor.logger.debug("Unexpected data: "+xf.toString());
					}
				}
				sIndividualMessages.append(Messages.getString("XDTHypercubeUse.CLOSEDBUTUNWANTEDFOUND"));
				sIndividualMessages.append("\n");
				sIndividualMessages.append(Messages.getString("XDTHypercubeUse.UNEXPECTEDNODES"));
				for(XMLFragment xf:matching.values()){
					sIndividualMessages.append("\n");
					sIndividualMessages.append(xf.toString());
				}
				// The message holds the matching map itself, not a copy, with the unexpected
				// fragments still in it.
				ivd.setMessage(new XDTValidationDimensionsMessage("XDTHypercubeUse.CLOSEDBUTUNWANTEDFOUND","XDTHypercubeUse.UNEXPECTEDNODES",matching));
			}
		}

		if (this.processor.logger.isDebugEnabled()) { 
			this.processor.logger.debug("Hypercube is " + (valid?"valid":"invalid") + " Operation is " + (this.arcroleType == XDTHypercubeUse.ALL?"(all)":"(not all)"));
		}
		
		// For notAll, a context that fully matches is invalid, and one that fails a dimension or
		// the closed check is valid.
		valid = (this.arcroleType == XDTHypercubeUse.ALL) ? valid : !valid;
		
		// Messages and per-dimension status are recorded only for a final invalid result,
		// including a notAll match whose messages all read valid.
		if(!valid)
		{
			XDTMessages.append('\n');
			XDTMessages.append(sIndividualMessages);
			hypercubeStatus.setValidationDimensions(ivd);
		}
		return valid;
	}

	/**
	 * Gives "prefix:local", or just the local part when the prefix is empty; for example, ex and
	 * Cube give "ex:Cube".
	 */
	public String getName() {
		StringBuilder name = new StringBuilder();

		name.append(this.hypercubeName.getPrefix());
		if (name.length() > 0) name.append(':');
		name.append(this.hypercubeName.getLocalPart());

		return name.toString();
	}


	public QName getQName() {
		return this.hypercubeName;
	}


	public Iterator<XDTDimensionUse> getDimensions() {
		return this.dimensions.values().iterator();
	}


	public int getNumberOfDimensions() {
		return this.dimensions.size();
	}


	/**
	 * @param qname
	 * @return
	 */
	public XDTDimensionUse getDimension(QName qname) {
		return this.dimensions.get(qname);
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Computed once; clear nulls hypercubeName and useBase afterwards, but the cached value is
		// kept.
		if (this.cachedHash != null) return this.cachedHash.intValue();
		
		final int PRIME = 31;
		this.cachedHash = 1;
		this.cachedHash = PRIME * this.cachedHash + this.arcroleType;
		// 1231 and 1237 follow Boolean.hashCode.
		this.cachedHash = PRIME * this.cachedHash + (this.closed ? 1231 : 1237);
		this.cachedHash = PRIME * this.cachedHash + this.contextElement;
		this.cachedHash = PRIME * this.cachedHash + ((this.hypercubeName == null) ? 0 : this.hypercubeName.hashCode());
		this.cachedHash = PRIME * this.cachedHash + ((this.useBase == null) ? 0 : this.useBase.hashCode());
		return this.cachedHash.intValue();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) return false;
		final XDTHypercubeUse other = (XDTHypercubeUse) obj;
		if (this.arcroleType != other.arcroleType) return false;
		if (this.closed != other.closed) return false;
		if (this.contextElement != other.contextElement) return false;
		if (this.hypercubeName == null) {
			if (other.hypercubeName != null) return false;
		} else if (!this.hypercubeName.equals(other.hypercubeName)) return false;
		if (this.useBase == null) {
			if (other.useBase != null) return false;
		} else if (!this.useBase.equals(other.useBase)) return false;
		return true;
	}

	
	/**
	 * Clears every dimension use, then nulls the fields; getName, getDimensions and validate
	 * dereference them, so the object must not be used after this.
	 */
	public void clear() {
		this.hypercubeName =null;
		this.processor =null;
		this.useBase =null;
		// The null check lets clear run a second time without failing.
		if(this.dimensions != null) {
			Iterator<XDTDimensionUse> i = this.dimensions.values().iterator();
			while(i.hasNext()) {
				XDTDimensionUse XDTDimensionUse =i.next();
				XDTDimensionUse.clear();
			}
			this.dimensions.clear();
			this.dimensions =null;
		}
	}
	

}
