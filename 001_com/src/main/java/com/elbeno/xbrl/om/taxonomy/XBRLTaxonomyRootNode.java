/*
 * Represents the xs:schema root element of a taxonomy document and keeps lazily built indexes of
 * its concept definitions, role and arcrole types, global types, attributes, attribute groups,
 * groups and the linkbases it uses. Role, arcrole and linkbase indexes come from nodes collected
 * during parsing when the taxonomy has an XBRLDocumentInfo, and from XPath over the tree
 * otherwise, while concepts and global schema components are always read from the tree. Adding or
 * removing a child goes through a dispatch that updates the matching index, inserts the node at
 * its ordered position, and links imported, included or referenced documents as child and parent
 * taxonomies. readInfoset drives the first full read under the taxonomy lock, and generateRootNode
 * rebuilds the tree from the indexes before serialization. A map that is null, whether never read
 * or emptied and reset, is read again by the next lookup of that kind.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionElementDefinitionNotFoundInSchemas;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.sax.XBRLDocumentInfo;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.LookForwardIterator;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.BuiltInAtomicType;

import org.apache.logging.log4j.Level;

/**
 * This is the root XML node which acts as a container for taxonomy elements.
 * One should avoid to instanciate it directly. Node creation should be performed
 * within the "parent" taxonomy.
 * In fact, the initial link with the "parent" document root node is not managed by
 * this node. This node only acts as a container. Use the method getTaxonomy() to
 * retrieve the "parent" taxonomy.
 */
public class XBRLTaxonomyRootNode extends XBRLDocumentRootNode
{
	private static final long serialVersionUID = -871074423899447610L;

	/**
	 * Map which contains all arcrole types.
	 */
	private Map<String, XBRLArcroleType> arcroleTypes = null;

	/**
	 * Map which contains all global attributes.
	 */
	private Map<String, XMLFragment> attributeByName = null;

	/**
	 * Map which contains all global attribute groups.
	 */
	private Map<String, XMLFragment> attributeGroupByName = null;

	/**
	 * Map which contains all global group types.
	 */
	private Map<String, XMLFragment> groupByName = null;

	/**
	 * Map which contains all element definitions.
	 */
	private Map<String, XMLElementDefinition> itemsByName = null;

	/**
	 * Set which contains references to all linkbases used by this taxonomy.
	 */
	private Set<Integer> linkbases = null;

	/**
	 * Map which contains all role types.
	 */
	private Map<String, XBRLRoleType> roleTypes = null;

	/**
	 * Map which contains all global complex and simple types.
	 */
	private Map<String, XMLFragment> typesByName = null;

	/**
	 * Build an XBRLTaxonomyRootNode as a root XML node without any root XMLDocument instance.
	 * @param container The container in which this node will be managed.
	 */
	private XBRLTaxonomyRootNode(DTSContainer container)
	{
		super(container);
	}

