package com.elbeno.xbrl.om.ixbrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.LicenseVerificationException;
import com.rs.lic.TestLicence;

/**
 * Inline XBRL 1.1 (and 1.0): loading an XHTML report makes the container build the target instance with the
 * transformation registries applied.
 */
public class IXBRLProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "IXBRL");
	}

	@After
	public void relicense() {
		licensed();
	}

	static URI res(String name) throws Exception {
		return IXBRLProcessorTest.class.getResource("/ixbrl/" + name).toURI();
	}

	static DTSContainer container() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		return DTSContainer.newEmptyContainer(props);
	}

	/** iXBRL in the processors sequence: the factory picks the processor by the version property. */
	static DTSContainer container10() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,iXBRL");
		props.setProperty("http://www.reportingstandard.com/IXBRLProcessor/Version", "V1.0");
		return DTSContainer.newEmptyContainer(props);
	}

	/** The messages of the container's report after a load that is expected to fail. */
	static String failedLoad(String name) throws Exception {
		DTSContainer dts = container();
		try {
			dts.load(res(name));
			fail("the load of " + name + " should fail");
		} catch (DTSDiscoveryException e) {
			// the problems are in the container's report
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<XBRLValidationException> it = dts.getValidationReport().getExceptions(); it.hasNext();) {
			sb.append(it.next().getMessage()).append('\n');
		}
		return sb.toString();
	}

	/** Loads the inline report and returns its facts, name=value, after checking the DTS validates clean. */
	static String facts(DTSContainer dts, String name) throws Exception {
		XBRLDocument doc = dts.load(res(name));
		assertTrue(String.valueOf(doc), doc instanceof XBRLInstance);
		TreeMap<String, String> values = new TreeMap<>();
		for (Iterator<XBRLFactItem> it = ((XBRLInstance) doc).getInstanceRootNode().getItems(); it.hasNext();) {
			XBRLFactItem f = it.next();
			values.put(f.getElementDefinition().getName(), f.getStringValue());
		}
		assertEquals(0, dts.validate().getExceptionsCount());
		return values.toString();
	}

	@Test
	public void inlineDocumentBecomesInstanceWithTransformedAndScaledValues() throws Exception {
		assertEquals("{PartA=1234.56, PartB=40000}", facts(container(), "ok.xhtml"));
	}

	/** A prefix bound again on an earlier paragraph is back to its outer binding for the format after it. */
	@Test
	public void prefixReboundInAnEarlierElementResolvesToTheBindingInScope() throws Exception {
		assertEquals("{PartA=1234.56, PartB=40000}", facts(container(), "rebound.xhtml"));
	}

	@Test
	public void version10FromThePropertyReadsInline10WithTheFirstRegistry() throws Exception {
		DTSContainer dts = container10();
		assertEquals("{PartA=1234.56, PartB=40000}", facts(dts, "ok10.xhtml"));
		assertTrue(String.valueOf(dts.getProcessor("iXBRL")), dts.getProcessor("iXBRL") instanceof IXBRLProcessor);
	}

	/** A reader that, like a network stream, hands over fewer characters than asked still gives the whole document. */
	@Test
	public void readerWithShortReadsIsTransformedWhole() throws Exception {
		URI u = res("ok.xhtml");
		StreamSource src = new StreamSource(new FilterReader(new InputStreamReader(u.toURL().openStream(), StandardCharsets.UTF_8)) {
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				return super.read(cbuf, off, Math.min(len, 100));
			}
		}, u.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new IXBRLTransformerFactory().newTransformer().transform(src, new StreamResult(out));
		String xbrl = out.toString("UTF-8");
		assertTrue(xbrl, xbrl.contains(">1234.56</t:PartA>"));
		assertTrue(xbrl, xbrl.contains(">40000</t:PartB>"));
	}

	/** The unit of one ix:fraction does not bind a later, separate ix:fraction. */
	@Test
	public void separateFractionsMayUseDifferentUnits() throws Exception {
		assertEquals("{Ratio=13, Share=27}", facts(container(), "fractions.xhtml"));
	}

	@Test
	public void factWhoseTextDoesNotFitItsFormatIsReported() throws Exception {
		String messages = failedLoad("badformat.xhtml");
		assertTrue(messages, messages.contains("the value '1,23x.56' MUST be valid in accordance with the format 'ixt:num-dot-decimal'"));
	}

	@Test
	public void formatMissingFromTheRegistriesIsReported() throws Exception {
		String messages = failedLoad("unknownformat.xhtml");
		assertTrue(messages, messages.contains("the {format} property MUST match the expanded name implied by the value of the name attribute of a signature element in the relevant Transformation Rules Registry"));
	}

	@Test
	public void ixElementBreakingTheInlineSchemaIsReported() throws Exception {
		String messages = failedLoad("noname.xhtml");
		assertTrue(messages, messages.contains("Attribute 'name' must appear on element 'ix:nonFraction'"));
	}

	@Test
	public void withoutTheInlineFeatureTheReportIsRefused() throws Exception {
		TestLicence.grant("API", "XBRL21");
		try {
			container().load(res("ok.xhtml"));
			fail("the licence has no IXBRL feature");
		} catch (LicenseVerificationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("IXBRL"));
		}
	}
}
