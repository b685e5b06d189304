/*
 * Builds three static lookup tables when the class initializes: official namespace to schema URL,
 * standard role or arcrole URI to the URL of the schema defining it, and processor name to the
 * namespaces it needs. A lookup runs from a namespace through getStaticURIforNamespace to a URL,
 * then getDocumentSource turns that URL into a classpath name with getResourceName and opens the
 * embedded copy. loadInitialSchemas gathers the namespaces that the configured processors need and
 * passes each URL to loadSchema, which skips schemas the processor or compiler already has and
 * otherwise adds the embedded source to the Saxon SchemaCompiler. The tables are filled only by
 * the static blocks and only read afterwards, and every method is static.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLSchemaException;
import com.saxonica.ee.schema.SchemaCompiler;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.type.SchemaException;

/**
 * Holder of the official XBRL schemas, linkbases and registries that the library needs. The
 * documents are resources of this library laid out by official URL (host and path under
 * {@link #RESOURCE_ROOT}), so nothing is fetched from the network for them. One table maps each
 * official namespace to the official URL of its schema.
 *
 * It is also the main class of the library: {@link #main(String[])} hands on to {@link Main}.
 */
public class XBRL
{
  /**
   * Classpath folder holding the embedded copies. "http://www.xbrl.org/2003/xl-2003-12-31.xsd"
   * is found at RESOURCE_ROOT + "www.xbrl.org/2003/xl-2003-12-31.xsd".
   */
  public static final String RESOURCE_ROOT = "com/elbeno/xbrl/om/official/";

  /**
   * The active ISO 4217 currency codes (the local names allowed in the
   * http://www.xbrl.org/2003/iso4217 namespace).
   */
  public static final Set<String> iso4217_codes = Collections.unmodifiableSet(new HashSet<String>(java.util.Arrays.asList(
      "AED", "AFN", "ALL", "AMD", "AOA", "ARS", "AUD", "AWG", "AZN", "BAM", "BBD", "BDT", "BGN", "BHD", "BIF", "BMD",
      "BND", "BOB", "BOV", "BRL", "BSD", "BTN", "BWP", "BYN", "BZD", "CAD", "CDF", "CHE", "CHF", "CHW", "CLF", "CLP",
      "CNY", "COP", "COU", "CRC", "CUC", "CUP", "CVE", "CZK", "DJF", "DKK", "DOP", "DZD", "EGP", "ERN", "ETB", "EUR",
      "FJD", "FKP", "GBP", "GEL", "GHS", "GIP", "GMD", "GNF", "GTQ", "GYD", "HKD", "HNL", "HTG", "HUF", "IDR", "ILS",
      "INR", "IQD", "IRR", "ISK", "JMD", "JOD", "JPY", "KES", "KGS", "KHR", "KMF", "KPW", "KRW", "KWD", "KYD", "KZT",
      "LAK", "LBP", "LKR", "LRD", "LSL", "LYD", "MAD", "MDL", "MGA", "MKD", "MMK", "MNT", "MOP", "MRU", "MUR", "MVR",
      "MWK", "MXN", "MXV", "MYR", "MZN", "NAD", "NGN", "NIO", "NOK", "NPR", "NZD", "OMR", "PAB", "PEN", "PGK", "PHP",
      "PKR", "PLN", "PYG", "QAR", "RON", "RSD", "RUB", "RWF", "SAR", "SBD", "SCR", "SDG", "SEK", "SGD", "SHP", "SLE",
      "SOS", "SRD", "SSP", "STN", "SVC", "SYP", "SZL", "THB", "TJS", "TMT", "TND", "TOP", "TRY", "TTD", "TWD", "TZS",
      "UAH", "UGX", "USD", "USN", "UYI", "UYU", "UYW", "UZS", "VED", "VES", "VND", "VUV", "WST", "XAF", "XAG", "XAU",
      "XBA", "XBB", "XBC", "XBD", "XCD", "XCG", "XDR", "XOF", "XPD", "XPF", "XPT", "XSU", "XTS", "XUA", "XXX", "YER",
      "ZAR", "ZMW", "ZWG")));

  /** official namespace -> official URL of its schema */
  private static final Map<String, URI> schemaByNamespace = new LinkedHashMap<String, URI>();