	/**
	 * Create a new empty schema root node with qualified elements and unqualified attributes.
	 * @param container The container in which this node will be managed.
	 */
	public static XBRLTaxonomyRootNode make(DTSContainer container)
	{
		// Builds the node, names it as a schema element with the schema type annotation, then sets
		// the two form defaults, so local element declarations are namespace-qualified and local
		// attributes are not.
		XBRLTaxonomyRootNode node = new XBRLTaxonomyRootNode(container);
		node.setNodeName(XBRLTaxonomy.schemaNodeName);
		node.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(node.getConfiguration(), XBRLTaxonomy.schemaNodeName));
		node.addAttribute("elementFormDefault", "qualified");
		node.addAttribute("attributeFormDefault", "unqualified");
		return node;
	}

	protected XBRLTaxonomyRootNode(XBRLTaxonomyRootNode node)
	{
		// Copy constructor used by clone(). The index fields are initialised to null after the
		// superclass constructor returns, so the copy starts with every index unread and fills
		// them lazily on first use.
		super(node);
	}

	protected XBRLTaxonomyRootNode(DTSContainer container, XBRLTaxonomyRootNode node)
	{
		// Same as the copy constructor, but the copy is managed by another container, as
		// clone(DTSContainer) requires.
		super(container, node);
	}

	/**
	 * Add the given role type. Fails if a role type with the same URI is already defined.
	 */
	void addRoleType(XBRLRoleType roleTypeToAdd)
	{
		// The index is filled from the document before the first insertion, so duplicates are
		// checked against every role type already in the schema and not only those added in code.
		// A read failure leaves as XBRLRuntimeException because this method declares no checked
		// exceptions.
		if(roleTypes == null)
		{
			/*
			 * Be carreful : we need to read all existing role type in order to use
			 * them to check roleRef.
			 */
			try
			{
				// readRoleTypes assigns the map before it calls back into addRoleType for each
				// collected node, so this branch is not re-entered during that read.
				readRoleTypes();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

		// Role types are keyed by getRoleAndArcroleURI. A second definition with the same URI
		// throws XBRLDuplicateException and leaves map and tree unchanged; readRoleTypes turns
		// that into a validation error.
		XBRLRoleType currentRoleType = roleTypes.get(roleTypeToAdd.getRoleAndArcroleURI());
		if(currentRoleType != null)
		{
			throw new XBRLDuplicateException("Role type "+roleTypeToAdd.getRoleAndArcroleURI()+" is defined more than once in the same taxonomy schema");
		}

		roleTypes.put(roleTypeToAdd.getRoleAndArcroleURI(), roleTypeToAdd);

		// Places the fragment under an appinfo node; a fragment read from the document already
		// sits in appinfo and is not added twice.
		addToAnnotationAppinfo(roleTypeToAdd);

	}

	/**
	 * Add the given arcrole type. Fails if an arcrole type with the same URI is already defined.
	 */
	void addArcroleType(XBRLArcroleType arcroleTypeToAdd)
	{
		// Same rule as for role types: existing arcrole types are read first so that a duplicate
		// URI from the document is detected, and readArcroleTypes assigns the map before calling
		// back here.
		if(arcroleTypes == null)
		{
			/*
			 * Be carreful : we need to read all existing arcrole type in order to use
			 * them to check arcroleRef.
			 */
			try
			{
				readArcroleTypes();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

		// A duplicate URI throws XBRLDuplicateException before anything is changed.
		XBRLArcroleType currentArcroleType = arcroleTypes.get(arcroleTypeToAdd.getRoleAndArcroleURI());
		if(currentArcroleType != null)
		{
			throw new XBRLDuplicateException("Arcrole type "+arcroleTypeToAdd.getRoleAndArcroleURI()+" is defined more than once in the same taxonomy schema");
		}

		arcroleTypes.put(arcroleTypeToAdd.getRoleAndArcroleURI(), arcroleTypeToAdd);

		addToAnnotationAppinfo(arcroleTypeToAdd);

	}

	/**
	 * Add the given fragment as a child of this element.
	 * @param child The child fragment to add.
	 */
	@Override
	public void addChild(XMLFragment child)
	{
		// Routes each known kind to its add method so the matching index and taxonomy links are
		// updated; the first matching instanceof test decides. Any other fragment is only inserted
		// into the tree, and only if it is not already a child.
		try
		{
			if(child instanceof XBRLImport)
			{
				this.addImport((XBRLImport)child);
			}
			else if(child instanceof XBRLInclude)
			{
				this.addInclude((XBRLInclude)child);
			}
			else if(child instanceof XMLElementDefinition)
			{
				this.addElement((XMLElementDefinition)child);
			}
			else if(child instanceof XBRLArcroleType)
			{
				this.addArcroleType((XBRLArcroleType)child);
			}
			else if(child instanceof XBRLRoleType)
			{
				this.addRoleType((XBRLRoleType)child);
			}
			else if(child instanceof XBRLLinkbaseRootNode)
			{
				// A linkbase root node is recorded through its linkbase, so the linkbase index and
				// the taxonomy's child list are updated, and an embedded linkbase lands in
				// appinfo.
				this.addLinkbase(((XBRLLinkbaseRootNode)child).getLinkbase());
			}
			else
			{
				this.link(child);
			}
		}
		catch(XBRLInconsistentDTSException e)
		{
			//Should not happen
			throw new RuntimeException(e);
		}
	}

	/**
	 * Chooses where a role type, arcrole type or embedded linkbase lives: its current parent when
	 * that is an appinfo node, otherwise this schema's appinfo, created on demand together with
	 * the annotation. The childExists test keeps repeated calls from inserting the same fragment
	 * twice.
	 */
	private void addToAnnotationAppinfo(XMLFragment xbrlFragment)
	{
		XMLAppInfo appInfoNode = null;

		//First look for pararent appinfo
		NodeImpl xmlParent = xbrlFragment.getParent();
		if(xmlParent instanceof XMLAppInfo)
		{
			appInfoNode = (XMLAppInfo)xmlParent;
		}

		if(appInfoNode == null)
		{
			//None, let's verify current document
			appInfoNode = getOrCreateAnnotationNode().getOrCreateAppInfoNode();
		}

		if(!appInfoNode.childExists(xbrlFragment))
		{
			appInfoNode.addChild(xbrlFragment);
		}
	}

	private XMLAnnotation getOrCreateAnnotationNode()
	{
		// Returns the existing annotation or creates one in this container; link inserts a new
		// annotation at the position given by getNewAnnotationPosition.
		XMLAnnotation annotationNode = getAnnotationNode();
		if(annotationNode == null)
		{
			annotationNode = XMLAnnotation.make(this.getContainer());
			link(annotationNode);

		}
		return annotationNode;
	}

	private XMLAnnotation getAnnotationNode()
	{
		// The class list passed to findFirstNodeOfClass describes the path searched. The result is
		// null when the schema has no annotation, which callers use to decide whether to create
		// one or to skip a removal.
		LinkedList<Class<? extends XMLFragment>> nodePath = new LinkedList<Class<? extends XMLFragment>>();
		nodePath.add(XMLFragment.class);
		nodePath.add(XMLAnnotation.class);
		return (XMLAnnotation)findFirstNodeOfClass(nodePath);
	}

	/**
	 * Add the given concept definition, replacing any definition with the same name.
	 * @return The definition previously registered under the same name, or null.
	 */
	XMLElementDefinition addElement(XMLElementDefinition elementToAdd)
	{
		XMLElementDefinition currentElement = null;

		// Definitions without a name are never indexed, but they are still linked into the tree
		// and announced below.
		String elementName = elementToAdd.getName();

		if(elementName != null && !"".equals(elementName))
		{
			if(itemsByName == null)
			{
				// The map is created directly here rather than through readElements; readElements
				// itself calls this method after assigning the map.
				itemsByName = new LinkedHashMap<String, XMLElementDefinition>();
			}

			// put returns the previous definition of that name, which becomes the method's result.
			// Example: adding a second definition named Revenue returns the first one, whose tree
			// node is then replaced.
			currentElement = itemsByName.put(elementName, elementToAdd);
			// A new definition replaces the old one in the tree too, so the schema keeps one of
			// that name, and takes the relationships from and to it.
			if(currentElement != null && !childExists(elementToAdd))
			{
				// The old node leaves the tree, and every relationship that started or ended at it
				// is pointed at the new definition so arcs keep their endpoints. The lists are
				// filled first so that setFrom and setTo never run while the old definition's
				// iterators are open. When elementToAdd is already a child, this transfer is
				// skipped.
				unlink(currentElement);
				List<XBRLRelationship> from = new LinkedList<XBRLRelationship>();
				List<XBRLRelationship> to = new LinkedList<XBRLRelationship>();
				currentElement.getFromRelationships().forEachRemaining(from::add);
				currentElement.getToRelationships().forEachRemaining(to::add);
				try
				{
					for(XBRLRelationship r : from)
					{
						r.setFrom(elementToAdd);
					}
					for(XBRLRelationship r : to)
					{
						r.setTo(elementToAdd);
					}
				}
				catch(XBRLInconsistentDTSException e)
				{
					// setFrom and setTo declare XBRLInconsistentDTSException; it is rethrown
					// unchecked since this method declares none.
					throw new RuntimeException(e);
				}
			}
		}

		// Inserts the definition at the element-definition position and marks the node modified,
		// or does nothing if it is already a child.
		link(elementToAdd);

		// avoid un-necessary event when replacing with itself.
		if(!elementToAdd.equals(currentElement))
		{
			// ConceptAdd carries the replaced definition as old value, or null for a new name;
			// since equals(null) is false, a first-time add always fires the event.
			this.getContainer().firePropertyChangeEvent("ConceptAdd", currentElement, elementToAdd);
		}

		return currentElement;
	}

	void addGlobalAttribute(XMLFragment globalAttribute)
	{
		// An attribute without a name attribute is stored under the fallback key set here, so a
		// later unnamed one replaces it in the map.
		String	name	= "";
		String attrName = globalAttribute.getAttributeValue(new QName("name"));
		if (attrName != null)
		{
			name = attrName;
		}

		// Existing attributes are read first so they stay indexed; readGlobalAttributes assigns
		// the map before calling back here, which ends the recursion.
		if(this.attributeByName == null)
		{
			this.readGlobalAttributes();
		}

		this.attributeByName.put(name, globalAttribute);

		link(globalAttribute);
	}


	void addGlobalAttributeGroup(XMLFragment globalAttributeGroup)
	{
		// Same pattern as for global attributes: fallback key, index read first, then the fragment
		// is stored and linked.
		String	name	= "";
		String attgName = globalAttributeGroup.getAttributeValue(new QName("name"));
		if (attgName != null)
		{
			name = attgName;
		}

		if(this.attributeGroupByName == null)
		{
			this.readGlobalAttributeGroup();
		}

		this.attributeGroupByName.put(name, globalAttributeGroup);

		link(globalAttributeGroup);
	}

	void addGlobalGroup(XMLFragment globalGroup)
	{
		// Same pattern for global groups; a later group with the same name replaces the earlier
		// one in the index.
		String	name	= "";
		String attgName = globalGroup.getAttributeValue(new QName("name"));
		if (attgName != null)
		{
			name = attgName;
		}

		if(this.groupByName == null)
		{
			this.readGlobalGroup();
		}

		this.groupByName.put(name, globalGroup);

		link(globalGroup);
	}

	void addGlobalType(XMLFragment globalType)
	{
		// Complex and simple types share this index, so a complex and a simple type with the same
		// name occupy one key and the later one wins. Types without a name attribute all share
		// this fallback key.
		String	name	= "XBRLAnonymousComplexTypeName";
		String atName = globalType.getAttributeValue(new QName("name"));
		if (atName != null)
		{
			name = atName;
		}

		if(this.typesByName == null)
		{
			this.readGlobalTypes();
		}

		this.typesByName.put(name, globalType);

		link(globalType);
	}

	/**
	 * Inject the given schema import if no import with the same namespace is present.
	 * The imported taxonomy, if any, becomes a child of this taxonomy.
	 */
	void addImport(XBRLImport importToAdd) throws XBRLInconsistentDTSException
	{
		XBRLImport alreadyImpored = null;

		try
		{
			// An import without a namespace attribute is ignored entirely: it is neither indexed
			// nor linked.
			if(importToAdd.getNamespace() != null)
			{
				URI ns = null;
				try
				{
					// The namespace must parse as a URI; otherwise the syntax error is wrapped
					// and, through the outer catch, reported as XBRLInconsistentDTSException.
					ns = new URI(importToAdd.getNamespace());
				}
				catch (URISyntaxException e)
				{
					URI docURI = this.getTaxonomy().getDocumentURI(); // if null then imports have no parent and are in in-memory tax
					if (docURI == null) { docURI = URI.create(""); }
					throw new XBRLValidationExceptionEncapsulateURISyntaxException(e, this.getFriendlyName(), importToAdd.getNamespace());
				}

				// Imports are unique by namespace string: a second import of the same namespace is
				// dropped without error and the first one stays.
				alreadyImpored = getImport(ns);

				if(alreadyImpored == null)
				{
					link(importToAdd);

					// When the import has resolved to a taxonomy, both directions of the DTS link
					// are set: this taxonomy gets it as a child and it gets this taxonomy as a
					// parent.
					XBRLTaxonomy impTax = importToAdd.getContent();

					if(impTax != null)
					{
						this.getTaxonomy().addChild(impTax);
						impTax.addParent(this.getTaxonomy());
					}
				}
			}
		}
		catch(XBRLValidationException e)
		{
			// The message carries both friendly names so it identifies the import and the
			// importing schema.
			throw new XBRLInconsistentDTSException(13, e, new Object[]{importToAdd.getFriendlyName(), this.getFriendlyName()});
		}


	}

	void addInclude(XBRLInclude includeToAdd)
	{
		// Includes are not deduplicated by location: the node is inserted unless it is already a
		// child, and its taxonomy, if resolved, is linked as child and parent like an import's.
		link(includeToAdd);

		XBRLTaxonomy incTax = includeToAdd.getContent();

		if(incTax != null)
		{
			this.getTaxonomy().addChild(incTax);
			incTax.addParent(this.getTaxonomy());
		}
	}

	void addLinkbase(XBRLLinkbase linkBaseToAdd)
	{
		// The index stores DTS keys, not linkbase objects; LinkbasesIterator resolves them through
		// the container. The set ignores a key already present and keeps first-insertion order.
		if(linkbases == null)
		{
			linkbases = new LinkedHashSet<Integer>();
		}

		linkbases.add(linkBaseToAdd.getDTSKey());

		// The taxonomy links are made on every call, including repeated calls for the same
		// linkbase.
		this.getTaxonomy().addChild(linkBaseToAdd);
		linkBaseToAdd.addParent(this.getTaxonomy());

		// An embedded linkbase lives inside this schema, so its ids are registered with this
		// taxonomy and its root node is placed under appinfo.
		if(linkBaseToAdd.isEmbedded())
		{
			//add the embedded linkbase in current document.
			XBRLLinkbaseRootNode linkbaseDoc = linkBaseToAdd.getLinkbaseRootNode();
			this.getTaxonomy().addIdOfElement(linkbaseDoc);

			addToAnnotationAppinfo(linkbaseDoc);
		}
	}

	@Override
	public void clear() throws Throwable
	{
		// Each index is emptied, then set to null, so any access after clear reads it again.
		if(this.attributeByName != null)
		{
			this.attributeByName.clear();
			this.attributeByName = null;
		}
		if(this.attributeGroupByName != null)
		{
			this.attributeGroupByName.clear();
			this.attributeGroupByName = null;
		}
		if(this.groupByName != null)
		{
			this.groupByName.clear();
			this.groupByName = null;
		}

		if(this.itemsByName != null)
		{
			// The values are copied to an array because delElement removes entries from
			// itemsByName, and sets it to null when the last one goes, while this loop runs.
			XMLElementDefinition[] array = new XMLElementDefinition[this.itemsByName.size()];
			array = this.itemsByName.values().toArray(array);
			for(XMLElementDefinition item: array)
			{
				this.delElement(item);
				// Each definition is detached from this schema before it is cleared itself.
				item.setRawParentXBRL(null);
				item.clear();
			}
			// Checked again because delElement sets the map to null once it becomes empty.
			if(this.itemsByName != null)
			{
				this.itemsByName.clear();
				this.itemsByName = null;
			}
		}

		if(this.typesByName != null)
		{
			this.typesByName.clear();
			this.typesByName = null;
		}
		if(this.linkbases != null)
		{
			this.linkbases.clear();
			this.linkbases = null;
		}
		if(this.arcroleTypes != null)
		{
			this.arcroleTypes.clear();
			this.arcroleTypes = null;
		}
		if(this.roleTypes != null)
		{
			this.roleTypes.clear();
			this.roleTypes = null;
		}

		// The item and tuple filters are dropped as well before the superclass clears the node.
		itemsCheckInstance = null;
		tuplesCheckInstance = null;

		super.clear();
	}

	@Override
	public XBRLTaxonomyRootNode clone()
	{
		// Returns a copy in the same container; its indexes start unread.
		return new XBRLTaxonomyRootNode(this);
	}

	@Override
	public XBRLTaxonomyRootNode clone(DTSContainer container)
	{
		return new XBRLTaxonomyRootNode(container, this);
	}

	/**
	 * Delete the given concept definition from the taxonomy.
	 */
	void delElement(XMLElementDefinition elementToDel)
	{
		// The index entry is removed only when it holds this very instance, so if another
		// definition of the same name replaced it, the replacement stays indexed. The map becomes
		// null once empty. The node is then unlinked and ConceptDel is fired in every case, with
		// null as old value.
		if(itemsByName != null)
		{
			String elementName = elementToDel.getName();
			if(elementName != null)
			{
				XMLElementDefinition elm = itemsByName.get(elementName);

				if(elm == elementToDel)
				{
					itemsByName.remove(elementName);

					if(itemsByName.size() == 0)
					{
						itemsByName = null;
					}
				}
			}
		}

		unlink(elementToDel);

		this.getContainer().firePropertyChangeEvent("ConceptDel", null, elementToDel);
	}

	/**
	 * Delete the global attribute with the given name from the taxonomy.
	 */
	boolean delGlobalAttribute(String attributeNoPrefix)
	{
		// Unlike the getters, deletion does not read the index first: if it was never read,
		// nothing is removed and false is returned. The key is the local name without prefix.
		if (attributeByName == null)
		{
			return false;
		}

		XMLFragment globalAttributeFragment = attributeByName.remove(attributeNoPrefix);
		if (globalAttributeFragment != null)
		{
			unlink(globalAttributeFragment);

			return true;
		}
		return false;
	}

	/**
	 * Delete the global attribute group with the given name from the taxonomy.
	 */
	boolean delGlobalAttributeGroup(String attributeGroupNoPrefix)
	{
		// Same rule as delGlobalAttribute: an unread index means nothing is removed.
		if (attributeGroupByName == null)
		{
			return false;
		}

		XMLFragment attributeGroupFragment = attributeGroupByName.remove(attributeGroupNoPrefix);
		if (attributeGroupFragment != null)
		{
			unlink(attributeGroupFragment);

			return true;
		}
		return false;
	}


	/**
	 * Delete the global group with the given name from the taxonomy.
	 */
	boolean delGlobalGroup(String groupNoPrefix)
	{
		// Same rule as delGlobalAttribute, for global groups.
		if (groupByName == null)
		{
			return false;
		}

		XMLFragment groupFragent = groupByName.remove(groupNoPrefix);
		if (groupFragent != null)
		{
			unlink(groupFragent);

			return true;
		}
		return false;
	}


	/**
	 * Delete the global type with the given name from the taxonomy.
	 */
	boolean delGlobalType(String typeNoPrefix)
	{
		// Complex and simple types share this index, so the name alone decides which one is
		// removed.
		if (typesByName == null)
		{
			return false;
		}

		XMLFragment elmDef = typesByName.remove(typeNoPrefix);
		if (elmDef != null)
		{
			unlink(elmDef);

			return true;
		}
		return false;
	}

	@Override
	public XBRLTaxonomyRootNode generateRootNode() throws XBRLSerializationException
	{
		// The superclass generates the node first; then targetNamespace is written from the
		// current value and each group of children is generated in turn, so that fragments built
		// in code exist in the tree.
		super.generateNode();

		String targetNamespace = this.getTargetNamespace();

		// A null or empty namespace is not written.
		if(targetNamespace != null && !targetNamespace.isEmpty())
		{
			this.addAttribute("targetNamespace", targetNamespace);
		}

		{
			//Load all elements into fragments in order to generate them. This is used when a fragment node does not preexist.
			try
			{
				// Concepts are read first so that definitions existing only in the tree are
				// indexed and regenerated with the rest below.
				readElements();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLSerializationException("Cannot serialize taxonomy due to an XBRLValidationException error reading concepts", e);
			}
		}

		{
			//If there, there is something to put into appinfo of the new created.
			Iterator<XBRLLinkbase> it;

			try
			{
				// getLinkbases may build the linkbase index here for the first time; its runtime
				// wrapper is turned into a serialization error.
				it = getLinkbases();
			}
			catch(XBRLRuntimeException e)
			{
				throw new XBRLSerializationException("getLinkbases raised an XBRLRuntimeException", e);
			}

			try
			{
				// The annotation is generated only when there is something to place in appinfo: a
				// linkbase, a role type or an arcrole type. Otherwise a schema without an
				// annotation stays without one.
				if(it.hasNext() || getTaxonomy().getRoleTypes().hasNext() || getTaxonomy().getArcroleTypes().hasNext())
				{
					getOrCreateAnnotationNode().generateNode();
				}
			}
			catch(XBRLRuntimeException e)
			{
				throw new XBRLSerializationException("Cannot serialize taxonomy due to an XBRLValidationException error", e.getValidationException());
			}
		}

		{
			Iterator<XBRLImport> impIt;
			try
			{
				impIt = this.getImports();
			}
			catch(XBRLRuntimeException e)
			{
				throw new XBRLSerializationException("Cannot serialize taxonomy due to an XBRLValidationException error processing imports", e.getValidationException());
			}

			// Each import and each include regenerates its own node.
			while(impIt.hasNext())
			{
				XBRLImport impNode = impIt.next();
				impNode.generateNode();
			}
		}

		{
			Iterator<XBRLInclude> impIt = this.getIncludes();
			while(impIt.hasNext())
			{
				XBRLInclude incNode = impIt.next();
				incNode.generateNode();
			}
		}

		// Each concept's generated fragment is linked into the tree; link skips fragments that are
		// already children.
		if(this.itemsByName != null)
		{
			for(XMLElementDefinition resItem : itemsByName.values())
			{
				XMLFragment resfrag = resItem.generateNode();
				link(resfrag);
			}
		}

		// Global types, attributes, attribute groups and groups are read if needed and regenerated
		// in that order; each map is non-null once its read method returns.
		if (typesByName == null)
		{
			this.readGlobalTypes();
		}
		for(XMLFragment globalType : typesByName.values())
		{
			globalType.generateNode();
		}

		if (attributeByName == null)
		{
			this.readGlobalAttributes();
		}

		for(XMLFragment attrib : attributeByName.values())
		{
			attrib.generateNode();
		}

		if (attributeGroupByName == null)
		{
			this.readGlobalAttributeGroup();
		}
		for(XMLFragment attributeGroup : attributeGroupByName.values())
		{
			attributeGroup.generateNode();
		}

		if (groupByName == null)
		{
			this.readGlobalGroup();
		}
		for(XMLFragment group : groupByName.values())
		{
			group.generateNode();
		}

		return this;
	}

	/**
	 * Retrieve the arcrole type with the given uri. null if none.
	 */
	XBRLArcroleType getArcroleTypeByURI(String uri)
	{
		// getArcroleTypes is called only to load the map, and it throws XBRLRuntimeException if
		// reading fails.
		if(arcroleTypes == null)
		{
			getArcroleTypes();
		}

		return arcroleTypes.get(uri);
	}

	/**
	 * Return all arcrole types defined in this taxonomy schema.
	 */
	Iterator<XBRLArcroleType> getArcroleTypes()
	{
		// The iterator runs over the live map values in insertion order; structural changes to the
		// map during iteration make LinkedHashMap's iterator throw
		// ConcurrentModificationException.
		if(arcroleTypes == null)
		{
			try
			{
				readArcroleTypes();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

		return arcroleTypes.values().iterator();
	}

	/**
	 * Return the concept definition with the given name or null if none can be found.
	 * @param elementNameWithPrefix The name of the concept to retrieve. The name
	 * can be qualified by a prefix.
	 */
	XMLElementDefinition getElementDefinitionByName(String elementNameWithPrefix)
	{
		// Only the part after the first colon is used, so the prefix is never checked against this
		// schema's namespace. Example: "p:Revenue" and "Revenue" both look up Revenue.
		String elementName = elementNameWithPrefix;

		int pos = elementName.indexOf(':');

		if(pos >= 0)
		{
			elementName = elementName.substring(pos + 1);
		}

		if(itemsByName == null)
		{
			try
			{
				readElements();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

		return itemsByName == null ? null : itemsByName.get(elementName);
	}

	/**
	 * Loads concepts on demand and returns the index values in the order they were added; a read
	 * failure becomes XBRLRuntimeException.
	 */
	public Iterator<XMLElementDefinition> getElementsIterator()
	{
		try
		{
			if(itemsByName == null)
			{
				readElements();
			}

			return itemsByName == null ? EmptyIterator.<XMLElementDefinition>newInstance() : itemsByName.values().iterator();
		}
		catch(XBRLValidationException e)
		{
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Each global getter reads its index on first call and returns local names, or the fragment
	 * for one name, or null for an unknown name.
	 */
	Iterator<String> getGlobalAtributeGroups()
	{
		if(this.attributeGroupByName == null)
		{
			this.readGlobalAttributeGroup();
		}

		return this.attributeGroupByName.keySet().iterator();
	}

	XMLFragment getGlobalAttributeByName(String name)
	{
		if(attributeByName == null)
		{
			this.readGlobalAttributes();
		}
		return this.attributeByName.get(name);
	}

	XMLFragment getGlobalAttributeGroupByName(String name)
	{
		if(attributeGroupByName == null)
		{
			this.readGlobalAttributeGroup();
		}
		return this.attributeGroupByName.get(name);
	}

	Iterator<String> getGlobalAttributes()
	{
		if(attributeByName == null)
		{
			this.readGlobalAttributes();
		}
		return this.attributeByName.keySet().iterator();
	}

	XMLFragment getGlobalGroupByName(String typeNoPrefix)
	{
		if(groupByName == null)
		{
			this.readGlobalGroup();
		}
		return this.groupByName.get(typeNoPrefix);
	}

	Iterator<String> getGlobalGroups()
	{
		if(groupByName == null)
		{
			this.readGlobalGroup();
		}
		return groupByName.keySet().iterator();
	}

	/**
	 * Complex and simple types are searched together here, since both are stored in one index.
	 */
	XMLFragment getGlobalTypeByName(String typeNoPrefix)
	{
		if(typesByName == null)
		{
			this.readGlobalTypes();
		}
		return this.typesByName.get(typeNoPrefix);
	}

	Iterator<String> getGlobalTypes()
	{
		if(typesByName == null)
		{
			this.readGlobalTypes();
		}
		return typesByName.keySet().iterator();
	}


	/**
	 * Return the taxonomy import with the given namespace.
	 * @param targetNamespaceURI The namespace to match.
	 * @return The taxonomy pointed by the requested namespace. null if none.
	 */
	@Deprecated
	public XBRLImport getImport(URI targetNamespaceURI)
	{
		// Delegates with the URI's string form; a URI parsed from a string gives that text back,
		// so this matches the namespace text compared by the string overload.
		return getImport(targetNamespaceURI.toString());
	}

	/**
	 * Return the taxonomy import with the given namespace.
	 * @param targetNamespace The namespace to match.
	 * @return The taxonomy pointed by the requested namespace. null if none.
	 */
	public XBRLImport getImport(String targetNamespace)
	{
		// Linear scan over the import children comparing namespace strings exactly;
		// targetNamespace must not be null because equals is called on it.
		Iterator<XBRLImport> importIt = this.getImports();

		while(importIt.hasNext())
		{
			XBRLImport nextImport = importIt.next();

			if(targetNamespace.equals(nextImport.getNamespace()))
			{
				return nextImport;
			}
		}

		return null;
	}

	Iterator<XBRLImport> getImports()
	{
		// This method caches nothing: each call builds a new iterator over the XBRLImport children
		// in the current tree.
		return new XMLFragment.NodeTypeIterator<XBRLImport>(this, XBRLImport.class);
	}

	Iterator<XBRLInclude> getIncludes()
	{
		// Same as getImports, for XBRLInclude children.
		return new XMLFragment.NodeTypeIterator<XBRLInclude>(this, XBRLInclude.class);
	}


	/**
	 * This will perform a look forward iterator on top of the full iterator to get only items.
	 */
	Iterator<XBRLItem> getItems()
	{
		// Filters getElementsIterator through ItemsCheck, so only XBRLItem definitions come out;
		// creating the iterator triggers the concept read.
		return new ItemsIterator();
	}


	private class ItemsIterator extends LookForwardIterator<XBRLItem, XMLElementDefinition>
	{
		public ItemsIterator()
		{
			// Hands the concept iterator and the shared filter to LookForwardIterator.
			super(getElementsIterator(), itemsCheckInstance);
		}
	}
	/**
	 * One stateless filter is shared by every ItemsIterator; it is transient, so it is not
	 * serialized.
	 */
	private transient ItemsCheck itemsCheckInstance = new ItemsCheck();

	private static class ItemsCheck implements LookForwardIterator.ICheck<XBRLItem, XMLElementDefinition>
	{
		/**
		 * A definition passes only if it was built as an XBRLItem, which convertNodeInfo does for
		 * item, hypercube and dimension heads; plain XMLElementDefinition instances are skipped.
		 */
		public boolean check(XMLElementDefinition originateFrom)
		{
			return originateFrom instanceof XBRLItem;
		}

		public XBRLItem conv(XMLElementDefinition originateFrom)
		{
			return (XBRLItem)originateFrom;
		}
	}

	/**
	 * Return the linkbases used in this taxonomy.
	 * @return The linkbase iterator.
	 */
	Iterator<XBRLLinkbase> getLinkbases()
	{
		try
		{
			try
			{
				// When a read document has child elements, linkbases come from its linkbaseRef nodes.
				// Otherwise (or for a schema built in code) they are rebuilt from the relationships of
				// the known concepts.
				if(linkbases == null)
				{
					if(this.getNumberOfElements() > 0 && !this.getTaxonomy().isDynamic())
					{
						getLinkbasesFromDocumentNode();
					}
					else
					{
						getLinkbasesFromConcepts();
					}
				}

				// The index stays null when no linkbase was found, which yields an empty iterator
				// and makes the next call search again.
				return linkbases == null ? EmptyIterator.<XBRLLinkbase> newInstance() : new LinkbasesIterator();
			}
			catch(DTSDiscoveryException e)
			{
				// Discovery errors are wrapped as validation errors; those, like Saxon's unchecked
				// errors, leave as XBRLRuntimeException because the method declares no checked
				// exceptions.
				throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
			}
		}
		catch(SaxonApiUncheckedException e)
		{
			XBRLValidationException ve = new XBRLValidationException(530, e);
			throw new XBRLRuntimeException(ve.getMessage(), ve);
		}
		catch(XBRLValidationException e)
		{
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds the index from arcs: each relationship starting at a concept of this schema is
	 * followed to its extended link, and the document owning that link is added when it is a
	 * linkbase. Relationships that only end at a concept here are not considered.
	 */
	private void getLinkbasesFromConcepts()
	{
		if(linkbases != null)
		{
			// Existing entries are dropped first, but the set object itself stays.
			linkbases.clear();
		}

		if(itemsByName == null)
		{
			return;
		}

		for(Map.Entry<String, XMLElementDefinition> item : itemsByName.entrySet())
		{
			Iterator<XBRLRelationship> it = item.getValue().getFromRelationships();
			while(it.hasNext())
			{
				XBRLRelationship relationship = it.next();
				XBRLExtendedLink xbrlParent = relationship.getParentXBRL();
				if(xbrlParent != null)
				{
					XBRLDocument xbrlDoc = xbrlParent.getParentDocument();
					if(xbrlDoc instanceof XBRLLinkbase)
					{
						this.addLinkbase((XBRLLinkbase)xbrlDoc);
					}
				}
			}
		}
	}

	/**
	 * With parse-time document info, the collected linkbaseRef nodes are processed and then
	 * removed from the collection so they are not processed again. Without it, linkbaseRef
	 * elements under annotation/appinfo are found by XPath on every call.
	 */
	private void getLinkbasesFromDocumentNode() throws XBRLValidationException, DTSDiscoveryException
	{
		XdmSequenceIterator it;
		XBRLDocumentInfo di = this.getTaxonomy().getXBRLDocumentInfo();
		if(di != null)
		{
			@SuppressWarnings("unchecked")
			List<NodeInfo> nodeList = di.getCollectedNodes().get(XBRLLinkbaseRef.standardLinkbaseRefQName);
			if(nodeList != null)
			{
				for(NodeInfo node : nodeList)
				{
					XdmNode xNode = new XdmNode(node);
					processLinkbaseRef(xNode);
				}

				di.getCollectedNodes().remove(XBRLLinkbaseRef.standardLinkbaseRefQName);
			}
		}
		else
		{
			it = getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:linkbaseRef").iterator();

			while(it.hasNext())
			{
				XdmNode xNode = (XdmNode)it.next();
				processLinkbaseRef(xNode);
			}
		}
	}

	/**
	 * Position at which a new annotation node is inserted.
	 */
	private int getNewAnnotationPosition()
	{
		LinkedList<Class<? extends XMLFragment>> nodePath = new LinkedList<Class<? extends XMLFragment>>();
		nodePath.add(XMLAnnotation.class);
		// findPosition receives the kinds of children that precede the new node; each of these
		// helpers extends the list of the one before it.
		return findPosition(nodePath);
	}

	/**
	 * Position at which a new import node is inserted, after annotations.
	 */
	private int getNewImportPosition()
	{
		LinkedList<Class<? extends XMLFragment>> nodePath = new LinkedList<Class<? extends XMLFragment>>();
		nodePath.add(XMLAnnotation.class);
		nodePath.add(XBRLImport.class);
		return findPosition(nodePath);
	}

	/**
	 * Position at which a new include node is inserted, after annotations and imports.
	 */
	private int getNewIncludePosition()
	{
		LinkedList<Class<? extends XMLFragment>> nodePath = new LinkedList<Class<? extends XMLFragment>>();
		nodePath.add(XMLAnnotation.class);
		nodePath.add(XBRLImport.class);
		nodePath.add(XBRLInclude.class);
		return findPosition(nodePath);
	}


	/**
	 * Position at which a new element definition is inserted, after annotations, imports and includes.
	 */
	private int getNewElementDefinitionPosition()
	{
		LinkedList<Class<? extends XMLFragment>> nodePath = new LinkedList<Class<? extends XMLFragment>>();
		nodePath.add(XMLAnnotation.class);
		nodePath.add(XBRLImport.class);
		nodePath.add(XBRLInclude.class);
		nodePath.add(XMLElementDefinition.class);
		return findPosition(nodePath);
	}

	/**
	 * Retrieve the role type with the given uri.
	 */
	XBRLRoleType getRoleTypeByURI(String uri)
	{
		if(roleTypes == null)
		{
			// getRoleTypes is called only to load the map; an unknown URI gives null.
			getRoleTypes();
		}

		return roleTypes.get(uri);
	}

	/**
	 * Return all role types defined in this taxonomy schema.
	 */
	Iterator<XBRLRoleType> getRoleTypes()
	{
		// Reads role types on first call; a read failure becomes XBRLRuntimeException.
		if(roleTypes == null)
		{
			try
			{
				readRoleTypes();
			}
			catch(XBRLValidationException e)
			{
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}

		return roleTypes.values().iterator();
	}

	/**
	 * Allow an external process to set role types.
	 */
	@SuppressWarnings("unused")
	public void setRoleTypes(Map<String, XBRLRoleType> roleTypes)
	{
		// The given map is stored as is and becomes the live index, so later additions go into the
		// caller's map; passing null makes the next access read role types from the document
		// again.
		this.roleTypes = roleTypes;
	}

	/**
	 * Allow an external process to set Arcrole types.
	 */
	@SuppressWarnings("unused")
	public void setArcroleTypes(Map<String, XBRLArcroleType> arcroleTypes)
	{
		// Same as setRoleTypes: the map is stored as the live index, and null forces a new read.
		this.arcroleTypes = arcroleTypes;
	}


	/**
	 * Return the target namespace of this taxonomy.
	 */
	String getTargetNamespace()
	{
		// Reads the targetNamespace attribute in no namespace; generateRootNode treats both null
		// and empty as no namespace.
		return getAttributeValue("", "targetNamespace");
	}

	/**
	 * Return the taxonomy linked to this root node.
	 * @return The taxonomy instance linked to this root node.
	 */
	public XBRLTaxonomy getTaxonomy()
	{
		// The root document is the one set through setTaxonomy; the cast assumes it is an
		// XBRLTaxonomy.
		return (XBRLTaxonomy)this.getRootDocument();
	}

	/**
	 * This method can be overridden in subclasses. Its mission is to read the extended links
	 * from the tree and set that extendedLinks variables with object representations of those
	 * extended links.
	 * This class manages the embedded linkbases of XSD documents.
	 */
	@Override
	protected void readExtendedLinks()
	{
		// Only documents parsed with document info are handled, and only once: a non-null
		// extendedLinks or a missing document info skips everything. LCK_ExtendedLinks serialises
		// this with other code that locks on it.
		XBRLDocumentInfo di = this.getRootDocument().getXBRLDocumentInfo();

		synchronized (LCK_ExtendedLinks)
		{

			if(extendedLinks == null && di != null)
			{
				LinkedList<XBRLDocumentInfo> embeddedLinkbaseDocInfo = di.getEmbeddedLinkbases();
				if(embeddedLinkbaseDocInfo != null)
				{
					for(XBRLDocumentInfo ditem : embeddedLinkbaseDocInfo)
					{
						@SuppressWarnings("unchecked")
						List<NodeInfo> nodeInfoList = ditem.getCollectedNodes().get(XBRLLinkbase.linkbaseDocNode);
						if(nodeInfoList != null)
						{
							for(NodeInfo node : nodeInfoList)
							{
								// Collected nodes that were not built as XMLFragment instances are
								// ignored.
								if(node instanceof XMLFragment)
								{
									XMLFragment frag = (XMLFragment)node;
									/*
									 * Hot wire the parent document so that the extended link could recheck missing info during
									 * first step reading.
									 */

									if(frag instanceof XBRLLinkbaseRootNode)
									{
										((XBRLLinkbaseRootNode)frag).setEmbeddedDocumentInfo(ditem);
									}

									XBRLExtendedLink extendedLink = null;

									// Of each linkbase's child elements, only extended links are
									// added through addExtendedLink; roleRef, arcroleRef and any
									// other elements are skipped.
									Iterator<XMLFragment> it = frag.getElements();
									while(it.hasNext())
									{
										XMLFragment ele = it.next();
										extendedLink = null;
										if(ele instanceof XBRLExtendedLink)
										{
											extendedLink = (XBRLExtendedLink)ele;
										}
										else if((ele instanceof XBRLRoleRef) || (ele instanceof XBRLArcroleRef))
										{
											//Ignore, role and arc role refs are processed by default.
										}
										else if(ele instanceof XBRLExtendedLink)
										{
											extendedLink = (XBRLExtendedLink)ele;
										}

										if(extendedLink != null)
										{
											addExtendedLink(extendedLink);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This will perform a look forward iterator on top of the full iterator to get only tuples.
	 */
	Iterator<XBRLTuple> getTuples()
	{
		// Same as getItems, but only XBRLTuple definitions pass the filter.
		return new TuplesIterator();
	}

	private class TuplesIterator extends LookForwardIterator<XBRLTuple, XMLElementDefinition>
	{
		public TuplesIterator()
		{
			super(getElementsIterator(), tuplesCheckInstance);
		}
	}
	/**
	 * Shared, stateless filter for every TuplesIterator; transient like the item filter.
	 */
	private transient TuplesCheck tuplesCheckInstance = new TuplesCheck();

	private static class TuplesCheck implements LookForwardIterator.ICheck<XBRLTuple, XMLElementDefinition>
	{
		public boolean check(XMLElementDefinition originateFrom)
		{
			return originateFrom instanceof XBRLTuple;
		}

		public XBRLTuple conv(XMLElementDefinition originateFrom)
		{
			return (XBRLTuple)originateFrom;
		}
	}

	/**
	 * Dispatches to the overload that inserts each kind at its ordered position; other fragments
	 * are appended with addChildNode. Every branch inserts only when the node is not already a
	 * child, so linking twice does nothing more.
	 */
	private void link(XMLFragment xbrlFragment)
	{
		if(xbrlFragment instanceof XMLAnnotation)
		{
			this.link((XMLAnnotation)xbrlFragment);
		}
		else if(xbrlFragment instanceof XBRLImport)
		{
			this.link((XBRLImport)xbrlFragment);
		}
		else if(xbrlFragment instanceof XBRLInclude)
		{
			this.link((XBRLInclude)xbrlFragment);
		}
		else if(xbrlFragment instanceof XMLElementDefinition)
		{
			this.link((XMLElementDefinition)xbrlFragment);
		}
		else
		{
			if(!childExists(xbrlFragment))
			{
				addChildNode(this, xbrlFragment);
			}
		}
	}

	private void link(XMLAnnotation annotationNode)
	{
		if(!childExists(annotationNode))
		{
			addChildNodeAt(this, annotationNode, getNewAnnotationPosition());
		}
	}

	private void link(XBRLImport importNode)
	{
		if(!childExists(importNode))
		{
			addChildNodeAt(this, importNode, getNewImportPosition());
		}
	}

	private void link(XBRLInclude includeNode)
	{
		if(!childExists(includeNode))
		{
			addChildNodeAt(this, includeNode, getNewIncludePosition());
		}
	}

	private void link(XMLElementDefinition elementDefinition)
	{
		if(!childExists(elementDefinition))
		{
			addChildNodeAt(this, elementDefinition, getNewElementDefinitionPosition());
			// Only element definitions mark the node modified when inserted.
			setModified(true);
		}
	}

	/**
	 * Mirror of link: each branch removes the fragment only if it is a child, so unlinking a node
	 * that is not there does nothing. These methods touch only the tree, never the indexes.
	 */
	private void unlink(XMLFragment fragment)
	{
		if(fragment instanceof XMLAnnotation)
		{
			this.unlink((XMLAnnotation)fragment);
		}
		else if(fragment instanceof XBRLImport)
		{
			this.unlink((XBRLImport)fragment);
		}
		else if(fragment instanceof XBRLInclude)
		{
			this.unlink((XBRLInclude)fragment);
		}
		else if(fragment instanceof XMLElementDefinition)
		{
			this.unlink((XMLElementDefinition)fragment);
		}
		else
		{
			if(childExists(fragment))
			{
				removeChildNode(this, fragment);
			}
		}
	}

	private void unlink(XMLAnnotation annotationNode)
	{
		if(childExists(annotationNode))
		{
			removeChildNode(this, annotationNode);
		}
	}

	private void unlink(XBRLImport importNode)
	{
		if(childExists(importNode))
		{
			removeChildNode(this, importNode);
		}
	}

	private void unlink(XBRLInclude includeNode)
	{
		if(childExists(includeNode))
		{
			removeChildNode(this, includeNode);
		}
	}

	private void unlink(XMLElementDefinition elementDefinition)
	{
		if(childExists(elementDefinition))
		{
			removeChildNode(this, elementDefinition);
		}
	}

	private void processLinkbaseRef(XdmNode xNode) throws DTSDiscoveryException, XBRLValidationException
	{
		XBRLLinkbaseRef lrfNode = null;

		NodeInfo ni = xNode.getUnderlyingNode();

		// Uses the node as is when parsing already built an XBRLLinkbaseRef; otherwise the plain
		// fragment is wrapped.
		if(ni instanceof XBRLLinkbaseRef)
		{
			lrfNode = (XBRLLinkbaseRef)ni;
		}
		else
		{
			lrfNode = new XBRLLinkbaseRef((XMLFragment)ni);
		}

		// The reference's id is registered before resolution, so it is known even when resolution
		// fails.
		this.getTaxonomy().addIdOfElement(lrfNode);

		// getHRefDocument resolves the href, and the result picks the path: a linkbase joins the
		// index, a schema becomes a child taxonomy and is discovered at once, and anything else is
		// a discovery error.
		XMLDocumentURI res = lrfNode.getHRefDocument();

		if(res instanceof XBRLLinkbase)
		{
			this.addLinkbase((XBRLLinkbase)res);
		}
		else if(res instanceof XBRLTaxonomy)
		{
			this.getTaxonomy().addChild(res);
			((XBRLTaxonomy)res).addParent(this.getTaxonomy());

			//The referred taxonomy is discovered immediately.
			try
			{
				// Discovery starts from this taxonomy; a LicenseVerificationException is wrapped
				// with the target document's URI.
				res.discoverDTS(this.getTaxonomy());
			}
			catch(LicenseVerificationException e)
			{
				throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, res.getDocumentURI().toString());
			}
		}
		else
		{
			// An in-memory taxonomy has no document URI, so an empty URI is reported instead.
			URI docURI = this.getTaxonomy().getDocumentURI(); // if null then linkbaseRef have no parent and are in in-memory tax
			if (docURI == null) { docURI = URI.create(""); }
			throw new DTSDiscoveryException(11, lrfNode.getHRef().toString(), docURI);
		}
	}

	private void readArcroleTypes() throws XBRLValidationException
	{
		if(arcroleTypes != null)
		{
			return;
		}

		// Assigned before reading because addArcroleType calls readArcroleTypes when the map is
		// null; with the map set, that call returns at once instead of recursing.
		arcroleTypes = new LinkedHashMap<String, XBRLArcroleType>();

		XdmSequenceIterator it;
		XBRLDocumentInfo di = this.getTaxonomy().getXBRLDocumentInfo();
		if(di != null)
		{
			@SuppressWarnings("unchecked")
			List<NodeInfo> nodeList = di.getCollectedNodes().get(XBRLArcroleType.arcroleTypeQName);
			if(nodeList != null)
			{
				// Parse-time path: each collected arcroleType node is added through
				// addArcroleType, which rejects duplicate URIs, and then registered.
				for(NodeInfo node : nodeList)
				{
					XdmNode xNode = new XdmNode(node);
					XBRLArcroleType rType = null;
					NodeInfo ni = xNode.getUnderlyingNode();
					if(ni instanceof XBRLArcroleType)
					{
						rType = (XBRLArcroleType)ni;
					}
					else
					{
						rType = new XBRLArcroleType((XMLFragment)ni);
					}

					try
					{
						addArcroleType(rType);
						rType.registerType();
					}
					catch(XBRLDuplicateException e)
					{
						// A duplicate URI becomes validation error 591 and stops reading; the
						// arcrole types added before it stay in the map.
						throw new XBRLValidationException(591, e.getMessage(), e);
					}
					catch(XBRLRuntimeException e)
					{
						// addArcroleType wraps read failures in XBRLRuntimeException; the original
						// validation exception is rethrown.
						throw e.getValidationException();
					}
				}

				// The collected list is dropped after use, and checkCleanDocumentInfo runs even
				// when there was no list.
				di.getCollectedNodes().remove(XBRLArcroleType.arcroleTypeQName);
			}

			this.getTaxonomy().checkCleanDocumentInfo();
		}
		else
		{
			// Tree path: arcroleType elements under annotation/appinfo are marked non-virtual,
			// registered and put straight into the map, so a later one with the same URI replaces
			// the earlier entry.
			it = getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:arcroleType").iterator();

			while(it.hasNext())
			{
				XdmNode xNode = (XdmNode)it.next();
				XBRLArcroleType arcroleNode = null;

				NodeInfo ni = xNode.getUnderlyingNode();

				if(ni instanceof XBRLArcroleType)
				{
					arcroleNode = (XBRLArcroleType)ni;
				}
				else
				{
					arcroleNode = new XBRLArcroleType((XMLFragment)ni);
				}

				arcroleNode.setVirtual(false);
				arcroleNode.registerType();

				arcroleTypes.put(arcroleNode.getRoleAndArcroleURI(), arcroleNode);
			}
		}
	}

	private void readElements() throws XBRLValidationException
	{
		if(itemsByName != null)
		{
			return;
		}

		// The map is set before the loop; addElement, called for each definition, adds into it.
		itemsByName = new LinkedHashMap<String, XMLElementDefinition>();

		if(LogUtils.isEnabledFor(this.getContainer().log, Level.DEBUG))
		{
			URI docURI = this.getTaxonomy().getDocumentURI(); // if null then imports have no parent and are in in-memory tax
			if (docURI == null) { docURI = URI.create(""); }
			this.getContainer().log.log(Level.DEBUG, "Reading concept definitions in "+docURI.toString());
		}

		// Iterates xs:element nodes by namespace and local name; each is converted first so that
		// items and tuples get their specific classes before being indexed.
		XMLFragment.NodeNameIterator<XMLFragment> it = new XMLFragment.NodeNameIterator<XMLFragment>(this, new QName("http://www.w3.org/2001/XMLSchema", "element"), XMLFragment.class);

		while(it.hasNext())
		{
			// A stop request ends the read early, leaving the map with the definitions read so
			// far.
			if(this.getContainer().shouldStop())
			{
				return;
			}

			XMLElementDefinition elementDef = convertNodeInfo(it.next());
			this.addElement(elementDef);
		}

		if(LogUtils.isEnabledFor(this.getContainer().log, Level.DEBUG))
		{
			this.getContainer().log.log(Level.DEBUG, this.itemsByName.size()+" concepts found;");
		}
	}

	private XMLElementDefinition convertNodeInfo(XMLFragment xNode) throws XBRLValidationException
	{
		XMLElementDefinition elementDef = null;

		XBRLTaxonomy taxonomy = getTaxonomy();

		NodeInfo ni = xNode;

		// A node already built as XMLElementDefinition is re-parented to this taxonomy's root
		// node; if it is already an item or tuple, no substitution-group walk is needed.
		if(ni instanceof XMLElementDefinition)
		{
			elementDef = (XMLElementDefinition)ni;
			elementDef.setRawParentXBRL(taxonomy.getDocumentRootNode());
			if((elementDef instanceof XBRLItem) || (elementDef instanceof XBRLTuple))
			{
				return elementDef;
			}
		}
		else
		{
			// Otherwise a new definition wraps the raw fragment.
			elementDef = new XMLElementDefinition(taxonomy, (XMLFragment)ni);
		}
		
		XMLElementDefinition conceptToCheck = elementDef;

		QName substitutionName = null;
		// Walks the substitution-group chain one head per pass until it reaches xbrli:tuple,
		// xbrli:item, an XDT hypercube or dimension item, a head in the linkbase or XLink
		// namespace, or no head. Example: A has head my:B and B has head xbrli:item; pass one
		// finds B in the my taxonomy, pass two sees item and returns new XBRLItem(A). Every result
		// wraps or is the original definition, never the head.
		while(true)
		{
			substitutionName = conceptToCheck.getSubstitutionGroup();
			if(substitutionName == null)
			{
				return elementDef;
			}

			if(substitutionName.equals(new QName("http://www.xbrl.org/2003/instance", "tuple")))
			{
				XBRLTuple derived = new XBRLTuple(elementDef);
				return derived;
			}

			if(substitutionName.equals(new QName("http://www.xbrl.org/2003/instance", "item")) || (substitutionName.equals(XDTProcessor.hypercubeItemQName)) || (substitutionName.equals(XDTProcessor.dimensionItemQName)))
			{
				return new XBRLItem(elementDef);
			}

			// Heads in the linkbase or XLink namespaces end the walk with a plain definition.
			if(substitutionName.getNamespaceURI().equals("http://www.xbrl.org/2003/linkbase"))
			{
				//Substitution groups of the linkbase namespace are not taken into account.
				return elementDef;
			}
			else if(substitutionName.getNamespaceURI().equals("http://www.xbrl.org/2003/XLink"))
			{
				return elementDef;
			}

			// We must first check other namespace's taxonomies in the DTS..
			String matchingNS = substitutionName.getNamespaceURI();
			// Heads in another namespace are looked up in each taxonomy of the container with that
			// namespace; the first one that defines the local name supplies the next concept to
			// check.
			Iterator<XBRLTaxonomy> matchingTaxonomies = this.getContainer().getTaxonomyByNamespace(matchingNS);
			if(matchingTaxonomies.hasNext())
			{
				for(XBRLTaxonomy taxo : GeneralIterable.asIterator(matchingTaxonomies))
				{
					// getElementDefinitionByName may trigger that taxonomy's own concept read,
					// which converts its definitions through this same method.
					conceptToCheck = taxo.getTaxonomyRootNode().getElementDefinitionByName(substitutionName.getLocalPart());
					if(conceptToCheck == null)
					{
						//Fall back to a direct lookup in the target schema document.
						XdmNode xdmNode = (XdmNode)taxo.getDocumentRootNode().getXPath().evaluateNode("_rs__xs:element[@name = \""+substitutionName.getLocalPart()+"\"]");
						if(xdmNode != null)
						{
							NodeInfo cNi = xdmNode.getUnderlyingNode();
							conceptToCheck = (cNi instanceof XMLElementDefinition) ? (XMLElementDefinition)cNi : new XMLElementDefinition(taxo, (XMLFragment)cNi);
						}
					}
					if(conceptToCheck != null)
					{
						break;
					}
				}

				// conceptToCheck is null here only when no matching taxonomy defined the name,
				// which ends conversion with an exception.
				if(conceptToCheck == null)
				{
					//Not found, so cannot discover substitution group property.
					throw new XBRLValidationExceptionElementDefinitionNotFoundInSchemas(substitutionName);
				}

				//Loop again and again till it works or not.
				continue;
			}
			else
			{
				//fail back at this level
				XdmNode xdmNode = (XdmNode)getXPath().evaluateNode("_rs__xs:element[@name = \""+substitutionName.getLocalPart()+"\"]");

				// When no taxonomy is registered for the namespace, the head is looked up among
				// this schema's top-level elements and wrapped anew; an unknown head ends
				// conversion with an exception.
				if(xdmNode != null)
				{
					NodeInfo cNi = xdmNode.getUnderlyingNode();
					conceptToCheck = new XMLElementDefinition(taxonomy, (XMLFragment)cNi);

					continue;
				}
				else
				{
					throw new XBRLValidationExceptionElementDefinitionNotFoundInSchemas(substitutionName);
				}
			}
		}
	}

	/**
	 * When the taxonomy has no document information, read the element definitions,
	 * arcrole types and role types from the tree.
	 */
	void readElementsWithId() throws XBRLValidationException
	{
		// Does nothing for a taxonomy with document info; there these indexes are filled through
		// readInfoset and the lazy getters.
		if(getTaxonomy().getXBRLDocumentInfo() == null)
		{
			this.readElements();

			this.readArcroleTypes();
			this.readRoleTypes();
		}
	}

	private void readGlobalAttributeGroup()
	{
		// All four global readers follow this pattern: assign the map first, then feed each
		// top-level node found by XPath to the add method, which finds the map set and does not
		// read again. Nodes that are not XMLFragment are skipped.
		if(this.attributeGroupByName != null)
		{
			return;
		}

		this.attributeGroupByName = new LinkedHashMap<String, XMLFragment>();

		XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:attributeGroup").iterator();
		while(it.hasNext())
		{
			XdmNode xdmNode = (XdmNode)it.next();
			NodeInfo node = xdmNode.getUnderlyingNode();
			if(node instanceof XMLFragment)
			{
				this.addGlobalAttributeGroup((XMLFragment)node);
			}
		}
	}


	private void readGlobalAttributes()
	{
		// Reads top-level xs:attribute elements only.
		if(this.attributeByName != null)
		{
			return;
		}

		this.attributeByName = new LinkedHashMap<String, XMLFragment>();

		XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:attribute").iterator();
		while(it.hasNext())
		{
			XdmNode xdmNode = (XdmNode)it.next();
			NodeInfo node = xdmNode.getUnderlyingNode();
			if(node instanceof XMLFragment)
			{
				this.addGlobalAttribute((XMLFragment)node);
			}
		}
	}

	private void readGlobalGroup()
	{
		// Reads top-level xs:group elements only.
		if(this.groupByName != null)
		{
			return;
		}

		this.groupByName = new LinkedHashMap<String, XMLFragment>();

		XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:group").iterator();
		while(it.hasNext())
		{
			XdmNode xdmNode = (XdmNode)it.next();
			NodeInfo node = xdmNode.getUnderlyingNode();
			if(node instanceof XMLFragment)
			{
				this.addGlobalGroup((XMLFragment)node);
			}
		}
	}

	private void readGlobalTypes()
	{
		if(this.typesByName != null)
		{
			return;
		}

		this.typesByName = new LinkedHashMap<String, XMLFragment>();

		// Complex types are read before simple types; both go into one map, so a simple type named
		// like a complex type replaces it in the index.
		XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:complexType").iterator();
		while(it.hasNext())
		{
			XdmNode xdmNode = (XdmNode)it.next();
			NodeInfo node = xdmNode.getUnderlyingNode();
			if(node instanceof XMLFragment)
			{
				this.addGlobalType((XMLFragment)node);
			}
		}
		it = getXPath().evaluateList("_rs__xs:simpleType").iterator();
		while(it.hasNext())
		{
			XdmNode xdmNode = (XdmNode)it.next();
			NodeInfo node = xdmNode.getUnderlyingNode();
			if(node instanceof XMLFragment)
			{
				this.addGlobalType((XMLFragment)node);
			}
		}
	}

	void readInfoset() throws XBRLValidationException
	{
		if(this.getContainer().shouldStop())
		{
			return;
		}

		//This will lock any try to deserialiaze the document for the whole processing.
		XBRLTaxonomy taxonomy = getTaxonomy();
		// Held until the finally block, which also runs on the early returns taken when the
		// container asks to stop.
		taxonomy.lock();

		try
		{
			// Resolves each linkbaseRef, checks its role and fills the linkbase index; the
			// collected refs are consumed here, so getLinkbases later relies on the index built in
			// this step.
			readLinkbaseRefs();

			readEmbededLinkbases();

			this.readElements();

			Iterator<XBRLRoleType> itrt = this.getRoleTypes();
			while(itrt.hasNext())
			{
				if(this.getContainer().shouldStop())
				{
					return;
				}
				// getUsedOn is called for its effect on each role type; the returned value is
				// discarded, as it is for arcrole types below.
				itrt.next().getUsedOn();
			}

			Iterator<XBRLArcroleType> itart = this.getArcroleTypes();
			while(itart.hasNext())
			{
				if(this.getContainer().shouldStop())
				{
					return;
				}
				itart.next().getUsedOn();
			}

			// Every child document of the taxonomy linked so far has its infoset read recursively
			// while this lock is held.
			Iterator<XMLDocumentURI> it = taxonomy.getChildren();
			while(it.hasNext())
			{
				if(this.getContainer().shouldStop())
				{
					return;
				}
				XMLDocumentURI docURI = it.next();
				if(docURI instanceof XBRLDocument)
				{
					XBRLDocument doc = (XBRLDocument)docURI;

					doc.readInfoset();
				}
			}



			// Import and include nodes collected at parse time are discarded last.
			this.readImport();

			this.readInlude();

		}
		finally
		{
			taxonomy.release();
		}
	}

	private void readInlude()
	{
		// Takes the taxonomy lock again around the removal of the collected include nodes, then
		// checks that the document info is clean.
		XBRLTaxonomy taxonomy = getTaxonomy();
		taxonomy.lock();
		try
		{
			XBRLDocumentInfo di = taxonomy.getXBRLDocumentInfo();
			if(di != null)
			{
				di.getCollectedNodes().remove(XBRLInclude.includeDocNode);
				taxonomy.checkCleanDocumentInfo();
			}
		}
		finally
		{
			taxonomy.release();
		}
	}

	private void readImport()
	{
		// Same as readInlude, for the collected import nodes.
		XBRLTaxonomy taxonomy = getTaxonomy();
		taxonomy.lock();
		try
		{
			XBRLDocumentInfo di = taxonomy.getXBRLDocumentInfo();
			if(di != null)
			{
				di.getCollectedNodes().remove(XBRLImport.importDocNode);
				taxonomy.checkCleanDocumentInfo();
			}
		}
		finally
		{
			taxonomy.release();
		}
	}

	private void readEmbededLinkbases() throws XBRLValidationException
	{
		// Checks the xlink:role of each linkbase embedded in this schema. With document info, the
		// parent of each collected extended link, its linkbase element, is checked once per
		// extended link; without it, linkbase elements under annotation/appinfo are found by
		// XPath.
		XBRLTaxonomy taxonomy = getTaxonomy();

		XBRLDocumentInfo di = taxonomy.getXBRLDocumentInfo();

		if(di != null)
		{
			LinkedList<XBRLDocumentInfo> embededLinkbases = di.getEmbeddedLinkbases();

			if(embededLinkbases != null)
			{
				Iterator<XBRLDocumentInfo> it = embededLinkbases.iterator();
				while(it.hasNext())
				{
					XBRLDocumentInfo ditem = it.next();
					List<NodeInfo> extendedLinkList = ditem.getExtendedLinks();
					for(NodeInfo node : extendedLinkList)
					{
						checkRole(new XdmNode(node.getParent()), taxonomy);
					}
				}
			}
		}
		else
		{
			XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:linkbase").iterator();

			while(it.hasNext())
			{
				XdmNode xNode = (XdmNode)it.next();
			
				checkRole(xNode, taxonomy);
			}
		}
	}

	/**
	 * Resolves the role URI first against the container's static role types and then against role
	 * types defined in the DTS, taking the first match; an empty list raises
	 * IndexOutOfBoundsException, handled as not found. A found role type records this linkbase
	 * node as a use and is checked by the taxonomy root node's checkRoleType against this
	 * document's URI. A node without xlink:role is ignored.
	 */
	@SuppressWarnings("unused")
	private void checkRole(XdmNode xNode, XBRLTaxonomy taxonomy) throws XBRLValidationException
	{
		String role = xNode.getAttributeValue(new net.sf.saxon.s9api.QName("http://www.w3.org/1999/xlink", "role"));
		try
		{
			XBRLRoleType roleType = null;
			if(role != null)
			{
				roleType = getContainer().getStaticRoleTypeByURI(role);
				if(roleType == null)
				{
					try
					{
						roleType = getContainer().getRoleType(role).get(0);
					}
					catch(IndexOutOfBoundsException e)
					{
						roleType = null;
					}

				}
				if(roleType != null)
				{
					NodeInfo node = xNode.getUnderlyingNode();
					if(node instanceof XMLFragment)
					{
						roleType.addUse((XMLFragment)node);

						taxonomy.getTaxonomyRootNode().checkRoleType(roleType, this.getTaxonomy().getDocumentURI());
					}
				}
			}
		}
		catch(DTSDiscoveryException e)
		{
			throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
		}
	}


	private void readLinkbaseRefs() throws XBRLValidationException
	{
		XBRLTaxonomy taxonomy = getTaxonomy();

		XBRLDocumentInfo di = taxonomy.getXBRLDocumentInfo();

		// With document info, each collected node built as XBRLLinkbaseRef is checked and its
		// linkbase indexed; without it, linkbaseRefs found by XPath are wrapped when needed, their
		// ids registered and checked the same way.
		if(di != null)
		{
			@SuppressWarnings("unchecked")
			List<NodeInfo> linkbaseRefList = di.getCollectedNodes().get(XBRLLinkbaseRef.standardLinkbaseRefQName);

			if(linkbaseRefList != null)
			{
				for(NodeInfo node : linkbaseRefList)
				{
					if(node instanceof XBRLLinkbaseRef)
					{
						checkRoleRef((XBRLLinkbaseRef)node);
					}
				}
			}

			// Removing this entry means getLinkbasesFromDocumentNode later finds no collected refs
			// for this document, so the linkbase index has to be built here.
			di.getCollectedNodes().remove(XBRLLinkbaseRef.standardLinkbaseRefQName);
			taxonomy.checkCleanDocumentInfo();
		}
		else
		{
			XdmSequenceIterator it = getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:linkbaseRef").iterator();

			while(it.hasNext())
			{
				XdmNode xNode = (XdmNode)it.next();

				XBRLLinkbaseRef linkbaseRef = null;

				NodeInfo nodeParent = xNode.getUnderlyingNode();

				if(nodeParent instanceof XBRLLinkbaseRef)
				{
					linkbaseRef = (XBRLLinkbaseRef)nodeParent;
				}
				else
				{
					linkbaseRef = new XBRLLinkbaseRef((XMLFragment)nodeParent);
				}

				taxonomy.addIdOfElement(linkbaseRef);

				checkRoleRef(linkbaseRef);
			}
		}
	}

	private void checkRoleRef(XBRLLinkbaseRef linkbaseReference) throws XBRLValidationException
	{
		String roleURI = linkbaseReference.getRole();

		// Only refs whose href resolves to a linkbase are handled; any other target is skipped
		// here, whereas processLinkbaseRef throws for it.
		XMLDocumentURI res = linkbaseReference.getHRefDocument();
		if(res instanceof XBRLLinkbase)
		{
			if(roleURI != null)
			{
				// Same two-step role lookup as checkRole, with an explicit emptiness test instead
				// of catching the index exception.
				XBRLRoleType roleType = getContainer().getStaticRoleTypeByURI(roleURI);
				if(roleType == null)
				{
					List<XBRLRoleType> list = getContainer().getRoleType(roleURI);

					if(!list.isEmpty())
					{
						roleType = list.get(0);
					}
					else
					{
						roleType = null;
					}
				}

				if(roleType != null)
				{
					// The role is checked against the linkbase's root node, then that root node is
					// recorded as a use of the role type.
					try
					{
						((XBRLLinkbase)res).getLinkbaseRootNode().checkRoleType(roleType, this.getTaxonomy().getDocumentURI());
					}
					catch(DTSDiscoveryException e)
					{
						throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
					}

					roleType.addUse(res.getDocumentRootNode());
				}

			}

			// The linkbase is indexed whether or not the ref carries a role and whether or not the
			// role is known.
			this.addLinkbase((XBRLLinkbase)res);
		}
	}

	private void readRoleTypes() throws XBRLValidationException
	{
		if(roleTypes != null)
		{
			return;
		}

		// Set before reading so the addRoleType calls below do not re-enter this method.
		roleTypes = new LinkedHashMap<String, XBRLRoleType>();

		XdmSequenceIterator it;
		XBRLDocumentInfo di = this.getTaxonomy().getXBRLDocumentInfo();
		if(di != null)
		{
			@SuppressWarnings("unchecked")
			List<NodeInfo> nodeList = di.getCollectedNodes().get(XBRLRoleType.roleTypeQName);
			if(nodeList != null)
			{
				for(NodeInfo node : nodeList)
				{
					XdmNode xNode = new XdmNode(node);
					XBRLRoleType rType = null;
					NodeInfo ni = xNode.getUnderlyingNode();
					if(ni instanceof XBRLRoleType)
					{
						rType = (XBRLRoleType)ni;
					}
					else
					{
						rType = new XBRLRoleType((XMLFragment)ni);
					}
					try
					{
						addRoleType(rType);
						rType.registerType();
					}
					catch(XBRLDuplicateException e)
					{
						throw new XBRLValidationException(591, e.getMessage(), e);
					}
					catch(XBRLRuntimeException e)
					{
						throw e.getValidationException();
					}
				}

				di.getCollectedNodes().remove(XBRLRoleType.roleTypeQName);
			}
			getTaxonomy().checkCleanDocumentInfo();
		}
		else
		{
			// Tree path: role types are put straight into the map; unlike the arcrole tree path it
			// calls neither setVirtual nor registerType, and a repeated URI replaces the earlier
			// entry.
			it = getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:roleType").iterator();

			while(it.hasNext())
			{
				XdmNode xNode = (XdmNode)it.next();
				XBRLRoleType roleNode = null;

				NodeInfo ni = xNode.getUnderlyingNode();

				if(ni instanceof XBRLRoleType)
				{
					roleNode = (XBRLRoleType)ni;
				}
				else
				{
					roleNode = new XBRLRoleType((XMLFragment)ni);
				}

				roleTypes.put(roleNode.getRoleAndArcroleURI(), roleNode);
			}
		}
	}

	/**
	 * Remove the given arcrole type from this taxonomy.
	 */
	void removeArcroleType(XBRLArcroleType arcrole)
	{
		// Does nothing if the index was never read or the URI is absent; removal is by URI, so any
		// instance with that URI removes the entry. On success an empty map becomes null, the node
		// leaves this schema's appinfo, and the container drops the arcrole type.
		if(arcroleTypes == null)
		{
			return;
		}

		boolean result = arcroleTypes.remove(arcrole.getRoleAndArcroleURI()) != null;

		if(result)
		{
			if(arcroleTypes.size() == 0)
			{
				arcroleTypes = null;
			}

			XMLAnnotation annotation = getAnnotationNode();

			if(annotation != null)
			{
				XMLAppInfo appinfo = annotation.getAppInfoNode();

				if(appinfo != null)
				{
					appinfo.removeChild(arcrole);
				}
			}

			getContainer().delArcroleType(arcrole);
		}
	}

	@Override
	public void removeChild(XMLFragment child)
	{
		// Mirror of addChild. A linkbase root node has no branch here and is only unlinked from
		// the tree; removeLinkbase is what updates the linkbase index.
		if(child instanceof XBRLImport)
		{
			removeImport((XBRLImport)child);
		}
		else if(child instanceof XBRLInclude)
		{
			removeInclude((XBRLInclude)child);
		}
		else if(child instanceof XMLElementDefinition)
		{
			delElement((XMLElementDefinition)child);
		}
		else if(child instanceof XBRLArcroleType)
		{
			removeArcroleType((XBRLArcroleType)child);
		}
		else if(child instanceof XBRLRoleType)
		{
			removeRoleType((XBRLRoleType)child);
		}
		else
		{
			this.unlink(child);
		}
	}

	boolean removeImport(XBRLImport xbrlImport)
	{
		// Acts only on an import that is a child: it unlinks it and breaks both directions of the
		// DTS link to its taxonomy; otherwise false is returned.
		if(childExists(xbrlImport))
		{
			XBRLTaxonomy tax = xbrlImport.getContent();
			unlink(xbrlImport);
			getTaxonomy().delChild(tax);
			if(tax != null)
			{
				tax.delParent(getTaxonomy());
			}

			return true;
		}
		return false;
	}

	boolean removeInclude(XBRLInclude xbrlInclude)
	{
		// Same as removeImport, for includes.
		if(childExists(xbrlInclude))
		{
			XBRLTaxonomy tax = xbrlInclude.getContent();
			unlink(xbrlInclude);
			getTaxonomy().delChild(tax);
			if(tax != null)
			{
				tax.delParent(getTaxonomy());
			}

			return true;
		}
		return false;
	}

	/**
	 * Remove the given linkbase from this taxonomy.
	 */
	void removeLinkbase(XBRLLinkbase linkbase)
	{
		// Removal uses the linkbase's DTS key. The taxonomy links are broken only when the key was
		// present, but the root node is removed from appinfo in every case.
		if(linkbases == null)
		{
			return;
		}

		boolean result = linkbases.remove(linkbase.getDTSKey());

		if(result)
		{
			if(linkbases.size() == 0)
			{
				linkbases = null;
			}

			this.getTaxonomy().delChild(linkbase);
			linkbase.delParent(this.getTaxonomy());
		}

		XMLAnnotation annotation = getAnnotationNode();
		if(annotation != null)
		{
			XMLAppInfo appinfoNode = annotation.getAppInfoNode();
			if(appinfoNode != null)
			{
				appinfoNode.removeChild(linkbase.getDocumentRootNode());
			}
		}
	}

	/**
	 * Remove the given role type from this taxonomy.
	 */
	void removeRoleType(XBRLRoleType role)
	{
		// Same steps as removeArcroleType, for role types: lookup by URI, null map when empty,
		// appinfo removal, then the container drops the role type.
		if(roleTypes == null)
		{
			return;
		}

		boolean result = roleTypes.remove(role.getRoleAndArcroleURI()) != null;

		if(result)
		{
			if(roleTypes.size() == 0)
			{
				roleTypes = null;
			}

			XMLAnnotation annotation = getAnnotationNode();

			if(annotation != null)
			{
				XMLAppInfo appinfo = annotation.getAppInfoNode();

				if(appinfo != null)
				{
					appinfo.removeChild(role);
				}
			}

			getContainer().delRoleType(role);
		}
	}

	/**
	 * Set the target namespace of this taxonomy to the given namespace.
	 */
	void setTargetNamespace(String targetNamespace)
	{
		// Stores targetNamespace typed as xs:string with empty namespace and prefix, the same
		// attribute getTargetNamespace reads.
		addAttribute(BuiltInAtomicType.STRING, "targetNamespace", targetNamespace, "", "");
	}

	/**
	 * Set the taxonomy to be linked to this container.
	 * @param taxonomy The taxonomy instance to link with this root node and set as the root document of this root node.
	 */
	public void setTaxonomy(XBRLTaxonomy taxonomy)
	{
		// When the taxonomy already has a different root node, its indexes are copied into new
		// maps and sets under the taxonomy lock, so both nodes index the same definitions but
		// later additions to one map do not show in the other. Only then does the taxonomy become
		// this node's root document; if it has no root node or has this one, nothing changes.
		XBRLTaxonomyRootNode tmp = taxonomy.getTaxonomyRootNode();
		if(tmp != null && this != tmp)
		{
			taxonomy.lock();

			try
			{
				itemsByName = (tmp.itemsByName == null) ? null : new LinkedHashMap<String, XMLElementDefinition>(tmp.itemsByName);
				linkbases = (tmp.linkbases == null) ? null : new LinkedHashSet<Integer>(tmp.linkbases);
				arcroleTypes = (tmp.arcroleTypes == null) ? null : new LinkedHashMap<String, XBRLArcroleType>(tmp.arcroleTypes);
				roleTypes = (tmp.roleTypes == null) ? null : new LinkedHashMap<String, XBRLRoleType>(tmp.roleTypes);
				typesByName = (tmp.typesByName == null) ? null : new LinkedHashMap<String, XMLFragment>(tmp.typesByName);
				attributeByName = (tmp.attributeByName == null) ? null : new LinkedHashMap<String, XMLFragment>(tmp.attributeByName);
				attributeGroupByName = (tmp.attributeGroupByName == null) ? null : new LinkedHashMap<String, XMLFragment>(tmp.attributeGroupByName);
				groupByName = (tmp.groupByName == null) ? null : new LinkedHashMap<String, XMLFragment>(tmp.groupByName);
			}
			finally
			{
				taxonomy.release();
			}

			this.setRootDocument(taxonomy);
		}
	}



	private class LinkbasesIterator implements Iterator<XBRLLinkbase>
	{
		/**
		 * Iterates the DTS keys in the linkbase set, taking the key iterator when this iterator is
		 * created.
		 */
		private Iterator<Integer> internalIterator = (linkbases == null) ? new EmptyIterator<Integer>() : linkbases.iterator();

		public boolean hasNext()
		{
			return internalIterator.hasNext();
		}

		public XBRLLinkbase next()
		{
			Integer key = internalIterator.next();

			// Each key is turned into a linkbase through the container's getCodeDocument; null is
			// returned when the key resolves to nothing.
			Object docURI = getContainer().getCodeDocument(key);
			if(docURI instanceof XBRLLinkbase)
			{
				return (XBRLLinkbase)docURI;
			}
			else
			{
				XBRLLinkbase referred = (XBRLLinkbase)getContainer().getCodeDocument(key);
				if(referred != null)
				{
					return referred;
				}
			}

			return null;
		}

		public void remove()
		{
			// Deletes the key from the index only; the taxonomy links that removeLinkbase also
			// breaks are left in place.
			internalIterator.remove();
		}
	}

}
