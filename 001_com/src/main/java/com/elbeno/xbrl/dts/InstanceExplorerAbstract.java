/*
 * Keeps per-model bookkeeping for an instance explorer: which companies appear, the units seen,
 * each fact's footnotes and per-company suggested units. It also turns XBRL periods into short
 * text labels. Subclasses supply getCompanyData, and instanceEvent routes fact events to addFact,
 * delFact and factChangedContext, exposing the event's member list in allMembers only while that
 * dispatch runs. Listeners live in static collections shared by every explorer, so sendEvent
 * reaches all registered listeners whichever explorer fires. processKeys and processFootnotes fill
 * the company and footnote maps from an instance; resetData empties them and then announces each
 * removed company.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.rs.lic.LicenseVerificationException;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * 
 * Abstract base functions for an instance explorer.
 * 
 *
 */
public abstract class InstanceExplorerAbstract
  implements InstanceExplorerInterface, InstanceExplorerListener
{
  
  private static final Logger log = Logger.
      getLogger(InstanceExplorerAbstract.class);
  
  /**
   * Step codes understood by getStringOfDateStep; the negative codes mark forever, instant, the
   * whole set, Q1 to Q3 accumulation and nonstandard spans.
   */
  public static final int FREE = 0;
  public static final int YEARS = 1;
  public static final int HALVES = 18;
  public static final int QUARTERS = 19;
  public static final int QUARTERS4 = 20;
  public static final int MONTHS = 2;
  public static final int WEEKS = 3;
  public static final int DAYS = 5;
  public static final int HOURS = 10;
  public static final int MINUTES = 12;
  public static final int SECONDS = 13;
  public static final int FOREVER = -1;
  public static final int INSTANT = -2;
  public static final int ALL = -3;
  public static final int ACUM_Q1Q3 = -4;
  
  public static final int NONSTANDARD = -5;
  
  /**
   * Localized labels are looked up once, when the class loads; aSt reuses them as tokens.
   */
  public static final String sForever = Messages.getString("InstanceExplorerAbstract.Forever"); //$NON-NLS-1$
  public static final String sYears = Messages.getString("InstanceExplorerAbstract.Years"); //$NON-NLS-1$
  public static final String sAcumQ1Q3 = Messages.getString("InstanceExplorerAbstract.AcumQ1Q3"); //$NON-NLS-1$
  public static final String sHalves = Messages.getString("InstanceExplorerAbstract.Semesters");
  public static final String sQuarters = Messages.getString("InstanceExplorerAbstract.Quarters");
  public static final String sMonths = Messages.getString("InstanceExplorerAbstract.Months"); 
  public static final String sWeeks = Messages.getString("InstanceExplorerAbstract.Weeks");
  public static final String sDays = Messages.getString("InstanceExplorerAbstract.Days");
  public static final String sHours = Messages.getString("InstanceExplorerAbstract.Hours"); 
  public static final String sMinutes = Messages.getString("InstanceExplorerAbstract.Minutes"); 
  public static final String sSeconds = Messages.getString("InstanceExplorerAbstract.Seconds"); 
  public static final String sNonstandard = Messages.getString("InstanceExplorerAbstract.Nonstandard"); 
  
  /**
   * Order used by indexOfDateStepCode and stepsCodeForIndex to map between positions and step
   * codes.
   */
  private static final int[] stepsInOrder =
    new int[] { FREE, YEARS, HALVES, QUARTERS, MONTHS, FOREVER };
  
  /**
   * Token labels indexed by stringTokenToInt and intTokenToString; index 0 holds the nonstandard
   * label while stepsInOrder index 0 holds FREE.
   */
  private static String[] aSt =
    new String[] { sNonstandard, sYears, sHalves, sQuarters, sMonths, sForever };
  
  /**
   * Zero-padding formatters: twoD turns 5 into 05 and fourD turns 42 into 0042.
   */
  private static NumberFormat oneD = new DecimalFormat("0");
  private static NumberFormat twoD = new DecimalFormat("00");
  private static NumberFormat fourD = new DecimalFormat("0000");
  
  /**
   * Supplies the default monetary unit and the fallback passed to the UTR lookup in
   * getSuggestedUnit.
   */
  private DefaultUnitProviderInterface defaultUnitProvider;
  
  /**
   * Static, so shared by all explorers: the list keeps registration order for dispatch and the set
   * gives quick duplicate checks; both must be changed together.
   */
  private static LinkedList<InstanceExplorerListener> vListeners =
    new LinkedList<InstanceExplorerListener>();
  private static HashSet<InstanceExplorerListener> hsListeners =
    new HashSet<InstanceExplorerListener>();
  
  /**
   * One VNotes per fact visited by processNotes; emptied by clear.
   */
  private Map<XBRLFact,VNotes> htFootnotes =
    new HashMap<XBRLFact,VNotes>();
  /**
   * Units added through addUnit; getSuggestedUnits offers them at priority 0.
   */
  private HashSet<XBRLUnit> hsUnits =
    new HashSet<XBRLUnit>();
  
  /** Stores basic information about companies. */
  protected Map<CompanyKey, BasicCompanyData> htCompanyData 
      = new HashMap<CompanyKey,BasicCompanyData>();

  public final static QName unknownUnit =
    new QName("http://www.units-vendor.example/userDefinedUnits", "undefined", "rsu");
  
  /** Members received through an instance event. */
  protected ArrayList<Member<?>> allMembers = null;
  
  public static ClsNotesOrderer notesOrderer = new ClsNotesOrderer();
  
  /** 
   * Simple comparator class, whose only purpose is to order notes
   * by their numbers...
   */
  private static class ClsNotesOrderer
      implements Comparator<Note>
  {
    /**
     * Sorts notes by ascending number: a note numbered 2 comes before one numbered 5 because 2 - 5
     * is negative.
     */
    public int compare(Note o1, Note o2) {
      return o1.number - o2.number;
    }
    
  }
  
  /**
   * 
   * Used to remember per-company information: the suggested
   * unit for any item.
   *
   */
  protected class BasicCompanyData {
    
    /**
     * Unit chosen per item through setSuggestedUnit; getSuggestedUnit consults it before deriving
     * a unit from the item type.
     */
    protected Map<XBRLItem,XBRLUnit> suggestedUnits = new HashMap<XBRLItem,XBRLUnit>();
    
    public void clear() {

    	suggestedUnits.clear();    
    }    
  }
  
  protected InstanceExplorerAbstract(DefaultUnitProviderInterface defaultUnitProvider) {
    this.defaultUnitProvider = defaultUnitProvider;
  }
  
  /**
   * @param key The company key.
   * @return the data kept for the given company.
   */
  protected abstract BasicCompanyData getCompanyData(CompanyKey key);
  
  
  /**
   * Handles fact additions, deletions and context changes.
   * The members passed with the event are only kept while it is processed.
   */
  public void instanceEvent(InstanceExplorerEvent e) {
    
    // An ArrayList old value carries the member list; it is visible in allMembers only while the
    // handlers below run and is reset to null afterwards, so handlers must not keep a reference to
    // it.
    if(e.getOldValue() instanceof ArrayList) {
      
      this.allMembers = (ArrayList<Member<?>>) e.getOldValue();      
    }
    
    if (e.getEvent() == InstanceExplorerEvent.FACT_ADDED)
      addFact(e.getFact());
    
    if (e.getEvent() == InstanceExplorerEvent.FACT_DELETED) {
      
      delFact(e.getFact(), (XBRLFactsList) e.getNewValue());
    }
    
    if (e.getEvent() == InstanceExplorerEvent.FACT_CHANGED_CONTEXT)
      factChangedContext((XBRLFactItem) e.getFact(), (XBRLContext) e
          .getOldValue(), (XBRLContext) e.getNewValue());
    
    this.allMembers = null;
  }
  
  /** 
   * @param stepCode One of the constants names.
   * @return the index in stepsInOrder that corresponds to stepCode.
   */
  public static int indexOfDateStepCode(int stepCode) {

    // A code not in stepsInOrder, such as WEEKS, gives stepsInOrder.length (6), which is one past
    // the last valid index for stepsCodeForIndex.
    int i = 0;

    for (i = 0; i < stepsInOrder.length; ++i)
      if (stepsInOrder[i] == stepCode)
        return i;

    return i;
  }

  /** 
   * @param index An index in stepsInOrder.
   * @return the code for the date step at index.
   */
  public static int stepsCodeForIndex(int index) {

    // No range check: index must be 0 to 5.
    return stepsInOrder[index];
  }
  
  public static int stringTokenToInt(String sT) {

    // Exact, case-sensitive match on the localized label; returns -1 when no label matches.
    for (int i = 0; i < aSt.length; ++i)
      if (aSt[i].equals(sT))
        return i;

    return -1;
  }
  
  public static String intTokenToString(int nT) {

    // nT must lie between 0 and getNumTokens() - 1.
    return aSt[nT];
  }
  
  public static int getNumTokens() {

    return aSt.length;
  }
  
  /** @return the number of companies currently represented in the model. */
  public int getNumberOfCompanies() {

    return htCompanyData.size();
  }
  
  /** @return an iterator of the currently represented CompanyKeys. */
  public Iterator<CompanyKey> getCompanyKeys() {

    return htCompanyData.keySet().iterator();
  }
  
  /**
   * 
   * @param p The period to process.
   * @param tokensVersion 1 shifts instants by 24h.
   * @return A String description of the time period represented by p.
   */
  public static String getStringOfPeriod(XBRLPeriod p, int tokensVersion) {

    // Forever periods are labelled before any date is read.
    if (p.isForever())
      return Messages.getString("PeriodDimension.PeriodForever"); //$NON-NLS-1$

    // Instants use the raw instant date; durations use the start and end dates as the two ends.
    if (p.isInstant()) {

      GregorianCalendar gc = p.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);

      // Only version 1 moves the instant through adjust24h(gc, true); other versions format the
      // raw date.
      if (tokensVersion == 1)
        gc = XBRLPeriod.adjust24h(gc, true);

      return getStringOfDateStep(gc, gc, InstanceExplorerAbstract.INSTANT);
    }

    // Durations are formatted from start to end, with the step picked by
    // ColumnPeriod.getBestFitDateStep.
    return getStringOfDateStep(p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START), p
        .getRawGregorianCalendarDate(XBRLPeriod.DATE_END), ColumnPeriod.getBestFitDateStep(p,
        1));
  }
  
  /**
   * 
   * @param p
   * @return A String description of the time period represented by p.
   */
  public static String getStringOfPeriod(XBRLPeriod p) {

    // Matches the two-argument form with any version other than 1: instants are never shifted.
    if (p.isForever()) {

      return Messages.getString("PeriodDimension.PeriodForever"); //$NON-NLS-1$
    }

    if (p.isInstant()) {

      GregorianCalendar gcStart = p.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);

      return getStringOfDateStep(gcStart, gcStart, InstanceExplorerAbstract.INSTANT);
    }

    return getStringOfDateStep(p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START), p
        .getRawGregorianCalendarDate(XBRLPeriod.DATE_END), ColumnPeriod.getBestFitDateStep(p, 1));
  }
  
  /**
   * 
   * @param gc1 Start date.
   * @param gc2 End date.
   * @param step One of the date step constants.
   * @return A String description of the dates for the given step.
   */
  public static String getStringOfDateStep(GregorianCalendar gc1,
      GregorianCalendar gc2, int step) {

    // Start values come from gc1 (gcS is a copy of it) and the values ending in 2 come from gc2,
    // the end date; each case below picks the ones it needs.
    GregorianCalendar gcS = (GregorianCalendar) gc1.clone();
    long y1 = gcS.get(Calendar.YEAR);
    String y1Str = fourD.format(y1);

    int y = gc1.get(Calendar.YEAR);
    int m = gc1.get(Calendar.MONTH);
    long l = gc1.get(Calendar.DAY_OF_MONTH);
    String yStr = fourD.format(y);
    // Short month names follow the default locale, so the labels change with it; Calendar months
    // are 0-based, so m indexes the array directly.
    String mStr = DateFormatSymbols.getInstance().getShortMonths()[m];
    String lStr = twoD.format(l);

    int y22 = gc2.get(Calendar.YEAR);
    int m2 = gc2.get(Calendar.MONTH);
    long l2 = gc2.get(Calendar.DAY_OF_MONTH);
    String yStr2 = fourD.format(y22);
    String mStr2 = DateFormatSymbols.getInstance().getShortMonths()[m2];
    String lStr2 = twoD.format(l2);

    String sS;

    switch (step) {

    // Both ends are printed in full as year-Mon-dd, separated by a slash.
    case NONSTANDARD:

      sS =
          yStr + "-" + mStr + "-" + lStr + " / " + yStr2 + "-" + mStr2 + "-"
              + lStr2;
      break;

    case HALVES:

      // Only the 0-based start month is used. January (0) gives S1 and July (6) gives S2; any
      // month 0..5 yields S1 and 6..11 yields S2.
      sS =
          y1Str
              + "-S"
              + oneD.format((int) (Math.floor((double) gcS.get(Calendar.MONTH) / 6.0) + 1));
      break;

    case QUARTERS:

      // Start months 0, 3, 6 and 9 give Q1 to Q4. Other months round down, e.g. February (1) gives
      // floor(1/3)+1 = Q1.
      sS =
          y1Str
              + "-Q"
              + oneD.format((int) (Math.floor((double) gcS.get(Calendar.MONTH) / 3.0) + 1));
      break;

    // A January start with a December end is a calendar year and shows only the end year; any
    // other span shows the start year and the next, so a span starting in July of year Y prints
    // Y-(Y+1).
    case YEARS:
      if (m2 == 11 && m == 0)
        sS = yStr2;

      else
        sS = y1Str + "-" + fourD.format(y1 + 1);

      break;

    // Uses the start year and gc1's WEEK_OF_YEAR, so week 7 prints as +W07.
    case WEEKS:
      sS = yStr + "+W" + twoD.format(gc1.get(Calendar.WEEK_OF_YEAR));
      break;

    case MONTHS:
      sS =
          yStr + "-"
              + DateFormatSymbols.getInstance().getShortMonths()[gc1
                  .get(Calendar.MONTH)];
      break;

    // Only the end date is shown here, not the start.
    case DAYS:
      sS =
          Messages.getString("InstanceExplorerAbstract.Day") + " " + yStr2
              + "-" + mStr2 + "-" + lStr2;
      break;

    // The numeric month needs +1 because Calendar months start at 0: March is 2 and prints as 03.
    // MINUTES and SECONDS extend the same pattern.
    case HOURS:
      sS =
          yStr + "-" + twoD.format(gc1.get(Calendar.MONTH) + 1) + "-"
              + twoD.format(gc1.get(Calendar.DAY_OF_MONTH)) + "T"
              + twoD.format(gc1.get(Calendar.HOUR_OF_DAY));
      break;

    case MINUTES:
      sS =
          yStr + "-" + twoD.format(gc1.get(Calendar.MONTH) + 1) + "-"
              + twoD.format(gc1.get(Calendar.DAY_OF_MONTH)) + "T"
              + twoD.format(gc1.get(Calendar.HOUR_OF_DAY)) + ":"
              + twoD.format(gc1.get(Calendar.MINUTE));
      break;

    case SECONDS:
      sS =
          yStr + "-" + twoD.format(gc1.get(Calendar.MONTH) + 1) + "-"
              + twoD.format(gc1.get(Calendar.DAY_OF_MONTH)) + "T"
              + twoD.format(gc1.get(Calendar.HOUR_OF_DAY)) + ":"
              + twoD.format(gc1.get(Calendar.MINUTE)) + ":"
              + twoD.format(gc1.get(Calendar.SECOND));
      break;

    // Fixed suffix after the start year, whatever the end date.
    case ACUM_Q1Q3:
      sS = y1Str + "-Q1Q2Q3";
      break;

    case FOREVER:
      sS = InstanceExplorerAbstract.sForever;
      break;

    case INSTANT:
      sS =
      yStr + "-" + mStr + "-" + lStr;
      break;

    // Same year rule as YEARS but prefixed with "> ", and a full calendar year shows the start
    // year rather than the end year.
    case FREE:
      if (m2 == 11 && m == 0)
        sS = "> " + yStr;

      else
        sS = "> " + y1Str + "-"
            + fourD.format(y1 + 1);

      break;

    // Codes with no case here, such as ALL and QUARTERS4, yield an empty string.
    default:
      sS = "";
      break;
    }

    return sS;
  }
  
  /**
   * Processes all instance company keys and moves them
   * to the company data hashtable.
   *
   */
  protected void processKeys(XBRLInstance instance) {

    // Each context yields a CompanyKey; getCompanyData is called only for its effect in the
    // subclass, and its result is dropped.
    Iterator<XBRLContext> itC = instance.getInstanceRootNode().getContexts();

    // Create company data for all companies subsumed by all the contexts:
    while (itC.hasNext()) {

      getCompanyData(new CompanyKey(itC.next()));
    }
  }
  
  /**
   * Process all footnotes in the model.
   * 
   *
   */
  protected void processFootnotes(XBRLInstance instance, LangsProvider langProvider) {

    // Extended links come from the document root, while facts come from the instance root; every
    // fact is rescanned once per link against that link's DTSBase.
    Iterator<XBRLExtendedLink> exLinks =
        instance.getDocumentRootNode().getExtendedLinks();

    // Process the facts once per extended link:
    while (exLinks.hasNext()) {

      XBRLExtendedLink exLink = exLinks.next();
      // A fresh map per link, so Note objects are shared among facts only within the same link.
      Map<Note, Note> htNumbers = new HashMap<Note, Note>();

      // Only relationships with the standard fact-footnote arcrole count as footnotes.
      XBRLArcroleType fF = instance.getContainer().
          getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote");

      processNotes(instance.getInstanceRootNode(), fF, exLink.getDTSBase(), htNumbers, langProvider);
    }
  }
  
  private void processNotes(XBRLFactsList fL, XBRLArcroleType fF,
      DTSBase base, Map<Note, Note> htNumbers, LangsProvider langProvider) {
    
    // Items are visited first, then tuples; the order decides which of two equal Notes is stored
    // first in htNumbers.
    Iterator<XBRLFactItem> itI = fL.getItems();
    
    while (itI.hasNext()) {
      
      processNotes(itI.next(), fF, base, htNumbers, langProvider);
    }
    
    Iterator<XBRLFactTuple> itT = fL.getTuples();
    
    while (itT.hasNext()) {
      
      // The cast makes the compiler pick the per-fact overload, so the tuple's own footnotes are
      // gathered and its children are not walked.
      processNotes((XBRLFact) itT.next(), fF, base, htNumbers, langProvider);
    }
  }
  
  private void processNotes(XBRLFact fact, XBRLArcroleType fF,
      DTSBase base, Map<Note, Note> htNumbers, LangsProvider langProvider) {
    
    // Every visited fact gets a VNotes entry, even one that stays empty, so getFactNotes returns
    // non-null for each scanned fact.
    VNotes fNotes = htFootnotes.get(fact);
    
    if (fNotes == null) {
      
      fNotes = new VNotes();
      htFootnotes.put(fact, fNotes);
    }
    
    // Ordered by language priority ...
    Iterator<String> sortedIt = langProvider.getLangs();
    boolean done = false;
    
    // Stop at the first language that has footnotes:    
    while (sortedIt.hasNext() && !done) {
      
      String lang = sortedIt.next();
      // Relationships are fetched again for each language because the previous iterator has been
      // used up.
      Iterator<XBRLRelationship> itR = fact.getFromRelationships(fF,
          base);
      
      while (itR.hasNext()) {
        
        XBRLRelationship rel = itR.next();
        XBRLResource foot = (XBRLResource) rel.getTo();
        
        // Every footnote in the first matching language is added; done stops the later languages
        // but not the rest of this language's relationships.
        if (foot != null && foot.getLang().equals(lang)) {
          
          Note footnote = new Note();
          footnote.res = foot;
          // An equal Note already seen in this link is reused, so facts sharing a footnote share
          // one Note object; equality is whatever Note defines.
          Note fI = htNumbers.get(footnote);
          
          if (fI == null) {
            
            htNumbers.put(footnote, footnote);
            fI = footnote;
          }
          
          fNotes.add(fI);
          done = true;
        }
      }
    }
  }
  
  /**
   * @return an iterator of fact footnotes, grouped by fact.
   */
  public Iterator<VNotes> getVNotes() {
    
    // Iteration follows the HashMap's order, not fact or note order.
    return htFootnotes.values().iterator();
  }
  
  public VNotes getFactNotes(XBRLFact fact) {
    
    return htFootnotes.get(fact);
  }
  
  /**
   * 
   * Add a listener to the list
   * 
   */
  public static void addInstanceExplorerListener(final InstanceExplorerListener o) {
    // The set check keeps each listener only once; null is accepted here and stored, and sendEvent
    // skips it.
    if (!hsListeners.contains(o)) {
      
      hsListeners.add(o);
      vListeners.add(o);
    }
  }
  
  /**
   * Remove a listener from the list
   * 
   */
  public static void removeInstanceExplorerListener(final InstanceExplorerListener o) {
    
    // Null returns at once; removing a listener that is not registered changes nothing.
    if(o == null) return;
    
    vListeners.remove(o);
    hsListeners.remove(o);
  }
  
  /**
   * 
   * Get the list of listeners
   * 
   */
  public static InstanceExplorerListener[] getInstanceExplorerListeners() {
    // A new array is built each call, so changing it does not touch the registry.
    InstanceExplorerListener[] rtr = new InstanceExplorerListener[vListeners.size()];
    return vListeners.toArray(rtr);
  }
  
  /**
   * 
   * Broadcasts an event to all listeners.
   * 
   */
  public static void sendEvent(final InstanceExplorerEvent e) {
    
	if(log.isDebugEnabled()) {
      log.debug("Sending events to " + vListeners.size() + " listeners");
	}
	
    //Iterate over a copy, so that listeners can be changed during event processing:
    for (final InstanceExplorerListener ie : new LinkedList<InstanceExplorerListener>(vListeners)) {
    	
      // Null entries in the registry are skipped.
      if (ie != null) {
    	  
        ie.instanceEvent(e);
      }
    }
    
    if(log.isDebugEnabled()) {
    	log.debug("End of Sending events");
    }
  }
  
  /**
   * Only units and footnotes are cleared here; company data stays until resetData runs.
   */
  public void clear() {
    
    if (hsUnits != null)
      hsUnits.clear();
    
    if (htFootnotes != null)
      htFootnotes.clear();
  }
  
  protected void resetData() {
    
    clear();
    
    // Keys are gathered first because the events are sent only after the map is emptied, so
    // listeners already see no data for each deleted company.
    LinkedList<CompanyKey> lKeys = new LinkedList<CompanyKey>();
    
    Iterator<Map.Entry<CompanyKey, BasicCompanyData>> itC =
        htCompanyData.entrySet().iterator();
    
    while (itC.hasNext()) {
      
      Map.Entry<CompanyKey, BasicCompanyData> e = itC.next();
      
      if (!lKeys.contains(e.getKey()))
        lKeys.add(e.getKey());
      
      // Each company's suggested units are cleared before the map drops its entry.
      e.getValue().clear();
    }
    
    htCompanyData.clear();
    
    // With the four-argument constructor, the key becomes the event's new value and the old value
    // is null.
    for (Iterator<CompanyKey> itK = lKeys.iterator(); itK.hasNext();)
      sendEvent(new InstanceExplorerEvent(this,
          InstanceExplorerEvent.COMPANY_DELETED, itK.next(), null));
  }
  
  public Iterator<XBRLUnit> getSuggestedUnits(XBRLItem item) {
    
    // Equality and hash use only the unit, so the HashSet keeps one entry per unit and the first
    // add wins: a company-suggested unit keeps priority 1 even when the same unit is also in
    // hsUnits.
    class PrioritizedUnits implements Comparable<PrioritizedUnits> {
      
      XBRLUnit unit;
      int priority = 0;
      
      public int hashCode() {
        
        return unit.hashCode();
      }
      
      public boolean equals(Object o) {
        
        return o instanceof PrioritizedUnits && unit.equals(((PrioritizedUnits) o).unit);
      }
      
      /**
       * Ascending order by priority.
       */
      public int compareTo(PrioritizedUnits o) {
        
        return (priority - o.priority);
      }
      
    }
    
    Set<PrioritizedUnits> hs = new HashSet<PrioritizedUnits>();
    
    Iterator<CompanyKey> itK = getCompanyKeys();
    
    while (itK.hasNext()) {
      
      CompanyKey cK = itK.next();
      // getSuggestedUnit may build a default unit, so for a numeric item each company contributes
      // a unit.
      XBRLUnit sU = getSuggestedUnit(cK, item);
      if (sU == null) continue;
      
      PrioritizedUnits pU = new PrioritizedUnits();
      pU.unit = sU;
      pU.priority = 1; // Higher priority
      
      hs.add(pU);
    }
    
    Iterator<XBRLUnit> itU = hsUnits.iterator();
    
    while (itU.hasNext()) {
      
      XBRLUnit u = itU.next();
      PrioritizedUnits pU = new PrioritizedUnits();
      pU.unit = u;
      pU.priority = 0;
      
      hs.add(pU);
    }
    
    LinkedList<PrioritizedUnits> l = new LinkedList<PrioritizedUnits>(hs);
    
    // Priority 0 units from hsUnits come first and company suggestions (priority 1) last; within
    // one priority, the order is the HashSet's.
    Collections.sort(l);
    
    LinkedList<XBRLUnit> out = new LinkedList<XBRLUnit>();
    
    for (final PrioritizedUnits pu : l)
    	out.add(pu.unit);
    
    return out.iterator();
  }
  
  protected void addUnit(final XBRLUnit unit) {
    hsUnits.add(unit);
  }
  
  public boolean hasDataForCompany(final CompanyKey cKey) {
    
    if (cKey == null) return false;
    
    return (htCompanyData.get(cKey) != null);
  }
  
  /**
   * Gets the suggested unit for the specified company.
   * If none is stored, a unit is derived from the item type.
   *  
   */
  public XBRLUnit getSuggestedUnit(final CompanyKey cKey, final XBRLItem item) {
    
    // A unit is resolved in this order: the stored per-company unit, then null for non-numeric
    // items, then monetary, pure or shares by item type, then the UTR lookup, then pure.
    XBRLUnit sUnit;
    final BasicCompanyData data = getCompanyData(cKey);
    
    // data may be null if the subclass returns none; the type-based rules then apply.
    if (data != null) {
      sUnit = data.suggestedUnits.get(item);
      if (sUnit != null) return sUnit;
    }
    
    if (!item.isNumeric())
      return null;
    
    // Monetary:
    if (item.isMonetaryType()) {
      
      final QName name = defaultUnitProvider.getDefaultUnit();
      
      final LinkedList<QName> lTmp = new LinkedList<QName>();
      lTmp.add(name);

      return new XBRLUnit(item.getContainer(), lTmp, null);
    }
    if (item.isPureType()) {

      final LinkedList<QName> lTmp = new LinkedList<QName>();
      lTmp.add(XBRLUnit.PURE);
      
      return new XBRLUnit(item.getContainer(), lTmp, null);
    }
    if (item.isSharesType()) {
      
      final LinkedList<QName> lTmp = new LinkedList<QName>();
      lTmp.add(XBRLUnit.SHARES);
      
      return new XBRLUnit(item.getContainer(), lTmp, null);
    }
    
    // A LicenseVerificationException from the UTR lookup is swallowed, so resolution falls through
    // to the pure default.
    try {
      
      UTRProcessor utrProcessor = UTRProcessor.create(
    		  item.getContainer());
	  sUnit = utrProcessor.getUnit(item, defaultUnitProvider.getDefaultUnit());
      
	  if (sUnit != null) return sUnit;
    }
    catch (LicenseVerificationException e) {}
	  
    // Default:
    final LinkedList<QName> lTmp = new LinkedList<QName>();
    // Fallback for numeric items that match no earlier rule.
    lTmp.add(XBRLUnit.PURE);
    
    return new XBRLUnit(item.getContainer(), lTmp, null);
  }
  
  public void setSuggestedUnit(XBRLItem item, CompanyKey cKey, XBRLUnit unit) {
    
    // No null check: getCompanyData must return data for cKey, or put throws NullPointerException.
    BasicCompanyData data = getCompanyData(cKey);
    data.suggestedUnits.put(item, unit);
  }

}
