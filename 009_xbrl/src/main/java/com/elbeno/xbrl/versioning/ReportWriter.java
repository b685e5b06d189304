/*
 * Builds a versioning report from the result of a DTS comparison. The report is an XBRL instance
 * built against the versioning schema, plus a generic linkbase that holds label texts and arcs.
 * writeReport loads the versioning DTS and adds the report contexts and namespace prefixes. It
 * then writes one version tuple holding the from and to DTS URLs, the namespace, role, concept and
 * resource mappings from the processor's comparator, and assignment and action tuples.
 * documentAction expands action event paths into nested event tuples, and the prepare helpers
 * write the identifiers inside them. Checked failures are shown in a Swing error dialog rather
 * than thrown.
 */
package com.elbeno.xbrl.versioning;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.QNameValue;

/**
 * Class used to save the report into an XML document.
 */
public class ReportWriter {

    /**
     * The instance is written to this URI through new File(baseURI), so it must be an absolute
     * file URI. The URLs, resource refs and the generic linkbase location are resolved or
     * relativized against it.
     */
    private URI baseURI;

    /**
     * Supplies the versioning DTS location, the comparator whose mappers feed the report, and the
     * assignments and actions to write.
     */
    private VlVersioningProcessor processor;

    /**
     * Applies only to resource references. The fromURL and toURL attributes are passed through
     * URITools.relativizeMore whatever this flag is.
     */
    private boolean bRelativize;

    /**
     * Resolved against baseURI. For example, file:/r/report.xml with "gl.xml" gives file:/r/gl.xml
     * for the output linkbase.
     */
    private String genLinkFileName;

    // the report context information: the reporting entity and the report's period and instant
    private String companyName;

    /**
     * The identifier scheme of the reporting entity. With companyName, it must be non-null for any
     * context to be created.
     */
    private String scheme;

    /**
     * The period start. A period context is made only when this and endDate are both non-null.
     */
    private String startDate;

    private String endDate;

    /**
     * An instant context is made whenever this is non-null, independently of the period dates, so
     * a report can get zero, one or two contexts.
     */
    private String instantDate;

    /**
     * baseURI is the location of the report instance. Relative outputs and the generic linkbase
     * file name are resolved against it. The company name and scheme identify the reporting entity;
     * the dates are its period and instant (any of them may be null).
     */
    public ReportWriter(URI baseURI, VlVersioningProcessor processor, String companyName, String startDate, String endDate, String instantDate, String scheme, DTSComparator comparator, boolean bRelativize, String genLinkFileName) {
        this.baseURI = baseURI;
        this.processor = processor;
        this.bRelativize = bRelativize;
        this.genLinkFileName = genLinkFileName;
        this.companyName = companyName;
        this.scheme = scheme;
        this.startDate = startDate;
        this.endDate = endDate;
        this.instantDate = instantDate;
    }

