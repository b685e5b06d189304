/*
 * Builds and maintains a cached dimension model of an XBRL instance for the role and primary item
 * that the user has selected, and reports every change to listeners as InstanceExplorerEvent
 * codes. setInstance runs a full rebuild under the instance lock: it processes company keys, then
 * period columns, then indexes every item fact by element name into allFacts, then footnotes.
 * getHashtable lazily builds and caches, per role, item and root, the map from dimension QName to
 * Dimension (primary or presentation, identifier, instant and duration periods, explicit, typed
 * and duplicates), and addFact fills in members as facts arrive. update recomputes the selected
 * view and re-sends its dimensions and members, and findFact matches a set of chosen members
 * against the indexed facts, numbering several matches through a duplicates dimension. State
 * reaches the dimension objects through the shared dContext.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemHead;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.XDTValidCombinationSet;
import com.elbeno.xbrl.om.xdt.XDTVirtualDimension;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DimensionalInstanceExplorer
 */
public class DimensionalInstanceExplorer extends InstanceExplorerAbstract {
    private static final Logger log = LogManager.getLogger(DimensionalInstanceExplorer.class);
    /**
     * Used only when footnotes are processed at the end of setInstance.
     */
    private LangsProvider langsProvider;
    /**
     * Handed to every period dimension, PeriodMember and ColumnPeriod created here, so they all
     * share one beginning-of-year setting.
     */
    private HasBoySupport boySupport = null;
    /**
     * Supplies the selected primary item that keys the dimension table used by addFact, update and
     * getDimensionFromQName.
     */
    private HasDimensionsTableHeaderItem dimensionsTableHeader;
    /**
     * Supplies the role that every table lookup and fact indexing step works against; a null role
     * makes the public addFact return without doing anything.
     */
    private HasAccessSelectedRole selectedRoleProvider;

    /**
     * Shared context: the instance, the XDT processors and the typed dimensions domain controller.
     */
    private DimensionalInstanceExplorerCommonParametersContext dContext = new DimensionalInstanceExplorerCommonParametersContext();

    /**
     * Empty collection of dimensions, sent with list events.
     */
    private static final EmptyCollection<Dimension<?>> EmptyDimensionsCollection = new EmptyCollection<>();

    /**
     * All explored dimensions, as explored:
     * <p>
     * - First key: primary item role type, primary item.
     * - Second key: root element or primary item.
     */
    private Map<PackRoleTypeAndItem, Map<XMLElementDefinition, Map<QName, Dimension<?>>>> htDimensions = new HashMap<>();

    /**
     * If this Dimension is not null, then we are in duplicates mode for this DimensionalInstanceExplorer.
     */
    private DpDimension duplicatesDimension = null;

    /**
     * All Dimensions that are typed, in this Dimensional Instance Explorer.
     */
    private Collection<Dimension<?>> typedDimensions = null;

    /**
     * All facts for this instance, by element name.
     */
    private Map<QName, Collection<XDTFactWithVirtualDimensions>> allFacts = new HashMap<>();

    /**
     * This Boolean is set to true while we are adding facts to allFacts, when setInstance is called.  Internal
     * methods use this flag to know that they shouldn't process incoming facts, as we will handle them ourselves.
     */
    private boolean bOnAddingAllFacts = false;

    /**
     * Constructor of this object.
     *
     * @param langsProvider        lang provider
     * @param boySupport           boy support.
     * @param dimensionsTableHeader header item
     * @param selectedRoleProvider the selected role provider.
     * @param unitProvider         unit provider.
     */
    public DimensionalInstanceExplorer(LangsProvider langsProvider,
                                       HasBoySupport boySupport,
                                       HasDimensionsTableHeaderItem dimensionsTableHeader,
                                       HasAccessSelectedRole selectedRoleProvider, DefaultUnitProviderInterface unitProvider) {
        // The superclass keeps the unit provider; the remaining collaborators are stored for later
        // calls.
        super(unitProvider);
        this.langsProvider = langsProvider;
        this.boySupport = boySupport;
        this.dimensionsTableHeader = dimensionsTableHeader;
        this.selectedRoleProvider = selectedRoleProvider;
        // Gives the shared context a back-reference, so code holding only dContext
        // (collectDimensionsForFact among it) can call back into this explorer.
        dContext.dimensionalInstanceExplorer = this;
    }

    /**
     * Set the XDT Processors.
     *
     * @param xdt     XDT Processor
     * @param xdtInfo XDT Info Consumer
     */
    public void setXDTProcessors(XDTProcessor xdt, XDTInfosetConsumer xdtInfo) {
        // Must be called before facts with dimensions are indexed: getHashtable returns null for
        // an item when no processor is set, and addFact reads dContext.xdt directly to resolve
        // dimension QNames.
        dContext.xdt = xdt;
        dContext.xdtInfo = xdtInfo;
    }

    @Override
    protected BasicCompanyData getCompanyData(CompanyKey key) {
        // Creates the company entry on the first request for a key and sends event 300 for that
        // key only once; later calls return the stored entry with no event.
        BasicCompanyData companyData = htCompanyData.get(key);
        if (companyData == null) {
            companyData = new BasicCompanyData();
            htCompanyData.put(key, companyData);
            this.sendEvent(new InstanceExplorerEvent(this, 300, key, null));
        }
        return companyData;
    }


    @Override
    public void setInstance(XBRLInstance instance) {

        // The steps run in a fixed order (event 600, reset, keys, columns, facts, footnotes,
        // duplicates reset, event 601), and listeners rely on the 602 and 603 events arriving
        // between the stages.
        if (log.isDebugEnabled())
            log.debug("Set instance");

        // Sent before any state changes, even when the new instance is null, so listeners can drop
        // their old view first.
        this.sendEvent(new InstanceExplorerEvent(this,
                600,
                instance,
                null));


        // Stored before resetData and processing, because getInstance and the fact indexing code
        // read the instance from the shared context.
        dContext.instance = instance;

        // Without an instance there are no XDT processors either.
        if (instance == null) {
            dContext.xdt = null;
            dContext.xdtInfo = null;
        }

        // Reset
        resetData();

        if (instance != null) {

            // The lock covers keys, columns, facts and footnotes as a single unit, and the finally
            // block releases it even when one of those steps throws.
            instance.lock();
            try {
                // All Keys
                processKeys(instance);

                // All columns
                processColumns(instance);

                // Done with columns
                this.sendEvent(new InstanceExplorerEvent(this, 602, instance, null));

                // Next, add all facts.

                bOnAddingAllFacts = true;
                // While the flag is set, the public addFact returns at once, so listener callbacks
                // fired during bulk loading do not index the same facts a second time.
                addAllFacts(instance);
                bOnAddingAllFacts = false;

                // Sent after every item fact has been indexed and before footnotes are processed.
                this.sendEvent(new InstanceExplorerEvent(this, 603, instance, null));

                // Process Footnotes
                processFootnotes(instance, langsProvider);
            }
            finally {
                instance.release();
            }
        }

        // A new instance starts outside duplicates mode, and any old duplicates dimension is
        // announced as removed.
        resetDuplicatesDimension();

        // Closes the sequence opened by event 600 and is sent whether or not an instance was
        // given.
        this.sendEvent(new InstanceExplorerEvent(this, 601, instance, null));
        if (log.isDebugEnabled())
            log.debug("End of Set instance");

    }

    /**
     * Indexes only the XBRLFactItem objects returned by the root node's iterator, and gives each
     * one a fresh empty set to collect dimension names into. The call is made against the
     * currently selected role, so which dimensions get created depends on what is selected at load
     * time.
     */
    private void addAllFacts(XBRLInstance instance) {
        Iterator<XBRLFact> it = instance.getInstanceRootNode().iterator();
        while (it.hasNext()) {
            XBRLFact fact = it.next();
            // through the internal addFact: the public one ignores facts while bOnAddingAllFacts is set
            if (fact instanceof XBRLFactItem)
                this.addFact((XBRLFactItem) fact, new HashSet<>(), this.selectedRoleProvider.getSelectedRole());
        }
    }

    /**
     * Sends event 501 with the current duplicates dimension before dropping it; nothing is sent
     * when duplicates mode is already off.
     */
    public void resetDuplicatesDimension() {
        if (this.duplicatesDimension != null) {
            this.sendEvent(new InstanceExplorerEvent(this, 501, this.duplicatesDimension, null));
        }
        this.duplicatesDimension = null;
    }

