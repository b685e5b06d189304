/*
 * Runs the table actions that the "RSTable" processor defines for one laid-out table, writing or
 * deleting facts and disabling cells in the table model when an action's evaluated result calls
 * for it. initTableAction orders the actions into evaluation levels and links each action to
 * later-level actions whose sources read its targets. It also records every action's source area
 * as a dispatch start point, then fires an "init" pass. fireTableActionEvent then routes cell
 * events to matching start points and follows the dependency links recursively, with the cell
 * being processed held in shared testCell state while an action evaluates. endTableAction clears
 * all per-session state and runs deferred callbacks.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.rstable.errors.RSTableCircularReferencesInconsistency;
import com.elbeno.xbrl.om.rstable.errors.RSTableInconsistency;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.EditorSource;
import com.elbeno.xbrl.om.table.layout.OpenAspectValueResolver;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.IntegerIterator;
import com.elbeno.xbrl.util.NestedIterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RSTableManager {

	public static final Logger log = LogManager.getLogger(RSTableManager.class); 
	
	private IRSTableTableModel tModel;
	private XBRLTableLayout tLayout;
	private XBRLInstance instance;
	/**
	 * Lazily created cache of generated ids for tables that have no id of their own; it is cleared
	 * in endTableAction, so a later call generates a new id.
	 */
	private HashMap<XBRLTable, String> tableToIdMap = null;
	/**
	 * Cells that some "value" action whose event does not contain "focusGain" writes to; filled
	 * during initTableAction and read through isValueTarget.
	 */
	private HashSet<RowColZ> isValueTarget = new HashSet<>();
	/**
	 * Cells currently disabled by a "disable" action; a cell is added when the action evaluates to
	 * true and removed when it evaluates to false or empty.
	 */
	private HashSet<RowColZ> isDisabled = new HashSet<>();
	/**
	 * Value iterators of cells that belong to tables other than the current one, keyed by cell;
	 * each hit is served through getAnother so every caller starts from the first item.
	 */
	private HashMap<RowColZ, SequenceIterator> cacheExternalCellValues = null;
	private EditorSource editorSource;
	private OpenAspectValueResolver externalResolver;
	/**
	 * When false, initTableAction and fireTableActionEvent do nothing, and isDisabled and
	 * isValueTarget answer false.
	 */
	private boolean bTableProcessorEnabled = true;
	
	/**
	 * Deferred callbacks registered through addToCallAtEnd, run in insertion order by
	 * endTableAction.
	 */
	private List<Runnable> callAtEnd = null;
	
	/**
	 * Holds only the first evaluation level built by computeEvaluationLevels; later levels are
	 * reached through each entry's deps links.
	 */
	private List<RSTaAndDeps> actionsByEvaluationLevel = null;
	
	/**
	 * One entry per action of every level, pairing it with its source area so cell events can be
	 * routed without recomputing areas.
	 */
	private List<RSTaStartPoints> allTaStartPoints = null;
	
	/**
	 * The source cell whose action is being evaluated, or null outside an evaluation; exposed
	 * through getTestCell.
	 */
	private RowColZ testCell = null;

	public RSTableManager(IRSTableTableModel tModel,
			XBRLTableLayout tLayout,
			XBRLInstance instance,
			EditorSource editorSource,
			OpenAspectValueResolver externalResolver) {
		this.tModel  = tModel;
		this.tLayout = tLayout;
		this.instance = instance;
		this.editorSource = editorSource;
		this.externalResolver = externalResolver;
	}

	public void setProcessorEnabled(boolean bTableProcessorEnabled) {
		this.bTableProcessorEnabled  = bTableProcessorEnabled;
	}
	
	/**
	 * Returns a report carrying any inconsistencies found. Value-target marking and the init pass
	 * run only when level computation left the report empty, and nothing runs without the
	 * processor or while processing is disabled.
	 */
	public XBRLValidationReport initTableAction() {
		XBRLTable table = tLayout.getStructuralTable().getTableDefinition();
		DTSContainer dts = table.getContainer();
		XBRLValidationReport xvr = new XBRLValidationReport(dts);
		if(bTableProcessorEnabled) {
			RSTableProcessor rsp = (RSTableProcessor) dts.getProcessor("RSTable");
			if(rsp!=null) {
				Collection<RSTableAction> colAll = rsp.getTableAction(table);
				computeEvaluationLevels(colAll, xvr);
				if(xvr.isEmpty()) {
					if(actionsByEvaluationLevel!=null) {
						// Only first-level actions are walked here; checkIsValueTarget recurses
						// through deps, so later levels are reached through their links, and a
						// cell reached twice is harmless because isValueTarget is a set.
						for(RSTaAndDeps ta : actionsByEvaluationLevel) {
							// compute is valueTarget and dependencies
							checkIsValueTarget(ta, xvr);
						}
					}
					// This is acting as initTableAction call
					fireTableActionEvent("init", -1, -1, tLayout.getZLevel(), null, xvr);   
				}
			}
		}
		return xvr;
	}
	
	/**
	 * Without the processor, errors count as ignored; with it, the processor's setting decides
	 * whether failures are recorded or dropped.
	 */
	private boolean isIgnoreErrors() {
		DTSContainer dts = tLayout.getStructuralTable().getTableDefinition().getContainer();
		RSTableProcessor rsp = (RSTableProcessor) dts.getProcessor("RSTable");
		if(rsp!=null) {
			return rsp.isIgnoreErrors();
		}
		return true;
	}
	
	/**
	 * Marks every target cell of a "value" action whose event does not contain "focusGain", then
	 * repeats for each action linked in deps. A failure to resolve the target is recorded unless
	 * errors are ignored, and the recursion into deps still runs.
	 */
	private void checkIsValueTarget(RSTaAndDeps ta, XBRLValidationReport xvr) {
		try {
			boolean bValueAction = (ta.ta.getAction().equals("value"));
			if(bValueAction && !ta.ta.getEvent().contains("focusGain")) {
				RSTableAreaReference arrefs = ta.ta.getTargetAreaReference(this);
				arrefs.withRange(new IRangeFunction() {
					@Override
					public boolean run(RowColZ rowZ) {
						return isValueTarget.add(rowZ);
					}
				});
			}
		} catch (RSTableActionException e) {
			if(!isIgnoreErrors()) {
				xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
			}
		}
		if(ta.deps!=null) {
			for(Iterator<RSTaAndDeps> iterator = ta.deps.iterator();iterator.hasNext();) {
				RSTaAndDeps ta1 = iterator.next();
				checkIsValueTarget(ta1, xvr);
			}
		}
	}
	
	/**
	 * Layers the actions in rounds: each round takes every still-unresolved action that
	 * canBeEvaluated accepts against the current unresolved set, then removes them all at once. A
	 * round that accepts nothing means circular references, and any resolution error also stops
	 * the method; in both cases it returns before storing levels or start points.
	 */
	private void computeEvaluationLevels(Collection<RSTableAction> colAll, XBRLValidationReport xvr) {

		
		// Evaluation list
		List<List<RSTaAndDeps>> listEvalList = new LinkedList<List<RSTaAndDeps>>();
		Set<RSTableAction> unresolvedTableActions = new LinkedHashSet<RSTableAction>(colAll);

		while(!unresolvedTableActions.isEmpty()) {
			// New evaluation level
			List<RSTaAndDeps> listLevel = new LinkedList<RSTaAndDeps>();
			List<RSTableAction> listToRemove = new LinkedList<RSTableAction>();
			listEvalList.add(listLevel);
			// can be evaluated
			for(Iterator<RSTableAction> iterator = unresolvedTableActions.iterator();iterator.hasNext();) {
				RSTableAction ta = iterator.next();
				try {
					if(canBeEvaluated(ta, unresolvedTableActions)) {
						listLevel.add(new RSTaAndDeps(ta));
						listToRemove.add(ta);
					}
				} catch(RSTableActionException e) {
					if(!isIgnoreErrors()) {
						xvr.addInconsistency(new RSTableInconsistency(ta, e.getMessage()));
					}
					return;
				}
			}
			if(listToRemove.isEmpty()) {
				// no action can be resolved: circular references
				if(!isIgnoreErrors()) {
					xvr.addInconsistency(new RSTableCircularReferencesInconsistency(tLayout.getStructuralTable().getTableDefinition(), unresolvedTableActions));
				}
				return;
			}
			unresolvedTableActions.removeAll(listToRemove);
		}
		// Now compute the dependencies
		// Iterate all levels but last
		Iterator<List<RSTaAndDeps>> iterEvalList = listEvalList.iterator();
		if(!iterEvalList.hasNext()) {
			return;
		}
		List<RSTaAndDeps> listLevel = iterEvalList.next();
		// Only the first level is kept, and only if no earlier call stored one.
		if(actionsByEvaluationLevel==null) {
			actionsByEvaluationLevel = listLevel;
		}
		while(iterEvalList.hasNext()) {
			List<RSTaAndDeps> listLevely = iterEvalList.next(); 
			// look for all further levels. we must add right away the current one because of focus events
			Iterator<List<RSTaAndDeps>> iterEvalList2 = listEvalList.iterator();
			// Advances a second iterator up to and including the next level, so the loop below
			// collects only the levels after it.
			boolean bd = false;
			// skip first levels
			for(;!bd && iterEvalList2.hasNext();) {
				bd = iterEvalList2.next()==listLevely;
			}
			// Those required to find dependencies
			List<RSTaAndDeps> listMask = new LinkedList<RSTaAndDeps>(listLevely);
			while(iterEvalList2.hasNext()) {
				List<RSTaAndDeps> listLeveln = iterEvalList2.next();
				listMask.addAll(listLeveln);
			}
			// for all actions at this level compute which ones depend on them
			for(Iterator<RSTaAndDeps> iterator = listLevel.iterator();iterator.hasNext();) {
				RSTaAndDeps ta = iterator.next();
				try {
					findDeps(ta, listMask);
				}catch(RSTableActionException e) {
					if(!isIgnoreErrors()) {
						xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
					}
					return;
				}
			}
			// The level that headed this mask becomes the level whose actions get linked in the
			// next pass.
			listLevel = listLevely;
		}
		// Now we should have everything we need to compute dispatcher mapping
		if(allTaStartPoints==null) {
			allTaStartPoints = new LinkedList<RSTaStartPoints>();
		}
		for(Iterator<List<RSTaAndDeps>> iterFirst = listEvalList.iterator();iterFirst.hasNext();) {
			List<RSTaAndDeps> listOfTas = iterFirst.next();
			for(Iterator<RSTaAndDeps> iterSec = listOfTas.iterator();iterSec.hasNext();) {
				RSTaAndDeps ta = iterSec.next();
				RSTaStartPoints sp = new RSTaStartPoints();
				sp.ta = ta;
				try {
					sp.area = ta.ta.getSourceAreaReference(this);
				} catch (RSTableActionException e) {
					if(!isIgnoreErrors()) {
						xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
					}
					return;
				}
				allTaStartPoints.add(sp);
			}
		}
	}

	/**
	 * Appends to ta.deps every masked action that depends reports as reading one of ta's target
	 * cells; deps stays null when none match.
	 */
	private void findDeps(RSTaAndDeps ta, List<RSTaAndDeps> listMask) throws RSTableActionException {
		// we are sure those depends on this are on a up level
		RSTableAction parent = ta.ta;
		for(Iterator<RSTaAndDeps> iterSec = listMask.iterator();iterSec.hasNext();) {
			RSTaAndDeps ta2 = iterSec.next();
			if(depends(parent, ta2.ta)) {
				if(ta.deps==null) {
					ta.deps = new LinkedList<RSTaAndDeps>();
				}
				ta.deps.add(ta2);
			}
		}
	}
	
	
	/**
	 * Runs the callback over the target cells of rsTableAction, asking whether ta2's source area
	 * contains each one, and returns withRange's answer. ta2's source area is recomputed for every
	 * target cell.
	 */
	private boolean depends(RSTableAction rsTableAction,
			final RSTableAction ta2) throws RSTableActionException {
		RSTableAreaReference trefs = rsTableAction.getTargetAreaReference(this);
		// continue after first positive check
		return trefs.withRange(new IRangeFunction() {
			@Override
			public boolean run(RowColZ rowZ) throws RSTableActionException {
				RSTableAreaReference srefs = ta2.getSourceAreaReference(RSTableManager.this);
				return srefs.contains(rowZ);
			}
		});
	}

	/**
	 * Decides, through withAllRange over ta's source cells, whether ta may join the current level.
	 * For an action whose event contains "focusLost", a source cell targeted by another
	 * still-unresolved action fails. Otherwise an event equal to "focusGain" passes, and any other
	 * action passes only for cells outside its own target.
	 */
	private boolean canBeEvaluated(final RSTableAction ta,
			final Collection<RSTableAction> unresolvedTableActions) throws RSTableActionException {
		RSTableAreaReference srefs = ta.getSourceAreaReference(this);
		final RSTableAreaReference trefs = ta.getTargetAreaReference(this);
		// continue checking until first valid otherwise all once
		return srefs.withAllRange(new IRangeFunction() {
			@Override
			public boolean run(RowColZ rowZ) throws RSTableActionException {
				for(Iterator<RSTableAction> iter = unresolvedTableActions.iterator();iter.hasNext();) {
					RSTableAction ta2 = iter.next();
					if(ta2!=ta) {
						// consider everybody which depend from us with a focusLost need not to be valid
						if(ta.getEvent().contains("focusLost")) {
								RSTableAreaReference trefs2 = ta2.getTargetAreaReference(RSTableManager.this);
								if(trefs2.contains(rowZ)) {
									return false;
								}
						}
					}
				}
				// can be evaluated anyway
				if("focusGain".equals(ta.getEvent())) {
					return true;
				}
				// can be evaluated if target not inside source
				return !trefs.contains(rowZ);
			}
		});

	}
	
	/**
	 * Every RowColZ built in this class carries this id, so a generated id has to stay the same
	 * from initTableAction to endTableAction for lookups in isDisabled and isValueTarget to match.
	 */
	public String getCurrentTableID() {
		XBRLTable ref = tLayout.getStructuralTable().getTableDefinition();
		String tableId = ref.getId();
		if(tableId==null){
			if(tableToIdMap==null){
				tableToIdMap = new HashMap<XBRLTable, String>();
			}
			tableId = tableToIdMap.get(ref);
			if(tableId==null){
				tableId = UUID.randomUUID().toString();
				tableToIdMap.put(ref, tableId);
			}
		}
		return tableId;
	}

	/**
	 * Applies one action for each cell of its source area: with testCell set to that cell the
	 * action is evaluated, the result is applied to each target cell, and when something changed
	 * the dependents run recursively with the same event. Returns whether any source cell led to a
	 * change. testCell is cleared on entry and restored on every exit, so nested calls for
	 * dependents leave the caller's cell intact.
	 */
	private boolean fireTableActionEventInternal(final RSTaAndDeps ta, final String event, 
			final XBRLFact fact, final XBRLValidationReport xvr, final RowColZ r, final Set<RowColZ> touchedCells) {
		RowColZ curTCRef = setTestCell(null);
		try {
			RSTableAreaReference srefs = ta.ta.getSourceAreaReference(this);
			return srefs.withRange(new IRangeFunction() {
				@Override
				public boolean run(final RowColZ rowZ) throws RSTableActionException {
					boolean bModified = false;
					RowColZ prevTCRef = setTestCell(rowZ);
					// Each source cell starts from a copy of the caller's touched set, so cells
					// touched for one source cell stay out of its siblings' sets.
					HashSet<RowColZ> fromLevelUpTouchedCells = new HashSet<RowColZ>(touchedCells);
					try {
						XdmValue evaluate = ta.ta.evaluate(RSTableManager.this, instance);
						// During init an empty result of a value action skips this source cell and
						// leaves existing facts alone; on other events the empty result reaches
						// runActionValue, which deletes the cell's fact.
						if(evaluate.equals(XdmEmptySequence.getInstance())) {
							if("value".equals(ta.ta.getAction())) {
								if("init".equals(event)) {
									// do not bother about it
									return false;
								}
							}
						}
						// Any target cell changed by "disable" or "value" marks this source cell
						// as modified; actions with other names change nothing.
						RSTableAreaReference trefs = ta.ta.getTargetAreaReference(RSTableManager.this);
						bModified |= trefs.withRange(new IRangeFunction() {
							@Override
							public boolean run(RowColZ rowZ) throws RSTableActionException {
								boolean bActionDone = false;
								if("disable".equals(ta.ta.getAction())) {
									bActionDone |= runActionDisable(evaluate, rowZ);
								} else if("value".equals(ta.ta.getAction())) {
									bActionDone |= runActionValue(evaluate, rowZ, fact);
								}
								if(bActionDone) {
									fromLevelUpTouchedCells.add(rowZ); // this added explicitly
								}
								return bActionDone;
							}
						});
						// Dependents run only when this action changed at least one target cell,
						// so the cascade stops once values settle.
						if(ta.deps!=null && bModified) {
							for(Iterator<RSTaAndDeps> iterator = ta.deps.iterator();iterator.hasNext();) {
								RSTaAndDeps ta2 = iterator.next();
								bModified |= fireTableActionEventInternal(ta2, event, fact, xvr, r, fromLevelUpTouchedCells);
							}
						}
					} catch (RSTableActionException e) {
						// Per-cell failures go to the report when one is given, otherwise to the
						// log, unless errors are ignored; the next source cell is still processed.
						if(!isIgnoreErrors()) {
							if(xvr!=null) {
								xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
							}else {
								RSTableManager.log.error(e.getMessage() + " Produced by RSTableAction: " + ta.ta.toString());
							}
						}
					} finally {
						// always revert previous testCell
						setTestCell(prevTCRef);
					}
					return bModified;
				}
			});
		} catch (RSTableActionException e) {
			// Failing to resolve the source area ends the whole call with false.
			if(!isIgnoreErrors()) {
				if(xvr!=null) {
					xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
				}else {
					RSTableManager.log.error(e.getMessage() + " Produced by RSTableAction: " + ta.ta.toString());
				}
			}
		} finally {
			// always revert initial testCell
			setTestCell(curTCRef);
		}
		return false;
	}
	
	/**
	 * Swaps in a new test cell and returns the previous one so the caller can restore it in a
	 * finally block.
	 */
	private RowColZ setTestCell(RowColZ cellR) {
		RowColZ curTCRef = testCell;
		testCell = cellR;
		return curTCRef;
	}

	public RowColZ getTestCell() {
		return testCell;
	}

	/**
	 * Dispatches one event to the actions; synchronized, so two dispatches on the same manager
	 * never run at once. When any action reports a change, the model is told once at the end.
	 */
	public synchronized void fireTableActionEvent(final String event, 
			int row, int col, int z, final XBRLFact fact, final XBRLValidationReport xvr) {
		if(!bTableProcessorEnabled) {
			return;
		}
		boolean bModified = false;
		final RowColZ cell = new RowColZ(getCurrentTableID(), row, col, z);
		// Only both coordinates equal to -1 selects the init pass; a row of -1 with a real column
		// goes to normal dispatch.
		if(col==-1 && row==-1) {
			// initialization: fire all first level actions on their targets
			if(actionsByEvaluationLevel!=null) {
				for(Iterator<RSTaAndDeps> iterator = actionsByEvaluationLevel.iterator();iterator.hasNext();) {
					final RSTaAndDeps ta = iterator.next();
					try {
						final RSTableAreaReference trefs = ta.ta.getTargetAreaReference(this);
						// A target with no open axis is not expanded cell by cell: the action runs
						// once per continuous range whose z equals the requested z. For example, a
						// closed target with two ranges on z 0 and one on z 1, fired with z 0,
						// runs the action twice.
						if(!trefs.isOpenColumn() && !trefs.isOpenRow() && !trefs.isOpenZ()) {
							// we do not need to explode all columns and rows now
							// just explode and fire it along the actions restricting on given z
							for(Iterator<RSTableAreaReference.ContinuousRange> iterCr = GeneralIterable.asIterator(trefs.getContinuousRangesIterator()).iterator();iterCr.hasNext();) {
								RSTableAreaReference.ContinuousRange crt = iterCr.next();
								if(cell.getZ()==crt.getZ()) {
									bModified |= fireTableActionEventInternal(ta, event, fact, xvr, cell, new HashSet<RowColZ>());
								}
							}
							continue;
						}
						// An open target is walked cell by cell, running the action once per
						// target cell.
						bModified |= trefs.withRange(new IRangeFunction() {
							@Override
							public boolean run(RowColZ rowZ) throws RSTableActionException {
								return fireTableActionEventInternal(ta, event, fact, xvr, rowZ, new HashSet<RowColZ>());
							}
						});
					} catch (RSTableActionException e) {
						if(!isIgnoreErrors()) {
							if(xvr!=null) {
								xvr.addInconsistency(new RSTableInconsistency(ta.ta, e.getMessage()));
							}else {
								log.error(e.getMessage() + " Produced by RSTableAction: " + ta.ta.toString());
							}
						}
					}
				}
			}
		} else {
			if(allTaStartPoints!=null) {
				for(Iterator<RSTaStartPoints> iterator = allTaStartPoints.iterator();iterator.hasNext();) {
					RSTaStartPoints sp = iterator.next();
					// A start point fires only if its action's event contains this event name and
					// its cached source area contains the cell.
					if(!sp.ta.ta.getEvent().contains(event) || !sp.area.contains(cell)) {
						continue;
					}
					bModified |= fireTableActionEventInternal(sp.ta, event, fact, xvr, cell, new HashSet<RowColZ>()); 
				}
			}
		}
		// The model receives the original coordinates, including -1 during init.
		if(bModified) {
			tModel.fireTableDataChangedOnEvent(event, row, col, z);
		}
	}
	
	/**
	 * Treats the result as a boolean: empty counts as false, and null or a non-boolean changes
	 * nothing. True adds the cell to isDisabled, deletes its fact and disables it in the model;
	 * false removes it and re-enables it. The cell update fires only if the set or the deletion
	 * changed.
	 */
	private boolean runActionDisable(XdmValue disableVal, RowColZ rowCol) throws RSTableActionException {
		boolean bModified = false;
		if(disableVal!=null) {
			Sequence value = disableVal.getUnderlyingValue();
			if(value.equals(EmptySequence.getInstance())) {
				value = BooleanValue.FALSE;
			}
			if(value instanceof BooleanValue) {
				boolean bVal = ((BooleanValue)value).effectiveBooleanValue();
				if(bVal) {
					bModified |= isDisabled.add(rowCol);
					bModified |= deleteFactAt(rowCol);
					disableFactAt(rowCol);
				} else {
					bModified |= isDisabled.remove(rowCol);
					enableFactAt(rowCol);
				}
				if(bModified) {
					tModel.fireFormTableCellUpdated(rowCol.getRow(), rowCol.getCol());
				}
			}
		}
		return bModified;
	}

	/**
	 * Writes newVal into the cell: every fact item already shown there gets the new value; with no
	 * item, masterFact is changed if it is a fact item, otherwise a new fact is created. A null or
	 * empty value deletes the cell's fact instead. Changes to existing facts are detected through
	 * the container's "FactModified" events.
	 */
	private boolean runActionValue(XdmValue newVal, RowColZ rowColZ, XBRLFact masterFact) throws RSTableActionException {
		// A one-element array lets the anonymous listener set the result.
		final boolean[] bModified = {false};
		PropertyChangeListener pLis = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("FactModified")) {
					bModified[0] = true;
				}
			}
		};
		if(newVal!=null && !newVal.equals(XdmEmptySequence.getInstance())) {
			SequenceIterator oldVal = getItem(tLayout, rowColZ.getRow(), rowColZ.getCol(), rowColZ.getZ());
			try {
				// Testing oldVal.next() consumes the first item, so the loop below walks a fresh
				// iterator from getAnother.
				if(oldVal!=null && oldVal.next()!=null) {
					SequenceIterator iter = oldVal.getAnother();
					for(Item item=null;(item=iter.next())!=null;) {
						if(item instanceof XBRLFactItem) {
							XBRLFactItem fact = (XBRLFactItem) item; 
							modifyFactValue(fact, newVal, pLis, rowColZ);
						}
					}
				} else {
					// no item at that position
					if(masterFact instanceof XBRLFactItem) {
						modifyFactValue(((XBRLFactItem)masterFact), newVal, pLis, rowColZ);
					} else {
						XBRLFactItem fact = createFactAt(rowColZ, newVal);
						// Creation counts as a change only when the model returned a fact.
						bModified[0] = fact!=null;
					}
				}
			} catch (XPathException e) {
				throw new RSTableActionException("XPathException Setting value: " + e.getMessage());
			}
		} else {
			bModified[0] = deleteFactAt(rowColZ);
		}
		return bModified[0];
	}

	/**
	 * Validates newVal against the fact before setting it; validation problems and runtime
	 * failures become RSTableActionException naming the value and cell. The listener is attached
	 * to the fact's container only during the change and removed in finally.
	 */
	private void modifyFactValue(XBRLFactItem fact, XdmValue newVal,
			PropertyChangeListener pLis, RowColZ r) throws RSTableActionException {
		DTSContainer ac = fact.getContainer();
		ac.addPropertyChangeListener("FactModified", pLis);
		try {
			XBRLValidationReport xvr = fact.validateSimpleValue(newVal);
			if(xvr!=null && !xvr.isEmpty()) {
				xvr.throwExceptions();
			}
			fact.setValue(newVal);
		} catch (RuntimeException e) {
			// Reports the wrapped cause when the runtime exception has one.
			Throwable cause = e.getCause()!=null ? e.getCause() : e;
			throw new RSTableActionException(
					String.format("Can't modify fact value to %s, at cell '%s' due to error '%s'", newVal.toString(), r.toString(), cause.getMessage()), cause);
		} catch (XBRLValidationException e) {
			throw new RSTableActionException(
					String.format("Can't modify fact value to %s, at cell '%s' due to error '%s'", newVal.toString(), r.toString(), e.getMessage()), e);
		} finally {
			ac.removePropertyChangeListener("FactModified", pLis);
		}
	}

	/**
	 * Only row and column reach the model; the cell's z is not passed.
	 */
	private boolean deleteFactAt(RowColZ rowCol) throws RSTableActionException {
		boolean deleteFactAt = tModel.deleteFactAt(rowCol.getRow(), rowCol.getCol());
		return deleteFactAt;
	}

	private void disableFactAt(RowColZ rowCol) throws RSTableActionException {
		tModel.disableFactAt(rowCol.getRow(), rowCol.getCol());
	}
	
	private void enableFactAt(RowColZ rowCol) throws RSTableActionException {
		tModel.enableFactAt(rowCol.getRow(), rowCol.getCol());
	}

	/**
	 * Runtime failures from the model become RSTableActionException naming cell and value.
	 */
	private XBRLFactItem createFactAt(RowColZ rowCol, XdmValue newVal) throws RSTableActionException {
		XBRLFactItem createFactAt;
		try {
			createFactAt = tModel.createFactAt(rowCol.getRow(), rowCol.getCol(), newVal);
		}catch(RuntimeException e) {
			Throwable cause = e.getCause()!=null ? e.getCause() : e;
			throw new RSTableActionException(
					String.format("Can't create fact for cell '%s' and value %s, due to error '%s'", rowCol.toString(), newVal.toString(), cause.getMessage()), cause);
		}
		return createFactAt;
	}

	/**
	 * Drops the id cache, external cell cache, levels, start points and both cell sets, then runs
	 * each deferred callback once and discards them. Afterwards events fire nothing until
	 * initTableAction runs again.
	 */
	public void endTableAction() {
		if(tableToIdMap!=null) {
			tableToIdMap.clear();
			tableToIdMap = null;
		}
		if(cacheExternalCellValues!=null) {
			cacheExternalCellValues.clear();
			cacheExternalCellValues = null;
		}
		if(actionsByEvaluationLevel!=null) {
			actionsByEvaluationLevel.clear();
			actionsByEvaluationLevel = null;
		}
		if(allTaStartPoints!=null) {
			allTaStartPoints.clear();
			allTaStartPoints = null;
		}
		isDisabled.clear();
		this.isValueTarget.clear();
		if(callAtEnd!=null) {
			for(Iterator<Runnable> iterator = callAtEnd.iterator(); iterator.hasNext();) {
				Runnable run = iterator.next();
				run.run();
			}
			callAtEnd.clear();
			callAtEnd = null;
		}
	}

	/**
	 * Callbacks run in the order they were added, once, at endTableAction.
	 */
	protected void addToCallAtEnd(Runnable run) {
		if(callAtEnd==null) {
			callAtEnd = new LinkedList<Runnable>();
		}
		callAtEnd.add(run);
	}

	/**
	 * Looks the cell up under the current table id; false while processing is disabled.
	 */
	public boolean isDisabled(int rowIdx, int colIdx, int zSelIdx) {
		if(!bTableProcessorEnabled) {
			return false;
		}
		RowColZ rowZ = new RowColZ(getCurrentTableID(), rowIdx, colIdx, zSelIdx);
		return isDisabled.contains(rowZ);
	}

	public boolean isValueTarget(int rowIdx, int colIdx, int zSelIdx) {
		if(!bTableProcessorEnabled) {
			return false;
		}
		RowColZ rowZ = new RowColZ(getCurrentTableID(), rowIdx, colIdx, zSelIdx);
		boolean contains = isValueTarget.contains(rowZ);
		return contains;
	}
	
	/**
	 * Switches the layout to the requested z for the read and restores the previous z in finally,
	 * so the layout's z is unchanged afterwards. A null value gives an empty iterator.
	 */
	private SequenceIterator getItem(XBRLTableLayout layout, int row, int col, int z) {
		int setZlevel = layout.setZlevel(z);
		try {
			Collection item = layout.getValueAt(row, col);
			if(item==null) {
				return EmptyIterator.emptyIterator();
			}else {
				return new CollectionSequenceIterator(item);
			}
		}finally {
			layout.setZlevel(setZlevel);
		}
	}
	
	/**
	 * Returns the items of a cell, possibly in another table. Cells of other tables are cached and
	 * later hits return getAnother of the cached iterator; cells of the current table are read
	 * fresh each time. Returns null when the table's layout cannot be found or built.
	 */
	SequenceIterator getCellValue(RowColZ ref) {
		String tableId = ref.getTableId();
		if(!getCurrentTableID().equals(tableId)) {
			// The first external read only creates the map, since it cannot yet hold the cell.
			if(cacheExternalCellValues==null) {
				cacheExternalCellValues = new HashMap<RowColZ, SequenceIterator>();
			} else {
				if(cacheExternalCellValues.containsKey(ref)) {
					try {
						return cacheExternalCellValues.get(ref).getAnother();
					} catch (XPathException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		// A null table id is cached as external above, yet getTableLayout resolves it to the
		// current layout.
		XBRLTableLayout cLayout = getTableLayout(tableId);
		if(cLayout!=null) {
			SequenceIterator ret = getItem(cLayout, ref.getRow(), ref.getCol(), ref.getZ());
			if(!getCurrentTableID().equals(tableId)) {
				cacheExternalCellValues.put(ref, ret);
			}
			return ret;
		}
		return null;
	}
	
	
	
	/**
	 * Null or the current id gives this layout; otherwise the table's first structural table is
	 * laid out against the instance root with the editor source and resolver, on every call.
	 * Layout errors, an unknown table or a table without structural tables yield null.
	 */
	XBRLTableLayout getTableLayout(String tableId) {
		if(tableId==null || tableId.equals(getCurrentTableID())) {
			return tLayout;
		}
		XBRLTable table = tLayout.getStructuralTable().getTableDefinition().getProcessor().getTable(tableId);
		if(table==null) {
			return null;
		}
		try {
			Iterator<XBRLStructuralTable> iter = table.getStructuralTables();
			if(iter.hasNext()) {
				XBRLStructuralTable st = iter.next();
				XBRLTableLayout layout = st.getLayoutTable();
				
				layout.layout(instance.getInstanceRootNode(), editorSource, externalResolver);
				return layout;
			}
		} catch (XFException e) {
		} catch (XTValidationException e) {
		}
		return null;
	}

	
	/**
	 * Presents a collection of fragments as a Saxon sequence iterator; getAnother restarts over
	 * the same collection and getLength reports its size.
	 */
	private class CollectionSequenceIterator<T extends XMLFragment> implements SequenceIterator, LastPositionFinder<T>, LookaheadIterator {
		private Iterator<T> iter;
		private Collection<T> col;
		
		CollectionSequenceIterator(Collection<T> collection) {
			col = collection;
			iter = collection.iterator();
		}

		/**
		 * Null marks the end of the sequence for Saxon callers.
		 */
		@Override
		public Item next() throws XPathException {
			if(iter.hasNext()) {
				return iter.next();
			}else {
				return null;
			}
		}

		@Override
		public void close() {
			
		}

		@Override
		public SequenceIterator getAnother() throws XPathException {
			return new CollectionSequenceIterator<T>(col);
		}

		@Override
		public int getProperties() {
			return SequenceIterator.LAST_POSITION_FINDER | SequenceIterator.LOOKAHEAD;
		}

		@Override
		public int getLength() throws XPathException {
			return col.size();
		}

		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}
		
	}
	
	/**
	 * Lazily walks the cells of an area reference range by range, yielding the first item of each
	 * cell that has a value and skipping empty ones. It looks one item ahead: the constructor
	 * fetches the first item, and next returns it while fetching the following one.
	 */
	private class CellRangeSequenceIterator implements SequenceIterator, LookaheadIterator {
		private RSTableAreaReference ref;
		private RSTableAreaReference.ContinuousRange current = null; 
		private NestedIterator<Integer, Object[]> ni;
		private boolean hasNext = false;
		private Item next = null;
		private Iterator<RSTableAreaReference.ContinuousRange> iterRanges;
		/**
		 * An error while fetching the first item in the constructor is kept here, thrown by the
		 * first next call, then cleared.
		 */
		private XPathException isError = null;
		
		public CellRangeSequenceIterator(RSTableAreaReference ref) {
			this.ref = ref;
			iterRanges = ref.getContinuousRangesIterator();
			try {
				this.hasNext = advance1();
			} catch (XPathException e) {
				isError = e;
			}
		}

		
		@Override
		public boolean hasNext() {
			return hasNext;
		}
		
		@Override
		public Item next() throws XPathException {
			if(isError!=null) {
				try {
					throw isError;
				}finally {
					isError = null;
				}
			}
			// The finally block advances only after the return value is captured, keeping the
			// one-item lookahead.
			try {
				return next;
			}finally {
				hasNext = advance2();
			}
		}

		/**
		 * Moves to the next continuous range, builds an iterator combining its rows, columns and
		 * z, and tries to fetch from it; returns false once no range yields an item.
		 */
		private boolean advance1() throws XPathException {
			while(iterRanges.hasNext()) {
				// advance current
				current = iterRanges.next();
				NestedIterator ni2 = new NestedIterator(
					new IntegerIterator(current.getColumn(), current.getColumn2() ),
					new IntegerIterator(current.getZ(), current.getZ2())
				);
				ni = new NestedIterator<Integer, Object[]>(
					new IntegerIterator(current.getRow(), current.getRow2() ),
					ni2
				);
				// try to advance 2
				if(advance2()) {
					return true;
				}
			}
			next = null;
			current = null;
			return false;
		}
		
		/**
		 * Reads cells of the current range until one has a first item; when the range runs out it
		 * continues with advance1 on the next range.
		 */
		private boolean advance2() throws XPathException {
			while(ni.hasNext()) {
				Object[] rcz = ni.next();
				RowColZ ref = new RowColZ(current.getTableID(), (Integer)rcz[0], (Integer)rcz[1], (Integer)rcz[2]);
				SequenceIterator cellValue = getCellValue(ref);
				// Only the first item of each cell is taken; a null cell value counts as empty.
				next = cellValue!=null ? cellValue.next() : null;
				if(next!=null) {
					return true;
				}
			}
			next = null;
			current = null;
			return advance1();
		}
		
		@Override
		public void close() {
			next = null;
			current = null;
		}

		@Override
		public SequenceIterator getAnother() throws XPathException {
			return new CellRangeSequenceIterator(ref);
		}

		@Override
		public int getProperties() {
			return SequenceIterator.LOOKAHEAD;
		}
		
	}
	
	
	/**
	 * An action with the later-level actions whose sources read its targets; deps is null until
	 * findDeps finds one.
	 */
	private class RSTaAndDeps {
		private RSTableAction ta;
		// these are the ones which we affect
		private List<RSTaAndDeps> deps;

		public RSTaAndDeps(RSTableAction ta) {
			this.ta = ta;
		}
	}
	
	/**
	 * A dispatch start point: an action and its source area, resolved once in
	 * computeEvaluationLevels.
	 */
	private class RSTaStartPoints{
		private RSTableAreaReference area;
		private RSTaAndDeps ta;
	}

	/**
	 * Looks a table up by name through the current table's processor; null without a layout.
	 */
	XBRLTable getTableRef(String rsTableName) {
		if(tLayout==null) {
			return null;
		}
		XBRLTable table = tLayout.getStructuralTable().getTableDefinition().getProcessor().getTable(rsTableName);
		return table;
	}
	
	/**
	 * Finds the node with id rsNodeName in table rsTableName by following table-breakdown arcs,
	 * then breakdown-tree arcs, then definition-node-subtree arcs recursively; the first match in
	 * depth-first order wins, and null means no table or no match.
	 */
	XBRLTableResource getNodeRef(String rsTableName, String rsNodeName) {
		if(tLayout==null) {
			return null;
		}
		XBRLTableProcessor processor = tLayout.getStructuralTable().getTableDefinition().getProcessor();
		XBRLTable table = processor.getTable(rsTableName);
		if(table==null) {
			return null;
		}
		XBRLArcroleType tableBreakdownArcrole = processor.getTableBreakdownArcroleType();
		XBRLArcroleType breakdownTreeArcrole = processor.getBreakdownTreeArcroleType();
		XBRLArcroleType definitionNodeSubtreeArcrole = processor.getDefinitionNodeSubtreeArcroleType();
		for(Iterator<XBRLRelationship> iterator = GeneralIterable.asIterator(table.getFromRelationships(tableBreakdownArcrole)).iterator();iterator.hasNext();) {
			XBRLRelationship rel = iterator.next();
			XBRLTableResource potentialSource = exploreBreakdown(rel.getTo(), rsNodeName, breakdownTreeArcrole, definitionNodeSubtreeArcrole);
			if(potentialSource!=null) {
				return potentialSource;
			}
		}
		return null;
	}

	/**
	 * The first step follows breakdownArcrole and everything below follows subtreeArcrole; only
	 * XBRLTableResource targets are matched or descended into.
	 */
	private XBRLTableResource exploreBreakdown(XMLFragment from, String refName, XBRLArcroleType breakdownArcrole, XBRLArcroleType subtreeArcrole) {
		for(Iterator<XBRLRelationship> iterator = GeneralIterable.asIterator(from.getFromRelationships(breakdownArcrole)).iterator();iterator.hasNext();) {
			XBRLRelationship rel = iterator.next();
			XMLFragment to = rel.getTo();
			if(to instanceof XBRLTableResource) {
				if(refName.equals(to.getId())) {
					return (XBRLTableResource) to;
				}
				XBRLTableResource recur = exploreBreakdown(to, refName, subtreeArcrole); 
				if(recur!=null) {
					return recur;
				}
			}
		}
		return null;
	}
	
	/**
	 * Depth-first along subtreeArcrole, checking each node's id before its descendants.
	 */
	private XBRLTableResource exploreBreakdown(XMLFragment from, String refName, XBRLArcroleType subtreeArcrole) {
		for(Iterator<XBRLRelationship> iterator = GeneralIterable.asIterator(from.getFromRelationships(subtreeArcrole)).iterator();iterator.hasNext();) {
			XBRLRelationship rel = iterator.next();
			XMLFragment to = rel.getTo();
			if(to instanceof XBRLTableResource) {
				if(refName.equals(to.getId())) {
					return (XBRLTableResource) to;
				}
				XBRLTableResource recur = exploreBreakdown(to, refName, subtreeArcrole); 
				if(recur!=null) {
					return recur;
				}
			}
		}
		return null;
	}

	/**
	 * Cells are read only as the returned iterator advances, and each pass through getAnother
	 * starts the walk again.
	 */
	SequenceIterator getRangeValues(RSTableAreaReference ref) {
		return new CellRangeSequenceIterator(ref);
	}


}
