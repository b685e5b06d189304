/*
 * Supplies Saxon with two versioning schemas. Each is read from a file path or URL the caller
 * gives, or else taken from an XSD document embedded in this class as a string constant. The
 * constructor records one optional location per schema, and null means the embedded text is used
 * directly. loadSchemas registers both schemas with an EnterpriseConfiguration in advance, while
 * resolve answers Saxon's per-namespace requests; both get their Source from resolveKnownSchema,
 * which tries a local file, then a URL, then the embedded copy. Every other namespace is handed
 * unchanged to an XBRLSchemaURIResolver owned by the instance.
 */
package com.elbeno.xbrl.versioning;

import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * As a SchemaURIResolver, an instance can be installed in a Saxon configuration so that schema
 * imports and lookups by target namespace come to resolve. Its state is the two locations, fixed
 * at construction, plus the delegate resolver. Nothing is cached between calls, so each lookup
 * builds a new Source and, for a configured location, opens the file or URL again. No field
 * changes after construction, so a lookup's outcome depends only on the namespace asked for and on
 * what the file system or network returns at that moment.
 */
public class VersioningSchemasResolver implements SchemaURIResolver {

	/**
	 * Location of the versioning schema whose embedded copy is versioning_xsd. Null selects the
	 * embedded text at once. Any other value is first opened as a local file path, then parsed and
	 * opened as a URL. If neither works, the embedded text is still used and a warning goes to
	 * standard error. Assigned only by the constructor and read by loadSchemas and by the first
	 * branch of resolve, so both routes apply the same choice.
	 */
	private String versioningSchemaUri;

	/**
	 * Location of the conformance-suite schema. It follows the same null and fallback rules as
	 * versioningSchemaUri, with versioning_conf_suite_xsd as its embedded copy. The two locations
	 * are independent: one may point to a file while the other is null, and a failure to read one
	 * never changes how the other is obtained. Read by loadSchemas and by the second branch of
	 * resolve.
	 */
	private String versioningConfSuiteSchemaUri;
	
