/*
 * Holds one dimension as reached from a hypercube, together with its domain. The constructor
 * follows the dimension's dimension-domain arcs, records in a map whether each member QName is
 * usable, and keeps the member uses in arc order. validate checks a context value against that map
 * and reports failures into a StringBuilder and an XDTValidationDimension. getExplicitMemberValue
 * reads the value from a fact's scenario or segment and falls back to getDefault. getDomain and
 * getNumberOfMembers expose only usable members, and clear releases the map and cascades to each
 * member use.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XDTDimensionUse {
	
	private XDTDimension dimension;
	private int arcroleType = 0;
	private int contextElement = 0;
	/**
	 * Maps a member QName to its usability, where true means usable. The constructor passes this
	 * same map object to every member use, and validate, getDefault, isUsable and the iterator all
	 * read it.
	 */
	private Map<QName,Boolean> domain = new HashMap<QName,Boolean>();
	/**
	 * Member uses ordered by XBRLRelationship.OrderComparator applied to their arcs.
	 */
	private List<XDTDomainMemberUse> vDomain = new LinkedList<XDTDomainMemberUse>();
	private XDTProcessor processor;
	/**
	 * Cached count of usable members; -1 means it has not been computed yet.
	 */
	private int usableMembers = -1;
	
	public XDTDimensionUse(XDTProcessor processor, XDTDimension dimension, DTSBase dtsBase, DefinitionLinkbase linkbase, int arcroleType, int contextElement) {
		
		// Maps each arc to the member use built for it, so that sorting the arcs afterwards also
		// orders the uses.
		Map<XBRLRelationship,XDTDomainMemberUse> ht = new HashMap<XBRLRelationship,XDTDomainMemberUse>();
		List<XBRLRelationship> vSorter = new LinkedList<XBRLRelationship>();
		
		this.processor = processor;
		this.dimension = dimension;
		this.arcroleType = arcroleType;
		this.contextElement = contextElement;
		
		XDTDomainMemberUse dmu;
		XDTDomainMember dm;
		XBRLRelationship rel;
		DTSBase base;
		QName qn;

		// Recogemos todas las relaciones dimension-domain salientes de la dimensión
		Iterator<XBRLRelationship> iIn = dimension.getItem().getFromRelationships(processor.getArcroleTypeDimensionDomain(), dtsBase); 
		
		while (iIn.hasNext()) {
			rel = iIn.next();
			// Calculamos la usabilidad de la relación
			Boolean usable = XDTProcessor.getUsable(rel);
			// Determinar la base del rol destino de la relación
			base = XDTProcessor.getTargetRoleBase(processor.getContainer(), rel, dtsBase);
			XMLFragment fragment = rel.getTo();
			
			// A usable target is shared through the processor. A non-usable one is removed from
			// the processor and wrapped in a fresh XDTDomainMember, whose constructor throws if
			// the item is a dimension or a hypercube.
			if (usable) {
				dm = processor.createOrGetDomainMember(fragment);
			} else {
				processor.removeDomainMember(fragment);
				dm = new XDTDomainMember((XBRLItem)fragment);
			}			
			
			qn = dm.getItem().getQName();
			// Una relación no usable prevalece sobre las usables del mismo miembro
			if (this.domain.get(qn) == null || !usable) {
				this.domain.put(qn, usable);
			}
			dmu = new XDTDomainMemberUse(processor, null, dm, this, base, domain, linkbase);
			ht.put(rel, dmu);
			vSorter.add(rel);
		}

		// Determinar el orden de las relaciones
		Collections.sort(vSorter, XBRLRelationship.OrderComparator);
		
		
		// Creación de objetos de uso para los miembros del dominio
		for(XBRLRelationship _rel : vSorter) {
			vDomain.add(ht.get(_rel));
		}
	}
	
	public Collection<XDTDomainMemberUse> getUsesOfDomainMembers() {
		return vDomain;
	}
	
	/**
	 * For an explicit dimension (type 1), the value is prop's QName, or the dimension default when
	 * prop is null. A null value, a value missing from domain, or one mapped to false returns
	 * false and appends a message. For other types, the result is simply whether prop is non-null.
	 */
	public boolean validate(XMLFragment prop, StringBuilder builder, XDTValidationDimension dim, String unitRef) {

		QName dimensionValue;
		boolean valida;

		// Mensaje de log
		if (processor.logger.isDebugEnabled()) {
			
			String elementName = dimension.getItem().getQName().toString();
			processor.logger.debug("Validating dimension " + elementName + " " + (dimension.getDimensionType() == 1 ? "(explicit)" : "(implicit)"));
		}
		
		if (dimension.getDimensionType() == 1) {

			if (prop != null) {
				dimensionValue = prop.getQNameValue();
				// The default may only be implied, never reported: an explicit value equal to it
				// throws instead of returning false.
				if(dimensionValue.equals(dimension.getDefault())) {

					// Mensaje de log
					if (processor.logger.isDebugEnabled()) {
						
						processor.logger.debug("The default value cannot appear in the instance.");
					}					

					String message = String.format(Messages.getString("XDTDimensionUse.DEFAULTVALUEREPORTEDFORDIMENSION"), unitRef, dimension.getItem().getQName().toString(), dimensionValue.toString()); //$NON-NLS-1$
					QName ec = new QName("http://xbrl.org/2005/xbrldi/errors", "DefaultValueUsedInInstanceError");
					throw new XDTRuntimeException(ec, message);
				}
			} else {
				dimensionValue = dimension.getDefault();
			}
			
			if (dimensionValue == null) { // Comprobación de un valor de dimensión
				
				// Mensaje de log
				if (processor.logger.isDebugEnabled()) {
					
					processor.logger.debug("No data for dimension in context or default value. Dimension is not valid.");
				}					
				
				builder.append(" ");  //$NON-NLS-1$
				builder.append(Messages.getString("XDTDimensionUse.NODIMENSIONVALUEFOUND")); //$NON-NLS-1$
				dim.setMessageToken("XDTDimensionUse.NODIMENSIONVALUEFOUND");
				return false;
			}
			// Null means the value is not a domain member at all; false means at least one arc to
			// it is not usable.
			Boolean result = this.domain.get(dimensionValue);
			
			if (result == null) {

				// Mensaje de log
				if (processor.logger.isDebugEnabled()) {
					
					processor.logger.debug("Dimension (" + dimensionValue.toString() + ") is not a domain member. Dimension is not valid.");
				}
				
				valida = false;
				builder.append(" ");  //$NON-NLS-1$
				builder.append(String.format(Messages.getString("XDTDimensionUse.VALUENOTINDOMAIN"), dimensionValue.toString())); //$NON-NLS-1$
				// Both failure branches list the usable members in the message and pass the same
				// usable subset to dim.
				documentListOfDomainMembers(this.domain, builder);
				dim.setValueNotInDomain("XDTDimensionUse.VALUENOTINDOMAIN", dimensionValue, filterUsableDomain(domain));
			} else {
				
				valida = result.booleanValue();

				// Mensaje de log
				if (processor.logger.isDebugEnabled()) {
					
					processor.logger.debug("Dimension value (" + dimensionValue.toString() + ") dimension is (" + (valida ? "valid" : "invalid") + ").");
				}
		
				if (!valida) {
					builder.append(" ");  //$NON-NLS-1$
					builder.append(String.format(Messages.getString("XDTDimensionUse.VALUENOTINDOMAIN"), dimensionValue.toString())); //$NON-NLS-1$
					documentListOfDomainMembers(this.domain, builder);
					dim.setValueNotInDomain("XDTDimensionUse.VALUENOTINDOMAIN", dimensionValue, filterUsableDomain(domain));
				}
				
			}
			
			// Comprobación de un valor de dimensión
			return valida;
				
		} else {

			// Mensaje de log
			if (processor.logger.isDebugEnabled()) {

				valida = (prop != null);
				processor.logger.debug("Dimension is (" + (valida ? "valid" : "invalid") + ").");
			}
			
			if (prop != null) {
				valida = true;
			} else {
				valida = false;
				dim.setMessageToken("XDTDimensionUse.TYPEDDIMENSIONVALUENOTFOUND");
			}
			return valida;
		}
	}
	
	// Devolver la lista solamente con los miembros del dominio usables
	private Collection<QName> filterUsableDomain(Map<QName,Boolean> domain) {
		
		List<QName> list = new LinkedList<QName>();
		
		for(Map.Entry<QName, Boolean> row : domain.entrySet()) {
			if (row.getValue()) {
				list.add(row.getKey());
			}
		}
		
		return list;
	}

	/**
	 * Appends each usable member QName followed by a newline, in HashMap key order. When no member
	 * is usable, it appends the empty-domain message instead.
	 */
	private void documentListOfDomainMembers(Map<QName,Boolean> domain, StringBuilder builder) {
		
		Iterator<QName> iterator = domain.keySet().iterator();
		QName k;
		boolean ds = true;
		
		while (iterator.hasNext()) {
			k = iterator.next();
			if (domain.get(k).booleanValue()) {
				ds = false;
				builder.append(k.toString());
				builder.append('\n');
			}
		}
		
		if (ds) {
			builder.append(Messages.getString("XDTDimensionUse.THEDOMAINISEMPTY")); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * contextElement 4 reads the scenario of the fact's context and 3 reads its segment. Any other
	 * value, or a missing scenario or segment, yields getDefault().
	 */
	public QName getExplicitMemberValue(XBRLFactItem fact, int contextElement) {
		
	    XBRLScenario scenario;
	    Iterator<XMLFragment> iterator = null;
	    XBRLSegment seg;
	    XBRLContext c1;
	    
	    c1 = fact.getContext();
	    
	    if (contextElement == 4) {
	    	
	    	scenario = c1.getScenario();
	    	
	    	if (scenario != null) {
	    		iterator = scenario.getElements();
	    	} else {
	    		iterator = null;
	    	}
	    	
	    } else if (contextElement == 3) {
	    	
	        seg = c1.getEntity().getSegment();
	        
	        if (seg != null) {
	        	iterator = seg.getElements();
	        } else {
	        	iterator = null;
	        }
	    }

	    if (iterator == null) {
	    	
	    	// Sin contenedor: usar el valor por defecto
	    	return getDefault();
	    }
	    
	    return getExplicitMemberValue(iterator);	}
	
	public QName getExplicitMemberValue(XBRLDimensionsContainer dimensionsContainer) {
		return getExplicitMemberValue(dimensionsContainer.getElements());
	}

	/**
	 * Returns the QName content of the first explicit-member element whose dimension attribute
	 * names this dimension. With no such element it returns getDefault(), so an absent member
	 * means the default one.
	 */
	private QName getExplicitMemberValue(Iterator<XMLFragment> iterator) {
		
	    QName qname;
	    XMLFragment xf;
	    
	    
	    while (iterator.hasNext()) {
	    	
	    	xf = iterator.next();
	    	qname = dimension.getItem().getQName();
	    	if (xf.getNodeName().equals(XDTProcessor.explicitMemberContainerQName)) {
	    		if (xf.getAttributeQNameValue(XDTProcessor.dimensionQName).equals(qname)) {
	    			return xf.getQNameValue();
	    		}
	    	}
	    }
	    return getDefault();
	}
	
	/**
	 * Returns the dimension default only when it is in the domain and usable. A missing default,
	 * one outside the domain, or one mapped to false all give null.
	 */
	private QName getDefault() {
		
		QName dv = dimension.getDefault();
		
		if (dv == null) {
			return null;
		} else {
			Boolean use = domain.get(dv);
			if (use == null) {
				return null;
			} else if (use == true) {
				return dv;
			}
		}
		return null;
	}
	
	public XDTDimension getDimension() {
		return dimension;
	}

	public int getArcroleType() {
		return arcroleType;
	}

	public int getContextElement() {
		return contextElement;
	}
	
	/**
	 * Joins prefix and local part with a colon, e.g. prefix ex and local part dim give ex:dim.
	 * With an empty prefix only the local part is returned.
	 */
	public String getName() {
		StringBuilder b = new StringBuilder();
		QName qn = dimension.getItem().getQName();
		b.append(qn.getPrefix());
		if (b.length() > 0) {
			b.append(':');
		}
		b.append(qn.getLocalPart());
		return b.toString();
	}
	
	public Iterator<QName> getDomain() {
		return new UsableMembersIterator();
	}

	/**
	 * Look-ahead iterator over the domain keys that skips members mapped to false. next holds the
	 * member to return and hasNext records whether one was found. The constructor reads domain, so
	 * it cannot be created after clear.
	 */
	private class UsableMembersIterator implements Iterator<QName> {

		private Iterator<QName> backIter = null;
		private boolean hasNext = false;
		private QName next = null;
		
		private UsableMembersIterator() {
			backIter = domain.keySet().iterator();
			hasNext = advance();
		}
		
		/**
		 * Moves to the next usable key, leaving it in next, and returns false when the keys run
		 * out.
		 */
		private boolean advance() {
			
			while(backIter.hasNext()) {
				next = backIter.next();
				// Comprobar si el miembro del dominio es usable
				if (domain.get(next)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean hasNext() {
			return hasNext;
		}

		public QName next() {
			QName v = next;
			hasNext = advance();
			return v;
		}

		public void remove() {
			backIter.remove();
		}
		
	}

	/**
	 * Explicit dimensions count their usable members through getDomain; typed ones (type 2) count
	 * as 1. Example: three members, one of them non-usable, give 2. The first result is cached,
	 * while any other type leaves -1, which is returned and recounted on each call.
	 */
	public int getNumberOfMembers() {
		
		if (usableMembers == -1) {
			if (getDimension().getDimensionType() == 1) {
				usableMembers = 0;
				Iterator<QName> i = getDomain();
				while(i.hasNext()) {
					i.next();
					usableMembers += 1;
				}
			} else if (getDimension().getDimensionType() == 2) {
				// Una dimensión tipada cuenta como si tuviera un sólo miembro
				usableMembers = 1;
			}
		}
		return usableMembers;
	}

	/**
	 * A value that is not in the domain counts as not usable.
	 */
	public boolean isUsable(QName value) {
		Boolean use = domain.get(value);
		if (use == null) {
			return false;
		} else {
			return use;
		}
	}
	
	/**
	 * Hash and equality use only the dimension and the domain map. Two uses with the same members
	 * and usability but a different arcrole type or context element are therefore equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof XDTDimensionUse)) {
			return false;
		}
		XDTDimensionUse other = (XDTDimensionUse) obj;
		if (dimension == null) {
			if (other.dimension != null) {
				return false;
			}
		} else if (!dimension.equals(other.dimension)) {
			return false;
		}
		if (domain == null) {
			if (other.domain != null) {
				return false;
			}
		} else if (!domain.equals(other.domain)) {
			return false;
		}
		return true;
	}

	/**
	 * Clears each member use as well. Afterwards the domain map is null, so methods that read it
	 * must not be called.
	 */
	public void clear() {
		this.dimension = null;
		this.processor = null;
		if (domain != null) {
			domain.clear();
			domain = null;
		}
		if (vDomain != null) {
			for(XDTDomainMemberUse dmu : vDomain) {
				dmu.clear();
			}
			vDomain.clear();
			vDomain = null;
		}
	}
	
}
