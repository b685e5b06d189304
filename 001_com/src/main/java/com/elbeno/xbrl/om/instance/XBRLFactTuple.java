package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FastXMLFragmentContent;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTupleContainsNonValidAttributes;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTupleContainsNonXBRLFacts;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.saxon.s9api.XdmValue;

/**
 * A fact whose definition is a tuple. It can contain facts (items and sub-tuples).
 * 
 */
public class XBRLFactTuple extends XBRLFact implements XBRLFactsList
{

	private static final long serialVersionUID = -576756660201138923L;
	/**
	 * Created lazily by getFactsContainer and set to null by clear(), so always read it through
	 * that getter.
	 */
	private XBRLFactsContainer factsContainer = null;

	/**
	 * Transient: the listeners forward this tuple's FactAdd/FactDel events to the instance root
	 * node.
	 */
	private transient PropertyChangeListener ppchListener = null;
	private transient FastXMLFragmentContent<XBRLFact> factsContent;

	/**
	 * A new empty tuple fact
	 * 
	 * @param container
	 */
	public XBRLFactTuple(DTSContainer container)
	{
		super(container);
		createContainers();
	}

	/**
	 * To create an instance from a node in the XBRL subtree.
	 * 
	 * @param parent
	 * @param node
	 * @param definition
	 */
	protected XBRLFactTuple(XBRLFactsList parent, XMLFragment node, XBRLTuple definition)
	{
		super(parent, node, definition);
		replace(node);
		createContainers();
	}

	/**
	 * To create an instance from its definition.
	 * 
	 * @param parent
	 * @param definition
	 * @param addToParentIfPossible
	 */
	public XBRLFactTuple(XBRLFactsList parent, XBRLTuple definition, boolean addToParentIfPossible)
	{
		super(parent, definition);
		factsContainer = new XBRLFactsContainer(this);
		if (parent != null)
		{
			if (addToParentIfPossible)
				parent.add(this);
		}
		// Containers are created after the optional add to the parent, so the listener lookup sees
		// the tuple once attached.
		createContainers();
	}

	public static XBRLFactTuple make(XBRLFactsList parent, XBRLTuple definition, boolean editMode)
	{
		return new XBRLFactTuple(parent, definition, editMode);
	}

	private void createContainers()
	{
		factsContent = new FastXMLFragmentContent<XBRLFact>(this, null, "FactAdd", "FactDel"); //$NON-NLS-1$ //$NON-NLS-2$
		checkListeners();
	}

	/**
	 * Old listeners are removed first so repeated calls never register twice. With no instance or
	 * root node, events are not forwarded.
	 */
	private void checkListeners()
	{
		removePropertyChangeListeners();

		XBRLInstance instance = getInstance();
		if (instance != null)
		{
			XBRLInstanceRootNode rootNode = instance.getInstanceRootNode();
			if (rootNode != null)
			{
				this.ppchListener = rootNode.forwardToDTSEventListener;
				addPropertyChangeListeners();
			}
		}
	}

	private void addPropertyChangeListeners()
	{
		if (ppchListener != null)
		{
			factsContent.addPropertyChangeListener("FactAdd", ppchListener); //$NON-NLS-1$
			factsContent.addPropertyChangeListener("FactDel", ppchListener); //$NON-NLS-1$
		}
	}

	private void removePropertyChangeListeners()
	{
		if (ppchListener != null)
		{
			factsContent.removePropertyChangeListener("FactAdd", ppchListener); //$NON-NLS-1$
			factsContent.removePropertyChangeListener("FactDel", ppchListener); //$NON-NLS-1$
		}
	}

	private void destroyContainers()
	{
		if (factsContent != null)
		{
			removePropertyChangeListeners();
			factsContent.clear();
			factsContent = null;
		}
	}

	@Override
	public boolean setRawParentXBRL(XMLFragment parentNode)
	{
		// A new parent may mean a different instance, so the listeners are looked up again.
		boolean b = super.setRawParentXBRL(parentNode);
		if (b)
		{
			checkListeners();
		}
		return b;
	}

	@Override
	public XBRLTuple getElementDefinition()
	{
		return (XBRLTuple) super.getElementDefinition();
	}