	/**
	 * Embedded copy of the versioning schema, served when versioningSchemaUri is null or cannot be
	 * read. Besides arcrole types, it declares a version tuple (from and to locations, then
	 * optional maps, assignments and actions) and an event tuple that chooses among change events.
	 * Event types restrict nestedEventType: final types forbid a nested diff, delete types keep
	 * only a from id, new types keep only a to id, and the has-relationship, has-attribute and
	 * has-child types require one nested event from a fixed list. Id types narrow genericIdType by
	 * marking each shared attribute required or prohibited; conceptIdType, for example, requires
	 * concept and prohibits the other eight.
	 */
	private static String versioning_xsd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<!-- (C) XBRL International Inc. Author: Sample Author email: author@mail.example -->\n" +
	"<!-- ************************************************************************************************************* -->\n" +
	"<!-- ** WARNING  WARNING  WARNING  WARNING  WARNING  WARNING  WARNING  WARNING ** -->\n" +
	"<!-- **                                                                                                                                                              ** -->\n" +
	"<!-- **                                            This is an XBRL taxonomy schema                                                     ** -->\n" +
	"<!-- **                       DO NOT TRY TO UNDERSTAND THE  CONTENT OF THIS FILE                       ** -->\n" +
	"<!-- **                        IF YOU ARE NOT AN EXPERT IN W3C SCHEMA TECHNOLOGY                       ** -->\n" +
	"<!-- **                                                                                                                                                              ** -->\n" +
	"<!-- **                                       AN XBRL TAXONOMY EDITOR MAY HELP                                            ** -->\n" +
	"<!-- **                                                                                                                                                              ** -->\n" +
	"<!-- ** WARNING  WARNING  WARNING  WARNING  WARNING  WARNING  WARNING  WARNING ** -->\n" +
	"<!-- ************************************************************************************************************* -->\n" +
	"<schema targetNamespace=\"http://xbrl.org/2008/versioning\" elementFormDefault=\"qualified\" xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:ver=\"http://xbrl.org/2008/versioning\" xmlns:gen=\"http://xbrl.org/2007/generic\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n" +
	"  <annotation>\n" +
	"    <appinfo>\n" +
	"      <link:arcroleType arcroleURI=\"http://xbrl.org/2008/versioning/assignment-label\" cyclesAllowed=\"none\" id=\"assignmentLabel\">\n" +
	"        <link:definition>Used in a generic linkbase to document assignments</link:definition>\n" +
	"        <link:usedOn>gen:arc</link:usedOn>\n" +
	"      </link:arcroleType>\n" +
	"      <link:arcroleType arcroleURI=\"http://xbrl.org/2008/versioning/action-label\" cyclesAllowed=\"none\" id=\"actionLabel\">\n" +
	"        <link:definition>Used in a generic linkbase to document actions</link:definition>\n" +
	"        <link:usedOn>gen:arc</link:usedOn>\n" +
	"      </link:arcroleType>\n" +
	"      <link:arcroleType arcroleURI=\"http://xbrl.org/2008/versioning/assignment-action\" cyclesAllowed=\"none\" id=\"assignmentAction\">\n" +
	"        <link:definition>Used in a generic linkbase to connect assignments to actions</link:definition>\n" +
	"        <link:usedOn>gen:arc</link:usedOn>\n" +
	"      </link:arcroleType>\n" +
	"      <link:arcroleType arcroleURI=\"http://xbrl.org/2008/versioning/instance-linkbase\" cyclesAllowed=\"none\" id=\"instanceLinkbase\">\n" +
	"        <link:definition>Used in the xlink:arcrole attribute of link:schemaRef elements on instance document.</link:definition>\n" +
	"        <link:usedOn>link:linkbaseRef</link:usedOn>\n" +
	"      </link:arcroleType>\n" +
	"    </appinfo>\n" +
	"  </annotation>\n" +
	"  <import namespace=\"http://www.xbrl.org/2003/instance\" schemaLocation=\"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\"/>\n" +
	"  <element name=\"version\" id=\"ver_version\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element maxOccurs=\"1\" ref=\"ver:fromURL\"/>\n" +
	"        <element maxOccurs=\"1\" ref=\"ver:toURL\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:nsMap\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:roleMap\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:conceptMap\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:resourceMap\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:assignment\"/>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:action\"/>\n" +
	"      </sequence>\n" +
	"      <attribute name=\"id\" use=\"optional\" type=\"ID\"/>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"fromURL\" id=\"ver_fromDTS\" type=\"ver:uriTupleType\" substitutionGroup=\"xbrli:tuple\"/>\n" +
	"  <element name=\"toURL\" id=\"ver_toDTS\" type=\"ver:uriTupleType\" substitutionGroup=\"xbrli:tuple\"/>\n" +
	"  <element name=\"fromURI\" id=\"ver_fromURI\" type=\"ver:uriTupleType\" substitutionGroup=\"xbrli:tuple\"/>\n" +
	"  <element name=\"toURI\" id=\"ver_toURI\" type=\"ver:uriTupleType\" substitutionGroup=\"xbrli:tuple\"/>\n" +
	"  <element name=\"nsMap\" id=\"ver_nsMap\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element ref=\"ver:fromURI\"/>\n" +
	"        <element ref=\"ver:toURI\"/>\n" +
	"      </sequence>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"roleMap\" id=\"ver_roleMap\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element ref=\"ver:fromURI\"/>\n" +
	"        <element ref=\"ver:toURI\"/>\n" +
	"      </sequence>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"conceptMap\" id=\"ver_conceptMap\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element ref=\"ver:fromConceptIdAbstract\"/>\n" +
	"        <element ref=\"ver:toConceptIdAbstract\"/>\n" +
	"      </sequence>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"resourceMap\" id=\"ver_resourceMap\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element ref=\"ver:fromResourceIdAbstract\"/>\n" +
	"        <element ref=\"ver:toResourceIdAbstract\"/>\n" +
	"      </sequence>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"assignment\" id=\"ver_assignment\" type=\"ver:categoryTupleType\" substitutionGroup=\"xbrli:tuple\"/>\n" +
	"  <element name=\"action\" id=\"ver_action\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence>\n" +
	"        <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:event\"/>\n" +
	"      </sequence>\n" +
	"      <attribute name=\"id\" type=\"ID\"/>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"event\" id=\"ver_event\" substitutionGroup=\"xbrli:tuple\">\n" +
	"    <complexType>\n" +
	"      <sequence maxOccurs=\"unbounded\" minOccurs=\"0\">\n" +
	"        <choice>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptNamespace\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptName\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptDelete\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptNew\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptType\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvSubstitutionGroup\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvPeriodType\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvNillable\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvAbstract\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvBlock\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvBalance\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvDefault\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvFixed\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvFinal\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptRelationshipFrom\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptRelationshipTo\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvConceptAttribute\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvChild\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceDelete\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceNew\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceType\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvRole\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceFrom\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceTo\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvResourceAttribute\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvContent\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvValue\"/>\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:EvOther\"/>\n" +
	"        </choice>\n" +
	"      </sequence>\n" +
	"    </complexType>\n" +
	"  </element>\n" +
	"  <element name=\"category\" id=\"ver_category\" type=\"ver:emptyTupleType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"erratum\" id=\"ver_categoryErratum\" type=\"ver:emptyTupleType\" substitutionGroup=\"ver:category\"/>\n" +
	"  <element name=\"business\" id=\"ver_categoryBusiness\" type=\"ver:emptyTupleType\" substitutionGroup=\"ver:category\"/>\n" +
	"  <element name=\"technical\" id=\"ver_categoryTechnical\" type=\"ver:emptyTupleType\" substitutionGroup=\"ver:category\"/>\n" +
	"  <element name=\"diff\" id=\"ver_diff\" type=\"ver:nestedEventType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\" nillable=\"false\"/>\n" +
	"  <element name=\"EvOther\" id=\"ver_EvOther\" type=\"ver:nestedEventType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"EvConceptDelete\" id=\"ver_EvConceptDelete\" type=\"ver:conceptDeleteEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptNew\" id=\"ver_EvConceptNew\" type=\"ver:conceptNewEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptNamespace\" id=\"ver_EvConceptNamespace\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptName\" id=\"ver_EvConceptName\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptType\" id=\"ver_EvConceptType\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvSubstitutionGroup\" id=\"ver_EvSubstitutionGroup\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvPeriodType\" id=\"ver_EvPeriodType\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvNillable\" id=\"ver_EvNillable\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvAbstract\" id=\"ver_EvAbstract\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvBlock\" id=\"ver_EvBlock\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvBalance\" id=\"ver_EvBalance\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvDefault\" id=\"ver_EvDefault\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvFixed\" id=\"ver_EvFixed\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvFinal\" id=\"ver_EvFinal\" type=\"ver:conceptFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptRelationshipFrom\" id=\"ver_EvConceptRelationshipFrom\" type=\"ver:conceptHasRelationshipEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptRelationshipTo\" id=\"ver_EvConceptRelationshipTo\" type=\"ver:conceptHasRelationshipEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvConceptAttribute\" id=\"ver_EvConceptAttribute\" type=\"ver:conceptHasAttributeEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvChild\" id=\"ver_EvChild\" type=\"ver:conceptHasChildEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvAttributesInequality\" id=\"ver_EvAttributesInequality\" type=\"ver:attributeFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvNodesInequality\" id=\"ver_EvNodesInequality\" type=\"ver:nodeFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvRelationshipDelete\" id=\"ver_EvRelationshipDelete\" type=\"ver:relationshipDeleteEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvRelationshipNew\" id=\"ver_EvRelationshipNew\" type=\"ver:relationshipNewEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvSource\" id=\"ver_EvSource\" type=\"ver:relationshipFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvTarget\" id=\"ver_EvTarget\" type=\"ver:relationshipFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvPrevious\" id=\"ver_EvPrevious\" type=\"ver:relationshipFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvNext\" id=\"ver_EvNext\" type=\"ver:relationshipFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvPriority\" id=\"ver_EvPriority\" type=\"ver:relationshipFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvRelationshipAttribute\" id=\"ver_EvRelationshipAttribute\" type=\"ver:relationshipHasAttributeEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceDelete\" id=\"ver_EvResourceDelete\" type=\"ver:resourceDeleteEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceNew\" id=\"ver_EvResourceNew\" type=\"ver:resourceNewEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceType\" id=\"ver_EvResourceType\" type=\"ver:resourceFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvRole\" id=\"ver_EvRole\" type=\"ver:resourceFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceFrom\" id=\"ver_EvResourceFrom\" type=\"ver:resourceHasRelationshipEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceTo\" id=\"ver_EvResourceTo\" type=\"ver:resourceHasRelationshipEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvResourceAttribute\" id=\"ver_EvResourceAttribute\" type=\"ver:resourceHasAttributeEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvContent\" id=\"ver_EvContent\" type=\"ver:resourceHasChildEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvValue\" id=\"ver_EvValue\" type=\"ver:resourceFinalEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvAttributeDelete\" id=\"ver_EvAttributeDelete\" type=\"ver:attributeDeleteEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvAttributeNew\" id=\"ver_EvAttributeNew\" type=\"ver:attributeNewEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvNodeDelete\" id=\"ver_EvNodeDelete\" type=\"ver:nodeDeleteEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"EvNodeNew\" id=\"ver_EvNodeNew\" type=\"ver:nodeNewEventType\" substitutionGroup=\"ver:diff\"/>\n" +
	"  <element name=\"genricId\" id=\"ver_genricId\" type=\"ver:genericIdType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"fromId\" id=\"ver_fromId\" type=\"ver:genericIdType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"toId\" id=\"ver_toId\" type=\"ver:genericIdType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"sourceId\" id=\"ver_sourceId\" type=\"ver:genericIdType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"targetId\" id=\"ver_targetId\" type=\"ver:genericIdType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <element name=\"fromConceptIdAbstract\" id=\"ver_fromConceptIdAbstract\" type=\"ver:extensibleConceptIdType\" substitutionGroup=\"ver:fromId\" abstract=\"true\"/>\n" +
	"  <element name=\"toConceptIdAbstract\" id=\"ver_toConceptIdAbstract\" type=\"ver:extensibleConceptIdType\" substitutionGroup=\"ver:toId\" abstract=\"true\"/>\n" +
	"  <element name=\"fromResourceIdAbstract\" id=\"ver_fromResourceIdAbstract\" type=\"ver:extensibleResourceIdType\" substitutionGroup=\"ver:fromId\" abstract=\"true\"/>\n" +
	"  <element name=\"toResourceIdAbstract\" id=\"ver_toResourceIdAbstract\" type=\"ver:extensibleResourceIdType\" substitutionGroup=\"ver:toId\" abstract=\"true\"/>\n" +
	"  <element name=\"fromConceptId\" id=\"ver_fromConceptId\" type=\"ver:conceptIdType\" substitutionGroup=\"ver:fromConceptIdAbstract\" abstract=\"false\"/>\n" +
	"  <element name=\"toConceptId\" id=\"ver_toConceptId\" type=\"ver:conceptIdType\" substitutionGroup=\"ver:toConceptIdAbstract\" abstract=\"false\"/>\n" +
	"  <element name=\"conceptAsSourceId\" id=\"ver_conceptAsSourceId\" type=\"ver:conceptIdType\" substitutionGroup=\"ver:sourceId\"/>\n" +
	"  <element name=\"conceptAsTargetId\" id=\"ver_conceptAsTargetId\" type=\"ver:conceptIdType\" substitutionGroup=\"ver:targetId\"/>\n" +
	"  <element name=\"resourceAsSourceId\" id=\"ver_resourceAsSourceId\" type=\"ver:resourceIdType\" substitutionGroup=\"ver:sourceId\"/>\n" +
	"  <element name=\"resourceAsTargetId\" id=\"ver_resourceAsTargetId\" type=\"ver:resourceIdType\" substitutionGroup=\"ver:targetId\"/>\n" +
	"  <element name=\"fromResourceId\" id=\"ver_fromResourceId\" type=\"ver:resourceIdType\" substitutionGroup=\"ver:fromResourceIdAbstract\"/>\n" +
	"  <element name=\"toResourceId\" id=\"ver_toResourceId\" type=\"ver:resourceIdType\" substitutionGroup=\"ver:toResourceIdAbstract\"/>\n" +
	"  <element name=\"attributeId\" id=\"ver_attributeId\" type=\"ver:attributeIdType\" substitutionGroup=\"ver:genricId\"/>\n" +
	"  <element name=\"fromAttributeId\" id=\"ver_fromAttributeId\" type=\"ver:attributeIdType\" substitutionGroup=\"ver:fromId\"/>\n" +
	"  <element name=\"toAttributeId\" id=\"ver_toAttributeId\" type=\"ver:attributeIdType\" substitutionGroup=\"ver:toId\"/>\n" +
	"  <element name=\"fromRelationshipId\" id=\"ver_fromRelationshipId\" type=\"ver:relationshipIdType\" substitutionGroup=\"ver:fromId\"/>\n" +
	"  <element name=\"toRelationshipId\" id=\"ver_toRelationshipId\" type=\"ver:relationshipIdType\" substitutionGroup=\"ver:toId\"/>\n" +
	"  <element name=\"fromNodeId\" id=\"ver_fromNodeId\" type=\"ver:nodeIdType\" substitutionGroup=\"ver:fromId\"/>\n" +
	"  <element name=\"toNodeId\" id=\"ver_toNodeId\" type=\"ver:nodeIdType\" substitutionGroup=\"ver:toId\"/>\n" +
	"  <element name=\"fragmentAsSourceId\" id=\"ver_fragmentAsSourceId\" type=\"ver:fragmentIdType\" substitutionGroup=\"ver:sourceId\"/>\n" +
	"  <element name=\"fragmentAsTargetId\" id=\"ver_fragmentAsTargetId\" type=\"ver:fragmentIdType\" substitutionGroup=\"ver:targetId\"/>\n" +
	"  <element name=\"IdParticleExtensionPoint\" id=\"ver_IdParticleExtensionPoint\" type=\"ver:openTupleType\" substitutionGroup=\"xbrli:tuple\" abstract=\"true\"/>\n" +
	"  <attribute name=\"concept\" type=\"QName\"/>\n" +
	"  <attribute name=\"attributeXPath\" type=\"string\"/>\n" +
	"  <attribute name=\"nodeXPath\" type=\"string\"/>\n" +
	"  <attribute name=\"extendedLinkRole\" type=\"anyURI\"/>\n" +
	"  <attribute name=\"relationshipType\" type=\"QName\"/>\n" +
	"  <attribute name=\"arcrole\" type=\"anyURI\"/>\n" +
	"  <attribute name=\"value\" type=\"string\"/>\n" +
	"  <attribute name=\"resourceRef\" type=\"anyURI\"/>\n" +
	"  <attribute name=\"fragmentRef\" type=\"anyURI\"/>\n" +
	"  <complexType name=\"openTupleType\">\n" +
	"    <attributeGroup ref=\"xbrli:tupleAttrs\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"categoryTupleType\">\n" +
	"    <sequence>\n" +
	"      <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:category\"/>\n" +
	"    </sequence>\n" +
	"    <attribute name=\"id\" type=\"ID\"/>\n" +
	"    <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"emptyTupleType\">\n" +
	"    <attribute name=\"id\" type=\"ID\"/>\n" +
	"    <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"uriTupleType\">\n" +
	"    <attribute name=\"id\" type=\"ID\"/>\n" +
	"    <attribute name=\"uri\" use=\"required\" type=\"anyURI\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"nestedEventType\">\n" +
	"    <sequence>\n" +
	"      <element minOccurs=\"0\" ref=\"ver:fromId\"/>\n" +
	"      <element minOccurs=\"0\" ref=\"ver:toId\"/>\n" +
	"      <choice minOccurs=\"0\">\n" +
	"        <element ref=\"ver:diff\"/>\n" +
	"      </choice>\n" +
	"    </sequence>\n" +
	"    <attribute name=\"id\" type=\"ID\"/>\n" +
	"    <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"finalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:nestedEventType\">\n" +
	"        <sequence>\n" +
	"          <element minOccurs=\"0\" ref=\"ver:fromId\"/>\n" +
	"          <element minOccurs=\"0\" ref=\"ver:toId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"finalDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"finalNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"hasRelationshipEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:nestedEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromId\"/>\n" +
	"          <element ref=\"ver:toId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvTarget\"/>\n" +
	"            <element ref=\"ver:EvRelationshipNew\"/>\n" +
	"            <element ref=\"ver:EvNext\"/>\n" +
	"            <element ref=\"ver:EvPriority\"/>\n" +
	"            <element ref=\"ver:EvSource\"/>\n" +
	"            <element ref=\"ver:EvRelationshipAttribute\"/>\n" +
	"            <element ref=\"ver:EvRelationshipDelete\"/>\n" +
	"            <element ref=\"ver:EvPrevious\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"hasAttributeEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:nestedEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromId\"/>\n" +
	"          <element ref=\"ver:toId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvAttributeNew\"/>\n" +
	"            <element ref=\"ver:EvAttributesInequality\"/>\n" +
	"            <element ref=\"ver:EvAttributeDelete\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"hasChildEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:nestedEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromId\"/>\n" +
	"          <element ref=\"ver:toId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvNodeNew\"/>\n" +
	"            <element ref=\"ver:EvNodeDelete\"/>\n" +
	"            <element ref=\"ver:EvNodesInequality\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptFinalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromConceptId\"/>\n" +
	"          <element ref=\"ver:toConceptId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalDeleteEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromConceptId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalNewEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toConceptId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptHasRelationshipEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasRelationshipEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromConceptId\"/>\n" +
	"          <element ref=\"ver:toConceptId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvTarget\"/>\n" +
	"            <element ref=\"ver:EvRelationshipNew\"/>\n" +
	"            <element ref=\"ver:EvNext\"/>\n" +
	"            <element ref=\"ver:EvPriority\"/>\n" +
	"            <element ref=\"ver:EvSource\"/>\n" +
	"            <element ref=\"ver:EvRelationshipAttribute\"/>\n" +
	"            <element ref=\"ver:EvRelationshipDelete\"/>\n" +
	"            <element ref=\"ver:EvPrevious\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptHasAttributeEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasAttributeEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromConceptId\"/>\n" +
	"          <element ref=\"ver:toConceptId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvAttributeNew\"/>\n" +
	"            <element ref=\"ver:EvAttributesInequality\"/>\n" +
	"            <element ref=\"ver:EvAttributeDelete\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptHasChildEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasChildEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromConceptId\"/>\n" +
	"          <element ref=\"ver:toConceptId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvNodeNew\"/>\n" +
	"            <element ref=\"ver:EvNodeDelete\"/>\n" +
	"            <element ref=\"ver:EvNodesInequality\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"relationshipFinalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromRelationshipId\"/>\n" +
	"          <element ref=\"ver:toRelationshipId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"relationshipDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalDeleteEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromRelationshipId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"relationshipNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalNewEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toRelationshipId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"relationshipHasAttributeEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasAttributeEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromRelationshipId\"/>\n" +
	"          <element ref=\"ver:toRelationshipId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvAttributeNew\"/>\n" +
	"            <element ref=\"ver:EvAttributesInequality\"/>\n" +
	"            <element ref=\"ver:EvAttributeDelete\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceFinalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromResourceId\"/>\n" +
	"          <element ref=\"ver:toResourceId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalDeleteEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromResourceId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalNewEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toResourceId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceHasRelationshipEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasRelationshipEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromResourceId\"/>\n" +
	"          <element ref=\"ver:toResourceId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvTarget\"/>\n" +
	"            <element ref=\"ver:EvRelationshipNew\"/>\n" +
	"            <element ref=\"ver:EvNext\"/>\n" +
	"            <element ref=\"ver:EvPriority\"/>\n" +
	"            <element ref=\"ver:EvSource\"/>\n" +
	"            <element ref=\"ver:EvRelationshipAttribute\"/>\n" +
	"            <element ref=\"ver:EvRelationshipDelete\"/>\n" +
	"            <element ref=\"ver:EvPrevious\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceHasAttributeEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasAttributeEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromResourceId\"/>\n" +
	"          <element ref=\"ver:toResourceId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvAttributeNew\"/>\n" +
	"            <element ref=\"ver:EvAttributesInequality\"/>\n" +
	"            <element ref=\"ver:EvAttributeDelete\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceHasChildEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:hasChildEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromResourceId\"/>\n" +
	"          <element ref=\"ver:toResourceId\"/>\n" +
	"          <choice>\n" +
	"            <element ref=\"ver:EvNodeNew\"/>\n" +
	"            <element ref=\"ver:EvNodeDelete\"/>\n" +
	"            <element ref=\"ver:EvNodesInequality\"/>\n" +
	"          </choice>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"attributeDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalDeleteEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromAttributeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"attributeNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalNewEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toAttributeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"attributeFinalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromAttributeId\"/>\n" +
	"          <element ref=\"ver:toAttributeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"nodeDeleteEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalDeleteEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromNodeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"nodeNewEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalNewEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:toNodeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"nodeFinalEventType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:finalEventType\">\n" +
	"        <sequence>\n" +
	"          <element ref=\"ver:fromNodeId\"/>\n" +
	"          <element ref=\"ver:toNodeId\"/>\n" +
	"          <choice minOccurs=\"0\"/>\n" +
	"        </sequence>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"genericIdType\">\n" +
	"    <sequence minOccurs=\"0\">\n" +
	"      <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:attributeId\"/>\n" +
	"      <element minOccurs=\"0\" ref=\"ver:sourceId\"/>\n" +
	"      <element minOccurs=\"0\" ref=\"ver:targetId\"/>\n" +
	"      <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:IdParticleExtensionPoint\"/>\n" +
	"    </sequence>\n" +
	"    <attribute ref=\"ver:concept\"/>\n" +
	"    <attribute ref=\"ver:extendedLinkRole\"/>\n" +
	"    <attribute ref=\"ver:relationshipType\"/>\n" +
	"    <attribute ref=\"ver:arcrole\"/>\n" +
	"    <attribute ref=\"ver:nodeXPath\"/>\n" +
	"    <attribute ref=\"ver:attributeXPath\"/>\n" +
	"    <attribute ref=\"ver:value\"/>\n" +
	"    <attribute ref=\"ver:resourceRef\"/>\n" +
	"    <attribute ref=\"ver:fragmentRef\"/>\n" +
	"    <attribute name=\"id\" use=\"optional\" type=\"ID\"/>\n" +
	"    <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"extensibleConceptIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <sequence minOccurs=\"0\">\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:IdParticleExtensionPoint\"/>\n" +
	"        </sequence>\n" +
	"        <attribute use=\"required\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <attribute name=\"id\" use=\"optional\" type=\"ID\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"conceptIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:extensibleConceptIdType\">\n" +
	"        <attribute use=\"required\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"relationshipIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <sequence minOccurs=\"0\">\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:attributeId\"/>\n" +
	"          <element ref=\"ver:sourceId\"/>\n" +
	"          <element ref=\"ver:targetId\"/>\n" +
	"        </sequence>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"attributeIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"extensibleResourceIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <sequence minOccurs=\"0\">\n" +
	"          <element maxOccurs=\"unbounded\" minOccurs=\"0\" ref=\"ver:IdParticleExtensionPoint\"/>\n" +
	"        </sequence>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"resourceIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:extensibleResourceIdType\">\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"fragmentIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"  <complexType name=\"nodeIdType\">\n" +
	"    <complexContent>\n" +
	"      <restriction base=\"ver:genericIdType\">\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:concept\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:extendedLinkRole\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:relationshipType\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:arcrole\"/>\n" +
	"        <attribute use=\"required\" ref=\"ver:nodeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:attributeXPath\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:value\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:resourceRef\"/>\n" +
	"        <attribute use=\"prohibited\" ref=\"ver:fragmentRef\"/>\n" +
	"        <anyAttribute namespace=\"##any\" processContents=\"lax\"/>\n" +
	"      </restriction>\n" +
	"    </complexContent>\n" +
	"  </complexType>\n" +
	"</schema>\n";
	
