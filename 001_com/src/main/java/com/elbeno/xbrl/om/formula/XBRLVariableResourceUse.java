/*
 * Binds one formula variable to its values, one binding per call of evaluateValue, and keeps the
 * state of that binding between calls. On the first call it evaluates the variable resource and
 * then binds in one of two ways. Parameter variables and sequence-bound general variables bind the
 * whole result at once. Other variables get a LookForwardIterator over single items or, for fact
 * variables bound as a sequence, over partitions built by preparePartitions and
 * doDeduplicateInputSequence. Later calls advance that iterator until it is exhausted. The fields
 * retVal, iterator and the fallback and evaluated flags hold the current binding for the getters;
 * reset, recycle and clear end or restart it.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.aspects.tests.XFAspectTestInterface;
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
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.XBRLDimensionFilterAbstract;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.util.LookForwardIterator;
import com.elbeno.xbrl.om.formula.util.VariablesLoopController;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.SequenceExtent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBRLVariableResourceUse {

	private static final Logger log = LogManager.getLogger(XBRLVariableResourceUse.class);

	/**
	 * Name the value is bound to; it can be changed through setVariableName, so the resource's own
	 * name is not used here.
	 */
	private QName name;
	/**
	 * Resource that produces the raw values; clear sets it to null, after which the instance has
	 * no resource.
	 */
	private XBRLVariableFormulaEvaluable res;
	/**
	 * Holder of the variable set; it gives the processor, the aspect model and the implicit filter
	 * optimizer, and may be null, in which case the optimizer and processor steps of evaluateValue
	 * are skipped.
	 */
	private XBRLVariablesHolder set;
	/**
	 * Number of values in the current binding, or 0 when the binding is not an evaluated value,
	 * for example a fallback.
	 */
	private int len = 0;

	/**
	 * Value of the current binding; it stays null until evaluateValue runs or
	 * getLastEvaluatedValue evaluates a parameter or internal variable lazily, and reset does not
	 * clear it.
	 */
	private XdmValue retVal = null;
	private boolean bHasMoreValues = false;
	/**
	 * Non-null while bindings are taken one at a time; while it is set, evaluateValue advances it
	 * instead of evaluating the resource again.
	 */
	private LookForwardIterator iterator = null;
	/**
	 * False when the current binding came from the fallback value rather than from evaluation.
	 */
	private boolean bEvaluated = false;

	/**
	 * Flag that indicates that the variable has a fallback value declared.
	 * Returns null when is unknown
	 */
	private Boolean bIsFallbackDefined = null;
	/**
	 * Flag that indicates if the current evaluation returned the associated
	 * fallback value. Returns null when the status is unknown (not evaluated)
	 */
	private Boolean bLastIsFallback = null;
	/**
	 * Whether the iterator's next value is the fallback; it stays null until the first evaluation,
	 * and isNextFallback unboxes it.
	 */
	private Boolean bNextIsFallback = null;
	/**
	 * Failure kept by getLastEvaluatedValue, which cannot throw it.
	 */
	private XFValidationException errorDuringEvaluation = null;

	public XBRLVariableResourceUse(QName name, XBRLVariableFormulaEvaluable res, XBRLVariablesHolder set) {
		super();
		this.name = name;
		this.res = res;
		this.set = set;
	}

	/**
	 * @return the name
	 */
	public QName getVariableName() {
		return name;
	}

	/**
	 * @param name_ the name to set
	 */
	public void setVariableName(QName name_) {
		this.name = name_;
	}

	public XBRLVariableFormulaEvaluable getVariableResource() {
		return res;
	}

	public net.sf.saxon.s9api.QName getVariableS9APIQName() {
		return XMLTools.saxonQName(name);
	}

	/**
	 * Obtains the evaluation of the variable and the next step to evaluate
	 * 
	 * @param context the context fragment
	 * @param scope the variables in scope
	 * @param bAllowContextSwitch drops the iterator when no more values remain
	 * @param iterator the controlling variable set iterator
	 * @return the value bound to the variable
	 * @throws XFValidationException
	 */
	public XdmValue evaluateValue(XMLFragment context, Collection<XBRLVariableResourceUse> scope, boolean bAllowContextSwitch,
			VariablesLoopController.InterfaceVariableSetIterator iterator) throws XFValidationException {
		XFIImplicitFilterOptimizer or = null;
		if (null != set) {
			or = set.getXFIImplicitFilterOptimizer();
		}
		if (log.isTraceEnabled()) {
			log.trace("Evaluating variable '" + name + "'");
		}
		// Obtain next
		if (null != this.iterator) {
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' has an iterator active. Asking the controller to obtain the next value");
			}
			// With an iterator active, only the next prepared value is taken; the resource is not
			// evaluated again, so the partitions built on the first call are reused.
			retVal = this.iterator.next();
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s") + " obtained "
						+ XMLTools.removeNamespaceDeclarations(retVal.toString()));
			}
			bHasMoreValues = this.iterator.hasNext();
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' Flag more values is " + bHasMoreValues);
			}
			bLastIsFallback = this.iterator.isFallbackValue();
			bNextIsFallback = this.iterator.isNextFallbackValue();
			// The binding counts as evaluated exactly when the iterator did not supply the
			// fallback value.
			bEvaluated = !this.iterator.isFallbackValue();
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' " + (bEvaluated ? "is not" : "is") + " the fall back value");
			}
		} else { // No iterator in evaluation, then it needs to be obtained
			if (log.isDebugEnabled()) {
				String description = "Variable ";
				if (res instanceof XBRLVariableFact) {
					description = "Fact variable ";
				} else if (res instanceof XBRLVariableParameter) {
					description = "Parameter variable ";
				} else if (res instanceof XBRLVariableGeneral) {
					description = "General variable ";
				}

				log.debug(description + "'" + name + "' Evaluating from resource");
			}
			// The optimizer learns which name the fact variable binds to before the resource is
			// evaluated.
			if (res instanceof XBRLVariableFact) {
				XBRLVariableFact varF = (XBRLVariableFact) res;
				if (or != null) {
					or.setVariableName(varF, name);
				}
			}
			// Get result
			XdmValue result = null;
			Evaluation rev = null;
			// The processor is told which variable is under evaluation only for the duration of
			// rawEvaluateValue; the finally clears the mark even when evaluation throws.
			try {
				if (set != null) {
					set.getProcessor().setUnderEvaluationVariable(name);
				}
				rev = res.rawEvaluateValue(context, scope);
			} finally {
				if (set != null) {
					set.getProcessor().setUnderEvaluationVariable(null);
				}
			}

			result = rev.value;

			bEvaluated = rev.bEvaluated;
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' resource evaluated, evaluated=" + bEvaluated + " number of values=" + result.size());
			}
			// Parameter Variables
			if (res instanceof XBRLVariableParameter) {
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Variable Parameter");
				}
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Binds to the returned value or sequence");
				}
				// Parameters always bind the whole result and never iterate, so hasNext is false
				// right after this call.
				retVal = result;
				bLastIsFallback = false;
				bHasMoreValues = false;
				bNextIsFallback = false;
			} else if (res instanceof XBRLVariableGeneral) { // General
																// variables
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Variable general");
				}
				// A general variable iterates only when it is not bound as a sequence and has
				// values; an empty result binds to the empty sequence with no iterator.
				if (!res.isBindAsSequence()) {
					if (result.size() > 0) {
						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' binds one by one");
						}
						// The outer set iterator is passed in so the LookForwardIterator can
						// coordinate with it; retVal starts as the empty sequence in case the
						// iterator yields nothing.
						this.iterator = new LookForwardIterator(result, this, set, iterator);
						retVal = XdmEmptySequence.getInstance();
						bHasMoreValues = this.iterator.hasNext();
						if (bHasMoreValues) {
							retVal = this.iterator.next();
							if (log.isTraceEnabled()) {
								log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
										+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
							}
							bHasMoreValues = this.iterator.hasNext();
						}
						bLastIsFallback = this.iterator.isFallbackValue();
						bNextIsFallback = this.iterator.isNextFallbackValue();
					} else {
						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' binds to the returned value or sequence");
						}
						retVal = result;
						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
									+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
						}
						bHasMoreValues = false;
						this.iterator = null;
						bLastIsFallback = false;
						bNextIsFallback = false;
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("Variable '" + name + "' binds to the returned value or sequence");
					}
					retVal = result;
					if (log.isTraceEnabled()) {
						log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
								+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
					}
					bHasMoreValues = false;
					this.iterator = null;
					bLastIsFallback = false;
					bNextIsFallback = false;
				}
			} // Fact Variables
			else if (res instanceof XBRLVariableFact) {
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' " + (res.isBindAsSequence() ? "binds as sequence" : "binds one by one"));
				}
				// Fact variables bound one by one get an iterator even when the result is empty;
				// the iterator then decides whether the fallback value is bound, which is reported
				// through isFallbackValue.
				if (!res.isBindAsSequence()) {
					this.iterator = new LookForwardIterator(result, this, set, iterator);
					retVal = XdmEmptySequence.getInstance();
					bHasMoreValues = this.iterator.hasNext();
					if (bHasMoreValues) {
						retVal = this.iterator.next();
						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
									+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
						}
						bHasMoreValues = this.iterator.hasNext();
					}
					bLastIsFallback = this.iterator.isFallbackValue();
					bNextIsFallback = this.iterator.isNextFallbackValue();
				} else // bind as sequence
				{
					// For a sequence binding, the facts are split into sub-sequences, and each
					// sub-sequence becomes one binding taken in turn.
					if (result.size() > 0 && res.isBindAsSequence()) {

						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' Evaluating uncovered aspects");
						}

						List<List<NodeInfo>> resSeq = new LinkedList<>();
						// All facts start in a single group, in result order, before any
						// splitting.
						copyEvaluatedToSequence(result, resSeq);

						if (log.isTraceEnabled()) {
							log.trace("Variable '" + name + "' Output Sequence contains " + resSeq.size()
									+ " arrays after plain copy of elements");
						}

						// Splits each group so that facts with equal values for every uncovered
						// aspect stay together.
						resSeq = preparePartitions(resSeq, ((XBRLVariableFact) res).getCoveredAspects(set));

						// Unless the variable is flagged as matching, groups holding duplicate
						// facts are expanded into one group per choice of duplicate.
						if (!((XBRLVariableFact) res).isMatches()) {
							resSeq = doDeduplicateInputSequence(resSeq);

							if (log.isTraceEnabled()) {
								log.trace("Variable '" + name + "' Output Sequence contains " + resSeq.size()
										+ " arrays after deduplication");
							}
						}

						if (log.isTraceEnabled()) {
							if (resSeq.size() == 1) {
								log.trace("Variable '" + name + "' binds to the entire sequence");
							} else {
								log.trace("Variable '" + name + "' binds one by one throw " + resSeq.size()
										+ " calculated sub-sequences");
							}
						}

						// Each group is wrapped as one XdmValue so the iterator yields whole
						// sub-sequences rather than single facts.
						List<XdmValue> results = new ArrayList<>(resSeq.size());

						for (List<NodeInfo> seq : resSeq) {
							results.add(XdmValue.wrap(new SequenceExtent(seq)));
						}

						this.iterator = new LookForwardIterator(results, this, set, iterator);

						retVal = XdmEmptySequence.getInstance();
						bHasMoreValues = this.iterator.hasNext();
						if (bHasMoreValues) {
							retVal = this.iterator.next();
							if (log.isTraceEnabled()) {
								log.trace("Variable '" + name + "' " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
										+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
							}
							bHasMoreValues = this.iterator.hasNext();
						}
						bLastIsFallback = this.iterator.isFallbackValue();
						bNextIsFallback = this.iterator.isNextFallbackValue();

					} else if (result.size() == 0) {
						// No values
						this.iterator = new LookForwardIterator(result, this, set, iterator);
						if (log.isTraceEnabled()) {
							log.trace("Variable " + name + " has no values."
									+ (isFallbackDefined() ? " It may still bind to the fall back value." : ""));
						}
						// An empty sequence-bound result still gets an iterator, so a declared
						// fallback value can be bound.
						retVal = XdmEmptySequence.getInstance();
						bHasMoreValues = this.iterator.hasNext();
						if (bHasMoreValues) {
							retVal = this.iterator.next();
							if (log.isTraceEnabled()) {
								log.trace("Variable " + name + " " + retVal.size() + " value" + (retVal.size() == 1 ? "" : "s")
										+ " obtained " + XMLTools.removeNamespaceDeclarations(retVal.toString()));
							}
							bHasMoreValues = this.iterator.hasNext();
						}
						bLastIsFallback = this.iterator.isFallbackValue();
						bNextIsFallback = this.iterator.isNextFallbackValue();
					}
				}
			}
		}
		// Notify the optimizer about the newly bound fact
		if (or != null) {

			// Get the fact of the first item, if any
			XMLFragment fact = getFragment(retVal);

			// The optimizer receives the first node of the binding when it is a fact, or null
			// otherwise, together with the fallback flag.
			if (fact instanceof XBRLFact) {
				or.setFactReference((XBRLFact) fact, name, bLastIsFallback);
			} else {
				or.setFactReference(null, name, bLastIsFallback);
			}

		}

		// End evaluation, reset
		if (!bHasMoreValues && bAllowContextSwitch) {
			// The exhausted iterator is dropped only when the caller allows a context switch;
			// otherwise it stays, and the next call goes through the iterator branch instead of
			// evaluating the resource again.
			this.iterator = null;
			if (log.isTraceEnabled()) {
				log.trace("Variable '" + name + "' no more values will bind");
			}
		}

		// For example, a sequence binding of three facts gives len 3, while a fallback binding
		// gives 0 whatever its size.
		len = bEvaluated ? retVal.size() : 0;

		return retVal;

	}

	/**
	 * Returns the underlying node of a single-node value, or of the first item of a sequence when
	 * that item is a node; atomic and empty values give null. The casts read the retVal field,
	 * which evaluateValue passes in.
	 */
	private XMLFragment getFragment(XdmValue retVal2) {
		if (retVal2 instanceof XdmNode) {
			return (XMLFragment) ((XdmNode) retVal).getUnderlyingNode();
		} else if (retVal2 instanceof XdmAtomicValue) {
			return null;
		} else if (retVal2.size() == 0) {
			return null;
		} else if (retVal2.size() > 0) {
			XdmItem n = retVal.iterator().next();
			if (n instanceof XdmNode) {
				return (XMLFragment) ((XdmNode) n).getUnderlyingNode();
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Partitions the sequence by the aspects not covered
	 * 
	 * @param seqResults the sequences to partition
	 * @param asps the covered aspects
	 * @return the partitioned sequences
	 * @throws XFValidationException
	 */
	public List<List<NodeInfo>> preparePartitions(List<List<NodeInfo>> seqResults, Set<Aspect> asps)
			throws XFValidationException {

		// x-equal comparison is switched to FORMULA_COMPLIANT while the aspect tests run, and the
		// previous setting is restored in the finally block.
		DTSContainer container = set.getProcessor().getContainer();

		String oldXEqual = container.getProperties().getProperty("http://www.reportingstandard.com/properties/x-equal",
				"XBRL_COMPLIANT");

		boolean wasNotFCLike = !oldXEqual.equals("FORMULA_COMPLIANT");

		if (wasNotFCLike) {
			container.getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", "FORMULA_COMPLIANT");
		}

		try {
			// The local set of covered aspects shadows the field, so the variables holder is
			// reached through this.set below.
			Set<Aspect> set = asps;

			// Location invariance
			if (!set.contains(Aspects.LOCATION)) {
				// Each uncovered aspect splits every current group further. For example, four
				// facts with two concepts give two groups; if one of those groups spans two
				// periods, the period test gives three groups.
				seqResults = doProcessInputSequence(XFLocationAspectTest.getInstance(), seqResults);
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size() + " arrays after location aspect");
				}
			}
			// Concept Aspect
			if (!set.contains(Aspects.CONCEPT)) {
				seqResults = doProcessInputSequence(XFConceptAspectTest.getInstance(), seqResults);
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size() + " arrays after concept aspect");
				}
			}
			// Entity Identifier Aspect
			if (!set.contains(Aspects.ENTITYIDENTIFIER)) {
				seqResults = doProcessInputSequence(XFEntityAspectTest.getInstance(), seqResults);
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size() + " arrays after entity identifier aspect");
				}
			}
			// Period aspect
			if (!set.contains(Aspects.PERIOD)) {
				seqResults = doProcessInputSequence(XFPeriodAspectTest.getInstance(), seqResults);
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size() + " arrays after period aspect");
				}
			}
			// Unit Aspect
			if (!set.contains(Aspects.UNIT)) {
				seqResults = doProcessInputSequence(XFUnitAspectTest.getInstance(), seqResults);
				if (log.isTraceEnabled()) {
					log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size() + " arrays after unit aspects");
				}
			}
			/*
			 * Aspects specific to the aspect model which are not covered by the
			 * variable: complete segment and scenario in the non-dimensional
			 * model; non-XDT segment, non-XDT scenario and dimensions otherwise
			 */
			if (this.set.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
				// The aspect model decides which context aspects are tested: complete segment and
				// scenario in the non-dimensional model, and non-XDT parts plus dimensions
				// otherwise.
				boolean modified = false;
				// Completeness of segments
				if (!set.contains(Aspects.COMPLETESEGMENT)) {
					seqResults = doProcessInputSequence(XFCompleteSegmentAspectTest.getInstance(), seqResults);
					modified = true;
				}
				// Completeness of scenarios
				if (!set.contains(Aspects.COMPLETESCENARIO)) {
					seqResults = doProcessInputSequence(XFCompleteScenarioAspectTest.getInstance(), seqResults);
					modified = true;
				}
				if (modified) {
					if (log.isTraceEnabled()) {
						log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size()
								+ " arrays after non dimensional model aspects");
					}
				}
			} else { // Dimensional Model
				boolean modified = false;
				// Non-XDT Segment
				if (!set.contains(Aspects.NONXDTSEGMENT)) {
					seqResults = doProcessInputSequence(XFNonXDTSegmentAspectTest.getInstance(), seqResults);
					modified = true;
				}
				// Non-XDT Scenario
				if (!set.contains(Aspects.NONXDTSCENARIO)) {
					seqResults = doProcessInputSequence(XFNonXDTScenarioAspectTest.getInstance(), seqResults);
					modified = true;
				}
				// Taxonomy dimensions aspects
				if (!set.contains(Aspects.DIMENSION)) {
					// Dimensions to test are gathered from the variable's non-covering dimension
					// filters, from the formula's rules when the holder is a formula, and from the
					// dimensions found in the facts' contexts.
					Set<QName> dimensions = new HashSet<QName>();
					for (XBRLFilterUse fu : ((XBRLVariableFact) res).getFilters(Aspects.DIMENSION)) {
						if (!fu.isCover()) {
							XBRLFormulaFilter filter = fu.getFilter();
							if (filter instanceof XBRLDimensionFilterAbstract) {
								dimensions.add(((XBRLDimensionFilterAbstract) filter).getDimension());
							}
						}
					}
					if (this.set instanceof XBRLFormula) {
						dimensions.addAll(((XBRLFormula) this.set).getDimensionsInRules());
					}
					dimensions.addAll(this.dimensionsInHsOutSeq(seqResults));
					dimensions.removeAll(set);
					if (log.isTraceEnabled()) {
						log.trace("Dimensions to consider for calculating sub-sequences:");
						for (QName q : dimensions) {
							log.trace("  Dimension name: " + q.toString());
						}
						log.trace("End of dimensions list");
					}
					// The controller receives the dimension list only for this pass; the finally
					// clears it even if partitioning throws.
					XFDimensionsTestController ctrl = new XFDimensionsTestController(this.set.getProcessor(), (XBRLVariableFact) res);
					ctrl.setDimensionsToTest(dimensions);
					try {
						seqResults = doProcessInputSequence(ctrl, seqResults);
					} finally {
						ctrl.setDimensionsToTest(null);
					}
					modified = true;
				}
				if (modified) {
					if (log.isTraceEnabled()) {
						log.trace("Variable '" + name + "' Output Sequence contains " + seqResults.size()
								+ " arrays after dimensional model aspects");
					}
				}
			}
			return seqResults;
		} finally {
			if (wasNotFCLike) {
				container.getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", oldXEqual);
			}
		}
	}

	/**
	 * Replaces each group with the groups doDeduplicateRow makes from it, keeping the order of the
	 * input groups.
	 */
	private List<List<NodeInfo>> doDeduplicateInputSequence(List<List<NodeInfo>> input) {
		List<List<NodeInfo>> results = new LinkedList<>();

		for (List<NodeInfo> row : input) {

			List<List<NodeInfo>> newRows = doDeduplicateRow(row);

			for (List<NodeInfo> n : newRows) {
				results.add(n);
			}

		}
		return results;
	}

	/**
	 * Expands one group into every combination that takes exactly one fact from each set of
	 * duplicates plus all facts without duplicates. For example, with A duplicating A2 and C
	 * duplicating C2 and C3, plus a single B, it gives 2*3 = 6 groups of three facts.
	 */
	private List<List<NodeInfo>> doDeduplicateRow(List<NodeInfo> row) {

		List<List<NodeInfo>> candidates = new LinkedList<>();

		List<XBRLFact> nodes = new LinkedList<>();

		Map<XBRLFact, List<XBRLFact>> listMap = new HashMap<>();

		// nodes holds facts with no duplicate seen so far; listMap maps the first fact of each
		// duplicate set to all of its members.
		for (NodeInfo node : row) {
			XBRLFact target = (XBRLFact) node;

			boolean bRemove = false;

			// Try to locate the target in the List map
			for (Map.Entry<XBRLFact, List<XBRLFact>> entry_ : listMap.entrySet()) {

				// A new fact joins an existing set when it duplicates that set's first fact.
				if (target.isDuplicate(entry_.getKey())) {

					entry_.getValue().add(target);
					bRemove = true;
					break;

				}
			}

			if (!bRemove) {
				// We try to deduplicate from the single list
				for (XBRLFact f : nodes) {
					// A fact that duplicates an unpaired fact moves both into a new set keyed by
					// the earlier fact.
					if (target.isDuplicate(f)) {
						nodes.remove(f);

						List<XBRLFact> els = new LinkedList<>();
						els.add(f);
						els.add(target);
						listMap.put(f, els);
						bRemove = true;
						break;
					}
				}

				if (!bRemove) {
					nodes.add(target);
				}
			}

		}

		// The first slots of the array are filled per duplicate set by the builder; the remaining
		// slots hold the unique facts, which are the same in every candidate.
		int cantElements2Move = listMap.keySet().size();
		int cantRowElements = nodes.size();

		XBRLFact[] elements = new XBRLFact[cantElements2Move + cantRowElements];
		for (int i = 0; i < cantRowElements; i++) {
			elements[i + cantElements2Move] = nodes.get(i);
		}

		// Calculate the number of iterations to apply
		int times = 1;
		// The number of candidates is the product of the set sizes, which is 1 when there are no
		// duplicates and so returns the group unchanged.
		for (Map.Entry<XBRLFact, List<XBRLFact>> entry_ : listMap.entrySet()) {
			times *= entry_.getValue().size();
		}

		// A chain of builders, one per duplicate set at its level; together they step through the
		// combinations like an odometer whose last level turns fastest.
		class RecursiveArrayBuider {
			int level;
			RecursiveArrayBuider prev;
			List<XBRLFact> list = null;
			Iterator<XBRLFact> currentIter = null;

			RecursiveArrayBuider next = null;

			XBRLFact fact = null;

			public RecursiveArrayBuider(int level_, List<List<XBRLFact>> list, RecursiveArrayBuider rab_) {

				prev = rab_;
				level = level_;

				if (level_ < list.size()) {
					this.list = list.get(level_);

					this.currentIter = this.list.iterator();

					if (this.currentIter.hasNext()) {
						fact = this.currentIter.next();
					}

					level_++;
					if (level_ < list.size()) {
						next = new RecursiveArrayBuider(level_, list, this);
					}
				}
			}

			/**
			 * Writes this level's current fact into its slot and passes on to the next level; the
			 * last level then moves its own iterator, and when that is exhausted it advances the
			 * previous level and starts over. With no duplicate sets, fact is null and nothing is
			 * written.
			 */
			public void next() {
				int index = level;

				if (fact != null && index < elements.length) {
					elements[index] = fact;
					if (next != null) {
						next.next();
					} else {
						if (currentIter.hasNext()) {
							fact = currentIter.next();
						} else {
							if (prev != null) {
								prev.advance();
								currentIter = list.iterator();
								fact = currentIter.next();
							} else {
								return;
							}
						}
					}
				}
			}

			/**
			 * Moves this level to its next fact and, when exhausted, carries to the previous level
			 * and rewinds to the first fact.
			 */
			public void advance() {

				if (currentIter.hasNext()) {
					fact = currentIter.next();

				} else {
					if (prev != null) {
						prev.advance();
						currentIter = list.iterator();
						fact = currentIter.next();
					} else {
						return;
					}
				}

			}
		}

		// Each pass fills the shared array with one combination, and the array is copied so that
		// later passes do not change candidates already added.
		RecursiveArrayBuider rab = new RecursiveArrayBuider(0, new ArrayList<>(listMap.values()), null);

		for (int in = 0; in < times; in++) {
			rab.next();

			List<NodeInfo> candidate = new ArrayList<>(elements.length);
			for (int i = 0; i < elements.length; i++) {
				candidate.add(i, elements[i]);
			}
			candidates.add(candidate);

		}

		return candidates;
	}

	/**
	 * Collects the dimension names from the contexts of all item facts in all groups; other nodes
	 * are ignored.
	 */
	private Collection<? extends QName> dimensionsInHsOutSeq(List<List<NodeInfo>> seqResults) {

		Set<QName> dimensions = new HashSet<>();

		for (List<NodeInfo> a : seqResults) {
			for (NodeInfo n : a) {

				if (n instanceof XBRLFact) {
					XBRLFact f = (XBRLFact) n;

					if (f instanceof XBRLFactItem) {
						XBRLFactItem fi = (XBRLFactItem) f;
						XBRLContext ct = fi.getContext();
						FContext ctx = new FContext(fi.getElementDefinition(), ct);

						dimensions.addAll(ctx.getDimensions());

					}

				}
			}
		}

		return dimensions;
	}

	/**
	 * Appends every item of the result to the first group, creating that group when the list is
	 * empty. Each item is cast to NodeInfo, so the result is expected to hold only nodes.
	 */
	static void copyEvaluatedToSequence(XdmValue result, List<List<NodeInfo>> resSeq) {
		if (resSeq.isEmpty()) {
			resSeq.add(new ArrayList<NodeInfo>());
		}
		List<NodeInfo> resSet = resSeq.iterator().next();

		// Add Elements Preserving Order
		int len = result.size();
		for (int i = 0; i < len; i++) {
			XdmItem item = result.itemAt(i);
			Item it = (Item) item.getUnderlyingValue();
			resSet.add((NodeInfo) it);
		}
	}

	/**
	 * Splits each group into sub-groups of nodes that the aspect test finds equivalent. The first
	 * node of each sub-group is its key, and members keep their input order; for example, [f1, f2,
	 * f3] with f1 equivalent to f3 gives [f1, f3] and [f2].
	 */
	private static List<List<NodeInfo>> doProcessInputSequence(final XFAspectTestInterface xfati, List<List<NodeInfo>> seqResults)
			throws XFValidationException {

		List<List<NodeInfo>> result = new LinkedList<>();

		for (List<NodeInfo> lns : seqResults) {
			Map<NodeInfo, ArrayList<NodeInfo>> mapa = new HashMap<>();

			for (NodeInfo n : lns) {
				// first, look for an equivalent key
				NodeInfo work = null;
				// Keys are compared one by one with equivalentValues rather than by hashing,
				// because equivalence is decided by the test, not by equals.
				for (NodeInfo x : mapa.keySet()) {

					if (xfati.equivalentValues(n, x)) {
						work = x;
						break;
					}
				}

				if (work == null) {
					if (n instanceof NodeInfo) {
						work = n;
					} else {
						return seqResults;
					}
				}

				ArrayList<NodeInfo> nodes = mapa.get(work);

				if (nodes == null) {
					nodes = new ArrayList<>();
					mapa.put(work, nodes);
				}

				nodes.add(n);
			}

			// Acumulate Groups
			for (ArrayList<NodeInfo> nodes : mapa.values()) {
				// Sub-groups are appended in the map's iteration order, so the order of groups is
				// not tied to input order.
				result.add(nodes);
			}
		}

		return result;
	}

	/**
	 * Only parameters and internal variables are evaluated lazily when nothing has been bound yet.
	 * A parameter or internal variable failure is kept for getEvaluationError and leaves the value null.
	 */
	public XdmValue getLastEvaluatedValue(XMLFragment context, Collection<XBRLVariableResourceUse> scope) {
		// Other kinds of variable return null here until evaluateValue has bound them.
		if (retVal == null) {
			if (res instanceof XBRLVariableParameter) {
				try {
					retVal = ((XBRLVariableParameter) res).evaluateValue(context, scope, null).value;
				} catch (XFValidationException e) {
					retVal = null;
					errorDuringEvaluation = e;
				}
			}
			// A variable cannot be both a parameter and an internal one, so at most one of these
			// two evaluations applies.
			if (res instanceof XBRLVariableInternal) {
				try {
					retVal = ((XBRLVariableInternal) res).rawEvaluateValue(context, scope).getValue();
				} catch (XFValidationException e) {
					retVal = null;
					errorDuringEvaluation = e;
				}
			}
		}
		return retVal;
	}

	public XFValidationException getEvaluationError() {
		return errorDuringEvaluation;
	}

	/**
	 * Size recorded by evaluateValue or setLastEvaluatedLen; it is 0 for fallback bindings.
	 */
	public int evaluatedValueSize() {
		return len;
	}

	/**
	 * Retrieves a collection of the variables required by this instance.
	 * 
	 * @return A Collection<QName> containing the QNames of the variables
	 *         required by this instance.
	 */
	public Collection<QName> getVariablesRequired() {
		return res.getVariablesRequired(set);
	}

	public boolean checkVariable(Collection<net.sf.saxon.s9api.QName> scope) throws XFValidationException {
		if (log.isTraceEnabled()) {
			log.trace("Cheking variable: " + name + " of type " + res.getVariableType());
		}
		try {
			// A failed check is passed on with the variable name added to its message.
			return res.checkVariable(set, name, scope);
		} catch (XFValidationException e) {
			e.addPrefixMessage("Checking variable: " + name);
			throw e;
		}
	}

	public void replaceLastEvaluatedValue(XdmValue retVal) {
		this.retVal = retVal;
	}

	public boolean isEvaluated() {
		return bEvaluated;
	}

	/**
	 * A fact variable gives FALLBACK when bound to its fallback, and FACT when bound to a single
	 * node, either directly or as a one-item sequence; all other cases, and every non-fact
	 * variable, give XDM.
	 */
	public EvaluationType getEvaluationType() {
		if (res instanceof XBRLVariableFact) {
			if (isFallBackEvaluation()) {
				return EvaluationType.FALLBACK;
			} else {
				XdmValue value = getLastEvaluatedValue(null, null);
				XdmValue single = value;
				// A node is already single; only a sequence of exactly one item is unwrapped.
				if (value instanceof XdmNode) {

				} else if (value instanceof XdmValue) {
					XdmValue xv = value;
					if (xv.size() == 1) {
						single = xv.itemAt(0);
					}
				}

				// The node's underlying value is cast to XBRLFact, so a FACT result assumes the
				// bound node is a fact.
				if (single instanceof XdmNode) {
					XBRLFact fact = (XBRLFact) single.getUnderlyingValue();
					if (null != fact) {
						return EvaluationType.FACT;
					}
				}
			}
		}
		return EvaluationType.XDM;

	}

	public void setLastEvaluatedLen(int len) {
		if (log.isTraceEnabled()) {
			log.trace("Variable " + XMLTools.qnameToString2(name) + " number of elements set to: " + len);
		}
		this.len = len;
	}

	public void setLastIsFallback(boolean bLastIsFallback_) {
		if (log.isTraceEnabled()) {
			log.trace("Variable " + XMLTools.qnameToString2(name) + " evaluated to fallback set to '" + (bLastIsFallback_ ? "yes" : "no") + "'");
		}
		this.bLastIsFallback = bLastIsFallback_;
	}

	public void setIsEvaluated(boolean bEvaluated) {
		if (log.isTraceEnabled()) {
			log.trace("Variable " + XMLTools.qnameToString2(name) + " set to " + (bEvaluated ? "evaluated" : "not evaluated") + " status");
		}
		this.bEvaluated = bEvaluated;
	}

	/**
	 * True while a one-by-one binding is still in progress.
	 */
	boolean isIterator() {
		return iterator != null;
	}

	/**
	 * Ends the current binding; retVal, len, bNextIsFallback and the cached fallback definition
	 * are kept. Failures of the resource reset are rethrown unchecked.
	 */
	public void reset() {
		iterator = null;
		bEvaluated = false;
		bHasMoreValues = false;
		bLastIsFallback = null;

		synchronized (this) {
			if (res != null)
				try {
					res.reset();
				} catch (Throwable e) {
					throw new RuntimeException("Unexpected reset() excepcion: ", e);
				}
		}

	}

	public void clear() {
		reset();

		synchronized (this) {
			if (res != null)
				try {
					res.clear();
				} catch (Throwable e) {
					throw new RuntimeException("Unexpected clear() excepcion: " + e);
				}
			// After clear the instance holds no resource.
			res = null;
		}

	}

	/**
	 * Indicates whether the variable has more values to bind
	 * 
	 * @return true if more values remain
	 */
	public boolean hasNext() {
		return bHasMoreValues;
	}

	/*
	 * Answers whether the variable is a fact variable with a fallback value
	 * declared.
	 */
	public boolean isFallbackDefined() {
		// The answer is computed once and cached; only fact variables can declare a fallback, and
		// a failure to read it is rethrown unchecked.
		if (bIsFallbackDefined != null) {
			return bIsFallbackDefined;
		}
		if (res instanceof XBRLVariableFact) {
			try {
				bIsFallbackDefined = ((XBRLVariableFact) res).fallbackValue(set) != null;
				return bIsFallbackDefined;
			} catch (XFValidationException e) {
				throw new XFRuntimeException(e);
			}
		}
		bIsFallbackDefined = false;
		return bIsFallbackDefined;
	}

	public boolean isFallBackEvaluation() {
		/*
		 * If the flag is already set, returns immediately
		 */
		if (bLastIsFallback != null) {
			return bLastIsFallback;
		}
		boolean ret = false;
		try {

			DTSContainer cont = res.getProcessor().getContainer();

			// When no flag is cached, the fallback is detected by comparing the last value with
			// the fallback value through the container's atomic comparator. Because of the short
			// circuit, the cast is reached only for fact variables, and any validation error gives
			// false.
			ret = isFallbackDefined()
					&& XMLFragment.equalXdmValues(getLastEvaluatedValue(null, null), ((XBRLVariableFact) res).fallbackValue(set),
							cont.getAtomicComparator());

		} catch (XFValidationException e1) {
			ret = false;
		}

		return ret;

	}

	public boolean isNextFallback() {
		return bNextIsFallback;
	}

	/**
	 * Number of bindings the iterator yields, or 1 when the whole value is bound at once.
	 */
	public long size() {
		if (iterator != null) {
			return iterator.size();
		}
		return 1;
	}

	/**
	 * Rewinds the iterator to its first value so the same bindings can be replayed. A failed
	 * restart is passed on to the caller.
	 */
	public void recycle() throws XFValidationException {
		// The fallback flag is cleared so isFallBackEvaluation recomputes it for the replayed
		// bindings.
		bLastIsFallback = null;
		if (iterator != null) {
			iterator.restart();
		}
	}

	/**
	 * Compact state for logging, for example "x evaluated hasMore fb=no lfb=no iterator=yes
	 * len=1".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLTools.qnameToString2(name));
		sb.append(bEvaluated ? " evaluated" : "");
		sb.append(bHasMoreValues ? " hasMore" : "");
		sb.append(bIsFallbackDefined == null ? " fb=?" : bIsFallbackDefined ? " fb=yes" : " fb=no");
		sb.append(bLastIsFallback == null ? " lfb=?" : bLastIsFallback ? " lfb=yes" : " lfb=no");
		sb.append(errorDuringEvaluation != null ? " Error:" + errorDuringEvaluation.toString() : "");
		sb.append(iterator == null ? "" : " iterator=yes");
		sb.append(" len=" + len);
		return sb.toString();
	}

	/**
	 * Verifies if exists the next value (excluding fall back values)
	 * 
	 * @throws XFValidationException
	 */
	public boolean hasNextExcludingFallback() throws XFValidationException {
		// The && short circuit touches the iterator only when bHasMoreValues is true.
		return bHasMoreValues && iterator.hasNext() && !iterator.isNextFallbackValue();
	}

}