    /**
     * Runs the whole build in a fixed order: container and schemas, instance and contexts,
     * namespace prefixes, linkbase, version tuple with the mappings, assignments, actions, the
     * arcs between them, then saving. The method always returns normally. A license failure or any
     * of the caught checked exceptions ends it early with a dialog, and nothing already built is
     * saved.
     */
    public void writeReport() {
        DTSContainer container;
        try {
            // Creating the container is the first license check. If it fails, a dialog is shown
            // and the method returns before anything is loaded or written.
            container = DTSContainer.newEmptyContainer();
        } catch (LicenseVerificationException e1) {
            JOptionPane.showMessageDialog(null, "License problems!\nContact Example Vendor Ltd.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            //load the schema of the versioning report
            XBRLTaxonomy taxonomy = (XBRLTaxonomy) container.load(processor.getVersioningDTSLocation());
            // the generic label of the actions' and assignments' texts
            container.load(new URI("http://www.xbrl.org/2008/generic-label.xsd"));
            // Binds the prefix "ver" to the versioning schema's target namespace. Every attribute
            // QName written below (concept, resourceRef, extendedLinkRole and so on) is built from
            // this binding.
            NamespaceBinding nsVerPredefined = new NamespaceBinding("ver", taxonomy.getTargetNamespace());
            //start new empty instance
            XBRLInstance instance = new XBRLInstance(new DTSContainer[] { container });
            // The instance takes the report's location as its own URI, so later saving and
            // relative references use the same base.
            instance.setURI(baseURI);
            instance.getInstanceRootNode().addNamespace(nsVerPredefined);
            // The report context information goes into contexts of the reporting entity, one over
            // the period and one at the instant. The versioning facts are all tuples, so no fact
            // refers to them.
            if (companyName != null && scheme != null) {
                // The entity is created once and shared by both contexts.
                XBRLEntity entity = new XBRLEntity(instance.getContainer(), scheme, companyName, null);
                if (startDate != null && endDate != null) {
                    // The context is not kept in a variable; its constructor receives the
                    // instance. It survives saving only because of the setDirty and non-optimized
                    // save at the end.
                    new XBRLContext(instance, entity, new XBRLPeriod(instance.getContainer(), startDate, endDate), null);
                }
                if (instantDate != null) {
                    new XBRLContext(instance, entity, new XBRLPeriod(instance.getContainer(), instantDate), null);
                }
            }

            // The concept mapper is walked twice: here only to register namespace prefixes, and
            // later to write the conceptMap tuples, which look those prefixes up.
            ComparatorMapping cm = processor.getComparator().getConceptMapper();
            //add the namespaces of the mapped concepts to the instance
            Iterator it = cm.keySet().iterator();
            // Two counters give gap-free prefixes f0, f1, … for from namespaces and t0, t1, … for
            // to namespaces. Each counter advances only when its binding is actually added.
            int nsCounterForConceptsFrom = 0;
            int nsCounterForConceptsTo = 0;
            while (it.hasNext()) {
                XMLElementDefinition ed1 = (XMLElementDefinition) it.next();
                XMLElementDefinition ed2 = (XMLElementDefinition) cm.get(ed1);
                // A pair with nullConcept on either side registers no prefix. The conceptMap loop
                // below skips exactly these pairs, so no prefix is needed for them.
                if (XMLElementDefinition.nullConcept.equals(ed1))
                    continue;
                if (XMLElementDefinition.nullConcept.equals(ed2))
                    continue;

                NamespaceBinding nsFrom = new NamespaceBinding("f" + nsCounterForConceptsFrom, ed1.getQName().getNamespaceURI());
                NamespaceBinding nsTo = new NamespaceBinding("t" + nsCounterForConceptsTo, ed2.getQName().getNamespaceURI());
                // For example, if the first pair maps {A}x to {B}y, f0=A and t0=B are added and
                // both counters move to 1. A later binding is added, and its counter moved, only
                // if isNamespaceDefined reports it as not yet defined.
                if (!instance.getInstanceRootNode().isNamespaceDefined(nsFrom)) {
                    instance.getInstanceRootNode().addNamespace(nsFrom);
                    nsCounterForConceptsFrom++;
                }
                if (!instance.getInstanceRootNode().isNamespaceDefined(nsTo)) {
                    instance.getInstanceRootNode().addNamespace(nsTo);
                    nsCounterForConceptsTo++;
                }

            }

            // The instance's container is used from here on to look up the standard link role and
            // the versioning arcrole types.
            DTSContainer container1 = instance.getContainer();
            //create linkbase
            XBRLLinkbase outputLinkbase = new XBRLLinkbase(container1, true);
            // The generic linkbase lives beside the instance, under genLinkFileName resolved
            // against baseURI.
            outputLinkbase.setURI(baseURI.resolve(genLinkFileName));
            // A linkbaseRef links the linkbase to the instance so the report points to its labels
            // and arcs.
            instance.getInstanceRootNode().addXBRLDocument(outputLinkbase, null);
            // The generic link in the linkbase uses the standard link role, looked up from the
            // container by its URI.
            XBRLRoleType linkRoleType = container1.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");
            // Every assignment and action label, and every arc written below, goes into this one
            // generic link.
            GenericLinkbase outputGL = new GenericLinkbase(outputLinkbase, linkRoleType);

            //save version/from/to
            XBRLInstanceRootNode rootNode = instance.getInstanceRootNode();
            // The version tuple is the root of the report content. The URLs and all mapping,
            // assignment and action tuples are nested under it.
            XBRLTuple elementDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("version");
            XBRLFactTuple version = new XBRLFactTuple(rootNode, elementDefinition, true);

            elementDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromURL");
            XBRLFactTuple from = new XBRLFactTuple(version, elementDefinition, true);
            URI uri = processor.getComparator().getFromDTS().getRootURI();
            // The from DTS root URI is stored relative to the report location through
            // URITools.relativizeMore, regardless of bRelativize.
            from.addAttribute("uri", URITools.relativizeMore(baseURI, uri).toString());

            elementDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toURL");
            XBRLFactTuple to = new XBRLFactTuple(version, elementDefinition, true);
            uri = processor.getComparator().getToDTS().getRootURI();
            to.addAttribute("uri", URITools.relativizeMore(baseURI, uri).toString());

            //save namespace mapping
            ComparatorMapping nsm = processor.getComparator().getNamespaceMapper();
            // Namespace mappings become nsMap tuples. Each holds a fromURI and a toURI child with
            // a plain "uri" attribute.
            it = nsm.keySet().iterator();
            XBRLTuple nsPairDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("nsMap");
            XBRLTuple nsFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromURI");
            XBRLTuple nsToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toURI");
            while (it.hasNext()) {
                String from1 = (String) it.next();
                String to1 = (String) nsm.get(from1);
                // An identity pair such as X→X carries no change and writes nothing.
                if (from1.equals(to1))
                    continue;
                XBRLFactTuple nsPairFact = new XBRLFactTuple(version, nsPairDefinition, true);
                XBRLFactTuple nsFromFact = new XBRLFactTuple(nsPairFact, nsFromDefinition, true);
                nsFromFact.addAttribute("uri", from1);
                XBRLFactTuple nsToFact = new XBRLFactTuple(nsPairFact, nsToDefinition, true);
                nsToFact.addAttribute("uri", to1);
            }

            //save role mapping
            ComparatorMapping rm = processor.getComparator().getRoleMapper();
            // Role mappings follow the same scheme as namespaces, and their roleMap children reuse
            // the fromURI and toURI definitions loaded for nsMap.
            it = rm.keySet().iterator();
            XBRLTuple roleDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("roleMap");
            while (it.hasNext()) {
                String from1 = (String) it.next();
                String to1 = (String) rm.get(from1);
                // Unchanged roles are skipped, just as unchanged namespaces are.
                if (from1.equals(to1))
                    continue;
                XBRLFactTuple roleFact = new XBRLFactTuple(version, roleDefinition, true);
                XBRLFactTuple roleFromFact = new XBRLFactTuple(roleFact, nsFromDefinition, true);
                roleFromFact.addAttribute("uri", from1);
                XBRLFactTuple roleToFact = new XBRLFactTuple(roleFact, nsToDefinition, true);
                roleToFact.addAttribute("uri", to1);
            }

            //save concept mapping
            cm = processor.getComparator().getConceptMapper();
            // A concept pair is written only if it survives three skip tests: neither side is
            // nullConcept, the two sides differ, and the rename is not already implied by the
            // namespace mapping.
            it = cm.keySet().iterator();
            XBRLTuple conceptDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("conceptMap");
            XBRLTuple cptFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromConceptId");
            XBRLTuple cptToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toConceptId");
            while (it.hasNext()) {
                XMLElementDefinition from1 = (XMLElementDefinition) it.next();
                XMLElementDefinition to1 = (XMLElementDefinition) cm.get(from1);
                boolean bSkip = false;
                if (from1.equals(XMLElementDefinition.nullConcept))
                    bSkip = true;
                if (to1.equals(XMLElementDefinition.nullConcept))
                    bSkip = true;

                if (!bSkip) {
                    if (from1.equals(to1))
                        bSkip = true;

                    if (!bSkip) {
                        //check if the "from" element was renamed based on namespace mapping
                        QName fromName = from1.getQName();
                        QName toName = to1.getQName();
                        String nsFrom = fromName.getNamespaceURI();
                        String nsMapFrom = (String) nsm.getPairOf(nsFrom);
                        if (nsMapFrom != null)
                            nsFrom = nsMapFrom;
                        if (new QName(nsFrom, fromName.getLocalPart()).equals(toName))
                            bSkip = true;
                    }
                }
                // Both concept references are written as ver:concept attributes whose values are
                // QNameValues, using the prefix the instance holds for each namespace. That prefix
                // comes from the registration loop near the top, so that loop must run before this
                // one.
                if (!bSkip) {
                    XBRLFactTuple conceptFact = new XBRLFactTuple(version, conceptDefinition, true);
                    XBRLFactTuple cptFromFact = new XBRLFactTuple(conceptFact, cptFromDefinition, true);
                    QName fromAttrQName = new QName(nsVerPredefined.getURI(), "concept", nsVerPredefined.getPrefix());
                    String fromPrefix = instance.getPrefix(from1.getQName().getNamespaceURI());
                    String fromNS = from1.getQName().getNamespaceURI();
                    String fromName = from1.getQName().getLocalPart();
                    QNameValue fromValue = new QNameValue(fromPrefix, fromNS, fromName);
                    cptFromFact.addAttribute(new XBRLAttribute(fromAttrQName, fromValue));
                    XBRLFactTuple cptToFact = new XBRLFactTuple(conceptFact, cptToDefinition, true);
                    QName toAttrQName = new QName(nsVerPredefined.getURI(), "concept", nsVerPredefined.getPrefix());
                    String toPrefix = instance.getPrefix(to1.getQName().getNamespaceURI());
                    String toNS = to1.getQName().getNamespaceURI();
                    String toName = to1.getQName().getLocalPart();
                    QNameValue toValue = new QNameValue(toPrefix, toNS, toName);
                    cptToFact.addAttribute(new XBRLAttribute(toAttrQName, toValue));
                }
            }

            //save resource mapping
            ComparatorMapping rsm = processor.getComparator().getResourceMapper();
            // Resource mappings become resourceMap tuples whose children carry ver:resourceRef
            // attributes pointing at the resources.
            it = rsm.keySet().iterator();
            XBRLTuple resourceDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("resourceMap");
            XBRLTuple resFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromResourceId");
            XBRLTuple resToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toResourceId");
            while (it.hasNext()) {
                XBRLResource from1 = (XBRLResource) it.next();
                XBRLResource to1 = (XBRLResource) rsm.get(from1);
                boolean bSkip = false;

                //Adding null resources is useless
                if (from1.equals(XBRLResource.nullResource))
                    bSkip = true;
                // Unlike the concept loop, an identical from and to resource is still written;
                // only nullResource on either side skips the pair.
                if (to1.equals(XBRLResource.nullResource))
                    bSkip = true;

                if (!bSkip) {
                    XBRLFactTuple resourceFact = new XBRLFactTuple(version, resourceDefinition, true);
                    XBRLFactTuple resFromFact = new XBRLFactTuple(resourceFact, resFromDefinition, true);
                    // The location is the XPointer shorthand form if there is one, otherwise the
                    // element-scheme form.
                    String resFromURI = from1.getXPointerShorthandScheme();
                    if (resFromURI == null)
                        resFromURI = from1.getXPointerElementScheme();
                    if (bRelativize) {
                        // The string is parsed as a URI only when relativizing. A malformed
                        // location then throws URISyntaxException, which the catch below reports
                        // in a dialog.
                        URI resFromURIURI = new URI(resFromURI);
                        resFromURI = URITools.relativizeMore(baseURI, resFromURIURI).toString();
                    }
                    QName resFromAttrQName = new QName(nsVerPredefined.getURI(), "resourceRef", nsVerPredefined.getPrefix());
                    resFromFact.addAttribute(new XBRLAttribute(resFromAttrQName, new AnyURIValue(resFromURI)));

                    XBRLFactTuple resToFact = new XBRLFactTuple(resourceFact, resToDefinition, true);
                    String uriTo = to1.getXPointerShorthandScheme();
                    if (uriTo == null)
                        uriTo = to1.getXPointerElementScheme();
                    if (bRelativize) {
                        URI uriToURI = new URI(uriTo);
                        uriTo = URITools.relativizeMore(baseURI, uriToURI).toString();
                    }
                    QName resToAttrQName = new QName(nsVerPredefined.getURI(), "resourceRef", nsVerPredefined.getPrefix());
                    resToFact.addAttribute(new XBRLAttribute(resToAttrQName, new AnyURIValue(uriTo)));
                }
            }

            //save assignments and actions
            XBRLTuple asgnDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("assignment");
            XBRLTuple asgnTechnicalDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("technical");
            XBRLTuple asgnBusinessDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("business");
            XBRLTuple asgnErratumDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("erratum");
            XBRLTuple asgnActionDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("action");
            XBRLTuple eventDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("event");
            //create assignments
            Hashtable<Assignment, XBRLFactTuple> hAssignment2Fact = new Hashtable<Assignment, XBRLFactTuple>();
            Iterator iter = processor.getAssignments().iterator();
            while (iter.hasNext()) {
                Assignment original = (Assignment) iter.next();
                // Each assignment gets its own tuple under version, even when it has no text and
                // no flags.
                XBRLFactTuple assignmentFact = new XBRLFactTuple(version, asgnDefinition, true);
                Iterator itTextAssignment = original.getText();
                while (itTextAssignment.hasNext()) {
                    String oneText = (String) itTextAssignment.next();
                    XBRLResource resourceAssignment = null;
                    try {
                        // Each text line becomes an English generic label resource in the output
                        // link.
                        resourceAssignment = new XBRLResource(outputGL, new QName("http://xbrl.org/2008/label", "label"), false);
                    } catch (XBRLDuplicateException e) {
                    }
                    resourceAssignment.setLang("en");
                    resourceAssignment.setValue(oneText);
                    // An equal label already in the container is reused, so assignments or actions
                    // with the same text share one label resource. Only a new resource is attached
                    // to the generic link as its parent.
                    XBRLResource rsouceAlreadyInContainer = outputGL.getContainer().getSimilarResource(resourceAssignment, outputGL);
                    if (rsouceAlreadyInContainer != null) {
                        resourceAssignment = rsouceAlreadyInContainer;
                    } else {
                        resourceAssignment.setRawParentXBRL(outputGL);
                    }

                    String arcRole = "http://xbrl.org/2008/versioning/assignment-label";
                    // The first arcrole type registered for the assignment-label URI is used, so
                    // the loaded DTS must define that arcrole.
                    XBRLArcroleType aArcroleType = container1.getArcroleType(arcRole).get(0);
                    // The arc runs from the assignment tuple to its label, so each text of an
                    // assignment adds one arc.
                    XBRLRelationship.make(outputGL, GenericLinkbase.standard_arc, assignmentFact, resourceAssignment, aArcroleType,
                            null, true);
                }
                // The three flags are checked independently. An assignment can carry any
                // combination of the business, technical and erratum child tuples, or none of
                // them.
                if (original.isBusiness()) {
                    XBRLFactTuple.make(assignmentFact, asgnBusinessDefinition, true);
                }
                if (original.isTechnical()) {
                    XBRLFactTuple.make(assignmentFact, asgnTechnicalDefinition, true);
                }
                if (original.isErratum()) {
                    XBRLFactTuple.make(assignmentFact, asgnErratumDefinition, true);
                }
                hAssignment2Fact.put(original, assignmentFact);
            }
            //create actions
            Map<Action, XBRLFactTuple> hAction2Fact = new HashMap<Action, XBRLFactTuple>();
            iter = processor.getActions().iterator();
            while (iter.hasNext()) {
                Action original = (Action) iter.next();
                // Action labels follow the same reuse rule as assignment labels but use the
                // action-label arcrole.
                XBRLFactTuple actionFact = new XBRLFactTuple(version, asgnActionDefinition, true);
                Iterator itTextAction = original.getText();
                while (itTextAction.hasNext()) {
                    String oneText = (String) itTextAction.next();
                    XBRLResource resourceAction = null;
                    try {
                        resourceAction = new XBRLResource(outputGL, new QName("http://xbrl.org/2008/label", "label"), false);
                    } catch (XBRLDuplicateException e) {
                    }
                    resourceAction.setLang("en");
                    resourceAction.setValue(oneText);
                    XBRLResource rsouceAlreadyInContainer = outputGL.getContainer().getSimilarResource(resourceAction, outputGL);
                    if (rsouceAlreadyInContainer != null) {
                        resourceAction = rsouceAlreadyInContainer;
                    } else {
                        resourceAction.setRawParentXBRL(outputGL);
                    }

                    String arcRole = "http://xbrl.org/2008/versioning/action-label";
                    XBRLArcroleType aArcroleType = container1.getArcroleType(arcRole).get(0);
                    XBRLRelationship.make(outputGL, GenericLinkbase.standard_arc, actionFact, resourceAction, aArcroleType,
                            null, true);
                }
                Iterator it2 = original.getEventGroups();
                while (it2.hasNext()) {
                    // Each event group becomes one event tuple under the action. Every path in the
                    // group is expanded into that same tuple.
                    EventGroup eg = (EventGroup) it2.next();
                    XBRLFactTuple eventGroupFact = new XBRLFactTuple(actionFact, eventDefinition, true);
                    Iterator itPath = eg.iterator();
                    while (itPath.hasNext()) {
                        Path p = (Path) itPath.next();
                        // The reporting flag and base URI are passed on so that resource
                        // references inside events follow the same relativization rule.
                        documentAction(p, eventGroupFact, taxonomy, nsVerPredefined, outputGL, instance, bRelativize, baseURI);
                    }
                }
                hAction2Fact.put(original, actionFact);
            }
            // The assignment-action arcrole is looked up once and shared by all the arcs below.
            String arcRole = "http://xbrl.org/2008/versioning/assignment-action";
            XBRLArcroleType aArcroleType = container1.getArcroleType(arcRole).get(0);
            //add assignment -> action for each pair assignment/action
            iter = processor.getAssignments().iterator();
            while (iter.hasNext()) {
                Assignment original = (Assignment) iter.next();

                Iterator it2 = original.getActions();
                while (it2.hasNext()) {
                    Object action = it2.next();
                    XMLFragment assAsgn = (XMLFragment) hAssignment2Fact.get(original);
                    XMLFragment assAction = (XMLFragment) hAction2Fact.get(action);

                    // One arc goes from the assignment tuple to each of its actions' tuples. An
                    // action reached from two assignments therefore gets two incoming arcs.
                    XBRLRelationship.make(outputGL, GenericLinkbase.standard_arc, assAsgn, assAction, aArcroleType, null, true);
                }
            }

            //serialize the instance and the generic linkbase
            // The instance is generated again without the optimizations of save(), which drop the
            // contexts no fact refers to: the report contexts above.
            instance.getInstanceRootNode().setDirty();
            // The instance file is written first, at baseURI. An IOException is wrapped into
            // XBRLSerializationException, which is then reported by the serialization dialog.
            try (FileOutputStream fout = new FileOutputStream(new File(baseURI))) {
                instance.save(fout, false);
            } catch (IOException e) {
                throw new XBRLSerializationException("Cannot write " + baseURI, e);
            }
            // The linkbase is saved only after the instance file is written. If instance saving
            // fails, neither file ends up written by this call.
            outputLinkbase.save();

        } catch (DTSDiscoveryException e) {
            // Each handler builds the same message: "Exception", the exception's class name, a
            // newline, then its message and each non-null cause message on its own line. The cause
            // chain is walked only when the top message is non-null. Only the dialog title
            // differs.
            StringBuffer sb = new StringBuffer();
            sb.append("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String msg = e.getLocalizedMessage();

            if (msg != null) {
                sb.append(msg);
                Throwable ex = e.getCause();
                while (ex != null) {
                    msg = ex.getLocalizedMessage();
                    if (msg != null) {
                        sb.append("\n");
                        sb.append(msg);
                    }
                    ex = ex.getCause();
                }
            }
            JOptionPane.showMessageDialog(null, sb.toString(), "Exception while generating the XBRL report", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (URISyntaxException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String msg = e.getLocalizedMessage();

            if (msg != null) {
                sb.append(msg);
                Throwable ex = e.getCause();
                while (ex != null) {
                    msg = ex.getLocalizedMessage();
                    if (msg != null) {
                        sb.append("\n");
                        sb.append(msg);
                    }
                    ex = ex.getCause();
                }
            }
            JOptionPane.showMessageDialog(null, sb.toString(), "Exception while generating the instance document", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (XBRLSerializationException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String msg = e.getLocalizedMessage();

            if (msg != null) {
                sb.append(msg);
                Throwable ex = e.getCause();
                while (ex != null) {
                    msg = ex.getLocalizedMessage();
                    if (msg != null) {
                        sb.append("\n");
                        sb.append(msg);
                    }
                    ex = ex.getCause();
                }
            }
            JOptionPane.showMessageDialog(null, sb.toString(), "Exception while serializing the report", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (XBRLValidationException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String msg = e.getLocalizedMessage();

            if (msg != null) {
                sb.append(msg);
                Throwable ex = e.getCause();
                while (ex != null) {
                    msg = ex.getLocalizedMessage();
                    if (msg != null) {
                        sb.append("\n");
                        sb.append(msg);
                    }
                    ex = ex.getCause();
                }
            }
            JOptionPane.showMessageDialog(null, sb.toString(), "Exception while serializing the report", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (LicenseVerificationException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String msg = e.getLocalizedMessage();

            if (msg != null) {
                sb.append(msg);
                Throwable ex = e.getCause();
                while (ex != null) {
                    msg = ex.getLocalizedMessage();
                    if (msg != null) {
                        sb.append("\n");
                        sb.append(msg);
                    }
                    ex = ex.getCause();
                }
            }
            JOptionPane.showMessageDialog(null, sb.toString(), "Exception while serializing the report", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Walks a path of comparator events recursively. When the last event is an ending event, every
     * event in the path is written as a chain, each nested in the previous one, starting under
     * containerFact, up to a relationship source or target event, which holds no further event.
     * Otherwise the path is extended by each child of the last event and the walk recurses. So
     * every branch that ends in an ending event gets its own full chain, and the
     * shared leading events are repeated once per branch. An empty path writes nothing.
     */
    public static void documentAction(Path p, XBRLFactsList containerFact, XBRLTaxonomy taxonomy, NamespaceBinding nsVerPredefined, GenericLinkbase outputGL, XBRLInstance instance, boolean bRelativize, URI baseURI) throws URISyntaxException {
        // An empty path writes nothing and ends the recursion.
        if (p.size() == 0)
            return;
        // Only a path whose last event is an ending event is written. Anything else is extended by
        // the children below.
        if (p.lastElement().isEnding()) {
            // Event i is written inside event i-1, with the first inside the given containerFact.
            // A path of three events yields three tuples nested three deep.
            for (int i = 0; i < p.size(); i++) {
                Event event = p.get(i);
                XBRLFactTuple eventFact;
                // The tuple element is looked up by the event's own name, so every event name must
                // match an element of the versioning schema.
                XBRLTuple eventDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName(event.getEventName());
                eventFact = new XBRLFactTuple(containerFact, eventDefinition, true);
                Event.EventNode en1 = event.getFrom();
                Event.EventNode en2 = event.getTo();
                XBRLTuple cptFromDefinition;
                XBRLTuple cptToDefinition;

                // The type code decides which identifier tuples the event receives, and one event
                // may get several of them. Types 10, 17, 8, 11, 18, 12, 14, 13, 4, 3, 9, 7, 15,
                // 16, 6 and 5 get both a fromConceptId and a toConceptId. Type 1 gets only the
                // from identifier, and type 2 only the to identifier. A type in none of the lists
                // yields an event tuple with no identifiers.
                int nType = event.getType();
                //event types whose source is a concept
                if (1 == nType || 10 == nType || 17 == nType || 8 == nType || 11 == nType || 18 == nType || 12 == nType || 14 == nType || 13 == nType
                        || 4 == nType || 3 == nType || 9 == nType || 7 == nType || 15 == nType || 16 == nType || 6 == nType || 5 == nType) {
                    cptFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromConceptId");
                    // The from node must be an EventNodeXMLFragment holding an
                    // XMLElementDefinition for these types, or the casts throw ClassCastException.
                    prepareConceptId(cptFromDefinition, eventFact, nsVerPredefined, taxonomy, (XMLElementDefinition) ((Event.EventNodeXMLFragment) en1).getFragment(), instance);
                }
                //event types whose target is a concept
                if (2 == nType || 10 == nType || 17 == nType || 8 == nType || 11 == nType || 18 == nType || 12 == nType || 14 == nType || 13 == nType
                        || 4 == nType || 3 == nType || 9 == nType || 7 == nType || 15 == nType || 16 == nType || 6 == nType || 5 == nType) {
                    cptToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toConceptId");
                    prepareConceptId(cptToDefinition, eventFact, nsVerPredefined, taxonomy, (XMLElementDefinition) ((Event.EventNodeXMLFragment) en2).getFragment(), instance);
                }
                // Relationship identifiers follow the same pattern as concepts. Type 21 gets only
                // the from side, type 22 only the to side, and the other listed types get both.
                if (25 == nType || 28 == nType || 29 == nType || 24 == nType || 30 == nType || 26 == nType || 21 == nType
                        || 27 == nType) {
                    XBRLTuple arcFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromRelationshipId");
                    prepareRelationshipId(arcFromDefinition, eventFact, nsVerPredefined, taxonomy, (XBRLRelationship) ((Event.EventNodeXMLFragment) en1).getFragment(), instance, bRelativize, baseURI);
                }
                if (25 == nType || 28 == nType || 29 == nType || 24 == nType || 30 == nType || 26 == nType || 22 == nType
                        || 27 == nType) {
                    XBRLTuple arcToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toRelationshipId");
                    prepareRelationshipId(arcToDefinition, eventFact, nsVerPredefined, taxonomy, (XBRLRelationship) ((Event.EventNodeXMLFragment) en2).getFragment(), instance, bRelativize, baseURI);
                }
                // Resource identifiers: type 31 gets only the from side, 32 only the to side, and
                // the rest of the list both.
                if (37 == nType || 38 == nType || 31 == nType || 35 == nType || 36 == nType || 34 == nType
                        || 33 == nType || 39 == nType) {
                    XBRLTuple resFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromResourceId");
                    prepareResourceId(resFromDefinition, eventFact, nsVerPredefined, taxonomy, (XBRLResource) ((Event.EventNodeXMLFragment) en1).getFragment(), instance, bRelativize, baseURI);
                }
                if (37 == nType || 38 == nType || 32 == nType || 35 == nType || 36 == nType || 34 == nType
                        || 33 == nType || 39 == nType) {
                    XBRLTuple resToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toResourceId");
                    prepareResourceId(resToDefinition, eventFact, nsVerPredefined, taxonomy, (XBRLResource) ((Event.EventNodeXMLFragment) en2).getFragment(), instance, bRelativize, baseURI);
                }
                // Attribute identifiers expect EventNodeXBRLAttribute nodes. Type 19 gets both
                // sides, 41 only the from side and 40 only the to side.
                if (41 == nType || 19 == nType) {
                    XBRLTuple attrFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromAttributeId");
                    prepareAttributeId(attrFromDefinition, eventFact, nsVerPredefined, taxonomy, ((Event.EventNodeXBRLAttribute) en1).getAttribute());
                }
                if (40 == nType || 19 == nType) {
                    XBRLTuple attrToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toAttributeId");
                    prepareAttributeId(attrToDefinition, eventFact, nsVerPredefined, taxonomy, ((Event.EventNodeXBRLAttribute) en2).getAttribute());
                }
                // Node identifiers take the fragment itself. Type 20 gets both sides, 43 only the
                // from side and 42 only the to side.
                if (43 == nType || 20 == nType) {
                    XBRLTuple nodeFromDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("fromNodeId");
                    prepareNodeId(nodeFromDefinition, eventFact, nsVerPredefined, taxonomy, ((Event.EventNodeXMLFragment) en1).getFragment());
                }
                if (42 == nType || 20 == nType) {
                    XBRLTuple nodeToDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("toNodeId");
                    prepareNodeId(nodeToDefinition, eventFact, nsVerPredefined, taxonomy, ((Event.EventNodeXMLFragment) en2).getFragment());
                }
                //each following event is nested inside the previous one
                containerFact = eventFact;
                // the versioning schema gives a relationship's source or target event no child event
                if (nType == Event.EV_RELATIONSHIP_SOURCE || nType == Event.EV_RELATIONSHIP_TARGET)
                    break;
            }
        } else {
            // The path is cloned for each child so sibling branches do not share one growing path.
            // The containerFact passed down is unchanged, because nesting only happens when a
            // finished path is written.
            Vector<Event> v = p.lastElement().getChildren();
            if (v != null) {
                Iterator<Event> itEvt = v.iterator();
                while (itEvt.hasNext()) {
                    Event child = itEvt.next();
                    // void events stay as null entries among the children
                    if (child == null)
                        continue;
                    Path p1 = (Path) p.clone();
                    p1.add(child);
                    documentAction(p1, containerFact, taxonomy, nsVerPredefined, outputGL, instance, bRelativize, baseURI);
                }
            }
        }
    }

    /**
     * Writes a relationship identifier with three ver attributes: the extended link role URI of
     * the arc's parent link, the arc element's QName with its own prefix, and the arcrole URI.
     * Children follow: one attributeId per arc attribute, then the source and the target.
     */
    private static void prepareRelationshipId(XBRLTuple tupleDefinition, XBRLFactsList containerFact, NamespaceBinding predefinedNSVer, XBRLTaxonomy taxonomy, XBRLRelationship arc, XBRLInstance instance, boolean bRelativize, URI baseURI) throws URISyntaxException {
        XBRLFactTuple relationshipFact = new XBRLFactTuple(containerFact, tupleDefinition, true);
        QName statIdAttrQName = new QName(predefinedNSVer.getURI(), "extendedLinkRole", predefinedNSVer.getPrefix());
        relationshipFact.addAttribute(new XBRLAttribute(statIdAttrQName, arc.getParentXBRL().getRoleType().getRoleAndArcroleURI()));
        QName arcTypeQName = new QName(predefinedNSVer.getURI(), "relationshipType", predefinedNSVer.getPrefix());
        QName arcType = arc.getType();
        QNameValue qvalArcType = new QNameValue(arcType.getPrefix(), arcType.getNamespaceURI(), arcType.getLocalPart());
        relationshipFact.addAttribute(new XBRLAttribute(arcTypeQName, qvalArcType));
        QName arcRoleRefQName = new QName(predefinedNSVer.getURI(), "arcrole", predefinedNSVer.getPrefix());
        relationshipFact.addAttribute(new XBRLAttribute(arcRoleRefQName, arc.getArcroleType().getRoleAndArcroleURI()));

        //add the attributes from the original arc
        Iterator it = arc.getAttributes();
        while (it.hasNext()) {
            XBRLAttribute attribute = (XBRLAttribute) it.next();
            XBRLTuple attrDefinition = (XBRLTuple) taxonomy.getElementDefinitionByName("attributeId");
            prepareAttributeId(attrDefinition, relationshipFact, predefinedNSVer, taxonomy, attribute);
        }
        XMLFragment from = arc.getFrom();
        // The concept and resource checks come before the general XMLFragment branch, which would
        // also accept those. A null end matches no branch and gets no child tuple.
        if (from instanceof XMLElementDefinition) {
            XBRLTuple cptAsSourceTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("conceptAsSourceId");
            prepareConceptId(cptAsSourceTypeDef, relationshipFact, predefinedNSVer, taxonomy, (XMLElementDefinition) from, instance);
        } else if (from instanceof XBRLResource) {
            XBRLTuple resourceAsSourceTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("resourceAsSourceId");
            prepareResourceId(resourceAsSourceTypeDef, relationshipFact, predefinedNSVer, taxonomy, (XBRLResource) from, instance, bRelativize, baseURI);
        } else if (from instanceof XMLFragment) {
            XBRLTuple fragAsSourceTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("fragmentAsSourceId");
            prepareNodeId(fragAsSourceTypeDef, relationshipFact, predefinedNSVer, taxonomy, from);
        }
        // The target is classified the same way as the source but uses the *AsTargetId
        // definitions.
        XMLFragment to = arc.getTo();
        if (to instanceof XMLElementDefinition) {
            XBRLTuple cptAsTargetTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("conceptAsTargetId");
            prepareConceptId(cptAsTargetTypeDef, relationshipFact, predefinedNSVer, taxonomy, (XMLElementDefinition) to, instance);
        } else if (to instanceof XBRLResource) {
            XBRLTuple resourceAsTargetTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("resourceAsTargetId");
            prepareResourceId(resourceAsTargetTypeDef, relationshipFact, predefinedNSVer, taxonomy, (XBRLResource) to, instance, bRelativize, baseURI);
        } else if (to instanceof XMLFragment) {
            XBRLTuple fragAsTargetTypeDef = (XBRLTuple) taxonomy.getElementDefinitionByName("fragmentAsTargetId");
            prepareNodeId(fragAsTargetTypeDef, relationshipFact, predefinedNSVer, taxonomy, to);
        }
    }

    private static void prepareAttributeId(XBRLTuple tupleDefinition, XBRLFactsList containerFact, NamespaceBinding predefinedNSVer, XBRLTaxonomy taxonomy, XBRLAttribute attr) {
        // The tuple carries two ver attributes: attributeXPath with the attribute's step, and
        // value with its string value.
        XBRLFactTuple attrFact = new XBRLFactTuple(containerFact, tupleDefinition, true);
        QName locationQName = new QName(predefinedNSVer.getURI(), "attributeXPath", predefinedNSVer.getPrefix());
        //the attribute location is its step, @prefix:local or @local
        String loc = "@" + XMLTools.qnameToString3(attr.getNodeName());
        attrFact.addAttribute(new XBRLAttribute(locationQName, loc));

        QName valQName = new QName(predefinedNSVer.getURI(), "value", predefinedNSVer.getPrefix());
        String value = attr.getStringValue();
        attrFact.addAttribute(new XBRLAttribute(valQName, value));
    }

    private static void prepareNodeId(XBRLTuple tupleDefinition, XBRLFactsList containerFact, NamespaceBinding predefinedNSVer, XBRLTaxonomy taxonomy, XMLFragment un) {
        // Only the last step of the fragment's XPath to the root is kept. For example,
        // "/a:root/b:item" has its last '/' at index 7, giving "b:item". When the only '/' is at
        // index 0, as in "/root", or there is none, the whole string is kept.
        XBRLFactTuple nodeFact = new XBRLFactTuple(containerFact, tupleDefinition, true);
        QName nodeXPathQName = new QName(predefinedNSVer.getURI(), "nodeXPath", predefinedNSVer.getPrefix());
        String nodeXPath = un.getXPathToRoot();
        int x = nodeXPath.lastIndexOf('/');
        String loc = x <= 0 ? nodeXPath : nodeXPath.substring(x + 1);

        nodeFact.addAttribute(new XBRLAttribute(nodeXPathQName, loc));
        // The prefixes used in the kept step are declared on the fact, so the QNames in the stored
        // XPath stay resolvable.
        addNamespaces(un, nodeFact, loc);
    }

    private static void addNamespaces(XMLFragment un, XBRLFact nodeNameFact, String loc) {
        // The instanceof test also excludes null, since the declared type is already
        // NamespaceResolver.
        NamespaceResolver prfxMapper = un.getXPathNamespaceContext();
        if (prfxMapper instanceof NamespaceResolver) {
            NamespaceResolver unnets = prfxMapper;
            Iterator it = unnets.iteratePrefixes();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Matching is by substring: a prefix is declared whenever its name followed by ':'
                // appears anywhere in loc, and it is bound to the URI the fragment's context
                // gives.
                if (loc.contains(key + ":"))
                    nodeNameFact.addNamespace(key, unnets.getURIForPrefix(key, false));
            }
        } else {
            System.err.println("WARNING: unable to extract namespaces defined in an object of the type " + prfxMapper.getClass().getCanonicalName());
        }
    }

    private static void prepareResourceId(XBRLTuple tupleDefinition, XBRLFactsList containerFact, NamespaceBinding predefinedNSVer, XBRLTaxonomy taxonomy, XBRLResource res, XBRLInstance instance, boolean bRelativize, URI baseURI) throws URISyntaxException {
        // Writes one ver:resourceRef attribute holding the resource location, typed as anyURI.
        XBRLFactTuple resFact = new XBRLFactTuple(containerFact, tupleDefinition, true);
        QName resourceRefQName = new QName(predefinedNSVer.getURI(), "resourceRef", predefinedNSVer.getPrefix());
        String resLocation = res.getXPointerShorthandScheme();
        if (resLocation == null)
            resLocation = res.getXPointerElementScheme();
        // The location is always parsed here, whether or not bRelativize is set, so a malformed
        // location throws URISyntaxException to the caller.
        URI resURI = new URI(resLocation);
        if (bRelativize)
            resURI = URITools.relativizeMore(baseURI, resURI);
        resFact.addAttribute(new XBRLAttribute(resourceRefQName, new AnyURIValue(resURI.toString())));
    }

    private static void prepareConceptId(XBRLTuple tupleDefinition, XBRLFactsList containerFact, NamespaceBinding predefinedNSVer, XBRLTaxonomy taxonomy, XMLElementDefinition cpt, XBRLInstance instance) {
        // Writes one ver:concept attribute whose value is the concept's QName.
        XBRLFactTuple cptFact = new XBRLFactTuple(containerFact, tupleDefinition, true);
        QName cptQName = new QName(predefinedNSVer.getURI(), "concept", predefinedNSVer.getPrefix());
        QName qn = cpt.getQName();
        String prefix = qn.getPrefix();
        // An empty prefix is replaced by the one the instance holds for the namespace, or left
        // empty if there is none. For example, an unprefixed {A}Cash where the instance bound f0
        // to A is written as f0:Cash.
        if ("".equals(prefix)) {
            prefix = instance.getPrefix(qn.getNamespaceURI());
            if (prefix == null)
                prefix = "";
        }
        QNameValue qval = new QNameValue(prefix, qn.getNamespaceURI(), qn.getLocalPart());
        cptFact.addAttribute(new XBRLAttribute(cptQName, qval));
    }
}
