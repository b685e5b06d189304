package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Caches the labels of one DTS in nested maps, rebuilt whenever the DTS changes. Each new instance
 * registers itself as the shared provider in LabelsProviderInstance.
 */
public class LabelsProviderBasic implements LabelsProvider {

	// ----------------- fields --------------------

	private WeakReference<DTSContainer> currentDTS = null;
	/**
	 * -1 means nothing is cached. Otherwise it holds the DTS hash code at build time, so a changed
	 * hash on the same object also forces a rebuild.
	 */
	private int previousDTSHashMap = -1;

	/**
	 * Database has five levels of indexes.<br>
	 * 1 - level - ExtendedLink role.<br>
	 * 2 - level - Label type- role id or label type.<br>
	 * 3 - level - XMLFragment fragment<br> 4 - level - Lang
	 * <br> 5 - level - Label. Map<String, String> The key/value is the same string.
	 */
	private Map<XBRLRoleType, Map<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>>> database = new HashMap<XBRLRoleType, Map<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>>>();

	/**
	 * These are available label roles.
	 */
	private Set<XBRLRoleType> hsLabelRoles = new TreeSet<XBRLRoleType>(XBRLRoleType.standardRoleComparator);

	/**
	 * This is a list of possible relevant extended links.
	 */
	protected Set<XBRLRoleType> hsExtendedLinksWithLabels = new TreeSet<XBRLRoleType>(XBRLRoleType.standardRoleComparator);

	/**
	 * Common extended link roles, for which labels have to looked up. Initialized during cache
	 * building.
	 */
	protected XBRLRoleType[] selectedExLinksForLabels = null;

	/**
	 * Default label role.
	 */
	private XBRLRoleType labelRole = null;

	/**
	 * Provides the preferred languages.
	 */
	private LangsProvider langsProvider;

	public static final String WORKINGSTATUS = "workingStatus";
	private PropertyChangeSupport ppch = new PropertyChangeSupport(this);

	// -------------------------------- code

	public LabelsProviderBasic(LangsProvider langsProv) {
		langsProvider = langsProv;
		LabelsProviderInstance.setLabelsProvider(this);
	}

	@Override
	public void setDTS(final DTSContainer newDTS) {

		// do nothing
		if (!isNewDTS(newDTS)) {
			return;
		}

		// Cleared before the new DTS is stored, so passing null leaves the provider empty.
		clear();

		// set a new dts
		if (newDTS != null) {

			currentDTS = new WeakReference<DTSContainer>(newDTS);

			// When the DTS starts CLEARING, the listener unregisters itself and drops the cache if
			// that DTS is still the current one, so lookups do not keep fragments of a cleared DTS.
			newDTS.addPropertyChangeListener("STATUS_CHANGED", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (newDTS.getStatus() == DTSContainer.Status.CLEARING) {
						// remove the class as the listener automatically
						newDTS.removePropertyChangeListener("STATUS_CHANGED", this);
						if (currentDTS != null && currentDTS.get() == newDTS) {
							LabelsProviderBasic.this.clear();
						}
					}
				}
			}
					);

