/*
 * Models an XBRL instance context as an XML fragment whose children are an entity (which may hold
 * a segment), a period and an optional scenario, each found by class through findFirstNodeOfClass.
 * Setters replace the matching child and then invalidate this node's validation state. Validation
 * runs through a NoCacheValidation delegate that picks core, dimensional (XDT) or EFM checks by
 * processor type, and each check returns a report of exceptions. Equality goes through the
 * container's per-class equals cache using compContextEquals. hashCode uses the same parts, is
 * cached once computed, and treats an empty scenario like a missing one.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMEntitySchemeError;
import com.elbeno.xbrl.adins.efm.errors.EFMIdentifierError;
import com.elbeno.xbrl.adins.efm.errors.EFMScenarioMustNotBeUsed;
import com.elbeno.xbrl.adins.efm.errors.EFMSegmentChildrenIsNotExplicitMember;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionScenarioContentErrorNamespace;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionScenarioContentErrorSubstGroup;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSegmentContentErrorNamespace;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSegmentContentErrorSubstGroup;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.errors.XDTRepeatedDimensionInInstanceError;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.elbeno.xbrl.util.EqualsCache;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.HasEqualsCache;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * XBRLContext<br/>
 * Represents a XBRL context
 */
public class XBRLContext extends XMLFragment implements Cloneable, XBRLValidation, HasEqualsCache {

