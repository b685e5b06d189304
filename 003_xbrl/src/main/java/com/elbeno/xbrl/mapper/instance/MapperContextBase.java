/*
 * Represents a mapper context as an XML fragment whose children are an entity, a MapperPeriod3
 * period and an optional scenario, kept in that order by the link and position helpers. A context
 * is built empty for a mapper, copied from another context, or filled from an existing
 * XBRLContext. Equality and hashing cover entity, period and a non-empty scenario, never the id.
 * getXBRLContext turns this template into a concrete XBRLContext for one row of a data source:
 * keyref placeholders become typed dimension members, and a "_" scheme or identifier becomes the
 * mapper's value. fixUp re-reads the period and rearranges the segment and scenario content.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapRuntimeException;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EqualsCache;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.HasEqualsCache;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;

public abstract class MapperContextBase extends XMLFragment implements MapperContextInterface, HasEqualsCache {
	public static final QName		 contextNode	   = new QName(MapNamespaceResolver.mapperNs4, "context");

	private static final long		serialVersionUID	= 2966373646717103906L;

	/**
	 * Owning mapper, which supplies the fallback scheme and company and the key definitions. The
	 * copy constructors share it, and being transient it is not serialized.
	 */
	protected transient MapperBase	mapper;

	protected MapperContextBase(DTSContainer dts_i, MapperBase base_i) {
		super(dts_i, contextNode);
		this.mapper = base_i;
	}

	protected MapperContextBase(DTSContainer dts_i, MapperContextBase context_i) {
		super(dts_i, context_i);
		this.mapper = context_i.mapper;
	}

	protected MapperContextBase(MapperContextBase context_i) {
		super(context_i);
		this.mapper = context_i.mapper;
	}

	/**
	 * Entity and period are cloned. The scenario is cloned only when present and non-empty;
	 * otherwise null is passed, which just removes any scenario already linked.
	 */
	protected MapperContextBase(XBRLContext context_i, MapperBase mapper_i) {
		this(context_i.getContainer(), mapper_i);
		XBRLScenario s;
		XBRLScenario s1;

		setEntity(context_i.getEntity().clone());
		setPeriod(context_i.getPeriod().clone());
		s = context_i.getScenario();
		if (s != null && s.isEmpty() == false) {
			s1 = s.clone();
		}
		else {
			s1 = null;
		}
		setScenario(s1);
	}

	public abstract MapperContext clone();

	public abstract MapperContext clone(DTSContainer dts_i);
	
	/**
	 * The hash is cached after the first call and mixes entity, period and scenario with the 31
	 * multiplier. A null entity or period counts as 1, and a null or empty scenario counts as 0,
	 * so contexts that equals treats alike hash alike. For example, with all three null the hash
	 * is 31*(31*(31*1+1)+1)+0 = 31*993 = 30783.
	 */
	public int hashCode() {
		XBRLEntity entity_l;
		MapperPeriod period_l;
		XBRLScenario scenario_l;
		int hash_l = 1;

		synchronized (this) {
			if (this.cachedHash != null) {
				return this.cachedHash;
			}

			entity_l = getEntity();
			period_l = getPeriod();
			scenario_l = getScenario();
			hash_l = 31 * hash_l + (entity_l == null ? 1 : entity_l.hashCode());
			hash_l = 31 * hash_l + (period_l == null ? 1 : period_l.hashCode());
			hash_l = 31 * hash_l + (scenario_l != null && scenario_l.isEmpty() == false ? scenario_l.hashCode() : 0);
			this.cachedHash = hash_l;
			this.bChangeHashEnabled = true;
		}
		return hash_l;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (this == obj)
			return true;

		if (obj instanceof MapperContextBase == false) {
			return false;
		}

		// Comparison goes through the container's EqualsCache for this class, which is given the
		// pairwise rule below. The id is not part of that rule, so contexts with different ids but
		// the same content compare equal.
		return getContainer().getEqualsCache(MapperContextBase.class).equals(this, (MapperContextBase) obj, new EqualsCache.Equals<MapperContextBase>() {
			@Override
			public boolean equals(MapperContextBase this_i, MapperContextBase obj_i) {
				XBRLScenario t1, t2;

				t1 = this_i.getScenario();
				t2 = obj_i.getScenario();
				// Scenarios are compared when both sides have one. Otherwise a non-empty scenario on
				// one side only makes the contexts differ.
				if (t1 != null && t2 != null) {
					// When both scenarios exist, the inner rule treats an empty one as different
					// from a non-empty one and otherwise defers to XBRLScenario.equals; two empty
					// scenarios also reach that call.
					if (getContainer().getEqualsCache(XBRLScenario.class).equals(t1, t2, new EqualsCache.Equals<XBRLScenario>() {
						@Override
						public boolean equals(XBRLScenario obj1, XBRLScenario obj2) {
							if (obj1 != null && obj1.isEmpty() == false) {
								if (obj2 == null || obj2.isEmpty() == true) {
									return false;
								}
							}
							else if (obj2 != null && obj2.isEmpty() == false) {
								if (obj1 == null || obj1.isEmpty() == true) {
									return false;
								}
							}
							if (obj1 != null && obj1.equals(obj2) == false) {
								return false;
							}
							return true;
						}
					}) == false) {
						return false;
					}
				}
				else if (t1 != null && t1.isEmpty() == false || t2 != null && t2.isEmpty() == false) {
					return false;
				}

				// Both contexts are expected to carry a period and an entity at this point.
				if (this_i.getPeriod().equals(obj_i.getPeriod()) == false) {
					return false;
				}

				if (this_i.getEntity().equals(obj_i.getEntity()) == false) {
					return false;
				}

				return true;
			}
		});
	}

	@Override
	public XBRLEntity getEntity() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);

		// The single-class list is the entity slot of the entity, period, scenario order that
		// getPeriod, getScenario and the position helpers extend.
		return (XBRLEntity) findFirstNodeOfClass(l_l);
	}

	@Override
	public XBRLContext getXBRLContext(XBRLDataSource source_i, int i_i) {
		DTSContainer container_l;
		XBRLEntity entity_w;
		XBRLEntity entity_l;
		XBRLSegment segment_l;
		XBRLSegment segment_w;
		XBRLScenario scenario_l;
		XBRLScenario scenario_w;
		XBRLPeriod period_l;
		XBRLContext context_l;

		container_l = getContainer();
		entity_w = getEntity();
		segment_l = entity_w.getSegment();
		if (segment_l != null && segment_l.getDocument() != null) {
			segment_w = XBRLSegment.make(container_l);
			populateDimensionsContainer(segment_w, segment_l, source_i, i_i);
		}
		else {
			segment_w = null;
		}
		entity_l = new XBRLEntity(container_l, entity_w.getScheme(), entity_w.getIdentifier(), segment_w);
		// "_" is a placeholder filled from the mapper. For example, an identifier "_" becomes
		// mapper.getCompany(), while any other value is kept as written.
		if ("_".equals(entity_l.getScheme())) {
			entity_l.setScheme(mapper.getScheme());		
		}
		if ("_".equals(entity_l.getIdentifier())) {
			entity_l.setIdentifier(mapper.getCompany());
		}
		scenario_l = getScenario();
		if (scenario_l == null || scenario_l.getDocument() == null) {
			scenario_w = null;
		}
		else {
			scenario_w = XBRLScenario.make(container_l);
			populateDimensionsContainer(scenario_w, scenario_l, source_i, i_i);
		}
		period_l = getPeriod().getXBRLPeriod().clone();
		context_l = new XBRLContext(container_l, entity_l, period_l, scenario_w);

		return context_l;
	}

	/**
	 * Copies the source container's children in order. Keyref elements are not copied but replaced
	 * by the typed dimension members they resolve to for row i_i.
	 */
	private void populateDimensionsContainer(XBRLDimensionsContainer dc_i, XBRLDimensionsContainer dc_src_i, XBRLDataSource source_i, int i_i) {
		Iterator<XMLFragment> it_l;
		XMLFragment f_l;

		it_l = dc_src_i.getElements();
		while (it_l.hasNext() == true) {
			f_l = it_l.next();
			if (MapperKeyref.mapperKeyrefQName.equals(f_l.getNodeName()) == true) {
				processMapperKeyref(source_i, f_l, i_i, dc_i);
			}
			else {
				dc_i.addContent(f_l.clone());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void processMapperKeyref(XBRLDataSource source_i, XMLFragment f_i, int i_i, XBRLDimensionsContainer c_i) {
		String key_l;
		Map<String, String> values_l;
		QName dimQName_l;
		XMLFragment tf_l;
		XMLFragment v_l;

		// Only sources implementing MapperKeyResolverInterface can resolve keys; with any other
		// source a keyref fails with MapRuntimeException.
		if (source_i instanceof MapperKeyResolverInterface == false) {
			throw new MapRuntimeException("The driver does not support keys");
		}
		// The unqualified ref attribute names the key. The resolver returns that key's part values
		// for row i_i, mapped by part id.
		key_l = f_i.getAttributeValue("", "ref");
		values_l = ((MapperKeyResolverInterface) source_i).getNthKeyValue(key_l, i_i);
		try {
			// Each member of the mapper's key definition that has a value for its part id yields
			// one typed dimension member. Members without a value are skipped, so a row lacking
			// every part adds nothing. A configuration error while looking up the key is rethrown
			// as MapRuntimeException.
			for (MapperTypedMember mtm_w : (Iterable<MapperTypedMember>) (Iterable<?>) GeneralIterable.asIterator(getMapper().getKeyForKey(key_l).getKeyMembers())) {
				if (values_l.containsKey(mtm_w.getPartId()) == true) {
					dimQName_l = mtm_w.getDimension();
					tf_l = createTypedMemberContainer(dimQName_l, values_l.get(mtm_w.getPartId()));
					v_l = XDTProcessor.getTypedDimFragment(getContainer(), dimQName_l, tf_l);
					c_i.addContent(v_l);
				}
			}
		}
		catch (MapConfigurationFileException e) {
			throw new MapRuntimeException("The driver does not support keys", e);
		}
	}

	/**
	 * Builds the typed-member element holding value_i. The dimension concept must be an XBRLItem,
	 * and a throwaway XDTDimension yields its typed element definition. The element is named in
	 * its taxonomy's target namespace with that taxonomy's prefix, and annotated with the schema
	 * type's fingerprint.
	 */
	private XMLFragment createTypedMemberContainer(QName concept_i, String value_i) {
		XMLFragment ret_l;

		// An instance is being created, so the concept is expected to be non abstract
		XBRLItem i_l;
		i_l = (XBRLItem) getContainer().getConcept(concept_i);
		// A temporary XDT dimension is used to obtain the typed element
		XDTDimension d_l = new XDTDimension(i_l, null);
		XMLElementDefinition e_w = d_l.getTypedElement();
		
		XBRLTaxonomy x_w = e_w.getParentDocument();
		String namespace_l = x_w.getTargetNamespace();
		String prefix_l = x_w.getPrefix(namespace_l);
		QName q_l = new QName(namespace_l, e_w.getName(), prefix_l); 
		ret_l = new XMLFragment(getContainer(), q_l);
		ret_l.setTypeAnnotation(e_w.getType().getXSDType().getFingerprint());
		ret_l.setValue(value_i);
		
		return ret_l;
	}

	@Override
	public MapperPeriod getPeriod() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);
		l_l.add(MapperPeriod3.class);

		return (MapperPeriod) findFirstNodeOfClass(l_l);
	}

	/**
	 * Finds the period by element name rather than class, so setPeriod removes any period element
	 * present whatever its Java type.
	 */
	private XMLFragment getXBRLPeriod() {
		return getElement("period", MapNamespaceResolver.mapperNs4);
	}
	
	@Override
	public XBRLScenario getScenario() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);
		l_l.add(MapperPeriod3.class);
		l_l.add(XBRLScenario.class);

		return (XBRLScenario) findFirstNodeOfClass(l_l);
	}

	/**
	 * The old entity is removed first so only one stays linked. The new one is inserted at the
	 * entity slot, loses its xbrli namespace binding and is renamed into the mapper namespace.
	 */
	private void setEntity(XBRLEntity e_i) {
		XBRLEntity old;

		old = getEntity();
		if (old != null) {
			removeChild(old);
		}
		if (e_i != null) {
			link(e_i);
			e_i.removeNamespace(new NamespaceBinding("xbrli", "http://www.xbrl.org/2003/instance"));
			e_i.setNodeName(new QName(MapNamespaceResolver.mapperNs4, "entity", XMLConstants.DEFAULT_NS_PREFIX));
		}
	}

	/**
	 * Does nothing when the id is unchanged, null included. If the parent rejects the new id with
	 * XBRLInconsistentDTSException, the old id is set back before the exception is rethrown.
	 */
	public void setId(String id_i) throws XBRLInconsistentDTSException {
		String oldId = getId();

		if (id_i != null && id_i.equals(oldId) || id_i == null && oldId == null) {
			return;
		}
		try {
			super.setId(id_i);
		}
		catch (XBRLInconsistentDTSException e) {
			setId(oldId);
			throw e;
		}
	}

	@Override
	public void setPeriod(MapperPeriod period_i) {
		XMLFragment old;

		old = getXBRLPeriod();
		if (old != null) {
			removeChild(old);
		}
		if (period_i != null) {
			// period_i must be a MapperPeriod3 or null, since it is cast before linking.
			link((MapperPeriod3) period_i);
		}
	}

	@Override
	public void setScenario(XBRLScenario scenario_i) {
		XBRLScenario old;

		old = getScenario();
		if (old != null) {
			removeChild(old);
		}
		// An empty scenario is not linked, so passing one only removes the current scenario. A
		// non-empty one is renamed into the mapper namespace, as the entity is.
		if (scenario_i != null && scenario_i.isEmpty() == false) {
			link(scenario_i);
			scenario_i.removeNamespace(new NamespaceBinding("xbrli", "http://www.xbrl.org/2003/instance"));
			scenario_i.setNodeName(new QName(MapNamespaceResolver.mapperNs4, "scenario", XMLConstants.DEFAULT_NS_PREFIX));

		}
	}

	/**
	 * Wraps a plain XBRL period in a MapperPeriod3 so it can be linked like any mapper period.
	 */
	private void setPeriod(XBRLPeriod period_i) {
		setPeriod(new MapperPeriod3(period_i));
	}

	private void link(XBRLEntity e_i) {
		addChildAt(e_i, getNewEntityPosition());
	}

	private void link(MapperPeriod3 e_i) {
		addChildAt(e_i, getNewPeriod3Position());
	}

	private void link(XBRLScenario e_i) {
		addChildAt(e_i, getNewScenarioPosition());
	}

	/**
	 * The class lists grow one slot at a time, entity, then period, then scenario, giving each new
	 * child its place in that fixed order.
	 */
	private int getNewEntityPosition() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);

		return findPosition(l_l);
	}

	private int getNewPeriod3Position() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);
		l_l.add(MapperPeriod3.class);

		return findPosition(l_l);
	}

	private int getNewScenarioPosition() {
		LinkedList<Class<? extends XMLFragment>> l_l;

		l_l = new LinkedList<Class<? extends XMLFragment>>();
		l_l.add(XBRLEntity.class);
		l_l.add(MapperPeriod3.class);
		l_l.add(XBRLScenario.class);

		return findPosition(l_l);
	}

	public MapperBase getMapper() {
		return mapper;
	}

	@Override
	public void fixUp() {
		MapperPeriod period_l;
		
		period_l = getPeriod();
		if (period_l != null) {
			((MapperPeriodBase) period_l).readPeriod();
		}
		XBRLSegment t_l = getEntity().getSegment();
		if (t_l != null) t_l.arrangeContent();
		XBRLScenario s_l = getScenario();
		if (s_l != null) s_l.arrangeContent();
	}
}
