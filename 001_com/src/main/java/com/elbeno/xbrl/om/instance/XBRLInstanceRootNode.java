/*
 * Keeps the root element of an XBRL instance in step with indexes of its children: schema,
 * linkbase, role and arcrole references, facts, contexts, units and footnote links. Each kind sits
 * in its own FastXMLFragmentContent, and the containers are chained in document order so positions
 * can be counted across kinds. Contexts and units are deduplicated through limboContexts and
 * limboUnits, which map each distinct element to the ids under which equal copies occur; the first
 * id names the copy that facts are pointed to. Listeners on the container and on each registered
 * context or unit keep those maps and fact references current when facts change, ids are renamed
 * or hashes are recomputed. Reading (readInfoset), DTS discovery and serialization
 * (generateRootNode) walk the leading reference children through ClsURIAndDocTypeIterator, and
 * many public calls take the owning instance's lock and release it in a finally block.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.dts.history.HistoricalEventInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FastXMLFragmentContent;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XBRLEvent;
import com.elbeno.xbrl.om.XBRLSimpleLink;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateArcroleException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateRoleException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.om.sax.DTSDocumentReference;
import com.elbeno.xbrl.om.sax.XBRLDocumentInfo;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.NodeImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fact storage is delegated to a lazily created XBRLFactsContainer, while this node also indexes
 * the reference, context, unit and footnote children next to the facts.
 */
public class XBRLInstanceRootNode extends XBRLDocumentRootNode implements XBRLFactsList
{
	private static final long serialVersionUID = -7790554132773482189L;
	private static Logger log = LogManager.getLogger(XBRLInstanceRootNode.class);

	/**
	 * Created on first use by getFactsContainer; clear sets it to null and setInstance replaces
	 * it, so several methods test it for null to mean that no facts have been loaded yet.
	 */
	private XBRLFactsContainer factsContainer = null;

	// Distinct contexts mapped to the ids of their equal occurrences, in order of insertion
	private LinkedHashMap<XBRLContext, LinkedHashSet<String>> limboContexts = null;

	// Same idea as the one above, but for units
	private LinkedHashMap<XBRLUnit, LinkedHashSet<String>> limboUnits = null;

	/**
	 * Arcrole URIs already linked through arcroleRef children; validateDuplicateArcrole uses it to
	 * reject a second reference to the same URI. It is created lazily and dropped by clear.
	 */
	private HashSet<String> hsArcroles = null;

	/**
	 * Role URIs already linked through roleRef children; validateDuplicateRole uses it to reject a
	 * second roleRef for the same URI. It is created lazily and dropped by clear.
	 */
	private HashSet<String> hsRoles = null;

	/**
	 * When true and the instance holds facts, generateRootNode keeps only the contexts and units
	 * that some fact uses; otherwise every live registered context and unit is kept as well.
	 * Changed through setOptimizations.
	 */
	private boolean enableOptimizations = false;

