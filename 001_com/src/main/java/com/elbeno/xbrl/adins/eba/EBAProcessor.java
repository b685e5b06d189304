/*
 * Tracks EBA filing indicators for one DTSContainer and supplies model-based value spaces to it,
 * driven entirely by property change events that the constructor registers. Table resource events
 * fill filingIndicatorsInfoByCode, keyed by each table's filing-indicator-code label. Fact events
 * in instances collect filing indicators tuples and set each code's serialization mode and fact.
 * When the container reaches LOADED, the collected tuples are processed and merged into the first
 * one. compileResources builds sorted domain member lists for concepts that carry model:domain and
 * model:hierarchy, and getValueSpace reads them back. clear unregisters every listener and drops
 * the shared state.
 */
package com.elbeno.xbrl.adins.eba;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.gui.basic.DecorableValue;
import com.elbeno.xbrl.gui.basic.DecoratedQName;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.LicensedProcessor;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyUnlicensed;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.value.IValueSpaceProvider;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

public class EBAProcessor implements LicensedProcessor, XBRLCompilableProcessor, IValueSpaceProvider {

	public static final String PROCESSORNAME = "EBA";
  /**
   * Property key registered by registerProcessorStatic with "4.2" as its default value.
   */
  public static final String EBA_VERSION = "http://www.reportingstandard.com/properties/eba-version";
	public static final String FILING_INDICATORS_NS = "http://www.eurofiling.info/xbrl/ext/filing-indicators";
  public static final String FILING_INDICATORS_TUPLE = "fIndicators";
  public static final String FILING_INDICATOR_ITEM = "filingIndicator";
  public static final QName filingIndicatorsTuple = new QName(FILING_INDICATORS_NS, FILING_INDICATORS_TUPLE, "find");
  public static final QName filingIndicatorItem = new QName(FILING_INDICATORS_NS, FILING_INDICATOR_ITEM, "find");

  public static final String MODEL_NS = "http://www.eurofiling.info/xbrl/ext/model";
  public static final String MODEL_PFX = "model";
  public static final QName modelDomain = new QName(MODEL_NS, "domain", MODEL_PFX);
  public static final QName modelHierarchy = new QName(MODEL_NS, "hierarchy", MODEL_PFX);

  /**
   * Label role that marks a table label as its filing indicator code; detectTables keys tables
   * only by labels carrying this role.
   */
  public static final String FILING_INDICATOR_CODE = "http://www.eurofiling.info/xbrl/role/filing-indicator-code";
  /**
   * Optional boolean attribute on a filingIndicator item; when present it forces the code's mode
   * to INCLUDEFORCE or EXCLUDEFORCE.
   */
  public static final QName filed = new QName(FILING_INDICATORS_NS, "filed", "find");
  public static final String EBA_VERSION_42 = "4.2";

	/**
	 * Written only by detectFilingIndicatorTuple and read by isEBATaxonomy.
	 */
	private boolean bFilingIndicatorsTupleFound = false;
	private DTSContainer dts = null;
	private XBRLInstance instance = null;
	
	/**
	 * INCLUDE and EXCLUDE come from adding or removing an indicator item without a filed
	 * attribute; the FORCE variants come from an explicit filed value.
	 */
	public enum FilingSerializationMode { INCLUDE, INCLUDEFORCE, EXCLUDE, EXCLUDEFORCE };
	