    /**
     * Sends event 501 for each typed dimension, then empties the list but keeps it, so
     * updateSendEvents can reuse it; a null list is left untouched.
     */
    public void resetTypedDimensions() {
        if (null == typedDimensions)
            return;
        for (Dimension d : typedDimensions) {
            this.sendEvent(new InstanceExplorerEvent(this, 501, d, null));
        }
        typedDimensions.clear();
    }

    @Override
    protected void resetData() {
        // Empties each fact list before dropping the map, so no other holder of one of these lists
        // keeps stale facts; the cached dimension tables are dropped too, and then the superclass
        // resets its own data.
        for (Collection c : allFacts.values()) {
            c.clear();
        }
        allFacts.clear();
        htDimensions.clear();
        super.resetData();
    }

    /**
     * Get a hash table of Dimensions .
     * <p>
     * Pass either:
     * <p>
     * - roleType AND item.
     * - roleType and NOT item.
     *
     * @param roleType          role type.
     * @param item              item, optional.
     * @param container         - the container, optional
     * @param registerDimension - should dimension be registered?
     * @return table of dimensions, or null if none can be found.
     */
    private Map<QName, Dimension<?>> getHashtable(XBRLRoleType roleType, XBRLItem item, DTSContainer container,
                                                  boolean registerDimension) {

        // Resolves the container in order: a role that is neither virtual nor static supplies its
        // own, then the item's container is tried, and if neither gives one there is no table and
        // null is returned.
        if (roleType == null) {
            return null;
        }
        if (container == null && !(roleType.isVirtual() || roleType.isStatic())) {
            container = roleType.getContainer();

        }

        if (container == null && item != null) {
            container = item.getContainer();
        }

        if (container == null) {
            return null;
        }
        // Kosher, role/item are known.
        PackRoleTypeAndItem h = new PackRoleTypeAndItem(roleType, item);
        Map<XMLElementDefinition, Map<QName, Dimension<?>>> htDims;
        htDims = htDimensions.get(h);
        if (htDims == null) {
            // No dims in the hash table. Create one.....
            htDims = new HashMap<>();
            htDimensions.put(h, htDims);
        }

        // Role-only case: the table is keyed by the first presentation root of the role, or by the
        // first definition root if there is no presentation tree, and null is returned when the
        // role has neither.
        if (item == null) {
            // A role without an item. Is that role's relationship defined ?
            DTSExplorer dtsExplorer = new DTSExplorer(container);
            Collection<XBRLTreeRoot> coll = dtsExplorer.getRoots(roleType.getRoleAndArcroleURI(), PresentationLinkbase.lbType);

            if (coll.isEmpty()) {
                // No presentation. Is a def base defined ?

                coll = dtsExplorer.getRoots(roleType.getRoleAndArcroleURI(), DefinitionLinkbase.lbType);
                if (coll.isEmpty()) {
                    // No def base !
                    return null;
                }
            }
            // Now take the first root element....
            XMLElementDefinition rootNode = (XMLElementDefinition) coll.iterator().next().getNode();
            // A cached table is reused only when it already holds a DDimension. Any other cached
            // table is discarded and rebuilt, so a table started by the item path cannot stand in
            // for the role-only view.
            Map<QName, Dimension<?>> newDims = htDims.get(rootNode);
            boolean bExplicitMode = false;
            if (newDims != null) {
                for (Iterator<Dimension<?>> i = newDims.values().iterator(); i
                        .hasNext(); ) {
                    Dimension<?> d = i.next();
                    if (d instanceof DDimension) {
                        bExplicitMode = true;
                        break;
                    }
                }
                if (!bExplicitMode) {
                    newDims = null;
                }
            }
            // Builds the table from a DDimension over the roots. Each PMember adds identifier and
            // period entries to hsDimensions. processHsDimensions is called with bAllClosed set to
            // true, so only identifier, period and duplicates entries become dimensions, and any
            // other QName in the set is skipped.
            if (newDims == null) {
                newDims = new HashMap<>();
                htDims.put(rootNode, newDims);
                HashSet<ClsPackQNameContainer> hsDimensions = new HashSet<>();
                DDimension d = new DDimension(coll);
                newDims.put(d.getName(), d);
                d.processFactDimensions(hsDimensions, this.dContext);
                for (Member m : d.getMembers()) {

                    // Add the period dimension.
                    if (m instanceof PMember) {
                        PMember pm = (PMember) m;
                        this.addPeriodAndIdentifierDimensions(hsDimensions, pm);
                    }
                }
                // Add the 'no-presentation' dims...
                processHsDimensions(hsDimensions, newDims, this.dContext.xdt, true, roleType, registerDimension);
            }
            return newDims;

        }
        // Item case: nothing can be built without an XDT processor, so null is returned.
        XDTProcessor xdt = getXDTProc();
        if (xdt == null) {
            return null;
        }
        DTSBase docBase = container.getBase(DefinitionLinkbase.lbType, roleType);
        // The table is keyed by the highest primary item that can be reached upward through
        // domain-member arcs, so every item below one primary item shares that item's table.
        XBRLItem topItem = goUp(item, xdt, docBase);
        Map<QName, Dimension<?>> newDims = htDims.get(topItem);
        if (newDims == null) {
            newDims = new HashMap<>();
            htDims.put(topItem, newDims);
            HashSet<ClsPackQNameContainer> hs = new HashSet<>();
            // Stays true only while every hypercube of the top item is closed; a single open
            // hypercube lets processHsDimensions add the leftover dimension names afterwards.
            boolean bAllClosed = true;
            XDTPrimaryItem i = xdt.getPrimaryItem(topItem.getQName());
            // Dimensions are built only when the role has a definition base in the container and
            // the top item is an XDT primary item. Otherwise the new table gets only what
            // processHsDimensions makes from an empty set, which is nothing.
            if (container.isBaseDefined(DefinitionLinkbase.lbType, roleType) && i != null) {
                if (newDims.get(PDimension.getName(i)) == null) {

                    // Add primary dimension
                    try {
                        // Builds a PDimension from the primary item, and a DDimension either from
                        // the role's presentation roots or, when there are none, from a single
                        // parent-child relationship that ends at the top item.
                        PDimension pd = new PDimension(i, roleType);
                        DDimension dd = null;
                        Collection<XBRLTreeRoot> coll = new DTSExplorer(
                                container).getRoots(roleType.getRoleAndArcroleURI(), PresentationLinkbase.lbType);
                        if (coll.isEmpty()) {
                            // Use the single parent-child relationship, if there is exactly one.
                            XBRLRelationship r = null;
                            // Keeps a relationship only if it is the only one. With zero
                            // relationships r stays null; with one, r is that relationship; on the
                            // second, r is reset to null and the loop stops. Only the
                            // single-relationship case builds a DDimension.
                            for (XBRLRelationship r2 : GeneralIterable.asIterator(topItem.getToRelationships(
                                    container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child")))) {
                                if (r != null) {
                                    r = null;
                                    break;
                                }
                                r = r2;
                            }
                            if (r != null) {
                                XBRLRoleType roleTypeStdRole = container.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
                                XBRLTreeWalker w = new XBRLTreeWalker(r);
                                XBRLTreeRoot root = new XBRLTreeRoot(topItem, roleTypeStdRole, w);
                                root.addWalker(w);
                                coll.add(root);
                                dd = new DDimension(coll, topItem, true);
                            }
                        } else {
                            dd = new DDimension(coll, topItem, true);
                        }
                        Dimension<?> dx = dd;
                        // similarDimensions decides whether the presentation-based DDimension may
                        // be used in place of the PDimension; when it returns false, the
                        // PDimension goes into the table.
                        if (similarDimensions(pd, dd)) {
                            dx = dd;
                        } else {
                            dx = pd;
                        }

                        newDims.put(dx.getName(), dx);
                        for (Member m : dx.getMembers()) {
                            // Add the period dimension.
                            if (m instanceof PMember) {
                                PMember pm = (PMember) m;
                                this.addPeriodAndIdentifierDimensions(hs, pm);
                            }
                        }
                        // The listener sees event 500 only when registerDimension is set; update
                        // builds its table with the flag off and sends its own events later.
                        if (registerDimension)
                            this.sendEvent(new InstanceExplorerEvent(this, 500,
                                    dx, null));
                    } catch (LicenseVerificationException | XBRLValidationException exception) {
                    }
                }

                try {
                    // Add the explicit dims to hs
                    XDTProcessor xdtProcessor = XDTProcessor.create(item.getContainer());
                    this.collectDimensionsOnPrimaryItemHierarchy(item, roleType, hs, xdtProcessor);
                } catch (LicenseVerificationException | XBRLValidationException exception) {
                }

                // For each hypercube of the top primary item in the definition base: its closed
                // flag is folded into bAllClosed, each of its dimensions is dropped from hs
                // because it is created here, and a missing dimension becomes an XDimension when
                // typed (type 1) or an EDimension otherwise.
                for (Iterator<XDTHypercubeUse> j = i.getHypercubes(docBase); j
                        .hasNext(); ) {
                    XDTHypercubeUse x = j.next();
                    bAllClosed &= x.getClosed();
                    for (Iterator<XDTDimensionUse> k = x.getDimensions(); k
                            .hasNext(); ) {
                        // For each of the dims:
                        XDTDimensionUse y = k.next();
                        // Have we assigned a def to this dim ?
                        QName qn = XDimension.getName(y);
                        hs.remove(new ClsPackQNameContainer(qn, y, y.getContextElement(), true));
                        Dimension<?> d = newDims.get(qn);
                        if (d == null) {
                            // 1: typed dimension
                            if (y.getDimension().getDimensionType() == 1) {
                                // Typed
                                XDimension xd = new XDimension(this,
                                        x.getContextElement(), y, roleType);
                                newDims.put(xd.getName(), xd);
                                d = xd;
                            } else {
                                // Explicit
                                EDimension ed = new EDimension(this,
                                        y.getDimension(), x.getContextElement());
                                newDims.put(ed.getName(), ed);
                                d = ed;
                            }
                            // Just added a dim to the list.
                            if (registerDimension) {
                                this.sendEvent(new InstanceExplorerEvent(this,
                                        500, d, null));
                            }
                        }
                    }

                }
            }
            // Turns whatever is left in hs into dimensions. Names that no hypercube here covers
            // become EDimension or XDimension entries only if at least one hypercube is open.
            processHsDimensions(hs, newDims, xdt, bAllClosed, roleType, registerDimension);
        }
        return newDims;
    }

    /**
     * Recurses upward along live domain-member arcs, starting with the item's own hypercubes. An
     * arc is followed only when its parent link's role is the current role or when the current
     * role equals the arc's target role, and the parent is then explored under the target role
     * when the arc has one.
     */
    private void collectDimensionsOnPrimaryItemHierarchy(XBRLItem item, XBRLRoleType roleType,
                                                         Set<ClsPackQNameContainer> dims, XDTProcessor xdtProcessor) {
        collectDirectHypercubes(item, roleType, dims, xdtProcessor);
        XBRLRoleType curRole = roleType;
        for (XBRLRelationship r : GeneralIterable.asIterator(item.getToRelationships(xdtProcessor.getArcroleTypeDomainMember()))) {
            if (!r.isDead()) {
                XBRLRoleType nextRole = XDTProcessor.getTargetRole(r);
                if (r.getParentXBRL().getRoleType().equals(curRole) || curRole.equals(nextRole)) {
                    XMLFragment curItem = r.getFrom();
                    if (curItem instanceof XBRLItem) {
                        collectDimensionsOnPrimaryItemHierarchy((XBRLItem) curItem,
                                nextRole == null ?
                                        curRole : nextRole,
                                dims, xdtProcessor);
                    }
                }
            }
        }
    }

    /**
     * Adds a dimension entry only for hypercube uses whose getArcroleType() is 1, and only when
     * the item's container defines a definition base for the role and the item is an XDT primary
     * item. Each entry carries the dimension use and its context element.
     */
    private void collectDirectHypercubes(XBRLItem item, XBRLRoleType roleType, Set<ClsPackQNameContainer> dims, XDTProcessor xdtProcessor) {
        if (item.getContainer().isBaseDefined(DefinitionLinkbase.lbType, roleType)) {
            DTSBase base = item.getContainer().getBase(DefinitionLinkbase.lbType, roleType);
            XDTPrimaryItem i = xdtProcessor.getPrimaryItem(item.getQName());
            if (i != null) {
                for (XDTHypercubeUse hu : GeneralIterable.asIterator(i.getHypercubes(base))) {
                    if (hu.getArcroleType() == 1) {
                        for (XDTDimensionUse du : GeneralIterable.asIterator(hu.getDimensions())) {
                            dims.add(new ClsPackQNameContainer(du.getDimension().getItem().getQName(), du, du.getContextElement(), true));
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats the two dimensions as similar when their non-abstract PMembers are the same set in
     * both directions; abstract members and members that are not PMembers are ignored. For
     * example, DDimension {A abstract, B} and PDimension {B} are similar, while an empty
     * DDimension against a non-empty PDimension is not. A null DDimension is never similar.
     */
    private boolean similarDimensions(PDimension pd, DDimension dd) {
        if (dd == null)
            return false;
        if (dd.getMembers().isEmpty() && !pd.getMembers().isEmpty())
            return false;
        Collection<?> allPd = pd.getMembers();
        for (Member m : dd.getMembers()) {
            if (m instanceof PMember) {
                PMember pm = (PMember) m;
                if (pm.getMember().getItem().isAbstract())
                    continue;
                if (!allPd.contains(pm))
                    return false;
            }
        }
        Collection<?> allDd = dd.getMembers();
        for (Member m : pd.getMembers()) {
            if (m instanceof PMember) {
                PMember pm = (PMember) m;
                if (pm.getMember().getItem().isAbstract())
                    continue;
                if (!allDd.contains(pm))
                    return false;
            }
        }
        return true;
    }

    /**
     * Handles each collected entry by kind. Identifier, instant and duration are each looked at
     * only for their first entry and reused from the table when present. Duplicates takes the
     * cleared singleton. Any other name becomes a dimension only when bAllClosed is false: an
     * XDimension when the entry carries a dimension use, otherwise an EDimension with the entry's
     * container code.
     */
    private void processHsDimensions(Set<ClsPackQNameContainer> dims, Map<QName, Dimension<?>> newDims, XDTProcessor xdt, boolean bAllClosed, XBRLRoleType roleType, boolean registerDimension) {
        // Is the entity dimension there ???
        Dimension<?> dIdentifier = null, dInstant = null, dDuration = null;

        for (Iterator<ClsPackQNameContainer> i = dims.iterator(); i.hasNext(); ) {
            ClsPackQNameContainer clsPack = i.next();
            QName qname = clsPack.getName();
            int container = clsPack.getContainer();
            if (qname.equals(IdentifierDimension.getName(null)) && dIdentifier == null) {

                dIdentifier = newDims.get(IdentifierDimension.getName(null));
                if (dIdentifier == null) {
                    dIdentifier = new IdentifierDimension();
                    newDims.put(Dimension.entityDimension, dIdentifier);
                    // Just added a dim to the list.
                    if (registerDimension) {
                        this.sendEvent(new InstanceExplorerEvent(this,
                                500, dIdentifier, null));
                    }
                }

                // Now see if the period instant dimension is there?
            } else if (qname.equals(PeriodDimensionInstant.getName(null)) && dInstant == null) {


                dInstant = newDims.get(Dimension.periodDimensionInstant);
                if (dInstant == null) {
                    dInstant = new PeriodDimensionInstant(this.boySupport);
                    newDims.put(Dimension.periodDimensionInstant, dInstant);

                    // Just added a dim to the list.
                    if (registerDimension) {
                        this.sendEvent(new InstanceExplorerEvent(this,
                                500, dInstant, null));
                    }
                }

                // Now see if the period duration dimension is there?
            } else if (qname.equals(PeriodDimensionDuration.getName(null)) && dDuration == null) {

                dDuration = newDims.get(Dimension.periodDimensionDuration);
                if (dDuration == null) {
                    dDuration = new PeriodDimensionDuration(this.boySupport);
                    newDims.put(Dimension.periodDimensionDuration, dDuration);
                    // Just added a dim to the list.
                    if (registerDimension) {
                        this.sendEvent(new InstanceExplorerEvent(this,
                                500, dDuration, null));
                    }
                }
            } else if (qname.equals(DpDimension.duplicatesDimension)) {
                // Add the dim if needed.
                if (newDims.get(Dimension.duplicatesDimension) == null) {
                    // The duplicates dimension is a single shared instance, so clearing it here
                    // also clears the members seen by every other table that holds it.
                    DpDimension duplicatesDim = DpDimension.SINGLETON.clear();
                    newDims.put(Dimension.duplicatesDimension, duplicatesDim);
                    if (registerDimension) {
                        this.sendEvent(new InstanceExplorerEvent(this,
                                500, duplicatesDim, null));
                    }
                }
            } else {
                if (!bAllClosed) {
                    XDTDimension xdim = xdt.getDimension(qname);
                    Dimension<?> d0 = newDims.get(EDimension
                            .getName(xdim));
                    if (d0 == null) {
                        Dimension<?> dNew;
                        XDTDimensionUse duse = clsPack.getDimensionUse();
                        if (duse == null) {
                            dNew = new EDimension(this,
                                    xdim,
                                    container);
                        } else {
                            dNew = new XDimension(this,
                                    container, duse, roleType);
                        }
                        newDims.put(dNew.getName(), dNew);
                        if (registerDimension) {
                            this.sendEvent(new InstanceExplorerEvent(this,
                                    500, dNew, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, a null item adds all three entries. A non-abstract
     * XBRLItem adds the identifier entry plus the instant or duration entry that matches its
     * period type, and an abstract item or a non-item element adds nothing.
     */
    private void addPeriodAndIdentifierDimensions(Set<ClsPackQNameContainer> hs, XMLElementDefinition item) {
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem))
            hs.add(new ClsPackQNameContainer(IdentifierDimension.getName(null), null, 0, true));
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem) && ((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.INSTANT)
            hs.add(new ClsPackQNameContainer(PeriodDimensionInstant.getName(null), null, 0, true));
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem) && ((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.DURATION)
            hs.add(new ClsPackQNameContainer(PeriodDimensionDuration.getName(null), null, 0, true));

    }

    /**
     * Same rules as above, except that an instant item whose member is flagged BOY or EOY goes
     * under the duration entry instead of the instant one. For example, an instant balance shown
     * at the beginning of the year adds identifier plus duration.
     */
    private void addPeriodAndIdentifierDimensions(Set<ClsPackQNameContainer> hs, PMember pm) {
        XMLElementDefinition item = pm.getMember().getItem();
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem))
            hs.add(new ClsPackQNameContainer(IdentifierDimension.getName(null), null, 0, true));
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem) &&
                (((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.INSTANT && !pm.isBOY() && !pm.isEOY()))
            hs.add(new ClsPackQNameContainer(PeriodDimensionInstant.getName(null), null, 0, true));
        if (item == null || (!item.isAbstract()) && (item instanceof XBRLItem) &&
                (((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.DURATION || ((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.INSTANT && (pm.isBOY() || pm.isEOY())))
            hs.add(new ClsPackQNameContainer(PeriodDimensionDuration.getName(null), null, 0, true));
    }

    /**
     * Only the first domain-member arc that qualifies is used: its base must match the definition
     * base, or the base role must equal the arc's target role. For a chain C under B under A,
     * goUp(C) returns A if A is a primary item; if A is not one, goUp(B) returns B, and goUp(C)
     * then returns B if B is primary and C otherwise.
     */
    private XBRLItem goUp(XBRLItem item, XDTProcessor xdt, DTSBase docBase) {
        Iterator<XBRLRelationship> i = item.getToRelationships(xdt.getArcroleTypeDomainMember());
        while (i.hasNext()) {
            boolean bGoOn = true;
            XBRLRelationship r = i.next();
            DTSBase base = r.getDTSBase();
            bGoOn = bGoOn && (base.equals(docBase) || docBase.getRole().equals(XDTProcessor.getTargetRole(r)));

            if (bGoOn) {
                XBRLItem upper = goUp((XBRLItem) r.getFrom(), xdt, base);
                // Did we make it to a primary item ?
                XDTPrimaryItem x = xdt.getPrimaryItem(upper.getQName());
                if (x != null) {
                    return upper;
                }
                // No it is not: stay on the current item.
                return item;
            }
        }
        return item;
    }

    /**
     * Resets duplicates mode and the typed list, creating the list on first use, so the send step
     * starts from empty state. Without an instance the params stay null. The table is built with
     * registerDimension off, so no 500 events are sent while it is gathered.
     */
    private void updateGatherInfo(UpdateParams params) {
        this.duplicatesDimension = null;
        if (this.typedDimensions != null) {
            this.typedDimensions.clear();
        } else {
            this.typedDimensions = new LinkedList<>();
        }
        if (this.dContext.instance == null)
            return;
        // The table is read under the instance lock, and the lock is released in the finally block
        // even if building the table throws.
        this.dContext.instance.lock();
        try {
            XBRLRoleType role = this.selectedRoleProvider.getSelectedRole();
            params.item = this.dimensionsTableHeader.getSelectedPrimaryItem();
            params.htDims = this.getHashtable(role, params.item,
                    this.dContext.instance.getContainer(), false);
        } finally {

            // End sync
            this.dContext.instance.release();

        }
    }

    /**
     * Events 604 and 605 bracket everything sent here; the outer finally guarantees 605 even on
     * early return or failure.
     */
    private void updateSendEvents(UpdateParams params) {
        // Send a pseudo-column event
        this.sendEvent(new InstanceExplorerEvent(this, 604, EmptyDimensionsCollection, null));
        try {
            if (this.duplicatesDimension != null) {
                this.sendEvent(new InstanceExplorerEvent(this, 501, this.duplicatesDimension, null));
            }
            if (this.typedDimensions != null) {
                Collection<Dimension<?>> r = this.typedDimensions;
                for (Dimension<?> d : r) {
                    this.sendEvent(new InstanceExplorerEvent(this,
                            501, d, null));
                }
            }

            // Without an instance an event 502 with an empty collection is sent and nothing else
            // follows.
            if (this.dContext.instance == null) {
                // No instance: reset
                this.sendEvent(new InstanceExplorerEvent(this, 502, EmptyDimensionsCollection, null));
                return;
            }

            // A null table means the role or item could not be resolved, so no dimension or member
            // events are sent.
            if (params.htDims == null) {
                // We don't yet know the dimensions involved.
                return;
            }

            // Stability is required at this point.
            this.dContext.instance.lock();
            try {

                // Add the companies and the periods.
                Dimension dIdf = null, dP1 = null, dP2 = null;
                // Picks the first instant, duration and identifier dimensions in the table and
                // records every TYPED dimension; those three are the only ones whose members are
                // rebuilt from the contexts.
                for (Iterator<Dimension<?>> i = params.htDims.values().iterator(); i
                        .hasNext(); ) {
                    Dimension<?> d = i.next();

                    if (d instanceof PeriodDimensionInstant
                            && dP1 == null) {

                        dP1 = d;
                    }
                    if (d instanceof PeriodDimensionDuration
                            && dP2 == null) {
                        dP2 = d;
                    }
                    if (d instanceof IdentifierDimension
                            && dIdf == null) {
                        dIdf = d;
                    }
                    if (d.getType() == Dimension.DimensionType.TYPED) {
                        // The dim is typed: its members come from the contexts.
                        this.typedDimensions.add(d);
                    }
                }
                // Period members are cleared first so that they are rebuilt only from the contexts
                // that exist now.
                if (dP1 != null) {
                    ((PeriodDimension) dP1).clear();
                }
                if (dP2 != null) {
                    ((PeriodDimension) dP2).clear();
                }


                LinkedList<InstanceExplorerEvent> coll = new LinkedList<>();
                // Members are rebuilt only when an identifier dimension and at least one period
                // dimension exist. Each context then adds its entity member and its instant or
                // duration member, and only a successful addMember, meaning a new member, queues
                // an event 503.
                if ((dP1 != null || dP2 != null) && dIdf != null) {
                    Iterator<XBRLContext> it = this.dContext.instance.getInstanceRootNode().getContexts();
                    while (it.hasNext()) {
                        XBRLContext context = it.next();
                        XBRLPeriod period = context.getPeriod();
                        XBRLEntity entity = context.getEntity();
                        XBRLScenario scenario = context.getScenario();
                        XBRLSegment segment = entity.getSegment();
                        Map<QName, XMLFragment> dimScenario = null;
                        Map<QName, XMLFragment> dimSegment = null;
                        IdentifierMember id = new IdentifierMember(new CompanyKey(entity), dIdf);
                        if (dIdf.addMember(id)) {
                            coll.add(new InstanceExplorerEvent(this, 503,
                                    id, params.item));
                        }

                        PeriodMember pm = null;
                        if (period.isInstant() && dP1 != null) {
                            // Add an instant member.
                            pm = new PeriodMember(period, this.boySupport, dP1);
                            if (dP1.addMember(pm)) {
                                coll.add(new InstanceExplorerEvent(this, 503,
                                        pm, params.item));
                            }
                        }
                        if (period.isDuration() && dP2 != null) {
                            // Add a duration member.
                            pm = new PeriodMember(period, this.boySupport, dP2);
                            if (dP2.addMember(pm)) {
                                coll.add(new InstanceExplorerEvent(this, 503,
                                        pm, params.item));
                            }
                        }

                        // Typed members come from context content: container 4 reads the scenario
                        // and container 3 reads the segment. Each context's dimension data is
                        // fetched at most once and shared by all typed dimensions, and the first
                        // child element of the matching fragment becomes the member.
                        for (Dimension<?> d : this.typedDimensions) {
                            if (d instanceof EDimension) {
                                EDimension ed = (EDimension) d;
                                // 4: scenario, 3: segment
                                int container = ed.getContainer();
                                Map<QName, XMLFragment> dims = null;
                                if (container == 4) {
                                    if (dimScenario == null) {
                                        dimScenario = this.getXDTProc().getDimData(scenario, false);
                                    }
                                    dims = dimScenario;
                                } else if (container == 3) {
                                    if (dimSegment == null) {
                                        dimSegment = this.getXDTProc().getDimData(segment, false);
                                    }
                                    dims = dimSegment;
                                }

                                if (dims != null) {
                                    XMLFragment ele = dims.get(ed.getName());
                                    if (ele != null) {
                                        ele = ele.getNthElement(0);
                                        XMLFragmentMember xm = new XMLFragmentMember(ele, ed, null);
                                        if (ed.addMember(xm)) {
                                            coll.add(new InstanceExplorerEvent(this, 503,
                                                    xm, params.item));
                                        }
                                    }
                                }

                            }
                            if (d instanceof XDimension) {
                                XDimension xd = (XDimension) d;
                                int container = xd.getContainer();
                                Map<QName, XMLFragment> dims = null;
                                if (container == 4) {
                                    if (dimScenario == null) {
                                        dimScenario = this.getXDTProc().getDimData(
                                                scenario, false);
                                    }
                                    dims = dimScenario;
                                } else if (container == 3) {
                                    if (dimSegment == null) {
                                        dimSegment = this.getXDTProc().getDimData(
                                                segment, false);
                                    }
                                    dims = dimSegment;
                                }

                                if (dims != null) {
                                    XMLFragment ele = dims.get(xd.getName());
                                    if (ele != null) {
                                        ele = ele.getNthElement(0);
                                        XMLFragmentMember xm = new XMLFragmentMember(ele, xd, null);
                                        if (xd.addMember(xm)) {
                                            coll.add(new InstanceExplorerEvent(this, 503,
                                                    xm, params.item));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // All dimensions are announced before the queued member events, so a listener has
                // already seen the dimension of each member it receives.
                for (Dimension<?> d : params.htDims.values()) {
                    this.sendEvent(new InstanceExplorerEvent(this, 500, d, params.item));
                }

                for (InstanceExplorerEvent event : coll) {
                    this.sendEvent(event);
                }
                // Event the sending of the dimension list is now through.
                this.sendEvent(new InstanceExplorerEvent(this, 502,
                        htDimensions.values(), params.item));
            } finally {
                this.dContext.instance.release();
            }
        } finally {
            this.sendEvent(new InstanceExplorerEvent(this,
                    605, EmptyDimensionsCollection,
                    null));
        }
    }

    /**
     * Update this DimensionalInstanceExplorer: gathers the dimensions of the selected role and primary item and
     * sends the matching events.
     */
    public void update() {
        // Gathers, under the lock, the table for the current role and primary item, then sends the
        // events; the params object carries the table from one step to the other.
        UpdateParams params = new UpdateParams();
        updateGatherInfo(params);
        updateSendEvents(params);
    }

    public XDTProcessor getXDTProc() {
        return this.dContext.xdt;
    }

    /**
     * Adds the facts of the given item found in the list and in its tuples to allFacts.
     *
     * @param l    instance facts list.
     * @param item the item whose facts are added.
     * @return collection of facts of the item.
     */
    private Collection<XDTFactWithVirtualDimensions> addAllFacts(XBRLFactsList l, XBRLItem item) {
        // Indexes the item's facts from the list and, recursively, from every tuple, then returns
        // the allFacts entry, which is null when the item has no facts anywhere. A null list
        // returns a new empty list that is not stored.
        Collection<XDTFactWithVirtualDimensions> c;

        if (l == null) {
            c = new LinkedList<>();
            return c;
        }

        Iterator<XBRLFactItem> it = l.getItems(item);
        while (it.hasNext()) {
            XBRLFactItem itemfact = it.next();
            addFact(itemfact, new HashSet<>(), this.selectedRoleProvider.getSelectedRole());
        }
        Iterator<XBRLFactTuple> ft = l.getTuples();
        while (ft.hasNext()) {
            addAllFacts(ft.next(), item);
        }
        return allFacts.get(item.getQName());
    }

    /**
     * Builds a wrapper with the same virtual-dimension members, so that the remove call, which
     * relies on that class's equality, can find the indexed entry. Deleted and blank facts are
     * then purged, and an emptied key is dropped so a later findFact reindexes that item.
     */
    private void delFact(XBRLFactItem fact) {
        QName dfn = fact.getElementDefinition().getQName();
        Collection<XDTFactWithVirtualDimensions> cux = allFacts.get(dfn);

        if (cux != null) {
            XDTFactWithVirtualDimensions xfct = new XDTFactWithVirtualDimensions(fact, this.getXDTProc(), this.getXDTInfosetConsumer(), false);
            addVirtualDimensions(xfct);
            cux.remove(xfct);
            cleanDeleted(cux);
            if (cux.isEmpty()) {
                allFacts.remove(dfn);
            }
        }

    }

    /**
     * Matches are gathered first and removed afterwards, because removing while iterating the same
     * collection would break the iteration.
     */
    private void cleanDeleted(Collection<XDTFactWithVirtualDimensions> cux) {
        LinkedList<XDTFactWithVirtualDimensions> ll = new LinkedList<>();
        for (XDTFactWithVirtualDimensions x : cux) {
            // A blank fact counts as deleted.
            if (x.getFact().isDeleted() || x.getFact().isBlank()) {
                ll.add(x);
            }
        }
        cux.removeAll(ll);
    }

    /**
     * Looks up the table for the selected primary item rather than for the fact's own element; a
     * null table means the fact is not indexed at all. The identifier and matching period
     * dimensions are created on demand, with an event 500, and the fact's entity and period
     * members are added with an event 503 only when new.
     */
    private void addFact(XBRLFactItem fact, Set<ClsPackQNameContainer> dims, XBRLRoleType role) {
        this.collectDimensionsForItemDefinition(fact.getElementDefinition(), dims, role);
        Map<QName, Dimension<?>> htDimensions = this.getHashtable(
                role,
                dimensionsTableHeader.getSelectedPrimaryItem(),
                fact.getContainer(), true);
        if (htDimensions == null) {
            return;
        }

        Dimension dIdf = htDimensions.get(Dimension.entityDimension);

        if (dIdf == null) {
            dIdf = new IdentifierDimension();
            htDimensions.put(Dimension.entityDimension, dIdf);
            this.sendEvent(new InstanceExplorerEvent(this, 500, dIdf, null));
        }
        IdentifierMember id = new IdentifierMember(new CompanyKey(fact
                .getContext().getEntity()), dIdf);
        if (dIdf.addMember(id)) {
            this.sendEvent(new InstanceExplorerEvent(this, 503, id, null));
        }
        // A period that is neither instant nor duration adds no period member.
        if (fact.getContext().getPeriod().isInstant()) {
            Dimension d = htDimensions.get(Dimension.periodDimensionInstant);
            if (d == null) {
                d = new PeriodDimensionInstant(this.boySupport);
                htDimensions.put(Dimension.periodDimensionInstant, d);

                this.sendEvent(new InstanceExplorerEvent(this, 500, d, null));
            }
            PeriodMember i = new PeriodMember(fact.getContext().getPeriod(),
                    this.boySupport, d);
            if (d.addMember(i)) {
                this.sendEvent(new InstanceExplorerEvent(this, 503, i, null));
            }
        } else if (fact.getContext().getPeriod().isDuration()) {
            Dimension d = htDimensions.get(Dimension.periodDimensionDuration);
            if (d == null) {
                d = new PeriodDimensionDuration(this.boySupport);
                htDimensions.put(Dimension.periodDimensionDuration, d);
                this.sendEvent(new InstanceExplorerEvent(this, 500,
                        d, null));
            }
            PeriodMember p = new PeriodMember(fact.getContext().getPeriod(),
                    this.boySupport, d);
            if (d.addMember(p)) {
                this.sendEvent(new InstanceExplorerEvent(this, 503, p, null));
            }
        }

        // For each dimension in the fact's context, a dimension missing from the table is created
        // only for this check (EDimension when the processor knows it, UndefDimension otherwise)
        // and is not stored. A typed value is added as a member only when no equal member is
        // already in the dimension's domain.
        FContext xFContext = new FContext(fact.getElementDefinition(), fact.getContext());
        for (QName qname : xFContext.getDimensions()) {
            Dimension<?> d = htDimensions.get(qname);
            if (d == null) {
                XDTDimension xDim = this.dContext.xdt.getDimension(qname);
                if (xDim != null) {
                    d = new EDimension(this, xDim,
                            xFContext.getDimensionContainer(qname));
                } else {
                    d = new UndefDimension(qname, Dimension.DimensionType.UNKNOWN);
                }

            }
            if (d != null) {
                if (d.getType().equals(Dimension.DimensionType.TYPED)) {
                    XMLFragment fragment = xFContext.getDimension(qname);
                    XMLFragmentMember xm = new XMLFragmentMember(fragment.getNthElement(0), d, null);
                    boolean b = true;
                    for (Member mx : d.getDomain()) {
                        if (mx.equals(xm)) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        this.addFragmentMember(xm, null);
                    }
                }
            }
        }

        // Facts are indexed by node name, and an equal wrapper already in the list is not added
        // again.
        Collection<XDTFactWithVirtualDimensions> cux = allFacts.get(fact.getNodeName());
        if (cux == null) {
            cux = new LinkedList<>();
            allFacts.put(fact.getNodeName(), cux);
        }
        XDTFactWithVirtualDimensions xfct =
                new XDTFactWithVirtualDimensions(fact, this.getXDTProc(), this.getXDTInfosetConsumer(), false);
        addVirtualDimensions(xfct);
        if (!cux.contains(xfct)) {
            cux.add(xfct);
        }
    }

    /**
     * Attaches the current member of each virtual dimension found in the superclass's allMembers
     * to the wrapper, except members of the instant-mode dimension; with allMembers null, nothing
     * is attached.
     */
    private void addVirtualDimensions(XDTFactWithVirtualDimensions xfct) {
        // Are there other members that are virtual ?
        if (this.allMembers != null)
            for (Member m : this.allMembers) {
                Dimension<?> tempDim = m.getDimension();
                if (tempDim instanceof XDTVirtualDimension) {
                    if (!Dimension.instantModeDimension.equals(tempDim.getName())) {
                        xfct.put((XDTVirtualDimension) m.getDimension(), m);
                    }
                }
            }
    }

    /**
     * Without an infoset consumer nothing is collected except the duplicates entry. With a role,
     * the item's hypercubes and its domain-member ancestors supply the names; without a role, the
     * valid scenario (4) and segment (3) combinations do. Duplicates mode always adds its name at
     * the end.
     */
    void collectDimensionsForItemDefinition(XMLElementDefinition xmlElementDefinition, Set<ClsPackQNameContainer> dims, XBRLRoleType role) {
        XDTInfosetConsumer xdtInfoIr = this.getXDTInfosetConsumer();
        if (xdtInfoIr == null) {
            log.error("is is null. No dimensional information?");
            return;
        }
        XDTDimensionalPrimaryItem xfci = xdtInfoIr.getPrimaryItem(xmlElementDefinition.getQName());
        if (xfci != null) {
            //Look for hypercubes in ancestors
            if (role != null)
                try {
                    // A licence or validation failure here just leaves the set without hierarchy
                    // dimensions.
                    XDTProcessor xdtProcessor = XDTProcessor.create(xmlElementDefinition.getContainer());
                    if (xmlElementDefinition instanceof XBRLItem) {
                        this.collectDimensionsOnPrimaryItemHierarchy((XBRLItem) xmlElementDefinition, role, dims, xdtProcessor);
                    }
                } catch (LicenseVerificationException | XBRLValidationException exception) {
                }
            else {
                // 4: scenario, 3: segment
                this.processCombinations(
                        xfci.getScenarioCombinations(),
                        4,
                        dims);
                this.processCombinations(
                        xfci.getSegmentCombinations(),
                        3, dims);
            }
        }
        if (this.duplicatesDimension != null) {
            dims.add(new ClsPackQNameContainer(Dimension.duplicatesDimension, null, 0, true));
        }
    }

    /**
     * Does the indexing half of addFact: it collects names through the shared context for the
     * selected role and stores the wrapper without building any dimension table or sending events.
     */
    void collectDimensionsForFact(XBRLFactItem fact, Set<ClsPackQNameContainer> dims) {
        this.dContext.dimensionalInstanceExplorer.collectDimensionsForItemDefinition(fact.getElementDefinition(), dims,
                this.selectedRoleProvider.getSelectedRole());
        Collection<XDTFactWithVirtualDimensions> cux = allFacts.get(fact.getNodeName());
        if (cux == null) {
            cux = new LinkedList<>();
            allFacts.put(fact.getNodeName(), cux);
        }
        XDTFactWithVirtualDimensions xfct =
                new XDTFactWithVirtualDimensions(fact, this.getXDTProc(), this.getXDTInfosetConsumer(), false);
        // Also look for virtual dimensions
        addVirtualDimensions(xfct);
        if (!cux.contains(xfct)) {
            cux.add(xfct);
        }
    }

    /**
     * Adds one entry per combination head whose dimension use has getArcroleType() equal to 1,
     * tagged with the given container code; a null collection adds nothing.
     */
    private void processCombinations(
            Collection<XDTValidCombinationSet> coll,
            int nPackCode,
            Set<ClsPackQNameContainer> dims) {
        if (coll != null) {
            for (Iterator<XDTValidCombinationSet> it = coll.iterator(); it
                    .hasNext(); ) {

                XDTValidCombinationSet s = it.next();
                for (Iterator<XDTCombinationItemHead> it3 = s.iterator(); it3
                        .hasNext(); ) {
                    XDTCombinationItemHead d = it3.next();
                    if (d.getDimensionUse().getArcroleType() == 1) {
                        dims.add(new ClsPackQNameContainer(
                                d.getDimensionName(),
                                d.getDimensionUse(),
                                nPackCode, true));
                    }
                }
            }
        }
    }

    /**
     * Populate columns of the Dimensional Instance Explorer.
     *
     * @param instance instance to process.
     */
    protected void processColumns(XBRLInstance instance) {
        // Sends event 100 with a ColumnPeriod for every context, records instant dates and the end
        // dates of non-forever durations, and remembers the first context's entity for the
        // contexts it adds later.
        Set<GregorianCalendar> hsInstant = new HashSet<>();
        Set<GregorianCalendar> hsDuration = new HashSet<>();
        XBRLEntity un = null;
        Iterator<XBRLContext> i = instance.getInstanceRootNode().getContexts();
        while (i.hasNext()) {
            XBRLContext context = i.next();
            if (un == null) {
                un = context.getEntity();
            }
            XBRLPeriod p = context.getPeriod();
            if (p.isInstant()) {
                hsInstant.add(p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
            }
            if (p.isDuration() && !p.isForever()) {
                // Duration end date
                hsDuration.add(p
                        .getGregorianCalendarDate(XBRLPeriod.DATE_END));
            }
            ColumnPeriod cp = new ColumnPeriod(this.boySupport, p);
            this.sendEvent(new InstanceExplorerEvent(this,
                    100, cp, null));
        }

        // For each duration end date that no instant context has, a new instant context for the
        // first entity is added to the instance itself and announced as a column, so that every
        // duration end also gets an instant column. With no contexts at all, un stays null and
        // nothing is added.
        if (un != null) {

            // Add an instant context for each duration end that has none.
            Iterator<GregorianCalendar> l = hsDuration.iterator();
            while (l.hasNext()) {
                GregorianCalendar g = l.next();
                if (!hsInstant.contains(g)) {
                    GregorianCalendar g2 = XBRLPeriod.adjust24h(g, false);
                    XBRLPeriod newPeriod = new XBRLPeriod(instance.getContainer(),
                            g2, false, false);
                    XBRLContext newContext = new XBRLContext(instance.getContainer(), un, newPeriod, null);
                    try {
                        instance.getInstanceRootNode().addContext(newContext);
                        ColumnPeriod cp = new ColumnPeriod(this.boySupport,
                                newPeriod);
                        this.sendEvent(new InstanceExplorerEvent(this,
                                100, cp, null));
                    } catch (XBRLInconsistentDTSException e) {
                        // Ignore.
                    }
                }
            }
        }
    }

    @Override
    public void clear() {
        // Unlike resetData, this also sets typedDimensions to null and leaves duplicates mode, so
        // the next updateGatherInfo creates a new list.
        htDimensions.clear();

        this.allFacts.clear();
        if (this.typedDimensions != null) {
            this.typedDimensions.clear();
            this.typedDimensions = null;
        }
        this.duplicatesDimension = null;
        super.clear();
    }

    @Override
    public void addContext(XBRLContext context) {
        //Nothing to do
    }

    @Override
    public void factChangedContext(XBRLFactItem item, XBRLContext original, XBRLContext newContext) {
        // Any element whose fact list holds a fact with the original context loses its whole list.
        // findFact rebuilds a missing list from the instance the next time it is asked, which
        // picks up the new context.
        if (original.equals(newContext))
            return;
        // Find fact and remove.
        LinkedList<QName> list = new LinkedList<>();
        for (QName q : allFacts.keySet()) {
            for (XDTFactWithVirtualDimensions xFactWDim : allFacts.get(q)) {
                if (xFactWDim.getFact().getContext().equals(original))
                    list.add(q);
            }
        }
        for (QName q : list) {
            allFacts.remove(q);
        }
    }


    @Override
    public Iterator<XBRLContext> getCompatibleContexts(XBRLFactItem f) {
        // Only the fact's own context is offered.
        Collection<XBRLContext> coll = new LinkedList<>();
        coll.add(f.getContext());
        return coll.iterator();
    }

    @Override
    public void factChangedUnit(XBRLFactNumeric fact,
                                XBRLUnit original, XBRLUnit newUnit) {
    }

    @Override
    public XBRLFactItem findFact(Collection<Member<?>> members) {
        // Collects the events raised while matching and sends them only after the search is
        // finished.
        LinkedList<InstanceExplorerEvent> addEvents = new LinkedList<>();
        XBRLFactItem fact = findFact(members, addEvents);
        for (InstanceExplorerEvent event : addEvents)
            this.sendEvent(event);
        return fact;
    }

    @Override
    public XBRLFactItem findFact(
            Collection<Member<?>> members,
            List<InstanceExplorerEvent> addEvents) {
        // Works on a copy so that the period adjustments and member removals below do not change
        // the caller's collection. Without a primary member there is no item to search, so null is
        // returned.
        List<Member<?>> members2 = new LinkedList<>(members);
        // Important : first find the item.
        MemberInfo primary = null;
        for (Member<?> m : members2) {
            if (m.isPrimary()) {
                primary = ((PMember) m).getMember();
                break;
            }
        }
        if (primary == null)
            return null;
        Collection<HandleDateStep.InstantMode> mode = new LinkedList<>();
        HandleDateStep.InstantMode localIm = null;
        Member<?> imMember = null;
        // Only the first instant-mode member is honoured; the loop stops as soon as one is found.
        for (Member<?> m : members2) {
            Dimension<?> d = m.getDimension();
            if (d != null && d.getName().equals(Dimension.instantModeDimension)) {
                localIm = (HandleDateStep.InstantMode) m.getMember();
                mode.add(localIm);
                imMember = m;
            }
            if (localIm != null)
                // Leave, only one instant-mode possible.
                break;
        }
        PeriodDimension dInstant = null,
                dDuration = null;
        // Now find the period
        ColumnPeriod cp = null;
        Member<?> pm = null,
                pmc = null;
        // Records the instant or duration period member and its column. A combined-period member
        // gives its duration part when the mode is BOP or EOP or when the item is a duration item,
        // and its instant part otherwise.
        for (Member<?> m : members2) {
            Dimension<?> d = m.getDimension();
            if (d == null) {
                continue;
            }
            if (d.getName().equals(Dimension.periodDimensionInstant)) {
                if (d instanceof PeriodDimension) {
                    dInstant = (PeriodDimension) d;
                    Object o = m.getMember();
                    if (o instanceof ColumnPeriod) {
                        cp = (ColumnPeriod) o;
                        pm = m;
                    }
                }
            } else if (d.getName().equals(Dimension.periodDimensionDuration)) {
                if (d instanceof PeriodDimension) {
                    dDuration = (PeriodDimension) d;
                    Object o = m.getMember();
                    if (o instanceof ColumnPeriod) {
                        cp = (ColumnPeriod) o;
                        pm = m;
                    }
                }
            } else if (d.getName().equals(Dimension.periodDimensionCombined)) {
                pmc = m;
                Object o = m.getMember();
                if (o instanceof ValidCombinationsFilter.PeriodCombination) {
                    ValidCombinationsFilter.PeriodCombination pc = (ValidCombinationsFilter.PeriodCombination) o;
                    XMLElementDefinition item = primary.getItem();
                    boolean b = localIm == HandleDateStep.InstantMode.BOP || localIm == HandleDateStep.InstantMode.EOP;
                    if (!b && item instanceof XBRLItem) {
                        b |= ((XBRLItem) item).getPeriodType() == XBRLItem.PeriodType.DURATION;
                    }
                    if (b) {
                        cp = pc.getDurationPart();
                    } else {
                        cp = pc.getInstantPart();
                    }
                }
            }
            if (dInstant != null && dDuration != null && localIm != null) {
                break;
            }
        }

        // Correct for start-of-period.
        if (HandleDateStep.InstantMode.BOP == localIm && cp != null && cp.isDuration()) {
            if (dInstant == null) {
                dInstant = new PeriodDimensionInstant(this.boySupport);
            }
            GregorianCalendar dt = cp.getStart();
            cp = new ColumnPeriod(this.boySupport, dt, dt);
            members2.add(new PeriodMember(cp, dInstant));
            // Devalue the period member/combination member
            members2.remove(pm);
            if (pmc != null) {
                members2.remove(pmc);
            }
        }

        // Correct for end-of-period.
        if (HandleDateStep.InstantMode.EOP == localIm && cp != null && cp.isDuration()) {
            if (dDuration == null) {
                dDuration = new PeriodDimensionDuration(this.boySupport);
            }
            GregorianCalendar dt = cp.getEnd();
            cp = new ColumnPeriod(this.boySupport, dt, dt);
            members2.add(new PeriodMember(cp, dDuration));
            // Devalue the period member/combination member
            members2.remove(pm);
            if (pmc != null) {
                members2.remove(pmc);
            }
        }
        // The instant-mode member is handed to factMatches only through the mode collection, so it
        // is removed from the members that must match.
        if (imMember != null) {
            // Devalue this, it is not to be matched.
            members2.remove(imMember);
        }

        // Facts of an item that is not indexed yet, or whose list was dropped, are indexed on
        // demand from the instance root node.
        Collection<XDTFactWithVirtualDimensions> coll = allFacts.get(primary.getItem().getQName());
        if (coll == null) {
            // Add all the facts for this item. The primary item makes this qualified
            XMLElementDefinition item = primary.getItem();
            if (item instanceof XBRLItem) {
                coll = this.addAllFacts(this.dContext.instance.getInstanceRootNode(),
                        (XBRLItem) item);
            }
        }

        if (coll == null) {
            return null;
        }
        // Insertion order is kept, so duplicate numbering and the returned fact follow the order
        // of the indexed list.
        Set<XDTFactWithVirtualDimensions> matchingFacts = new LinkedHashSet<>();
        // Which parts of the fact content must be matched?
        HashSet<QName> dims = new HashSet<>();
        // Only QName, typed-PMember, fragment and group members name context dimensions that must
        // be matched.
        collectAllDimensionsToMatch(dims,
                members2);
        // A fact matches when its context has no dimension outside the requested set (apart from
        // the QName-valued dimensions dropped below) and both passes of factMatches accept every
        // member. It is then accepted only if dimToMatch is empty afterwards, so any requested
        // dimension still left in that set rejects the fact.
        for (XDTFactWithVirtualDimensions current : coll) {
            if (current.getFact().isDeleted()) {
                continue;
            }
            Set<QName> dimToMatch = new HashSet<>(dims);
            FContext cx = new FContext(current.getFact().getElementDefinition(),
                    current.getFact().getContext());
            Set<QName> fcs = new HashSet<>(cx.getDimensions());
            fcs.removeAll(dimToMatch);
            // Drop whatever would be in the qname combos, since we deliver that separately....
            Set<QName> p = new HashSet<>();
            for (QName q : fcs) {
                if (current.getDimensionValue(q) instanceof QName) {
                    if (cx.getDimension(q) == null) {
                        p.add(q);
                    }
                }
            }
            fcs.removeAll(p);

            // If there is any dimension in the current fact that does not match any of
            // the requested ones, the fact does not match.
            boolean bCandidate = fcs.isEmpty();
            for (Iterator<Member<?>> j = members2.iterator(); bCandidate
                    && j.hasNext(); ) {
                Member<?> m = j.next();
                Dimension<?> d = m.getDimension();
                bCandidate = d.factMatches(current, m, dimToMatch, mode);
            }

            for (Iterator<Member<?>> j = members2.iterator(); bCandidate
                    && j.hasNext(); ) {
                Member<?> m = j.next();
                Dimension<?> d = m.getDimension();
                bCandidate = d.factMatches(current, m, mode);
            }
            if (bCandidate && dimToMatch.isEmpty()) {
                matchingFacts.add(current);
            }
        }

        // A single match is returned directly and duplicates mode is left as it is.
        if (matchingFacts.size() == 1) {
            // One only!
            Iterator<XDTFactWithVirtualDimensions> fs = matchingFacts.iterator();
            XBRLFactItem f = fs.next().getFact();
            return f;
        }
        // Several matches switch on duplicates mode. The matches are numbered 1..n in order and
        // each wrapper gets its number; for example three matches get members 1, 2 and 3, and the
        // fact numbered 1 is returned. Events are queued only for the dimension when first created
        // and for newly added members.
        if (matchingFacts.size() > 1) {
            XBRLFactItem f;
            // More than one is actually found. Specific procedure.
            if (this.duplicatesDimension == null) {
                this.duplicatesDimension = DpDimension.SINGLETON.clear();
                addEvents.add(new InstanceExplorerEvent(this, 500,
                        this.duplicatesDimension, null));
            }
            int i = 1;
            for (XDTFactWithVirtualDimensions fct : matchingFacts) {
                MemberDuplicate md = new MemberDuplicate(i, duplicatesDimension);
                boolean b = this.duplicatesDimension.addMember(md);
                fct.put(duplicatesDimension, md);
                if (b) {
                    addEvents.add(new InstanceExplorerEvent(this, 503, md, null));
                }
                i++;
            }

            Iterator<XDTFactWithVirtualDimensions> fs = matchingFacts.iterator();
            f = fs.next().getFact();
            return f;
        }
        return null;
    }

    /**
     * Group members add all their dimension names; other member kinds add nothing.
     */
    private void collectAllDimensionsToMatch(
            Set<QName> dims,
            Collection<Member<?>> members) {
        for (Member<?> m : members) {
            if (m instanceof MemberQName) {
                dims.add(m.getDimension().getName());
            } else if (m instanceof PMember
                    && m.getDimension() instanceof XDimension) {
                dims.add(m.getDimension().getName());
            } else if (m instanceof XMLFragmentMember) {
                dims.add(m.getDimension().getName());
            } else if (m instanceof GroupOfDimensionsMember) {
                dims.addAll(((GroupOfDimensionsMember) m).getDimensions());
            }
        }
    }

    /**
     * Items get identifier and period entries first, then the dimensions reachable for the given
     * role.
     */
    public Collection<ClsPackQNameContainer> getItemDimensions(
            XMLElementDefinition element,
            XBRLRoleType r) {
        Set<ClsPackQNameContainer> hsDimensions = new HashSet<>();
        if (element instanceof XBRLItem) {
            this.addPeriodAndIdentifierDimensions(
                    hsDimensions, element);
        }
        this.collectDimensionsForItemDefinition(
                element,
                hsDimensions, r);
        return hsDimensions;
    }

    /**
     * Passing a null container lets getHashtable resolve it from the role or item. With
     * registration on, building the table for the first time sends event 500 for each new
     * dimension.
     */
    public Dimension<?> getDimensionFromQName(
            QName qname) {
        Map<QName, Dimension<?>> htDims = this.getHashtable(
                this.selectedRoleProvider.getSelectedRole(),
                this.dimensionsTableHeader.getSelectedPrimaryItem(), null, true);
        if (htDims == null)
            return null;
        Dimension<?> d = htDims.get(qname);
        return d;
    }

    @Override
    public void addFact(XBRLFact fact) {
        XBRLRoleType role = this.selectedRoleProvider.getSelectedRole();
        // Ignored without an instance or selected role, and during the bulk load in setInstance.
        if (this.dContext.instance == null || role == null || bOnAddingAllFacts)
            return;
        if (fact instanceof XBRLFactItem) {
            Set<ClsPackQNameContainer> featuringQnames = new HashSet<>();
            // The set is prefilled with identifier and period names, filled further during
            // indexing, and then compared against the table.
            this.addPeriodAndIdentifierDimensions(featuringQnames, fact.getElementDefinition());
            this.addFact((XBRLFactItem) fact, featuringQnames, role);
            Map<QName, Dimension<?>> hsQnames = this.getHashtable(role,
                    this.dimensionsTableHeader.getSelectedPrimaryItem(), fact.getContainer(), true);
            if (hsQnames == null) {
                return;
            }

            // For each name missing from the table: the duplicates name only turns on duplicates
            // mode, with no event; any other name gets an EDimension that is announced with event
            // 500 but not stored in the table.
            for (ClsPackQNameContainer c : featuringQnames) {
                QName q = c.getName();
                int container = c.getContainer();
                if (!hsQnames.containsKey(q)) {
                    Dimension<?> d = null;
                    if (q.equals(Dimension.duplicatesDimension)) {
                        if (this.duplicatesDimension == null) {
                            this.duplicatesDimension = DpDimension.SINGLETON.clear();
                        }
                    } else {
                        XDTDimension xDim = this.getXDTProc()
                                .getDimension(q);
                        d = new EDimension(this, xDim, container);
                    }

                    if (d != null) {
                        this.sendEvent(new InstanceExplorerEvent(this, 500, d, null));
                    }
                }
            }
        }
    }

    @Override
    public void delFact(XBRLFact fact, XBRLFactsList parent) {
        // Only item facts are removed from the index; nothing happens without an instance.
        if (this.dContext.instance == null)
            return;
        if (fact instanceof XBRLFactItem) {
            // reset item
            delFact((XBRLFactItem) fact);
        }
    }

    /**
     * The member is announced with event 503 only when addMember accepts it, and componentName is
     * passed on as the event's last argument.
     */
    public void addFragmentMember(XMLFragmentMember xm, String componentName) {
        if (xm.getDimension().addMember(xm)) {
            // The member is new: announce it.
            this.sendEvent(new InstanceExplorerEvent(this, 503, xm, componentName));
        }
    }

    @Override
    public XBRLInstance getInstance() {
        if (dContext == null)
            return null;
        return dContext.instance;
    }

    @Override
    public void setNewColumns(boolean newColumns) {
        //No code
    }

    /**
     * The controller is kept in the shared context, where the dimension objects can reach it.
     */
    public void setTypedDimensionsDomainController(
            TypedDimensionsDomainController control) {
        this.dContext.typedDimensionsDomainController = control;
    }

    public TypedDimensionsDomainController getTypedDimensionsDomainController() {
        return this.dContext.typedDimensionsDomainController;
    }

    public XDTInfosetConsumer getXDTInfosetConsumer() {
        return this.dContext.xdtInfo;
    }

    /**
     * Carries the selected item and its table from the gather step to the send step; a null table
     * tells the send step there is nothing to announce.
     */
    private class UpdateParams {
        Map<QName, Dimension<?>> htDims = null;
        XBRLItem item = null;
    }

}
