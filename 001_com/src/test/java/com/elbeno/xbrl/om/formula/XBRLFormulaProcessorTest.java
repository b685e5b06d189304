/*
 * Runs the XBRL Formula processor through whole validation runs. Each test loads an instance from
 * the /formula classpath folder into a container whose sequence is XBRL21Core, XBRLDimensions,
 * XBRLFormula, and validates it. It then checks the report: satisfied and unsatisfied counts per
 * assertion id, result messages and severities, exceptions, or the instance the formulas
 * generated. props() gives a fresh property set for each run. The three-argument validate()
 * installs a parameter resolver before loading when one is given. One test withdraws the formula
 * feature from the licence and restores the full grant in a finally block. Another works directly
 * on Saxon expressions to check that copying a function keeps its operands.
 */
package com.elbeno.xbrl.om.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.functions.XFFunction;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * The formula processor in the processors sequence. Data in formula/: ft.xsd imports the F0 taxonomy
 * and the formula schemas and refers to formula.xml (assertions, formulas, messages, severity, functions);
 * ok/bad/nob.xbrl are the F0 facts (bad: Total 90; nob: no PartB). filters, dim, broken and param each
 * pair a schema, a linkbase and an instance.
 */
public class XBRLFormulaProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT", "FP");
	}

	/**
	 * A new Properties object per call lets a test add keys, as the parameter test does, without
	 * affecting other runs.
	 */
	static Properties props() {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,XBRLFormula");
		return props;
	}

	static XBRLValidationReport validate(String instance) throws Exception {
		return validate(instance, props(), null);
	}

	static XBRLValidationReport validate(String instance, Properties props, XBRLFormulaParametersResolver parameters) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		// The resolver is installed before load, so it is in place when the DTS is read and
		// validated; null skips this.
		if (parameters != null)
			dts.installFormulaParameterResolver(parameters);
		URI uri = XBRLFormulaProcessorTest.class.getResource("/formula/" + instance).toURI();
		dts.load(uri);
		return dts.validate();
	}

	@Test
	public void valueAssertionIsSatisfiedOnConsistentInstanceAndFailsWithItsMessageOnOneOffByTen() throws Exception {
		// ok.xbrl is consistent: Total 100 equals PartA 60 plus PartB 40.
		XBRLValidationReport ok = validate("ok.xbrl");
		assertEquals(ok.toString(), 0, ok.getExceptionsCount());
		// Counts are kept per assertion id, one per evaluation; the single Total fact gives one
		// evaluation.
		assertEquals(1, ok.getCountAssertionsSatisfied("va_sum"));
		assertEquals(0, ok.getCountAssertionsNotSatisfied("va_sum"));

		XBRLValidationReport bad = validate("bad.xbrl");
		assertEquals(0, bad.getCountAssertionsSatisfied("va_sum"));
		assertEquals(1, bad.getCountAssertionsNotSatisfied("va_sum"));
		XBRLAssertionResult r = bad.getAssertionResult("va_sum")[0];
		// The message is built from the bound facts, so it shows the reported 90 against the parts
		// 60 and 40.
		assertTrue(r.getMessage(), r.getMessage().contains("Total 90 is not 60 + 40"));
	}

	@Test
	public void validatingTheLoadedInstanceRunsTheAssertionsToo() throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer(props());
		// load returns the loaded document, cast here to an instance so it can be passed to
		// validate.
		XBRLInstance bad = (XBRLInstance) dts.load(XBRLFormulaProcessorTest.class.getResource("/formula/bad.xbrl").toURI());
		// Validating just the loaded instance still runs the formula assertions, giving the same
		// failure as a full validation.
		XBRLValidationReport r = dts.validate(bad);
		assertEquals(r.toString(), 1, r.getCountAssertionsNotSatisfied("va_sum"));
	}

	@Test
	public void existenceAssertionFailsWhenItsConceptHasNoFact() throws Exception {
		assertEquals(1, validate("ok.xbrl").getCountAssertionsSatisfied("ea_b"));

		// nob.xbrl has no PartB fact, so ea_b finds nothing to count.
		XBRLValidationReport nob = validate("nob.xbrl");
		assertEquals(0, nob.getCountAssertionsSatisfied("ea_b"));
		assertEquals(1, nob.getCountAssertionsNotSatisfied("ea_b"));
	}

	@Test
	public void consistencyAssertionComparesTheDerivedTotalWithTheReportedOne() throws Exception {
		assertEquals(1, validate("ok.xbrl").getCountAssertionsSatisfied("ca_sum"));
		// ca_sum compares the formula's derived total, 60 + 40 = 100, with the reported one;
		// bad.xbrl reports 90, so the comparison fails.
		XBRLValidationReport bad = validate("bad.xbrl");
		assertEquals(0, bad.getCountAssertionsSatisfied("ca_sum"));
		assertEquals(1, bad.getCountAssertionsNotSatisfied("ca_sum"));
	}

	@Test
	public void unsatisfiedSeverityComesFromTheSeverityArcOtherwiseItIsWarning() throws Exception {
		XBRLAssertionResult sum = validate("bad.xbrl").getAssertionResult("va_sum")[0];
		// va_sum has a severity arc to ERROR; ea_b has none and falls back to WARNING.
		assertEquals(XBRLAssertionResult.Severity.ERROR, sum.getSeverity());
		XBRLAssertionResult b = validate("nob.xbrl").getAssertionResult("ea_b")[0];
		assertEquals(XBRLAssertionResult.Severity.WARNING, b.getSeverity());
	}

	@Test
	public void formulaProducesTheComputedFactInTheSourceContextAndUnit() throws Exception {
		XBRLValidationReport bad = validate("bad.xbrl");
		// The generated instance is separate from the source; it is null when no formula produced
		// output.
		XBRLInstance out = bad.getFormulaProcessorGeneratedInstance();
		assertNotNull(bad.toString(), out);
		List<XBRLFact> facts = new ArrayList<XBRLFact>();
		for (Iterator<XBRLFact> it = out.getInstanceRootNode().getFacts(); it.hasNext();) {
			facts.add(it.next());
		}
		assertEquals(1, facts.size());
		XBRLFactNumeric total = (XBRLFactNumeric) facts.get(0);
		assertEquals(new QName("http://example.com/t", "Total"), total.getNodeName());
		// 100 is the sum 60 + 40 of the source parts, not the reported 90; the value is parsed so
		// its text form does not matter.
		assertEquals(100, Double.parseDouble(total.getStringValue()), 0);
		assertEquals("0", total.getDecimals());
		XBRLContext c = total.getContext();
		// Entity identifier, period and unit must all equal those of the source facts the formula
		// bound.
		assertEquals("529900ABCDEFGHIJKL19", c.getEntity().getIdentifier());
		assertEquals("2023-01-01", c.getPeriod().getElementStartDate().getStringValue());
		assertEquals("2023-12-31", c.getPeriod().getElementEndDate().getStringValue());
		assertEquals(new QName("http://www.xbrl.org/2003/iso4217", "EUR"), total.getUnit().getNumerator().iterator().next());
	}

	@Test
	public void generalVariableIsComputedFromTheFactVariable() throws Exception {
		XBRLValidationReport ok = validate("ok.xbrl");
		assertEquals(1, ok.getCountAssertionsSatisfied("va_general"));
		assertEquals(0, ok.getCountAssertionsNotSatisfied("va_general"));
	}

	@Test
	public void xfiPeriodStartGivesTheStartOfTheFactPeriod() throws Exception {
		XBRLValidationReport ok = validate("ok.xbrl");
		assertEquals(1, ok.getCountAssertionsSatisfied("va_start"));
		assertEquals(0, ok.getCountAssertionsNotSatisfied("va_start"));
	}

	@Test
	public void customFunctionsOfTheManifestLibraryAndOfTheLinkbaseAreCalledFromAssertions() throws Exception {
		XBRLValidationReport ok = validate("ok.xbrl");
		// tf:twice of DoublingFunctionLibrary, named in the test classpath's RSXBRLMANIFEST
		assertEquals(1, ok.getCountAssertionsSatisfied("va_custom"));
		assertEquals(0, ok.getCountAssertionsNotSatisfied("va_custom"));
		// my:plus3, declared by variable:function and implemented by cfi:implementation
		assertEquals(1, ok.getCountAssertionsSatisfied("va_declared"));
		assertEquals(0, ok.getCountAssertionsNotSatisfied("va_declared"));
	}

	@Test
	public void filtersBindOnlyTheMatchingFacts() throws Exception {
		// filters.xbrl: PartA 60 (2023, EUR), 55 (2022, EUR), 70 (2023, USD); PartB 40 and Total 100 (2023, EUR); PartB nil (2022)
		XBRLValidationReport r = validate("filters.xbrl");
		assertEquals(r.toString(), 0, r.getExceptionsCount());
		// Each row pairs an assertion id with its expected satisfied count; every listed id must
		// also have zero unsatisfied evaluations.
		String[][] expected = { { "va_period", "2" }, { "va_unit", "2" }, { "va_general", "2" }, { "va_complement", "1" }, { "va_or", "1" },
				{ "va_relation", "4" }, { "va_relative", "1" }, { "va_match", "1" }, { "va_cover", "2" }, { "va_nil", "1" } };
		for (String[] e : expected) {
			assertEquals(e[0], Integer.parseInt(e[1]), r.getCountAssertionsSatisfied(e[0]));
			assertEquals(e[0], 0, r.getCountAssertionsNotSatisfied(e[0]));
		}
	}

	@Test
	public void explicitDimensionFilterBindsOnlyTheFactsOfItsMember() throws Exception {
		// dim.xbrl: Sales 10 for r:North and 20 for r:South
		XBRLValidationReport r = validate("dim.xbrl");
		assertEquals(r.toString(), 0, r.getExceptionsCount());
		// Each member filter must bind exactly its own fact, so each assertion is evaluated once
		// and passes.
		for (String id : new String[] { "va_north", "va_south" }) {
			assertEquals(id, 1, r.getCountAssertionsSatisfied(id));
			assertEquals(id, 0, r.getCountAssertionsNotSatisfied(id));
		}
	}

	@Test
	public void staticErrorInAnAssertionTestIsReportedWithTheAssertionAndNotEvaluated() throws Exception {
		XBRLValidationReport r = validate("broken.xbrl");
		// The XPath error is reported as a single exception, with no assertion result.
		assertEquals(r.toString(), 1, r.getExceptionsCount());
		String m = r.getExceptions().next().getMessage();
		// The message must name the assertion id, the kind of error and the failing text, so the
		// broken assertion can be found.
		assertTrue(m, m.contains("id=va_broken") && m.contains("XPath syntax error") && m.contains("$t eq"));
		// An assertion whose test does not compile is never evaluated, so it records no results at
		// all.
		assertEquals(0, r.getAssertionResult("va_broken").length);
	}

	@Test
	public void requiredParameterTakesItsValueFromTheInstalledResolver() throws Exception {
		// The empty braces create an anonymous subclass; final lets the anonymous class further
		// down capture limit.
		final HashtableBasedParameterResolver limit = new HashtableBasedParameterResolver() {
		};
		// The parameter limit, with no namespace, gets the value 150 typed as xs:decimal.
		limit.putValue(new QName("http://www.w3.org/2001/XMLSchema", "decimal"), "150", new QName("limit"));
		XBRLValidationReport r = validate("param.xbrl", props(), limit);
		assertEquals(r.toString(), 0, r.getExceptionsCount());
		assertEquals(1, r.getCountAssertionsSatisfied("va_limit"));

		// the same resolver handed over by the processor's object property, as the launchers do
		Properties props = props();
		// Properties is a Hashtable, so put accepts an object value where setProperty would take
		// only strings.
		props.put("http://www.reportingstandard.com/FormulaProcessor/ParameterResolver", new HasCreateFormulaParameterResolver() {
			@Override
			public void createAndRegisterFormulaParameterResolver(DTSContainer dts) {
				dts.installFormulaParameterResolver(limit);
			}
		});
		// No resolver is passed directly, so only the property route can supply limit on this run.
		assertEquals(1, validate("param.xbrl", props, null).getCountAssertionsSatisfied("va_limit"));
	}

	@Test
	public void withoutTheFormulaFeatureTheLicenceRefusesTheProcessor() throws Exception {
		// This grant lacks FP, so building the formula processor must fail during validation.
		TestLicence.grant("API", "XBRL21", "XDT");
		try {
			validate("ok.xbrl");
			// Reached only if no initialization exception was thrown.
			fail("the formula processor ran without the FP feature");
		} catch (XBRLInitializationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not support XBRL Formula validation"));
		} finally {
			// Restores the full grant so other tests in the class still run the formula processor.
			licensed();
		}
	}

	@Test
	public void parametersThatShareAParameterAreNotACycle() throws Exception {
		// limit needs low and high, which both need base: a diamond, not a cycle
		XBRLValidationReport r = validate("paramdeps.xbrl");
		// A diamond resolved in dependency order gives no cyclic-dependency exception.
		assertEquals(r.toString(), 0, r.getExceptionsCount());
		assertEquals(1, r.getCountAssertionsSatisfied("va_limit"));
	}

	@Test
	public void locationFilterTakesTheFactFromTheRowOfTheReferencedVariable() throws Exception {
		// tuples.xbrl: two rows, A 1 with B 2 and A 5 with B 10; B is located by ../lt:B from $a
		XBRLValidationReport r = validate("tuples.xbrl");
		// Each row binds its own B, so both rows pass: two evaluations.
		assertEquals(r.toString(), 2, r.getCountAssertionsSatisfied("va_location"));
		assertEquals(0, r.getCountAssertionsNotSatisfied("va_location"));
	}

	@Test
	public void identifierPatternWithAnApostropheFiltersTheFacts() throws Exception {
		// tuples.xbrl: both A facts have an identifier without apostrophe, pattern ^[^']+$
		XBRLValidationReport r = validate("tuples.xbrl");
		assertEquals(r.toString(), 0, r.getExceptionsCount());
		// Both A facts match the pattern, so the assertion is evaluated and satisfied twice.
		assertEquals(2, r.getCountAssertionsSatisfied("va_identifier"));
		assertEquals(0, r.getCountAssertionsNotSatisfied("va_identifier"));
	}

	@Test
	public void cEqualSetIsFalseWhenOnlyTheSecondSetHasFacts() throws Exception {
		// fn.xml: va_cequalset tests not(xfi:c-equal-set((), $t))
		XBRLValidationReport r = validate("fn.xbrl");
		// not(...) is satisfied only if c-equal-set returns false for an empty first set against a
		// non-empty second.
		assertEquals(r.toString(), 1, r.getCountAssertionsSatisfied("va_cequalset"));
		assertEquals(0, r.getCountAssertionsNotSatisfied("va_cequalset"));
	}

	@Test
	public void siblingOrDescendantRelationshipsEndOnACyclicNetwork() throws Exception {
		// fn-def.xml: Total-PartA, PartA-PartB and PartB-PartA in an arcrole with cyclesAllowed="any"; of these only
		// PartA-PartB is a sibling or descendant of PartA that does not lead back to it
		XBRLValidationReport r = validate("fn.xbrl");
		// One satisfied evaluation shows the walk finished on the cyclic network and returned only
		// the one relationship.
		assertEquals(r.toString(), 1, r.getCountAssertionsSatisfied("va_cycle"));
		assertEquals(0, r.getCountAssertionsNotSatisfied("va_cycle"));
	}

	/**
	 * The timeout makes a run that never ends fail after 60 seconds instead of hanging the build.
	 */
	@Test(timeout = 60000)
	public void variablesThatRequireEachOtherAreACyclicDependency() throws Exception {
		// cyclic.xml: general variables $a (select $b + $t) and $b (select $a - $t)
		XBRLValidationReport r = validate("cyclic.xbrl");
		assertEquals(r.toString(), 1, r.getExceptionsCount());
		XBRLValidationException e = r.getExceptions().next();
		// The cycle is reported under the variable error namespace with the local name
		// cyclicDependencies.
		assertEquals(new QName("http://xbrl.org/2008/variable/error", "cyclicDependencies"), e.getQNameError());
		// With the cycle, the assertion using these variables is never satisfied.
		assertEquals(0, r.getCountAssertionsSatisfied("va_cyclic"));
	}

	@Test
	public void functionWithOptionalArgumentsCopiedBeforeTheyAreResolvedKeepsThem() throws Exception {
		// xfi:concept-label(concept, linkRole, labelRole, lang) called with two arguments
		Expression f = XFFunction.makeSystemFunction("concept-label", new Expression[] { new ContextItemExpression(), new ContextItemExpression() }, null);
		// Counts the operands of the copy; each must still be one of the two context-item
		// arguments passed in.
		int operands = 0;
		for (Operand o : f.copy().operands()) {
			assertTrue(o.getExpression() instanceof ContextItemExpression);
			operands++;
		}
		// Two operands: the copy keeps the arguments given and adds none for the two omitted
		// optional ones.
		assertEquals(2, operands);
	}
}