	/**
	 * Delegate for every namespace that resolve does not recognise, for example the XBRL instance
	 * namespace that versioning_xsd imports. It is created with a null argument, once per
	 * instance, so each VersioningSchemasResolver has its own delegate. It receives the namespace,
	 * base URI and location hints exactly as Saxon passed them, and what it returns for those
	 * namespaces is decided entirely in its own class.
	 */
	private XBRLSchemaURIResolver xbrl = new XBRLSchemaURIResolver(null);

	/**
	 * Equal to the target namespace of versioning_conf_suite_xsd and to the literal tested in the
	 * second branch of resolve. Being public and final, it lets other code name that namespace
	 * without copying the string. The three occurrences must change together, or resolve would
	 * stop matching the namespace the embedded schema declares and such requests would fall
	 * through to the delegate.
	 */
	public static final String versioningConfSuiteNS = "http://xbrl.org/2007-08-14/versioning";

	/**
	 * Embedded copy of the conformance-suite schema, served when versioningConfSuiteSchemaUri is
	 * null or unreadable. A testcase holds one vReport and an optional description and result, and
	 * requires owner, email and usecase. An assignment allows up to three categories, each
	 * necessarily empty because emptyString has length 0. Actions take their events from an
	 * imported namespace given by a relative location. The referenceType pattern accepts
	 * "report#1.2.3" (any text, then '#', digits and dot-digit groups) but rejects "report#" and
	 * "report#1.". The doubled backslash in the Java literal leaves the single escape the XSD
	 * regex needs for a literal dot.
	 */
	private static String versioning_conf_suite_xsd = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"http://xbrl.org/2007-08-14/versioning\" targetNamespace=\"http://xbrl.org/2007-08-14/versioning\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" xmlns:ver=\"http://xbrl.org/2007/versioning\">\n" +
		"	<import schemaLocation=\"versioning-2007-11-02.xsd\" namespace=\"http://xbrl.org/2007/versioning\"/>\n" +
		"	\n" +
		"	<element name=\"testcase\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:vReport\"/>\n" +
		"				<element ref=\"v:description\" minOccurs=\"0\"/>\n" +
		"				<element ref=\"v:result\" minOccurs=\"0\"/>\n" +
		"			</sequence>\n" +
		"			<attribute name=\"owner\" type=\"string\" use=\"required\"/>\n" +
		"			<attribute name=\"email\" type=\"string\" use=\"required\"/>\n" +
		"			<attribute name=\"usecase\" type=\"string\" use=\"required\"/>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<element name=\"vReport\">\n" +
		"		<annotation>\n" +
		"			<documentation>Sample versioning report</documentation>\n" +
		"		</annotation>\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:version\"/>\n" +
		"				<element ref=\"v:assignment\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"				<element ref=\"v:action\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<element name=\"assignment\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<sequence maxOccurs=\"3\" minOccurs=\"0\">\n" +
		"					<element ref=\"v:category\"/>\n" +
		"				</sequence>\n" +
		"				<element name=\"text\" type=\"string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
		"				<element ref=\"v:actionRef\" maxOccurs=\"unbounded\" minOccurs=\"0\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<element name=\"category\" abstract=\"true\" type=\"v:emptyString\"/>\n" +
		"	\n" +
		"	<element name=\"business\" substitutionGroup=\"v:category\" type=\"v:emptyString\"/>\n" +
		"	<element name=\"technical\" substitutionGroup=\"v:category\" type=\"v:emptyString\"/>\n" +
		"	<element name=\"errata\" substitutionGroup=\"v:category\" type=\"v:emptyString\"/>\n" +
		"	\n" +
		"	<element name=\"actionRef\">\n" +
		"		<complexType>\n" +
		"			<attribute name=\"ref\" type=\"IDREF\"/>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<simpleType name=\"emptyString\">\n" +
		"		<restriction base=\"string\">\n" +
		"			<length value=\"0\"/>\n" +
		"		</restriction>\n" +
		"	</simpleType>	\n" +
		"	\n" +
		"	<element name=\"action\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"ver:event\" maxOccurs=\"unbounded\" minOccurs=\"0\"/>\n" +
		"				<element name=\"text\" type=\"string\" minOccurs=\"0\" maxOccurs=\"1\"/>\n" +
		"			</sequence>\n" +
		"			<attribute name=\"id\" type=\"ID\"/>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<element name=\"version\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:fromURL\"/>\n" +
		"				<element ref=\"v:toURL\"/>\n" +
		"				<element ref=\"v:nsMap\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"				<element ref=\"v:roleMap\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"				<element ref=\"v:conceptMap\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"				<element ref=\"v:resourceMap\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
		"			</sequence>\n" +
		"			<attribute name=\"id\" type=\"ID\" use=\"optional\"/>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<complexType name=\"uriAndId\">\n" +
		"		<simpleContent>\n" +
		"			<extension base=\"anyURI\">\n" +
		"				<attribute name=\"id\" type=\"ID\" use=\"optional\"/>\n" +
		"			</extension>\n" +
		"		</simpleContent>\n" +
		"	</complexType>\n" +
		"	\n" +
		"	<element name=\"fromURL\" type=\"anyURI\"/>\n" +
		"	<element name=\"toURL\" type=\"anyURI\"/>\n" +
		"	<element name=\"fromURI\" type=\"v:uriAndId\"/>\n" +
		"	<element name=\"toURI\" type=\"v:uriAndId\"/>\n" +
		"	<element name=\"fromConcept\" type=\"QName\"/>\n" +
		"	<element name=\"toConcept\" type=\"QName\"/>\n" +
		"	<element name=\"fromResource\" type=\"anyURI\"/>\n" +
		"	<element name=\"toResource\" type=\"anyURI\"/>\n" +
		"\n" +
		"	<element name=\"nsMap\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:fromURI\"/>\n" +
		"				<element ref=\"v:toURI\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"\n" +
		"	<element name=\"roleMap\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:fromURI\"/>\n" +
		"				<element ref=\"v:toURI\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"\n" +
		"	<element name=\"conceptMap\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:fromConcept\"/>\n" +
		"				<element ref=\"v:toConcept\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"\n" +
		"	<element name=\"resourceMap\">\n" +
		"		<complexType>\n" +
		"			<sequence>\n" +
		"				<element ref=\"v:fromResource\"/>\n" +
		"				<element ref=\"v:toResource\"/>\n" +
		"			</sequence>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"\n" +
		"	<element name=\"description\">\n" +
		"		<complexType mixed=\"true\">\n" +
		"			<simpleContent>\n" +
		"				<extension base=\"string\">\n" +
		"					<attribute name=\"referenceURI\" type=\"anyURI\" use=\"optional\"/>\n" +
		"					<attribute name=\"reference\" type=\"v:referenceType\" use=\"optional\"/>\n" +
		"				</extension>\n" +
		"			</simpleContent>\n" +
		"		</complexType>\n" +
		"	</element>\n" +
		"	\n" +
		"	<element name=\"result\" type=\"string\"/>\n" +
		"	<simpleType name=\"referenceType\">\n" +
		"		<annotation>\n" +
		"			<documentation>This is a reference to a title in a document. The pattern is of the form \"filename#1.2.3\"</documentation>\n" +
		"		</annotation>\n" +
		"		<restriction base=\"string\">\n" +
		"			<pattern value=\".*#([0-9])+(\\.[0-9]+)*\"/>\n" +
		"		</restriction>\n" +
		"	</simpleType>\n" +
		"	\n" +
		"</schema>\n";