	/**
	 * Clones this tuple. The clone contains new cloned XBRL items equal to the original ones
	 * in the same order as in the original tuple. The new items do not belong to this tuple.
	 * This object remains untouched.
	 * 
	 * @return the cloned fact
	 */
	@Override
	public XBRLFactTuple clone()
	{
		XBRLFactTuple f = (XBRLFactTuple) super.clone();
		// The instance is set before members are attached. Members are cloned in iteration order,
		// so the clone keeps the original order.
		f.setInstance(getInstance());

		// now clone the facts contained by this tuple and append them to the new one
		Iterator<XBRLFact> i = iterator();
		while (i.hasNext())
		{
			XBRLFact fi = i.next();
			fi.clone().setParent(f);
		}
		return f;
	}

	/**
	 * Clones this tuple. The clone contains new cloned fragment children equal to the original ones
	 * in the same order as in the original tuple. The new items will belong to the specified {@code DTSContainer}.
	 * This object remains untouched.
	 * 
	 * @param container
	 *            the container to which to assign the new tuple
	 * @return the cloned fact assigned to the specified {@code DTSContainer}
	 */
	@Override
	public XBRLFactTuple clone(DTSContainer container)
	{
		XBRLFactTuple f = (XBRLFactTuple) super.clone(container);
		f.setInstance(getInstance());

		// now clone the facts contained by this tuple and append them to the new one
		Iterator<XBRLFact> i = iterator();
		while (i.hasNext())
		{
			XBRLFact fi = i.next();
			fi.clone(container).setParent(f);
		}
		return f;
	}

	@Override
	public boolean setNil(boolean nil)
	{
		if (nil)
		{
			// a nil tuple has no content, so remove all contained facts
			Set<XBRLFact> removed = new LinkedHashSet<XBRLFact>();
			for (XBRLFact fi : getFactsContainer())
			{
				removed.add(fi);
			}
			getFactsContainer().remove(removed);
			invalidate();
		}
		return super.setNil(nil);
	}

