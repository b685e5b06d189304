/*
 * Indexes the facts and contexts of an XBRL instance per company into columns keyed by period, so
 * callers can list the columns, their positions, and the facts and contexts in each. setInstance
 * drives a full load in a fixed order: reset (when new columns are allowed), keys, facts,
 * footnotes, contexts, and then postProcess, which sorts the keys and copies instant facts into
 * matching duration columns. Each CompanyData keeps two indexes: period strings mapped to context
 * lists, and ColumnPeriod mapped to FactsColumn, with an ordered key set whose order defines
 * column indexes. The event being handled by instanceEvent and the allowNewColumns flag are shared
 * state that change where facts are stored and whether new column keys appear. A fact's key
 * combines its element, a use code (0 for its own period, 1 for a column starting there, 2 for one
 * ending there), an index, the negation flag and a row key.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstanceExplorer extends InstanceExplorerAbstract {

  private static final Logger log = LogManager.getLogger(InstanceExplorer.class);

  /**
   * Starts at -1 and becomes 0 on resetData; processContexts(Iterator) increments it once per
   * context it reads.
   */
  protected int numberOfContexts = -1;

  /**
   * Index passed through stepsCodeForIndex by getMaxGranularityCode.
   */
  private int maxGranularity = 0;

  private LangsProvider lp;

  private HasBoySupport hb;

  private NegatedSupport ns;
  
  /**
   * When false, addColumnPeriod adds no new keys to keysIALL, setInstance skips resetData, and
   * CompanyData.postProcess keeps keysIALL as it is instead of rebuilding it from htIALL.
   */
  private boolean allowNewColumns = true;
  
  /**
   * Maps a label role to an instant mode (BOP or EOP). CompanyData.postProcess uses it to decide
   * which duration columns an instant fact is copied into.
   */
  private BasicInstantOnColumnRecognition instanceOnColumnRecognition = new BasicInstantOnColumnRecognition();
  
  /**
   * The event currently being dispatched by instanceEvent, or null outside dispatch.
   * getPeriodsForStorage and addFact read its object to pick extra columns and a starting key
   * index.
   */
  private InstanceExplorerEvent event = null;

  /**
   * The labels provider is used for footnotes, the HasBoySupport is passed to every ColumnPeriod
   * built here, and the NegatedSupport decides the negation flag in each fact key.
   */
  public InstanceExplorer(LangsProvider lp, HasBoySupport hb, NegatedSupport ns, DefaultUnitProviderInterface dupi) {
    super(dupi);
    this.lp = lp;
    this.hb = hb;
    this.ns = ns;
  }

  /**
   * Translates the stored granularity index into its step code through stepsCodeForIndex.
   */
  public int getMaxGranularityCode() {
    return stepsCodeForIndex(maxGranularity);
  }

  /**
   * Reloads everything from one instance. Facts are added before contexts, so fact columns exist
   * first, and addContext then attaches each context to the column for its period. A null instance
   * still runs postProcess and sends both events, which leaves the indexes empty or unchanged.
   */
  @Override
