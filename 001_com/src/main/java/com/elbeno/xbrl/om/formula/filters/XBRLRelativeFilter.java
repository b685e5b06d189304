package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.EmptySet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Relative filter is more of a marker for a variable that requires to be re-included
 * on a consistency assertion.
 * 
 * The resource has in fact been loaded already into the base formula so here there are
 * two choices.  Either actually load the inner filters and build based on that result
 * or simply return an always true filter and include the name of the variable to be
 * added to the final list of all the variables.
 * 
 * Chose the second approach to facilitate the recompilation of the xpath expression on
 * the consistency assertions.
 * 
 * Information on the filter to be used for the recompilation of the 
 * consistency assertions.
 * 
 *
 */
public class XBRLRelativeFilter extends XBRLFormulaFilterBase {

	// Identifier for serialization purpose
	private static final long serialVersionUID = -7560901034690823158L;

	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/relative", "relativeFilter", "rf");
	/**
	 * Attribute names read from the filter resource.
	 */
	public final static QName variable = new QName("variable");
	public final static QName dimension = new QName("dimension");
	
	// Captured fields from the formula assertion definition
	private QName varName = null;
	private String xPathTerm = null;
	private Set<Aspect> aspects = new HashSet<Aspect>();
	/**
	 * A class-wide counter shared by every relative filter. Each instance takes its id lazily in
	 * getRelativeFilterId, so ids follow the order of first call, starting at 0.
	 */
	private static long relativeFilterId = 0;
	private Long filterId = null;
	
	/**
	 * Constructor taking only the DTS container
	 */
	public XBRLRelativeFilter(DTSContainer dtsCont) {
		// This constructor neither reads the variable nor compiles, so varName and xPathTerm stay
		// null.
		super(dtsCont);
	}
	
	/**
	 * Constructor of the class to be used on the global filter node processor
	 * @param processor Base formula processor
	 * @param resource Base resource for the filter
	 */
	public XBRLRelativeFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// readVariable must run before compilation, because the term embeds varName.
		super(processor, resource);
		// Read the referenced variable
		readVariable();
		// Compile the filter
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
		}
	}

	/**
	 * The term always lets the fact through to a callback with the context item, the variable's
	 * namespace and local part, and this filter's id. For variable v in namespace N with id 3 it
	 * yields rsfcntl:relativeFilterCallback(.,QName("N","v"),3). The prefix is dropped.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// This filter is assumed to be always true with a callback related to the used variable
		// to use with the xpath expression on the consistency assertions
		xPathTerm = "rsfcntl:relativeFilterCallback(.,QName(\"" + varName.getNamespaceURI() + "\",\"" + varName.getLocalPart() + "\")," + getRelativeFilterId() + ")";
		return true;
	}
	
	/**
	 * Returns the internally used id for the relative filter
	 * @return
	 */
	public Long getRelativeFilterId() {
		
		// Check if it was initialized
		if (filterId == null) {
			// The id is taken only once, so later calls and recompilations reuse the same id.
			filterId = relativeFilterId;
			relativeFilterId++;
		}
		return filterId;
	}
		
	/**
	 * Reads the variable using the DTS namespace for prefix
	 */
	private void readVariable() {
		
		// Using the internal base resource
		varName = getVariableName(this);
	}
	
	/**
	 * Use a common method to obtain the variable name given the internal filter resource
	 * @param resource
	 * @return
	 */
	private QName getVariableName(XBRLResource resource) {
		
		// Get the name of the variable
		QName name = resource.getAttributeQNameValue(variable);
		// An unprefixed name is rebuilt with an empty namespace URI, so it never carries a
		// namespace.
		if (name.getPrefix().length() == 0)
			name = new QName("", name.getLocalPart());
		return name;
	}
	
	/**
	 * The referenced variable is always reported, so the dependency survives even though the term
	 * itself only calls back.
	 */
	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {
	
		// The used variable
		variables.add(varName);
	}
	
	@Override
	public Set<Aspect> getRelatedAspect() {
		// Empty until setCoveredAspects is called, and null after clear. The set is returned by
		// reference, so callers see later clear calls but not later replacements.
		return aspects;
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		return xPathTerm;
	}
	
	/**
	 * Used to set information about the coveredAspects for the filter; 
	 * simply collect metadata about it on the fly to produce by reference a 
	 * collection of aspects coherent with the used coveredAspects value
	 * @param coveredAspects
	 */
	public void setCoveredAspects(Set<Aspect> coveredAspects) {
		
		// Make sure is not null
		if (coveredAspects == null)
			coveredAspects = EmptySet.newInstance();
		
		// Reset
		aspects = new HashSet<Aspect>(coveredAspects);
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		// This filter has nothing to do with DTS distinct values
		return null;
	}
	
	/**
	 * Releases the references held by the filter
	 */
	@Override
	public void clear() throws Throwable {
		// Invoke the super call first including the clean up of the predicate, etc
		super.clear();
		// Now the aspects
		if (aspects != null) {
			// Emptying before dropping also empties any set handed out earlier by
			// getRelatedAspect.
			aspects.clear();
			aspects = null;
		}
		// Clean the related member
		varName = null;
		// After clear, getXPathTerm returns null.
		xPathTerm = null;
	}
}