	/**
	 * Only stores the two locations; neither is checked or opened here. A bad path or URL
	 * therefore comes to light later, when loadSchemas or resolve first needs that schema, and
	 * even then only as a warning on standard error followed by a switch to the embedded copy.
	 * Passing null for an argument selects the embedded copy for that schema from the start. For
	 * example, new VersioningSchemasResolver(null, null) reads neither versioning document from
	 * disk or network; only imports inside those documents may still lead to outside reads through
	 * the delegate.
	 */
	public VersioningSchemasResolver(String versioningSchemaUri, String versioningConfSuiteSchemaUri) {
		// Kept exactly as given, including null. resolveKnownSchema is the only place where null
		// is turned into the embedded copy, so no normalising happens at construction.
		this.versioningSchemaUri = versioningSchemaUri;
		// The second schema gets the same treatment. Nothing ties the two values together, so one
		// may be a local path, the other a URL or null, and each is tried and falls back on its
		// own.
		this.versioningConfSuiteSchemaUri = versioningConfSuiteSchemaUri;
	}
	
	/**
	 * Required by SchemaURIResolver, through which Saxon can hand the resolver its configuration.
	 * The value is not stored, so resolve behaves the same whichever configuration installed this
	 * instance. loadSchemas therefore needs its configuration passed as an explicit argument
	 * rather than read from a field. Calling this method before, after or between the others has
	 * no effect on them.
	 */
	public void setConfiguration(Configuration value) {
	}