	/**
	 * This also recreates an empty container after clear().
	 */
	XBRLFactsContainer getFactsContainer()
	{
		if (factsContainer == null)
			factsContainer = new XBRLFactsContainer(this);
		return factsContainer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.instance.XBRLFact#validateFact(com.elbeno.xbrl.om.XBRLCoreProcessor)
	 */
	@Override
	protected XBRLValidationReport validateFact(XBRLCoreProcessor xbrlCoreProcessor)
	{
		XBRLValidationReport cr = new XBRLValidationReport(getContainer());

		// first check content which should not be there
		for (Iterator<XBRLAttribute> it = getAttributes(); it.hasNext();)
		{
			XBRLAttribute a = it.next();
			if (a.getNodeName().getNamespaceURI().equals("http://www.xbrl.org/2003/instance")) //$NON-NLS-1$
			{
				cr.addException(new XBRLValidationExceptionTupleContainsNonValidAttributes(this, a));
				break;
			}
		}

		// Every child that is not nil and not an item or tuple is reported together in one
		// exception.
		XdmValue tupleContent = getXPath().evaluateList("* except (*[@_rs__xsi:nil=true()]" + //$NON-NLS-1$
				"|schema-element(_rs__xbrli:item)|schema-element(_rs__xbrli:tuple))"); //$NON-NLS-1$

		if (tupleContent.size() > 0)
		{
			cr.addException(new XBRLValidationExceptionTupleContainsNonXBRLFacts(this, tupleContent));
		}

		// validate the type
		cr.merge(getElementDefinition().getType().validate(this, null));

		// Members are validated recursively and their reports merged into this one.
		Iterator<XBRLFact> i = getFactsContainer().iterator();
		for (; i.hasNext();)
		{
			XBRLFact f = i.next();
			cr.merge(f.validate(xbrlCoreProcessor));
		}
		return cr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.instance.XBRLFact#validateEFMFact(com.elbeno.xbrl.adins.efm.EFMProcessor)
	 */
	@Override
	protected XBRLValidationReport validateEFMFact(EFMProcessor eFMProcessor)
	{
		XBRLValidationReport r = new XBRLValidationReport(eFMProcessor.getContainer());
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.instance.XBRLFact#validateExtensibleEnumerationsProcessor(com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor)
	 */
	@Override
	protected XBRLValidationReport validateExtensibleEnumerationsProcessor(ExtensibleEnumerationsProcessor dp)
	{
		XBRLValidationReport r = new XBRLValidationReport(dp.getContainer());
		return r;
	}

	@Override
	public XdmValue getValue()
	{
		return null;
	}

	@Override
	public XBRLFactTuple generateNode() throws XBRLSerializationException
	{
		// The element is regenerated from scratch: the definition is read, the node is rebuilt,
		// and member links are cleared before being relinked.
		readElementDefinition();
		super.generateNode();
		// and all members of its facts list
		resetElements();

		// A nil tuple emits no members. Otherwise ordinal keeps the container order, starting at
		// 0.
		if (!isNil())
		{
			int ordinal = 0;

			// re-generate nodes of members
			Iterator<XBRLFact> ft = getFactsContainer().iterator();
			for (; ft.hasNext();)
			{
				XBRLFact f = ft.next();
				link(f.generateNode(), ordinal++);
			}
		}
		return this;
	}

	@Override
	public void resetElements()
	{
		super.resetElements();
		factsContent.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#add(java.lang.Object)
	 */
	@Override
	public boolean add(final XBRLFact fact)
	{
		// Runs under the instance lock. delayEvents holds FactAdd/FactModified events until the
		// runnable ends. The one-element array carries the result out of the anonymous class.
		boolean is = false;

		getInstance().lock();
		try
		{
			final boolean[] ret = new boolean[1];
			getContainer().delayEvents(new Runnable()
			{
				public void run()
				{

					// The fact enters the facts container only if it was linked. A fact already
					// present returns false.
					if (link(fact))
					{
						fact.setParentFactsListLocal(XBRLFactTuple.this);
						getFactsContainer().add(fact);
						ret[0] = true;
					}
					else
					{
						ret[0] = false;
					}
				}
			}, "FactAdd", "FactModified"); //$NON-NLS-1$ //$NON-NLS-2$
			is = ret[0];
		}
		finally
		{
			getInstance().release();
		}
		return is;
	}

	private boolean link(XBRLFact fact)
	{
		boolean is = false;
		// check if already in
		if (!factsContent.childExists(fact))
		{
			// calculate new position
			int pos = getNewFactPosition(fact);
			if (pos >= 0)
			{
				is = link(fact, pos);
			}
		}
		return is;
	}

	/**
	 * The slot comes from the tuple's composition. If there is no definition, no position is
	 * found, or validation fails, the fact is appended: with 3 children it goes to index 3.
	 */
	private int getNewFactPosition(XBRLFact f)
	{
		XBRLTuple t = getElementDefinition();
		if (t != null)
		{
			try
			{
				XSDComposition composition = t.getComposition();
				XBRLFactsContainer.Position pos = new XBRLFactsContainer.Position();
				if (getFactsContainer().calculatePosition(pos, composition, f.getElementDefinition()))
				{
					return pos.index;
				}
			}
			catch (XBRLValidationException e)
			{
				// fall back to appending at the end
			}
		}
		return getNumberOfChildren();
	}

	/**
	 * Inserts the specified {@code fact} at the index specified by {@code i}
	 * 
	 * @param fact
	 * @param i
	 * @return true if the fact was inserted
	 */
	private boolean link(XBRLFact fact, int i)
	{
		boolean valid = false;
		// check if already in
		if (!factsContent.childExists(fact))
		{

			// add the fact
			factsContent.add(fact, i);
			valid = true;
		}
		return valid;
	}

	/*
	 * Removes the specified {@code fact} from this node.
	 * 
	 * @param fact
	 * @return
	 */
	private boolean unlink(XBRLFact fact)
	{
		boolean valid = false;
		valid = factsContent.remove(fact);
		return valid;
	}

	/*
	 * Removes the specified {@code facts} from this node.
	 * 
	 * @param facts
	 * @return
	 */
	private boolean unlink(Set<XBRLFact> facts)
	{
		boolean valid = false;
		for (XBRLFact f : facts)
		{
			// |= keeps removing after the first success. The result is true if any fact was
			// removed.
			valid |= factsContent.remove(f);
		}
		return valid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(final int index, final XBRLFact fact)
	{
		getInstance().lock();
		try
		{
			getContainer().delayEvents(new Runnable()
			{
				public void run()
				{
					// can be added?
					if (link(fact, index))
					{
						fact.setParentFactsListLocal(XBRLFactTuple.this);
						getFactsContainer().add(index - 0, fact);
					}
				}
			}, "FactAdd", "FactModified"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public Iterator<XBRLFactItem> getItems()
	{
		return getFactsContainer().getItems();
	}

	@Override
	public Iterator<XBRLFactItem> getItems(XBRLItem tag)
	{
		return getFactsContainer().getItems(tag);
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples()
	{
		return getFactsContainer().getTuples();
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples(XBRLTuple tag)
	{
		return getFactsContainer().getTuples(tag);
	}

	@Override
	public Iterator<XBRLFactItem> getItemsSg(XBRLItem tag)
	{
		return new FactIteratorSgFilter<XBRLFactItem>((getItems()), tag);
	}

	@Override
	public Iterator<XBRLFactTuple> getTuplesSg(XBRLTuple tag)
	{
		return new FactIteratorSgFilter<XBRLFactTuple>(getTuples(), tag);
	}

	@Override
	public int getNumberOfItems()
	{
		return getFactsContainer().getNumberOfItems();
	}

	@Override
	public int getNumberOfTuples()
	{
		return getFactsContainer().getNumberOfTuples();
	}

	@Override
	public Iterator<XBRLFact> iterator()
	{
		return getFactsContainer().iterator();
	}

	@Override
	public Iterator<XBRLFact> iterator2()
	{
		return getFactsContainer().iterator2();
	}

	/**
	 * Removes through the facts container under the lock and marks the tuple dirty when something
	 * was removed.
	 */
	@Override
	public boolean remove(XBRLFact fact)
	{
		getInstance().lock();
		try
		{
			boolean b = getFactsContainer().remove(fact);
			if (b)
				setDirty();
			return b;
		}
		finally
		{
			getInstance().release();
		}
	}

	@Override
	public boolean remove(Set<XBRLFact> facts)
	{
		getInstance().lock();
		try
		{
			boolean b = getFactsContainer().remove(facts);
			if (b)
				setDirty();
			return b;
		}
		finally
		{
			getInstance().release();
		}
	}

	/**
	 * Unlinks only the node content. The facts container, lock and dirty flag are left untouched.
	 */
	@Override
	public boolean removeFact(XBRLFact fact)
	{
		return unlink(fact);
	}

	@Override
	public boolean removeFacts(Set<XBRLFact> facts)
	{
		return unlink(facts);
	}

	@Override
	public void setParent(XBRLFactsList parent)
	{
		// Cached state is invalidated before reparenting.
		invalidate();
		super.setParent(parent);
	}

	@Override
	public int size()
	{
		return getFactsContainer().size();
	}

	/**
	 * Returns a string representing an identifying property of this object.
	 * 
	 * @return a string representing an identifying property of this object.
	 */
	public String getFriendlyName()
	{
		StringBuilder sb = new StringBuilder();
		String fmt1 = Messages.getString("XBRLFactTuple.0"); //$NON-NLS-1$
		String fmt2 = Messages.getString("DEFINED_IN"); //$NON-NLS-1$

		sb.append(String.format(fmt1, XMLTools.qnameToString3(getNodeName())));
		sb.append(' ');

		String pointer = getXPointerShorthandScheme();
		if (pointer == null)
			pointer = getXPointerXPath2Scheme();
		sb.append(String.format(fmt2, pointer));
		return sb.toString();
	}

	public String getFriendlyName(int style, LabelsProvider lp)
	{
		StringBuilder sb = new StringBuilder();
		String fmt2;

		if ((style & 0x20) == 0x20)
		{
			fmt2 = Messages.getString("XBRLFactTuple.0"); //$NON-NLS-1$
		}
		else
		{
			fmt2 = "%s"; //$NON-NLS-1$
		}

		sb.append(String.format(fmt2, super.getFriendlyName(style, lp)));

		if ((style & 2) == 2
				|| (style & 1) == 1)
		{
			sb.append(' ');
			sb.append(getFriendlyNameDefinedIn(style));
		}
		return sb.toString();
	}

	/**
	 * Returns the fact at the given position
	 * 
	 * @param position
	 * @return
	 */
	public XBRLFact get(int position)
	{
		return getFactsContainer().get(position);
	}

	/**
	 * Returns the position in this list of the specified {@code fact} or -1 if it
	 * is not a member.
	 * 
	 * @param fact
	 * 
	 * @return
	 */
	public int indexOf(XBRLFact fact)
	{
		return getFactsContainer().indexOf(fact);
	}

	@Override
	public int indexOf(XBRLFact fact, int n)
	{
		return getFactsContainer().indexOf(fact, n);
	}

	@Override
	public void clear() throws Throwable
	{
		// Order: invalidate, drop the members container, detach listeners and node content, then
		// clear the superclass.
		invalidate();
		if (factsContainer != null)
		{
			factsContainer.clear();
			factsContainer = null;
		}

		destroyContainers();
		super.clear();
	}

	@Override
	public int hashCode()
	{
		if (cachedHash != null)
		{
			return cachedHash;
		}

		// use only local path
		String pointer = getXPointerElementScheme();
		int pos = pointer.indexOf('#');
		if (pos >= 0)
		{
			pointer = pointer.substring(pos);
		}

		int h = pointer.hashCode();
		cachedHash = h;
		// accept change of hash value
		bChangeHashEnabled = true;

		return h;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof XBRLFactTuple))
			return false;
		XBRLFactTuple other = (XBRLFactTuple) obj;
		// A null members container equals only another null container.
		if (factsContainer == null)
		{
			if (other.factsContainer != null)
				return false;
		}
		else if (!factsContainer.equals(other.factsContainer))
			return false;
		return true;
	}

	/**
	 * This check goes one way only: each member here must match some member of other. other may
	 * hold extra members, and an empty tuple matches any tuple.
	 */
	@Override
	public boolean s_equal2(Object other)
	{
		if (!(other instanceof XBRLFactTuple))
		{
			return false;
		}
		XBRLFactTuple t2 = ((XBRLFactTuple) other);

		// all of this must match 't2'
		Iterator<XBRLFact> i1 = iterator();
		for (; i1.hasNext();)
		{
			boolean is = false;
			XBRLFact m1 = i1.next();

			Iterator<XBRLFact> f2 = t2.iterator();
			for (; f2.hasNext() && !is;)
			{
				XBRLFact m2 = f2.next();
				if (m1.s_equal2(m2))
					is = true;
			}

			if (!is)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isDuplicate(XBRLFact fact)
	{
		if (!(fact instanceof XBRLFactTuple))
		{
			return false;
		}
		return isDuplicate(this, (XBRLFactTuple) fact, false);
	}

	/**
	 * Besides name and period, the tuples need equal sizes, and each member of t1 must match a
	 * same-definition member of t2. Items must also be vEqual. Members are compared with the
	 * reversed flag set.
	 */
	private static boolean isDuplicate(XBRLFactTuple t1, XBRLFactTuple t2, boolean reversed)
	{
		if (t1.isSameNodeInfo(t2))
		{
			return false;
		}
		if (!t1.getNodeName().equals(t2.getNodeName()))
		{
			return false;
		}
		if (!reversed)
		{
			// check for same period
			if (!t1.pEqual(t2))
			{
				return false;
			}
		}
		else
		{
			// check for reverse period
			if (t1.pEqual(t2))
			{
				return false;
			}
		}
		if (t1.size() != t2.size())
		{
			return false;
		}

		XBRLFactTuple fact = t2;
		Iterator<XBRLFact> it = t1.iterator();
		while (it.hasNext())
		{
			boolean duplicate = false;
			XBRLFact membT1 = it.next();
			if (membT1 instanceof XBRLFactItem)
			{
				Iterator<XBRLFactItem> itF = fact.getItems(((XBRLFactItem) membT1).getElementDefinition());
				while (itF.hasNext() && !duplicate)
				{
					XBRLFactItem membF = itF.next();
					duplicate = ((XBRLFactItem) membT1).isDuplicate(membF, true) && ((XBRLFactItem) membT1).vEqual(membF);
				}
			}
			else if (membT1 instanceof XBRLFactTuple)
			{
				Iterator<XBRLFactTuple> itF = fact.getTuples(((XBRLFactTuple) membT1).getElementDefinition());
				while (itF.hasNext() && !duplicate)
				{
					XBRLFactTuple membF = itF.next();
					duplicate = isDuplicate((XBRLFactTuple) membT1, membF, true);
				}
			}
			if (!duplicate)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A tuple does not need UTR validation by its own, but its content could need it.
	 * 
	 * @see com.elbeno.xbrl.om.instance.XBRLFact#validateUTR(com.elbeno.xbrl.om.utr.UTRProcessor)
	 */
	@Override
	protected XBRLValidationReport validateUTR(UTRProcessor utrProcessor)
	{
		// The report is never null. It holds only the merged results of the members.
		XBRLValidationReport r = new XBRLValidationReport(getContainer());
		for (Iterator<XBRLFact> i = iterator(); i.hasNext();)
		{
			XBRLFact f = i.next();
			r.merge(f.validate(utrProcessor));
		}
		return r;
	}
}
