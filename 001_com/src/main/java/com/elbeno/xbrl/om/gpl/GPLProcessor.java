package com.elbeno.xbrl.om.gpl;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.gpl.errors.GPLValidationExceptionDuplicatePreferredLabel;
import com.elbeno.xbrl.om.gpl.errors.GPLValidationExceptionMissingPreferredLabel;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

/**
 * This processor is used to verify whether an element has a preferred label or not. It also help resolving the label to be used.
 * The resolved XBRLResources are kept in a Map by XMLFragment, and the map is cleared when the processor is cleared.
 *
 */
public class GPLProcessor implements XBRLCompilableProcessor {

	/**
	 * The processor name used to identify it in the collection of processors in DTSContainer
	 */
	public static final String PROCESSORNAME = "GPLabels";

	/** The schema URL for the custom preferred labels attribute. */
	public static final String schemaURL = "http://www.xbrl.org/2013/preferred-label.xsd"; //$NON-NLS-1$

	/** The namespace for the custom preferred labels attribute. */
	public static final String namespace = "http://xbrl.org/2013/preferred-label"; //$NON-NLS-1$

	/** The prefix for the custom preferred labels attribute. */
	public static final String prefix = "gpl"; //$NON-NLS-1$

	/** The preferred label QName. Used to access the attribute */
	public static final QName gplPreferredLabel = new QName(namespace, "preferredLabel", prefix);

	/** The DTS that contains the processor */
	private DTSContainer dts;

	/** This field is not null when there are previous modifications to be applied */
	private LinkedList<NodeInfo>	toCompileResources =	null;

	/** Standards arcs that can have a preferred label reference */
	private static Set<QName> standardArcs = new HashSet<QName>();

	/** The resolved preferred label resource for each element */
	private Map<XMLFragment, XBRLResource> preferredLabelsMap = new HashMap<XMLFragment, XBRLResource>();

	/** Static class initializer, we register the arcs that are part of the standards */
	static {
		// Only these three standard arc names use the concept-label arcrole in compileResources.
		// Any other arc name uses the generic element-label arcrole instead.
		standardArcs.add(PresentationLinkbase.standard_arc);
		standardArcs.add(CalculationLinkbase.standard_arc);
		standardArcs.add(DefinitionLinkbase.standard_arc);
	}

	/**
	 * The getPreferredLabel static method can be used by the processor creator to resolve the label to be used.
	 * This is a utility function since it does not uses any global entity or that requires validation. If there is a
	 * <b>preferredLabel</b> attribute in the <b>gpl</b> namespace and a {@link XBRLRoleType} with that URI exists, that role is returned.
	 * Otherwise the standard label role of the DTS is returned.
	 * @param elementDefinition the element definition from the DTS
	 * @return the XBRLRoleType associated to the preferred label attribute if present, the standard label role otherwise.
	 */
	public static XBRLRoleType getPreferredLabel(XMLFragment elementDefinition) {
		// A null attribute means there is no gpl preferredLabel. A URI with no role type declared
		// in the DTS also falls through to the standard label role.
		String	preferredLabelRoleURI = elementDefinition.getAttributeValue(gplPreferredLabel);
		if (preferredLabelRoleURI != null) {
			List<XBRLRoleType> preferredLabelRoleDefinition = elementDefinition.getContainer().getRoleType(preferredLabelRoleURI);
			// When several role types share the URI, only the first is used.
			if (!preferredLabelRoleDefinition.isEmpty()) return preferredLabelRoleDefinition.get(0);
		}
		// Since there is not a usable preferred label for overwriting, get the standard label role from the DTS
		return elementDefinition.getContainer().getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
	}

	/** Constructor */
	private GPLProcessor(DTSContainer dts) {
		this.dts = dts;
		// Registering here lets later create() calls on the same DTS return this instance instead
		// of building another.
		dts.registerProcessor(PROCESSORNAME, this);
	}

