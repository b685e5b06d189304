/*
 * Turns a structural XBRL table into a row and column grid that Swing can display and that can
 * also be written out as a table model XML fragment. The constructor only gathers the open aspect
 * nodes, and layout() must run next. It filters the facts, narrows each open node's values through
 * the editor source and resolver, projects each axis's breakdown into levels of headers, then
 * crosses every leaf z, y and x header to record per-axis aspect values, z slices and the row and
 * column counts. Cells are built on demand from the current z level and the y and x leaf headers
 * at a position, and their facts are found by matching members through a lazily built classifier.
 * The tag selector set, the per-cell lookup maps and the header maps are shared by the layout
 * pass, cell creation and XML output, and the clearing methods reset them between runs.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.dts.CompanyKey;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.rstable.RSTableOpenFilter;
import com.elbeno.xbrl.om.rstable.RSTableProcessor;
import com.elbeno.xbrl.om.table.Axis;
import com.elbeno.xbrl.om.table.FilterHelper;
import com.elbeno.xbrl.om.table.HasBreakdownTree;
import com.elbeno.xbrl.om.table.PackStringAndFragment;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.definition.ConceptAspectInterface;
import com.elbeno.xbrl.om.table.definition.ConceptAspectNode;
import com.elbeno.xbrl.om.table.definition.ConceptAspectRule;
import com.elbeno.xbrl.om.table.definition.ConceptsAspectInterface;
import com.elbeno.xbrl.om.table.definition.DimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.DimensionTypedRule;
import com.elbeno.xbrl.om.table.definition.EntityIdentifierAspectInterface;
import com.elbeno.xbrl.om.table.definition.EntityIdentifiersAspectInterface;
import com.elbeno.xbrl.om.table.definition.ExplicitDimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.ExplicitDimensionsAspectInterface;
import com.elbeno.xbrl.om.table.definition.OpenContextComponentRuleSet;
import com.elbeno.xbrl.om.table.definition.PeriodAspectInterface;
import com.elbeno.xbrl.om.table.definition.PeriodsAspectInterface;
import com.elbeno.xbrl.om.table.definition.TypedDimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.TypedDimensionsAspectInterface;
import com.elbeno.xbrl.om.table.definition.UnitAspectInterface;
import com.elbeno.xbrl.om.table.definition.UnitsAspectInterface;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteNoMatchingConstraintSet;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTagSelectorClash;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.CollectionArray;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.table.AbstractTableModel;
import javax.xml.namespace.QName;

/**
 * As a Swing table model it reports leaf y headers as rows and leaf x headers as columns; row and
 * column numbers passed to the cell methods count from 1, matching the header positions used
 * throughout.
 */
public class XBRLTableLayout extends AbstractTableModel {

	private static final long serialVersionUID = -3238433851664136604L;
	/**
	 * Source of axes, breakdowns and the table definition; set once in the constructor.
	 */
	private XBRLStructuralTable structuralTable;
	/**
	 * Facts left after filtering by the table definition in expansion(); the classifier built by
	 * getFactsSelector() reads them, so it stays null until layout() runs.
	 */
	private XBRLFactsList factsSource;

	/**
	 * Per-axis effective breakdown, created lazily by getEffectiveBreakdown() and emptied at the
	 * start of prepareAxisMetadata() so projection starts from fresh header trees.
	 */
	private HashMap<Axis, EffectiveBreakdown> htEffectiveBg = new HashMap<Axis, EffectiveBreakdown>(3);
	
	/**
	 * For each cell built by createCell(), maps each resolved member to the axis whose header
	 * supplied its aspect; read back through getAxisOnCell().
	 */
	private Map<Cell, Map<Object, Axis>> htByCellAxis = new ConcurrentHashMap<Cell, Map<Object, Axis>>();	
	/**
	 * For each cell built by createCell(), maps a resolved member to the aspect that produced it;
	 * only untagged rule set aspects are recorded here.
	 */
	private Map<Cell, Map<Object, Aspect<?>>> htByCellAspect = new ConcurrentHashMap<Cell, Map<Object, Aspect<?>>>();
	/**
	 * Passed to CellHeader.findAspect() on every attribution lookup and read by
	 * getAspectOnCell(Object, CellHeader); clearByCellAspect() clears each header key before
	 * emptying it.
	 */
	private Map<CellHeader, Map<Object, Aspect<?>>> htByCellHeaderAspect = new ConcurrentHashMap<CellHeader, Map<Object, Aspect<?>>>();
	/**
	 * Concept names met during the layout pass: resolved concept members, or every concept of an
	 * unresolved concept aspect node.
	 */
	private Set<QName> concepts = new HashSet<QName>();
	/**
	 * Per-axis maps from aspect identity to the distinct members, in first-seen order, that the
	 * axis headers supplied during layout; an unresolved aspect is stored in place of its member.
	 * They are rebuilt by prepareAxisMetadata() and their Integer keys drive
	 * discoverMissingAspects().
	 */
	private Header zHeader = null;
	private Header yHeader = null;
	private Header xHeader = null;

	// Open aspects
	private List<XBRLDefinitionNode> openBreakdowns = new LinkedList<XBRLDefinitionNode>();
	/**
	 * Bit mask of the concept, entity identifier and period aspects that no axis constrains, using
	 * the same aspect numbers as expansion().
	 */
	private int missingAspects = 0;
	/**
	 * Classifier over factsSource used to find the facts of a cell; built lazily and refilled by
	 * each later expansion().
	 */
	private FactsListClassifier fClassifier = null;

	/**
	 * Current z level, counted from 1, used when building cells; -1 means none chosen yet, and
	 * getCellAt(), createModel() and getItemAt() then pick level 1.
	 */
	private int zIndex;
	/**
	 * Number of leaf y headers and leaf x headers found by the last complete
	 * prepareAxisMetadata(); each is 1 for an axis the table lacks, because a blank header stands
	 * in for it.
	 */
	private int rowCount;
	private int columnCount;
	/**
	 * Counters kept only for callers: this class stores and returns them but never reads them
	 * itself.
	 */
	private int __numZExcluded = 0;
	private int __numZMissingCombinationsExcluded = 0;
	private int __totZMissingCombinations = 0;
	
	/**
	 * Projection of each axis: level number mapped to the group and header cells of that level,
	 * keyed by column number; null until the first performProyection().
	 */
	private Map<Axis, SortedMap<Integer, GroupWithCells>> htHeader = null;
	/**
	 * Each z slice found by the layout pass mapped to the column number of its z leaf header, in
	 * visiting order; its size is the number of z levels.
	 */
	private Map<AxisSlice, Integer> htContentOfZHeaderByLevel = new LinkedHashMap<AxisSlice, Integer>();