  /**
   * Static initializers run in textual order, so schemaByNamespace must be declared above this
   * block or add would write to a null map. The LinkedHashMap keeps insertion order, which is the
   * order loadSchema's reverse search walks; a repeated namespace key would replace its earlier
   * URL.
   */
  static
  {
    // XBRL 2.1
    add("http://www.xbrl.org/2003/instance", "http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
    add("http://www.xbrl.org/2003/linkbase", "http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
    add("http://www.xbrl.org/2003/XLink", "http://www.xbrl.org/2003/xl-2003-12-31.xsd");
    add("http://www.w3.org/1999/xlink", "http://www.xbrl.org/2003/xlink-2003-12-31.xsd");
    add("http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/xml.xsd");
    add("http://www.xbrl.org/2004/ref", "http://www.xbrl.org/2004/ref-2004-08-10.xsd");
    add("http://www.xbrl.org/2006/ref", "http://www.xbrl.org/2006/ref-2006-02-27.xsd");
    // Dimensions 1.0
    add("http://xbrl.org/2005/xbrldt", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    add("http://xbrl.org/2006/xbrldi", "http://www.xbrl.org/2006/xbrldi-2006.xsd");
    // Generic links
    add("http://xbrl.org/2008/generic", "http://www.xbrl.org/2008/generic-link.xsd");
    add("http://xbrl.org/2008/label", "http://www.xbrl.org/2008/generic-label.xsd");
    add("http://xbrl.org/2008/reference", "http://www.xbrl.org/2008/generic-reference.xsd");
    // Formula 1.0 family
    add("http://xbrl.org/2008/variable", "http://www.xbrl.org/2008/variable.xsd");
    add("http://xbrl.org/2008/formula", "http://www.xbrl.org/2008/formula.xsd");
    add("http://xbrl.org/2008/filter/boolean", "http://www.xbrl.org/2008/boolean-filter.xsd");
    add("http://xbrl.org/2008/filter/concept", "http://www.xbrl.org/2008/concept-filter.xsd");
    add("http://xbrl.org/2008/filter/dimension", "http://www.xbrl.org/2008/dimension-filter.xsd");
    add("http://xbrl.org/2008/filter/entity", "http://www.xbrl.org/2008/entity-filter.xsd");
    add("http://xbrl.org/2008/filter/general", "http://www.xbrl.org/2008/general-filter.xsd");
    add("http://xbrl.org/2008/filter/match", "http://www.xbrl.org/2008/match-filter.xsd");
    add("http://xbrl.org/2008/filter/period", "http://www.xbrl.org/2008/period-filter.xsd");
    add("http://xbrl.org/2008/filter/relative", "http://www.xbrl.org/2008/relative-filter.xsd");
    add("http://xbrl.org/2008/filter/segment-scenario", "http://www.xbrl.org/2008/segment-scenario-filter.xsd");
    add("http://xbrl.org/2008/filter/tuple", "http://www.xbrl.org/2008/tuple-filter.xsd");
    add("http://xbrl.org/2008/filter/unit", "http://www.xbrl.org/2008/unit-filter.xsd");
    add("http://xbrl.org/2008/filter/value", "http://www.xbrl.org/2008/value-filter.xsd");
    add("http://xbrl.org/2010/filter/aspect-cover", "http://www.xbrl.org/2010/aspect-cover-filter.xsd");
    add("http://xbrl.org/2010/filter/concept-relation", "http://www.xbrl.org/2010/concept-relation-filter.xsd");
    add("http://xbrl.org/2008/validation", "http://www.xbrl.org/2008/validation.xsd");
    add("http://xbrl.org/2008/assertion/value", "http://www.xbrl.org/2008/value-assertion.xsd");
    add("http://xbrl.org/2008/assertion/existence", "http://www.xbrl.org/2008/existence-assertion.xsd");
    add("http://xbrl.org/2008/assertion/consistency", "http://www.xbrl.org/2008/consistency-assertion.xsd");
    add("http://xbrl.org/2010/message", "http://www.xbrl.org/2010/generic-message.xsd");
    add("http://xbrl.org/2010/message/validation", "http://www.xbrl.org/2010/validation-message.xsd");
    add("http://xbrl.org/2010/custom-function", "http://www.xbrl.org/2010/custom-function-implementation.xsd");
    add("http://xbrl.org/2016/assertion-severity", "http://www.xbrl.org/2016/assertion-severity.xsd");
    // The two assertion-severity namespaces are separate keys with separate schema URLs; nothing
    // here chooses between them.
    add("http://xbrl.org/2022/assertion-severity", "http://www.xbrl.org/2022/assertion-severity-2022.xsd");
    // Table linkbase
    add("http://xbrl.org/2014/table", "http://www.xbrl.org/2014/table.xsd");
    add("http://xbrl.org/2014/table/model", "http://www.xbrl.org/2014/tablemodel.xsd");
    // The PWD table namespace has its own URL, so it maps to a different resource from the final
    // table schema above.
    add("http://xbrl.org/PWD/2013-05-17/table", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    // Inline XBRL 1.0 and 1.1 (the XHTML namespace itself is served by URL only)
    add("http://www.xbrl.org/2008/inlineXBRL", "http://www.xbrl.org/2008/inlineXBRL/inline-xbrl-1_0.xsd");
    add("http://www.xbrl.org/2013/inlineXBRL", "http://www.xbrl.org/2013/inlineXBRL/inline-xbrl-1_1.xsd");
    // Each transformation registry version is a separate namespace with its file under its own
    // dated folder, so every version resolves to its own resource.
    add("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20", "http://www.xbrl.org/inlineXBRL/transformation/2010-04-20/inlineXBRL-transformations-2010-04-20.xsd");
    add("http://www.xbrl.org/inlineXBRL/transformation/2011-07-31", "http://www.xbrl.org/inlineXBRL/transformation/2011-07-31/inlineXBRL-transformations-2011-07-31.xsd");
    add("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26", "http://www.xbrl.org/inlineXBRL/transformation/2015-02-26/inlineXBRL-transformations-2015-02-26.xsd");
    add("http://www.xbrl.org/inlineXBRL/transformation/2020-02-12", "http://www.xbrl.org/inlineXBRL/transformation/2020-02-12/inlineXBRL-transformations-2020-02-12.xsd");
    add("http://www.xbrl.org/inlineXBRL/transformation/2022-02-16", "http://www.xbrl.org/inlineXBRL/transformation/2022-02-16/inlineXBRL-transformations-2022-02-16.xsd");
    // Others
    add("http://xbrl.org/2013/preferred-label", "http://www.xbrl.org/2013/preferred-label.xsd");
    add("http://xbrl.org/2014/extensible-enumerations", "http://www.xbrl.org/2014/extensible-enumerations.xsd");
    add("http://xbrl.org/2020/extensible-enumerations-2.0", "http://www.xbrl.org/2020/extensible-enumerations-2.0.xsd");
    add("http://xbrl.org/2016/taxonomy-package", "http://www.xbrl.org/2016/taxonomy-package.xsd");
    add("http://xbrl.org/PR/2015-12-09/taxonomy-package", "http://www.xbrl.org/PR/2015-12-09/taxonomy-package.xsd");
    add("http://xbrl.org/PWD/2015-01-14/taxonomy-package", "http://www.xbrl.org/PWD/2015-01-14/taxonomy-package.xsd");
    add("http://xbrl.org/PWD/2014-01-15/taxonomy-package", "http://www.xbrl.org/PWD/2014-01-15/taxonomy-package.xsd");
    add("urn:oasis:names:tc:entity:xmlns:xml:catalog", "http://www.oasis-open.org/committees/entity/release/1.1/catalog.xsd");
    // These keys are the role and arcrole namespaces of the registry; their schemas live under the
    // lrr folder, the same URLs schemaByRole gives for the individual role URIs.
    add("http://www.xbrl.org/2009/role/negated", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    add("http://www.xbrl.org/2009/role/net", "http://www.xbrl.org/lrr/role/net-2009-12-16.xsd");
    add("http://www.xbrl.org/2009/role/deprecated", "http://www.xbrl.org/lrr/role/deprecated-2009-12-16.xsd");
    add("http://www.xbrl.org/2009/role/reference", "http://www.xbrl.org/lrr/role/reference-2009-12-16.xsd");
    add("http://www.xbrl.org/2009/arcrole/factExplanatory", "http://www.xbrl.org/lrr/arcrole/factExplanatory-2009-12-16.xsd");
    add("http://www.xbrl.org/2009/arcrole/deprecated", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    add("http://www.xbrl.org/dtr/type/numeric", "http://www.xbrl.org/dtr/type/numeric-2009-12-16.xsd");
    add("http://www.xbrl.org/dtr/type/non-numeric", "http://www.xbrl.org/dtr/type/nonNumeric-2009-12-16.xsd");
    // Both dated type-registry namespaces point to a file named types.xsd; the dated folder in the
    // path keeps their resource names apart.
    add("http://www.xbrl.org/dtr/type/2020-01-21", "http://www.xbrl.org/dtr/type/2020-01-21/types.xsd");
    add("http://www.xbrl.org/dtr/type/2022-03-31", "http://www.xbrl.org/dtr/type/2022-03-31/types.xsd");
    // The library's own schemas (written from the processors that read them)
    add("http://www.reportingstandard.com/2014/RSAutoFill", "http://www.reportingstandard.com/2014/RSAutoFill.xsd");
    add("http://www.reportingstandard.com/2014/AppProperties", "http://www.reportingstandard.com/2014/RSAppProperties.xsd");
    add("http://www.reportingstandard.com/2014/RSRenderingHints", "http://www.reportingstandard.com/2014/RSRenderHints.xsd");
    add("http://www.reportingstandard.com/2014/LinkedLists", "http://www.reportingstandard.com/2014/RSLinkedLists.xsd");
    add("http://reportingstandard.com/2016/RSCustomRuleCodes", "http://www.reportingstandard.com/2016/RSCustomRuleCodes.xsd");
    add("http://www.reportingstandard.com/2017/RSTable", "http://www.reportingstandard.com/2017/RSTable.xsd");
    add("http://www.reportingstandard.com/2009/validationService", "http://www.reportingstandard.com/schemas/verifier/validator-2009.xsd");
    add("http://www.xbrl.org/inlineXBRL/elements/2010-04-20", "http://www.reportingstandard.com/ixbrl/inlinexbrl-1_0-rs-el.xsd");
    add("http://www.xbrl.org/inlineXBRL/elements/2011-07-31", "http://www.reportingstandard.com/ixbrl/inlinexbrl-2_0-rs-el.xsd");
    add("http://www.xbrl.org/inlineXBRL/elements/2015-02-26", "http://www.reportingstandard.com/ixbrl/inlinexbrl-3_0-rs-el.xsd");
    add("http://www.xbrl.org/inlineXBRL/elements/2020-02-12", "http://www.reportingstandard.com/ixbrl/inlinexbrl-4_0-rs-el.xsd");
    add("http://www.xbrl.org/inlineXBRL/elements/2022-02-16", "http://www.reportingstandard.com/ixbrl/inlinexbrl-5_0-rs-el.xsd");
  }

  /**
   * standard role or arcrole URI -> official URL of the schema that defines it (asked for through
   * getStaticURIforNamespace when roleRefs and arcroleRefs are retargeted to the official schemas)
   */
  private static final Map<String, URI> schemaByRole = new HashMap<String, URI>();

  /**
   * schemaByRole is a HashMap with no order. getStaticURIforNamespace consults it only after
   * schemaByNamespace misses, so a key present in both maps resolves to the namespace entry.
   */
  static
  {
    // Several role URIs may map to one schema URL; both RSTable arcroles below, for example, give
    // the same RSTable.xsd location.
    role("http://reportingstandard.com/arcrole/2014/concept-autofill", "http://www.reportingstandard.com/2014/RSAutoFill.xsd");
    role("http://reportingstandard.com/arcrole/2014/linked-list", "http://www.reportingstandard.com/2014/RSLinkedLists.xsd");
    role("http://reportingstandard.com/arcrole/2014/role-hints", "http://www.reportingstandard.com/2014/RSRenderHints.xsd");
    role("http://reportingstandard.com/arcrole/2016/assertion-code", "http://www.reportingstandard.com/2016/RSCustomRuleCodes.xsd");
    role("http://reportingstandard.com/arcrole/2017/table-action", "http://www.reportingstandard.com/2017/RSTable.xsd");
    role("http://reportingstandard.com/arcrole/2017/aspect-node-filter", "http://www.reportingstandard.com/2017/RSTable.xsd");
    // All six dimensional arcroles resolve to the xbrldt schema, the same URL that the xbrldt
    // namespace maps to in schemaByNamespace.
    role("http://xbrl.org/int/dim/arcrole/all", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/int/dim/arcrole/notAll", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/int/dim/arcrole/hypercube-dimension", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/int/dim/arcrole/dimension-domain", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/int/dim/arcrole/domain-member", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/int/dim/arcrole/dimension-default", "http://www.xbrl.org/2005/xbrldt-2005.xsd");
    role("http://xbrl.org/arcrole/2008/boolean-filter", "http://www.xbrl.org/2008/boolean-filter.xsd");
    role("http://xbrl.org/arcrole/2008/consistency-assertion-formula", "http://www.xbrl.org/2008/consistency-assertion.xsd");
    role("http://xbrl.org/arcrole/2008/consistency-assertion-parameter", "http://www.xbrl.org/2008/consistency-assertion.xsd");
    role("http://xbrl.org/arcrole/2008/element-label", "http://www.xbrl.org/2008/generic-label.xsd");
    // Plain roles sit beside arcroles in this map; the generic label, terse, verbose and
    // documentation roles all give the generic-label schema.
    role("http://www.xbrl.org/2008/role/label", "http://www.xbrl.org/2008/generic-label.xsd");
    role("http://www.xbrl.org/2008/role/terseLabel", "http://www.xbrl.org/2008/generic-label.xsd");
    role("http://www.xbrl.org/2008/role/verboseLabel", "http://www.xbrl.org/2008/generic-label.xsd");
    role("http://www.xbrl.org/2008/role/documentation", "http://www.xbrl.org/2008/generic-label.xsd");
    role("http://www.xbrl.org/2008/role/link", "http://www.xbrl.org/2008/generic-link.xsd");
    role("http://xbrl.org/arcrole/2008/element-reference", "http://www.xbrl.org/2008/generic-reference.xsd");
    role("http://xbrl.org/arcrole/2008/assertion-set", "http://www.xbrl.org/2008/validation.xsd");
    role("http://xbrl.org/arcrole/2008/variable-set", "http://www.xbrl.org/2008/variable.xsd");
    role("http://xbrl.org/arcrole/2008/variable-filter", "http://www.xbrl.org/2008/variable.xsd");
    role("http://xbrl.org/arcrole/2008/variable-set-filter", "http://www.xbrl.org/2008/variable.xsd");
    role("http://xbrl.org/arcrole/2008/variable-set-precondition", "http://www.xbrl.org/2008/variable.xsd");
    role("http://xbrl.org/arcrole/2008/equality-definition", "http://www.xbrl.org/2008/variable.xsd");
    role("http://xbrl.org/arcrole/2010/function-implementation", "http://www.xbrl.org/2010/custom-function-implementation.xsd");
    role("http://www.xbrl.org/2010/role/message", "http://www.xbrl.org/2010/generic-message.xsd");
    role("http://www.xbrl.org/2008/role/terseMessage", "http://www.xbrl.org/2010/generic-message.xsd");
    role("http://www.xbrl.org/2008/role/verboseMessage", "http://www.xbrl.org/2010/generic-message.xsd");
    role("http://xbrl.org/arcrole/2010/assertion-satisfied-message", "http://www.xbrl.org/2010/validation-message.xsd");
    role("http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "http://www.xbrl.org/2010/validation-message.xsd");
    role("http://xbrl.org/arcrole/2014/table-breakdown", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2014/breakdown-tree", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2014/definition-node-subtree", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2014/table-filter", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2014/table-parameter", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2014/aspect-node-filter", "http://www.xbrl.org/2014/table.xsd");
    role("http://xbrl.org/arcrole/2016/assertion-unsatisfied-severity", "http://www.xbrl.org/2016/assertion-severity.xsd");
    role("http://xbrl.org/arcrole/2022/assertion-unsatisfied-severity", "http://www.xbrl.org/2022/assertion-severity-2022.xsd");
    role("http://xbrl.org/arcrole/2022/assertion-satisfied-severity", "http://www.xbrl.org/2022/assertion-severity-2022.xsd");
    // These PWD arcroles mirror the six final table arcroles but point to the PWD table schema, so
    // each version resolves to its own file.
    role("http://xbrl.org/arcrole/PWD/2013-05-17/table-breakdown", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    role("http://xbrl.org/arcrole/PWD/2013-05-17/breakdown-tree", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    role("http://xbrl.org/arcrole/PWD/2013-05-17/definition-node-subtree", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    role("http://xbrl.org/arcrole/PWD/2013-05-17/table-filter", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    role("http://xbrl.org/arcrole/PWD/2013-05-17/table-parameter", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    role("http://xbrl.org/arcrole/PWD/2013-05-17/aspect-node-filter", "http://www.xbrl.org/PWD/2013-05-17/table.xsd");
    // Registry arcroles and roles resolve to the lrr schemas that the registry namespaces in
    // schemaByNamespace also point to.
    role("http://www.xbrl.org/2009/arcrole/dep-concept-deprecatedConcept", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/arcrole/dep-aggregateConcept-deprecatedPartConcept", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/arcrole/dep-dimensionallyQualifiedConcept-deprecatedConcept", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/arcrole/dep-mutuallyExclusiveConcept-deprecatedConcept", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/arcrole/dep-partConcept-deprecatedAggregateConcept", "http://www.xbrl.org/lrr/arcrole/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/arcrole/fact-explanatoryFact", "http://www.xbrl.org/lrr/arcrole/factExplanatory-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/deprecatedLabel", "http://www.xbrl.org/lrr/role/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/deprecatedDateLabel", "http://www.xbrl.org/lrr/role/deprecated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedPeriodEndLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedPeriodStartLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedTotalLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedNetLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/negatedTerseLabel", "http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/netLabel", "http://www.xbrl.org/lrr/role/net-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/commonPracticeRef", "http://www.xbrl.org/lrr/role/reference-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/nonauthoritativeLiteratureRef", "http://www.xbrl.org/lrr/role/reference-2009-12-16.xsd");
    role("http://www.xbrl.org/2009/role/recognitionRef", "http://www.xbrl.org/lrr/role/reference-2009-12-16.xsd");
  }

  /**
   * Namespaces whose schemas {@link #loadInitialSchemas} adds for a processor named in the
   * processors-sequence property, beyond the XBRL 2.1 ones that are always added.
   */
  private static final Map<String, String[]> schemasByProcessor = new HashMap<String, String[]>();

  /**
   * schemasByProcessor is declared above this block for the same reason as schemaByNamespace:
   * static initializers run top to bottom.
   */
  static
  {
    // The formula array repeats the dimension and generic namespaces but leaves out
    // preferred-label, so only GPLabels adds preferred-label; naming XBRLFormula alone does not.
    String[] dimensions = { "http://xbrl.org/2005/xbrldt", "http://xbrl.org/2006/xbrldi" };
    String[] generic = { "http://xbrl.org/2005/xbrldt", "http://xbrl.org/2006/xbrldi", "http://xbrl.org/2008/generic",
        "http://xbrl.org/2008/label", "http://xbrl.org/2008/reference", "http://xbrl.org/2013/preferred-label" };
    String[] formula = { "http://xbrl.org/2005/xbrldt", "http://xbrl.org/2006/xbrldi", "http://xbrl.org/2008/generic",
        "http://xbrl.org/2008/label", "http://xbrl.org/2008/reference", "http://xbrl.org/2008/variable",
        "http://xbrl.org/2008/formula" };
    // Keys must match tokens of the processors-sequence property exactly, case included. One array
    // object is shared by several keys and is only read, by loadInitialSchemas.
    schemasByProcessor.put("XBRLDimensions", dimensions);
    schemasByProcessor.put("oim", dimensions);
    schemasByProcessor.put("calc11", dimensions);
    schemasByProcessor.put("EFM", dimensions);
    schemasByProcessor.put("GPLabels", generic);
    schemasByProcessor.put("XBRLFormula", formula);
    schemasByProcessor.put("XBRLTable", formula);
    schemasByProcessor.put("ESEF", formula);
    schemasByProcessor.put("EBA", formula);
  }

  /**
   * URI.create throws IllegalArgumentException on a malformed string, and inside a static block
   * that would fail class initialization, so every literal passed here must be a valid URI.
   */
  private static void add(String namespace, String officialURI)
  {
    schemaByNamespace.put(namespace, URI.create(officialURI));
  }

  /**
   * Same as add but for schemaByRole; a repeated key replaces the earlier URL.
   */
  private static void role(String roleOrArcroleURI, String officialURI)
  {
    schemaByRole.put(roleOrArcroleURI, URI.create(officialURI));
  }

  /**
   * A fresh source (the caller closes it) of the embedded official schema for namespace, with the
   * official URL as system id, or null when the namespace has no embedded official schema.
   */
  public static Source getSchemaSource(String namespace)
  {
    // Role and arcrole URIs are accepted too, because getStaticURIforNamespace falls back to
    // schemaByRole.
    URI u = getStaticURIforNamespace(namespace);
    if (u == null)
      return null;
    // A URL in the tables whose resource is not packaged on the classpath also ends up as null
    // here.
    return getDocumentSource(u);
  }

  /**
   * The official URL of the schema of namespace, or null when the namespace is not an official one
   * known here. A standard role or arcrole URI gives the official schema that defines it.
   */
  public static URI getStaticURIforNamespace(String namespace)
  {
    // Both maps accept get(null) and hold no null key, so this check only spares two lookups that
    // would return null anyway.
    if (namespace == null)
      return null;
    URI u = schemaByNamespace.get(namespace);
    // Matching is exact string equality: the https form of a listed namespace, or one with an
    // extra trailing slash, finds nothing and gives null.
    if (u == null)
      u = schemaByRole.get(namespace);
    return u;
  }

  /**
   * A fresh source of the embedded copy of the official document at officialURI (schemas, standard
   * linkbases, registries), or null when there is none. http and https locations of the same
   * document are served alike; a fragment is ignored. The source is an XBRLCatalogResourceSource,
   * so resolvers neither cache nor reuse it.
   */
  public static Source getDocumentSource(URI officialURI)
  {
    // Only http(s) URLs with a host and a file path get a name; anything else returns null before
    // the classpath is searched.
    String resource = getResourceName(officialURI);
    if (resource == null)
      return null;
    // The name has no leading slash, as ClassLoader.getResourceAsStream expects; a null stream
    // means no copy is packaged under that path.
    InputStream is = XBRL.class.getClassLoader().getResourceAsStream(resource);
    if (is == null)
      return null;
    // The stream now belongs to the source and is not closed here; whoever consumes the source
    // closes it.
    XBRLCatalogResourceSource s = new XBRLCatalogResourceSource(is);
    try
    {
      // Rebuilding from the scheme and scheme-specific part with a null fragment drops the
      // fragment, so a URL ending in #part gives a system id without #part. The scheme is kept, so
      // an https request keeps an https system id.
      URI normal = officialURI.normalize();
      s.setSystemId(new URI(normal.getScheme(), normal.getSchemeSpecificPart(), null).toString());
    }
    catch (java.net.URISyntaxException e)
    {
      // If the rebuilt URI cannot be formed, the system id is the caller's URI as given, fragment
      // included.
      s.setSystemId(officialURI.toString());
    }
    return s;
  }

  /**
   * The classpath name of the embedded copy of uri, or null when uri is not an absolute http(s)
   * URL. Whether the resource exists is not checked.
   */
  private static String getResourceName(URI uri)
  {
    // Opaque or relative URIs, such as a URN or a bare relative path, have no host and path to map
    // and are rejected first; isAbsolute also ensures getScheme is not null on the next line.
    if (uri == null || !uri.isAbsolute() || uri.isOpaque())
      return null;
    // The scheme is compared case-insensitively, so HTTP and https map to the same resource name
    // as http.
    String scheme = uri.getScheme().toLowerCase();
    if (!scheme.equals("http") && !scheme.equals("https"))
      return null;
    String host = uri.getHost();
    // normalize removes . and inner .. segments before the checks, and getPath returns the decoded
    // path. Port, query and fragment never reach the name, so a URL with :80 and ?q maps like the
    // same URL without them.
    String path = uri.normalize().getPath();
    // host is null for a registry-based authority. A path shorter than two characters is empty or
    // just a slash, and a trailing slash names a folder. A leading .. that normalize keeps, as in
    // /../x.xsd, would climb above RESOURCE_ROOT, so any path containing .. is refused.
    if (host == null || path == null || path.length() < 2 || path.endsWith("/") || path.contains(".."))
      return null;
    return RESOURCE_ROOT + host.toLowerCase() + path;
  }

  /**
   * True for namespaces published by XBRL International (http://www.xbrl.org/..., http://xbrl.org/...,
   * and their https forms).
   */
  public static boolean isXIINamespace(String namespace)
  {
    if (namespace == null)
      return false;
    // The prefix test is case-sensitive and includes the trailing slash, so the bare host without
    // a slash, or an upper-case host, is not accepted.
    return namespace.startsWith("http://www.xbrl.org/") || namespace.startsWith("http://xbrl.org/")
        || namespace.startsWith("https://www.xbrl.org/") || namespace.startsWith("https://xbrl.org/");
  }

  /**
   * Adds to sc the embedded XBRL 2.1 schemas (xlink, xl, linkbase, instance) and, for the processors
   * named in the processors-sequence property, the dimensions, generic link/label/reference and
   * formula schemas they need. Namespaces already available in p are skipped. The caller compiles.
   */
  public static void loadInitialSchemas(Processor p, SchemaCompiler sc, Properties props)
      throws XBRLSchemaException, SaxonApiException
  {
    // The four XBRL 2.1 namespaces go in first. The insertion-ordered set keeps them ahead of the
    // processor namespaces and drops repeats, so each schema is requested once.
    Set<String> namespaces = new java.util.LinkedHashSet<String>();
    namespaces.add("http://www.w3.org/1999/xlink");
    namespaces.add("http://www.xbrl.org/2003/XLink");
    namespaces.add("http://www.xbrl.org/2003/linkbase");
    namespaces.add("http://www.xbrl.org/2003/instance");
    // Without props, or without the property, only the four base namespaces are loaded.
    String sequence = props == null ? null : props.getProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE);
    if (sequence != null)
    {
      // Commas, spaces, tabs and line breaks all separate names, and runs of them give no empty
      // token; a name missing from schemasByProcessor is skipped. Example: "XBRLDimensions, EBA"
      // adds xbrldt and xbrldi once, then generic, label, reference, variable and formula, in that
      // order.
      StringTokenizer st = new StringTokenizer(sequence, ", \t\r\n");
      while (st.hasMoreTokens())
      {
        String[] more = schemasByProcessor.get(st.nextToken());
        if (more != null)
          for (String ns : more)
            namespaces.add(ns);
      }
    }
    for (String ns : namespaces)
    {
      // With a null processor nothing counts as available, so every gathered schema is passed on;
      // loadSchema repeats this check for its other callers.
      if (p != null && p.getUnderlyingConfiguration().isSchemaAvailable(ns))
        continue;
      // Every namespace gathered here has an entry in schemaByNamespace, so the lookup is not
      // null; a processor array must list only namespaces from that table, or toString would
      // throw.
      loadSchema(getStaticURIforNamespace(ns).toString(), p, sc);
    }
  }

  /**
   * Adds the embedded copy of the official schema at officialURI to sc, unless p already has its
   * target namespace or sc already holds that document. The caller compiles.
   */
  public static void loadSchema(String officialURI, Processor p, SchemaCompiler sc)
      throws XBRLSchemaException, SaxonApiException
  {
    // Reverse lookup from URL to namespace by exact string comparison over the whole table. There
    // is no break, so if two namespaces shared a URL, the last in insertion order would win. An
    // https or fragment-bearing URL matches nothing and leaves ns null.
    String ns = null;
    for (Map.Entry<String, URI> e : schemaByNamespace.entrySet())
      if (e.getValue().toString().equals(officialURI))
        ns = e.getKey();
    // When ns is null, only the compiler check below keeps the document from being added twice.
    if (ns != null && p != null && p.getUnderlyingConfiguration().isSchemaAvailable(ns))
      return;
    // Asks the compiler for a document it already holds under this location and namespace; ns may
    // be null here.
    if (sc.getExistingSchemaDocument(officialURI, ns) != null)
      return;
    Source s;
    try
    {
      // getDocumentSource accepts https and fragments even though the reverse lookup did not, so
      // such a URL can still load its embedded copy.
      s = getDocumentSource(new URI(officialURI));
    }
    catch (java.net.URISyntaxException e)
    {
      throw new XBRLSchemaException("Not a valid URI: " + officialURI, e);
    }
    // A null source covers both a URL that is not http(s) and a valid URL with no packaged copy;
    // both are reported the same way.
    if (s == null)
      throw new XBRLSchemaException("No embedded copy of the official schema " + officialURI);
    try
    {
      // This only adds the source, and compiling stays with the caller; a SchemaException is
      // rewrapped with the URL added to its message.
      sc.addSchemaSource(s);
    }
    catch (SchemaException e)
    {
      throw new XBRLSchemaException("Cannot add the official schema " + officialURI, e);
    }
  }

  /**
   * Starts the library's command line (see {@link Main}).
   */
  public static void main(String[] args)
  {
    // All arguments go to Main unchanged.
    Main.main(args);
  }
}