	/**
	 * This method would register the GPL name space in the system. There is nothing to register for this processor.
	 */
	public static void registerProcessorStatic() {
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#validate()
	 */
	@Override
	public XBRLValidationReport validate() {
		// There is no global entity to validate.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLCompilableProcessor#validate(com.elbeno.xbrl.om.XBRLDocument)
	 */
	@Override
	public XBRLValidationReport validate(XBRLDocument document) {
		// Nothing is checked per document. All preferred label checks happen in compileResources.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getName()
	 */
	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getDescription()
	 */
	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	public static String getDescriptionStatic() {
		return Messages.getString("GPLProcessor.Descripcion"); //$NON-NLS-1$
	}

	/**
	 * Gets the final gpl preferred label associated to the element definition that is passed.
	 * If there is no gpl preferred label associated, it returns null.
	 * @param elementDefinition the element definition
	 * @return the resolved label for the element. null if it does not contain a gpl preferred label
	 */
	public XBRLResource getGPLPreferredLabel(XMLFragment elementDefinition) {
		return preferredLabelsMap.get(elementDefinition);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#configure(java.util.Properties)
	 */
	@Override
	public void configure(Properties properties) {
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#isHidden()
	 */
	@Override
	public boolean isHidden() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#clear()
	 */
	@Override
	public void clear() throws Throwable {
		this.preferredLabelsMap.clear();
		if (this.toCompileResources != null) {
			this.toCompileResources.clear();
			this.toCompileResources = null;
		}
		// With the DTS dropped, compileResources returns null from then on, so a cleared processor
		// resolves nothing more.
		dts = null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getContainer()
	 */
	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	/**
	 * The compileResources perform the main functionallity for the processor: it checks the preferred labels of the
	 * pending nodes and resolves them.
	 *
	 */
	@Override
	public XBRLValidationReport compileResources()  {
		// A cleared processor has no DTS and reports nothing.
		if (dts == null) return null;
		// addError creates the report on the first error, so a null return means every pending
		// node passed.
		XBRLValidationReport runningReport = null;
		if (toCompileResources!=null) {
			for(NodeInfo	newResource : this.toCompileResources) {
				// Pending nodes that are not XMLFragments are skipped without any report.
				if (newResource instanceof XMLFragment) {
					XBRLRoleType	preferredLabelRole = getPreferredLabel((XMLFragment)newResource);
					// getPreferredLabel falls back to the standard label role, so this is null
					// only when that role is not in the DTS either.
					if (preferredLabelRole != null) {
						// Define which arcrole to be used depending the arc that has been added
						boolean isStandardArc = standardArcs.contains(((XMLFragment)newResource).getNodeName());

						XBRLArcroleType elementLabelArcrole = null;
						// Standard arcs link concepts with the concept-label arcrole. Other arcs
						// need the element-label arcrole declared in the DTS, and when it is
						// absent the arcrole stays null so internalCheckLabel reports a missing
						// label.
						if (isStandardArc) elementLabelArcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
						else {
							List<XBRLArcroleType> elementLabelArcroleList = dts.getArcroleType("http://xbrl.org/arcrole/2008/element-label");
							if (elementLabelArcroleList.size() > 0) elementLabelArcrole = elementLabelArcroleList.get(0);
						}
						// An arc may reach several targets, and each is checked on its own. A
						// relationship has exactly one target.
						if (newResource instanceof XBRLArc) {
							try {
								// Verify changes for all the resources.
								for(XMLFragment	labelResource : GeneralIterable.asIterator(((XBRLArc)newResource).getObjectsTo())) {
									runningReport = internalCheckLabel(labelResource, elementLabelArcrole, preferredLabelRole, runningReport);
								}
							} catch (XBRLValidationException e) {
								// The targets of the arc could not be resolved
								runningReport = addError(runningReport, e);
							}
						} else if (newResource instanceof XBRLRelationship)	runningReport = internalCheckLabel(((XBRLRelationship)newResource).getTo(), elementLabelArcrole, preferredLabelRole, runningReport);
					}
				}
			}
			// The pending list is dropped after one pass, so each added node is checked once. A
			// later addNode starts a new list.
			toCompileResources=null;
		}

		return runningReport;
	}

	/**
	 * Verifies the specfic label described by the preferredLabelRole parameter.
	 *
	 * @param elementDefinition the element definition to be tested.
	 * @param elementLabelArcrole the arcrole used to connect the element to the label
	 * @param preferredLabelRole the preferred label assigned in the custom attribute.
	 * @param runningReport The current running report
	 * @return The current report with the errors that can be encountered fixing the modifications
	 */
	private XBRLValidationReport internalCheckLabel(XMLFragment elementDefinition, XBRLArcroleType elementLabelArcrole, XBRLRoleType preferredLabelRole, XBRLValidationReport runningReport) {
		// Without an arcrole no label can be followed, so the element is reported as missing its
		// preferred label.
		if (elementLabelArcrole == null)
			return addError(runningReport, new GPLValidationExceptionMissingPreferredLabel(elementDefinition, "http://xbrl.org/arcrole/2008/element-label", preferredLabelRole.getRoleAndArcroleURI()));
		else {
			boolean hasPreferredLabel = false;
			for(XBRLRelationship	labelLink : GeneralIterable.asIterator(elementDefinition.getFromRelationships(elementLabelArcrole))) {
				XMLFragment	linkedElement = labelLink.getTo();
				// Only label resources whose role equals the preferred role count. Labels with
				// other roles are ignored.
				if ((linkedElement instanceof XBRLResource)  && (preferredLabelRole.equals(((XBRLResource)linkedElement).getRoleType()))) {
					// A second match reports a duplicate and stops at once, so the map keeps the
					// first match.
					if (hasPreferredLabel) {
						return addError(runningReport, new GPLValidationExceptionDuplicatePreferredLabel(elementDefinition, elementLabelArcrole.getRoleAndArcroleURI(), preferredLabelRole.getRoleAndArcroleURI()));
					}
					hasPreferredLabel=true;
					// Stored as soon as it is found, so getGPLPreferredLabel still returns the
					// first match even when a duplicate is reported afterwards.
					preferredLabelsMap.put(elementDefinition, (XBRLResource)linkedElement);
				}
			}
			if (!hasPreferredLabel) return addError(runningReport, new GPLValidationExceptionMissingPreferredLabel(elementDefinition, elementLabelArcrole.getRoleAndArcroleURI(), preferredLabelRole.getRoleAndArcroleURI()));
		}
		return runningReport;
	}

	/**
	 * aggregates a new exception to the current running report
	 * @param runningReport the previous report
	 * @param exception the exception to be added
	 * @return the previous report with the added exception.
	 */
	private XBRLValidationReport addError(XBRLValidationReport runningReport,XBRLValidationException exception) {
		// The report is only created on the first error.
		if (runningReport == null) runningReport = new XBRLValidationReport(this.getContainer());
		runningReport.addException(exception);
		return runningReport;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#freeUnnecessary()
	 */
	@Override
	public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
		// Nothing to free here; the resolved labels are released by clear().
	}

	/**
	 * Gets the processor registered in the DTS, creating it if there is none.
	 *
	 * @param dts the dts to be hooked with the processor
	 * @return the processor
	 */
	public static GPLProcessor create(DTSContainer dts) {
		// The cast relies on PROCESSORNAME being registered only by this class.
		GPLProcessor	proc = (GPLProcessor)dts.getProcessor(PROCESSORNAME);
		if (proc != null) return proc;
		return new GPLProcessor(dts);
	}

	/**
	 * This method adds a new node to be checked when the resources are compiled. It could be an arc or a relationship.
	 * @param newLabel the new node
	 * @param dtsContainer not used
	 */
	public void addNode(NodeInfo newLabel, Object dtsContainer) {
		// Created on demand because compileResources sets the list to null after each pass.
		if (toCompileResources==null) toCompileResources = new LinkedList<NodeInfo>();
		toCompileResources.add(newLabel);
	}

	/**
	 * Expects an addNode since the last compileResources or clear, since the pending list is null
	 * otherwise. The replacement goes to the end, so it is checked after the nodes already
	 * pending.
	 */
	public void replaceNode(NodeInfo oldLabel, XBRLRelationship newLabel) {
		toCompileResources.remove(oldLabel);
		toCompileResources.add(newLabel);
	}

}