	// The untagged rule set always sorts last
	private static Comparator<String> comp = new Comparator<String>() {
		// Two ordinary tags compare as plain strings, so tags b, a and the untagged marker sort as
		// a, b, marker.
		public int compare(String t1, String t2) {
			boolean t1s = t1.equals("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
			boolean t2s = t2.equals("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
			if (!t1s && !t2s) {
				int ret = t1.compareTo(t2);
				return ret;
			} else if (t1s && t2s) {
				return 0;
			} else if (t1s) {
				return 1;
			} else if (t2s) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Scratch set of the tag selectors of one cell's three headers, ordered by comp; createCell()
	 * and gatherCellData() each clear and refill it, so it only holds the tags of the latest call.
	 */
	private TreeSet<String> sortedTagSelectors = new TreeSet<String>(comp);
	/**
	 * Aspects touched by gatherCellData(); clear() calls resetNode() on each and then empties the
	 * list, and nothing else shrinks it.
	 */
	private List<Aspect<?>> toClearAspects = new LinkedList<Aspect<?>>();


	/**
	 * Only gathers open aspect nodes; the counts stay 0 and the z level unset until layout()
	 * succeeds.
	 */
	public XBRLTableLayout(XBRLStructuralTable table) throws XTValidationException, XFException {
		this.structuralTable = table;
		rowCount = 0;
		columnCount = 0;
		zIndex = -1;

		// Must follow the assignment of structuralTable, which it walks.
		processOpenBreakdowns();
	}

	/**
	 * Starts from 25, that is concept 1 plus entity identifier 8 plus period 16, and clears the
	 * bit of each Integer aspect identity found as a key in any axis header. With concept on x and
	 * period on z the result is 8, so only the entity identifier is left unconstrained. Keys that
	 * are not Integers are ignored.
	 */
	private void discoverMissingAspects() {
		// Period, entity identifier and concept
		missingAspects = 25;
		// These locals shadow the header fields but read the same objects through
		// getAxisHeaderInfo(); an axis whose header is null is skipped.
		Header zHeader = getAxisHeaderInfo(Axis.z);

		if (zHeader != null)
			for (Object key : zHeader.keySet())
				if (key instanceof Integer)
					missingAspects &= ~((Integer) key);

		Header xHeader = getAxisHeaderInfo(Axis.x);

		if (xHeader != null)
			for (Object key : xHeader.keySet())
				if (key instanceof Integer)
					missingAspects &= ~((Integer) key);

		Header yHeader = getAxisHeaderInfo(Axis.y);

		if (yHeader != null)
			for (Object key : yHeader.keySet())
				if (key instanceof Integer)
					missingAspects &= ~((Integer) key);
	}

	/**
	 * Only meaningful after layout() has completed; before that it is 0.
	 */
	public int getMissingAspects() {
		return missingAspects;
	}

	/**
	 * Runs three steps in order: expansion() resolves open aspect values, prepareAxisMetadata()
	 * projects the axes and gathers cell data, and discoverMissingAspects() reads the gathered
	 * headers. If a thread interrupt stops either of the first two, the later steps are skipped
	 * and partial state remains; on success the z level is reset to unset so the next cell request
	 * starts at level 1.
	 */
	public void layout(XBRLFactsList fList, EditorSource editorSource, OpenAspectValueResolver resolver) throws XFException, XTValidationException {
		if (expansion(fList, editorSource, resolver)) {
			if (prepareAxisMetadata()) {
				discoverMissingAspects();
				zIndex = -1;
			}
		}
	}

	/**
	 * Rebuilds openBreakdowns from every breakdown of every axis, in axis order and depth-first
	 * within each tree.
	 */
	private void processOpenBreakdowns() {
		openBreakdowns.clear();

		for (Axis a : GeneralIterable.asIterator(structuralTable.getAxis())) {
			for (XBRLBreakdown b : GeneralIterable.asIterator(structuralTable.getBreakdown(a).getBreakdowns())) {
				collectOpenBreakdowns(b, openBreakdowns);
			}
		}
	}

	/**
	 * Filters the facts for the table and refreshes an existing classifier. Then, for each open
	 * aspect node, it filters again by the node, gathers the distinct values of every aspect bit
	 * the node carries and stores them in the node's resolvers. Returns false when the thread is
	 * interrupted, which is checked once after each node, leaving later nodes unresolved.
	 */
	private boolean expansion(XBRLFactsList fList, EditorSource editorSource, OpenAspectValueResolver resolver) throws XTValidationException, XFException {
		XBRLTable tableDefinition = structuralTable.getTableDefinition();
		factsSource = FilterHelper.filter(structuralTable, tableDefinition, fList);

		// When null, the classifier is created later by getFactsSelector() from the new
		// factsSource, so both paths end up with the same facts.
		if (fClassifier != null) {
			fClassifier.clearFacts();
			fClassifier.addFacts(factsSource);
		}

		// Each open breakdown has its own facts classifier
		for (XBRLDefinitionNode aNode : openBreakdowns) {
			// Only aspect nodes carry the aspect mask and resolvers used below, so any other open
			// node stops the run with an exception.
			if (!(aNode instanceof XBRLAspectNode))
				throw new RuntimeException("Unexpected open breakdown node");

			XBRLAspectNode aspectNode = (XBRLAspectNode) aNode;
			// The node's classifier sees only facts that pass both the table filter and the node's
			// own filter.
			XBRLFactsList aspectNodeFacts = FilterHelper.filter(structuralTable, aspectNode, factsSource);
			int aspects = aspectNode.getAspects();
			FactsListClassifier aFClassifier = new FactsListClassifier(aspectNodeFacts, aspects, tableDefinition.getContainer());
			try {
				// Optional filter handed to editorSource: the target of the node's first
				// relationship on the RSTable aspect node filter arcrole, kept only if it is an
				// RSTableOpenFilter; it stays null when there is no RSTable processor or arcrole.
				RSTableOpenFilter filter = null;
				RSTableProcessor processor = (RSTableProcessor) aspectNode.getContainer().getProcessor("RSTable");

				if (processor != null) {
					XBRLArcroleType filterArcrole = processor.getAspectNodeFilterArcrole();

					if (filterArcrole != null) {
						Iterator<XBRLRelationship> i = aspectNode.getFromRelationships(filterArcrole);

						if (i.hasNext()) {
							XMLFragment f = i.next().getTo();
							if (f instanceof RSTableOpenFilter)
								filter = (RSTableOpenFilter) f;
						}
					}
				}

				// Concept
				if ((aspects & 1) == 1) {
					// Values keep the classifier's order; the whole aspect mask is passed with a
					// null dimension, as for every non-dimension aspect below.
					Set<QName> values = new LinkedHashSet<QName>(aFClassifier.getAspectDistinctValues(aspects, null));

					if (editorSource != null)
						editorSource.processAspect(1, null, values, filter);

					if (resolver != null) {
						// A selected Collection keeps only the values it contains, a single
						// selected object keeps only itself, and null leaves the set as found:
						// values A, B, C with B selected become just B. eliminateMarked() then
						// sees the narrowed set, and the same steps repeat for each aspect below.
						Object selectedObjects = resolver.getSelectedAspectValue(1, null);						
						
						if (selectedObjects instanceof Collection)
							values.retainAll((Collection<?>) selectedObjects);
						else if (selectedObjects != null)
							values.retainAll(CollectionArray.asCollection(new Object[]{selectedObjects}));

						resolver.eliminateMarked(1, null, values);
					}
					// The node's concept resolver receives the final set, which may be empty.
					aspectNode.getConceptAspectResolver().setValues(values);
				}

				// Period
				if ((aspects & 16) == 16) {
					Set<XBRLPeriod> values = new LinkedHashSet<XBRLPeriod>(aFClassifier.getAspectDistinctValues(aspects, null));

					if (editorSource != null)
						editorSource.processAspect(16, null, values, filter);

					if (resolver != null) {
						Object selectedObjects = resolver.getSelectedAspectValue(16, null);						
						
						if (selectedObjects instanceof Collection)
							values.retainAll((Collection<?>) selectedObjects);
						else if (selectedObjects != null)
							values.retainAll(CollectionArray.asCollection(new Object[]{selectedObjects}));

						resolver.eliminateMarked(16, null, values);
					}

					aspectNode.getPeriodAspectResolver().setValues(values);
				}

				// Dimension
				if ((aspects & 32) == 32) {
					Set<Object> values = null;

					// A node that depends only on the taxonomy takes its members from the DTS
					// instead of the facts, so members with no facts can still become headers.
					if (aspectNode.isDTSDependantOnly()) {
						values = new LinkedHashSet<Object>(aspectNode.getAspectDistinctValuesFromDTS());
					} else {
						values = new LinkedHashSet<Object>(aFClassifier.getAspectDistinctValues(aspects, aspectNode.getDimension()));
					}

					if (editorSource != null)
						editorSource.processAspect(32, aspectNode.getDimension(), values, filter);

					if (resolver != null) {
						Object selectedObjects = resolver.getSelectedAspectValue(32, aspectNode.getDimension());						
						
						if (selectedObjects instanceof Collection)
							values.retainAll((Collection<?>) selectedObjects);
						else if (selectedObjects != null)
							values.retainAll(CollectionArray.asCollection(new Object[]{selectedObjects}));

						resolver.eliminateMarked(32, aspectNode.getDimension(), values);
					}

					aspectNode.getDimensionAspectResolver().setValues(values);
				}

				// Entity identifier
				if ((aspects & 8) == 8) {
					// Entities go into a TreeSet ordered by the entity comparator, so they come
					// out sorted and entities that the comparator ranks equal collapse into one.
					Set<XBRLEntity> values = new TreeSet<XBRLEntity>(XBRLEntity.EntityComparatorInstance);
					values.addAll(aFClassifier.getAspectDistinctValues(aspects, null));

					if (editorSource != null)
						editorSource.processAspect(8, null, values, filter);

					if (resolver != null) {
						Object selectedObjects = resolver.getSelectedAspectValue(8, null);						
						
						if (selectedObjects instanceof Collection)
							values.retainAll((Collection<?>) selectedObjects);
						else if (selectedObjects != null)
							values.retainAll(CollectionArray.asCollection(new Object[]{selectedObjects}));

						resolver.eliminateMarked(8, null, values);
					}

					aspectNode.getEntityIdentifierAspectResolver().setValues(values);
				}

				// Unit
				if ((aspects & 4) == 4) {
					Set<Object> values = new LinkedHashSet<Object>(aFClassifier.getAspectDistinctValues(aspects, null));

					if (editorSource != null)
						editorSource.processAspect(4, null, values, filter);

					if (resolver != null) {
						Object selectedObjects = resolver.getSelectedAspectValue(4, null);							
						
						if (selectedObjects instanceof Collection)
							values.retainAll((Collection<?>) selectedObjects);
						else if (selectedObjects != null)
							values.retainAll(CollectionArray.asCollection(new Object[]{selectedObjects}));

						resolver.eliminateMarked(4, null, values);
					}

					aspectNode.getUnitAspectResolver().setValues(values);
					aspectNode.getUnitAspectResolver().setValues(values);
				}

				// Checked after all aspects of the node are stored, so an interrupted run leaves
				// this node complete and later nodes untouched.
				if (Thread.currentThread().isInterrupted())
					return false;
			} finally {
				// Runs on every exit, including the interrupt return and any exception, so each
				// per-node classifier is released.
				aFClassifier.clear();
			}
		}

		return true;
	}

	/**
	 * Adds the breakdown itself when it is an open definition node, then recurses into every child
	 * use, so open nodes nested under open nodes are collected too, each parent before its
	 * descendants.
	 */
	private void collectOpenBreakdowns(HasBreakdownTree bg, List<XBRLDefinitionNode> results) {
		if (bg instanceof XBRLDefinitionNode && bg.isOpen())
			results.add((XBRLDefinitionNode) bg);

		for (XBRLDefinitionNodeUse childUse : GeneralIterable.asIterator(bg.getBreakdownTree()))
			collectOpenBreakdowns(childUse.getDefinitionNode(), results);
	}

	public XBRLStructuralTable getStructuralTable() {
		return this.structuralTable;
	}

	/**
	 * Builds and caches the effective breakdown of an axis on first request; the cache lives until
	 * clearEffectiveBreakdownCache().
	 */
	private EffectiveBreakdown getEffectiveBreakdown(Axis axis) {
		EffectiveBreakdown ret = htEffectiveBg.get(axis);

		if (ret == null) {
			ret = new EffectiveBreakdown(structuralTable.getBreakdown(axis));
			htEffectiveBg.put(axis, ret);
		}

		return ret;
	}

	/**
	 * @return An iterator on the axis defined for this table.
	 */
	public Iterator<Axis> getAxis() {
		// Projects the axes on first use, so the keys are the axes the structural table reports.
		if (htHeader == null)
			performProyection();

		return htHeader.keySet().iterator();
	}

	/**
	 * @param axis The axis to check
	 * @return true if the supplied axis is defined for the supplied table.
	 */
	public boolean isAxisDefined(Axis axis) {
		if (htHeader == null)
			performProyection();

		return htHeader.containsKey(axis);
	}

	/**
	 * Returns the field for the axis, which is null before the first prepareAxisMetadata().
	 */
	private Header getAxisHeaderInfo(Axis axis) {
		switch (axis) {
			case x:
				return xHeader;
			case y:
				return yHeader;
			case z:
				return zHeader;
			default:
				return null;
		}
	}

	/**
	 * @param axis Axis to fetch the cell headers root cells
	 * @return A collection of the cell header roots
	 */
	public Collection<CellHeader> getTableHeadersRoots(Axis axis) {
		// Takes the cells of the lowest level number, the top of the header tree, in column order;
		// the list is empty when the axis is absent or has no levels.
		Collection<CellHeader> ret = new LinkedList<CellHeader>();

		if (htHeader == null)
			performProyection();

		SortedMap<Integer, GroupWithCells> hz = htHeader.get(axis);

		if (hz != null && hz.keySet().size() > 0)
			ret.addAll(hz.get(hz.firstKey()).values());

		return ret;
	}

	/**
	 * Renders a specification model for a given layout of this table.
	 * 
	 * @param model The container fragment of the table model.
	 * @throws XTValidationException
	 */
	public void createModel(XMLFragment model) throws XTValidationException {
		// The cell loops may move the z level while writing cells and do not restore it, so zIndex
		// can differ after this call.
		if (zIndex == -1)
			setZlevel(1);

		XMLFragment table = new XMLFragment(model.getContainer(), "table", "http://xbrl.org/2014/table/model");
		model.addChild(table);
		createXMLHeaders(table);
		createXMLCells(table);
	}

	/**
	 * For each axis, writes a headers element, a group element whenever a level's group differs
	 * from the previous level's, and one header element per level holding a cell for each visible
	 * header. Levels come in ascending order from the sorted projection.
	 */
	private void createXMLHeaders(XMLFragment model) throws XTValidationException {

		for (Axis axis : GeneralIterable.asIterator(structuralTable.getAxis())) {
			XMLFragment headers = new XMLFragment(model.getContainer(), "headers", "http://xbrl.org/2014/table/model");
			model.addChild(headers);
			headers.addAttribute("axis", axis.toString());
			Group lastGroup = null;
			XMLFragment currentGroup = null;

			if (htHeader == null)
				performProyection();

			for (GroupWithCells previousCells : htHeader.get(axis).values()) {
				// Check for a new group
				if (lastGroup == null || !lastGroup.equals(previousCells.group)) {
					// Consecutive levels of the same group share one group element; a group that
					// recurs after another one gets a second element.
					lastGroup = previousCells.group;
					currentGroup = new XMLFragment(model.getContainer(), "group", "http://xbrl.org/2014/table/model");
					headers.addChild(currentGroup);
					XBRLTableProcessor.addLabels(currentGroup, lastGroup.getBreakdown());
				}

				XMLFragment currentHeader = null;
				// Prefix memory is fresh for each level, so filterPrefixes() only borrows prefixes
				// seen earlier in the same level.
				HashMap<String, String> prefixes = new HashMap<String, String>();

				for (CellHeader cell : previousCells.values()) {
					// Open cell header has no section in the model
					if (childOfOpenCellHeader(cell))
						continue;
					
					// With the property set, headers whose aspects include a typed dimension rule
					// are left out as well.
					if(isIgnoreGroupWithTypedDimensions())
						if(basedOnTypedDimension(cell))
								continue;

					// Created on the first cell that survives the skips, so a level whose cells
					// are all skipped adds no header element.
					if (currentHeader == null) {
						currentHeader = new XMLFragment(model.getContainer(), "header", "http://xbrl.org/2014/table/model");
						currentGroup.addChild(currentHeader);
					}

					XMLFragment cellXML = new XMLFragment(model.getContainer(), "cell", "http://xbrl.org/2014/table/model");
					currentHeader.addChild(cellXML);
					// Open descendants are left out of the model, so their share of the span is
					// removed: a span of 4 with one open cell becomes 3, and a result of 1 writes
					// no attribute.
					int span = cell.getSpan() - cell.getOpenCellsCountInSpan();

					if (span != 1)
						cellXML.addAttribute("span", Integer.toString(span));

					cellXML.addAttribute("rollup", cell.isRollUp() ? "true" : "false");
					// Labels come from the definition node behind the header, when the structural
					// node has a base.
					XBRLDefinitionNodeUse use = cell.getTableStructuralNode().getBase();

					if (use != null) {
						XBRLTableProcessor.addLabels(cellXML, use.getDefinitionNode());
					}

					// Constraints of all cells in this level share one prefix map.
					createXMLConstraint(cellXML, cell, prefixes);
				}
			}
		}
	}
	
	/**
	 * Each value of collectAspects() is itself a map of derived aspects; the first
	 * DimensionTypedRule found in any of them returns true.
	 */
	@SuppressWarnings("unchecked")
	private boolean basedOnTypedDimension(CellHeader cell)
	{
			for( Object m :  cell.getAccessConsolidator().collectAspects().values())
			{
				for(AspectAndDistanceToLeaf derivedTD : ((Map<?, AspectAndDistanceToLeaf>) m).values())
				{
					if(derivedTD.getAspect() instanceof  DimensionTypedRule )
						return true;					
				}
			}						
		return false;
	}	
	
	/**
	 * Reads the flag from the container properties with default false; any missing link in the
	 * chain from table to properties also yields false.
	 */
	private boolean isIgnoreGroupWithTypedDimensions()
	{		
		if(structuralTable!=null)
		{
			XBRLTable tableDefinition = structuralTable.getTableDefinition();
			if(tableDefinition!=null)
			{
				DTSContainer container = tableDefinition.getContainer();
				if(container!=null)
				{
					Properties p = container.getProperties();
					if(p!=null)
					{
						String s = p.getProperty("com.elbeno.xbrl.om.table.layout.ignoreGroupsWithTypedDimensionAndValue", "false");
						boolean b = Boolean.parseBoolean(s);
						return b;
					}
				}
			}			
		}
		
		return false;
	}
	

	/**
	 * True for an open header or any header with an open ancestor, found by walking parents up to
	 * the root.
	 */
	private boolean childOfOpenCellHeader(CellHeader cellHeader) {
		return cellHeader instanceof OpenCellHeader || (cellHeader.getParent() != null && childOfOpenCellHeader(cellHeader.getParent()));
	}

	/**
	 * Reads the output switches from the container properties, each with the default given, and
	 * builds an axis order when none is configured.
	 */
	private void createXMLCells(XMLFragment model) throws XTValidationException {

		Properties prop = this.getStructuralTable().getTableDefinition().getContainer().getProperties();

		String axisOrder = prop.getProperty("com.elbeno.xbrl.om.table.layout.axisOrder");
		String qstProduceCellComment = prop.getProperty("com.elbeno.xbrl.om.table.layout.produceCellComments", "true");

		String qstProduceEmptyRowCells = prop.getProperty("com.elbeno.xbrl.om.table.layout.produceEmptyRowCells", "true");

		String qstProduceOpenCells = prop.getProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "false");

		String qstProcuceEmptyFactCell = prop.getProperty("com.elbeno.xbrl.om.table.layout.procuceEmptyFactCell", "true");

		boolean produceCellComments = Boolean.parseBoolean(qstProduceCellComment);
		boolean produceEmptyRowCells = Boolean.parseBoolean(qstProduceEmptyRowCells);
		boolean produceOpenCells = Boolean.parseBoolean(qstProduceOpenCells);
		boolean isProcuceEmptyFactCell = Boolean.parseBoolean(qstProcuceEmptyFactCell);

		// Default order: z first when the table has a z breakdown, then y,x when there are rows.
		// With both it is z,y,x; with rows only y,x; with z only z; with neither y.
		if (axisOrder == null) {
			axisOrder = "";

			if (getStructuralTable().resolveBreakdownVariable(Axis.z) != null)
				axisOrder += "z";

			if (this.getRowCount() > 0) {
				if (axisOrder.length() > 0)
					axisOrder += ",";

				axisOrder += "y,x";
			}

			if (axisOrder.length() == 0)
				axisOrder = "y";
		}
		
		createXMLCells(model, axisOrder, produceCellComments, produceEmptyRowCells, produceOpenCells, isProcuceEmptyFactCell);

	}

	/**
	 * Parses the comma-separated axis order and walks one, two or three nested loops over it, each
	 * axis running from 1 to its count; a repeated axis keeps its first position. Output nests
	 * cells elements in the same order as the listed axes.
	 */
	private void createXMLCells(XMLFragment model, String axisOrder, boolean produceCellComments, boolean produceEmptyRowCells, boolean produceOpenCells, boolean produceEmptyFactCell)
			throws XTValidationException {
		XMLFragment next = null;

		// Builds the classifier up front so every createXMLCell() call reuses the same one.
		getFactsSelector();

		LinkedHashMap<Axis, AxisInfo> orderedAxis = new LinkedHashMap<Axis, AxisInfo>();

		StringTokenizer st = new StringTokenizer(axisOrder, ",");

		while (st.hasMoreTokens()) {
			Axis aAxis = Axis.getValueFromString(st.nextToken());
			AxisInfo axisInfo = new AxisInfo(aAxis);
			orderedAxis.put(aAxis, axisInfo);
		}

		Iterator<Axis> itAxis = orderedAxis.keySet().iterator();

		if (itAxis.hasNext()) {
			Axis aAxis = itAxis.next();

			if (!itAxis.hasNext()) {
				next = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
				next.addAttribute("axis", aAxis.toString());
				model.addChild(next);

				for (int i = 1; i <= orderedAxis.get(aAxis).max; i++) {
					Cell cell = null;

					// Only the single listed axis moves, the others stay at position 1
					if (aAxis == Axis.z)
						setZlevel(i);
					// Worked case: with only y listed, step 3 reads row 3, column 1; with only x
					// it reads row 1, column 3; with only z it reads row 1, column 1 at z level 3.
					cell = this.internalGetCellAt(aAxis == Axis.x ? 1 : aAxis == Axis.z ? 1 : i, aAxis == Axis.y ? 1 : aAxis == Axis.z ? 1 : i);
					if (cell instanceof OpenCell && !produceOpenCells) {
						// Output stops at the first open cell unless open cells are requested
						return;
					} else
						createXMLCell(next, cell, produceCellComments, produceOpenCells, produceEmptyFactCell);
				}

				return;
			} else {
				Axis secondAxis = itAxis.next();
				if (itAxis.hasNext()) {
					Axis thirdAxis = itAxis.next();

					next = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
					next.addAttribute("axis", aAxis.toString());
					model.addChild(next);

					// Cells are read as z level i, row j and column k whatever the axis names are,
					// so this branch matches the order z,y,x.
					for (int i = 1; i <= orderedAxis.get(aAxis).max; i++) {
						setZlevel(i);

						XMLFragment secondCol = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
						secondCol.addAttribute("axis", secondAxis.toString());
						next.addChild(secondCol);

						for (int j = 1; j <= orderedAxis.get(secondAxis).max; j++) {

							XMLFragment thirdRow = null;
							for (int k = 1; k <= orderedAxis.get(thirdAxis).max; k++) {
								Cell cell = null;

								cell = this.internalGetCellAt(j, k);
								if (cell instanceof OpenCell && !produceOpenCells) {
									// The rest of the row is skipped at the first open cell unless open cells are requested
									break;
								} else {
									// Row element created lazily, so a row whose first cell is
									// open produces no element at all.
									if (thirdRow == null) {
										thirdRow = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
										thirdRow.addAttribute("axis", thirdAxis.toString());
										secondCol.addChild(thirdRow);
									}
									createXMLCell(thirdRow, cell, produceCellComments, produceOpenCells, produceEmptyFactCell);
								}

							}
						}
					}

					return;
				} else {
					next = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
					next.addAttribute("axis", aAxis.toString());
					model.addChild(next);

					// Here i is the row and j the column, which matches the order y,x; as above,
					// an open first cell leaves the row out.
					for (int i = 1; i <= orderedAxis.get(aAxis).max; i++) {
						XMLFragment row = null;
						for (int j = 1; j <= orderedAxis.get(secondAxis).max; j++) {
							Cell cell = null;

							cell = this.internalGetCellAt(i, j);
							if (cell instanceof OpenCell && !produceOpenCells) {
								// The rest of the row is skipped at the first open cell unless open cells are requested
								break;
							} else {
								if (row == null) {
									row = new XMLFragment(model.getContainer(), "cells", "http://xbrl.org/2014/table/model");
									row.addAttribute("axis", secondAxis.toString());
									next.addChild(row);
								}
								createXMLCell(row, cell, produceCellComments, produceOpenCells, produceEmptyFactCell);
							}

						}
					}

					return;
				}

			}
		}
	}

	/**
	 * Holds how many steps an axis spans: columns for x, rows for y, z levels for z; any other
	 * axis keeps 0, so its loop does not run.
	 */
	private class AxisInfo {

		private int max;

		public AxisInfo(Axis aAxis) {

			switch (aAxis) {

				case x:
					max = getColumnCount();
					break;
				case y:
					max = getRowCount();
					break;

				case z:
					max = getZLevels();
					break;
				default:
					break;
			}
		}

		public String toString() {
			return ("max: " + max);
		}

	}

	/**
	 * Rebuilds the projection of every axis in place, reusing the map object when it exists, and
	 * resets each effective breakdown's distance to leaf after its axis is projected.
	 */
	private void performProyection() {

		if (htHeader == null)
			htHeader = new HashMap<Axis, SortedMap<Integer, GroupWithCells>>();
		else
			htHeader.clear();

		for (Axis axis : GeneralIterable.asIterator(structuralTable.getAxis())) {
			SortedMap<Integer, GroupWithCells> header = proyectAxis(axis);
			htHeader.put(axis, header);

			EffectiveBreakdown used = getEffectiveBreakdown(axis);
			used.resetDistanceToLeaf();
		}
	}

	/**
	 * Rebuilds all layout state from the effective breakdowns, then visits every combination of
	 * leaf z, y and x headers, deepest level only, to gather cell data. For example, 2 z leaves, 3
	 * y leaves and 4 x leaves give 24 gatherCellData() calls, 2 slices, rowCount 3 and columnCount
	 * 4. Returns false on interrupt, before the counts are updated.
	 */
	private boolean prepareAxisMetadata() throws XTValidationException {
		// Caches are cleared first so the projection is built from fresh effective breakdowns.
		clearEffectiveBreakdownCache();
		performProyection();
		clearByCellAspect();
		clearContentOfAxisHeaderByLevel();

		zHeader = null;
		xHeader = null;
		yHeader = null;

		if (zHeader == null)
			zHeader = new Header(Axis.z);

		if (xHeader == null)
			xHeader = new Header(Axis.x);

		if (yHeader == null)
			yHeader = new Header(Axis.y);

		concepts.clear();
		boolean zAxis = htHeader.containsKey(Axis.z);
		boolean yAxis = htHeader.containsKey(Axis.y);
		boolean xAxis = htHeader.containsKey(Axis.x);
		SortedMap<Integer, GroupWithCells> zh = htHeader.get(Axis.z);
		SortedMap<Integer, GroupWithCells> yh = htHeader.get(Axis.y);
		SortedMap<Integer, GroupWithCells> xh = htHeader.get(Axis.x);
		// The highest level number holds the leaf headers used for cells.
		int zL = zAxis ? zh.lastKey() : -1;
		int yL = yAxis ? yh.lastKey() : -1;
		int xL = xAxis ? xh.lastKey() : -1;
		Collection<CellHeader> zCells = null;
		Collection<CellHeader> yCells = null;
		Collection<CellHeader> xCells = null;

		// A missing axis is replaced by a single blank cell header so the Z, Y, X loops always run.
		Collection<CellHeader> blankCollection = new LinkedList<CellHeader>();
		// The blank header is a shared static instance; its row and column are set to 1 on every
		// run.
		CellHeader blankCell = CellHeader.blankCellHeader;
		blankCell.setRowColumnNumber(1, 1);
		blankCollection.add(blankCell);
		zCells = zAxis ? zh.get(zL).values() : blankCollection;
		yCells = yAxis ? yh.get(yL).values() : blankCollection;
		xCells = xAxis ? xh.get(xL).values() : blankCollection;

		for (CellHeader zCell : zCells) {
			// Each z leaf gets a slice labelled by its path from the root and flagged open when it
			// or an ancestor is an open header; gatherCellData() then fills it with the z members.
			AxisSlice slice = new AxisSlice(CellHeader.buildLabel(zCell.getRoot(), zCell), checkOpenClass(zCell));

			for (CellHeader yCell : yCells) {
				for (CellHeader xCell : xCells) {
					gatherCellData(xCell, yCell, zCell, slice);
							
					//Should stop?
					if (Thread.currentThread().isInterrupted())
						return false;
				}
			}

			// Recorded only after all y and x combinations are done, so an interrupted run leaves
			// this z leaf unrecorded.
			htContentOfZHeaderByLevel.put(slice, zCell.getColNumber());
		}

		rowCount = yCells.size();
		columnCount = xCells.size();

		return true;
	}

	/**
	 * True when the header or any of its ancestors is an open header.
	 */
	private boolean checkOpenClass(CellHeader chSrc) {
		if (chSrc instanceof OpenCellHeader)
			return true;

		CellHeader chTmp = chSrc.getParent();

		if (chTmp != null)
			return checkOpenClass(chTmp);

		return false;
	}

	// Only used from internalGetCellAt()
	// Same logic as gatherCellData(), without collecting the axis header data
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Cell createCell(int column, int row, CellHeader xCell, CellHeader yCell, CellHeader zCell) throws XTValidationException {
		// Builds the cell at one position from up to three headers, any of which may be null for a
		// missing axis. Members follow tag order; an aspect with no resolvable member is added
		// itself and turns the result into an OpenCell. Unlike gatherCellData(), it raises no
		// clash or missing rule set errors.
		sortedTagSelectors.clear();

		if (zCell != null)
			sortedTagSelectors.addAll(zCell.getTagSelector());

		if (yCell != null)
			sortedTagSelectors.addAll(yCell.getTagSelector());

		if (xCell != null)
			sortedTagSelectors.addAll(xCell.getTagSelector());

		// z aspects go in first, then the y and x merge filtered by the tag selectors is merged on
		// top; only the y and x merge is read below.
		HashMap aspectsCell = new HashMap();

		// First process the most generic
		XBRLTableProcessor.mergeAspectsWithCellHeader(aspectsCell, zCell);
		Map aspectsYCell = XBRLTableProcessor.mergeAspects(yCell, xCell, sortedTagSelectors);

		XBRLTableProcessor.mergeAspects(aspectsCell, aspectsYCell);

		List<Object> members = new LinkedList<Object>();
		Set<Object> clashTesting = new HashSet<Object>();
		boolean missingMembers = false;
		Map<Object, Aspect<?>> cellHeaderAspects = new HashMap<Object, Aspect<?>>();
		Map<Object, Axis> cellAxis = new HashMap<Object, Axis>();

		// The untagged marker sorts last, so tagged aspects claim their identities first and
		// untagged entries whose key is already claimed are skipped.
		for (String aTag : sortedTagSelectors) {
			Map<?, ?> xMap = (Map<?, ?>) aspectsYCell.get(aTag);

			if (xMap != null) {
				if (aTag.equals("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")) {
					for (Map.Entry<?, ?> e : xMap.entrySet()) {
						if (clashTesting.contains(e.getKey()))
							continue;

						Aspect<Object> a = (Aspect<Object>) ((AspectAndDistanceToLeaf) e.getValue()).getAspect();
						Object member = a.getMember(getStructuralTable(), new CellHeader[]{
								xCell, yCell, zCell
						});
						missingMembers |= member == null;

						if (member != null) {
							members.add(member);
							// Only untagged, resolved members are recorded against their aspect
							// for getAspectOnCell().
							cellHeaderAspects.put(member, a);
						} else
							members.add(a);

						clashTesting.add(a.getAspectClashIdentity());

						// The member is attributed to x if the x header holds the aspect, else to
						// y, else to z; unresolved members get no axis.
						if (member != null) {
							if (xCell != null && xCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.x);
							else if (yCell != null && yCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.y);
							else if (zCell != null && zCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.z);
						}
					}
				} else {
					for (Map.Entry<?, ?> e : xMap.entrySet()) {
						Aspect<Object> a = (Aspect<Object>) ((AspectAndDistanceToLeaf) e.getValue()).getAspect();
						Object member = a.getMember(getStructuralTable(), new CellHeader[]{
								xCell, yCell, zCell
						});
						missingMembers |= member == null;

						if (member != null)
							members.add(member);
						else
							members.add(a);

						clashTesting.add(a.getAspectClashIdentity());

						if (member != null) {
							if (xCell != null && xCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.x);
							else if (yCell != null && yCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.y);
							else if (zCell != null && zCell.findAspect(a, htByCellHeaderAspect) != null)
								cellAxis.put(member, Axis.z);
						}
					}
				}
			}
		}

		// Use values of the present headers added together; a missing header counts as 0.
		int cellUse = (xCell != null ? xCell.getUse() : 0) + (yCell != null ? yCell.getUse() : 0) + (zCell != null ? zCell.getUse() : 0);
		final Cell retCell;

		if (missingMembers)
			retCell = new OpenCell(this, column, row, members);
		else {
			retCell = new Cell(this, column, row, members, cellUse);
		}

		// Each new cell is registered in both lookup maps, which clearByCellAspect() empties.
		htByCellAspect.put(retCell, cellHeaderAspects);
		htByCellAxis.put(retCell, cellAxis);
		return retCell;
	}

	/**
	 * Layout pass for one leaf header triple, none of them null because blank headers stand in for
	 * missing axes. It resolves members like createCell(), adds each to the Header of the axis
	 * that owns its aspect, collects concepts and fills the z slice. It throws when two tags
	 * constrain the same aspect or a tag has no rule set.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void gatherCellData(CellHeader xCell, CellHeader yCell, CellHeader zCell, AxisSlice axS) throws XTValidationException {
		sortedTagSelectors.clear();
		sortedTagSelectors.addAll(zCell.getTagSelector());
		sortedTagSelectors.addAll(yCell.getTagSelector());
		sortedTagSelectors.addAll(xCell.getTagSelector());

		HashMap aspectsCell = new HashMap();

		// First process the most generic
		XBRLTableProcessor.mergeAspectsWithCellHeader(aspectsCell, zCell);
		Map aspectsYCell = XBRLTableProcessor.mergeAspects(yCell, xCell, sortedTagSelectors);

		XBRLTableProcessor.mergeAspects(aspectsCell, aspectsYCell);

		List<Object> members = new LinkedList<Object>();
		Set<Object> clashTesting = new HashSet<Object>();
		Map<Object, String> cellHeaderAspects = new HashMap<Object, String>();

		for (String aTag : sortedTagSelectors) {
			Map<?, ?> xMap = (Map<?, ?>) aspectsYCell.get(aTag);

			if (xMap != null) {
				if (aTag.equals("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")) {
					for (Map.Entry<?, ?> e : xMap.entrySet()) {
						if (clashTesting.contains(e.getKey()))
							continue;

						Aspect<Object> a = (Aspect<Object>) ((AspectAndDistanceToLeaf) e.getValue()).getAspect();
						
						
						// Remembered so clear() can call resetNode() on it later.
						toClearAspects.add(a);

						Object member = a.getMember(getStructuralTable(), new CellHeader[]{
								xCell, yCell, zCell
						});

						if (member != null)
							members.add(member);
						else
							members.add(a);

						Object identity = a.getAspectClashIdentity();
						clashTesting.add(identity);
						cellHeaderAspects.put(identity, aTag);

						// Concept aspect
						if (identity instanceof Integer && identity.equals(1)) {
							// A resolved QName is kept; an unresolved concept aspect node
							// contributes all of its concepts.
							if (member instanceof QName)
								concepts.add((QName) member);
							else if ((Aspect<?>) a instanceof ConceptAspectNode) {
								for (XMLElementDefinition ef : ((ConceptAspectNode) (Aspect<?>) a).getConcepts())
									concepts.add(ef.getQName());
							}
						}

						// The owning axis is chosen x first, then y, then z; within a Header the
						// set keeps first-seen order and drops repeats, and an unresolved aspect
						// is stored in place of a member.
						if (xCell.findAspect(a, htByCellHeaderAspect) != null) {
							LinkedHashSet<Object> xHeaderCell = xHeader.get(identity);

							if (xHeaderCell == null) {
								xHeaderCell = new LinkedHashSet<Object>();
								xHeader.put(identity, xHeaderCell);
							}

							if (member == null)
								xHeaderCell.add(a);
							else
								xHeaderCell.add(member);
						} else if (yCell.findAspect(a, htByCellHeaderAspect) != null) {
							LinkedHashSet<Object> yHeaderCell = yHeader.get(identity);

							if (yHeaderCell == null) {
								yHeaderCell = new LinkedHashSet<Object>();
								yHeader.put(identity, yHeaderCell);
							}

							if (member == null)
								yHeaderCell.add(a);
							else
								yHeaderCell.add(member);
						} else if (zCell.findAspect(a, htByCellHeaderAspect) != null) {
							LinkedHashSet<Object> zHeaderCell = zHeader.get(identity);

							if (zHeaderCell == null) {
								zHeaderCell = new LinkedHashSet<Object>();
								zHeader.put(identity, zHeaderCell);
							}

							if (member == null)
								zHeaderCell.add(a);
							else {
								zHeaderCell.add(member);
								// Only resolved members owned by the z header go into the slice,
								// which is what tells z slices apart.
								axS.put(identity, member);
							}
						}
					}
				} else {
					for (Map.Entry<?, ?> e : xMap.entrySet()) {
						// A tagged aspect whose identity an earlier tag already claimed is a
						// clash; tags are visited in sorted order, so the earlier tag is reported
						// as owner. The locator is the table id, an exclamation mark, a column
						// letter and a row number: x column 3 and y position 2 give C2.
						if (clashTesting.contains(e.getKey())) {
							String owner = cellHeaderAspects.get(e.getKey());

							StringBuilder cellLocator = new StringBuilder();
							cellLocator.append(XBRLResource.getResourceIdentifier(getStructuralTable().getTableDefinition())).append("!")
									.append(Character.toChars('A' + (xCell.getColNumber() - 1))).append(yCell.getColNumber());

							throw new XTxbrlteTagSelectorClash(getStructuralTable().getTableDefinition().getProcessor().getSpecificationVersion(), cellLocator.toString(), aTag, owner);
						} else {
							Aspect<Object> a = (Aspect<Object>) ((AspectAndDistanceToLeaf) e.getValue()).getAspect();
							toClearAspects.add(a);
							Object member = a.getMember(getStructuralTable(), new CellHeader[]{
									xCell, yCell, zCell
							});

							if (member != null)
								members.add(member);
							else
								members.add(a);

							Object identity = a.getAspectClashIdentity();
							clashTesting.add(identity);
							cellHeaderAspects.put(identity, aTag);

							if (xCell.findAspect(a, htByCellHeaderAspect) != null) {
								LinkedHashSet<Object> xHeaderCell = xHeader.get(identity);

								if (xHeaderCell == null) {
									xHeaderCell = new LinkedHashSet<Object>();
									xHeader.put(identity, xHeaderCell);
								}

								if (member == null)
									xHeaderCell.add(a);
								else
									xHeaderCell.add(member);
							} else if (yCell.findAspect(a, htByCellHeaderAspect) != null) {
								LinkedHashSet<Object> yHeaderCell = yHeader.get(identity);

								if (yHeaderCell == null) {
									yHeaderCell = new LinkedHashSet<Object>();
									yHeader.put(identity, yHeaderCell);
								}

								if (member == null)
									yHeaderCell.add(a);
								else
									yHeaderCell.add(member);
							} else if (zCell.findAspect(a, htByCellHeaderAspect) != null) {
								LinkedHashSet<Object> zHeaderCell = zHeader.get(identity);

								if (zHeaderCell == null) {
									zHeaderCell = new LinkedHashSet<Object>();
									zHeader.put(identity, zHeaderCell);
								}

								if (member == null)
									zHeaderCell.add(a);
								else {
									zHeaderCell.add(member);
									axS.put(identity, member);
								}
							}
						}
					}
				}
			} else {
				// A selected tag with no rule set in the merged y and x aspects is an error.
				// missingTags holds every selector except the last in sort order, which is the
				// untagged marker when present, and foundTags lists the merged tags without the
				// marker; the locator comes from a throwaway cell with no members.
				XBRLTable tableDefinition = getStructuralTable().getTableDefinition();
				NavigableSet<String> missingTags = sortedTagSelectors.subSet(sortedTagSelectors.first(), true, sortedTagSelectors.last(), false);
				HashSet<String> foundTags = new HashSet<String>(aspectsYCell.keySet());
				foundTags.remove("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
				String dctLocator = new Cell(this, xCell.getColNumber(), yCell.getColNumber(), (List<Object>) null, 0).toString();
				throw new XTxbrlteNoMatchingConstraintSet(tableDefinition.getProcessor().getSpecificationVersion(), dctLocator, missingTags, foundTags);
			}
		}
	}

	/**
	 * Null when the cell was not built by createCell() since the last clear, or when the member
	 * came from a tagged rule set.
	 */
	@SuppressWarnings("unchecked")
	public Aspect<?> getAspectOnCell(Object o, Cell cell)
	{
		Map<Object, Aspect<?>> m = htByCellAspect.get(cell);

		if (m == null)
			return null;

		return m.get(o);
	}

	/**
	 * Reads the same map that CellHeader.findAspect() is given; null when the header has no entry.
	 */
	@SuppressWarnings("unchecked")
	public Aspect<?> getAspectOnCell(Object o, CellHeader ch) 
	{
		Map<Object, Aspect<?>> m = htByCellHeaderAspect.get(ch);

		if (m == null)
			return null;

		return m.get(o);
	}	

	/**
	 * Axis whose header supplied the member in createCell(); null for unknown cells or unresolved
	 * members.
	 */
	public Axis getAxisOnCell(Object o, Cell cell) 
	{
		Map<Object, Axis> m = htByCellAxis.get(cell);

		if (m == null)
			return null;
		
		return m.get(o);
	}

	/**
	 * Places every header of the axis by level and column. When the breakdown yields no headers at
	 * all, each group still gets an empty level, numbered from 1, so its group element can be
	 * written.
	 */
	private SortedMap<Integer, GroupWithCells> proyectAxis(Axis axis) {
		SortedMap<Integer, GroupWithCells> hHeader = new TreeMap<Integer, GroupWithCells>();
		EffectiveBreakdown bg = getEffectiveBreakdown(axis);
		boolean b = true;

		for (CellHeader cell : GeneralIterable.asIterator(bg.getCellHeaders())) {
			b = false;
			arrangeCells(cell, hHeader);
		}

		if (b) { // No cell headers defined...
			int index = 1;

			for (Group group : GeneralIterable.asIterator(bg.getGroups())) {
				hHeader.put(index, new GroupWithCells(group));
				index++;
			}
		}

		return hHeader;
	}

	/**
	 * Headers with a span of 0 are not placed, but their children still are; a level entry is
	 * created from the first header seen on it, so its group is that header's group.
	 */
	private void arrangeCells(CellHeader cell, SortedMap<Integer, GroupWithCells> hHeader) {
		GroupWithCells groupHeaders = hHeader.get(cell.getRowNumber());

		if (groupHeaders == null) {
			groupHeaders = new GroupWithCells(cell.getGroup());
			hHeader.put(cell.getRowNumber(), groupHeaders);
		}

		if (cell.getSpan() > 0)
			groupHeaders.put(cell.getColNumber(), cell);

		if (!cell.isLeaf())
			for (CellHeader children : cell.getChildren())
				arrangeCells(children, hHeader);
	}


	/**
	 * Open cells write nothing. Otherwise it writes an optional comment, then a cell element with
	 * one fact element per matching fact, holding the fact's shorthand XPointer or, failing that,
	 * its element scheme XPointer. An empty cell element is removed when empty fact cells are not
	 * wanted, but the comment before it stays.
	 */
	private void createXMLCell(XMLFragment cellsElement, Cell cell, boolean produceCellComments, boolean produceOpenCells, boolean produceEmptyFactCell) {
		if (cell instanceof OpenCell)
			return;

		if (produceCellComments)
			cellsElement.addComment("\n" + cell.getCellComments() + "\n");

		XMLFragment cellXML = new XMLFragment(cellsElement.getContainer(), "cell", "http://xbrl.org/2014/table/model");
		cellsElement.addChild(cellXML);
		Collection<Object> members = cell.getMembers();
		Collection<XBRLFact> facts = getFactsSelector().search(members);
		boolean emptyFacts = true;

		for (XBRLFact fact : facts) {
			emptyFacts = false;
			XMLFragment factXML = new XMLFragment(cellsElement.getContainer(), "fact", "http://xbrl.org/2014/table/model");

			if (produceCellComments) {
				cellXML.addComment("\n" + XMLTools.removeNamespaceDeclarations(fact.toString()));

				if (fact instanceof XBRLFactItem)
					cellXML.addComment("\n" + XMLTools.removeNamespaceDeclarations(((XBRLFactItem) fact).getContext().toString()));
			}

			cellXML.addChild(factXML);
			String xpointer = fact.getXPointerShorthandScheme();

			if (xpointer == null)
				xpointer = fact.getXPointerElementScheme();

			factXML.setValue(xpointer);
		}

		if (emptyFacts)
			if (!produceEmptyFactCell)
				cellsElement.removeChild(cellXML);
	}

	/**
	 * Built once from factsSource; later layouts refill it through expansion() rather than
	 * replacing it.
	 */
	public FactsListClassifier getFactsSelector() {
		if (fClassifier == null)
			fClassifier = new FactsListClassifier(factsSource, getStructuralTable().getTableDefinition().getContainer());

		return fClassifier;
	}

	/**
	 * Returns the new constraint and its aspect child, in that order; the tag attribute is omitted
	 * for the untagged marker.
	 */
	private XMLFragment[] createXMLConstraintElement(XMLFragment constraints, String aTag) {
		XMLFragment constraint = new XMLFragment(constraints.getContainer(), "constraint", "http://xbrl.org/2014/table/model");
		constraints.addChild(constraint);

		if (!"**TAG_NAME_FOR_UNTAGGED_RULE_SET**".equals(aTag))
			constraint.addAttribute("tag", aTag);

		XMLFragment aspect = new XMLFragment(constraints.getContainer(), "aspect", "http://xbrl.org/2014/table/model");
		constraint.addChild(aspect);

		return new XMLFragment[]{
				constraint, aspect
		};
	}

	/**
	 * Writes the scheme name as the aspect's text and returns an empty value element appended to
	 * the constraint.
	 */
	private XMLFragment createXMLValueElement(XMLFragment aspect, String scheme, XMLFragment constraint) {
		aspect.setValue(scheme);
		XMLFragment value = new XMLFragment(aspect.getContainer(), "value", "http://xbrl.org/2014/table/model");
		constraint.addChild(value);

		return value;
	}

	/**
	 * Writes one constraint per local aspect of the header, for each local tag, choosing the
	 * writer by aspect type number; constraint and aspect start null for each aspect, so each
	 * aspect gets its own constraint element. Multi-valued aspects pick the entry at the header's
	 * index number, so periods P1, P2, P3 at index 1 give P2. Caught validation errors are printed
	 * and leave the constraint with an empty value.
	 */
	private boolean createXMLConstraint(XMLFragment cell, CellHeader cell2, HashMap<String, String> prefixes) throws XTValidationException {
		boolean hasConstraint = false;

		for (String aTag : GeneralIterable.asIterator(cell2.getAccessConsolidator().getLocalTags()))
			for (AspectAndDistanceToLeaf derivedAspect : GeneralIterable.asIterator(cell2.getAccessConsolidator().getLocalAspects(aTag))) {
				XMLFragment constraint = null;
				XMLFragment aspect = null;

				// Concept
				if (derivedAspect.getAspect().getAspectType() == 1) {
					try {
						if (derivedAspect.getAspect() instanceof ConceptAspectInterface) {
							if (constraint == null) {
								XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
								constraint = fragments[0];
								aspect = fragments[1];
							}

							createXMLValueElement(aspect, "concept", constraint).setValue((((ConceptAspectInterface) derivedAspect.getAspect()).getConcept(structuralTable)));
							hasConstraint = true;
						} else if (derivedAspect.getAspect() instanceof ConceptsAspectInterface) {
							XMLElementDefinition[] qnames = ((ConceptsAspectInterface) derivedAspect.getAspect()).getConcepts();

							if (qnames != null && qnames.length > 0) {
								if (constraint == null) {
									XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
									constraint = fragments[0];
									aspect = fragments[1];
								}

								XMLFragment concept = createXMLValueElement(aspect, "concept", constraint);

								int index = cell2.getIndexNumber();
								XMLElementDefinition qn = qnames[index];

								if (qn != null)
									concept.setValue(filterPrefixes(qn.getQName(), prefixes));

								hasConstraint = true;
							}
						}
					} catch (XTValidationException e) {
						e.printStackTrace();
					}
				// Dimension
				} else if (derivedAspect.getAspect().getAspectType() == 32) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					// For dimensions the aspect element names the dimension itself, not a scheme,
					// and an empty value element is added before the member is known.
					aspect.setValue(filterPrefixes(((DimensionAspectInterface) derivedAspect.getAspect()).getDimension(), prefixes));
					XMLFragment value = new XMLFragment(cell.getContainer(), "value", "http://xbrl.org/2014/table/model");
					constraint.addChild(value);

					if (derivedAspect.getAspect() instanceof ExplicitDimensionAspectInterface) {
						ExplicitDimensionAspectInterface da = (ExplicitDimensionAspectInterface) derivedAspect.getAspect();
						// The member passes through the prefix map before it is compared with the
						// dimension default.
						QName member = filterPrefixes(da.getMember(structuralTable), prefixes);
						XDTProcessor xdtProc = (XDTProcessor) structuralTable.getTableDefinition().getContainer().getProcessor("XBRLDimensions");
						XDTDimension dimension = xdtProc.getDimension(da.getDimension());

						// The default member is left out of the value
						if (member != null && !member.equals(dimension.getDefault()))
							value.setValue(member);
					} else if (derivedAspect.getAspect() instanceof TypedDimensionAspectInterface)// No filter this stuff
						value.setValue(((TypedDimensionAspectInterface) derivedAspect.getAspect()).getMember(structuralTable));
					else if (derivedAspect.getAspect() instanceof ExplicitDimensionsAspectInterface) {
						ExplicitDimensionsAspectInterface da = (ExplicitDimensionsAspectInterface) derivedAspect.getAspect();
						QName[] qnames = da.getMembers();

						if (qnames != null && qnames.length > 0) {
							XDTProcessor xdtProc = (XDTProcessor) structuralTable.getTableDefinition().getContainer().getProcessor("XBRLDimensions");
							int index = cell2.getIndexNumber();
							QName qn = filterPrefixes(qnames[index], prefixes);
							XDTDimension dimension = xdtProc.getDimension(da.getDimension());

							if (qn != null && !qn.equals(dimension.getDefault()))
								value.setValue(qn);
						}
					} else if (derivedAspect.getAspect() instanceof TypedDimensionsAspectInterface) {
						TypedDimensionsAspectInterface da = (TypedDimensionsAspectInterface) derivedAspect.getAspect();
						PackStringAndFragment[] qnames = da.getMember();

						if (qnames != null && qnames.length > 0) {
							int index = cell2.getIndexNumber();
							PackStringAndFragment frg = qnames[index];
							if (frg != null)
								value.addChild(frg.getFragment());
						}
					}

					// Set even when the value stayed empty.
					hasConstraint = true;
				// Period
				} else if (derivedAspect.getAspect().getAspectType() == 16) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					XMLFragment period = createXMLValueElement(aspect, "period", constraint);

					if (derivedAspect.getAspect() instanceof PeriodAspectInterface) {
						try {
							PeriodAspectInterface peri = (PeriodAspectInterface) derivedAspect.getAspect();
							XBRLPeriod p = peri.getPeriod(structuralTable);
							generatePeriodNodes(p, period);
							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}

					if (derivedAspect.getAspect() instanceof PeriodsAspectInterface) {
						try {
							int index = cell2.getIndexNumber();
							PeriodsAspectInterface peri = (PeriodsAspectInterface) derivedAspect.getAspect();
							XBRLPeriod[] ps = peri.getPeriods();

							// An index past the end writes no period but still counts as a
							// constraint.
							if (ps.length > index)
								generatePeriodNodes(ps[index], period);

							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}
				// Entity identifier
				} else if (derivedAspect.getAspect().getAspectType() == 8) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					XMLFragment entity = createXMLValueElement(aspect, "entity-identifier", constraint);

					if (derivedAspect.getAspect() instanceof EntityIdentifierAspectInterface) {
						try {
							EntityIdentifierAspectInterface ei = (EntityIdentifierAspectInterface) derivedAspect.getAspect();
							XBRLEntity e = ei.getEntity(structuralTable);
							generateEntityNodes(e, entity);
							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}

					if (derivedAspect.getAspect() instanceof EntityIdentifiersAspectInterface) {
						try {
							int index = cell2.getIndexNumber();
							EntityIdentifiersAspectInterface ei = (EntityIdentifiersAspectInterface) derivedAspect.getAspect();
							XBRLEntity es[] = ei.getEntities();

							if (es.length > index) {
								XBRLEntity e = es[index];
								generateEntityNodes(e, entity);
							}

							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}
				// Unit
				} else if (derivedAspect.getAspect().getAspectType() == 4) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					XMLFragment unit = createXMLValueElement(aspect, "unit", constraint);

					if (derivedAspect.getAspect() instanceof UnitAspectInterface) {
						try {
							UnitAspectInterface ui = (UnitAspectInterface) derivedAspect.getAspect();
							XBRLUnit u = ui.getUnit(structuralTable);
							generateUnitNodes(u, unit);
							hasConstraint = true;
						} catch (XTValidationException e) {
							e.printStackTrace();
						}
					}

					if (derivedAspect.getAspect() instanceof UnitsAspectInterface) {
						try {
							int index = cell2.getIndexNumber();
							UnitsAspectInterface ui = (UnitsAspectInterface) derivedAspect.getAspect();
							XBRLUnit[] us = ui.getUnits();

							if (us.length > index) {
								XBRLUnit u = us[index];
								generateUnitNodes(u, unit);
							}
							hasConstraint = true;
						} catch (XTValidationException e) {
							e.printStackTrace();
						}
					}
				// Scenario
				} else if (derivedAspect.getAspect().getAspectType() == 512) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					XMLFragment scenario = createXMLValueElement(aspect, "scenario", constraint);

					if (derivedAspect.getAspect() instanceof OpenContextComponentRuleSet) {
						OpenContextComponentRuleSet sc = (OpenContextComponentRuleSet) derivedAspect.getAspect();

						try {
							scenario.setValue(sc.getNodes(structuralTable));
							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}
				// Segment
				} else if (derivedAspect.getAspect().getAspectType() == 128) {
					if (constraint == null) {
						XMLFragment[] fragments = createXMLConstraintElement(cell, aTag);
						constraint = fragments[0];
						aspect = fragments[1];
					}

					XMLFragment segment = createXMLValueElement(aspect, "segment", constraint);

					if (derivedAspect.getAspect() instanceof OpenContextComponentRuleSet) {
						OpenContextComponentRuleSet sc = (OpenContextComponentRuleSet) derivedAspect.getAspect();

						try {
							segment.setValue(sc.getNodes(structuralTable));
							hasConstraint = true;
						} catch (XFValidationException e) {
							e.printStackTrace();
						}
					}
				}
			}

		return hasConstraint;
	}

	// Remembers prefixes by namespace and applies a known prefix to unprefixed names
	private static QName filterPrefixes(QName qn, HashMap<String, String> prefixes) {
		// Null in gives null out. After eg:Sales in namespace U is seen, a later unprefixed Cost
		// in U becomes eg:Cost; a prefixed name always overwrites the remembered prefix for its
		// namespace.
		if (qn == null)
			return null;

		String prefix = qn.getPrefix();
		String uri = qn.getNamespaceURI();

		if (!prefix.isEmpty())
			prefixes.put(uri, prefix);
		else {
			String previous = prefixes.get(uri);
			if (previous != null)
				qn = new QName(uri, qn.getLocalPart(), previous);
		}

		return qn;
	}

	/**
	 * Writes an xbrli identifier element with the entity's identifier as text and its scheme as an
	 * attribute.
	 */
	private void generateEntityNodes(XBRLEntity u, XMLFragment entity) {
		XMLFragment identifier = new XMLFragment(u.getContainer(), "identifier", "xbrli", "http://www.xbrl.org/2003/instance");
		String value = u.getIdentifier();
		String scheme = u.getScheme();
		identifier.setValue(value);
		identifier.addAttribute("scheme", scheme);
		entity.addChild(identifier);
	}

	/**
	 * Writes nothing for a null period; otherwise it writes the first of instant, forever or
	 * duration that matches, with dates passed through formatDate().
	 */
	private void generatePeriodNodes(XBRLPeriod u, XMLFragment period) {
		if (u == null)
			return;

		if (u.isInstant()) {
			GregorianCalendar maxi = u.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
			XMLFragment instant = new XMLFragment(period.getContainer(), "instant", "xbrli", "http://www.xbrl.org/2003/instance");
			instant.setValue(formatDate(maxi));
			period.addChild(instant);
		} else if (u.isForever()) {
			XMLFragment forever = new XMLFragment(period.getContainer(), "forever", "xbrli", "http://www.xbrl.org/2003/instance");
			period.addChild(forever);
		} else if (u.isDuration()) {
			GregorianCalendar si = u.getGregorianCalendarDate(XBRLPeriod.DATE_START);
			XMLFragment startDate = new XMLFragment(period.getContainer(), "startDate", "xbrli", "http://www.xbrl.org/2003/instance");
			startDate.setValue(formatDate(si));
			period.addChild(startDate);

			GregorianCalendar ei;
			// The property switches the end date to the raw calendar value instead of the one from
			// getGregorianCalendarDate(XBRLPeriod.DATE_END).
			if (Boolean.parseBoolean(u.getContainer().getProperties().getProperty("com.elbeno.xbrl.om.table.layout.useRawDateAndDoNotSubstract24H", "false")))
				ei = u.getRawGregorianCalendarDate(XBRLPeriod.DATE_END);
			else
				ei = u.getGregorianCalendarDate(XBRLPeriod.DATE_END);

			XMLFragment endDate = new XMLFragment(period.getContainer(), "endDate", "xbrli", "http://www.xbrl.org/2003/instance");
			endDate.setValue(formatDate(ei));
			period.addChild(endDate);
		}
	}

	/**
	 * Copies each child element of the unit's own generated node into a fresh xbrli unit element;
	 * on a serialization error the unit element is still added, empty.
	 */
	private void generateUnitNodes(XBRLUnit u, XMLFragment unit) {
		XMLFragment ref = new XMLFragment(unit.getContainer(), "unit", "xbrli", "http://www.xbrl.org/2003/instance");

		try {
			XMLFragment xbrl = (XMLFragment) u.generateNode();
			for (XMLFragment child : GeneralIterable.asIterator(xbrl.getElements()))
				ref.addChild(new XMLFragment(child));
		} catch (XBRLSerializationException e) {
			e.printStackTrace();
		}

		unit.addChild(ref);
	}

	/**
	 * The container property can replace the default pattern; formatting uses the time zone from
	 * TimeUtils.getNoTimeZoneTimeZone().
	 */
	private String formatDate(GregorianCalendar gc) {
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		format = getStructuralTable().getTableDefinition().getContainer().getProperties().getProperty("com.elbeno.xbrl.om.table.layout.dateConstraintFormat", format);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeUtils.getNoTimeZoneTimeZone());
		return sdf.format(gc.getTime());
	}

	/**
	 * Counts slices from the last layout: 0 before any, and 1 for a table without z, whose single
	 * blank header makes one slice.
	 */
	public int getZLevels() {
		return htContentOfZHeaderByLevel.size();
	}

	/**
	 * Returns the index-th leaf z header, counting from 1 in column order; null when the table has
	 * no z axis, the index is past the end, or it is below 1.
	 */
	public CellHeader getZLevelCell(int index) {
		if (htHeader == null)
			performProyection();

		if (!htHeader.containsKey(Axis.z))
			return null;

		int lastZ = htHeader.get(Axis.z).lastKey();
		Iterator<CellHeader> hZz = htHeader.get(Axis.z).get(lastZ).values().iterator();
		CellHeader cellZLevel = null;

		for (int i = 1; i <= index; i++)
			if (hZz.hasNext())
				cellZLevel = hZz.next();
			else
				return null;

		return cellZLevel;
	}

	/**
	 * Same walk as getZLevelCell(), over the x leaves.
	 */
	public CellHeader getXLevelCell(int index) {
		if (htHeader == null)
			performProyection();

		if (!htHeader.containsKey(Axis.x))
			return null;

		int lastX = htHeader.get(Axis.x).lastKey();
		Iterator<CellHeader> hZx = htHeader.get(Axis.x).get(lastX).values().iterator();
		CellHeader cellXLevel = null;

		for (int i = 1; i <= index; i++)
			if (hZx.hasNext())
				cellXLevel = hZx.next();
			else
				return null;

		return cellXLevel;
	}

	public Map<String, Integer> getXLevelDefinitionNodeIds() {
		return getAxisLevelDefinitionNodeIds(Axis.x);
	}

	public Map<String, Integer> getYLevelDefinitionNodeIds() {
		return getAxisLevelDefinitionNodeIds(Axis.y);
	}

	public Map<String, Integer> getZLevelDefinitionNodeIds() {
		return getAxisLevelDefinitionNodeIds(Axis.z);
	}

	// Maps the definition node id of each leaf header to its column number
	private HashMap<String, Integer> getAxisLevelDefinitionNodeIds(Axis ax) {

		// Duplicate ids keep the column of the last leaf; headers without a structural node, base,
		// definition or id are skipped, and an absent axis gives an empty map.
		HashMap<String, Integer> cellsLabels = new HashMap<String, Integer>();

		if (htHeader == null)
			performProyection();

		if (!htHeader.containsKey(ax))
			return cellsLabels;

		SortedMap<Integer, GroupWithCells> hZx = htHeader.get(ax);
		Collection<CellHeader> leafCells = null;
		int lastZ = hZx.lastKey();
		leafCells = htHeader.get(ax).get(lastZ).values();

		for (CellHeader cell : leafCells) {
			XBRLStructuralNode structuralNode = cell.getTableStructuralNode();

			if (structuralNode != null) {
				XBRLDefinitionNodeUse use = structuralNode.getBase();

				if (use != null) {
					XBRLDefinitionNode definition = use.getDefinitionNode();

					if (definition != null) {
						String id = definition.getId();

						if (id != null) {
							cellsLabels.put(id, cell.getColNumber());
						}
					}
				}
			}
		}

		return cellsLabels;
	}

	/**
	 * Same walk as getZLevelCell(), over the y leaves.
	 */
	public CellHeader getYLevelCell(int index) {
		if (htHeader == null)
			performProyection();

		if (!htHeader.containsKey(Axis.y))
			return null;

		int lastY = htHeader.get(Axis.y).lastKey();
		Iterator<CellHeader> hZy = htHeader.get(Axis.y).get(lastY).values().iterator();
		CellHeader cellYLevel = null;

		for (int i = 1; i <= index; i++)
			if (hZy.hasNext())
				cellYLevel = hZy.next();
			else
				return null;

		return cellYLevel;
	}

	/**
	 * Returns the no. of rows defined in the table.
	 *
	 * @return The no. of rows defined in the table.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Returns the no. of columns defined in the table.
	 *
	 * @return The no. of columns defined in the table.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Returns false.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/**
	 * Returns the previous level, which is -1 when none was set.
	 */
	public int setZlevel(int z) {
		int ret = this.zIndex;
		this.zIndex = z;
		return ret;
	}

	public int getZLevel() {
		return this.zIndex;
	}

	/**
	 * Builds a new cell on each call and registers it in the lookup maps; a validation error gives
	 * null instead of an exception.
	 */
	public synchronized Cell getCellAt(int row, int column) {
		if (zIndex == -1)
			setZlevel(1);

		try {
			return internalGetCellAt(row, column);
		} catch (XTValidationException e) {
			return null;
		}
	}

	/**
	 * Checks only that headers exist at the position: an axis the table has must yield a header at
	 * the index, while an absent axis passes.
	 */
	public synchronized boolean isCellAt(int row, int column)
	{
		if (zIndex == -1)
			setZlevel(1);
		
		CellHeader xc = this.getXLevelCell(column); 

		if(xc == null && structuralTable.hasAxis(Axis.x))
			return false;
		
		CellHeader yc = this.getYLevelCell(row);

		if(yc == null && structuralTable.hasAxis(Axis.y))
			return false;

		
		
		CellHeader zc = this.getZLevelCell(zIndex);
		
		if(zc == null && structuralTable.hasAxis(Axis.z))
			return false;

		return true;
	}
	
	/**
	 * createCell() takes the column before the row.
	 */
	private Cell internalGetCellAt(int row, int column) throws XTValidationException {
		return createCell(column, row, this.getXLevelCell(column), this.getYLevelCell(row), this.getZLevelCell(zIndex));
	}
	
	/**
	 * Counts one level per step up to the root, except that a rollup header passes its count up
	 * unchanged. For a plain header under a plain parent under a root, starting from 1 gives 3.
	 */
	private int internalGetCellIndentation(int i, CellHeader cell) {
		if (cell.getParent() == null)
			return i;
		else
			return internalGetCellIndentation(cell.isRollUp() ? i : ++i, cell.getParent());
	}

	/**
	 * Returns an empty collection for a position without headers or a cell that fails to build;
	 * otherwise it returns the facts the classifier matches to the cell's members.
	 */
	public Collection<XBRLFact> getValueAt(int row, int column) {
		if(!isCellAt(row, column))
			return EmptyCollection.newInstance();
		
		Cell c = getCellAt(row, column);
		
		if(c==null)
			return EmptyCollection.newInstance();
			
		return getFactsSelector().search(c.getMembers());
	}

	/*
	 * This method is used to obtain the taxonomy data for the cell label.
	 */
	public XBRLItem getItemAt(int row, int column) {
		// Scans members in order and the first QName decides, giving its concept if that is an
		// item and null otherwise. For an open cell, an unresolved concept rule is resolved and
		// used if it names an item; other non-QName members are skipped.
		if (zIndex == -1)
			setZlevel(1);

		Cell c = getCellAt(row, column);

		if (c == null)
			return null;

		Collection<Object> mms = c.getMembers();

		for (Object member : mms) {
			if (!(member instanceof QName)) {
				if (c instanceof OpenCell && member instanceof ConceptAspectRule) {
					try {
						QName conceptRule = ((ConceptAspectRule) member).getConcept(getStructuralTable());

						if (conceptRule == null)
							continue;

						XMLElementDefinition concept = this.getStructuralTable().getTableDefinition().getContainer().getConcept(conceptRule);

						if (!(concept instanceof XBRLItem))
							continue;
						return (XBRLItem) concept;
					} catch (XTValidationException e) {
						return null;
					}
				}
				continue;
			}

			XMLElementDefinition concept = this.getStructuralTable().getTableDefinition().getContainer().getConcept((QName) member);

			if (concept instanceof XBRLItem)
				return (XBRLItem) concept;

			break;
		}

		return null;
	}
	
	/**
	 * Returns the live set, which each layout clears and refills.
	 */
	public Set<QName> getConcepts() {
		return concepts;
	}

	/**
	 * Delegates to the classifier, building it if needed.
	 */
	public CompanyKey getSelectedCompany() {
		return getFactsSelector().getFirstCompany();
	}

	/**
	 * The Z level of the supplied slice.
	 * 
	 * @param label The slice to look up
	 * @return The Z level of the supplied slice, 1 if it is unknown.
	 */
	public int getZLevel(AxisSlice label) {
		Integer ret = htContentOfZHeaderByLevel.get(label);

		if (ret == null)
			return 1;

		return ret.intValue();
	}

	/**
	 * @return The Map of slices identified on this table.
	 */
	public Map<AxisSlice, Integer> getZLevelContent() {
		// Returns the live map, which each layout clears and refills.
		return htContentOfZHeaderByLevel;
	}

	/**
	 * Each slice is cleared before the map drops it.
	 */
	private void clearContentOfAxisHeaderByLevel() {
		for (AxisSlice slice : htContentOfZHeaderByLevel.keySet())
			slice.clear();

		htContentOfZHeaderByLevel.clear();
	}

	/**
	 * Each effective breakdown is cleared before the cache drops it, so getEffectiveBreakdown()
	 * builds new ones.
	 */
	private void clearEffectiveBreakdownCache() {
		for (EffectiveBreakdown effectiveBreakdown : htEffectiveBg.values())
			effectiveBreakdown.clear();

		htEffectiveBg.clear();
	}

	/**
	 * Each key is cleared before its map is emptied.
	 */
	private void clearByCellAspect() {
		for (CellHeader key : htByCellHeaderAspect.keySet())
			key.clear();

		htByCellHeaderAspect.clear();

		for (Cell key : htByCellAspect.keySet())
			key.clear();

		htByCellAspect.clear();
		
		for (Cell key : htByCellAxis.keySet())
			key.clear();
		
		htByCellAxis.clear();
	}

	/**
	 * @param z
	 * @return A String representing the Z level header.
	 */
	public String getZLevelLabel(int z) {
		// Joins labels from the root down to the z leaf with " -> ", so a root A over leaf B gives
		// "A -> B"; an unknown level gives an empty string.
		CellHeader zHeader = getZLevelCell(z);
		StringBuilder sb = new StringBuilder();

		while (zHeader != null) {
			sb.insert(0, zHeader.getLabel());
			zHeader = zHeader.getParent();

			if (zHeader != null)
				sb.insert(0, " -> ");
		}

		return sb.toString();
	}

	/**
	 * Clears the maps, and dispose current references to some entities.
	 */
	@Deprecated
	public void clear() {
		// openBreakdowns is emptied here and only the constructor fills it, so a later layout()
		// resolves no open aspect values; the projection and the classifier are rebuilt lazily on
		// next use.
		clearByCellAspect();
		clearContentOfAxisHeaderByLevel();
		clearEffectiveBreakdownCache();
		concepts.clear();

		if (htHeader != null) {
			htHeader.clear();
			htHeader = null;
		}

		openBreakdowns.clear();
		zIndex = -1;

		if (fClassifier != null) {
			fClassifier.clear();
			fClassifier = null;
		}

		for (Aspect<?> a : toClearAspects)
			a.resetNode();

		toClearAspects.clear();
	}

	public void setNumZExcluded(int n) {
		__numZExcluded = n;
	}

	public int getNumZExcluded() {
		return __numZExcluded;
	}

	public void setNumZMissingCombinationsExcluded(int n) {
		__numZMissingCombinationsExcluded = n;
	}

	public int getNumZMissingCombinationsExcluded() {
		return __numZMissingCombinationsExcluded;
	}
	
	public int getTotZMissingCombinations() {
		return __totZMissingCombinations;
	}
	
	public void setTotZMissingCombinations(int n) {
		__totZMissingCombinations = n;
	}

	/**
	 * Indentation of the x leaf header at the cell's column, or 1 when there is none.
	 */
	public int getCellColumnIndentation(Cell cell) {
		CellHeader cellHeader = getXLevelCell(cell.getColumnNumber());
		
		if(cellHeader != null)
			return internalGetCellIndentation(1, cellHeader);
		else
			return 1;
	}
	
	/**
	 * Searches every level of y, then x, then z, returning the first header whose definition node
	 * equals def.
	 */
	public CellHeader getCellHeader(XBRLTableResource def)
	{
		CellHeader cell = null;
		
		if (htHeader == null)
			performProyection();

		if((cell=getCellHeader(def, htHeader.get(Axis.y)))!=null)
			return cell;
				
		if((cell=getCellHeader(def, htHeader.get(Axis.x)))!=null)
			return cell;
		
		if((cell=getCellHeader(def, htHeader.get(Axis.z)))!=null)
			return cell;
		
		return null;
	}
	
	private CellHeader getCellHeader(XBRLTableResource def, SortedMap<Integer, GroupWithCells> h)
	{
		if(h!=null)
		{
			for (GroupWithCells v : h.values())
				for(CellHeader ch : v.values())
				{	
					XBRLStructuralNode n = ch.getTableStructuralNode();
					if(n!=null)
					{
						XBRLDefinitionNodeUse ndu = n.getBase();
						if(ndu!=null && def.equals(ndu.getDefinitionNode()))
							return ch;				
					}
				}
		}
		
		return null;
	}
	
	public int getCellRowIndentation(Cell cell) {
		CellHeader cellHeader = getYLevelCell(cell.getRowNumber());
		
		if(cellHeader != null)
			return internalGetCellIndentation(1, cellHeader);
		else
			return 1;
	}

	/**
	 * Same search order as getCellHeader(), reporting the axis of the first match.
	 */
	public Axis getCellAxis(XBRLTableResource def) {
		
		if (htHeader == null)
			performProyection();

		if(getCellHeader(def, htHeader.get(Axis.y))!=null)
			return Axis.y;
				
		if(getCellHeader(def, htHeader.get(Axis.x))!=null)
			return Axis.x;
		
		if(getCellHeader(def, htHeader.get(Axis.z))!=null)
			return Axis.z;
		
		return null;
	}
	
	/**
	 * One projection level: headers keyed by column number, plus the group the level belongs to.
	 */
	private static class GroupWithCells extends TreeMap<Integer, CellHeader> {

		private static final long serialVersionUID = 8819588930104774015L;
		Group group;

		GroupWithCells(Group group) {
			this.group = group;
		}
	}
}