public void setInstance(XBRLInstance xinstance) {
    if (log.isDebugEnabled()) {
      log.debug("Set instance");
    }
    sendEvent(new InstanceExplorerEvent(this, 600, xinstance, null));
    // With new columns disallowed, the existing columns and their facts are kept and the new
    // instance's data is merged into them.
    if ( allowNewColumns ){
      resetData();
    }
    if (xinstance != null) {
      processKeys(xinstance);
      processFactsAdd(xinstance.getInstanceRootNode().iterator());
      processFootnotes(xinstance, lp);
      processContexts(xinstance);
    }
    postProcess();
    sendEvent(new InstanceExplorerEvent(this, 601, xinstance, null));
    if (log.isDebugEnabled()) {
      log.debug("End of Set instance");
    }
  }

  /**
   * Registers every context of the instance and, for each finite duration whose end date has no
   * instant context, creates an instant context at that end. This lets end-of-period values have
   * an instant column. The dates are collected in hash sets, so a date shared by several durations
   * yields a single new context.
   */
  private void processContexts(XBRLInstance instance) {
    HashSet<GregorianCalendar> durationDates = new HashSet<GregorianCalendar>();
    HashSet<GregorianCalendar> instantDates = new HashSet<GregorianCalendar>();
    XBRLEntity xEntity = null;
    for (Iterator<XBRLContext> i = instance.getInstanceRootNode().getContexts();i.hasNext();) {
      XBRLContext xContext = i.next();
      // Only the first context's entity is kept; every synthesized instant context uses that
      // entity.
      if (xEntity == null) {
        xEntity = xContext.getEntity();
      }
      XBRLPeriod xPeriod = xContext.getPeriod();
      if (xPeriod.isInstant()) {
        instantDates.add(xPeriod.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
      }
      // Forever periods have no end date, so they are excluded here.
      if (xPeriod.isDuration() && !xPeriod.isForever()) {
        durationDates.add(xPeriod.getGregorianCalendarDate(XBRLPeriod.DATE_END));
      }
      addContext(xContext);
    }
    // A null entity means the instance had no contexts, so nothing is synthesized.
    if (xEntity != null) {
      for (GregorianCalendar xDate : durationDates) {
        if (!instantDates.contains(xDate)) {
          // The instant period is derived from the duration end through XBRLPeriod.adjust24h
          // before the context is built.
          XBRLPeriod xBoP = new XBRLPeriod(instance.getContainer(), XBRLPeriod.adjust24h(xDate, false), false, false);
          XBRLContext xContext = new XBRLContext(instance.getContainer(), xEntity, xBoP, null);
          // If the instance rejects the new context, it is also not added to the explorer, so the
          // instance and the explorer stay in step.
          try {
            instance.getInstanceRootNode().addContext(xContext);
            addContext(xContext);
          } catch (XBRLInconsistentDTSException xIDTS) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * Creates the company's data lazily on first lookup and announces it with an event. Because of
   * this, callers here never see null from it, and even read-only queries for an unknown company
   * create an empty entry.
   */
  @Override
  protected BasicCompanyData getCompanyData(CompanyKey key) {
    CompanyData data = (CompanyData) htCompanyData.get(key);
    if (data == null) {
      data = new CompanyData();
      htCompanyData.put(key, data);
      sendEvent(new InstanceExplorerEvent(this, 300, key, null));
    }
    return data;
  }

  @Override
  protected void resetData() {
    numberOfContexts = 0;
    super.resetData();
  }

  private void processFactsAdd(Iterator<XBRLFact> fi) {
    while (fi.hasNext()) {
      addFact(fi.next());
    }
  }

  private void processFactsDel(Iterator<XBRLFact> fi, XBRLFactsList xFactsList) {
    while (fi.hasNext()) {
      delFact(fi.next(), xFactsList);
    }
  }

  /**
   * Returns the contexts grouped under a period string key, which processContexts(Iterator) fills.
   * It returns null when no context was stored under that key.
   */
  public List<XBRLContext> getVectorForKey(CompanyKey company, String key) {
    CompanyData companyData = (CompanyData) getCompanyData(company);
    return companyData.htALL.get(key);
  }

  /**
   * Returns the columns a cell for columnPeriod should read. An exact match is used first. For a
   * missing instant, every existing column whose period contains the instant's start is used
   * instead, and if none matches, an empty column is created and stored in htIALL but not added to
   * keysIALL. With includeEndColumns, an instant also pulls in every column containing its end
   * date. The set prevents duplicates, and the list keeps the order in which columns were found.
   */
  public FactsColumn[] getFactsColumn(CompanyKey company, ColumnPeriod columnPeriod , boolean includeEndColumns) {
    ArrayList<FactsColumn> lFactsColumns = new ArrayList<FactsColumn>();
    HashSet<FactsColumn> hsFactsColumns = new HashSet<FactsColumn>();
    CompanyData companyData = (CompanyData) getCompanyData(company);
    FactsColumn factColumn1 = companyData.htIALL.get(columnPeriod);
    // factColumn1 stays null when containing columns were found, so the later block does not add
    // it.
    if (factColumn1 == null) {
      if ( columnPeriod.isInstant() ){
        for ( ColumnPeriod cp : companyData.keysIALL ){
          if ( cp.containsDate( columnPeriod.getStart() ) ){
            FactsColumn factColumn2 = companyData.htIALL.get( cp );
            if ( factColumn2 != null && ! hsFactsColumns.contains( factColumn2 ) ){
              hsFactsColumns.add( factColumn2 );
              lFactsColumns.add( factColumn2 );
            }
          }
        }
      }
      if ( lFactsColumns.isEmpty() ){
        factColumn1 = new FactsColumn( columnPeriod );
        hsFactsColumns.add( factColumn1 );
        companyData.htIALL.put(columnPeriod, factColumn1);
      }
    }
    // Reached both when the exact column exists and when a new one was just created; in both cases
    // factColumn1 is non-null here.
    if ( lFactsColumns.isEmpty() ){
      lFactsColumns.add( factColumn1 );
      hsFactsColumns.add( factColumn1 );
    }
    if ( includeEndColumns && columnPeriod.isInstant() ){
      for ( Entry<ColumnPeriod, FactsColumn> en : companyData.htIALL.entrySet() ){
        if ( en.getKey().containsDate( columnPeriod.getEnd() ) ){
          FactsColumn fc = en.getValue();
          if ( !hsFactsColumns.contains(fc)){
            hsFactsColumns.add(fc);
            lFactsColumns.add(fc);
          }
        }
      }
    }
    return lFactsColumns.toArray( new FactsColumn[ lFactsColumns.size() ] );
  }

  public Iterator<String> getDateStepIterator(CompanyKey company) {
    CompanyData data = (CompanyData) getCompanyData(company);
    return data.keysAll.iterator();
  }

  public Iterator<ColumnPeriod> getColumnKeysIterator(CompanyKey company) {
    CompanyData data = (CompanyData) getCompanyData(company);
    return data.keysIALL.iterator();
  }

  public int getDateStepNumKeys(CompanyKey company) {
    CompanyData data = (CompanyData) getCompanyData(company);
    return data.keysAll.size();
  }

  /**
   * A null company gives an empty array without creating company data. A non-null company is
   * created on demand by getCompanyData.
   */
  public int[] getColumnsCount(CompanyKey company, Collection<FactUse> cFactUses, boolean includeEndColumn) {
    if ( company == null ){
      return new int[0];
    }
    CompanyData cd = (CompanyData) getCompanyData(company);
    return getColumnsIndexes( cFactUses, cd.keysIALL, cd.htIALL, includeEndColumn );
  }

  /**
   * Chooses which column positions suit the given fact uses. With null uses, every key position
   * 0..n-1 is returned. Otherwise, includeINS stays true only if every non-abstract item is
   * instant-typed. includeDUR stays true only if every item is duration-typed or is instant with
   * use code 1 or 2. Example: one instant item with use 0 plus one duration item turns both flags
   * false, and that case selects every column. All instant items with use 0 select only instant
   * columns. An empty collection keeps both flags true and selects every column.
   */
  private static int[] getColumnsIndexes( Collection<FactUse> cFactUses, Set<ColumnPeriod> keysIALL, Map<ColumnPeriod, FactsColumn> htIALL, boolean includeEndColumn) {
    // all includes ANY type period
    boolean includeDUR = true;
    boolean includeINS = true;
    HashSet<XMLElementDefinition> factsUse = new HashSet<XMLElementDefinition>();
    if ( cFactUses != null ){
      for ( FactUse factUse : cFactUses ){
        XMLElementDefinition ed = factUse.getItem();
        if ( !ed.isAbstract() ){
          factsUse.add(ed);
          if ( includeINS || includeDUR ) {
            if ( factUse instanceof FactUseItem ){
              FactUseItem fui = (FactUseItem) factUse;
              includeINS &= fui.getItem().getPeriodType() == XBRLItem.PeriodType.INSTANT;
              includeDUR &= fui.getItem().getPeriodType() == XBRLItem.PeriodType.DURATION
                  || (
                      fui.getItem().getPeriodType() == XBRLItem.PeriodType.INSTANT
                      && ( fui.getUse() == 1 || fui.getUse() == 2 ) );
            }
          }
        }
      }
    }
    if ( cFactUses == null ){
      int keysCount = keysIALL.size();
      int[] rslt = new int[ keysCount ];
      for ( int i = 0 ; i < keysCount ; i++ ){
        rslt[ i ] = i;
      }
      return rslt;
    }
    // Positions count only keys that have a FactsColumn in htIALL, in keysIALL order; keys without
    // a column are skipped and do not advance the position.
    int asDateStepIndex = 0;
    List<Integer> lInt = new LinkedList<Integer>();
    for ( ColumnPeriod cp : keysIALL ){
      FactsColumn fc = htIALL.get(cp);
      if ( fc != null ) {
        // The third condition makes a mixed set of period types (both flags false) accept every
        // column.
        if ( includeINS && cp.isInstant() ||  includeDUR && !cp.isInstant() ||  ! (includeDUR || includeINS) ){
          lInt.add( asDateStepIndex );
        }
        asDateStepIndex++;
      }
    }
    int i = 0;
    int[] rslt = new int[ lInt.size()];
    for ( Integer j : lInt ){
      rslt[ i++ ] = j;
    }
    return rslt;
  }

  /**
   * Maps a position back to a key by stepping through the TreeSet in
   * COLUMN_PERIOD_START_COMPARATOR order. This takes time linear in the index, and an out-of-range
   * index gives null.
   */
  public ColumnPeriod getColumn(CompanyKey company, int colIndex) {
    CompanyData cd = (CompanyData) getCompanyData(company);
    if ( cd == null ){
      return null;
    }
    Set<ColumnPeriod> keysIALL = cd.keysIALL;
    if ( keysIALL == null ){
      return null;
    }
    if (colIndex >= keysIALL.size() || colIndex < 0 ){
      return null;
    }
    Iterator<ColumnPeriod> i = cd.keysIALL.iterator();
    while ( colIndex-- > 0 ){
      i.next();
    }
    return i.next();
  }

  /**
   * Lists every (column, use code) pair a fact is stored under. The fact's own period always gives
   * use code 0. When the current event carries a FactUseItem whose item has a non-trivial
   * beginning- or end-of-period label, duration columns that start at the period get code 1 and
   * those that end at it get code 2. The result depends on the event, so deleting a fact finds the
   * same keys only under the same event state as when it was added.
   */
  private PackColumnPeriodAndUseCode[] getPeriodsForStorage(XBRLFactItem fact, XBRLContext xContext, CompanyData data) {
    XBRLPeriod xPeriod = xContext.getPeriod();
    HashSet<PackColumnPeriodAndUseCode> hsRes = new HashSet<PackColumnPeriodAndUseCode>();
    { // the column of the fact's own period is always used
      PackColumnPeriodAndUseCode pa0 = new PackColumnPeriodAndUseCode();
      pa0.cp = new ColumnPeriod(hb, xPeriod);
      pa0.useCode = 0;
      hsRes.add(pa0);
    }

    // If the item of the current event has a beginning or end of period label, the fact is also stored
    // in the duration columns that start or end at its period.
    if ((event != null) && (event.getObject() != null) && (event.getObject() instanceof FactUseItem)) {
      XBRLItem item = ((FactUseItem) event.getObject()).getItem();
      boolean hasBoP = false;

      boolean hasEoP = false;
      // A label counts only if it exists and differs from the item's QName string. A label that
      // just repeats the QName does not mark the item as beginning or end of period.
      LabelsProvider labelsProvider = LabelsProviderInstance.getLabelsProvider();
      String qname = XMLTools.qnameToString2(item.getQName());

      // The search stops at the first matching role, so only the presence of a label matters, not
      // which role supplied it.
      for (String roleString : FactUseItem.getEndOfPeriodRolesCollection()) {
        Iterator<XBRLRoleType> i = item.getContainer().getRoleType(roleString).iterator();
        while (!hasEoP && i.hasNext()) {
          String l = labelsProvider.getLabel(item, i.next());
          if ((l != null) && !qname.equals(l)) {
            hasEoP = true;
          }
        }
        if (hasEoP) break;
      }
      for (String roleString : FactUseItem.getBeginningOfPeriodRolesCollection() ) {
        Iterator<XBRLRoleType> i = item.getContainer().getRoleType(roleString).iterator();
        while (!hasBoP && i.hasNext()) {
          String l = labelsProvider.getLabel(item, i.next());
          if ((l != null) && !qname.equals(l)) {
            hasBoP = true;
          }
        }
        if (hasBoP) break;
      }

      // Both branches add the same two kinds of columns (code 2 for columns ending at the period,
      // code 1 for those starting at it), so either flag alone is enough.
      if (hasEoP) {
        for (Entry<ColumnPeriod, FactsColumn> entry : data.htIALL.entrySet()) {
          ColumnPeriod c = entry.getKey();
          if (!c.isInstant() && entry.getKey().isEnd(xPeriod)) {
            PackColumnPeriodAndUseCode pa = new PackColumnPeriodAndUseCode();
            pa.cp = entry.getKey();
            pa.useCode = 2;
            hsRes.add(pa);
          }
          if (!c.isInstant() && entry.getKey().isStart(xPeriod)) {
            PackColumnPeriodAndUseCode pa = new PackColumnPeriodAndUseCode();
            pa.cp = entry.getKey();
            pa.useCode = 1;
            hsRes.add(pa);
          }
        }
      } else if (hasBoP) {
        for (Entry<ColumnPeriod, FactsColumn> entry : data.htIALL.entrySet()) {
          ColumnPeriod c = entry.getKey();
          if (!c.isInstant() && entry.getKey().isStart(xPeriod)) {
            PackColumnPeriodAndUseCode pa = new PackColumnPeriodAndUseCode();
            pa.cp = entry.getKey();
            pa.useCode = 1;
            hsRes.add(pa);
          }
          if (!c.isInstant() && entry.getKey().isEnd(xPeriod)) {
            PackColumnPeriodAndUseCode pa = new PackColumnPeriodAndUseCode();
            pa.cp = entry.getKey();
            pa.useCode = 2;
            hsRes.add(pa);
          }
        }
      }
    }

    return hsRes.toArray(new PackColumnPeriodAndUseCode[hsRes.size()]);
  }

  /**
   * Returns a shifted copy and leaves gc unchanged. modulation is normally a Calendar field moved
   * by one unit. The two extra codes move MONTH by 6 or 3. Example: modulation 19 with positive
   * false adds -3 to MONTH; modulation 5 (Calendar.DAY_OF_MONTH) with positive true adds one day.
   */
  public static GregorianCalendar gcCloneAndAdd(GregorianCalendar gc, int modulation, boolean positive) {
    GregorianCalendar clone = (GregorianCalendar) gc.clone();
    int sign = 1;
    if (!positive) {
      sign = -1;
    }
    // by default the modulation is the Calendar field, moved by one unit
    int calendarModulation = modulation;
    int cyclicModulation = sign;
    switch (modulation) {
    case 18: // 6m - 1/2
      calendarModulation = Calendar.MONTH;
      cyclicModulation = 6 * sign;
      break;
    case 19: // 3m - 1/4
      calendarModulation = Calendar.MONTH;
      cyclicModulation = 3 * sign;
      break;
    }
    clone.add(calendarModulation, cyclicModulation);
    return clone;
  }

  /**
   * Resolves the localized text for an instant mode. The trailing null is reached only for a value
   * not listed in the switch.
   */
  public static String instanceModeToString(HandleDateStep.InstantMode i) {
    switch (i) {
    case BOP:
      return Messages.getString("InstanceExplorer.BOP");
    case EOP:
      return Messages.getString("InstanceExplorer.EOP");
    case ANY:
      return Messages.getString("InstanceExplorer.ANY");
    case EPY:
      return Messages.getString("InstanceExplorer.EPY");
    case UNKNOWN:
      return Messages.getString("InstanceExplorer.UNKNOWN");
    }
    return null;
  }

  /**
   * Gives the date used to sort period keys. Forever periods map to a far-past date, so they sort
   * first; a duration uses its start.
   */
  private static GregorianCalendar getEffectiveDate(XBRLPeriod xPeriod) {
    if (xPeriod.isForever()) {
      return new GregorianCalendar(0, 0, 1);
    } else if (xPeriod.isInstant()) {
      GregorianCalendar xDateGC = xPeriod.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
      // One millisecond is subtracted so an instant sorts just before a duration that starts at
      // the same moment.
      xDateGC.add(Calendar.MILLISECOND, -1);
      return xDateGC;
    } else if (xPeriod.isDuration()) {
      return xPeriod.getGregorianCalendarDate(XBRLPeriod.DATE_START);
    }
    throw new RuntimeException("Unable to determine the effective date for a period");
  }

  /**
   * Rebuilds only the period-string index (htALL) from the given contexts, after clearing all
   * data. Footnotes are read from the parent document of the first context, which is cast to
   * XBRLInstance. An empty iterator skips footnotes but still runs postProcess.
   */
  public void processContexts(Iterator<XBRLContext> xContexts) {
    resetData();
    XBRLInstance xinstance = null;
    for (;xContexts.hasNext();) {
      XBRLContext h = xContexts.next();
      if (xinstance == null) {
        xinstance = (XBRLInstance) h.getParentDocument();
      }
      numberOfContexts++;
      processSingleContext(h);
    }
    if (xinstance != null) {
      processFootnotes(xinstance, lp);
    }
    postProcess();
  }

  /**
   * Runs CompanyData.postProcess for every known company, so sorted keys and copied instant facts
   * are refreshed after each bulk load.
   */
  private void postProcess() {
    Iterator<CompanyKey> i = getCompanyKeys();
    for (;i.hasNext();) {
      CompanyKey key = i.next();
      CompanyData data = (CompanyData)getCompanyData(key);
      data.postProcess();
    }
  }

  /**
   * Takes one XBRLContext input. Extracts the XBRLPeriod associated and creates a key string from it. Adds the context
   * to the Hashtable using the key.
   *
   * @param context
   *          The XBRLContext from which the XBRLPeriod is used to create the key.
   */
  private void processSingleContext(XBRLContext context) {
    XBRLPeriod period = context.getPeriod();
    addContext(((CompanyData) getCompanyData(new CompanyKey(context))).htALL, period, context);
  }

  /**
   * Adds a context to the list stored in the map under the key of its period, creating the list if there is none yet.
   *
   * @param htTable
   *          The map from period keys to lists of contexts
   * @param period
   *          The XBRLPeriod of the XBRLContext
   *
   * @param context
   *          The XBRLContext that we want to add.
   */
  private void addContext(Map<String, List<XBRLContext>> htTable, XBRLPeriod period, XBRLContext context) {
    String key = getStringOfPeriod(period);
    List<XBRLContext> vC = htTable.get(key);
    if (vC == null) {
      // A LinkedList keeps contexts in arrival order; KeysComparator sorts keys by the first
      // context in each list.
      vC = new LinkedList<XBRLContext>();
      htTable.put(key, vC);
    }
    vC.add(context);
  }

  /**
   * Stores one fact item in each column returned by getPeriodsForStorage, creating missing columns
   * without registering any context. The key index starts at the event item's index (or 0) and is
   * bumped while the slot holds a different fact. Example: if index 0 holds another fact and index
   * 1 is free, the fact is stored at 1. Re-adding the same fact object finds its own slot and
   * overwrites it rather than duplicating it.
   */
  private void addFact(CompanyData data, XBRLFactItem fact, XBRLContext xContext, boolean naN) {
    RowKey rKey = new RowKey(xContext);
    PackColumnPeriodAndUseCode[] aPeriods = getPeriodsForStorage(fact, xContext, data);
    for (PackColumnPeriodAndUseCode cp : aPeriods) {
      // addColumnPeriod puts a FactsColumn into htIALL whenever one is missing, so factColumn2
      // below is non-null.
      boolean b = addColumnPeriod(data.htIALL, data.keysIALL, cp.cp, null, cp.useCode);
      FactsColumn factColumn2 = data.htIALL.get(cp.cp);
      // id of a dup of a element of the same period for an item with BoP and Eop

      FactUseItem itemchanged = null;
      if ((event != null) && (event.getObject() != null) && (event.getObject() instanceof FactUseItem)) {
        itemchanged = (FactUseItem) event.getObject();
      }
      int id = (itemchanged == null) ? 0 : itemchanged.getIndex();

      FactUseItem factUseItem = new FactUseItem(fact.getParentXBRLFactsList(), fact.getElementDefinition(), cp.useCode, id, naN,
          rKey);
      // The comparison is by identity, so only the very same fact object counts as already
      // present.
      while (factColumn2.containsKey(factUseItem) && factColumn2.get(factUseItem) != fact) {
        factUseItem = new FactUseItem(fact.getParentXBRLFactsList(), fact.getElementDefinition(), cp.useCode, ++id, naN, rKey);
      }
      factColumn2.put(factUseItem, fact);
      // The column event is sent only when a new key entered keysIALL, which needs
      // allowNewColumns.
      if (b) {
        sendEvent(new InstanceExplorerEvent(this, 100, cp.cp, null));
      }
    }
  }

  /**
   * Gathers the contexts of every column for one company, keeping only the given period type
   * unless UNDEFINED_PERIOD_TYPE is passed. The hash set removes duplicates across columns, and
   * the result is sorted by period start with forever periods first.
   */
  public Collection<XBRLContext> getAllContexts(CompanyKey key, XBRLItem.PeriodType pt) {
    HashSet<XBRLContext> hsRes = new HashSet<XBRLContext>();
    CompanyData data = (CompanyData) getCompanyData(key);
    if (data == null) {
      return hsRes;
    }
    for (Iterator<FactsColumn> i = data.htIALL.values().iterator(); i.hasNext();) {
      FactsColumn factsColumn = i.next();
      Collection<XBRLContext> c = factsColumn.getContexts(true);
      for (Iterator<XBRLContext> xi = c.iterator(); xi.hasNext();) {
        XBRLContext xctx = xi.next();
        if (XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE.equals(pt) || xctx.getPeriod().getPeriodType().equals(pt)) {
          hsRes.add(xctx);
        }
      }
    }
    LinkedList<XBRLContext> lResult = new LinkedList<XBRLContext>(hsRes);
    Collections.sort(lResult, new ContextStartComparator());
    return lResult;
  }

  /**
   * Orders contexts with forever periods before all others, then by instant date or duration start
   * date. Two forever periods compare equal.
   */
  private class ContextStartComparator implements Comparator<XBRLContext> {
    @Override
    public int compare(XBRLContext o1, XBRLContext o2) {
      if (o1.getPeriod().isForever() && o2.getPeriod().isForever()) {
        return 0;
      } else if (o1.getPeriod().isForever()) {
        return -1;
      } else if (o2.getPeriod().isForever()) {
        return 1;
      }
      GregorianCalendar g1 = null;
      GregorianCalendar g2 = null;

      if (o1.getPeriod().isInstant()) {
        g1 = o1.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
      }
      if (o2.getPeriod().isInstant()) {
        g2 = o2.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
      }

      if (o1.getPeriod().isDuration()) {
        g1 = o1.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_START);
      }
      if (o2.getPeriod().isDuration()) {
        g2 = o2.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_START);
      }

      return g1.compareTo(g2);
    }
  }

  /**
   * Removes a fact item from every column it would be stored under. For each column it probes key
   * indexes from 0 upward, removes slots whose fact equals the given one, steps past slots holding
   * other facts, and stops at the first index with no entry. Example: index 0 holds another fact
   * and index 1 this one, so 1 is removed, and the loop stops when index 2 is absent.
   */
  private void delFact(CompanyData data, Map<ColumnPeriod, FactsColumn> htLoc, XBRLFactItem fact, XBRLContext xContext,
      XBRLFactsList parent, boolean nn) {
    PackColumnPeriodAndUseCode[] ap = getPeriodsForStorage(fact, xContext, data);
    RowKey rKey = new RowKey(xContext);
    for (PackColumnPeriodAndUseCode cp : ap) {
      FactsColumn factColumn = htLoc.get(cp.cp);
      if (factColumn != null) {
        int id = 0;
        while (true) {
          FactUseItem factUseItem = new FactUseItem(parent, fact.getElementDefinition(), cp.useCode, id, nn, rKey);
          if (factColumn.containsKey(factUseItem) && factColumn.get(factUseItem).equals(fact)) {
            factColumn.remove(factUseItem);
          } else if (!factColumn.containsKey(factUseItem)) {
            break;
          }
          id++;
        }
      }
    }
  }

  /**
   * Lists the contexts in the fact's storage columns whose period type matches the fact's own. A
   * context present in several such columns appears once per column, since results are collected
   * in a list.
   */
  @Override
  public Iterator<XBRLContext> getCompatibleContexts(XBRLFactItem fact) {
    CompanyData data = (CompanyData) getCompanyData(new CompanyKey(fact));
    if (data == null) {
      throw new RuntimeException("Unimplemented feature");
    }
    List<XBRLContext> lContexts = new LinkedList<XBRLContext>();
    XBRLContext context = fact.getContext();
    PackColumnPeriodAndUseCode[] o = getPeriodsForStorage(fact, context, data);
    for (PackColumnPeriodAndUseCode c : o) {
      Collection<XBRLContext> cFactColumns = null;
      FactsColumn factColumn = data.htIALL.get(c.cp);
      if (factColumn != null) {
        XBRLItem.PeriodType type = fact.getContext().getPeriod().getPeriodType();
        cFactColumns = factColumn.getContexts(true);
        Iterator<XBRLContext> i = cFactColumns.iterator();
        while (i.hasNext()) {
          XBRLContext ctx = i.next();
          XBRLItem.PeriodType type2 = ctx.getPeriod().getPeriodType();
          if (type2.equals(type)) {
            lContexts.add(ctx);
          }
        }
      }
    }
    return lContexts.iterator();
  }

  /**
   * Registers a context in the column for its period with add type 0, creating the column if
   * needed. An event is sent only if the key is new.
   */
  @Override
  public void addContext(XBRLContext context) {
    CompanyKey companyKey = new CompanyKey(context);
    CompanyData companyData = (CompanyData) getCompanyData(companyKey);

    XBRLPeriod xPeriod = context.getPeriod();
    ColumnPeriod cp = new ColumnPeriod(hb, xPeriod);
    boolean b = addColumnPeriod(companyData.htIALL, companyData.keysIALL, cp, context, 0);
    if (b) {
      sendEvent(new InstanceExplorerEvent(this, 100, cp, null));
    }
  }

  public void delContext(XBRLContext context) {
    CompanyKey companyKey = new CompanyKey(context);
    // Reads the map directly instead of calling getCompanyData, so deleting for an unknown company
    // neither creates data nor sends an event.
    CompanyData companyData = (CompanyData) htCompanyData.get(companyKey);
    if (companyData == null) {
      return;
    }
    delContextDateStep(companyData, context);
  }

  /**
   * Drops every fact whose context is this exact object from the context's column and from its
   * other storage columns, then unregisters the context. Matching entries are gathered first and
   * removed afterwards, because removing while iterating over entrySet would break the iteration.
   */
  private void delContextDateStep(CompanyData companyData, XBRLContext context) {
    XBRLPeriod xPeriod = context.getPeriod();
    ColumnPeriod cp = new ColumnPeriod(hb, xPeriod);
    boolean b = false;
    FactsColumn factColumn = companyData.htIALL.get(cp);
    if (factColumn != null) {
      List<Entry<FactUseItem, XBRLFactItem>> lEntries = new LinkedList<Entry<FactUseItem, XBRLFactItem>>();
      for (Entry<FactUseItem, XBRLFactItem> en : factColumn.entrySet()) {
        XBRLFactItem fact = en.getValue();
        if (fact.getContext() == context) {
          lEntries.add(en);
        }
      }
      for (Entry<FactUseItem, XBRLFactItem> en : lEntries) {
        factColumn.remove(en.getKey());
        if (en.getValue() != null) {
          // delFact also clears copies of the fact stored under use codes 1 and 2 in other
          // columns.
          delFact(en.getValue(), en.getValue().getParentXBRLFactsList());
        }
      }
      factColumn.delContext(context);
      sendEvent(new InstanceExplorerEvent(this, 101, cp, null));
    }
  }

  /**
   * Ensures a FactsColumn exists for cp and optionally attaches a context with the given add type.
   * It returns true only when cp was newly added to the key set, which requires allowNewColumns.
   * The map entry is created even when new keys are not allowed.
   */
  private boolean addColumnPeriod(Map<ColumnPeriod, FactsColumn> htLoc, Set<ColumnPeriod> keysIALL2, ColumnPeriod cp,
      XBRLContext context, int typeOfAdd) {
    boolean b = false;
    if (!keysIALL2.contains(cp) && allowNewColumns) { // Should add a declaration for the column. Generate
      // an event
      keysIALL2.add(cp);
      b = true;
    }
    FactsColumn factColumn2 = htLoc.get(cp);
    if (factColumn2 == null) {
      factColumn2 = new FactsColumn(cp);
      htLoc.put(cp, factColumn2);
    }
    if (context != null) {
      factColumn2.addContext(context, typeOfAdd);
    }
    return b;
  }

  /**
   * Stores a fact item under its company and, for numeric facts, records its unit. The negation
   * flag comes from NegatedSupport and becomes part of every key the fact is stored under.
   */
  private void addFactItem(XBRLFactItem fact, XBRLContext xContext) {
    CompanyKey companyKey = new CompanyKey(fact);
    boolean nn = ns.isNegated(fact);
    CompanyData companyData = (CompanyData) getCompanyData(companyKey);
    addFact(companyData, fact, xContext, nn);
    if (fact instanceof XBRLFactNumeric) {
      XBRLFactNumeric numFact = (XBRLFactNumeric) fact;
      // One unit is kept per element definition; a later fact of the same element replaces the
      // earlier unit.
      companyData.suggestedUnits.put(numFact.getElementDefinition(), numFact.getUnit());
      addUnit(numFact.getUnit());
    }
  }

  /**
   * Tuples are flattened by recursing into their children; items are stored under their own
   * context.
   */
  @Override
  public void addFact(XBRLFact fact) {
    XBRLFact xFact = fact;
    if (xFact instanceof XBRLFactTuple) {
      XBRLFactTuple xFactTuple = (XBRLFactTuple) xFact;
      processFactsAdd(xFactTuple.iterator());
    } else {
      XBRLFactItem xFactItem = (XBRLFactItem) fact;
      addFactItem(xFactItem, xFactItem.getContext());
    }
  }

  /**
   * Mirror of addFactItem. The parent given here, not the fact's own parent list, goes into the
   * probe keys.
   */
  private void delFactItem(XBRLFactItem fact, XBRLContext xContext, XBRLFactsList parent) {
    CompanyKey companyKey = new CompanyKey(fact);
    CompanyData companyData = (CompanyData) getCompanyData(companyKey);
    boolean nn = ns.isNegated(fact);
    delFact(companyData, companyData.htIALL, fact, xContext, parent, nn);
  }

  /**
   * For a tuple, the tuple itself is passed as the parent of its children, matching the parent
   * list those children are stored under.
   */
  @Override
  public void delFact(XBRLFact fact, XBRLFactsList parent) {
    if (fact instanceof XBRLFactTuple) {
      XBRLFactTuple xFactTuple = (XBRLFactTuple) fact;
      processFactsDel(xFactTuple.iterator(), xFactTuple);
    } else {
      delFactItem((XBRLFactItem) fact, ((XBRLFactItem) fact).getContext(), parent);
    }
  }

  /**
   * Removes a column and its facts for one company. The event is sent only if htIALL actually held
   * a column for that key.
   */
  public void delColumn(CompanyKey company, ColumnPeriod column) {
    CompanyData companyData = (CompanyData) getCompanyData(company);
    int index = 0;
    boolean b = delColumnPeriod(companyData.htIALL, companyData.keysIALL, column);
    if (b) {
      sendEvent(new InstanceExplorerEvent(this, 101, column, company));
    }
  }

  private boolean delColumnPeriod(Map<ColumnPeriod, FactsColumn> htLoc, Set<ColumnPeriod> keysIALL, ColumnPeriod cp) {
    boolean b = false;
    FactsColumn rfc = htLoc.remove(cp);
    if (rfc != null) {
      b = true;
    }
    // remove is evaluated before the flag, so the key is dropped once even when new columns are
    // disallowed; the loop repeats only while the flag is true.
    while (keysIALL.remove(cp) && allowNewColumns) {
      XMLTools.noop();
    }
    return b;
  }

  /**
   * Adds an empty column on request; the event names the company and fires only for a key that was
   * not yet present.
   */
  public void addColumn(CompanyKey company, ColumnPeriod column) {
    CompanyData companyData = (CompanyData) getCompanyData(company);
    boolean b = addColumnPeriod(companyData.htIALL, companyData.keysIALL, column, null, 0);
    if (b) {
      sendEvent(new InstanceExplorerEvent(this, 100, column, company));
    }
  }

  /**
   * Returns the company's recorded units without duplicates, with the unit last seen for the given
   * item placed first. Example: with units A for the item and B and A elsewhere, the result is A
   * followed by B.
   */
  public Collection<XBRLUnit> getAllUnits(CompanyKey companyKey, XBRLItem onThisItem) {
    CompanyData companyData = (CompanyData) getCompanyData(companyKey);
    HashSet<XBRLUnit> hs = new HashSet<XBRLUnit>(companyData.suggestedUnits.values());
    List<XBRLUnit> list = new LinkedList<XBRLUnit>();
    XBRLUnit bestUnit = companyData.suggestedUnits.get(onThisItem); // There should be a smart way
    // to find the suggested unit
    if (bestUnit != null) {
      list.add(0, bestUnit);
      hs.remove(bestUnit);
    }
    list.addAll(hs);
    return list;
  }

  /**
   * Builds a sample period for a step code, anchored in the year before the current one. The codes
   * follow Calendar fields (1 YEAR, 2 MONTH, 3 WEEK_OF_YEAR, 5 DAY_OF_MONTH, 10 HOUR, 12 MINUTE,
   * 13 SECOND) plus 18 and 19 for six and three months. Unknown codes give null. For an INSTANT
   * type, only the end date is used.
   */
  public static XBRLPeriod make(XBRLItem.PeriodType pt, int dateStepId, DTSContainer container) {
    XBRLPeriod result = null;
    GregorianCalendar now = TimeUtils.normalizeTimeZone(new GregorianCalendar());
    now.set(Calendar.MILLISECOND, 0);
    int year = now.get(Calendar.YEAR) - 1;
    int month = now.get(Calendar.MONTH);
    int day = now.get(Calendar.DATE);
    int hours = now.get(Calendar.HOUR_OF_DAY);
    int minutes = now.get(Calendar.MINUTE);
    int seconds = now.get(Calendar.SECOND);

    GregorianCalendar s = null;
    GregorianCalendar e = null;
    switch (dateStepId) {
    // Week step: starts on the first day of the current month one year back and ends one day
    // before a week later.
    case 3: {
      now.set(year, month, 1, 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, false);
    }
      break;
    // Month step: the first day of the current month this year, or of January last year when the
    // current month is January; it ends one day before the next month.
    case 2: {
      now.set((month > 0) ? year + 1 : year, month, 1, 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, false);
    }
      break;
    // Year step: January 1 to December 31 of last year.
    case 1: {
      now.set(year, 0, 1, 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, false);
    }
      break;
    // Day step: normally the day before today in the current year. On the first of a month it is
    // the first of the previous month, or January 1 of last year on January 1. Both shifts are
    // positive, so the end is two days after the start.
    case 5: {
      now.set(((day == 1) && (month == 0)) ? year : (year + 1), (day == 1) ? ((month == 0) ? (0) : (month - 1)) : month,
          (day == 1) ? day : (day - 1), 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, true);
    }
      break;
    // Starts on January 1 of this year from July onward, otherwise on July 1 of last year, and
    // ends one day before six months later.
    case 18: // 6m-1/2
      now.set((month > 5) ? year + 1 : year, (month > 5) ? 0 : 6, 1, 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, false);
      break;
    // From April onward, starts on the first day of the quarter holding the current month in the
    // current year; in January to March, on January 1 of last year. It ends one day before three
    // months later.
    case 19: // 3m-1/4
      now.set((month >= 3) ? year + 1 : year, (month >= 9) ? 9 : ((month >= 6) ? 6 : ((month >= 3) ? 3 : 0)), 1, 0, 0, 0);
      s = now;
      e = gcCloneAndAdd(gcCloneAndAdd(s, dateStepId, true), Calendar.DAY_OF_MONTH, false);
      break;
    // Hour, minute and second steps span one unit on today's date of last year, ending at 59
    // seconds or the same second plus 999 milliseconds.
    case 10:
      now.set(year, month, day, hours, 0, 0);
      s = now;
      e = new GregorianCalendar();
      e.set(Calendar.MILLISECOND, 999);
      e.set(year, month, day, hours, 59, 59);
      break;
    case 12:
      now.set(year, month, day, hours, minutes, 0);
      s = now;
      e = new GregorianCalendar();
      e.set(Calendar.MILLISECOND, 999);
      e.set(year, month, day, hours, minutes, 59);
      break;
    case 13:
      now.set(year, month, day, hours, minutes, seconds);
      s = now;
      e = new GregorianCalendar();
      e.set(year, month, day, hours, minutes, seconds);
      e.set(Calendar.MILLISECOND, 999);
      break;
    }
    if (e != null) {
      if (XBRLItem.PeriodType.INSTANT.equals(pt)) {
        result = new XBRLPeriod(container, e, false, false);
      } else {
        // The last constructor flag is set only for the hour, minute and second codes.
        result = new XBRLPeriod(container, s, e, false, ((dateStepId == 10) || (dateStepId == 12) || (dateStepId == 13)));
      }
    }
    return result;
  }

  /**
   * The fact is removed while it still has the old context, because its storage keys come from
   * that context; only then is the new one set and the fact stored again.
   */
  @Override
  public void factChangedContext(XBRLFactItem xItem, XBRLContext oldC, XBRLContext newC) {
    delFactItem(xItem, oldC, xItem.getParentXBRLFactsList());
    xItem.setContext(newC);
    addFactItem(xItem, newC);
  }

  @Override
  public void factChangedUnit(XBRLFactNumeric xFactNumeric, XBRLUnit oldUnit, XBRLUnit newUnit) {
    // This method intentionally left blank
  }

  /**
   * Maps a fact's duration length to a step code, and returns alt for forever and instant periods.
   * Ranges: more than a year gives 0, a year down to just over six months gives 1, six months down
   * to just over three gives 18, three months down to just over one gives 19, and anything shorter
   * gives 2. Example: a P3M duration compares EQUAL and returns 19, the three-month code used by
   * gcCloneAndAdd.
   */
  public int getDateStepForFact(XBRLFactItem fact, int alt) {
    XBRLPeriod per = fact.getContext().getPeriod();
    if (per.isForever()) {
      return alt;
    }
    if (per.isDuration()) {
      Duration d = TimeUtils.calculateDuration(per.getGregorianCalendarDate(XBRLPeriod.DATE_START), per
          .getGregorianCalendarDate(XBRLPeriod.DATE_END));
      if (d.isLongerThan(TimeUtils.createDuration("P1Y"))) {
        return 0;
      }
      if (d.compare(TimeUtils.createDuration("P1Y")) == DatatypeConstants.EQUAL) {
        return 1;
      }
      if (d.isLongerThan(TimeUtils.createDuration("P6M"))) {
        return 1;
      }
      if (d.compare(TimeUtils.createDuration("P6M")) == DatatypeConstants.EQUAL) {
        return 18;
      }
      if (d.isLongerThan(TimeUtils.createDuration("P3M"))) {
        return 18;
      }
      if (d.compare(TimeUtils.createDuration("P3M")) == DatatypeConstants.EQUAL) {
        return 19;
      }
      if (d.isLongerThan(TimeUtils.createDuration("P1M"))) {
        return 19;
      }
      if (d.compare(TimeUtils.createDuration("P1M")) == DatatypeConstants.EQUAL) {
        return 2;
      }
      return 2;
    }
    if (per.isInstant()) {
      return alt;
    }
    return alt;
  }

  @Override
  public void clear() {
    super.clear();
  }

  @Override
  public XBRLFactItem findFact(Collection<Member<?>> cMember) {
    return null;
  }

  @Override
  public XBRLFactItem findFact(Collection<Member<?>> cMember, List<InstanceExplorerEvent> thisIsTheEventThatLasedInThePast) {
    return null;
  }

  /**
   * Exposes the event to the storage methods while the superclass handles it. The previous value
   * is restored afterwards, so nested dispatches leave the outer event in place.
   */
  @Override
  public void instanceEvent(InstanceExplorerEvent ie) {
    InstanceExplorerEvent store = event;
    event = ie;
    super.instanceEvent(ie);
    event = store;
  }

  @Override
  public XBRLInstance getInstance() {
    return null;
  }

  /**
   * Sets the flag read by setInstance, addColumnPeriod, delColumnPeriod and
   * CompanyData.postProcess.
   */
  @Override
  public void setNewColumns(boolean b) {
    allowNewColumns = b;
  }

  /**
   * A value pair of column and use code. Equality covers both fields, so the same column can
   * appear in one result set under different use codes but not twice under the same one.
   */
  private static class PackColumnPeriodAndUseCode {

    private ColumnPeriod cp;

    private int useCode;

    @Override
	public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((cp == null) ? 0 : cp.hashCode());
      result = prime * result + useCode;
      return result;
    }

    @Override
	public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      PackColumnPeriodAndUseCode other = (PackColumnPeriodAndUseCode) obj;
      if (cp == null) {
        if (other.cp != null)
          return false;
      } else if (!cp.equals(other.cp))
        return false;
      if (useCode != other.useCode)
        return false;
      return true;
    }
  }

  /**
   * Per-company indexes. It is an inner class, so postProcess reads the explorer's allowNewColumns
   * and instanceOnColumnRecognition.
   */
  class CompanyData extends BasicCompanyData {

    /**
     * Period string key mapped to the contexts with that period, filled by
     * processContexts(Iterator).
     */
    protected Map<String, List<XBRLContext>> htALL = new HashMap<String, List<XBRLContext>>();
    /**
     * Sorted copy of the htALL keys, rebuilt by postProcess and ordered by the effective date of
     * each key's first context.
     */
    protected List<String> keysAll = new LinkedList<String>();
    protected Map<ColumnPeriod, FactsColumn> htIALL = new HashMap<ColumnPeriod, FactsColumn>();
    /**
     * Column order is defined by this comparator; indexes from getColumnsCount and getColumn are
     * positions in this set.
     */
    protected Set<ColumnPeriod> keysIALL = new TreeSet<ColumnPeriod>(ColumnPeriod.COLUMN_PERIOD_START_COMPARATOR);

    @Override
    public void clear() {
      htALL.clear();
      htIALL.clear();
      super.clear();
    }

    /**
     * Re-sorts the period keys and, when new columns are allowed, rebuilds the column key set from
     * htIALL. Then, for each instant column, it follows the concept-label relationships of each
     * stored fact. A label whose role is recognized as BOP copies the fact into every finite
     * duration column starting at the instant with use code 1; EOP copies it to those ending at
     * the instant with code 2.
     */
    public void postProcess() {
      keysAll.clear();
      keysAll.addAll(htALL.keySet());
      Collections.sort(keysAll, new KeysComparator(htALL));
      if ( allowNewColumns ){
        keysIALL.clear();
        keysIALL.addAll(htIALL.keySet());
      }
      for (ColumnPeriod c : keysIALL){
        if (c.isInstant()) {
          FactsColumn obj = htIALL.get(c);
          if (obj != null) {
            Set<Entry<FactUseItem, XBRLFactItem>> ohe = obj.entrySet();
            for (Entry<FactUseItem, XBRLFactItem> fact : ohe) {
              XBRLFactItem xif = fact.getValue();
              FactUseItem fui = fact.getKey();
              XBRLArcroleType conceptLabel = xif.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
              Iterator<XBRLRelationship> xr = GeneralIterable.asIterator(xif.getElementDefinition().getFromRelationships(
                  conceptLabel)).iterator();
              for (; xr.hasNext();) {
                XBRLRelationship r = xr.next();
                XMLFragment to = r.getTo();
                if (to instanceof XBRLResource) {
                  XBRLResource res = (XBRLResource) to;
                  String role = res.getRole();
                  // Each recognized label triggers its own copy, and the index search below picks
                  // the next free slot, so the copies never overwrite existing entries.
                  if ( instanceOnColumnRecognition.getInstantMode( role ) == HandleDateStep.InstantMode.BOP ) {
                    for ( ColumnPeriod cp : keysIALL){
                      FactsColumn facts = htIALL.get(cp);
                      if ( facts != null && !cp.isInstant() && !cp.isForever() && cp.isStart( c.getStart() ) ){
                        int index = 0;
                        FactUseItem def = new FactUseItem(xif.getParentXBRLFactsList(), xif.getElementDefinition(), 1, index,
                            fui.isNegated(), fui.getRowKey());
                        // Unlike addFact, there is no check for the same fact here; any occupied
                        // index is skipped.
                        while (facts.containsKey(def)) {
                          def = new FactUseItem(xif.getParentXBRLFactsList(), xif.getElementDefinition(), 1, ++index,
                              fui.isNegated(), fui.getRowKey());
                        }
                        facts.put(def, xif);
                      }
                    }
                  } else if ( instanceOnColumnRecognition.getInstantMode( role ) == HandleDateStep.InstantMode.EOP ) {
                    for ( ColumnPeriod cp : keysIALL){
                      FactsColumn facts = htIALL.get(cp);
                      if ( facts != null && !cp.isInstant() && !cp.isForever() && cp.isEnd( c.getEnd() ) ){
                        int index = 0;
                        FactUseItem def = new FactUseItem(xif.getParentXBRLFactsList(), xif.getElementDefinition(), 2, index,
                            fui.isNegated(), fui.getRowKey());
                        while (facts.containsKey(def)) {
                          def = new FactUseItem(xif.getParentXBRLFactsList(), xif.getElementDefinition(), 2, ++index,
                              fui.isNegated(), fui.getRowKey());
                        }
                        facts.put(def, xif);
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
  }

  /**
   * Orders period keys by the effective date of the first context stored under each key. Keys with
   * empty lists sort after all others, and two empty lists compare equal.
   */
  private class KeysComparator implements Comparator<String> {

    private Map<String, List<XBRLContext>> htKeys;

    private KeysComparator(Map<String, List<XBRLContext>> htKeys) {
      this.htKeys = htKeys;
    }

    @Override
    public int compare(String o1, String o2) {
      List<XBRLContext> lo1 = htKeys.get(o1);
      List<XBRLContext> lo2 = htKeys.get(o2);
      if (!lo1.isEmpty() && !lo2.isEmpty()) {
        GregorianCalendar xDateGC1 = InstanceExplorer.getEffectiveDate(lo1.get(0).getPeriod());
        GregorianCalendar xDateGC2 = InstanceExplorer.getEffectiveDate(lo2.get(0).getPeriod());
        return xDateGC1.compareTo(xDateGC2);
      } else if (!lo1.isEmpty()) {
        return -1;
      } else if (!lo2.isEmpty()) {
        return 1;
      }
      return 0;
    }
  }
}