			// Recorded so that later calls with the same, unchanged DTS return early from setDTS.
			previousDTSHashMap = newDTS.hashCode();
			rebuildDatabase();
		}

	}

	/**
	 * Checks for different hash codes. There is no difference between null, reference to null or
	 * different objects. Null or dif. obj. means there is a new DTS.
	 */
	private boolean isNewDTS(DTSContainer newDTS) {

		// if it has not been set
		return currentDTS == null || currentDTS.get() != newDTS || previousDTSHashMap == -1
				// if the hash codes differ - the dts has changed
				|| (newDTS == null) || previousDTSHashMap != newDTS.hashCode();

	}// isNewDTS

	/**
	 * Clears all fields and caches
	 */
	private void clear() {

		previousDTSHashMap = -1;
		currentDTS = null;
		database.clear();
		hsExtendedLinksWithLabels.clear();
		hsLabelRoles.clear();
		labelRole = null;
		selectedExLinksForLabels = null;

	}// clear

	/**
	 * Returns the cached label role id-s. This does not check whether the current DTS is
	 * up to date.
	 */
	public Iterator<XBRLRoleType> getLabelRoles() {
		return hsLabelRoles.iterator();
	}

	protected void setLabelRole(XBRLRoleType role) {
		labelRole = role;
	}

	public XBRLRoleType getLabelRole() {
		return labelRole;
	}

	private void rebuildDatabase() {

		// Signals that a build has started. The true-to-false event further down signals its end.
		ppch.fireIndexedPropertyChange(WORKINGSTATUS, 0, false, true);
		// labels database. build.
		database.clear();
		hsLabelRoles.clear();
		hsExtendedLinksWithLabels.clear();
		selectedExLinksForLabels = null;
		setLabelRole(null);

		if (currentDTS == null || currentDTS.get() == null) {
			ppch.fireIndexedPropertyChange(WORKINGSTATUS, 0, true, false);
			return;
		}

		XBRLRoleType extendedRole;
		// This local shadows the labelRole field. The field is only set through setLabelRole.
		XBRLRoleType labelRole;
		String labelStr;
		String lang;

		{

			// langs already known to the provider
			HashSet<String> hsLangs = new HashSet<String>();
			Iterator<String> iLangs = langsProvider.getLangs();

			while (iLangs.hasNext()) {
				hsLangs.add(iLangs.next());
			}

			// languages found in the labels but not known to the provider
			Collection<String> vNewLangs = new HashSet<String>();

			DTSContainer dts = currentDTS.get();
			// On this return the database stays empty and selectedExLinksForLabels stays null, so
			// getLabel falls back to the QName string.
			if (dts == null || dts.getStatus() == DTSContainer.Status.CLEARED
					|| !dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label")) {
				// safety
				ppch.fireIndexedPropertyChange(WORKINGSTATUS, 0, true, false);
				return;
			}

			XBRLArcroleType arcroleTypeUsed = dts
					.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");

			{
				for (XMLFragment xf : GeneralIterable.asIterator(dts.getConcepts())) {
					// labels outgoing arcs
					for (XBRLRelationship rel : GeneralIterable.asIterator(xf.getFromRelationships(arcroleTypeUsed))) {

						DTSBase exlink = rel.getDTSBase();

						XMLFragment to = rel.getTo();
						// Arcs to fragments that are not resources are skipped. The extended link
						// role is recorded even when the resource is later rejected as a label.
						if (to instanceof XBRLResource) {

							// retrieve extended link role and add role to list
							extendedRole = exlink.getRole();
							hsExtendedLinksWithLabels.add(extendedRole);
							labelRole = ((XBRLResource) to).getRoleType();
							// Only resources with both a role and a language are stored.
							if (labelRole != null && ((XBRLResource) to).getLang() != null) { // only
																								// labels
								hsLabelRoles.add(labelRole);
								Map<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>> hmLabelRolesforExLink;
								Map<XMLFragment, Map<String, Map<String, String>>> hmLang;
								Map<String, Map<String, String>> hmLabel;
								Map<String, String> hsLabels;

								// the first map is not null
								hmLabelRolesforExLink = database.get(exlink.getRole());
								if (hmLabelRolesforExLink == null) {
									hmLabelRolesforExLink = new HashMap<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>>();
									database.put(exlink.getRole(),
											hmLabelRolesforExLink);
								}

								// second
								hmLang = hmLabelRolesforExLink.get(((XBRLResource) to)
										.getRoleType());
								if (hmLang == null) {
									hmLang = new HashMap<XMLFragment, Map<String, Map<String, String>>>();
									hmLabelRolesforExLink.put(((XBRLResource) to).getRoleType(),
											hmLang);
								}

								// third
								hmLabel = hmLang.get(xf); // xf as key
								if (hmLabel == null) {
									hmLabel = new HashMap<String, Map<String, String>>();
									hmLang.put(xf, hmLabel);
								}

								// context is fine, lang check.
								// if the lang is not in the list of langs to be shown
								// to user - make a note in message
								lang = ((XBRLResource) to).getLang();
								// Languages the provider does not know yet are collected so they
								// can be appended to its list after the build.
								if (!hsLangs.contains(lang)) {
									vNewLangs.add(lang);
								}

								hsLabels = hmLabel.get(lang);
								if (hsLabels == null) {
									hsLabels = new HashMap<String, String>();
									hmLabel.put(lang, hsLabels);
								}

								labelStr = ((XBRLResource) to).getStringValue();
								labelStr = labelStr.trim();
								// Keyed by its own trimmed text, so identical labels in one
								// language collapse into one entry. The order among different
								// labels is not defined.
								hsLabels.put(labelStr, labelStr); // trimmed label

							}// label
						}// xbrl resource to element

					}// iterate over rels

				}// iterate over concepts in the schema

			}// local scope

			// copy the extended link roles into an array, which will be sequentially
			// checked for labels
			{
				// Copied from the TreeSet, so getLabel searches extended links in
				// standardRoleComparator order.
				selectedExLinksForLabels = new XBRLRoleType[hsExtendedLinksWithLabels.size()];
				int i = 0;
				for (XBRLRoleType role : hsExtendedLinksWithLabels) {
					selectedExLinksForLabels[i] = role;
					i++;
				}
			}

			setLabelRole(dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label"));

			// show a message if available
			if (!vNewLangs.isEmpty()) {
				// Keeps the provider's current preference order and appends the new languages
				// after it. The order among the new ones is not defined, since they come from a
				// HashSet.
				Collection<String> vHidedNewLangs = new LinkedList<String>();

				for (Iterator<String> newLangs = langsProvider.getLangs(); newLangs.hasNext();) {
					vHidedNewLangs.add(newLangs.next());
				}

				vHidedNewLangs.addAll(vNewLangs);

				langsProvider.setLangs(vHidedNewLangs);
				langsProvider.showNewLangsAddedMessage();
			}
			ppch.fireIndexedPropertyChange(WORKINGSTATUS, 0, true, false);

		}
	}// rebuildCaches

	/**
	 * Implements {@link com.elbeno.xbrl.dts.LabelsProvider#getLabel(QName)}.<br> It
	 * internally calls {@link #getLabel(XMLElementDefinition)}.
	 * 
	 * @param qname
	 * @return the label for this concept OR the qualified name as a string
	 */
	@Override
	public Object getLabel(QName qname) {

		// Needs a DTS already set; currentDTS is dereferenced without a check.
		return getLabel(currentDTS.get().getConcept(qname));

	}

	/**
	 * Implements {@link com.elbeno.xbrl.dts.LabelsProvider#getLabel(XMLElementDefinition)}.<br> Looks
	 * up the label of the {@link #getLabelRole() default label role}, which is initialized to the
	 * standard label role when not set.
	 * 
	 * @param prop
	 * @return String, never null. Please, notice that the label may be <br> 1. label for this
	 *         concept OR <br> 2. the qualified name as a string OR <br> 3. "(null)" for a null
	 *         element
	 */
	@Override
	public String getLabel(XMLElementDefinition prop) {

		// does not recognize selectors!
		DTSContainer dts = getOrSetDTS(prop);

		// A missing default role is filled in lazily with the standard label role.
		if (labelRole == null && dts != null) {
			labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		}

		return getLabel(prop, labelRole);

	}// getLabel(prop) ... default implementation

	/**
	 * Switches the provider to the container of the fragment when it differs from the cached one,
	 * which rebuilds the whole cache. Returns null for a null fragment.
	 */
	private DTSContainer getOrSetDTS(XMLFragment fragment) {

		if (fragment == null) {
			return null;
		}

		DTSContainer fragmentsDTS = fragment.getContainer();
		if (isNewDTS(fragmentsDTS)) {
			setDTS(fragmentsDTS);
		}

		return fragmentsDTS;

	}

	/**
	 * Implements
	 * {@link com.elbeno.xbrl.dts.LabelsProvider#getLabel(XMLElementDefinition, XBRLRoleType)}.<br>
	 * This method will ignore selectors. The first label of the given role found in the extended
	 * links, in the order of the preferred languages, is returned.
	 * 
	 * @param prop
	 * @param roleId
	 * @return String, never null. Please, notice that the label may be <br> 1. label for this
	 *         concept OR <br> 2. the qualified name as a string OR <br> 3. "(null)" for a null
	 *         element
	 */
	@Override
	public String getLabel(XMLElementDefinition prop, XBRLRoleType roleId) {
		// Does not care about selectors.

		if (prop == null) {
			return "(null)";
		}

		// a checks for DTS availability
		getOrSetDTS(prop);

		// No cache has been built, so the QName string is returned.
		if (selectedExLinksForLabels == null) {
			return XMLTools.qnameToString3(prop.getQName());
		}

		// labels are retrieved by ex links first
		for (XBRLRoleType type : selectedExLinksForLabels) {

			// all extended links
			Map<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>> hmLabelRolesforExLink = database
					.get(type);

			if (hmLabelRolesforExLink != null) {

				Map<XMLFragment, Map<String, Map<String, String>>> hmLang = hmLabelRolesforExLink
						.get(roleId);
				if (hmLang != null) {
					Map<String, Map<String, String>> hmLabel = hmLang.get(prop);
					if (hmLabel != null) {
						// the first label in the first available language
						Iterator<String> iLang = langsProvider.getLangs();
						while (iLang.hasNext()) {
							Map<String, String> hsLabels = hmLabel.get(iLang.next());
							if (hsLabels != null && !hsLabels.values().isEmpty()) {
								// When one language holds several distinct labels, which one is
								// returned is not defined.
								return hsLabels.values().iterator().next();
							}
						}
					}
				}
			}
		}

		// return
		return XMLTools.qnameToString3(prop.getQName());

	}

	/**
	 * Implements {@link com.elbeno.xbrl.dts.LabelsProvider#getLabel(XBRLResource)}.<br> This method
	 * will ignore selectors.
	 * 
	 * @param res
	 * @return String, never null. Please, notice that the label may be <br> 1. a label for this
	 *         resource OR <br> 2. its friendly name OR <br> 3. its prefix and local name OR <br>
	 *         4. "(null)"
	 */
	@Override
	public String getLabel(XBRLResource res) {
		// Does not care about selectors.

		if (res == null) {
			// A null resource has no DTS to load.
			return "(null)";
		}

		// for getting resources
		DTSContainer dts = getOrSetDTS(res);

		XBRLArcroleType resourceArcrole = null;
		XBRLRoleType roleId = null;

		// STAGE 1. get labels

		try {
			// The role list may be empty. The caught exception then leaves roleId null, and stage
			// 1 is skipped.
			if (dts.isRoleTypeUsed("http://www.xbrl.org/2008/role/label")) {
				roleId = dts.getRoleType("http://www.xbrl.org/2008/role/label").get(0);
			}
		} catch (IndexOutOfBoundsException ex) {
			roleId = null;
		}

		if (roleId != null && selectedExLinksForLabels != null) {
			// labels are retrieved by ex links first
			for (XBRLRoleType type : selectedExLinksForLabels) {

				// all extended links
				Map<XBRLRoleType, Map<XMLFragment, Map<String, Map<String, String>>>> hmLabelRolesforExLink = database
						.get(type);

				if (hmLabelRolesforExLink != null) {

					Map<XMLFragment, Map<String, Map<String, String>>> hmLang = hmLabelRolesforExLink
							.get(roleId);
					if (hmLang != null) {
						Map<String, Map<String, String>> hmLabel = hmLang.get(res);
						if (hmLabel != null) {
							// the first label in the first available language
							Iterator<String> iLang = langsProvider.getLangs();
							while (iLang.hasNext()) {
								Map<String, String> hsLabels = hmLabel.get(iLang.next());
								if (hsLabels != null && !hsLabels.values().isEmpty()) {
									return hsLabels.values().iterator().next();
								}
							}
						}
					}
				}
			}
		}

		// STAGE 2. unfold label arc htier

		try {
			// Same pattern for the arcrole: an empty list leaves resourceArcrole null, and stage 2
			// is skipped.
			if (dts.isArcroleTypeUsed("http://xbrl.org/arcrole/2008/element-label")) {
				resourceArcrole = dts.getArcroleType("http://xbrl.org/arcrole/2008/element-label")
						.get(0);
			}
		} catch (IndexOutOfBoundsException ex) {
			resourceArcrole = null;
		}

		// state vars
		String alternativeLabel = null;
		String label = null;

		// from relationship to another fragment, checking label role
		if (resourceArcrole != null && label == null) {

			// outgoing rels to labels
			XBRLRelationship rel;
			XMLFragment to;

			// Stops at the first non-empty label with the wanted role. An empty matching label
			// does not stop the search.
			for (Iterator<? extends XBRLRelationship> irels = res
					.getFromRelationships(resourceArcrole); irels.hasNext()
					&& (label == null || label.isEmpty());) {

				rel = irels.next();
				to = rel.getTo();

				if (to instanceof XBRLResource) {

					XBRLResource toRes = (XBRLResource) to;
					XBRLRoleType resRoleType = toRes.getRoleType();

					// only resources without child elements
					if (toRes.getNumberOfElements() == 0) {

						// A label of any other role, or any label when roleId is null, is kept
						// only if it is the first one found, as a fallback.
						if (resRoleType != null && resRoleType.equals(roleId)) {
							label = toRes.getStringValue(); // the label fits the needed
															// role
						} else if (alternativeLabel == null) { // label's
																// available, but
																// another role
							alternativeLabel = toRes.getStringValue();
						}

					}
				}

			}

		}

		// alternative - may retrieve any label of the simplest type.
		if (label == null && alternativeLabel != null) {
			label = alternativeLabel;
		}

		if (label == null || label.isEmpty()) {
			label = res.getFriendlyName(64, this);
		}

		if (label == null || label.isEmpty()) {
			String prefix = res.getNodeName().getPrefix();
			// With no prefix the result is the local name. With a prefix it is prefix:localPart.
			label = (prefix == null || prefix.length() == 0) ? res.getNodeName().getLocalPart() : prefix + ":"
					+ res.getNodeName().getLocalPart();
		}

		return label;
	}

	/**
	 * Returns every label linked by element-label arcs, in arc order. Labels with the 2008 label
	 * role in the first combined language come first, then all others. The result is never empty.
	 */
	public static Collection<String> getLabels(XMLFragment element) {

		List<String> possibleLang = new LinkedList<String>();
		Iterator<String> iLangs = GeneralIterable.asIterator(
				LangsProviderInstance.getLangsCombined(element.getContainer())).iterator();

		// Only the first combined language is used.
		if (iLangs.hasNext()) {
			possibleLang.add(iLangs.next());
		}

		// the preferred language
		String language = null;
		if (!possibleLang.isEmpty()) {
			language = possibleLang.get(0);
		}

		List<XBRLArcroleType> vArcroleType = (List<XBRLArcroleType>) element.getContainer()
				.getArcroleType("http://xbrl.org/arcrole/2008/element-label");
		List<String> vLabels = new LinkedList<String>();

		if (!vArcroleType.isEmpty()) {

			XBRLRoleType labelRole = null;
			List<XBRLRoleType> vRoleType = (List<XBRLRoleType>) element.getContainer()
					.getRoleType("http://www.xbrl.org/2008/role/label");

			if (!vRoleType.isEmpty()) {
				labelRole = vRoleType.get(0);
			}

			// other labels - at the end of the list of labels
			List<String> otherLabels = new LinkedList<String>();
			XBRLResource tres;
			XBRLRoleType troleType;
			String tlabel;
			String tlang;

			for (XBRLRelationship rel : element.getFromRelationships(
					vArcroleType.get(0), XBRLRelationship.OrderComparator)) {

				XMLFragment to = rel.getTo();

				if (to instanceof XBRLResource) {
					tres = (XBRLResource) to;

					// role types
					troleType = tres.getRoleType();
					tlabel = to.getStringValue();
					tlang = to.getLang();

					// When the DTS has no 2008 label role, labelRole is null, and every label
					// lands in otherLabels.
					if (troleType != null && troleType.equals(labelRole) && language != null
							&& language.equals(tlang)) {
						vLabels.add(tlabel);
					} else {
						otherLabels.add(tlabel);
					}
				}

			}

			// add other labels
			vLabels.addAll(otherLabels);
		}

		// use other strategies for getting
		// a label
		if (vLabels.isEmpty()) {

			// Fallback chain: the resource identifier, then the id, then toString(). One entry is
			// always added.
			if (element instanceof XBRLResource) {
				vLabels.add(XBRLResource.getResourceIdentifier((XBRLResource) element));
			} else {
				String id = element.getId();
				if (id != null) {
					vLabels.add(id);
				} else {
					vLabels.add(element.toString());
				}
			}
		}

		return vLabels;
	}

	// property change methods
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener listener) {
		ppch.addPropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		ppch.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(
			PropertyChangeListener listener) {
		ppch.removePropertyChangeListener(listener);

	}

	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		ppch.removePropertyChangeListener(propertyName, listener);
	}

	public synchronized boolean hasListeners(String propertyName) {
		return ppch.hasListeners(propertyName);
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
		return ppch.getPropertyChangeListeners();
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return ppch.getPropertyChangeListeners(propertyName);
	}

}
