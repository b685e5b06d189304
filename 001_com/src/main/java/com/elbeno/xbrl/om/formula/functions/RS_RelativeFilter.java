/*
 * Evaluates a relative-filter test as an XPath function. It takes a candidate item, the QName of a
 * variable and a relative filter id. The candidate is compared with that variable's last evaluated
 * value on every aspect the matching filter does not list as related. It gets the variable set
 * under evaluation from the formula processor and reads the previous value from the named
 * variable's use. It then scans the filters of the variable currently under evaluation and, for
 * each relative filter with the given id, runs the aspect tests in turn. It returns false at the
 * first aspect that differs and true otherwise.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFConceptAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFDimensionsTestController;
import com.elbeno.xbrl.om.formula.aspects.tests.XFEntityAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFLocationAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFPeriodAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFUnitAspectTest;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.XBRLRelativeFilter;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;

public class RS_RelativeFilter extends XFFunction {
	
	private static final long                   serialVersionUID      = 8343070048445890903L;
	

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException 
	{
		// Arguments are, in order: the candidate item, the QName of the referenced variable, and
		// the numeric id of the relative filter.
		Item argumentItem = argument[0].evaluateItem(context);
		Item nextArgument = argument[1].evaluateItem(context);
	    Item variableId   = argument[2].evaluateItem(context);
		
		XBRLVariablesHolder xbrlHolder = getFormulaProcessor().getUnderEvaluationVariableSet();
		// Variable uses can only be looked up on a variable-set resource, so any other kind of
		// holder is rejected with an XPathException.
		if (!(xbrlHolder instanceof XBRLVariableSetResource)) {
			throw new XPathException("Relative filter used in the wrong place?");
		}
		
		XBRLVariableSetResource holder = ((XBRLVariableSetResource)xbrlHolder);
		XBRLVariableResourceUse  use = holder.getVariableUse(XMLTools.javaxQName((QNameValue)nextArgument));
		
		// A referenced variable that has not been evaluated has no previous value to compare
		// against, so the test fails instead of matching.
		if (!use.isEvaluated()) {
			return BooleanValue.FALSE;
		}
		
		// get the previous value
		
		XdmValue value    = use.getLastEvaluatedValue(use.getVariableResource().getXMLFragment(), null);
		// This is the use of the variable currently under evaluation; its filters are scanned for
		// the relative filter id, while the variable named by the second argument supplies the
		// previous value.
		XBRLVariableResourceUse suse = holder.getVariableUse(getFormulaProcessor().getUnderEvaluationVariableName());
		
		// if the current item is not a factItem, it is not tested
		if (!(argumentItem instanceof XBRLFactItem)) {
			return BooleanValue.FALSE;
		}
		
		XBRLFactItem item = (XBRLFactItem)argumentItem;	
		// The cast requires the third argument to evaluate to an integer value.
		Int64Value v      = (Int64Value)variableId;
			
		try {
			// Every relative filter whose id matches is checked, so all of them must pass; if none
			// matches, the loop ends without a test and the function returns true.
			for (XBRLFilterUse filterUse : suse.getVariableResource().getFilters(Aspects.NULL)) {
				if (filterUse.getFilter() instanceof XBRLRelativeFilter) {
					XBRLRelativeFilter filter = (XBRLRelativeFilter)filterUse.getFilter();				

					if (filter.getRelativeFilterId().longValue() == v.longValue()) {
							
						// Aspects listed as related are skipped, and every other aspect must be
						// equivalent between the candidate and the previous value.
						Set<Aspect>  aspects = filter.getRelatedAspect();
						if (!aspects.contains(Aspects.LOCATION)) {
							if (!XFLocationAspectTest.getInstance().equivalentValues(item, value)) 
								return BooleanValue.FALSE;
						}

						if (!aspects.contains(Aspects.CONCEPT)) {
							if (!XFConceptAspectTest.getInstance().equivalentValues(item, value)) 
								return BooleanValue.FALSE;
						}

						if (!aspects.contains(Aspects.ENTITYIDENTIFIER)) {
							if (!XFEntityAspectTest.getInstance().equivalentValues(item, value)) 
								return BooleanValue.FALSE;
						}

						if (!aspects.contains(Aspects.PERIOD)) {
							if (!XFPeriodAspectTest.getInstance().equivalentValues(item, value)) 
								return BooleanValue.FALSE;
						}

						if (!aspects.contains(Aspects.UNIT)) {
							if (!XFUnitAspectTest.getInstance().equivalentValues(item, value)) 
								return BooleanValue.FALSE;
						}

						// The aspect model decides which segment and scenario aspects are
						// compared: the complete segment and scenario for a non-dimensional model,
						// or the non-XDT parts plus dimensions otherwise.
						if (holder.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
							if (!aspects.contains(Aspects.COMPLETESEGMENT)) {
								if (!XFCompleteSegmentAspectTest.getInstance().equivalentValues(item, value)) 
									return BooleanValue.FALSE;
							}

							if (!aspects.contains(Aspects.COMPLETESCENARIO)) {
								if (!XFCompleteScenarioAspectTest.getInstance().equivalentValues(item, value)) 
									return BooleanValue.FALSE;
							}

						} else {
							if (!aspects.contains(Aspects.NONXDTSEGMENT)) {
								if (!XFNonXDTSegmentAspectTest.getInstance().equivalentValues(item, value)) 
									return BooleanValue.FALSE;
							}
							
							if (!aspects.contains(Aspects.NONXDTSCENARIO)) {
								if (!XFNonXDTScenarioAspectTest.getInstance().equivalentValues(item, value)) 
									return BooleanValue.FALSE;
							}
							if (!aspects.contains(Aspects.DIMENSION)) {

								XDTProcessor xdt = null;
								try {
									// An XDT processor over the DTS is built only to look up
									// dimension defaults; licence and validation failures are
									// rethrown as XPathException.
									xdt = XDTProcessor.create(getDTSContainer());
								} catch (LicenseVerificationException e) {
									throw new XPathException(e);
								} catch (XBRLValidationException e) {
									throw new XPathException(e);
								}
								

								// test the dimensions of item plus the ones of value that are missing in item but have a default,
								// except the related ones
								
								XFDimensionsTestController tester = new XFDimensionsTestController(getFormulaProcessor(), 
										                                                           filter);
								Set<QName>   dims  = new HashSet<QName>();
								
								// The cast requires the previous value to be a single node whose
								// underlying node is an XBRLFactItem.
								FContext context1  = new FContext(((XBRLFactItem)((XdmNode)value).getUnderlyingNode()).getElementDefinition(), 
										                          ((XBRLFactItem)((XdmNode)value).getUnderlyingNode()).getContext());
								FContext context2  = new FContext(  item.getElementDefinition(),  item.getContext());
										                          
								dims.addAll(context2.getDimensions());
								// Example: the candidate has D1 and the previous value has D1 and
								// D2. If D2 has a default, the set becomes {D1, D2}; if it has
								// none, it stays {D1}.
								for (QName dim : context1.getDimensions()) {
									if (!dims.contains(dim) && xdt.getDimension(dim).getDefault() != null) {
										dims.add(dim);
									}
								}
								dims.removeAll(aspects);
								tester.setDimensionsToTest(dims);
								try {
									if (!tester.equivalentValues(item, value)) 
										return BooleanValue.FALSE;
								} finally {
									// The dimension selection is cleared even when the test
									// returns false or throws.
									tester.setDimensionsToTest(null);
								}
									
							}
						}
					}
				}
			}
		} catch (XFValidationException e) {
			// Validation failures raised by the aspect tests are wrapped so callers only see
			// XPathException.
			throw new XPathException(e);
		}
		
		// Reached when every compared aspect was equivalent, or when no relative filter carried
		// the given id.
		return BooleanValue.TRUE;
	}
	
}
