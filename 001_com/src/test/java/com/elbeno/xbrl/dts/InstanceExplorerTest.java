/*
 * Loads a grid instance on the F0 taxonomy and checks how InstanceExplorer groups facts into
 * company keys and period columns. It also checks which unit the explorer suggests for a concept,
 * how moving a fact to another context changes the columns, and that fact note lists compare
 * consistently. Shared helpers give a calendar-year setup, a fresh explorer per test with a chosen
 * default currency, and a text rendering of the grid, so each expected value is a short string.
 * The last test builds a ColumnPeriod directly for a fiscal year that starts in April.
 */
package com.elbeno.xbrl.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.rs.lic.TestLicence;

/**
 * One instance, two companies (A, B) reporting t:Total for 2022 and 2023.
 */
public class InstanceExplorerTest {

	static final QName TOTAL = new QName("http://example.com/t", "Total");

	/**
	 * Months use java.util.Calendar numbering, 0 for January and 11 for December. Setting a month
	 * is ignored and the prompt answers December without asking anyone, so the tests never wait
	 * for input.
	 */
	static final HasBoySupport CALENDAR_YEAR = new HasBoySupport() {
		public int getBoyMonth() { return 0; }
		public int getEoyMonth() { return 11; }
		public void setEoyMonth(int newEoy) { }
		public int askUserNewEoyMonth() { return 11; }
	};

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/**
	 * Each call loads a new container, so changes one test makes to the instance do not reach
	 * another.
	 */
	static XBRLInstance grid() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		return (XBRLInstance) dts.load(InstanceExplorerTest.class.getResource("/explorers/grid.xbrl").toURI());
	}

	/**
	 * The predicate returns false for every argument. The supplier returns the ISO 4217 currency
	 * named by the caller, which suggestedUnitIsTheReportedOneElseTheDefault varies between EUR
	 * and USD.
	 */
	static InstanceExplorer explorer(String defaultCurrency) {
		return new InstanceExplorer(LangsProviderInstance.getLangsProviderInstance(), CALENDAR_YEAR, f -> false,
				() -> new QName("http://www.xbrl.org/2003/iso4217", defaultCurrency));
	}

	/** company identifier → its columns in order, each "period: values". */
	static Map<String, List<String>> table(InstanceExplorer ie) {
		// The TreeMap sorts companies by identifier, while the columns keep the explorer's own
		// order. A duration starting in 2023 that holds one fact of 100 reads "D 2023: 100"; a
		// column without facts ends at the colon.
		Map<String, List<String>> t = new TreeMap<>();
		for (Iterator<CompanyKey> c = ie.getCompanyKeys(); c.hasNext();) {
			CompanyKey k = c.next();
			List<String> cols = new ArrayList<>();
			for (Iterator<ColumnPeriod> i = ie.getColumnKeysIterator(k); i.hasNext();) {
				ColumnPeriod cp = i.next();
				StringBuilder sb = new StringBuilder(cp.isInstant() ? "I " : "D ")
						.append(cp.getStart().get(java.util.Calendar.YEAR)).append(':');
				for (FactsColumn fc : ie.getFactsColumn(k, cp, false)) {
					for (XBRLFactItem f : fc.values()) {
						sb.append(' ').append(f.getStringValue());
					}
				}
				cols.add(sb.toString());
			}
			t.put(k.getIdentifier(), cols);
		}
		return t;
	}

	static XBRLFactItem fact(XBRLInstance instance, String contextId) {
		// Returns the first fact in document order whose context id matches, and otherwise throws
		// AssertionError naming the id. The cast assumes the instance holds only item facts.
		for (Iterator<XBRLFact> i = instance.getInstanceRootNode().iterator(); i.hasNext();) {
			XBRLFactItem f = (XBRLFactItem) i.next();
			if (f.getContext().getId().equals(contextId)) {
				return f;
			}
		}
		throw new AssertionError(contextId);
	}

	@Test
	public void periodsByCompaniesGrid() throws Exception {
		XBRLInstance instance = grid();
		List<Integer> events = new ArrayList<>();
		InstanceExplorerListener l = e -> events.add(e.getEvent());
		// The listener is static state, so it is attached only around setInstance and removed in
		// finally; events therefore holds only what setInstance raised.
		InstanceExplorerAbstract.addInstanceExplorerListener(l);
		InstanceExplorer ie = explorer("EUR");
		try {
			ie.setInstance(instance);
		} finally {
			InstanceExplorerAbstract.removeInstanceExplorerListener(l);
		}
		assertEquals(2, ie.getNumberOfCompanies());
		Map<String, List<String>> t = table(ie);
		// newest column first; for the first entity an end-of-period instant is added after each duration
		assertEquals("[I 2024:, D 2023: 100, I 2023:, D 2022: 80]", t.get("A").toString());
		assertEquals("[D 2023: 7, D 2022: 5]", t.get("B").toString());
		assertEquals(Integer.valueOf(600), events.get(0));
		assertEquals(Integer.valueOf(601), events.get(events.size() - 1));
		// Event 300 must occur exactly twice during the load, between the opening 600 and the
		// closing 601.
		assertEquals(2, events.stream().filter(e -> e == 300).count());
	}

	@Test
	public void suggestedUnitIsTheReportedOneElseTheDefault() throws Exception {
		XBRLInstance instance = grid();
		InstanceExplorer ie = explorer("USD");
		ie.setInstance(instance);
		XBRLItem total = (XBRLItem) instance.getContainer().getConcept(TOTAL);
		// Company A reports Total in EUR, so the reported unit wins over the USD default. Company
		// C has no facts in the instance, so the default USD comes back.
		assertEquals("EUR", ie.getSuggestedUnit(new CompanyKey("A", "http://example.com/entity"), total).getNumerator().iterator().next()
				.getLocalPart());
		assertEquals("USD", ie.getSuggestedUnit(new CompanyKey("C", "http://example.com/entity"), total).getNumerator().iterator().next()
				.getLocalPart());
	}

	@Test
	public void factMovedToAnotherContextChangesColumn() throws Exception {
		XBRLInstance instance = grid();
		InstanceExplorer ie = explorer("EUR");
		ie.setInstance(instance);
		XBRLFactItem b2023 = fact(instance, "b2023");
		XBRLContext b2022 = fact(instance, "b2022").getContext();
		// Only the explorer is told about the move: the fact's current context is passed as the
		// old one and b2022 as the new one. The 2023 column for B stays but empties, and 7 joins 5
		// under 2022.
		ie.factChangedContext(b2023, b2023.getContext(), b2022);
		assertEquals("[D 2023:, D 2022: 5 7]", table(ie).get("B").toString());
	}

	@Test
	public void aTextItemGetsTheInstanceUnitsAsSuggestions() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		XBRLInstance instance = (XBRLInstance) dts.load(InstanceExplorerTest.class.getResource("/explorers/note.xbrl").toURI());
		InstanceExplorer ie = explorer("EUR");
		ie.setInstance(instance);
		XBRLItem note = (XBRLItem) dts.getConcept(new QName("http://example.com/s", "Note"));
		List<String> units = new ArrayList<>();
		// Note is a text item, yet the instance's units still come back as suggestions; here that
		// list is just EUR.
		for (Iterator<XBRLUnit> i = ie.getSuggestedUnits(note); i.hasNext();) {
			units.add(i.next().getNumerator().iterator().next().getLocalPart());
		}
		assertEquals("[EUR]", units.toString());
	}

	@Test
	public void noteListsOrderTheSameWayFromEitherSide() throws Exception {
		// a2023 has note n1, a2022 note n2, b2023 both, b2022 none
		String fact = "<t:Total id=\"%s\" contextRef=\"%s\" unitRef=\"u1\" decimals=\"0\">1</t:Total>";
		String arc = "<link:footnoteArc xlink:type=\"arc\" xlink:arcrole=\"http://www.xbrl.org/2003/arcrole/fact-footnote\" xlink:from=\"%s\" xlink:to=\"%s\"/>";
		String grid = new String(Files.readAllBytes(new File(InstanceExplorerTest.class.getResource("/explorers/grid.xbrl").toURI()).toPath()),
				StandardCharsets.UTF_8);
		// Only f1 to f3 get locators, so f4 (b2022) is left without notes. The appended text also
		// closes the root element that the cut-off prefix left open.
		String notes = String.format(fact, "f1", "a2023") + String.format(fact, "f2", "a2022") + String.format(fact, "f3", "b2023")
				+ String.format(fact, "f4", "b2022")
				+ "<link:footnoteLink xlink:type=\"extended\" xlink:role=\"http://www.xbrl.org/2003/role/link\">"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"#f1\" xlink:label=\"l1\"/><link:loc xlink:type=\"locator\" xlink:href=\"#f2\" xlink:label=\"l2\"/>"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"#f3\" xlink:label=\"l3\"/>"
				+ "<link:footnote xlink:type=\"resource\" xlink:label=\"n1\" xlink:role=\"http://www.xbrl.org/2003/role/footnote\" xml:lang=\"en\">Restated</link:footnote>"
				+ "<link:footnote xlink:type=\"resource\" xlink:label=\"n2\" xlink:role=\"http://www.xbrl.org/2003/role/footnote\" xml:lang=\"en\">Audited</link:footnote>"
				+ String.format(arc, "l1", "n1") + String.format(arc, "l2", "n2") + String.format(arc, "l3", "n1") + String.format(arc, "l3", "n2")
				+ "</link:footnoteLink></xbrli:xbrl>";
		File file = File.createTempFile("notes", ".xbrl");
		file.deleteOnExit();
		// The prefix up to the first Total fact keeps the grid's contexts and unit u1, which the
		// new facts reference. The relative schema path is replaced with the resource URL because
		// the temp file lives in another folder.
		Files.write(file.toPath(), grid.substring(0, grid.indexOf("<t:Total")).replace("../f0/t.xsd", InstanceExplorerTest.class.getResource("/f0/t.xsd").toString())
				.concat(notes).getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		XBRLInstance instance = (XBRLInstance) DTSContainer.newEmptyContainer(props).load(file.toURI());
		InstanceExplorer ie = explorer("EUR");
		ie.setInstance(instance);
		List<VNotes> lists = new ArrayList<>();
		for (String c : new String[] { "a2023", "a2022", "b2023", "b2022" }) {
			lists.add(ie.getFactNotes(fact(instance, c)));
		}
		assertEquals("[1, 1, 2, 0]", lists.stream().map(VNotes::size).collect(java.util.stream.Collectors.toList()).toString());
		for (VNotes a : lists) {
			for (VNotes b : lists) {
				// When a and b are the same list, signum(x) must equal -signum(x), which forces a
				// list's comparison with itself to be 0. For two different lists the signs must be
				// opposite.
				assertEquals(Integer.signum(a.compareTo(b)), -Integer.signum(b.compareTo(a)));
				// The four lists hold n1, n2, both notes and none, so no two of them may compare
				// equal.
				if (a != b) {
					assertNotEquals(0, a.compareTo(b));
				}
			}
		}
	}

	@Test
	public void aWeekColumnInAFiscalYearStartingInAprilStaysInTheYearOfTheDate() {
		HasBoySupport april = new HasBoySupport() {
			public int getBoyMonth() { return java.util.Calendar.APRIL; }
			public int getEoyMonth() { return java.util.Calendar.MARCH; }
			public void setEoyMonth(int newEoy) { }
			public int askUserNewEoyMonth() { return java.util.Calendar.MARCH; }
		};
		java.util.GregorianCalendar date = new java.util.GregorianCalendar(2023, java.util.Calendar.FEBRUARY, 15);
		// 15 February 2023 lies in the fiscal year that began in April 2022, yet the week column
		// must start in calendar year 2023 and span the date: its start is not after the date and
		// its end is after it.
		ColumnPeriod week = new ColumnPeriod(april, date, java.util.Calendar.WEEK_OF_YEAR);
		assertEquals(2023, week.getStart().get(java.util.Calendar.YEAR));
		assertEquals(true, !week.getStart().after(date) && week.getEnd().after(date));
	}
}