	/**
	 * Registers both versioning schemas with the given configuration up front, so their
	 * declarations are loaded before any document that uses them is validated. Each Source comes
	 * from resolveKnownSchema and so follows the same file, URL, embedded order as resolve, with
	 * the same standard-error warnings when a location fails. Nothing is caught here: a
	 * SchemaException raised while loading the first schema leaves the method before the second is
	 * added. Unreadable locations do not raise anything, because they are handled by falling back
	 * to the embedded text.
	 */
	public void loadSchemas(EnterpriseConfiguration config) 
		throws SchemaException {
		// The versioning schema is added first. When its embedded copy is used, the system id
		// passed here is the same fixed file name that resolve gives it, so both routes label the
		// embedded document identically in diagnostics and as a base URI. The Source is built
		// afresh for this call and is not kept by this class, so a later resolve for the same
		// namespace reads the location or string again instead of reusing it.
		config.addSchemaSource(
				resolveKnownSchema(
						versioningSchemaUri, versioning_xsd, "versioning-2008-02-01.xsd"));
		// Added second, and only if the first call returned normally. The conformance-suite schema
		// uses its own location field and embedded text, so a missing file here prints a warning
		// naming versioningConfSuiteSchemaUri. The versioning schema loaded above is unaffected by
		// that fallback, and the reverse holds too: a fallback for the first schema does not force
		// the embedded copy here.
		config.addSchemaSource(
				resolveKnownSchema(
						versioningConfSuiteSchemaUri, versioning_conf_suite_xsd, 
						"versioning-conf-suite-2007-11-02.xsd"));
	}
	
