/*
 * Checks whether an XBRL instance held in memory matches an expected instance document.
 * compareInstances serialises the input instance and parses it again. It also parses the expected
 * node over the same DTS container. It then requires every generated root fact to match some
 * expected root fact. compareTwoFacts routes each pair to the tuple or item comparison. Item
 * comparison checks contexts first, then numeric or non-numeric values. Failure reasons build up
 * in the caller's StringBuilder, which is emptied each time a match is found. The container's
 * x-equal property is switched to FORMULA_COMPLIANT for the duration and restored in the finally
 * block.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareInstancesSemantically {
	private static final Logger log = LogManager.getLogger(CompareInstancesSemantically.class);

	// returns true if equal
	public static boolean compareInstances(final XBRLInstance inputInstance, XdmNode instanceNode, StringBuilder resultText) {
		// change the x-equal mode to FORMULA_COMPLIANT
		String xEqualMode = inputInstance.getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/x-equal", "XBRL_COMPLIANT");
		// changeValue records whether the property had to be overwritten, so the finally block
		// writes the old value back only in that case. If the mode was already FORMULA_COMPLIANT,
		// nothing is touched.
		boolean changeValue = !xEqualMode.equals("FORMULA_COMPLIANT");
		if (changeValue)
			inputInstance.getContainer().getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", "FORMULA_COMPLIANT");

		try {
			DTSContainer dts = inputInstance.getContainer();

			XBRLInstance cpInstance = null;
			try {
				// The expected document becomes cpInstance. If it cannot be parsed, the method
				// returns false with a message naming that document's URI.
				cpInstance = new XBRLInstance(dts, instanceNode.asSource(), true);
			} catch (SaxonApiException e) {
				resultText.append("There is an error in the instance document in the conformance suite.\n" + instanceNode.getDocumentURI() + "\n" + e.getMessage());
				return false;
			}

			URI inpInstanceURI = DTSContainer.getTempURL().resolve("tempInstance1.xbrl");
			// The input instance is given a URI under the container's temp URL before its document
			// node is generated, and it keeps that URI after the call.
			inputInstance.setURI(inpInstanceURI);
			XMLDocumentImpl docInputInstance = inputInstance.generateDocNode();

			XBRLInstance fpInstance = null;
			try {
				XdmNode inputInstanceNode = docInputInstance.getXdmNode();
				// Parsing the generated node gives fpInstance, so both sides of the comparison
				// come out of the same parser and DTS.
				fpInstance = new XBRLInstance(dts, inputInstanceNode.asSource(), true);
			} catch (SaxonApiException e) {
				resultText.append("There is an error in the generated instance document.\n" + instanceNode.getDocumentURI() + "\n" + e.getMessage());
				return false;
			}

			if (log.isTraceEnabled()) {
				XdmNode cpD = cpInstance.getDocument();
				XdmNode fpD = fpInstance.getDocument();

				log.trace("Comparing instances:");
				log.trace("Conformance suite instance:");
				// The formatter's bytes are decoded as UTF-8. An encoding failure is an
				// IOException and is handled by the catch below.
				log.trace(new String(XmlFormater.format(cpD), "UTF-8").toString());
				log.trace("Generated instance:");
				log.trace(new String(XmlFormater.format(fpD), "UTF-8").toString());
			}

			// compare root concepts
			if (cpInstance.getInstanceRootNode().size() != fpInstance.getInstanceRootNode().size()) {
				resultText.append("Number of concepts in instances does not match.");
				return false;
			}
			for (Iterator<XBRLFact> iterF = fpInstance.getInstanceRootNode().iterator(); iterF.hasNext();) {
				XBRLFact fpFact = iterF.next();

				boolean bFound = false;
				// Matching does not use up expected facts, so two identical generated facts can
				// both match the same expected fact.
				for (Iterator<XBRLFact> iterF2 = cpInstance.getInstanceRootNode().iterator(); iterF2.hasNext() && !bFound;) {
					XBRLFact cpFact = iterF2.next();
					if (compareTwoFacts(fpFact, cpFact, resultText)) {
						bFound = true;
						// A match discards the reasons left by earlier candidates. For example, if
						// the first candidate failed with "not equal units" and the second
						// matches, the text is empty again.
						resultText.setLength(0);
					}
				}
				if (!bFound) {
					resultText.append("Fact " + fpFact.getNodeName().toString() + " not found.");
					return false;
				}
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			resultText.append("Error while processing the instance documents.\n" + e.getMessage());
		} catch (DTSDiscoveryException e) {
			e.printStackTrace();
			resultText.append("Error during DTS discovery of the instance documents.\n" + e.getMessage());
		} finally {
			// restore the x-equal mode
			if (changeValue)
				inputInstance.getContainer().getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", xEqualMode);
		}

		// Reached only after one of the two exception handlers has appended its message.
		return false;
	}

	private static boolean compareTwoFacts(XBRLFact fpFact, XBRLFact cpFact, StringBuilder resultText) {
		// Facts with different element names never match, and no reason text is added for that.
		if (!fpFact.getNodeName().equals(cpFact.getNodeName()))
			return false;

		if (fpFact instanceof XBRLFactItem && cpFact instanceof XBRLFactItem) {
			// compare item facts
			return compareTwoItemFacts((XBRLFactItem) fpFact, (XBRLFactItem) cpFact, resultText);
		}
		// compare tuple facts
		if (fpFact instanceof XBRLFactTuple && cpFact instanceof XBRLFactTuple) {
			return compareTwoTupleFacts((XBRLFactTuple) fpFact, (XBRLFactTuple) cpFact, resultText);
		}
		// Pairs that are not both items or both tuples, but share a name, reach this return true.
		return true;
	}

	private static boolean compareTwoTupleFacts(XBRLFactTuple fpFact, XBRLFactTuple cpFact, StringBuilder resultText) {
		// Children are compared by position. Checking the sizes first keeps iter2.next from
		// running past the end, so a reordered tuple does not match.
		if (fpFact.size() != cpFact.size()) {
			resultText.append("tuple has different number of elements");
			return false;
		}
		Iterator<XBRLFact> iter1 = fpFact.iterator();
		Iterator<XBRLFact> iter2 = cpFact.iterator();
		while (iter1.hasNext()) {
			XBRLFact fact1 = iter1.next();
			XBRLFact fact2 = iter2.next();
			if (!compareTwoFacts(fact1, fact2, resultText))
				return false;
		}

		return true;
	}

	private static boolean compareTwoItemFacts(XBRLFactItem fpFact, XBRLFactItem cpFact, StringBuilder resultText) {
		XBRLContext ctx1 = fpFact.getContext();
		XBRLContext ctx2 = cpFact.getContext();

		// compare contexts
		if (!compareTwoContexts(ctx1, ctx2, resultText)) {
			resultText.append(" not equal contexts");
			return false;
		}

		if (fpFact instanceof XBRLFactNumeric && cpFact instanceof XBRLFactNumeric) {
			return compareTwoNumericFacts((XBRLFactNumeric) fpFact, (XBRLFactNumeric) cpFact, resultText);
		}

		if (fpFact instanceof XBRLFactNonNumeric && cpFact instanceof XBRLFactNonNumeric) {
			return compareTwoNonNumericFacts((XBRLFactNonNumeric) fpFact, (XBRLFactNonNumeric) cpFact, resultText);
		}
		return true;
	}

	/**
	 * Entity, period and scenario must all agree. The period is compared with XBRLPeriod.equals,
	 * and the scenario with the dimension-container rules.
	 */
	private static boolean compareTwoContexts(XBRLContext ctx1, XBRLContext ctx2, StringBuilder resultText) {
		XBRLEntity entity1 = ctx1.getEntity();
		XBRLEntity entity2 = ctx2.getEntity();
		if (!compareTwoEntities(entity1, entity2, resultText)) {
			resultText.append(" not equal entities");
			return false;
		}

		XBRLPeriod p1 = ctx1.getPeriod();
		XBRLPeriod p2 = ctx2.getPeriod();
		
		if (!p1.equals(p2)) {
			resultText.append(" not equal periods");
			return false;
		}

		// scenario
		XBRLScenario s1 = ctx1.getScenario();
		XBRLScenario s2 = ctx2.getScenario();
		if (!compareTwoDimensionContainers(s1, s2, resultText))
			return false;

		return true;
	}

	/**
	 * A scheme or identifier mismatch adds no text here. The caller appends " not equal entities"
	 * after it.
	 */
	private static boolean compareTwoEntities(XBRLEntity entity1, XBRLEntity entity2, StringBuilder sb) {
		if (!entity1.getScheme().equals(entity2.getScheme()))
			return false;

		if (!entity1.getIdentifier().equals(entity2.getIdentifier()))
			return false;

		if (compareTwoDimensionContainers(entity1.getSegment(), entity2.getSegment(), sb))
			return true;
		return false;
	}

	private static boolean compareTwoDimensionContainers(final XBRLDimensionsContainer dc1, final XBRLDimensionsContainer dc2, StringBuilder sb) {
		// if EMPTY , then it's ok
		if ((dc1 != null && !dc1.isEmpty()) || (dc2 != null && !dc2.isEmpty())) {
			// not empty
			if (dc1 == null || dc2 == null || dc1.getNumberOfElements() != dc2.getNumberOfElements()) {
				sb.append("number of children elements in the context container does not match");
				return false;
			}
			// check the children elements
			Iterator<XMLFragment> iter1 = dc1.getElements();
			// Typed and explicit members are searched from index 0 in any order. Other elements
			// must appear in dc2 in the same relative order, and position is the lowest index
			// allowed for the next one. For example, with A,B in dc1 and B,A in dc2, A is found at
			// 1 and position becomes 2, so the search for B fails.
			int position = 0, foundAtPosition = -1;
			while (iter1.hasNext()) {
				XMLFragment dimElement = iter1.next();
				if (XDTProcessor.typedMemberContainerQName.equals(dimElement.getNodeName())) {
					if (findElement(dimElement, dc2, 0) < 0) // type members must be compared regardless of the order
						return false;
					continue;
				} else if (XDTProcessor.explicitMemberContainerQName.equals(dimElement.getNodeName())) {
					if (findElement(dimElement, dc2, 0) < 0) // explicit member must be compared regardless of the order
						return false;
					continue;
				}
				// other dimensional elements MUST be compared according to the order
				foundAtPosition = findElement(dimElement, dc2, position);
				if (foundAtPosition == -1)
					return false;
				position = foundAtPosition + 1;
			}
		}
		return true;
	}

	/**
	 * Scans linearly from position using s_equal2 and returns the first matching index, or -1 if
	 * there is none.
	 */
	private static int findElement(XMLFragment el, final XBRLDimensionsContainer dc2, int position) {
		for (int i = position; i < dc2.getNumberOfElements(); i++) {
			XMLFragment child = dc2.getNthElement(i);
			if (child.s_equal2(el))
				return i;
		}

		return -1;
	}

	private static boolean compareTwoNonNumericFacts(XBRLFactNonNumeric fpFact, XBRLFactNonNumeric cpFact, StringBuilder resultText) {

		XdmValue v1 = fpFact.getValue();
		XdmValue v2 = cpFact.getValue();

		// Values are compared at the Saxon level. Two atomic values match when their schema
		// comparables compare as 0. Two empty sequences also match. Unequal atomic values return
		// false without adding text, and every other mix appends a reason.
		Sequence vr1 = v1.getUnderlyingValue();
		Sequence vr2 = v2.getUnderlyingValue();

		// Compare values >>>>>>>>>>>>>>>>>>>
		if (vr1 instanceof AtomicValue && vr2 instanceof AtomicValue) {
			if (((AtomicValue) vr1).getSchemaComparable().compareTo(((AtomicValue) vr2).getSchemaComparable()) == 0)
				return true;
		} else if (vr1 == EmptySequence.getInstance() && vr2 == EmptySequence.getInstance())
			return true;
		else {
			resultText.append("not equal fact values");
		}

		return false;
	}

	private static boolean compareTwoUnits(XBRLUnit unit1, XBRLUnit unit2) {
		// Units are treated as equal whenever their hashCode values agree.
		if (unit1.hashCode() != unit2.hashCode())
			return false;

		return true;
	}

	private static boolean compareTwoNumericFacts(XBRLFactNumeric fpFact, XBRLFactNumeric cpFact, StringBuilder resultText) {
		if (!compareTwoUnits(fpFact.getUnit(), cpFact.getUnit())) {
			resultText.append("not equal units");
			return false;
		}

		// Units and accuracy attributes are checked before nil and the value, so a nil fact with a
		// different decimals attribute still fails.
		if (!compareAccuracy(fpFact, cpFact)) {
			resultText.append("not equal accuracy");
			return false;
		}

		// An expected nil fact matches only a generated nil fact. A generated nil against a
		// non-nil expected fact fails.
		if (cpFact.isNil())
			return fpFact.isNil();
		if (fpFact.isNil())
			return false;

		// facts should be equal
		XBRLNumber v1 = cpFact.getNumericValue();
		XBRLNumber v2 = fpFact.getNumericValue();

		// A missing numeric value on one side matches only a missing value on the other.
		if (v1 == null) {
			return v2 == null;
		} else if (v2 == null) {
			return v1 == null;
		}

		if (cpFact.isNumber() && fpFact.isNumber()) {
			// compareTo ignores scale, so 1.0 and 1.00 are equal here.
			return cpFact.getBigDecimal().compareTo(fpFact.getBigDecimal()) == 0;
		}

		/*
		 * 2nd try
		 */
		Sequence val1 = cpFact.getValue().getUnderlyingValue();
		Sequence val2 = fpFact.getValue().getUnderlyingValue();

		if (val1 == EmptySequence.getInstance() && val2 == EmptySequence.getInstance()) {
			return true;
		}

		// If either value is a Saxon NumericValue, the other must be one too and equal to it. The
		// string values are then compared as well, so both checks must pass.
		if (val1 instanceof NumericValue) {
			if (!(val2 instanceof NumericValue && val1.equals(val2))) {
				resultText.append("not equal fact values");
				return false;
			}
		} else if (val2 instanceof NumericValue) {
			if (!(val1 instanceof NumericValue && val2.equals(val1))) {
				resultText.append("not equal fact values");
				return false;
			}
		}
		if (!((AtomicSequence) val2).getStringValue().equals(((AtomicSequence) val1).getStringValue())) {
			resultText.append("not equal fact values");
			return false;
		}

		return true;
	}

	/**
	 * Only attributes present on the generated fact are checked, as literal strings. With
	 * generated "2" and expected "2" the check passes. With "INF" against "2" it fails, and "02"
	 * against "2" also fails. An absent generated decimals passes whatever the expected fact
	 * carries.
	 */
	private static boolean compareAccuracy(XBRLFactNumeric fpFact, XBRLFactNumeric cpFact) {
		String decimals1, precision1;
		String decimals2, precision2;

		decimals1 = fpFact.getAttributeValue(new QName("decimals"));
		precision1 = fpFact.getAttributeValue(new QName("precision"));

		decimals2 = cpFact.getAttributeValue(new QName("decimals"));
		precision2 = cpFact.getAttributeValue(new QName("precision"));

		if (decimals1 != null && !decimals1.equals(decimals2))
			return false;
		if (precision1 != null && !precision1.equals(precision2))
			return false;

		return true;
	}

}