	/**
	 * Handles container 'FactModified' events. The event's new value is a two-slot array whose
	 * first slot is the replaced unit or context, and its old value is the fact itself. The fact
	 * is first remapped to a compatible registered element, then all facts are scanned, and the
	 * replaced element is unlinked once no fact still refers to an equal one.
	 */
	transient PropertyChangeListener factModifiedListener = new PropertyChangeListener()
	{

		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			if (XBRLEvent.isFactUnitEvent(event))
			{
				XBRLUnit[] oldAndNewUnits = (XBRLUnit[]) event.getNewValue();
				XBRLUnit oldUnit = oldAndNewUnits[0];
				XBRLFactNumeric oldValue = (XBRLFactNumeric) event.getOldValue();
				// A fact whose parent is a DocumentImpl is not remapped here, but the check for an
				// unused old unit still runs.
				if (!(oldValue.getParent() instanceof DocumentImpl))
					checkFactUnitRef(oldValue);
				if (oldUnit != null)
				{
					// A one-element array lets the anonymous visitor clear the flag; once a fact
					// with an equal unit has been found, later calls return at once.
					final boolean[] bDeleteOldUnit = new boolean[1];
					bDeleteOldUnit[0] = true;
					forEachFact(new ForEachFact()
					{

						@Override
						public void withFact(XBRLFact c)
						{
							if (!bDeleteOldUnit[0])
								return;
							if (c instanceof XBRLFactNumeric)
							{
								XBRLUnit ref = ((XBRLFactNumeric) c).getUnit();
								if (oldUnit.equals(ref))
									bDeleteOldUnit[0] = false;
							}
						}
					});
					if (bDeleteOldUnit[0])
						unlink(oldUnit);
				}
			}
			else if (XBRLEvent.isFactContextEvent(event))
			{
				XBRLContext[] oldAndNewContext = (XBRLContext[]) event.getNewValue();
				XBRLContext oldContext = oldAndNewContext[0];
				XBRLFactItem oldValue = (XBRLFactItem) event.getOldValue();
				if (!(oldValue.getParent() instanceof DocumentImpl))
					checkFactContextRef(oldValue);
				if (oldContext != null)
				{
					// Same scan as for units: the old context stays linked while any item fact
					// still holds an equal context.
					final boolean[] bDeleteOldContext = new boolean[1];
					bDeleteOldContext[0] = true;
					forEachFact(new ForEachFact()
					{

						@Override
						public void withFact(XBRLFact c)
						{
							if (!bDeleteOldContext[0])
								return;
							if (c instanceof XBRLFactItem)
							{
								XBRLContext ref = ((XBRLFactItem) c).getContext();
								if (oldContext.equals(ref))
									bDeleteOldContext[0] = false;
							}
						}
					});
					if (bDeleteOldContext[0])
						unlink(oldContext);
				}
			}

		}
	};

	/**
	 * Called by the two container constructors and undone by clear; a node without a container
	 * gets no listener. The copy constructors do not call it.
	 */
	private void registerListeners()
	{
		DTSContainer container = getContainer();
		if (container != null)
			container.addPropertyChangeListener("FactModified", factModifiedListener);
	}

	private void unregisterListeners()
	{
		DTSContainer container = getContainer();
		if (container != null)
			container.removePropertyChangeListener("FactModified", factModifiedListener);
	}

	/**
	 * Create the chained child content containers
	 */
	private void createContainers()
	{
		// Builds the containers in document order, each given the one before it as its
		// predecessor: schemaRef, linkbaseRef, roleRef, arcroleRef, facts, contexts, units,
		// footnote links. add(int, XBRLFact) walks this chain backwards from arcroleRefContent to
		// turn a position among all children into a facts position, so reordering the chain
		// changes that arithmetic.
		schemaRefContent = new FastXMLFragmentContent<XBRLSchemaRef>(this, null);
		linkbaseRefContent = new FastXMLFragmentContent<XBRLLinkbaseRef>(this, schemaRefContent);
		roleRefContent = new FastXMLFragmentContent<XBRLRoleRef>(this, linkbaseRefContent);
		arcroleRefContent = new FastXMLFragmentContent<XBRLArcroleRef>(this, roleRefContent);
		// Only the facts container is built with event names; its add and delete events are
		// forwarded to the DTS container by forwardToDTSEventListener.
		factsContent = new FastXMLFragmentContent<XBRLFact>(this, arcroleRefContent, "FactAdd",
				"FactDel");
		factsContent.addPropertyChangeListener("FactAdd", forwardToDTSEventListener);
		factsContent.addPropertyChangeListener("FactDel", forwardToDTSEventListener);
		contextsContent = new FastXMLFragmentContent<XBRLContext>(this, factsContent);
		unitsContent = new FastXMLFragmentContent<XBRLUnit>(this, contextsContent);
		footnotesContent = new FastXMLFragmentContent<XBRLExtendedLink>(this, unitsContent);
	}

	/**
	 * Free the child content containers
	 */
	private void destroyContainers()
	{
		// Each container is cleared and its field set to null; the null checks make a second call
		// do nothing.
		if (schemaRefContent != null)
		{
			schemaRefContent.clear();
			schemaRefContent = null;
		}
		if (linkbaseRefContent != null)
		{
			linkbaseRefContent.clear();
			linkbaseRefContent = null;
		}
		if (roleRefContent != null)
		{
			roleRefContent.clear();
			roleRefContent = null;
		}
		if (arcroleRefContent != null)
		{
			arcroleRefContent.clear();
			arcroleRefContent = null;
		}
		if (factsContent != null)
		{
			factsContent.removePropertyChangeListener("FactStart", forwardToDTSEventListener);
			factsContent.removePropertyChangeListener("FactAdd", forwardToDTSEventListener);
			factsContent.removePropertyChangeListener("FactDel", forwardToDTSEventListener);
			factsContent.removePropertyChangeListener("FactEnd", forwardToDTSEventListener);
			factsContent.clear();
			factsContent = null;
		}
		if (contextsContent != null)
		{
			contextsContent.clear();
			contextsContent = null;
		}
		if (unitsContent != null)
		{
			unitsContent.clear();
			unitsContent = null;
		}
		if (footnotesContent != null)
		{
			footnotesContent.clear();
			footnotesContent = null;
		}
	}

	private XBRLInstanceRootNode(DTSContainer container)
	{
		// The base node is built first so that getContainer can be used when the containers are
		// wired and the 'FactModified' listener is attached.
		super(container);
		createContainers();
		registerListeners();
	}

	private XBRLInstanceRootNode(DTSContainer container, QName type)
	{
		super(container, type);
		createContainers();
		registerListeners();
	}

	/**
	 * Factory for a new instance root: the element is named with the instance document node name,
	 * and its schema type annotation is taken from the configuration for that name.
	 */
	public static XBRLInstanceRootNode make(DTSContainer c)
	{
		XBRLInstanceRootNode element = new XBRLInstanceRootNode(c, XBRLInstance.docNodeName);
		element.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(element.getConfiguration(),
				XBRLInstance.docNodeName));
		return element;
	}

	@Override
	public synchronized int hashCode()
	{
		// The hash is taken from the XPointer element scheme starting at the first '#', so the
		// document part does not affect it: for 'a.xml#element(/1)' only '#element(/1)' is hashed.
		// With no '#', or a '#' at position 0, the whole string is hashed. The value is cached in
		// cachedHash, and bChangeHashEnabled is set once it has been computed.
		if (cachedHash != null)
			return cachedHash;
		String xPointer = getXPointerElementScheme();
		int c = xPointer.indexOf('#');
		if (c > 0)
			xPointer = xPointer.substring(c);
		cachedHash = xPointer.hashCode();
		bChangeHashEnabled = true;
		return cachedHash;
	}

	/**
	 * Copy constructor, the containers are created after the base copy
	 */
	private XBRLInstanceRootNode(XBRLInstanceRootNode orig)
	{
		// In the copy, the limbo maps, the facts container and the role sets start null and
		// optimizations start off, because this class's field initializers run after the base
		// copy. setInstance can copy the maps over, and no container listener is registered for
		// the copy.
		super(orig);
		createContainers(); // create containers after cloning
	}

	/**
	 * Copy constructor connecting the new tree to a new container, the containers are created after the base copy
	 */
	private XBRLInstanceRootNode(DTSContainer container, XBRLInstanceRootNode orig)
	{
		// Same as the plain copy constructor, but the base copy is attached to the given
		// container.
		super(container, orig);
		createContainers(); // create containers after cloning
	}

	/**
	 * Add the facts in a locked way with delayed document change events to the end
	 */
	@Override
	public void add(final int index, final XBRLFact fact)
	{
		// The instance lock is held for the whole insertion, and delayEvents runs the body with
		// the 'FactAdd' and 'FactModified' events held back until it has finished.
		getInstance().lock();
		try
		{
			getContainer().delayEvents(new Runnable()
			{
				@Override
				public void run()
				{
					// Nothing is added when the fact is already indexed, and the facts container
					// is then left as it is.
					if (link(fact, index))
					{
						fact.setParentFactsListLocal(XBRLInstanceRootNode.this);

						// adapt the index according to our relative position in the tree of instance children
						int myFactsPosition = 0;
						// Sums the sizes of arcroleRefContent and every container before it. With
						// one schemaRef, no linkbaseRef, two roleRefs and no arcroleRef the offset
						// is 3, so a child position of 5 becomes facts position 2.
						FastXMLFragmentContent content = arcroleRefContent;
						while (content != null)
						{
							myFactsPosition += content.size();
							content = content.getPrevious();
						}

						getFactsContainer().add(index - myFactsPosition, fact);
					}

				}
			}, "FactAdd", "FactModified");

		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Add the facts in a locked way with delayed document change events to the end
	 */
	@Override
	public boolean add(final XBRLFact fact)
	{
		// Appends without a position. Unlike the indexed add, link(XBRLFact) does not set the
		// fact's parent. The boolean array carries the runnable's outcome out, and it is false
		// when the fact was already indexed.
		getInstance().lock();
		try
		{
			final DTSContainer container = getContainer();
			final boolean[] result = new boolean[1];
			container.delayEvents(new Runnable()
			{
				@Override
				public void run()
				{
					if (link(fact))
					{
						fact.setParentFactsListLocal(XBRLInstanceRootNode.this);

						getFactsContainer().add(fact);
						result[0] = true;
					}
					else
						result[0] = false;
				}
			}, "FactAdd", "FactModified");
			return result[0];
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Routes a child to the matching add method by its type, and children of any other type are
	 * ignored. The checked inconsistency that addContext or addUnit can raise is rethrown as an
	 * unchecked RuntimeException.
	 */
	@Override
	public void addChild(XMLFragment child)
	{
		try
		{
			if (child instanceof XBRLContext)
				addContext((XBRLContext) child);
			else if (child instanceof XBRLUnit)
				addUnit((XBRLUnit) child);
			else if (child instanceof XBRLFact)
				add((XBRLFact) child);
			else if (child instanceof XBRLSchemaRef)
				addSchemaRef((XBRLSchemaRef) child);
			else if (child instanceof XBRLLinkbaseRef)
				addLinkbaseRef((XBRLLinkbaseRef) child);
			else if (child instanceof XBRLRoleRef)
				addRoleRef((XBRLRoleRef) child);
			else if (child instanceof XBRLArcroleRef)
				addArcroleRef((XBRLArcroleRef) child);
			else if (child instanceof FootnoteLinkbase)
				addFootnoteLinkbase((FootnoteLinkbase) child);
		}
		catch (XBRLInconsistentDTSException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void addArcroleRef(XBRLArcroleRef child)
	{
		link(child);
	}

	public void addRoleRef(XBRLRoleRef child)
	{
		link(child);
	}

	public void removeArcroleRef(XBRLArcroleRef child)
	{
		unlink(child);
	}

	public void removeLinkbaseRef(XBRLLinkbaseRef child)
	{
		unlink(child);
	}

	/**
	 * Reverse of addFootnoteLinkbase: the link leaves the DTS, the extended link index and the
	 * footnotes container.
	 */
	public void removeFootnoteLinkbase(FootnoteLinkbase child)
	{
		DTSContainer container = getContainer();
		container.delDocumentFromDTS(child);
		removeExtendedLink(child);
		unlink(child);
	}

	public void removeRoleRef(XBRLRoleRef child)
	{
		unlink(child);
	}

	public void removeSchemaRef(XBRLSchemaRef child)
	{
		unlink(child);
	}

	/**
	 * The referenced linkbase is added to the DTS first, unless an existing reference already
	 * reaches it, and only then is the reference itself indexed.
	 */
	public void addLinkbaseRef(XBRLLinkbaseRef child)
	{
		XMLDocumentURI docResolved = child.getHRefDocumentResolved();
		if (docResolved instanceof XBRLLinkbase)
			addXBRLDocumentIfNotInDTS((XBRLLinkbase) docResolved, null);
		link(child);
	}

	/**
	 * The link is indexed before it is registered as an extended link and added to the DTS.
	 */
	public void addFootnoteLinkbase(FootnoteLinkbase child)
	{
		link(child);

		addExtendedLink(child);
		DTSContainer container = getContainer();
		container.addDocumentToDTS(child);
	}

	/**
	 * As for linkbaseRefs, the taxonomy joins the DTS first, unless an existing reference already
	 * reaches it, and the schemaRef is indexed after that.
	 */
	public void addSchemaRef(XBRLSchemaRef child)
	{
		XMLDocumentURI docResolved = child.getHRefDocumentResolved();
		if (docResolved instanceof XBRLTaxonomy)
			addXBRLDocumentIfNotInDTS((XBRLTaxonomy) docResolved, null);
		link(child);
	}

	public boolean addContext(final XBRLContext context) throws XBRLInconsistentDTSException
	{
		// Registers a context under the lock and returns true only when no equal context was
		// registered before; equal contexts share one entry and add their ids to its set.
		final XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			String contextId = null;
			// A context without an id gets a generated one; otherwise getOrGenerateId returns the
			// id it already has.
			if (context.getId() == null)
			{
				contextId = instance.generateId();
				context.setId(contextId);
			}
			else
				contextId = context.getOrGenerateId();

			// The context is rejected with code 8 when the document's id table maps its id to a
			// different element.
			Map<?, ?> mapIds = XBRLDocument.getOrCreateTableId(getPhysicalRoot());
			if (mapIds.containsKey(contextId) && mapIds.get(contextId) != context)
				throw new XBRLInconsistentDTSException(8, null,
						new Object[] { context.getFriendlyName(), getFriendlyName() });

			// The map and the instance id-change listener are set up on the first registration
			// only.
			if (limboContexts == null)
			{
				limboContexts = new LinkedHashMap<XBRLContext, LinkedHashSet<String>>();
				instance.registerChangeIdListener(this);
			}
			LinkedHashSet<String> set = limboContexts.get(context);
			boolean bNewElement = null == set;
			if (bNewElement)
			{
				set = new LinkedHashSet<String>();
				limboContexts.put(context, set);
				// A new distinct context is watched for hash resets, so that its map entry can be
				// moved when its content changes.
				registerChangeCachedHashEventLimboContext(context);

				// A detached context has no parent, so its physical root is used instead. When
				// that is a DocumentInfo, id renames in that tree are tracked until link moves the
				// context into this node and drops the listener.
				NodeImpl parent = context.getParent();
				if (parent == null)
					parent = context.getPhysicalRoot();

				if (parent instanceof DocumentInfo)
				{
					DocumentInfo docInfo = (DocumentInfo) parent;
					getContainer().addChangeIdListener(docInfo, new PropertyChangeListener()
					{

						@Override
						public void propertyChange(PropertyChangeEvent event)
						{
							// Renames an id within the set of the renamed context. When the old id
							// is the first one, the set is rebuilt so the new id stays first: {c1,
							// c2, c3} with c1 renamed to c9 becomes {c9, c2, c3} rather than {c2,
							// c3, c9}, since the first id names the copy that getContextCompatible
							// returns. Any other id is removed and the new id is appended.
							LinkedHashSet<String> set = limboContexts.get(event.getSource());
							if (set != null && !set.isEmpty())
							{
								Iterator<String> iterElementUseIds = set.iterator();
								String firstUseId = iterElementUseIds.next();
								String oldValue = event.getOldValue().toString();
								if (firstUseId.equals(oldValue))
								{
									// ids needed to be kept after the renamed first one
									LinkedList<String> listNeededIds = new LinkedList<String>();
									while (iterElementUseIds.hasNext())
										listNeededIds.add(iterElementUseIds.next());
									set.clear();
									set.add(event.getNewValue().toString());
									set.addAll(listNeededIds);
								}
								else if (set.contains(oldValue))
								{
									set.remove(oldValue);
									set.add(event.getNewValue().toString());
								}

							}

						}

					});
				}
			}
			// The id is added even when the entry already existed, so each equal occurrence is
			// recorded; adding an id that is already present changes nothing.
			set.add(context.getId());
			return bNewElement;
		}
		catch (XBRLDuplicateException e)
		{
			// A duplicate id raised while the id is being set becomes the same inconsistency, code
			// 8.
			throw new XBRLInconsistentDTSException(8, e,
					new Object[] { context.getFriendlyName(), getFriendlyName() });
		}
		finally
		{
			instance.release();
		}
	}

	/**
	 * The 'cachedHash-reset' event takes a context's entry out of limboContexts while its old hash
	 * still finds it, and 'cachedHash-ready' puts it back under the new hash.
	 */
	private void registerChangeCachedHashEventLimboContext(XBRLContext context)
	{
		context.addPropertyChangeListener("cachedHash-reset", onCachedHashResetLimboContext);
		context.addPropertyChangeListener("cachedHash-ready", onCachedHashReadyLimboContext);
	}

	private void unregisterChangeCachedHashEventLimboContext(XBRLContext context)
	{
		// Must remove the same listener objects that were added, or a cleared context would keep
		// calling back into this node's maps.
		context.removePropertyChangeListener("cachedHash-reset", onCachedHashResetLimboContext);
		context.removePropertyChangeListener("cachedHash-ready", onCachedHashReadyLimboContext);
	}

	private void registerChangeCachedHashEventLimboUnit(XBRLUnit unit)
	{
		// Same pairing of reset and ready events as for contexts, over limboUnits.
		unit.addPropertyChangeListener("cachedHash-reset", onCachedHashResetLimboUnit);
		unit.addPropertyChangeListener("cachedHash-ready", onCachedHashReadyLimboUnit);
	}

	private void unregisterChangeCachedHashEventLimboUnit(XBRLUnit unit)
	{
		unit.removePropertyChangeListener("cachedHash-reset", onCachedHashResetLimboUnit);
		unit.removePropertyChangeListener("cachedHash-ready", onCachedHashReadyLimboUnit);
	}

	/**
	 * Verifies if fact context link needs update
	 */
	private void checkFactContextRef(final XBRLFactItem fact)
	{
		// Makes the fact point to the registered copy of its context, registering the context when
		// needed; an item without a context is left alone.
		XBRLContext context = fact.getContext();
		if (null == context)
			return;
		// The context needs an id before the lookup, because a registered match is resolved
		// through the first id of its entry.
		context.getOrGenerateId();

		// The lookup returns the context itself when no equal one is registered, the registered
		// copy when one is, and null when the first id cannot be resolved.
		XBRLContext compatibleExisting = getContextCompatible(context);
		if (compatibleExisting != null)
		{
			// The same object was found, so it is only linked and set on the fact again.
			if (compatibleExisting == context)
			{
				// No need to remap keep as is
				link(context);
				fact.setContext(context);
			}
			else if (compatibleExisting.equals(context))
			{
				// Remap to compatible context no need to add it
				fact.setContext(compatibleExisting);
				link(compatibleExisting);
			}
			else
			{
				// The lookup found a context that is not equal to this one. The context gets a
				// fresh id until addContext accepts it, and is then linked under its own entry.
				boolean bError;
				do
				{
					bError = false;

					String uniqueID = generateId();

					try
					{
						context.setId(uniqueID);
						addContext(context);
					}
					catch (XBRLInconsistentDTSException e)
					{
						bError = true;
					}

				} while (bError);
				// Remap to new context since we have no compatible one
				link(context);
				fact.setContext(context);
			}
		}
		else
		// Add the context
		{
			// Nothing was found, so addContext is retried. After each failure, ids are generated
			// until setId accepts one, and then the registration is tried again.
			boolean bError;
			do
			{
				bError = false;
				try
				{
					addContext(context);
				}
				catch (XBRLInconsistentDTSException e)
				{
					// The id is already used by another element, pick a new one and retry
					bError = true;
					boolean bIdError;
					do
					{
						bIdError = false;

						String uniqueID = generateId();

						try
						{
							context.setId(uniqueID);
						}
						catch (XBRLInconsistentDTSException e1)
						{
							bIdError = true;
						}

					} while (bIdError);
				}
			} while (bError);
			// Remap to new context since we have no compatible one
			link(context);
			fact.setContext(context);
		}

	}

	/**
	 * Indexes a context once. When it still sits directly under a DocumentInfo, the id-change
	 * listener that addContext registered for that document is removed before the context is added
	 * to this node's index.
	 */
	private void link(XBRLContext context)
	{
		if (!contextsContent.childExists(context))
		{
			NodeImpl parent = context.getParent();
			if (parent instanceof DocumentInfo)
			{
				DocumentInfo docInfo = (DocumentInfo) parent;
				DTSContainer container = getContainer();
				container.removeChangeIdListener(docInfo);
			}
			contextsContent.add(context);
		}
	}

	/**
	 * Indexes a schemaRef once and makes its resolved document a child of the instance.
	 */
	private void link(XBRLSchemaRef child)
	{
		if (!schemaRefContent.childExists(child))
		{
			schemaRefContent.add(child);
			XBRLInstance instance = getInstance();
			instance.addChild(child.getHRefDocumentResolved());
		}
	}

	/**
	 * Same handling as for contexts: the document's id-change listener is dropped and the unit is
	 * indexed once.
	 */
	private void link(XBRLUnit unit)
	{
		if (!unitsContent.childExists(unit))
		{
			NodeImpl parent = unit.getParent();
			if (parent instanceof DocumentInfo)
			{
				DocumentInfo docInfo = (DocumentInfo) parent;
				DTSContainer container = getContainer();
				container.removeChangeIdListener(docInfo);
			}
			unitsContent.add(unit);
		}
	}

	/**
	 * Indexes a linkbaseRef once and makes its resolved document a child of the instance.
	 */
	private void link(XBRLLinkbaseRef child)
	{
		if (!linkbaseRefContent.childExists(child))
		{
			linkbaseRefContent.add(child);
			XBRLInstance instance = getInstance();
			instance.addChild(child.getHRefDocumentResolved());
		}
	}

	/**
	 * A roleRef whose roleURI has already been seen fails with XBRLRuntimeException before
	 * anything is indexed. A null roleURI skips the check.
	 */
	private void link(XBRLRoleRef child)
	{
		if (!roleRefContent.childExists(child))
		{
			try
			{
				validateDuplicateRole(child.getAttributeValue(XBRLRoleRef.roleURI));
			}
			catch (XBRLValidationException e)
			{
				throw new XBRLRuntimeException("Duplicate role uri", e);
			}
			roleRefContent.add(child);
			XBRLInstance instance = getInstance();
			instance.addChild(child.getHRefDocumentResolved());
		}
	}

	/**
	 * Dispatches to the type-specific unlink overload; fragments of other types are ignored.
	 */
	private void unlink(XMLFragment child)
	{
		if (child instanceof XBRLFact)
			unlink((XBRLFact) child);
		else if (child instanceof XBRLContext)
			unlink((XBRLContext) child);
		else if (child instanceof XBRLUnit)
			unlink((XBRLUnit) child);
		else if (child instanceof XBRLArcroleRef)
			unlink((XBRLArcroleRef) child);
		else if (child instanceof XBRLRoleRef)
			unlink((XBRLRoleRef) child);
		else if (child instanceof XBRLSchemaRef)
			unlink((XBRLSchemaRef) child);
		else if (child instanceof XBRLLinkbaseRef)
			unlink((XBRLLinkbaseRef) child);
		else if (child instanceof XBRLExtendedLink)
			unlink((XBRLExtendedLink) child);
	}

	private void unlink(XBRLExtendedLink child)
	{
		this.footnotesContent.remove(child);
	}

	private void unlink(XBRLContext context)
	{
		this.contextsContent.remove(context);
	}

	private void unlink(XBRLUnit unit)
	{
		this.unitsContent.remove(unit);
	}

	/**
	 * The document is removed from the instance's children only when the reference was actually
	 * indexed here.
	 */
	private void unlink(XBRLArcroleRef child)
	{
		if (arcroleRefContent.remove(child))
		{
			XBRLInstance instance = getInstance();
			instance.delChild(child.getHRefDocumentResolved());
		}
	}

	/**
	 * Only the facts index is changed; the XBRLFactsContainer keeps the fact.
	 */
	private boolean unlink(XBRLFact child)
	{
		return factsContent.remove(child);
	}

	/**
	 * Returns true when at least one of the facts was removed from the index.
	 */
	private boolean unlink(Set<XBRLFact> children)
	{
		boolean bReuslt = false;
		for (XBRLFact item : children)
			bReuslt |= factsContent.remove(item);
		return bReuslt;
	}

	private void unlink(XBRLLinkbaseRef child)
	{
		if (linkbaseRefContent.remove(child))
		{
			XBRLInstance instance = getInstance();
			instance.delChild(child.getHRefDocumentResolved());
		}
	}

	private void unlink(XBRLRoleRef child)
	{
		if (roleRefContent.remove(child))
		{
			XBRLInstance instance = getInstance();
			instance.delChild(child.getHRefDocumentResolved());
		}
	}

	private void unlink(XBRLSchemaRef child)
	{
		if (schemaRefContent.remove(child))
		{
			XBRLInstance instance = getInstance();
			instance.delChild(child.getHRefDocumentResolved());
		}
	}

	/**
	 * Dispatches by runtime type to the private link overloads; fragments of other types are
	 * ignored.
	 */
	void link(XMLFragment child)
	{
		if (child instanceof XBRLFact)
			link((XBRLFact) child);
		else if (child instanceof XBRLContext)
			link((XBRLContext) child);
		else if (child instanceof XBRLUnit)
			link((XBRLUnit) child);
		else if (child instanceof XBRLArcroleRef)
			link((XBRLArcroleRef) child);
		else if (child instanceof XBRLRoleRef)
			link((XBRLRoleRef) child);
		else if (child instanceof XBRLSchemaRef)
			link((XBRLSchemaRef) child);
		else if (child instanceof XBRLLinkbaseRef)
			link((XBRLLinkbaseRef) child);
		else if (child instanceof XBRLExtendedLink)
			link((XBRLExtendedLink) child);
	}

	/**
	 * Arcrole URIs are checked for duplicates the same way as role URIs before the reference is
	 * indexed and its document added to the instance.
	 */
	private void link(XBRLArcroleRef child)
	{
		if (!arcroleRefContent.childExists(child))
		{
			try
			{
				validateDuplicateArcrole(child.getAttributeValue(XBRLArcroleRef.arcroleURI));
			}
			catch (XBRLValidationException e)
			{
				throw new XBRLRuntimeException("Duplicate arcrole uri", e);
			}

			arcroleRefContent.add(child);
			XBRLInstance instance = getInstance();
			instance.addChild(child.getHRefDocumentResolved());
		}
	}

	public Iterator<XBRLRoleRef> getRoleRefs()
	{
		return roleRefContent.getIterator();
	}

	public Iterator<XBRLSchemaRef> getSchemaRefs()
	{
		return schemaRefContent.getIterator();
	}

	public Iterator<XBRLLinkbaseRef> getLinkbaseRefs()
	{
		return linkbaseRefContent.getIterator();
	}

	public Iterator<XBRLArcroleRef> getArcroleRefs()
	{
		return arcroleRefContent.getIterator();
	}

	/**
	 * Returns false for a fact that is already indexed; add passes that false on and leaves the
	 * facts container untouched.
	 */
	private boolean link(XBRLFact child)
	{
		if (!factsContent.childExists(child))
		{
			factsContent.add(child);
			return true;
		}
		return false;

	}

	/**
	 * Inserts at the given position in the facts index and makes this node the fact's parent.
	 */
	private boolean link(XBRLFact child, int index)
	{
		if (!factsContent.childExists(child))
		{
			factsContent.add(child, index);
			child.setParent(this);
			return true;
		}
		return false;
	}

	private void link(XBRLExtendedLink child)
	{
		if (!footnotesContent.childExists(child))
			footnotesContent.add(child);
	}

	/**
	 * Add the taxonomy document if isn't already added to the rootNode and verify the fact context and unit if any
	 * 
	 * @param fact
	 * @throws XBRLInconsistentDTSException
	 */
	protected void checkFactTaxonomyContentAndUnit(XBRLFact fact) throws XBRLInconsistentDTSException
	{
		// Makes sure the fact's taxonomy is in the DTS, then remaps the context of an item and the
		// unit of a numeric item to their registered copies.
		XBRLTaxonomy docParent = fact.getTaxonomy();
		addXBRLDocumentIfNotInDTS(docParent, null);
		if (fact instanceof XBRLFactItem)
		{
			XBRLFactItem factItem = (XBRLFactItem) fact;
			checkFactContextRef(factItem);
			if (fact instanceof XBRLFactNumeric)
			{
				XBRLFactNumeric factNumeric = (XBRLFactNumeric) fact;
				checkFactUnitRef(factNumeric);
			}
		}
	}

	/**
	 * Apply changes to unit but only if no other compatible unit is already registered Otherwise map to existing
	 * unit...
	 * 
	 * @param fact
	 */
	private void checkFactUnitRef(final XBRLFactNumeric fact)
	{
		// get fact unit if not already remapped
		XBRLUnit unit = fact.getUnit();
		// Follows checkFactContextRef: the same object is kept, an equal registered unit replaces
		// the fact's own unit, an unequal result gives the unit fresh ids until addUnit accepts
		// one, and no result means the unit is added with id retries. A fact without a unit is
		// left alone.
		if (unit == null)
			return;
		unit.getOrGenerateId(); // required to index the unit
		final XBRLUnit newUnit = getUnitCompatible(unit);
		// Use the compatible unit if one is registered
		if (newUnit != null)
		{
			if (newUnit == unit)
			{
				link(unit);
				fact.setUnit(unit);
			}

			else if (newUnit.equals(unit))
			{
				link(newUnit);
				// Remap to compatible unit no need to add it
				fact.setUnit(newUnit);
			}

			else
			{
				// The lookup found a unit that is not equal to this one, so the fact keeps its own
				// unit under a fresh id.
				boolean bError;
				do
				{
					bError = false;

					String uniqueID = generateId();

					try
					{
						unit.setId(uniqueID);
						addUnit(unit);
					}
					catch (XBRLInconsistentDTSException e)
					{
						bError = true;
					}

				} while (bError);
				link(unit);
				fact.setUnit(unit);
			}
		}
		else
		// Add the unit to this container directly
		{
			boolean bError;
			do
			{
				bError = false;
				try
				{
					addUnit(unit);
				}
				catch (XBRLInconsistentDTSException e)
				{
					// The id is already used by another element, pick a new one and retry
					bError = true;
					boolean bIdError;
					do
					{
						bIdError = false;
						String uniqueID = generateId();

						try
						{
							unit.setId(uniqueID);
						}
						catch (XBRLInconsistentDTSException e1)
						{
							bIdError = true;
						}

					} while (bIdError);
				}
			} while (bError);
			link(unit);
			fact.setUnit(unit);
		}
	}

	/**
	 * Add a new unit to the current instance document and register the id under its equal unit
	 * 
	 * @param unit
	 * @return true if no equal unit was registered before
	 * @throws XBRLInconsistentDTSException
	 */
	public boolean addUnit(final XBRLUnit unit) throws XBRLInconsistentDTSException
	{
		// Same registration as addContext, but over limboUnits; a duplicate id raised while the id
		// is being set is reported with code 12 instead of 8.
		final XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			String unitId = null;
			if (unit.getId() == null)
			{
				unitId = instance.generateId();
				unit.setId(unitId);
			}
			else
				unitId = unit.getOrGenerateId();

			Map<?, ?> mapIds = XBRLDocument.getOrCreateTableId(getPhysicalRoot());
			if (mapIds.containsKey(unitId) && mapIds.get(unitId) != unit)
				throw new XBRLInconsistentDTSException(8, null,
						new Object[] { unit.getFriendlyName(), getFriendlyName() });

			if (limboUnits == null)
			{
				limboUnits = new LinkedHashMap<XBRLUnit, LinkedHashSet<String>>();
				instance.registerChangeIdListener(this);
			}
			// Computed before the block below creates the entry, so it is true only for the first
			// unit of an equal group.
			boolean bNewElement = null == limboUnits.get(unit);
			LinkedHashSet<String> set = limboUnits.get(unit);
			if (set == null)
			{
				set = new LinkedHashSet<String>();
				limboUnits.put(unit, set);
				registerChangeCachedHashEventLimboUnit(unit);

				// As in addContext, id renames are tracked for a detached unit whose tree root is
				// a DocumentInfo, until link moves the unit here.
				NodeImpl parent = unit.getParent();
				if (parent == null)
					parent = unit.getPhysicalRoot();
				if (parent instanceof DocumentInfo)
				{
					DocumentInfo docInfo = (DocumentInfo) parent;
					getContainer().addChangeIdListener(docInfo, new PropertyChangeListener()
					{

						@Override
						public void propertyChange(PropertyChangeEvent event)
						{
							// Keeps a renamed first id in first place, as the context listener
							// does: {u1, u2} with u1 renamed to u5 becomes {u5, u2}.
							LinkedHashSet<String> set = limboUnits.get(event.getSource());
							if (set != null && !set.isEmpty())
							{
								Iterator<String> iterElementUseIds = set.iterator();
								String firstUseId = iterElementUseIds.next();
								String oldValue = event.getOldValue().toString();
								if (firstUseId.equals(oldValue))
								{
									// ids needed to be kept after the renamed first one
									LinkedList<String> listNeededIds = new LinkedList<String>();
									while (iterElementUseIds.hasNext())
										listNeededIds.add(iterElementUseIds.next());
									set.clear();
									set.add(event.getNewValue().toString());
									set.addAll(listNeededIds);
								}
								else if (set.contains(oldValue))
								{
									set.remove(oldValue);
									set.add(event.getNewValue().toString());
								}
							}
						}

					});
				}
			}
			// Each occurrence id is recorded, also for an entry that already existed.
			set.add(unit.getId());
			return bNewElement;
		}
		catch (XBRLDuplicateException e)
		{
			throw new XBRLInconsistentDTSException(12, e,
					new Object[] { unit.getFriendlyName(), getFriendlyName() });
		}
		finally
		{
			instance.release();
		}
	}

	/**
	 * Adds the reference that fits. With no role or arcrole type, a schemaRef is added for a
	 * taxonomy, and other document types are ignored. A linkbase gets a linkbaseRef, whose role is
	 * the given role type's URI when one is given. Otherwise an arcroleRef or roleRef is added for
	 * the type. Nothing is added when searchDoc finds a matching reference. A null document gives
	 * no type and adds nothing unless a role or arcrole type is given.
	 */
	public void addXBRLDocument(XBRLDocument doc, XBRLRoleAndArcroleTypes raType)
	{
		// docType is null for a null document, and then only the role and arcrole branches can add
		// anything.
		DTSDocumentReference.ReferenceType docType = doc == null ? null
				: DTSDocumentReference.ReferenceType.parseDocumentType(doc.getDTSDocumentType());

		// A linkbase takes this branch even when a role type is given; the type's URI then becomes
		// the role attribute of the new linkbaseRef.
		if (raType == null || docType == DTSDocumentReference.ReferenceType.LINKBASEREF)
		{
			if (docType == DTSDocumentReference.ReferenceType.SCHEMAREF)
			{
				if (!searchDoc(DTSDocumentReference.ReferenceType.SCHEMAREF, doc == null ? null : doc
						.getDocumentURI(), raType))
				{
					XBRLSchemaRef schemaRef = new XBRLSchemaRef(getContainer(), (XBRLTaxonomy) doc);
					link(schemaRef);
				}
			}
			else if (docType == DTSDocumentReference.ReferenceType.LINKBASEREF)
			{
				// The lookup for a linkbase compares the URI only, with no role or arcrole type.
				if (!searchDoc(DTSDocumentReference.ReferenceType.LINKBASEREF, doc.getDocumentURI(), null))
				{
					XBRLLinkbaseRef linkbase = new XBRLLinkbaseRef(getContainer(), (XBRLLinkbase) doc);
					if (raType != null)
						linkbase.addAttribute(XLinkElement.role, raType.getRoleAndArcroleURI());
					link(linkbase);
				}
			}
		}
		else if (raType instanceof XBRLArcroleType)
		{
			// Role and arcrole refs are built from the type alone; the document URI is used only
			// for the lookup in searchDoc.
			if (!searchDoc(DTSDocumentReference.ReferenceType.ARCROLEREF, doc == null ? null
					: doc.getDocumentURI(), raType))
			{
				XBRLArcroleRef arcrole = new XBRLArcroleRef(getContainer(), (XBRLArcroleType) raType);
				link(arcrole);
			}
		}
		else if (raType instanceof XBRLRoleType)
		{
			if (!searchDoc(DTSDocumentReference.ReferenceType.ROLEREF, doc == null ? null
					: doc.getDocumentURI(), raType))
			{
				XBRLRoleRef roleref = new XBRLRoleRef(getContainer(), (XBRLRoleType) raType);
				link(roleref);
			}
		}

	}

	/**
	 * Makes two passes over the leading reference children. The first stops at the first reference
	 * of another type, and deletes the first reference of the wanted type whose href is empty. The
	 * second looks for a reference of the same type whose URI without a fragment equals docURI,
	 * whose role or arcrole type is the same object as raType, and whose fragment is absent or
	 * equals raType's id.
	 */
	private boolean searchDoc(DTSDocumentReference.ReferenceType docType, URI docURI, XBRLRoleAndArcroleTypes raType)
	{
		ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(this);
		XBRLSimpleLink linkEmptyRef = null;
		while (iter.hasNext())
		{
			ClsURIAndDocType curr = iter.next();
			if (curr.getType() != docType)
				break;
			// Remove empty usage references
			if (curr.getDocURI().toString().isEmpty())
			{
				// getLinkNode returns the node whose entry the last call to next produced.
				linkEmptyRef = iter.getLinkNode();
				break;
			}
		}
		if (linkEmptyRef != null)
			linkEmptyRef.delete();

		boolean ret = false;
		iter = new ClsURIAndDocTypeIterator(this);
		// Example: for a schemaRef to tax.xsd, a docURI of tax.xsd and a null raType, the entry's
		// type is also null and its URI has no fragment, so the search returns true.
		while (!ret && iter.hasNext())
		{
			ClsURIAndDocType chkDoc = iter.next();
			if (chkDoc.getType() == docType)
			{
				URI chkURI = chkDoc.getDocURI();
				if (URITools.removeFragment(chkURI).equals(docURI))
				{
					if (chkDoc.getRoleOrArcrole() == raType)
					{
						String fragmentId = chkURI.getFragment();
						if (fragmentId == null || (fragmentId != null && fragmentId.equals(raType.getId())))
						{
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Adds a reference only when none of the existing ones already reaches the document. The
	 * search runs only when the node has a schemaRef child; without one, addXBRLDocument is called
	 * straight away.
	 */
	public void addXBRLDocumentIfNotInDTS(XBRLDocument doc, XBRLRoleAndArcroleTypes raType)
	{

		boolean bResult = false;

		if (getElement(XBRLSchemaRef.standardSchemaRefQName) != null)
		{
			ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(this);
			while (iter.hasNext())
			{

				ClsURIAndDocType chkDoc = iter.next();
				DTSContainer c = getContainer();
				// Each reference is resolved through the container cache. A cached document that
				// is the target itself, or whose DTS contains the target's URI, counts as already
				// present; references missing from the cache are skipped.
				XMLDocumentURI docURI = c.cacheGet(chkDoc.getURI());
				if (docURI == doc)
				{
					bResult = true;
					break;
				}
				if (docURI != null)
				{
					if (docURI.isInDTS(doc.getDocumentURI()))
					{
						bResult = true;
						break;
					}
				}

			}
		}

		if (bResult == false)
			addXBRLDocument(doc, raType);
	}

	@Override
	public void clear() throws Throwable
	{
		// The teardown runs under the instance lock, and super.clear runs only after the lock has
		// been released.
		getInstance().lock();
		try
		{
			if (factsContainer != null)
			{
				// An error while the facts container is cleared is ignored, so the rest of the
				// teardown still runs.
				try
				{
					factsContainer.clear();
				}
				catch (Exception e)
				{
					XMLTools.noopExceptionIgnored(e);
				}
				factsContainer = null;
			}
			if (limboContexts != null)
			{
				XBRLContext[] aContexts = new XBRLContext[limboContexts.size()];
				XBRLContext[] contexts = limboContexts.keySet().toArray(aContexts);
				// Each registered context loses its hash listeners before it is cleared and the
				// map is dropped; a later read rebuilds the map lazily through readContexts.
				for (XBRLContext context : contexts)
				{
					unregisterChangeCachedHashEventLimboContext(context);
					context.clear();
				}
				limboContexts.clear();
				limboContexts = null;
			}
			if (limboUnits != null)
			{
				XBRLUnit[] aUnits = new XBRLUnit[limboUnits.size()];
				XBRLUnit[] units = limboUnits.keySet().toArray(aUnits);
				// Units get the same treatment as contexts, and limboUnits is rebuilt lazily
				// through readUnits.
				for (XBRLUnit unit : units)
				{
					unregisterChangeCachedHashEventLimboUnit(unit);
					unit.clear();
				}
				limboUnits.clear();
				limboUnits = null;
			}
			if (hsArcroles != null)
			{
				hsArcroles.clear();
				hsArcroles = null;
			}

			if (hsRoles != null)
			{
				hsRoles.clear();
				hsRoles = null;
			}

			// The containers are destroyed, and the 'FactModified' listener comes off the
			// container last.
			destroyContainers();
			unregisterListeners();
		}
		finally
		{
			getInstance().release(); // release order is important
			super.clear();
		}
	}

	public void clearDTSReferences()
	{
		// Removes the reference children and clears their indexes, marks the node modified when
		// any node was removed, and then clears the facts under the lock.
		boolean bModel = removeSchemaLinkbaseRefs();

		if (bModel)
		{
			setModified(true);
		}
		getInstance().lock();
		try
		{
			if (factsContainer != null)
				factsContainer.clearFacts();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public XBRLInstanceRootNode clone()
	{
		// Both clones go through copy constructors that build new, empty containers.
		return new XBRLInstanceRootNode(this);
	}

	@Override
	public XBRLInstanceRootNode clone(DTSContainer c)
	{
		return new XBRLInstanceRootNode(c, this);
	}

	/**
	 * Walks the facts and recurses into tuples, so that equal contexts and units share one object.
	 * The first one met is kept in the map, and later equal ones on other facts are replaced by
	 * it: facts A and B with equal contexts x and y give the map {x to x}, and B is switched to x.
	 * Fact ids that no relationship uses are removed.
	 */
	private void collectContent(final Iterator<XBRLFact> iter, final Map<XBRLContext, XBRLContext> mapContexts,
			final Map<XBRLUnit, XBRLUnit> mapUnits) throws XBRLValidationException
	{
		while (iter.hasNext())
		{
			XBRLFact c = iter.next();

			if (c instanceof XBRLFactItem)
			{
				XBRLContext context = ((XBRLFactItem) c).getContext();
				// A dead context skips the rest of this fact, including its unit, its tuple
				// content and the id cleanup.
				if (context.isDead())
					continue;
				context.getOrGenerateId();
				XBRLContext myContext = mapContexts.get(context);
				if (myContext != null)
					((XBRLFactItem) c).setContext(myContext);
				else
					mapContexts.put(context, context);
			}
			if (c instanceof XBRLFactNumeric)
			{
				XBRLUnit unit = ((XBRLFactNumeric) c).getUnit();
				if (unit.isDead())
					continue;
				unit.getOrGenerateId();
				XBRLUnit myUnit = mapUnits.get(unit);
				if (myUnit != null)
					((XBRLFactNumeric) c).setUnit(myUnit);
				else
					mapUnits.put(unit, unit);
			}
			if (c instanceof XBRLFactTuple)
				collectContent(((XBRLFactTuple) c).iterator(), mapContexts, mapUnits);
			// The id is cleared when the fact has neither from nor to relationships; a failure to
			// clear it is ignored.
			if (c.getId() != null && c.getNumberOfFromRelationships() + c.getNumberOfToRelationships() == 0)
			{
				// Remove ids not used by any relationship
				try
				{
					c.setId(null);
				}
				catch (XBRLInconsistentDTSException e)
				{
					// ignored
				}
			}
		}
	}

	/**
	 * Remove context from document.
	 * 
	 * Will remove all the use in the document
	 * 
	 * @param origContext
	 * @return true if the context was registered
	 */
	public boolean removeContext(final XBRLContext origContext)
	{
		// A context without an id returns false at once, with nothing removed.
		if (origContext.getId() == null)
			return false;
		getInstance().lock();
		try
		{
			// Facts are removed only when the facts container exists. Each id recorded for the
			// equal entry is searched for across the facts and nested tuples, and matching items
			// are unlinked and taken out of the container.
			if (factsContainer != null && limboContexts != null)
			{
				LinkedHashSet<String> set = limboContexts.get(origContext);
				if (set != null)
				{
					for (String elementId : set)
					{
						removeContextUsage(iterator(), elementId);
					}
				}
			}
			// Each occurrence id is then freed in the instance for this context.
			if (limboContexts != null)
			{
				LinkedHashSet<String> set = limboContexts.get(origContext);
				if (set != null)
				{
					for (String elementId : set)
					{
						getInstance().removeIdOfElement(elementId, origContext);
					}
				}
			}
			boolean bResult = false;
			// The result is true only when an equal entry was registered, but the context is
			// unlinked from the index either way.
			if (limboContexts != null)
				bResult = limboContexts.remove(origContext) != null;
			if (bResult)
			{
				unregisterChangeCachedHashEventLimboContext(origContext);
			}

			unlink(origContext);

			return bResult;
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Remove unit from document.
	 * 
	 * Will remove all the use in the document
	 * 
	 * @param origUnit
	 * @return true if the unit was registered
	 */
	public boolean removeUnit(final XBRLUnit origUnit)
	{
		// Same steps as removeContext, over limboUnits and numeric facts.
		if (origUnit.getId() == null)
			return false;
		getInstance().lock();
		try
		{
			if (factsContainer != null && limboUnits != null)
			{
				LinkedHashSet<String> set = limboUnits.get(origUnit);
				if (set != null)
				{
					for (String elementId : set)
						removeUnitUsage(iterator(), elementId);
				}
			}
			if (limboUnits != null)
			{
				LinkedHashSet<String> set = limboUnits.get(origUnit);
				if (set != null)
				{
					for (String elementId : set)
						getInstance().removeIdOfElement(elementId, origUnit);
				}
			}

			boolean bResult = false;
			if (limboUnits != null)
				bResult = limboUnits.remove(origUnit) != null;
			if (bResult)
			{
				unregisterChangeCachedHashEventLimboUnit(origUnit);
			}
			unlink(origUnit);
			return bResult;
		}
		finally
		{
			getInstance().release();
		}
	}

	public void removeXBRLDocument(XBRLDocument doc)
	{
		// Unlinks the first reference whose resolved URI equals the document URI; the type built
		// into the compare object is not checked. For a taxonomy, the facts in its target
		// namespace are then removed, including those inside tuples.
		ClsURIAndDocType compare = new ClsURIAndDocType(doc.getDocumentURI(), DTSDocumentReference.ReferenceType
				.parseDocumentType(doc.getDTSDocumentType()), null, null);
		ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(this);
		while (iter.hasNext())
		{
			ClsURIAndDocType check = iter.next();
			if (compare.getDocURI().equals(check.getDocURI()))
			{
				unlink(iter.getLinkNode());
				break;
			}
		}
		if (doc instanceof XBRLTaxonomy)
		{
			XBRLTaxonomy tax = (XBRLTaxonomy) doc;
			getInstance().lock();
			try
			{
				removeFacts(getFactsContainer(), tax);
			}
			finally
			{
				getInstance().release();
			}
		}
	}

	/**
	 * Load the documents referenced by the DTS references and the extended links and continue the discovery in them
	 * 
	 * @throws LicenseVerificationException
	 * @throws XBRLValidationException
	 * @throws DTSDiscoveryException
	 */
	void discoverDTS(XBRLDTSDocument caller) throws DTSDiscoveryException, LicenseVerificationException, XBRLValidationException
	{
		// Follows the leading reference children in order. shouldStop is checked before each
		// reference and before each extended link, and a stop request returns early without an
		// error.
		ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(this);
		while (iter.hasNext())
		{
			if (getContainer().shouldStop())
				return;
			ClsURIAndDocType urlTypeNode = iter.next();

			// Each referenced document is created through XBRLDocument.createDocument and made a
			// child of the instance; a null result is skipped.
			XMLDocumentURI doc = XBRLDocument.createDocument(getContainer(), urlTypeNode.getDocURI(), null, true, getInstance());
			if (doc != null)
			{
				getInstance().addChild(doc);
				if (doc instanceof XBRLDocument)
				{
					// A schemaRef must resolve to a taxonomy, or discovery fails with code 6,
					// reporting the instance URI or an empty URI when the instance has none.
					if (!(doc instanceof XBRLTaxonomy) && urlTypeNode.type == DTSDocumentReference.ReferenceType.SCHEMAREF)
					{
						URI rootDocURI = getInstance().getDocumentURI();
						if(rootDocURI == null)
							rootDocURI = URI.create("");
						throw new DTSDiscoveryException(6, rootDocURI.toString(), urlTypeNode.getDocURI());
					}
					((XBRLDocument) doc).addParent(getInstance());
					if (doc instanceof XBRLTaxonomy)
					{
						XBRLTaxonomy tax = (XBRLTaxonomy) doc;
						getContainer().collectTopLevelSchemaUsage(getInstance().getDocumentURI(), tax.getTargetNamespace(), tax.getDocumentURI(), true);
					}
					// Referenced instances join the instance's children, but discovery does not
					// continue inside them.
					if (!(doc instanceof XBRLInstance))
						((XBRLDocument) doc).discoverDTS(caller);
				}
			}
		}
		// Discover extendedLinks
		Iterator<XBRLExtendedLink> extLinkIter = getExtendedLinks();
		// The footnote links are then asked to discover the documents they point to.
		while(extLinkIter.hasNext())
		{
			if (getContainer().shouldStop())
				return;
			XBRLExtendedLink extLink = extLinkIter.next();
			extLink.discoverDTS(caller);
		}
	}

	/**
	 * Rewrites the tree for output, under the instance lock. It snapshots the leading references,
	 * removes every reference child, and rebuilds schemaRefs and linkbaseRefs from the snapshot
	 * with their hrefs. It then merges equal contexts and units and points facts at the kept
	 * copies. Finally it adds the role and arcrole references the extended links need, and removes
	 * unused contexts, units and empty extended links.
	 */
	@Override
	public XBRLInstanceRootNode generateRootNode() throws XBRLSerializationException
	{
		super.generateNode();
		// Need to add SchemaRefs and replace the context and unit references

		LinkedList<XBRLSchemaRef> schemaRefList = new LinkedList<XBRLSchemaRef>();
		LinkedList<XBRLLinkbaseRef> linkbaseRefList = new LinkedList<XBRLLinkbaseRef>();

		LinkedList<ClsURIAndDocType> listTypes = new LinkedList<ClsURIAndDocType>();
		DTSContainer container = getContainer();

		getInstance().lock();
		try
		{
			// Collect DTS references
			ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(this);
			// The snapshot must be taken before removeSchemaLinkbaseRefs, which deletes the nodes
			// this iterator walks.
			while (iter.hasNext())
			{
				listTypes.add(iter.next());
			}
			// Remove all schema and linkbase refs
			removeSchemaLinkbaseRefs();
			// Add schemaRefs
			for (ClsURIAndDocType urlTypeNode : listTypes)
			{
				// Only schemaRef and linkbaseRef entries are rebuilt. For roleRef and arcroleRef
				// entries link stays null, and they come back only if the extended link pass below
				// adds them. Rebuilt linkbaseRefs get the standard linkbase arcrole and keep their
				// role.
				XBRLSimpleLink link = null;
				if (urlTypeNode.type == DTSDocumentReference.ReferenceType.SCHEMAREF)
				{
					link = XBRLSchemaRef.make(container);
					schemaRefList.add((XBRLSchemaRef) link);
				}
				else if (urlTypeNode.type == DTSDocumentReference.ReferenceType.LINKBASEREF)
				{
					link = XBRLLinkbaseRef.make(container);
					linkbaseRefList.add((XBRLLinkbaseRef) link);

					link.addAttribute(XLinkElement.arcrole, "http://www.w3.org/1999/xlink/properties/linkbase");

					if (urlTypeNode.roleOrArcroleURI != null)
						link.addAttribute(XLinkElement.role, urlTypeNode.roleOrArcroleURI);
				}
				if (link != null)
				{
					URI uri = urlTypeNode.getURI();
					try
					{
						// An href that cannot be set aborts the serialization.
						link.setHRef(uri.toString());
					}
					catch (XBRLValidationException e)
					{
						throw new XBRLSerializationException("Cannot add href", e);
					}
				}
			}

			for (XBRLSchemaRef schemaRef : schemaRefList)
			{
				link(schemaRef);
			}
			// Add linkbaseRefs
			for (XBRLLinkbaseRef linkbaseRef : linkbaseRefList)
			{
				link(linkbaseRef);
			}

			LinkedList<XBRLFact> listFacts = new LinkedList<XBRLFact>();

			// Replace context references
			Map<XBRLContext, XBRLContext> mapContexts = new HashMap<XBRLContext, XBRLContext>();
			Map<XBRLUnit, XBRLUnit> mapUnits = new HashMap<XBRLUnit, XBRLUnit>();

			try
			{
				// Once this walk has finished, the maps hold one object for each group of equal
				// live contexts or units used by facts.
				collectContent(iterator2(), mapContexts, mapUnits);
			}
			catch (XBRLValidationException e)
			{
				throw new XBRLSerializationException(
						"The instance would not be XBRL valid due to an XBRLValidationException", e);
			}
			// With no facts, or with optimizations off, every live registered context and unit is
			// kept as well, so unused ones still reach the output.
			if (size() == 0 || !enableOptimizations)
			{
				for (XBRLContext c : GeneralIterable.asIterator(getContexts()))
				{
					if (c.isDead())
						continue;
					if (!mapContexts.containsKey(c))
					{
						mapContexts.put(c, c);
					}
				}
				for (XBRLUnit u : GeneralIterable.asIterator(getUnits()))
				{
					if (u.isDead())
						continue;
					if (!mapUnits.containsKey(u))
					{
						mapUnits.put(u, u);
					}
				}
			}
			// So unlink everything except what was used above
			Set<XBRLContext> unlinkContexts = new HashSet<XBRLContext>();
			Set<XBRLUnit> unlinkUnits = new HashSet<XBRLUnit>();
			// Registered entries that are missing from the maps are unlinked after the facts have
			// been regenerated.
			if (limboContexts != null)
			{
				unlinkContexts.addAll(limboContexts.keySet());
				unlinkContexts.removeAll(mapContexts.keySet());
			}
			if (limboUnits != null)
			{
				unlinkUnits.addAll(limboUnits.keySet());
				unlinkUnits.removeAll(mapUnits.keySet());
			}
			// Now serialize all facts with the mapped context and unit
			for (Iterator<XBRLFact> iterator = iterator(); iterator.hasNext();)
			{
				// Blank items are left unchanged. Other items take the kept context and, when
				// numeric, the kept unit; each fact is then regenerated and collected for linking
				// back.
				XBRLFact c = iterator.next();
				if (c instanceof XBRLFactItem)
				{
					XBRLFactItem item = (XBRLFactItem) c;
					if (item.isBlank())
						continue;
					// Set context and unit mapping....
					item.setContext(mapContexts.get(item.getContext()));
					if (item instanceof XBRLFactNumeric)
					{
						XBRLFactNumeric num = (XBRLFactNumeric) item;
						num.setUnit(mapUnits.get(num.getUnit()));
					}
				}
				listFacts.add(c.generateNode());
			}

			try
			{
				// For each extended link, role and arcrole types that are neither static nor
				// virtual get a reference to their parent document through addXBRLDocument, and so
				// do the role types of resources at the 'to' end of a relationship.
				for (Iterator<XBRLExtendedLink> iterExtendedLink = getExtendedLinks(); iterExtendedLink.hasNext();)
				{
					XBRLExtendedLink extendedLink = iterExtendedLink.next();
					XBRLRoleType roleType = extendedLink.getRoleType();
					if (!roleType.isStatic() && !roleType.isVirtual())
					{
						addXBRLDocument(roleType.getParentDocument(), roleType);
					}
					Iterator<XBRLRelationship> iterRelationships = null;

					// A failure to read the relationships stops the serialization.
					try
					{
						iterRelationships = extendedLink.getRelationships();
					}
					catch (XBRLRuntimeException e)
					{
						throw new XBRLSerializationException("Cannot serialize relationships due to an XBRLRuntimeException", e);
					}
					while (iterRelationships.hasNext())
					{
						XBRLRelationship relationship = iterRelationships.next();
						// Add the linkbases for the arcroles
						XBRLArcroleType arcType = relationship.getArcroleType();
						if (!arcType.isStatic() && !arcType.isVirtual())
						{
							addXBRLDocument(arcType.getParentDocument(), arcType);
						}
						XMLFragment toChild = relationship.getTo();
						// Add also the "To" linkbase if it isnt from static document
						if (toChild instanceof XBRLResource)
						{
							roleType = ((XBRLResource) toChild).getRoleType();
							if (roleType != null && !roleType.isStatic() && !roleType.isVirtual())
							{
								addXBRLDocument(roleType.getParentDocument(), roleType);
							}
						}
					}
				}
			}
			catch (XBRLRuntimeException e)
			{
				throw new XBRLSerializationException("Cannot serialize instance due to XBRLValidationException errors",
						e);
			}

			// The regenerated facts are linked back, and facts that are already indexed are left
			// as they are.
			for (XBRLFact c : listFacts)
			{
				link(c);
			}
			for (XBRLContext co : unlinkContexts)
			{
				unlink(co);
			}
			for (XBRLUnit u : unlinkUnits)
			{
				unlink(u);
			}

			// Removes context and unit children that are not the kept object of their group,
			// including copies equal to a kept one.
			removeContextsAndUnitsNotIn(mapContexts, mapUnits);

			// Remove all extended links without relations
			for (Iterator<XBRLExtendedLink> iterExtendedLink = getExtendedLinks(); iterExtendedLink.hasNext();)
			{
				// Each extended link is regenerated and removed from this node when it is empty.
				XBRLExtendedLink extendedLink = iterExtendedLink.next().generateNode();
				if (extendedLink.isEmpty())
					XMLFragment.removeChildNode(this, extendedLink);
			}
		}
		finally
		{
			getInstance().release();
		}
		return this;
	}

	/**
	 * Remove the context and unit children that are not the mapped instance
	 * 
	 * @param mapContexts
	 * @param mapUnits
	 */
	private void removeContextsAndUnitsNotIn(Map<XBRLContext, XBRLContext> mapContexts,
			Map<XBRLUnit, XBRLUnit> mapUnits)
	{
		// An unmapped child gets null from the map, which differs from the child, so it is removed
		// as well. Nodes are collected first and removed after the walk, because the walk follows
		// sibling links.
		LinkedList<NodeImpl> listToRemove = new LinkedList<NodeImpl>();
		NodeImpl nodeChild = getFirstChild();
		while (nodeChild != null)
		{
			if (nodeChild instanceof XBRLContext)
			{
				XBRLContext current = (XBRLContext) nodeChild;
				XBRLContext resolved = mapContexts.get(current);
				if (resolved != current)
					listToRemove.add(nodeChild);
			}
			else if (nodeChild instanceof XBRLUnit)
			{
				XBRLUnit current = (XBRLUnit) nodeChild;
				XBRLUnit resolved = mapUnits.get(current);
				if (resolved != current)
					listToRemove.add(nodeChild);
			}
			nodeChild = nodeChild.getNextSibling();
		}
		for (NodeImpl removeNode : listToRemove)
		{
			XMLFragment.removeChildNode(this, removeNode);
		}
	}

	private boolean removeSchemaLinkbaseRefs()
	{
		// Removes reference children from the first child onwards and stops when the next sibling
		// is a fact, context, unit or extended link. All four reference indexes are then cleared.
		// Returns true when any node was removed.
		boolean bModel = false;
		// Cleanup schemaRefs
		LinkedList<NodeImpl> listToRemove = new LinkedList<NodeImpl>();
		NodeImpl nodeChild = getFirstChild();
		while (nodeChild != null)
		{
			if (nodeChild instanceof XBRLSchemaRef || nodeChild instanceof XBRLLinkbaseRef
					|| nodeChild instanceof XBRLRoleRef || nodeChild instanceof XBRLArcroleRef)
			{
				listToRemove.add(nodeChild);
				bModel = true;
			}
			nodeChild = nodeChild.getNextSibling();
			if (nodeChild instanceof XBRLFact || nodeChild instanceof XBRLContext || nodeChild instanceof XBRLUnit
					|| nodeChild instanceof XBRLExtendedLink)
				break;
		}
		for (NodeImpl removeNode : listToRemove)
			XMLFragment.removeChildNode(this, removeNode);

		schemaRefContent.clear();
		linkbaseRefContent.clear();
		roleRefContent.clear();
		arcroleRefContent.clear();

		return bModel;
	}

	@Override
	public XBRLFact get(int index)
	{
		// Positional access into the facts container, taken under the lock.
		getInstance().lock();
		try
		{
			return getFactsContainer().get(index);
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Returns the fact underlying the given node
	 * 
	 * @param xdmNode
	 * @return the fact or null if the node is not a fact
	 */
	@Deprecated
	public XBRLFact getFact(XdmNode xdmNode)
	{
		// Returns the underlying Saxon node only when it is itself a fact; no wrapping is
		// attempted.
		NodeInfo item = xdmNode.getUnderlyingNode();
		if (!(item instanceof XBRLFact))
		{
			return null;
		}
		return (XBRLFact) item;
	}

	/**
	 * Returns the registered copy of a context equal to the given one, resolved through the first
	 * id of its entry. The argument itself comes back when nothing equal is registered, and null
	 * when that id cannot be resolved. An entry {c1, c4} gives the element with id c1.
	 */
	public XBRLContext getContextCompatible(XBRLContext context)
	{
		getInstance().lock();
		try
		{
			if (limboContexts == null)
			{
				return context;
			}
			LinkedHashSet<String> listIds = limboContexts.get(context);
			if (listIds == null || listIds.isEmpty())
			{
				return context;
			}
			String firstOccurrenceId = listIds.iterator().next();
			try
			{
				return getInstance().getContextById(firstOccurrenceId);
			}
			catch (XBRLValidationException e)
			{
				// ignored
			}
			return null;
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * The lock covers only the creation of the iterator; the iteration itself runs after the lock
	 * has been released.
	 */
	public Iterator<XBRLContext> getContexts()
	{
		getInstance().lock();
		try
		{
			return getContextsUnsafe();
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Iterator of all contexts with the elements usage ids (dynamic)
	 * 
	 * @return
	 */
	private Iterator<XBRLContext> getContextsUnsafe()
	{
		// Contexts are read from the document on first use; readContexts leaves the map non-null
		// even when nothing is found, so the read happens once.
		if (limboContexts == null)
			try
			{
				readContexts();
			}
			catch (XBRLValidationException e1)
			{
				throw new XBRLRuntimeException("Unexpected XBRLValidation Exception", e1);
			}

		// Yields one context for each recorded id, in insertion order: the registered element for
		// its own id and a clone carrying each other id. An element with id c1 and ids {c1, c2}
		// yields the element, then a clone with id c2. Removal is not supported.
		return new Iterator<XBRLContext>()
		{

			@Override
			public boolean hasNext()
			{
				// hasNext loads the next entry when needed, and recurses past entries whose id set
				// is exhausted or empty.
				if (currentEntry == null && baseIter.hasNext())
					currentEntry = baseIter.next();
				if (currentEntry != null && currentIterIds == null)
				{
					currentIterIds = currentEntry.getValue().iterator();
					current = currentEntry.getKey();
				}
				if (currentIterIds == null)
				{
					current = null;
					currentEntry = null;
					return false;
				}
				if (currentIterIds.hasNext())
					return true;
				current = null;
				currentEntry = null;
				currentIterIds = null;
				return hasNext();
			}

			Iterator<Map.Entry<XBRLContext, LinkedHashSet<String>>> baseIter = limboContexts.entrySet().iterator();
			Map.Entry<XBRLContext, LinkedHashSet<String>> currentEntry = null;
			Iterator<String> currentIterIds = null;
			XBRLContext current = null;

			@Override
			public XBRLContext next()
			{
				// Past the last entry, next returns null rather than throwing
				// NoSuchElementException.
				if (current == null || currentIterIds == null || !currentIterIds.hasNext())
				{
					current = null;
					currentEntry = null;
					currentIterIds = null;
					if (hasNext())
						return next();
					return null;
				}
				String nextId = currentIterIds.next();
				if (current.getId().equals(nextId))
					return current;
				XBRLContext contextElementUse = current.clone();
				// A failing setId is ignored, and the clone is returned with whatever id it then
				// has.
				try
				{
					contextElementUse.setId(nextId);
				}
				catch (XBRLInconsistentDTSException e)
				{
					// ignored
				}
				return contextElementUse;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("Not on contexts iterator!");
			}

		};
	}

	/**
	 * The forEach methods hold the instance lock for the whole walk, unlike the getters that
	 * return iterators; the methods named Unsafe take no lock themselves.
	 */
	public void forEachContext(ForEachContext forEach)
	{
		getInstance().lock();
		try
		{
			forEachContextUnsafe(forEach);
		}
		finally
		{
			getInstance().release();
		}
	}

	public void forEachFact(ForEachFact forEach)
	{
		getInstance().lock();
		try
		{
			forEachFactUnsafe(forEach);
		}
		finally
		{
			getInstance().release();
		}
	}

	public void forEachUnit(ForEachUnit forEach)
	{
		getInstance().lock();
		try
		{
			forEachUnitUnsafe(forEach);
		}
		finally
		{
			getInstance().release();
		}
	}

	public void forEachContextUnsafe(ForEachContext forEach)
	{
		Iterator<XBRLContext> iter = getContextsUnsafe();
		while (iter.hasNext())
		{
			XBRLContext o = iter.next();
			forEach.withContext(o);
		}
	}

	public void forEachFactUnsafe(ForEachFact forEach)
	{
		Iterator<XBRLFact> iter = getFactsUnsafe();
		while (iter.hasNext())
		{
			XBRLFact o = iter.next();
			forEach.withFact(o);
		}
	}

	public void forEachUnitUnsafe(ForEachUnit forEach)
	{
		// Goes through getUnits, which takes the lock again around the creation of the iterator.
		Iterator<XBRLUnit> iter = getUnits();
		while (iter.hasNext())
		{
			XBRLUnit o = iter.next();
			forEach.withUnit(o);
		}
	}

	public Iterator<URI> getDTSs() throws XBRLValidationException
	{
		// Iterates the URIs of all leading references with no type filter; the first match is
		// already looked up on construction.
		DTSDocumentsIterator result = new DTSDocumentsIterator(null);
		return result;
	}

	@Override
	protected void readExtendedLinks()
	{
		// Reads the instance's footnote links and indexes them. Each link that addExtendedLink
		// accepts records its DTS key under its DTS base, both in a local grouping and on the base
		// itself.
		LinkedList<FootnoteLinkbase> links = readExtendedLinksInstance();
		// Group the linkbase keys by their DTS base
		HashMap<DTSBase, LinkedList<Integer>> dependencyTrees = new HashMap<DTSBase, LinkedList<Integer>>();
		for (FootnoteLinkbase link : links)
		{
			if (addExtendedLink(link))
			{
				DTSBase linkedBase = link.getDTSBase();
				LinkedList<Integer> setOfKeys = dependencyTrees.get(linkedBase);
				if (setOfKeys == null)
				{
					setOfKeys = new LinkedList<Integer>();
					dependencyTrees.put(linkedBase, setOfKeys);
				}

				Integer docKey = link.getDTSKey();
				setOfKeys.add(docKey);
				linkedBase.addExtendedLink(docKey);
			}
		}
	}

	private XBRLFactsContainer getFactsContainer()
	{
		// Created on first use and reused until clear or setInstance replaces it.
		if (factsContainer == null)
			factsContainer = new XBRLFactsContainer(this);
		return factsContainer;
	}

	@Override
	public XBRLInstance getInstance()
	{
		// The root document of this node is cast to XBRLInstance.
		return (XBRLInstance) getRootDocument();
	}

	public Iterator<XBRLFact> getFacts()
	{
		getInstance().lock();
		try
		{
			return getFactsUnsafe();
		}
		finally
		{
			getInstance().release();
		}
	}

	private Iterator<XBRLFact> getFactsUnsafe()
	{
		return getFactsContainer().iterator();
	}

	@Override
	public Iterator<XBRLFactItem> getItems()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getItems();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFactItem> getItems(XBRLItem name)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getItems(name);
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFactItem> getItemsSg(XBRLItem name)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getItemsSg(name);
		}
		finally
		{
			getInstance().release();
		}
	}

	public int getNumberOfContexts()
	{
		// Counts distinct contexts, not occurrences: equal contexts with ids c1 and c2 count once.
		// The contexts are read on the first call.
		getInstance().lock();
		try
		{
			if (limboContexts == null)
			{
				try
				{
					readContexts();
				}
				catch (XBRLValidationException e)
				{
					throw new XBRLRuntimeException(e.getMessage(), e);
				}
			}
			if (limboContexts == null)
				return 0;

			return limboContexts.size();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public int getNumberOfItems()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getNumberOfItems();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public int getNumberOfTuples()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getNumberOfTuples();
		}
		finally
		{
			getInstance().release();
		}
	}

	public int getNumberOfUnits()
	{
		// Counts distinct units, not occurrences; the units are read on the first call.
		getInstance().lock();
		try
		{
			if (limboUnits == null)
			{
				try
				{
					readUnits();
				}
				catch (XBRLValidationException e)
				{
					throw new XBRLRuntimeException(e.getMessage(), e);
				}
			}
			if (limboUnits == null)
				return 0;
			return limboUnits.size();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public XMLFragment getParentXBRL()
	{
		return this;
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getTuples();
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples(XBRLTuple name)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getTuples(name);
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFactTuple> getTuplesSg(XBRLTuple name)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().getTuplesSg(name);
		}
		finally
		{
			getInstance().release();
		}
	}

	public XBRLUnit getUnitCompatible(XBRLUnit unit)
	{
		// Same lookup as getContextCompatible, over limboUnits: the argument when nothing equal is
		// registered, the element with the entry's first id otherwise, or null when that id does
		// not resolve.
		getInstance().lock();
		try
		{
			if (limboUnits == null)
				return unit;
			LinkedHashSet<String> listIds = limboUnits.get(unit);
			if (listIds == null || listIds.isEmpty())
				return unit;
			String firstOccurrenceId = listIds.iterator().next();
			try
			{
				return getInstance().getUnitById(firstOccurrenceId);
			}
			catch (XBRLValidationException e)
			{
				// ignored
			}
			return null;
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Iterator of all units with the elements usage ids (dynamic)
	 * 
	 * @return
	 */
	public Iterator<XBRLUnit> getUnits()
	{
		getInstance().lock();
		try
		{
			return getUnitsUnsafe();
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Iterator of all units with the elements usage ids (dynamic)
	 * 
	 * @return
	 */
	private Iterator<XBRLUnit> getUnitsUnsafe()
	{
		// Units are read on first use; readUnits leaves the map non-null, so the read happens
		// once.
		if (limboUnits == null)
			try
			{
				readUnits();
			}
			catch (XBRLValidationException e1)
			{
				throw new XBRLRuntimeException(e1.getMessage(), e1);
			}
		// Yields the registered unit for its own id and a clone for each other recorded id, and
		// returns null past the end; removal is not supported.
		return new Iterator<XBRLUnit>()
		{

			@Override
			public boolean hasNext()
			{
				if (currentEntry == null && baseIter.hasNext())
					currentEntry = baseIter.next();
				if (currentEntry != null && currentIterIds == null)
				{
					currentIterIds = currentEntry.getValue().iterator();
					current = currentEntry.getKey();
				}
				if (currentIterIds == null)
				{
					current = null;
					currentEntry = null;
					return false;
				}

				if (currentIterIds.hasNext())
					return true;

				current = null;
				currentEntry = null;
				currentIterIds = null;
				return hasNext();
			}

			Iterator<Map.Entry<XBRLUnit, LinkedHashSet<String>>> baseIter = limboUnits.entrySet().iterator();
			Map.Entry<XBRLUnit, LinkedHashSet<String>> currentEntry = null;
			Iterator<String> currentIterIds = null;
			XBRLUnit current = null;

			@Override
			public XBRLUnit next()
			{
				if (current == null || currentIterIds == null || !currentIterIds.hasNext())
				{
					current = null;
					currentEntry = null;
					currentIterIds = null;
					if (hasNext())
						return next();
					return null;
				}
				String nextId = currentIterIds.next();
				if (current.getId().equals(nextId))
					return current;
				XBRLUnit unitElementUse = current.clone();
				try
				{
					unitElementUse.setId(nextId);
				}
				catch (XBRLInconsistentDTSException e)
				{
					// ignored
				}
				return unitElementUse;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("Not on units iterator!");
			}

		};
	}

	/**
	 * Get iterator of the documents of the given type referenced by the DTS references
	 */
	public Iterator<URI> getXBRLDocuments(XBRLDocument.XBRLDocumentType type)
	{
		// Filters the references by the reference type that matches the given document type.
		return new DTSDocumentsIterator(DTSDocumentReference.ReferenceType.parseDocumentType(type));
	}

	@Override
	public int indexOf(XBRLFact fact)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().indexOf(fact);
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public int indexOf(XBRLFact fact, int i)
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().indexOf(fact, i);
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFact> iterator()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().iterator();
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Merge the DTS references and facts of another instance into this one without verifying IDs
	 * 
	 * @param instance
	 */
	protected void merge(XBRLInstance instance)
	{
		// Appends a clone of each of the other instance's leading references through the link
		// dispatcher, then gives a clone of each of its facts this node as parent.
		ClsURIAndDocTypeIterator iter = new ClsURIAndDocTypeIterator(instance.getInstanceRootNode());
		while (iter.hasNext())
		{
			iter.next();
			XBRLSimpleLink link = (XBRLSimpleLink) iter.getLinkNode().clone();
			link(link);
		}
		for (Iterator<XBRLFact> iterator = instance.getInstanceRootNode().iterator(); iterator.hasNext();)
		{
			XBRLFact fact = iterator.next();
			XBRLFact clone = fact.clone();
			clone.setParent(this);
		}
	}

	private void readContexts() throws XBRLValidationException
	{
		// Reads contexts from one of two sources: the nodes the parser collected under the context
		// name, which are consumed and removed from the document info, or an XPath query over the
		// tree that wraps nodes which are not yet XBRLContext objects. Each context is registered
		// and then indexed, and an inconsistency becomes validation error 525.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLContext.contextNode);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						try
						{
							addContext((XBRLContext) node);
						}
						catch (XBRLInconsistentDTSException e)
						{
							throw new XBRLValidationException(525, e);
						}
						contextsContent.addIndex((XBRLContext) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLContext.contextNode);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:context").iterator();
				while (iter.hasNext())
				{
					try
					{
						XdmNode context = (XdmNode) iter.next();
						NodeInfo item = context.getUnderlyingNode();
						XBRLContext ctxt = null;
						if (item instanceof XBRLContext)
							ctxt = (XBRLContext) item;
						else
						{
							ctxt = new XBRLContext((XMLFragment) item);
						}

						addContext(ctxt);
						contextsContent.addIndex(ctxt);
					}
					catch (XBRLInconsistentDTSException e)
					{
						throw new XBRLValidationException(525, e);
					}
					catch (XBRLRuntimeException e)
					{
						throw e.getValidationException();
					}
				}
			}
		}
		finally
		{
			// The map is created even after a failure or when there are no contexts, so the lazy
			// readers do not read again.
			if (limboContexts == null)
				limboContexts = new LinkedHashMap<XBRLContext, LinkedHashSet<String>>();
			instance.release();
		}
	}

	protected void readElementsWithId() throws XBRLValidationException
	{
		// Reads contexts and units, then requests the items from the facts container under the
		// lock.
		readContexts();
		readUnits();
		getInstance().lock();
		try
		{
			getFactsContainer().getItems();
		}
		finally
		{
			getInstance().release();
		}
	}

	protected void readInfoset() throws XBRLValidationException
	{
		// Reads the instance in a fixed order: schemaRefs, linkbaseRefs, roleRefs, arcroleRefs,
		// contexts, units, a first pass over the facts, the fact index, the extended link
		// relationships and then the child documents. After each step it returns once the
		// validation report holds any exception or the container asks to stop.
		DTSContainer container = getContainer();
		if (container.shouldStop())
			return;
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			readSchemaRefs();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			readLinkbaseRefs();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			readRoleRefs();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			readArcroleRefs();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			// Read all elements with id attributes always
			readContexts();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			readUnits();
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			iterator2(); // first pass
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			// Read facts
			container.firePropertyChangeEvent("FactStart", false, true);
			// 'FactStart' and 'FactEnd' bracket the reading of facts, and the end event is fired
			// even when the reading throws.
			try
			{
				readFacts();
			}
			finally
			{
				container.firePropertyChangeEvent("FactEnd", false, true);
			}
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			if (container.shouldStop())
				return;
			// Relationship errors are collected into the report instead of aborting, and the
			// report is checked once all links have been read.
			for (Iterator<XBRLExtendedLink> iter = getExtendedLinks(); iter.hasNext();)
			{
				if (container.shouldStop())
					return;
				XBRLExtendedLink link = iter.next();
				try
				{
					link.getRelationships();
				}
				catch (XBRLRuntimeException e)
				{
					container.getValidationReport().addException(e.getValidationException());
				}
			}
			if (container.getValidationReport().getExceptions().hasNext())
				return;
			// Cascade readInfoset (for sub documents too)
			for (Iterator<XMLDocumentURI> iter = instance.getChildren(); iter.hasNext();)
			{
				// Child documents are read only after this instance has been read without errors.
				XMLDocumentURI doc = iter.next();
				if (doc instanceof XBRLDocument)
				{
					((XBRLDocument) doc).readInfoset();
				}
			}

		}
		finally
		{
			instance.release();
		}
	}

	private void readFacts()
	{
		// Adds each fact returned by the facts container iterator to the facts index.
		for (XBRLFact fact : GeneralIterable.asIterator(iterator()))
		{
			factsContent.addIndex(fact);
		}
	}

	private void readArcroleRefs()
	{
		// Same two sources as readContexts, without registration: the collected nodes when
		// document info exists, an XPath query otherwise, wrapping plain fragments as arcroleRefs.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLArcroleRef.standardArcroleRefQName);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						arcroleRefContent.addIndex((XBRLArcroleRef) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLArcroleRef.standardArcroleRefQName);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:arcroleRef").iterator();
				while (iter.hasNext())
				{
					XdmNode refNode = (XdmNode) iter.next();
					NodeInfo item = refNode.getUnderlyingNode();
					XBRLArcroleRef ref = null;
					if (item instanceof XBRLArcroleRef)
						ref = (XBRLArcroleRef) item;
					else if (item instanceof XMLFragment)
						ref = new XBRLArcroleRef((XMLFragment) item);
					arcroleRefContent.addIndex(ref);
				}
			}
		}
		finally
		{
			instance.release();
		}

	}

	private void readRoleRefs()
	{
		// Reads roleRefs from the collected nodes or by XPath and indexes them, as readArcroleRefs
		// does.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLRoleRef.standardRoleRefQName);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						roleRefContent.addIndex((XBRLRoleRef) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLRoleRef.standardRoleRefQName);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:roleRef").iterator();
				while (iter.hasNext())
				{
					XdmNode refNode = (XdmNode) iter.next();
					NodeInfo item = refNode.getUnderlyingNode();
					XBRLRoleRef ref = null;
					if (item instanceof XBRLRoleRef)
						ref = (XBRLRoleRef) item;
					else if (item instanceof XMLFragment)
						ref = new XBRLRoleRef((XMLFragment) item);
					roleRefContent.addIndex(ref);
				}
			}
		}
		finally
		{
			instance.release();
		}
	}

	private void readLinkbaseRefs()
	{
		// Reads linkbaseRefs from the collected nodes or by XPath and indexes them, as
		// readArcroleRefs does.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLLinkbaseRef.standardLinkbaseRefQName);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						linkbaseRefContent.addIndex((XBRLLinkbaseRef) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLLinkbaseRef.standardLinkbaseRefQName);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:linkbaseRef").iterator();
				while (iter.hasNext())
				{
					XdmNode refNode = (XdmNode) iter.next();
					NodeInfo item = refNode.getUnderlyingNode();
					XBRLLinkbaseRef ref = null;
					if (item instanceof XBRLLinkbaseRef)
						ref = (XBRLLinkbaseRef) item;
					else if (item instanceof XMLFragment)
						ref = new XBRLLinkbaseRef((XMLFragment) item);
					linkbaseRefContent.addIndex(ref);
				}
			}
		}
		finally
		{
			instance.release();
		}
	}

	private void readSchemaRefs()
	{
		// Reads schemaRefs from the collected nodes or by XPath; the XPath branch casts each
		// underlying node straight to XBRLSchemaRef.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLSchemaRef.standardSchemaRefQName);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						schemaRefContent.addIndex((XBRLSchemaRef) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLSchemaRef.standardSchemaRefQName);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:schemaRef").iterator();
				while (iter.hasNext())
				{
					XdmNode refNode = (XdmNode) iter.next();
					XBRLSchemaRef item = (XBRLSchemaRef) refNode.getUnderlyingNode();
					schemaRefContent.addIndex(item);
				}
			}
		}
		finally
		{
			instance.release();
		}
	}

	/**
	 * Read the footnote links of the instance and index them
	 */
	protected LinkedList<FootnoteLinkbase> readExtendedLinksInstance()
	{
		// Footnote links come from the document info, which is emptied of them afterwards, or from
		// an XPath query; each link is both returned and indexed.
		LinkedList<FootnoteLinkbase> result = new LinkedList<FootnoteLinkbase>();
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				for (NodeInfo obj : docInfo.getExtendedLinks())
				{
					result.add((FootnoteLinkbase) obj);
					footnotesContent.addIndex((FootnoteLinkbase) obj);
				}
				docInfo.removeAllExtendedLinks();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__link:footnoteLink").iterator();
				while (iter.hasNext())
				{
					FootnoteLinkbase link = (FootnoteLinkbase) ((XdmNode) iter.next()).getUnderlyingNode();
					result.add(link);
					footnotesContent.addIndex(link);
				}
			}
		}
		finally
		{
			instance.release();
		}
		return result;
	}

	private void readUnits() throws XBRLValidationException
	{
		// Units are read like contexts; a node that is not yet an XBRLUnit is wrapped with the
		// instance as its owner, and an inconsistency becomes error 525.
		XBRLInstance instance = getInstance();
		instance.lock();
		try
		{
			XBRLDocumentInfo docInfo = instance.getXBRLDocumentInfo();
			if (docInfo != null)
			{
				List<NodeInfo> nodes = docInfo.getCollectedNodes().get(XBRLUnit.unitQNameNode);
				if (nodes != null)
				{
					for (NodeInfo node : nodes)
					{
						try
						{
							addUnit((XBRLUnit) node);

						}
						catch (XBRLInconsistentDTSException e)
						{
							throw new XBRLValidationException(525, e);
						}
						unitsContent.addIndex((XBRLUnit) node);
					}
				}
				docInfo.getCollectedNodes().remove(XBRLUnit.unitQNameNode);
				instance.checkCleanDocumentInfo();
			}
			else
			{
				XdmSequenceIterator iter = getXPath().evaluateList("_rs__xbrli:unit").iterator();

				while (iter.hasNext())
				{
					try
					{
						XdmNode unit = (XdmNode) iter.next();

						NodeInfo item = unit.getUnderlyingNode();
						XBRLUnit unt = null;
						if (item instanceof XBRLUnit)
							unt = (XBRLUnit) item;
						else
							unt = new XBRLUnit(instance, (XMLFragment) item);

						addUnit(unt);
						unitsContent.addIndex(unt);
					}
					catch (XBRLInconsistentDTSException e)
					{
						throw new XBRLValidationException(525, e);
					}
					catch (XBRLRuntimeException e)
					{
						throw e.getValidationException();
					}
				}
			}
		}
		finally
		{
			if (limboUnits == null)
				limboUnits = new LinkedHashMap<XBRLUnit, LinkedHashSet<String>>();
			instance.release();
		}
	}

	@Override
	public boolean remove(XBRLFact fact)
	{
		// Removes only from an existing facts container and marks the node dirty on success; the
		// facts index is left unchanged, unlike removeFact.
		getInstance().lock();
		try
		{
			boolean bSuccess = factsContainer != null && factsContainer.remove(fact);
			if (bSuccess)
				setDirty();
			return bSuccess;
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public boolean remove(Set<XBRLFact> fact)
	{
		getInstance().lock();
		try
		{
			boolean bSuccess = factsContainer != null && factsContainer.remove(fact);
			if (bSuccess)
				setDirty();
			return bSuccess;
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public void removeChild(XMLFragment child)
	{
		// Routes removal by type; contexts and units also drop the facts that use them, and
		// children of other types are ignored.
		if (child instanceof XBRLContext)
			removeContext((XBRLContext) child);
		else if (child instanceof XBRLUnit)
			removeUnit((XBRLUnit) child);
		else if (child instanceof XBRLFact)
			remove((XBRLFact) child);
		else if (child instanceof XBRLSchemaRef)
			removeSchemaRef((XBRLSchemaRef) child);
		else if (child instanceof XBRLLinkbaseRef)
			removeLinkbaseRef((XBRLLinkbaseRef) child);
		else if (child instanceof XBRLRoleRef)
			removeRoleRef((XBRLRoleRef) child);
		else if (child instanceof XBRLArcroleRef)
			removeArcroleRef((XBRLArcroleRef) child);
		else if (child instanceof FootnoteLinkbase)
			removeFootnoteLinkbase((FootnoteLinkbase) child);
	}

	/**
	 * Delete use of a context from the container and nested tuples
	 * 
	 * @param iter
	 * @param elementId
	 */
	private void removeContextUsage(final Iterator<XBRLFact> iter, final String elementId)
	{
		// Recurses into tuples. An item whose context has the given id is dropped from the facts
		// index and from the iterator being walked, so the iterator must support remove.
		while (iter.hasNext())
		{
			XBRLFact fact = iter.next();
			if (fact instanceof XBRLFactTuple)
			{
				XBRLFactTuple tuple = (XBRLFactTuple) fact;
				removeContextUsage(tuple.iterator(), elementId);
			}
			else if (fact instanceof XBRLFactItem)
			{
				XBRLFactItem item = ((XBRLFactItem) fact);
				XBRLContext contextRef = item.getContext();
				if (contextRef != null && elementId.equals(contextRef.getId()))
				{
					unlink(item);
					iter.remove();
				}
			}
		}
	}

	/**
	 * Delete use of a unit from the container and nested tuples
	 * 
	 * @param iter
	 * @param elementId
	 */
	private void removeUnitUsage(final Iterator<XBRLFact> iter, final String elementId)
	{
		// Same walk as removeContextUsage, but matching numeric facts by the id of their unit.
		while (iter.hasNext())
		{
			XBRLFact fact = iter.next();
			if (fact instanceof XBRLFactTuple)
			{
				XBRLFactTuple tuple = (XBRLFactTuple) fact;
				removeUnitUsage(tuple.iterator(), elementId);
			}
			else if (fact instanceof XBRLFactNumeric)
			{
				XBRLFactNumeric item = ((XBRLFactNumeric) fact);
				XBRLUnit unitRef = item.getUnit();
				if (unitRef != null && elementId.equals(unitRef.getId()))
				{
					unlink(item);
					iter.remove();
				}
			}
		}
	}

	@Override
	public boolean removeFact(XBRLFact fact)
	{
		// Removes the fact from the facts index only, not from the facts container.
		return unlink(fact);
	}

	@Override
	public boolean removeFacts(Set<XBRLFact> facts)
	{
		return unlink(facts);
	}

	private void removeFacts(XBRLFactsContainer container, XBRLTaxonomy tax)
	{
		// Recurses into a tuple before checking the tuple's own namespace, so a tuple of the
		// taxonomy is first emptied of matching facts and then removed itself.
		for (XBRLFact fact : container)
		{
			if (fact instanceof XBRLFactTuple)
			{
				XBRLFactTuple tuple = (XBRLFactTuple) fact;
				removeFacts(tuple.getFactsContainer(), tax);
			}
			if (fact.getNodeName().getNamespaceURI().equals(tax.getTargetNamespace()))
			{
				container.remove(fact);
			}
		}
	}

	public void setInstance(XBRLInstance instance)
	{
		// Copying happens only when this is not already the instance's root node. The maps are
		// shallow HashMap clones, so the keys and id sets are shared with the source and changes
		// to a set are seen through both maps. Hash listeners are registered for the copied keys.
		if (this != instance.getInstanceRootNode())
		{
			instance.lock();
			try
			{
				LinkedHashMap<XBRLContext, LinkedHashSet<String>> contexts = instance.getInstanceRootNode().limboContexts;
				if (contexts == null)
					limboContexts = null;
				else
				{
					@SuppressWarnings("unchecked")
					LinkedHashMap<XBRLContext, LinkedHashSet<String>> clone = (LinkedHashMap<XBRLContext, LinkedHashSet<String>>) contexts
							.clone();
					limboContexts = clone;
					for (XBRLContext context : contexts.keySet())
					{
						registerChangeCachedHashEventLimboContext(context);
					}
				}
				// The facts container is cloned and then given this node as its parent.
				factsContainer = instance.getInstanceRootNode().factsContainer == null ? null : instance
						.getInstanceRootNode().factsContainer.clone();
				if (factsContainer != null)
					factsContainer.setParent(this);
				LinkedHashMap<XBRLUnit, LinkedHashSet<String>> units = instance.getInstanceRootNode().limboUnits;
				if (units == null)
					limboUnits = null;
				else
				{
					@SuppressWarnings("unchecked")
					LinkedHashMap<XBRLUnit, LinkedHashSet<String>> clone = (LinkedHashMap<XBRLUnit, LinkedHashSet<String>>) units
							.clone();
					limboUnits = clone;
					for (XBRLUnit unit : units.keySet())
					{
						registerChangeCachedHashEventLimboUnit(unit);
					}
				}
			}
			finally
			{
				instance.release();
			}
		}
		setRootDocument(instance);
	}

	public void setOptimizations(boolean bOptimize)
	{
		// Enabling marks the node dirty, so that the next serialization applies the stricter
		// pruning.
		this.enableOptimizations = bOptimize;
		if (bOptimize)
			setDirty();
	}

	@Override
	public void setParent(XBRLFactsList o)
	{
		getInstance().lock();
		try
		{
			getFactsContainer().setParent(o);
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public int size()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().size();
		}
		finally
		{
			getInstance().release();
		}
	}

	private void validateDuplicateArcrole(String uri) throws XBRLValidationException
	{
		// A null URI is ignored. The first occurrence of a URI is recorded, and a repeat raises
		// XBRLDuplicateArcroleException with the instance's relative URI.
		if (uri == null)
			return;
		if (hsArcroles == null)
			hsArcroles = new HashSet<String>();
		if (hsArcroles.contains(uri))
			throw new XBRLDuplicateArcroleException(getContainer().getRelativeURI(getInstance().getDocumentURI()), uri);
		hsArcroles.add(uri);
	}

	private void validateDuplicateRole(String uri) throws XBRLValidationException
	{
		// Same rule as validateDuplicateArcrole, over role URIs, raising
		// XBRLDuplicateRoleException.
		if (uri == null)
			return;
		if (hsRoles == null)
			hsRoles = new HashSet<String>();
		if (hsRoles.contains(uri))
			throw new XBRLDuplicateRoleException(getContainer().getRelativeURI(getInstance().getDocumentURI()), uri);
		hsRoles.add(uri);
	}

	@Override
	public Iterator<XBRLFact> iterator2()
	{
		getInstance().lock();
		try
		{
			return getFactsContainer().iterator2();
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Find the registered context that has the given element use id
	 */
	public XBRLContext getContextById(String elementUseId)
	{
		// Linear search over all entries; for any of its occurrence ids it returns the registered
		// element, not a clone.
		if (limboContexts != null)
		{
			for (Map.Entry<XBRLContext, LinkedHashSet<String>> entry : limboContexts.entrySet())
			{
				LinkedHashSet<String> ids = entry.getValue();
				if (ids != null && ids.contains(elementUseId))
					return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Find the registered unit that has the given element use id
	 */
	public XBRLUnit getUnitById(String elementUseId)
	{
		// Linear search over the unit entries, returning the registered element for any of its
		// occurrence ids.
		if (limboUnits != null)
		{
			for (Map.Entry<XBRLUnit, LinkedHashSet<String>> entry : limboUnits.entrySet())
			{
				LinkedHashSet<String> ids = entry.getValue();
				if (ids != null)
					if (ids.contains(elementUseId))
						return entry.getKey();
			}
		}
		return null;
	}

	protected void updateUsedElementIds(XMLFragment element, String elementPrevId, String newId)
	{
		// Swaps a renamed id within the element's own entry; the new id is appended at the end of
		// the set.
		if (element instanceof XBRLContext && limboContexts != null)
		{
			LinkedHashSet<String> ids = limboContexts.get(element);
			if (ids != null && ids.contains(elementPrevId))
			{
				ids.remove(elementPrevId);
				ids.add(newId);
			}
		}
		else if (element instanceof XBRLUnit && limboUnits != null)
		{
			LinkedHashSet<String> ids = limboUnits.get(element);
			if (ids != null && ids.contains(elementPrevId))
			{
				ids.remove(elementPrevId);
				ids.add(newId);
			}
		}
	}
	
	/**
	 * On 'cachedHash-reset', the context's entry is taken out while its old hash still finds it,
	 * and its id set is parked in tempIds for the matching 'cachedHash-ready' event. The two
	 * events must arrive in that order for one element at a time, because tempIds is a single
	 * field shared with the unit listeners.
	 */
	private transient PropertyChangeListener onCachedHashResetLimboContext = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			XBRLContext context = (XBRLContext) e.getNewValue();
			tempIds = limboContexts.remove(context);
		}
	};
	private transient PropertyChangeListener onCachedHashReadyLimboContext = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// When no equal context exists under the new hash, or the parked set is empty, the
			// parked set is put back under the context. Otherwise an equal context already owns an
			// entry, and facts whose contextRef names a parked id are pointed at that entry's
			// first id: parked {c3} with an existing entry {c1} turns contextRef c3 into c1.
			XBRLContext context = (XBRLContext) e.getNewValue();
			LinkedHashSet<String> ids = limboContexts.get(context);
			if (ids == null || (tempIds != null && tempIds.isEmpty()))
			{
				limboContexts.put(context, tempIds);
				return;
			}
			if (tempIds != null)
				replaceContextUsage(tempIds, ids.iterator().next());
		}

		private void replaceContextUsage(final LinkedHashSet<String> prevUsageIds, final String newId)
		{
			// Rewrites the contextRef attribute directly and marks the node dirty when any fact
			// changed.
			boolean bModelChanged = false;
			if (prevUsageIds != null)
			{
				for (XBRLFact fact : GeneralIterable.asIterator(iterator2()))
				{
					if (fact instanceof XBRLFactItem)
					{
						XBRLFactItem factItem = (XBRLFactItem) fact;
						XBRLAttribute contextRef = factItem.getAttribute(XBRLFactItem.contextRef);
						if (contextRef != null && prevUsageIds.contains(contextRef.getStringValue()))
						{
							factItem.addAttribute(XBRLFactItem.contextRef, newId);
							bModelChanged = true;
						}
					}
				}
			}
			if (bModelChanged)
				setDirty();
		}
	};
	/**
	 * Hand-off set shared by the reset and ready listeners of both contexts and units.
	 */
	private LinkedHashSet<String> tempIds = null;
	private transient PropertyChangeListener onCachedHashResetLimboUnit = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// Parks the unit's id set, as the context reset listener does.
			tempIds = limboUnits.remove(e.getNewValue());
		}
	};
	private transient PropertyChangeListener onCachedHashReadyLimboUnit = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// Same decision as for contexts: either the parked set is put back under the unit, or
			// the facts are pointed at the first id of the existing equal unit.
			XBRLUnit unit = (XBRLUnit) e.getNewValue();
			LinkedHashSet<String> ids = limboUnits.get(unit);
			if (ids == null || (tempIds != null && tempIds.isEmpty()))
			{
				limboUnits.put(unit, tempIds);
				return;
			}
			if (tempIds != null)
				replaceUnitUsage(tempIds, ids.iterator().next());
		}

		private void replaceUnitUsage(final LinkedHashSet<String> prevUsageIds, final String newId)
		{
			// Rewrites the unitRef attribute of numeric facts and marks the node dirty when any
			// fact changed.
			boolean bModelChanged = false;
			for (XBRLFact fact : GeneralIterable.asIterator(iterator2()))
			{
				if (fact instanceof XBRLFactNumeric)
				{
					XBRLFactNumeric factItem = (XBRLFactNumeric) fact;
					XBRLAttribute unitRef = factItem
							.getAttribute(XBRLFactNumeric.unitRef);
					if (unitRef != null && prevUsageIds.contains(unitRef.getStringValue()))
					{
						factItem.addAttribute(XBRLFactNumeric.unitRef, newId);
						bModelChanged = true;
					}
				}
			}
			if (bModelChanged)
				setDirty();
		}
	};
	/**
	 * Transient indexes built by createContainers; they are not serialized and start empty in
	 * copies.
	 */
	private transient FastXMLFragmentContent<XBRLSchemaRef> schemaRefContent;
	private transient FastXMLFragmentContent<XBRLLinkbaseRef> linkbaseRefContent;
	private transient FastXMLFragmentContent<XBRLRoleRef> roleRefContent;
	private transient FastXMLFragmentContent<XBRLArcroleRef> arcroleRefContent;
	private transient FastXMLFragmentContent<XBRLFact> factsContent;
	private transient FastXMLFragmentContent<XBRLContext> contextsContent;
	private transient FastXMLFragmentContent<XBRLUnit> unitsContent;
	private transient FastXMLFragmentContent<XBRLExtendedLink> footnotesContent;

	/**
	 * Passes facts container events on to the DTS container's listeners under the same property
	 * name.
	 */
	transient PropertyChangeListener forwardToDTSEventListener = new PropertyChangeListener()
	{

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			getContainer().firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	};

	public void copyHistory(XBRLInstanceRootNode instance)
	{
		// Copies history events fact by fact, matching each fact of the other root to the child at
		// the same sibling position here; a position that holds something other than a fact is
		// skipped.
		if(instance == null)
			return;
			
		for(XBRLFact fact : GeneralIterable.asIterator(instance.iterator()))
		{
			NodeImpl nthChild = getNthChild(fact.getSiblingPosition());
			if(nthChild instanceof XBRLFact)
			{
				XBRLFact objRef = (XBRLFact)nthChild;
				for(HistoricalEventInterface hist : fact.getHistory())
				{
					objRef.addEvent(hist);
				}
			}
		}
	}

	/**
	 * Iterates the URIs of the DTS references, optionally only those of one reference type
	 */
	private class DTSDocumentsIterator implements Iterator<URI>
	{
		/**
		 * Keeps one element of look-ahead, so hasNext needs no work: advance stores the next
		 * matching URI and whether one exists.
		 */
		private Iterator<ClsURIAndDocType> rootIterator;
		private DTSDocumentReference.ReferenceType filterType;
		private boolean bHasNext;
		private URI next;

		private DTSDocumentsIterator(DTSDocumentReference.ReferenceType filterType)
		{
			this.filterType = filterType;
			rootIterator = new ClsURIAndDocTypeIterator(XBRLInstanceRootNode.this);
			next = null;
			bHasNext = advance();
		}

		private boolean advance()
		{
			while (rootIterator.hasNext())
			{
				ClsURIAndDocType urlTypeNode = rootIterator.next();
				if (filterType == null || urlTypeNode.type == filterType)
				{
					next = urlTypeNode.getURI();
					return true;
				}
			}
			next = null;
			return false;
		}

		@Override
		public boolean hasNext()
		{
			return bHasNext;
		}

		@Override
		public URI next()
		{
			// A call past the end throws NoSuchElementException.
			if (this.next == null)
				throw new NoSuchElementException("Cannot perform this operation beyond iterator limits");
			URI result = this.next;
			bHasNext = advance();
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("Cannot perform this operation");
		}
	}

	private static class ClsURIAndDocTypeIterator implements Iterator<ClsURIAndDocType>
	{
		/**
		 * Walks the leading XBRLSimpleLink children of the root, skipping comments, and stops at
		 * the first child of another type. next is the node still to be reported, and prevNode is
		 * the one reported last, which getLinkNode returns.
		 */
		private XBRLSimpleLink next = null;
		private XBRLInstanceRootNode root;
		private XBRLSimpleLink prevNode = null;

		ClsURIAndDocTypeIterator(XBRLInstanceRootNode root)
		{
			this.root = root;
			lookForward();
		}

		private void lookForward()
		{
			prevNode = next;
			XMLFragment nextFrag;
			if (next == null)
				nextFrag = root.getFirstChildNoComment();
			else
				nextFrag = next.getNextSiblingNoComment();
			if (nextFrag instanceof XBRLSimpleLink)
			{
				next = (XBRLSimpleLink) nextFrag;
			}
			else
				next = null;
		}

		@Override
		public boolean hasNext()
		{
			return next != null;
		}

		@Override
		public ClsURIAndDocType next()
		{
			// Each recognised reference becomes an entry with its resolved href and, for
			// linkbaseRef, roleRef and arcroleRef, its role or URI string. A simple link with
			// another name gives null. When an href fails to resolve, the iterator does not
			// advance and stays on the failing node.
			boolean bError = false;
			try
			{
				if (XBRLSchemaRef.standardSchemaRefQName.equals(next.getNodeName()))
				{
					try
					{
						return makeClsUriAndDocType(next.getHRefResolved(),
								DTSDocumentReference.ReferenceType.SCHEMAREF, null, null);
					}
					catch (XBRLValidationException e)
					{
						bError = true;
						throw new XBRLRuntimeException("Reading DTS URIs", e);
					}
				}
				else if (XBRLLinkbaseRef.standardLinkbaseRefQName.equals(next.getNodeName()))
				{
					XBRLLinkbaseRef linkb = (XBRLLinkbaseRef) next;
					try
					{
						return makeClsUriAndDocType(next.getHRefResolved(),
								DTSDocumentReference.ReferenceType.LINKBASEREF, linkb.getRole(), null);
					}
					catch (XBRLValidationException e)
					{
						bError = true;
						throw new XBRLRuntimeException("Reading DTS URIs", e);
					}
				}
				else if (XBRLRoleRef.standardRoleRefQName.equals(next.getNodeName()))
				{
					XBRLRoleRef roleRef = (XBRLRoleRef) next;
					try
					{
						return makeClsUriAndDocType(next.getHRefResolved(), DTSDocumentReference.ReferenceType.ROLEREF,
								roleRef.getAttributeValue(XBRLRoleRef.roleURI), null);
					}
					catch (XBRLValidationException e)
					{
						bError = true;
						throw new XBRLRuntimeException("Reading DTS URIs", e);
					}
				}
				else if (XBRLArcroleRef.standardArcroleRefQName.equals(next.getNodeName()))
				{
					XBRLArcroleRef roleRef = (XBRLArcroleRef) next;
					try
					{
						return makeClsUriAndDocType(next.getHRefResolved(), DTSDocumentReference.ReferenceType.ARCROLEREF,
								roleRef.getAttributeValue(XBRLArcroleRef.arcroleURI), null);
					}
					catch (XBRLValidationException e)
					{
						bError = true;
						throw new XBRLRuntimeException("Reading DTS URIs", e);
					}
				}
				return null;
			}
			finally
			{
				if (!bError)
					lookForward();
			}
		}

		private ClsURIAndDocType makeClsUriAndDocType(URI docURI, DTSDocumentReference.ReferenceType url, String arcrole,
				XBRLRoleAndArcroleTypes raType)
		{
			return root.new ClsURIAndDocType(docURI, url, arcrole, raType);
		}

		public XBRLSimpleLink getLinkNode()
		{
			return prevNode;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("Cannot perform this operation");
		}
	}

	public interface ForEachUnit
	{
		void withUnit(XBRLUnit c);
	}

	public interface ForEachFact
	{

		void withFact(XBRLFact a);

	}

	public interface ForEachContext
	{

		void withContext(XBRLContext c);

	}

	private class ClsURIAndDocType
	{
		/**
		 * Holds one reference: the resolved document URI, the reference type, the role or arcrole
		 * URI string and, once looked up, the matching type object.
		 */
		private URI docURI;
		private DTSDocumentReference.ReferenceType type;
		private String roleOrArcroleURI;
		private XBRLRoleAndArcroleTypes roleOrArcrole;

		private ClsURIAndDocType(URI docURI, DTSDocumentReference.ReferenceType url, String arcroleURI, XBRLRoleAndArcroleTypes arcrole)
		{
			this.docURI = docURI;
			this.type = url;
			this.roleOrArcroleURI = arcroleURI;
			this.roleOrArcrole = arcrole;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality also compares the owning root node, along with the URI, the type and both
			// role fields.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ClsURIAndDocType))
				return false;
			ClsURIAndDocType other = (ClsURIAndDocType) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (docURI == null)
			{
				if (other.docURI != null)
					return false;
			}
			else if (!docURI.equals(other.docURI))
				return false;
			if (roleOrArcrole == null)
			{
				if (other.roleOrArcrole != null)
					return false;
			}
			else if (!roleOrArcrole.equals(other.roleOrArcrole))
				return false;
			if (roleOrArcroleURI == null)
			{
				if (other.roleOrArcroleURI != null)
					return false;
			}
			else if (!roleOrArcroleURI.equals(other.roleOrArcroleURI))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		public URI getDocURI()
		{
			return docURI;
		}

		public DTSDocumentReference.ReferenceType getType()
		{
			return type;
		}

		private XBRLInstanceRootNode getOuterType()
		{
			return XBRLInstanceRootNode.this;
		}

		public XBRLRoleAndArcroleTypes getRoleOrArcrole()
		{
			// Looks the type up by URI in the container on first use and keeps the first match.
			// When there is no match the field stays null, so the lookup is tried again on the
			// next call.
			if (this.roleOrArcrole == null && roleOrArcroleURI != null)
			{
				if (type == DTSDocumentReference.ReferenceType.ARCROLEREF)
				{
					try
					{
						roleOrArcrole = getContainer().getArcroleType(roleOrArcroleURI).get(0);
					}
					catch (IndexOutOfBoundsException e)
					{
						roleOrArcrole = null;
					}
				}
				else if (type == DTSDocumentReference.ReferenceType.ROLEREF)
				{
					try
					{
						roleOrArcrole = getContainer().getRoleType(roleOrArcroleURI).get(0);
					}
					catch (IndexOutOfBoundsException e)
					{
						roleOrArcrole = null;
					}
				}
			}
			return roleOrArcrole;
		}

		/**
		 * @return the hRef usage for this link or for the associated role or arcrole taxonomy type that this doc type
		 *         is referencing
		 */
		public URI getURI()
		{
			// When no document URI is held, the href of the role or arcrole type is used instead.
			if (docURI == null && getRoleOrArcrole() != null)
			{
				return getRoleOrArcrole().getHRefURI();
			}
			return getDocURI();
		}

		@Override
		public int hashCode()
		{
			// Combines the same fields as equals, including the outer node.
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (docURI == null ? 0 : docURI.hashCode());
			result = prime * result + (roleOrArcrole == null ? 0 : roleOrArcrole.hashCode());
			result = prime * result + (roleOrArcroleURI == null ? 0 : roleOrArcroleURI.hashCode());
			result = prime * result + (type == null ? 0 : type.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			// After the type, the parts are appended without separators.
			buf.append(type == null ? "Unkown" : type.toString()).append(" ").append(docURI == null ? "" : docURI.toString()).append(
					roleOrArcrole == null ? "" : roleOrArcrole.getRoleAndArcroleURI()).append(roleOrArcroleURI == null ? "" : roleOrArcroleURI);
			return buf.toString();
		}
	}
}