	/**
	 * Chooses the Source for one schema by a fixed order of preference. A null schemaUri goes
	 * straight to localSchema. Otherwise schemaUri is opened as a file; FileReader reports a
	 * missing path, a directory or an unreadable file as FileNotFoundException, and only then is
	 * the same string parsed and opened as a URL. If the URL cannot be formed or read, a warning
	 * goes to standard error and localSchema is used. Example: "missing.xsd" with no such file
	 * fails as a file and as a URL (no protocol), so the embedded text comes back under systemId.
	 */
	private static Source resolveKnownSchema(String schemaUri, String localSchema, String systemId) {
		// Every branch below assigns result, so the method never returns null for the checked
		// failures it handles. Only an unchecked exception can leave it without returning a
		// Source. The initial null therefore never reaches a caller; it only satisfies the
		// compiler before the branches run.
		Source result = null;
		// Null is the one value that skips the file system and network entirely. Any non-null
		// string, however it is written, goes through the file attempt first and the URL attempt
		// second before the embedded copy is considered. Each failed attempt adds to the time
		// taken, but the result is still a Source.
		if (schemaUri == null) {
			// A StringReader carries no location, so systemId is set right after it. That gives
			// the parser a base for resolving relative schemaLocation values and a name to show in
			// error messages. A new reader is made on every call because a stream source can be
			// read only once; handing one StreamSource to two consumers would leave the second
			// with an exhausted reader.
			result = new StreamSource(new StringReader(localSchema));
			((StreamSource) result).setSystemId(systemId);
		} else {
			// The file attempt comes first, so a string that names an existing local file is read
			// from disk even if the same string would also parse as a URL. FileNotFoundException
			// is the one checked exception that FileReader's constructor declares, and it is the
			// only thing that moves control on to the URL attempt.
			try {
				// On success the system id is the caller's string, so relative imports inside that
				// file resolve against the file's own location rather than against the fixed
				// embedded name. The FileReader is handed to the returned Source and not closed
				// here; whoever parses the Source is left holding it. FileReader decodes with the
				// platform default charset, so the characters the parser sees come from that
				// charset, not from the encoding named in the file's XML declaration.
				result = new StreamSource(new FileReader(schemaUri));
				((StreamSource) result).setSystemId(schemaUri);
			} catch (FileNotFoundException e) {
				// Ignored, assuming it is a URL
				try {
					// Reached only when schemaUri could not be opened as a file. openStream yields
					// raw bytes rather than characters, so here, unlike in the file branch, the
					// parser can take the encoding from the XML declaration. The system id is
					// again the caller's string, and the stream, like the file reader, is passed
					// on without being closed in this method. A string with no scheme, such as a
					// path to a missing file, never gets this far, because constructing the URL
					// fails first.
					result = new StreamSource(new URL(schemaUri).openStream());
					((StreamSource) result).setSystemId(schemaUri);
				} catch (MalformedURLException e1) {
					// MalformedURLException is a subclass of IOException, so this handler must
					// stay ahead of the IOException one; in the other order it would be
					// unreachable and the code would not compile. It fires when the string has no
					// protocol, or one the URL class does not know, such as a plain relative path
					// that was not found as a file. The message names schemaUri so the user can
					// see which location was rejected.
					System.err.println("WARNING: MalformedURLException reading " + schemaUri + " as an URL. Using local copy of the schema instead");
					// From here the embedded text replaces the missing document and loading
					// carries on. Callers learn of the bad location only through the
					// standard-error line above; no exception reaches loadSchemas or resolve in
					// this case. The system id becomes the fixed name, so the embedded copy is
					// labelled the same as when the location was null.
					result = new StreamSource(new StringReader(localSchema));
					((StreamSource) result).setSystemId(systemId);					
				} catch (IOException e1) {
					// Covers failures to connect, to read, or to find the resource once the URL is
					// well formed. This includes a FileNotFoundException that openStream may
					// throw, because that too is an IOException. For example, a well-formed URL
					// naming a host that cannot be reached lands here, and the schema still loads,
					// from the embedded text. All of these end the same way as a malformed URL.
					System.err.println("WARNING: IOException reading " + schemaUri + " as an URL. Using local copy of the schema instead");				
					// Same fallback as in the malformed case. The embedded document gets the fixed
					// system id, so its relative references resolve against that name rather than
					// against the location that failed. The failed stream was never opened, so
					// nothing from the URL attempt is left behind in result.
					result = new StreamSource(new StringReader(localSchema));
					((StreamSource) result).setSystemId(systemId);					
				}
			}
		}
		// The returned Source wraps a reader or stream opened during this call. Calling the method
		// twice for the same schema therefore reads the file, URL or string twice; nothing here
		// shares or reuses an earlier Source. With a working configured location, two calls give
		// two independent readers on the same file.
		return result;
	}

