/*
 * Implements the uncovered-aspect formula function. It asks the formula processor for the resolver
 * of the value now being evaluated, maps the aspect-name string argument to an Aspect, and has the
 * resolver supply a node for that uncovered aspect. From the fact behind that node it picks the
 * part the aspect names, such as the concept QName, the context period, the unit or a dimension
 * value. It returns that part as a sequence of zero or one items, or, for the non-XDT aspects, as
 * the iterator getRemainder gives. The call works only while a resolver is set and is marked as an
 * implicit filter.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFFEInvalidFunctionUse;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLIdentifier;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.QNameValue;

public class XFF_uncovered_aspect extends XFFunction {

	private static final long serialVersionUID = 4267136777903057503L;

	/**
	 * Nothing is cached between calls. The aspect string is read from the first argument, and the
	 * second argument is read only for the dimension aspect.
	 */
	public SequenceIterator iterate(final XPathContext context) throws XPathException {
		// Null means the formula processor has nothing under evaluation to resolve against. The
		// codes 0 and 1 tell this case apart from a resolver that is not an implicit filter.
		HasUncoveredAspectValueResolver hvafv = getFormulaProcessor().getUnderEvaluationUncoveredAspectValue();
		if (hvafv == null)
			throw new XFFEInvalidFunctionUse(0);

		if (!hvafv.isImplicitFilter())
			throw new XFFEInvalidFunctionUse(1);
		
		// The match against the names below is exact and case-sensitive. A string that matches
		// none of them, such as "Concept", leaves aspect as Aspects.NULL, which is still passed to
		// the resolver.
		String aspectStr = argument[0].evaluateItem(context).getStringValue();
		
		Aspect aspect = Aspects.NULL;
		
		// This is set only for the dimension aspect, where it carries the dimension QName; for
		// every other aspect it is passed to the resolver as null.
		Aspect dimensionAspect = null;
		
		QName name = null;
		
		if ("concept".equals(aspectStr)) {
			aspect = Aspects.CONCEPT;
		} else if ("entity-identifier".equals(aspectStr)) {
			aspect = Aspects.ENTITYIDENTIFIER;
		} else if ("location".equals(aspectStr)) {
			aspect = Aspects.LOCATION;
		} else if ("period".equals(aspectStr)) {
			aspect = Aspects.PERIOD;
		} else if ("unit".equals(aspectStr)) {
			aspect = Aspects.UNIT;
		} else if ("complete-segment".equals(aspectStr)) {
			aspect = Aspects.COMPLETESEGMENT;
		} else if ("complete-scenario".equals(aspectStr)) {
			aspect = Aspects.COMPLETESCENARIO;
		} else if ("non-XDT-segment".equals(aspectStr)) {
			aspect = Aspects.NONXDTSEGMENT;
		} else if ("non-XDT-scenario".equals(aspectStr)) {
			aspect = Aspects.NONXDTSCENARIO;
		} else if ("dimension".equals(aspectStr)) {
			aspect = Aspects.DIMENSION;
			
			// The second argument must evaluate to a QNameValue, or this cast throws
			// ClassCastException. The converted name is kept for the dimension lookup further
			// down.
			name = XMLTools.javaxQName((QNameValue) argument[1].evaluateItem(context));
			
			dimensionAspect = new Aspect(name);
		}
		
		try {
			XdmValue xdmv = hvafv.getUncoveredAspectValue(aspect, dimensionAspect);

			// A null from the resolver is passed back as an empty iterator.
			if (xdmv == null)
				return SingletonIterator.makeIterator(null);
		
			// Only the first item is used, and it must be a node, since the branches below read
			// its name or cast its underlying node to XBRLFact.
			XdmNode xdmi = (XdmNode) xdmv.itemAt(0);
		
			if (aspect.equals(Aspects.CONCEPT)){
				 // The concept is the fact element's own QName, converted through the javax form
				 // back to a Saxon QNameValue.
				 return SingletonIterator.makeIterator(XMLTools.qnameValue(XMLTools.javaxQName(xdmi.getNodeName())));
			}else if (aspect.equals(Aspects.ENTITYIDENTIFIER)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				// Only XBRLFactItem has a context, so the entity, period, segment and scenario
				// branches give an empty sequence for any other fact.
				if (fact instanceof XBRLFactItem) {
					XBRLIdentifier id = ((XBRLFactItem)fact).getContext().getEntity().getIdentifierNode();
					if(id==null)
						return SingletonIterator.makeIterator(null);
					return SingletonIterator.makeIterator(id);
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.LOCATION)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				// Unlike the other branches, this one does not check the fact's subtype; it
				// returns whatever getParentXBRL gives.
				return SingletonIterator.makeIterator(fact.getParentXBRL());
			}else if (aspect.equals(Aspects.PERIOD)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					return SingletonIterator.makeIterator(((XBRLFactItem)fact).getContext().getPeriod());
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.UNIT)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				// Only numeric facts carry a unit; non-numeric items and other facts give an empty
				// sequence.
				if (fact instanceof XBRLFactNumeric) {
					return SingletonIterator.makeIterator(((XBRLFactNumeric)fact).getUnit());
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.COMPLETESEGMENT)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					XBRLSegment seg = ((XBRLFactItem)fact).getContext().getEntity().getSegment();
					if(seg==null)
						return SingletonIterator.makeIterator(null);
					return SingletonIterator.makeIterator(seg);
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.COMPLETESCENARIO)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					XBRLScenario sce = ((XBRLFactItem)fact).getContext().getScenario();
					if(sce==null)
						return SingletonIterator.makeIterator(null);
					return SingletonIterator.makeIterator(sce);
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.NONXDTSEGMENT)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					XBRLContext context2 = ((XBRLFactItem)fact).getContext();
					// The anonymous subclass is created only to reach getRemainder, and its
					// iterator is returned directly rather than wrapped in a SingletonIterator.
					return new XFI_fact_dim_container_remainder(){}.getRemainder(context2
							.getEntity().getSegment());
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.NONXDTSCENARIO)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					XBRLContext context2 = ((XBRLFactItem)fact).getContext();
					return new XFI_fact_dim_container_remainder(){}.getRemainder(context2.getScenario());
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}else if (aspect.equals(Aspects.DIMENSION)) {
				XBRLFact fact= (XBRLFact) xdmi.getUnderlyingNode();
				if (fact instanceof XBRLFactItem) {
					XDTProcessor p = null;
					try {
						// A new XDTProcessor is built from the DTS container on every dimension
						// call, and its two checked failures are rethrown as XPathException.
						p = XDTProcessor.create(getDTSContainer());
					} catch (LicenseVerificationException e1) {
						throw new XPathException("During the evaluation of fact-explicit-dimension-value, the following exception has been received.", e1);
					} catch (XBRLValidationException e1) {
						throw new XPathException("During the evaluation of fact-explicit-dimension-value, the following exception has been received.", e1);
					}
					XDTDimension dim = p.getDimension(name);
					// An unknown dimension QName is an error, not an empty result.
					if (dim == null)
						throw new XFIEInvalidExplicitDimensionQName(name);

					// dimension type 1 is an explicit dimension, anything else is typed
					if (dim.getDimensionType() == 1) {
						// Explicit values are looked up through the cache object the formula
						// processor holds.
						return SingletonIterator.makeIterator(getFormulaProcessor().getCacheXFIFactExplicitDimension()
								.getExplicitDimensionValue((XBRLFactItem) fact, name));
					} else {
						// Typed values use a fresh helper wired to the same formula processor, so
						// it shares this call's processor state.
						XFI_fact_typed_dimension_value tdv = new XFI_fact_typed_dimension_value();
						tdv.setFormulaProcessor(getFormulaProcessor());
						return SingletonIterator.makeIterator(tdv.getTypedDimensionValue(
								(XBRLFactItem) fact, name));
					}
				} else {
					return SingletonIterator.makeIterator(null);
				}
			}
		} catch (XFValidationException e) {
			// A validation exception is rethrown as XPathException.
			throw new XPathException("During the evaluation of uncovered-aspect, the following exception has been received.", e);
		}
		
		// This is reached only when the aspect matched no branch, that is, Aspects.NULL from an
		// unrecognised string together with a non-null resolver value.
		return SingletonIterator.makeIterator(null);
	}

	@Override
	public Expression typeCheck(ExpressionVisitor visitor,
			ContextItemStaticInfo contextInfo) throws XPathException {
		// Replacement argument expressions are adopted as children of this call before
		// checkArguments validates the argument list.
		for (int i = 0; i < argument.length; i++) {
			Expression arg2 = visitor.typeCheck(argument[i], contextInfo);
			if (arg2 != argument[i]) {
				adoptChildExpression(arg2);
				argument[i] = arg2;
			}
		}
		checkArguments(visitor);
		return this;
	}

	/**
	 * Returning this skips XFFunction.optimize, so an empty-sequence literal argument is never
	 * folded into a resultIfEmpty constant for this function.
	 */
	@Override
	public Expression optimize(ExpressionVisitor visitor,
			ContextItemStaticInfo contextInfo) throws XPathException {
		return this;
	}
}