    private static final long serialVersionUID = -6971654973329505567L;
	/**
	 * Node name of every context built by the four-argument constructor; also used there to look
	 * up the type annotation.
	 */
	public static final QName contextNode = new QName("http://www.xbrl.org/2003/instance", "context", "xbrli");
    public static final StructuredQName sqnContextNode = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "context");
    /**
     * Placeholder dimension key that validateXDT removes from both dimension maps before comparing
     * them, so it is never reported as a repeated dimension.
     */
    private static final QName voidDimensionName = new QName("http://www.reportingstandard.com/XDT/voidDimensionNameUsedToCheckNotClosedEmptyContexts", "NotEmptyContextContainer");
    
    /**
     * Comparison used by equals through the container's equals cache. Two contexts match when
     * their scenarios match, their periods are equal and their entities are equal. A null scenario
     * and an empty one count as the same. Two null arguments are equal.
     */
    static EqualsCache.Equals<XBRLContext> compContextEquals = new EqualsCache.Equals<XBRLContext>() {
        @Override
        public boolean equals(XBRLContext t1, XBRLContext t2) {
            if (t1 == null && t2 == null)
                return true;

            // The container comes from whichever argument is not null, and its scenario cache is
            // used below.
            DTSContainer container = (t1 == null) ? t2.getContainer() : t1.getContainer();

            XBRLScenario scn1 = (t1 == null) ? null : t1.getScenario();
            XBRLScenario scn2 = t2.getScenario();
            boolean bEmptyScenario1 = scn1 == null || scn1.isEmpty();
            boolean bEmptyScenario2 = scn2 == null || scn2.isEmpty();
            // Three cases: both scenarios non-empty are compared through the XBRLScenario cache;
            // exactly one empty gives false; both empty falls through to the period and entity
            // checks.
            if (!bEmptyScenario1 && !bEmptyScenario2) {
                if (!container.getEqualsCache(XBRLScenario.class).equals(scn1, scn2, XBRLScenario.compScenarioEquals))
                    return false;
            } else if (bEmptyScenario1) {
                if (!bEmptyScenario2)
                    return false;
            } else if (bEmptyScenario2 && !bEmptyScenario1)
                return false;
            
            // Period is compared before entity, each by its own equals.
            if (!t1.getPeriod().equals(t2.getPeriod()))
                return false;

            return t1.getEntity().equals(t2.getEntity());
        }
    };
    
    /**
     * Implementation of the validation process
     */
    private XBRLValidation validation = new NoCacheValidation() {

        @Override
        protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor processor) {
            // Picks the check from the processor's type. A processor that is none of the three
            // types yields null rather than an empty report. Every public validation method at the
            // end of the class forwards to this delegate.
            if (processor instanceof XBRLCoreProcessor) {
                return validateContext((XBRLCoreProcessor) processor);
            } else if (processor instanceof XDTProcessor) {
                return validateXDT((XDTProcessor) processor);
            } else if (processor instanceof EFMProcessor) {
                return validateEFMContext((EFMProcessor) processor);
            }
            return null;
        }

    };

    private XBRLContext(DTSContainer container) {
        super(container);
    }
    
    /**
     * Used by clone(DTSContainer) to copy this context into another container.
     */
    private XBRLContext(DTSContainer container, XBRLContext xc) {
        super(container, xc);
    }

    public XBRLContext(XMLFragment node) {
        super(node);
        replace(node);
    }

    /**
     * Builds a new xbrli:context with its schema type annotation and inserts entity, period and
     * scenario in that order. Entity and period go in through clone(), but the scenario is passed
     * to setScenario as given, and setScenario drops it when it has no elements.
     */
    public XBRLContext(DTSContainer container, XBRLEntity entity, XBRLPeriod period, XBRLScenario scenario) {
        super(container, contextNode);
        setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), contextNode));
        setEntity(entity.clone());
        setPeriod(period.clone());
        setScenario(scenario);
    }

    /**
     * Constructor con una instancia XBRL a la que añadira el contexto.
     * @param instance
     * @param entityId 
     * @param period 
     * @param scenario 
     */
    public XBRLContext(XBRLInstance instance, XBRLEntity entityId, XBRLPeriod period, XBRLScenario scenario) {
    	// After building the context, sets its parent to the instance's document root, links it
    	// into the instance root node, and then registers it with addContext. An
    	// XBRLInconsistentDTSException from registration is rethrown wrapped in a
    	// RuntimeException, so this constructor declares no checked exception.
    	this(instance.getContainer(), entityId, period, scenario);
    	
		setRawParent( instance.getDocumentRootNode() );
        instance.getInstanceRootNode().link(this);
        try {
			instance.getInstanceRootNode().addContext(this);
		} catch (XBRLInconsistentDTSException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
	 * clear
	 * 
	 * @throws Throwable
	 */
	@Override
	public void clear() throws Throwable {
		// The parent link is cleared only when a parent document exists. After clear() the
		// validation delegate is null, so the validation methods must not be called on a cleared
		// context.
		XBRLInstance oInstance = (XBRLInstance) getParentDocument();
		if (oInstance != null) {
			setRawParent(null);
		}		
		validation = null;
		super.clear();
	}
    
	@Override
	public void setId(String id) throws XBRLInconsistentDTSException {
		String idOld = getId();
		// Returns early when the id is unchanged (equal strings or both null), so super.setId is
		// not called again for the same value.
		if ((id != null && id.equals(idOld)) || (id == null && idOld == null))
			return;

		// If super.setId rejects the new id, the old id is set back and the original exception is
		// rethrown. When super left the id untouched, the restoring call hits the early return
		// above.
		try {
			super.setId(id);
		} catch (XBRLInconsistentDTSException e) {
			// restaurar el id anterior
			setId(idOld);
			throw e;
		}

	}
    
    /**
     * Copy constructor behind clone(), which keeps the same container.
     */
    protected XBRLContext(XBRLContext context) {
		super(context);
	}

    /** 
	 * clone
	 *
	 * @see java.lang.Object#clone()
	 */
	@Override
	public XBRLContext clone() {
		XBRLContext cloneNode = new XBRLContext(this);
        return cloneNode;
	}

	@Override
	public XBRLContext clone(DTSContainer container) {
        XBRLContext cloneNode = new XBRLContext(container, this);
        return cloneNode;
    }

	/**
	 * Checks the context when no DTS is needed. The following scenarios are invalid and produce an exception:<br/>
	 * No children of Scenario or Segment can be from the "http://www.xbrl.org/2003/instance" namespace<br/>
	 * No children of Scenario or Segment can be facts
	 * @param processor
	 * @return
	 */
    private XBRLValidationReport validateContext(XBRLCoreProcessor processor) {
        // Merges three checks into one report: segment descendants with code 3, scenario
        // descendants with code 4, then the period's own validate(). A period must be present,
        // because getPeriod() is dereferenced without a null check.
        XBRLValidationReport retorno = new XBRLValidationReport(getContainer());
        //validar segment
        XBRLSegment segment = getEntity().getSegment();
        if ( segment != null ) {
            retorno.merge(recurseCheckElements(segment, 3));

        }
        //validar scenario
        XBRLScenario scenario = getScenario();
        if ( scenario != null ) {
            retorno.merge(recurseCheckElements(scenario, 4));
        }
        //validad period
        retorno.merge(getPeriod().validate());
        return retorno;
    }

    /**
     * Walks every descendant depth first. typeInEntity 3 selects the segment exception classes and
     * 4 the scenario ones; any other value reports nothing but still recurses. One element can add
     * two exceptions: one for the xbrli namespace and one for being an XBRLFact.
     */
    private XBRLValidationReport recurseCheckElements(XMLFragment node, int typeInEntity) {
        XBRLValidationReport retorno = new XBRLValidationReport(getContainer());
        Iterator<XMLFragment> iter = node.getElements();
        while (iter.hasNext()) {
            XMLFragment xmlFragment = iter.next();
            boolean bIsXBRLI = "http://www.xbrl.org/2003/instance".equals(xmlFragment.getNodeName().getNamespaceURI());
            if ( bIsXBRLI ) {
                switch (typeInEntity) {
                    case 3: retorno.addException(new XBRLValidationExceptionSegmentContentErrorNamespace(this));
                        break;
                    case 4: retorno.addException(new XBRLValidationExceptionScenarioContentErrorNamespace(this));
                        break;
					}
            }
            boolean bIsSubtGroupItem = (xmlFragment instanceof XBRLFact);
            if ( bIsSubtGroupItem ) {
                switch (typeInEntity) {
                    case 3:
                        retorno.addException(new XBRLValidationExceptionSegmentContentErrorSubstGroup(this));
                        break;
                    case 4:
                        retorno.addException(new XBRLValidationExceptionScenarioContentErrorSubstGroup(this));
                                break;
                }
            }
            //recorrer los hijos para comprobar que no haya elements
            XBRLValidationReport report = recurseCheckElements(xmlFragment, typeInEntity);
            retorno.merge(report);
        }
        return retorno;
    }
    
    /**
     * Realiza las validaciones EFM del contexto:<br/>
     * EFMEntitySchemeError, debe ser http://www.sec.gov/CIK
     * EFMIdentifierError Valor debe ser numérico de 10 digitos
     * EFMScenarioMustNotBeUsed
     * EFMSegmentChildrenIsNotExplicitMember
     *
     * @param processor El procesador
     * @return
     */
	private XBRLValidationReport validateEFMContext(EFMProcessor processor) {
		// The report is bound to the processor's container, unlike the other checks, which use
		// this context's container.
		XBRLValidationReport retorno = new XBRLValidationReport(
				processor.getContainer());

		// Comprobar esquema
		if (!"http://www.sec.gov/CIK".equals(this.getEntity().getScheme()))
			retorno.addException(new EFMEntitySchemeError(this));

		// The identifier must be exactly 10 characters, all digits. "0001234567" passes, "12345"
		// fails on length and "000123456X" fails in the digit scan. The break limits this to one
		// EFMIdentifierError per context.
		String sId = this.getEntity().getIdentifier();
		if (sId.length() != 10) {
			retorno.addException(new EFMIdentifierError(sId));
		} else {
			for (int i = 0; i < sId.length(); i++) {
				if (!Character.isDigit(sId.codePointAt(i))) {
					retorno.addException(new EFMIdentifierError(sId));
					break;
				}
			}
		}

		// Any scenario with at least one element is reported; a null or empty scenario passes.
		XBRLScenario scenario = this.getScenario();
		if ((scenario != null) && (scenario.getNumberOfElements() > 0))
			retorno.addException(new EFMScenarioMustNotBeUsed(this));

		// Every segment child must have exactly the explicit-member QName. Only the first child
		// that fails is reported, with position getSiblingPosition() + 1, because of the break.
		XBRLSegment segment = this.getEntity().getSegment();
		if (segment != null) {
			for (Iterator<XMLFragment> i = GeneralIterable.asIterator(segment.getElements()).iterator(); i
					.hasNext();) {
				XMLFragment node = i.next();
				if (!XDTProcessor.explicitMemberContainerQName.equals(node
						.getNodeName())) {
					retorno.addException(new EFMSegmentChildrenIsNotExplicitMember(
							this, node.getSiblingPosition() + 1, node.getNodeName()));
					break;
				}
			}
		}

		return retorno;
	}
	
    /**
     * Realiza la validación dimensional del contexto: obtiene las dimensiones del escenario y del segmento
     * y comprueba que ninguna dimensión aparezca en ambos.
     *
     * @param processor Procesador XDT
     * 
     */
    private XBRLValidationReport validateXDT(XDTProcessor processor) {
    	// Gets the dimension maps of the scenario and the segment from the processor, then reports
    	// each dimension that appears in both.
    	XBRLValidationReport oReport = new XBRLValidationReport(this.getContainer());
    	
    	// Message prefix holding the context id, shared by every exception added below. Section
    	// labels are appended to it as failures occur.
    	StringBuilder context = new StringBuilder();
		context.append(Messages
				.getString("XDTProcessor.ValidatingContextWithId")
				+ " '" + getId() + "'");
		
    	XBRLScenario scenario = getScenario();
    	XBRLEntity entity = getEntity();
		XBRLSegment segment = entity.getSegment();
		//Dimensiones del escenario
		Map mDimsScenario = null;
		try {
			mDimsScenario = processor.getDimData(scenario, true);
		} catch (XDTRuntimeException e) {
            // The scenario label stays in the builder, so a later segment failure message also
            // carries it before the segment label.
            context.append("\n" + Messages.getString("XDTProcessor.ValidatingScenario") + ":");
			XDTValidationException exception = new XDTValidationException(e.getQNameError(), context.toString() + "\n" + e.getLocalizedMessage());
			oReport.addException( exception );			
		}
		//Dimensiones del segmento
		Map mDimsSegment = null;
		try {
			mDimsSegment = processor.getDimData(segment, true);
		} catch (XDTRuntimeException e) {
			context.append("\n" + Messages.getString("XDTProcessor.ValidatingSegment") + ":");
			XDTValidationException exception = new XDTValidationException(e.getQNameError(), context.toString() + "\n" + e.getLocalizedMessage());
			oReport.addException( exception );
		}
		// The overlap check runs only when both maps were obtained. If either getDimData call
		// threw, only that failure is reported.
		if (mDimsScenario != null && mDimsSegment != null) {
			Set<QName> keysScenario = mDimsScenario.keySet();
			// Removing through keySet also removes the entry from the map it belongs to, so later
			// containsKey calls cannot match the placeholder.
			keysScenario.remove(voidDimensionName);
			Set<QName> keysSegment = mDimsSegment.keySet();
			keysSegment.remove(voidDimensionName);
			// Iterates the smaller key set and probes the other map. For example, 1 scenario
			// dimension against 5 segment dimensions costs one lookup. On ties the segment side is
			// iterated, and each shared dimension is reported once either way.
			if (keysScenario.size() < keysSegment.size()) {
				//Buscar las del escenario en el segmento
				for (Iterator iterator = keysScenario.iterator(); iterator.hasNext();) {
					QName dimName = (QName) iterator.next();
					if (mDimsSegment.containsKey(dimName)) {
						//Aviso
						XDTRepeatedDimensionInInstanceError exception = new XDTRepeatedDimensionInInstanceError(getId(), dimName);
						XDTValidationException exceptionXDT = new XDTValidationException(exception.getQNameError(), context.toString() + "\n" + exception.getLocalizedMessage());
						oReport.addException(exceptionXDT);
					}
				}
				
			}else {
				//Buscar las del segment en el escenario
				for (Iterator iterator = keysSegment.iterator(); iterator.hasNext();) {
					QName dimName = (QName) iterator.next();
					if (mDimsScenario.containsKey(dimName)) {
						//Aviso
						XDTRepeatedDimensionInInstanceError exception = new XDTRepeatedDimensionInInstanceError(getId(), dimName);
						XDTValidationException exceptionXDT = new XDTValidationException(exception.getQNameError(), context.toString() + "\n" + exception.getLocalizedMessage());
						oReport.addException(exceptionXDT);
					}
				}
			}
		}

		return oReport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any other object, including null, is unequal. XBRLContext arguments are compared by
        // compContextEquals through the container's equals cache for this class.
        if (o instanceof XBRLContext) {
            return getContainer().getEqualsCache(XBRLContext.class).equals(this, (XBRLContext) o, compContextEquals);
        }
        return false;
    }

    @Override
    public boolean s_equal2(Object o2) {
        return this.equals(o2);
    }

    @Override
    public synchronized int hashCode() {
        // A cached value is returned as is. Otherwise the 31-multiplier scheme combines entity,
        // period and scenario: a missing entity or period adds 1, and a null or empty scenario
        // adds 0, which matches compContextEquals treating those scenarios as equal.
        if (cachedHash != null)
            return cachedHash;

        int result = 1;
        XBRLEntity entityID = getEntity();
        result = 31 * result + (entityID == null ? 1 : entityID.hashCode());

        XBRLPeriod period = getPeriod();
        result = 31 * result + (period == null ? 1 : period.hashCode());

        XBRLScenario scenario = getScenario();
        result = 31 * result + ((scenario == null || scenario.isEmpty()) ? 0 : scenario.hashCode());

        cachedHash = result;
        bChangeHashEnabled = true;

        return result;
    }

    public XBRLPeriod getPeriod() {
        // The class list given to findFirstNodeOfClass names the entity and then the period;
        // getEntity and getScenario follow the same pattern with one and three classes.
        LinkedList<Class<? extends XMLFragment>> linkedList = new LinkedList<Class<? extends XMLFragment>> ();
        linkedList.add(XBRLEntity.class);
        linkedList.add(XBRLPeriod.class);
        return (XBRLPeriod) findFirstNodeOfClass(linkedList);
    }

    public void setPeriod(XBRLPeriod period) {
        // Replaces the current period child, which may be null, and then invalidates this node so
        // the next validate recomputes.
        replaceChild(getPeriod(), period);
        invalidate(XBRLValidation.Direction.THIS);
    }

    public XBRLEntity getEntity() {
        LinkedList<Class<? extends XMLFragment>> list = new LinkedList<Class<? extends XMLFragment>> ();
        list.add(XBRLEntity.class);
        return (XBRLEntity) findFirstNodeOfClass(list);
    }

    public void setEntity(XBRLEntity entity) {
        replaceChild(getEntity(), entity);
        invalidate(XBRLValidation.Direction.THIS);
    }

    public XBRLScenario getScenario() {
        LinkedList<Class<? extends XMLFragment>> list = new LinkedList<Class<? extends XMLFragment>> ();
        list.add(XBRLEntity.class);
        list.add(XBRLPeriod.class);
        list.add(XBRLScenario.class);
        return (XBRLScenario) findFirstNodeOfClass(list);
    }

    /**
     * A newly made scenario is not attached to this context. Callers must pass it to setScenario
     * after filling it, since setScenario discards a scenario with no elements.
     */
    public XBRLScenario getOrCreateScenario() {
        XBRLScenario scn = getScenario();
        if (scn == null)
            scn = XBRLScenario.make(getContainer());
        return scn;
    }
    
    public void setScenario(XBRLScenario scenario) {
    	//si es vacio no lo agrega, así se puede ver si tiene o no
    	if (scenario != null && scenario.getNumberOfElements() > 0)
    		replaceChild(getScenario(), scenario);
    	else
    		replaceChild(getScenario(), null);
        // Runs whether the scenario was stored or removed.
        invalidate(XBRLValidation.Direction.THIS);
    }

    /**
     * Same as the four-argument instance constructor, so the returned context is already attached
     * to and registered with the instance.
     */
    public static XBRLContext make(XBRLInstance instance, XBRLEntity entityId, XBRLPeriod period, XBRLScenario scenario) {
        return new XBRLContext(instance, entityId, period, scenario);
    }

    /**
     * Returns this context unchanged.
     */
    @Override
    public XBRLContext generateNode() throws XBRLSerializationException {
        //doesn't do anything now
    	return this;
    }

    /**
     * @see com.elbeno.xbrl.om.InterfaceXMLFragment#getFriendlyName()
     */
    @Override
	public String getFriendlyName() {
		// Formats the XBRLContext.1 message pattern with the parent's friendly name and the id. It
		// falls back to the XBRLContext.0 message when there is no parent and to the NoId message
		// when there is no id.
		String sPadre;
		if( this.getParentXBRL() != null) {
			sPadre = this.getParentXBRL().getFriendlyName();
		} else {
			sPadre = Messages.getString("XBRLContext.0");
		}
		
		String sId;
		if( this.getId() != null ) {
			sId = this.getId();
		} else {
			sId = Messages.getString("NoId");
		}
		
		return String.format( Messages.getString("XBRLContext.1"), sPadre, sId );
	}
    
    /**
     * @see com.elbeno.xbrl.om.InterfaceXMLFragment#getFriendlyName(byte)
     */
    @Override
    public String getFriendlyName(int truncate, LabelsProvider provider) {
    	// When bit 0x100 of truncate is set, builds a multi-line description: the period (rendered
    	// with 3), then each dimension with its member, then two groups of non-dimensional
    	// content. Any other truncate value goes to the superclass.
    	if( ( truncate & 0x100 ) == 256 ) {
    		StringBuilder sb = new StringBuilder();
    		
    		sb.append( this.getPeriod().getFriendlyName(3, provider)+"\n" );
    		// The FContext built over this context supplies the dimension names, each dimension's
    		// container and the non-dimensional content listed below.
    		FContext context = new FContext(null, this);
    		
    		if( context.getDimensions().size() > 0) {
    			sb.append(Messages.getString("XBRLContext.8")); //Dimensiones
    			sb.append(":\n");
    			for (QName qdim : context.getDimensions()) {
    				
    				sb.append(" ");
    				//Concepto dimensión
    				sb.append(((XMLFragment) this.getContainer().getConcept(qdim)).getFriendlyName(16, provider ));
    				sb.append(": ");
    				
    				//Valor de la dimensión
    				XMLFragment container = context.getDimension(qdim);
    				if( FContext.isExplicitDimensionContainer(container)) {
    					QName qmember = container.getQNameValue();
    					sb.append(((XMLFragment) this.getContainer().getConcept(qmember)).getFriendlyName(16, provider ));
    				} else if( FContext.isTypedDimensionContainer(container)) {
    					// A typed member is shown by the toString of the container's first child
    					// element, so that container must have at least one element.
    					XMLFragment member = container.getElements().next();
    					sb.append(member.toString());
    				}
    				sb.append("\n");
    			}
    		}
    		if( context.getNonDimensionalInformation(4).size() > 0) {
    			sb.append(Messages.getString("XBRLContext.9")); //Valores no dimensionalizados
    			sb.append(":");
    			for( XMLFragment nonDim :  context.getNonDimensionalInformation(4)) {
    				sb.append( nonDim.toString());
    				sb.append("\n");
    			}
    		}
    		if( context.getNonDimensionalInformation(3).size() > 0) {
    			sb.append(Messages.getString("XBRLContext.10")); //Valores no dimensionalizados
    			sb.append(":");
    			for( XMLFragment nonDim :  context.getNonDimensionalInformation(3)) {
    				sb.append( nonDim.toString());
    				sb.append("\n");
    			}
    		}
    		
    		return sb.toString();
    	} else
    		return super.getFriendlyName(truncate, provider);
    }
    
	/**
	 * Formats the XBRLContext.2 pattern with the id, or with the NoId message when the id is null.
	 */
	public String getFriendlyNameOnlyId() {
		String sId = Messages.getString("NoId");
		if( this.getId() != null) {
			sId = this.getId();
		}
		
		return String.format( Messages.getString("XBRLContext.2"), sId);
	}

    //<editor-fold defaultstate="collapsed" desc="Manejo de la validación">
    @Override
    public XBRLValidationReport getValidationReport() {
        // Each method in this region forwards to the validation delegate.
        return validation.getValidationReport();
    }

    @Override
    public XBRLValidationReport validate(XBRLPlugInProcessor container) {
        return validation.validate(container);
    }

    @Override
    public void invalidate() {
        validation.invalidate();
    }

    @Override
    public boolean invalidate(XBRLValidation.Direction direction) {
        return validation.invalidate(direction);
    }

    @Override
    public boolean isOnValidation() {
        return validation.isOnValidation();
    }
    //</editor-fold>
    
}