	/**
	 * Called by Saxon with the namespace being imported, the base URI of the importing document
	 * and any schemaLocation hints. For the two versioning namespaces the hints and base URI are
	 * ignored and the configured or embedded copy is returned, so a schemaLocation written in an
	 * importing document has no effect on which copy is used. Any other namespace, including null
	 * for a no-namespace schema, reaches xbrl, because equals on a string literal returns false
	 * for a null argument.
	 */
	public Source[] resolve(String namespace, String baseUri, String[] schemaLocations) 
	throws XPathException {
		// Assigned in every branch, so the initial null never survives. For either versioning
		// namespace the array holds exactly one element. For any other namespace it is whatever
		// xbrl returns, which this method passes through without inspecting.
		Source result[] = null;
		// The literal is the target namespace declared inside versioning_xsd, so a request for
		// that namespace gets the versioning schema. The comparison is exact and case-sensitive; a
		// namespace that differs even by a trailing slash is not matched here and goes to the
		// delegate instead.
		if ("http://xbrl.org/2008/versioning".equals(namespace)) {
			// A fresh Source is built per request because a stream source is consumed once parsed.
			// The arguments match those in loadSchemas, so both routes choose the same copy and,
			// for the embedded text, give it the same system id. If the configured location has
			// become unreadable since loadSchemas ran, this call falls back on its own and prints
			// its own warning.
			result = new Source[] {
					resolveKnownSchema(
							versioningSchemaUri, versioning_xsd, 
							"versioning-2008-02-01.xsd")
			};
		} else
		if ("http://xbrl.org/2007-08-14/versioning".equals(namespace)) {
			// Same string as versioningConfSuiteNS and as the target namespace of
			// versioning_conf_suite_xsd. The source is built from the conformance-suite location
			// and embedded text exactly as in loadSchemas, and again as a single-element array.
			// Saxon therefore receives one document for this namespace, whatever hints the
			// importing schema supplied.
			result = new Source[] {
					resolveKnownSchema(
							versioningConfSuiteSchemaUri, versioning_conf_suite_xsd, 
							"versioning-conf-suite-2007-11-02.xsd")
			};
		} else {
			// Look for xbrl standard schemas
			result = xbrl.resolve(namespace, baseUri, schemaLocations);
		}
		// Returned unchanged, including whatever the delegate produced for namespaces outside the
		// two handled here. This method adds no fallback of its own for that case, so the delegate
		// alone decides what an unknown namespace yields and whether any exception is raised.
		return result;
	}

}