	/**
	 * Each added element definition overwrites the flag, so before a match it is reset to false;
	 * on the match the listener unregisters itself, leaving the flag true for the container's
	 * lifetime.
	 */
	private PropertyChangeListener detectFilingIndicatorTuple = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String sName = evt.getPropertyName();
			if ("ConceptAdd".equals(sName)) {
				Object oNewValue = evt.getNewValue();
				if (oNewValue instanceof XMLElementDefinition) {
					XMLElementDefinition edTuple = (XMLElementDefinition) oNewValue;
					QName qTuple = edTuple.getQName();
					bFilingIndicatorsTupleFound = filingIndicatorsTuple.equals(qTuple);
					if (bFilingIndicatorsTupleFound) {
						dts.removePropertyChangeListener("ConceptAdd", this);
					}
				}
			}			
		}
	};
		
  /**
   * Filled in FactAdd order; the first entry is the tuple that all others are merged into at load
   * time and the one getFilingIndicatorsTuple returns.
   */
  private List<XBRLFactTuple> filingIndicatorTupleList = new LinkedList<>();

	/**
	 * Handles tuples and items separately: an indicators tuple is added to or removed from the
	 * list, while an item whose parent is such a tuple is passed to processItem with include set
	 * to true on add and false on delete.
	 */
	private PropertyChangeListener detectFilingIndicatorTupleInstance = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String sName = evt.getPropertyName();
			Object oNewValue = evt.getNewValue();
			if ("FactAdd".equals(sName)) {
				if (isFilingIndicatorTuple(oNewValue)) {
					filingIndicatorTupleList.add((XBRLFactTuple) oNewValue);
				} else if (oNewValue instanceof XBRLFactItem) {
					if (isFilingIndicatorTuple(((XBRLFactItem) oNewValue).getParentXBRL()))
						processItem((XBRLFactItem) oNewValue, true);
				}
			} else if ("FactDel".equals(sName)) {
				if (isFilingIndicatorTuple(oNewValue)) {
					filingIndicatorTupleList.remove(oNewValue);
				} else if (oNewValue instanceof XBRLFactItem) {
					if (isFilingIndicatorTuple(((XBRLFactItem) oNewValue).getParentXBRL()))
						processItem((XBRLFactItem) oNewValue, false);
				}
			} else if ("FactAttributeModified".equals(sName)) {
				// For attribute changes the item is taken from the old value and reprocessed as
				// included, so a changed filed value sets the mode again.
				Object oOldValue = evt.getOldValue();
				if (oOldValue instanceof XBRLFactItem) {
					if (isFilingIndicatorTuple(((XBRLFactItem) oOldValue).getParentXBRL()))
						processItem((XBRLFactItem) oOldValue, true);
				}
			}
		}
  
		// Matches by element name only, so every tuple named find:fIndicators counts, whichever
		// instance holds it.
		private boolean isFilingIndicatorTuple(Object fact) {
			return fact instanceof XBRLFactTuple && filingIndicatorsTuple.equals(((XBRLFactTuple) fact).getNodeName());
		}
	}; 
		
	/**
	 * One-shot listener: on the first LOADED status it processes every collected tuple, merges the
	 * extra tuples into the first and then unregisters itself.
	 */
	private PropertyChangeListener processTuplesAtEnd = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String sName = evt.getPropertyName();
			if ("STATUS_CHANGED".equals(sName) && (evt.getNewValue().equals(DTSContainer.Status.LOADED))) {
				XBRLFactTuple firstTuple = null;
				for (XBRLFactTuple tuple : filingIndicatorTupleList) {
					if (firstTuple == null) {
						firstTuple = tuple;
					}
					processTuple(tuple);
				}
				// the facts of every other filing indicators tuple are moved into the first one
				for (XBRLFactTuple tuple : filingIndicatorTupleList.toArray(new XBRLFactTuple[] {})) {
					if (firstTuple != tuple) {
						for (XBRLFact fact : GeneralIterable.asIterator(tuple.iterator())) {
							fact.setParent(firstTuple);
						}
						// The emptied tuple is detached from its parent's fact list; it stays in
						// filingIndicatorTupleList.
						tuple.getParentXBRLFactsList().remove(tuple);
					}
				}
				dts.removePropertyChangeListener("STATUS_CHANGED", this);
			}			
		}

		// A null tuple resets the fact of every known code instead of processing items.
		private void processTuple(XBRLFactTuple tuple) {
			if (tuple != null) {
				for (XBRLFact fact : GeneralIterable.asIterator(tuple.iterator())) {
					if (fact instanceof XBRLFactItem) {
						processItem((XBRLFactItem) fact, true);
					}
				}
			} else {
				for (FilingIndicatorsInfo info : filingIndicatorsInfoByCode.values()) {
					info.setFact(null);
				}
			}
		}
	};

	/**
	 * Keeps only the most recently added instance; setInstance can replace it.
	 */
	private PropertyChangeListener detectNewInstance = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String sName = evt.getPropertyName();
			if ("InstanceAdd".equals(sName)) {
				instance = (XBRLInstance) evt.getNewValue();
			}
		}
  };

  /**
   * Insertion order follows the order in which tables were first seen for each code; keys are the
   * raw label strings.
   */
  private Map<String, FilingIndicatorsInfo> filingIndicatorsInfoByCode = new LinkedHashMap<>();

  /**
   * Codes with no entry in the map, meaning no table labelled with that code, are ignored.
   * Example: an included item "C_01.00" with filed="false" stores the item and sets EXCLUDEFORCE.
   * If reading the attribute as a boolean fails, the stack trace is printed and the default true
   * gives INCLUDEFORCE. A removal always takes the second branch, giving EXCLUDE with a null fact.
   */
  private void processItem(XBRLFactItem item, boolean bInclude) {
    if (filingIndicatorItem.equals(item.getNodeName())) {
      String sFilingIndicatorCode = item.getStringValue();
      FilingIndicatorsInfo fii = filingIndicatorsInfoByCode.get(sFilingIndicatorCode);
      if (fii != null) {
        XBRLAttribute attr = item.getAttribute(filed);
        if ((attr != null) && bInclude) {
          fii.setFact(item);
          boolean bFiled = true;
          try {
            bFiled = attr.getValue().effectiveBooleanValue();
          } catch (XPathException e) {
            e.printStackTrace();
          }
          fii.setMode(bFiled ? FilingSerializationMode.INCLUDEFORCE : FilingSerializationMode.EXCLUDEFORCE);
        } else {
          fii.setMode(bInclude ? FilingSerializationMode.INCLUDE : FilingSerializationMode.EXCLUDE);
          fii.setFact(bInclude ? item : null);
        }
      }
    }
  }

  /**
   * Runs on each ResourceModified event for a table and follows its element-label arcs; every
   * label whose role is the filing indicator code role adds the table to that code's entry,
   * creating the entry on first sight.
   */
  private PropertyChangeListener detectTables = new PropertyChangeListener() {
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String sProp = evt.getPropertyName();
      if ("ResourceModified".equals(sProp)) {
        Object oNewValue = evt.getNewValue();
        if (oNewValue instanceof XBRLTable) {
          XBRLTable xTable = (XBRLTable) oNewValue;
          int elArcroleTypeCode = getElementLabelArcroleCode();
          // Either code is -1 when the arcrole or role is not used in the container, and then the
          // table cannot be keyed, so nothing is recorded.
          if (elArcroleTypeCode < 0) return;
          int filingIndicatorCode = getTableCodeRole();
          if (filingIndicatorCode < 0) return;
          for (XBRLRelationship rel : GeneralIterable.asIterator(xTable.getFromRelationships(elArcroleTypeCode))) {
            XMLFragment to = rel.getTo();
            if (to instanceof XBRLResource) {
              XBRLResource label = (XBRLResource) to;
              XBRLRoleType roleType = label.getRoleType();
              if (roleType != null) {
                // Roles are compared by the container's integer code, not by URI string.
                if (roleType.getCode() == filingIndicatorCode) {
                  String sLabel = label.getStringValue();
                  FilingIndicatorsInfo fii = filingIndicatorsInfoByCode.get(sLabel);
                  if (fii == null) {
                    fii = new FilingIndicatorsInfo(sLabel);
                    filingIndicatorsInfoByCode.put(sLabel, fii);
                  }
                  fii.addTable(xTable);
                }
              }
            }
          }
        }
      }
    }

    private int getElementLabelArcroleCode() {
      if (dts.isArcroleTypeUsed("http://xbrl.org/arcrole/2008/element-label")) {
        return dts.getArcroleCode("http://xbrl.org/arcrole/2008/element-label");
      } else {
        return -1;
      }
    }

    private int getTableCodeRole() {
      if (dts.isRoleTypeUsed(FILING_INDICATOR_CODE)) {
        return dts.getRoleCode(FILING_INDICATOR_CODE);
      } else {
        return -1;
      }
    }
    
  };

	/**
	 * Returns the processor already registered under PROCESSORNAME if there is one; otherwise the
	 * constructor registers the new instance, so a second call with the same container returns the
	 * same object.
	 */
	public static EBAProcessor create(DTSContainer dts) throws LicenseVerificationException {
		EBAProcessor proc = (EBAProcessor) dts.getProcessor(EBAProcessor.PROCESSORNAME);
		if (proc != null) {
			return proc;
		} else {
			proc = new EBAProcessor(dts);
		}
		return proc;
	}
	
	/**
	 * Registers the processor for the "XBRLTable" entry and the EBA version property with "4.2" as
	 * its default.
	 */
	public static void registerProcessorStatic() {
    DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("EBAPROCESSORNAMEONGUIS"), Messages.getString("EBAPROCESSORNAMEONGUIS_TOOLTIP"), new String[] { "XBRLTable" });
    DTSContainerPropertiesHelper.addProperty("EBA", EBA_VERSION, Messages.getString("EBA_VERSION"), Messages.getString("EBA_VERSION_TOOLTIP"), "4.2", "4.2");
  }

	public static String getDescriptionStatic() {
		return Messages.getString("EBAProcessor.description");
	}

  /**
   * A license failure is swallowed here; the result that matters is the static bIsLicensed, which
   * validate reports on.
   */
  private EBAProcessor(DTSContainer dts) throws LicenseVerificationException {
    try {
      Platform.getVerifier().verifyFeature(PROCESSORNAME, Messages.getString("EBAProcessor.NoLicense"));
    } catch (LicenseVerificationException e) {
      // we avoid exception launching
      // in API EBA will only work if license is found
      // we must verify it only in validation moment
    }
    boolean bNonRegistered = !DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME);
    if (bNonRegistered) {
      registerProcessorStatic(); // necessary if the processor was unregistered
    }
    this.dts = dts;
    // Registration comes before listener setup so that create finds this instance from now on.
    dts.registerProcessor(PROCESSORNAME, this);
    dts.addPropertyChangeListener("ConceptAdd", detectFilingIndicatorTuple);
		dts.addPropertyChangeListener("FactAdd", detectFilingIndicatorTupleInstance);
		dts.addPropertyChangeListener("FactDel", detectFilingIndicatorTupleInstance);
    dts.addPropertyChangeListener("FactAttributeModified", detectFilingIndicatorTupleInstance);
    dts.addPropertyChangeListener("ResourceModified", detectTables);
		dts.addPropertyChangeListener("STATUS_CHANGED", processTuplesAtEnd);
		dts.addPropertyChangeListener("InstanceAdd", detectNewInstance);
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	@Override
	public XBRLValidationReport validate() {
		// The report can only hold the unlicensed inconsistency; the document argument of the
		// other overload is ignored.
		XBRLValidationReport vrl = new XBRLValidationReport(getContainer());
		if (!bIsLicensed) {
			vrl.addInconsistency(new XBRLInconsistencyUnlicensed(getName(), getDescriptionStatic()));
		}
		return vrl;
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument doc) {
		return validate();
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	@Override
	public void configure(Properties proprts) {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Unregisters every listener added by the constructor and empties the collected state; dts
	 * becomes null, so methods that use the container must not be called afterwards.
	 */
	@Override
	public void clear() throws Throwable {
		dts.removePropertyChangeListener("ConceptAdd", detectFilingIndicatorTuple);
		dts.removePropertyChangeListener("FactAdd", detectFilingIndicatorTupleInstance);
		dts.removePropertyChangeListener("FactDel", detectFilingIndicatorTupleInstance);
    dts.removePropertyChangeListener("FactAttributeModified", detectFilingIndicatorTupleInstance);
    dts.removePropertyChangeListener("ResourceModified", detectTables);
    dts.removePropertyChangeListener("STATUS_CHANGED", processTuplesAtEnd);
    dts.removePropertyChangeListener("InstanceAdd", detectNewInstance);
    for (FilingIndicatorsInfo info : filingIndicatorsInfoByCode.values()) {
      info.setFact(null);
      info.getTables().clear();
      info.setCode(null);
    }
    filingIndicatorTupleList.clear();
    modelSpaces.clear();
    instance = null;
    dts = null;
	}

	@Override
	public boolean isLicensed() {
		return bIsLicensed ;
	}

	public boolean isEBATaxonomy() {
		return bFilingIndicatorsTupleFound;
	}
	
	/**
	 * Returns the live map, so changes by callers affect isTableSelected and processItem.
	 */
	public Map<String, FilingIndicatorsInfo> getFilingIndicatorsInfo() {
		return filingIndicatorsInfoByCode;
	}
	
	public XBRLInstance setInstance(XBRLInstance instance) {
		XBRLInstance prevInstance = this.instance;
		this.instance = instance;
		return prevInstance;
	}
	
	public XBRLInstance getInstance() {
		return this.instance;
	}

	/**
	 * When no tuple has been seen, one is created under the current instance's root, which
	 * requires getInstance to be non-null. The result of make is not kept, so get(0) succeeds only
	 * if the new tuple reaches filingIndicatorTupleList through the FactAdd listener.
	 */
	public XBRLFactTuple getFilingIndicatorsTuple() {
		if (filingIndicatorTupleList.isEmpty()) {
			XBRLTuple td = (XBRLTuple) dts.getConcept(filingIndicatorsTuple);
			XBRLFactTuple.make(getInstance().getInstanceRootNode(), td, true);
		}
		return filingIndicatorTupleList.get(0);
	}

	/**
	 * The first entry whose tables contain the table decides; a table that belongs to no code
	 * counts as not selected.
	 */
	public boolean isTableSelected(XBRLTable table) {
		for (FilingIndicatorsInfo info : filingIndicatorsInfoByCode.values()) {
			if (info.getTables().contains(table)) {
				return info.getMode() == FilingSerializationMode.INCLUDE
						|| info.getMode() == FilingSerializationMode.INCLUDEFORCE;
			}
		}
		return false;
	}

  /**
   * Static, so it is computed once when the class loads and shared by every processor instance.
   */
  static private boolean bIsLicensed = false;
  static {
    try {
      bIsLicensed = Platform.getVerifier().verifyFeature(PROCESSORNAME, Messages.getString("EBAProcessor.NoLicense"));
    } catch (LicenseVerificationException e) {
      bIsLicensed = false;
      // in API EBA will only work if license is found
    }
  }

  @Override
  public XBRLValidationReport compileResources() {
    for (XBRLItem item : GeneralIterable.<XBRLItem>asIterator(dts.getItemDeclarations())) {
      checkNewItem(item);
    }
    return null;
  }

  /**
   * Maps a model item's QName to its domain members, ordered by DecoratedQName's natural ordering
   * in a TreeSet; filled only by compileResources.
   */
  private Map<QName, Collection<DecoratedQName>> modelSpaces = new HashMap<>();
  
  /**
   * Reads the hierarchy role URI and the domain root QName from the item's model attributes, takes
   * the first role type with that URI and adds the targets of the root's domain-member arcs in
   * that role's definition linkbase. Only direct children of the root are added. If no role type
   * matches, the item keeps an empty collection.
   */
  private void checkNewItem(XBRLItem item) {
    QName qName = item.getQName();
    if (isValueSpace(qName)) {
      // we capture item if it is a model-specific item
      Collection<DecoratedQName> domainValues = modelSpaces.get(qName);
      if (domainValues == null) {
        domainValues = new TreeSet<>();
        modelSpaces.put(qName, domainValues);
      }
      XMLElementDefinition xeModelDef = dts.getConcept(qName);
      String sHierarchyRT = xeModelDef.getAttributeValue(modelHierarchy);
      QName qModelRoot = xeModelDef.getAttributeQNameValue(modelDomain);
      XMLElementDefinition xeRootElement = dts.getConcept(qModelRoot);
      List<XBRLRoleType> roleTypes = dts.getRoleType(sHierarchyRT);
      if (!roleTypes.isEmpty()) {
        XBRLRoleType type = roleTypes.get(0);
        // The domain-member arcrole code comes from the XBRLDimensions processor, which must
        // therefore be registered on the container.
        XDTProcessor xdtProcess = (XDTProcessor) dts.getProcessor("XBRLDimensions");
        DTSBase definitionLinkbase = dts.getBase(DefinitionLinkbase.lbType, type);
        Iterator<XBRLRelationship> relsToItems = xeRootElement.getFromRelationships(xdtProcess.getArcroleTypeDomainMember(), definitionLinkbase);
        for (XBRLRelationship rel : GeneralIterable.asIterator(relsToItems)) {
          XMLFragment to = rel.getTo();
          if (to instanceof XMLElementDefinition) {
            XMLElementDefinition xe = (XMLElementDefinition) to;
            String sLabel = LabelsProviderInstance.getLabelsProvider().getLabel((XMLElementDefinition) to);
            domainValues.add(new DecoratedQName(sLabel, xe.getQName()));
          }
        }
      }
    }
  }

  @Override
  public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
  }

  @Override
  public boolean isValueSpace(QName valueSpaceName) {
    XMLElementDefinition conceptDecl = dts.getConcept(valueSpaceName);
    if (conceptDecl != null) {
      return (conceptDecl.getAttribute(modelDomain) != null) &&  (conceptDecl.getAttribute(modelHierarchy) != null);
    }
    return false;
  }

  @Override
  public Iterator<DecorableValue<?>> getValueSpace(QName valueSpaceName) {
    final Collection<DecoratedQName> col = modelSpaces.get(valueSpaceName);
    if (col != null) {
      return new Iterator<DecorableValue<?>>() {
        Iterator<DecoratedQName> internalIter = col.iterator();
        @Override
        public boolean hasNext() {
          return internalIter.hasNext();
        }
        @Override
        public DecorableValue<QName> next() {
          return internalIter.next();
        }
        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return EmptyIterator.newInstance();
  }

  @Override
  public String getStringValueFromQNameValue(QName valueSpaceName, QName value) {
    for (DecorableValue<?> qnv : GeneralIterable.asIterator(getValueSpace(valueSpaceName))) {
      if (value.equals(qnv.getValue())) return qnv.getText();
    }
    return XMLTools.jClarkNoPrefix(value);
  }
 
}
