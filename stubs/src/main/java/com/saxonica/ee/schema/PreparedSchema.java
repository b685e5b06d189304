/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.PreparedSchema, written from the project's callers
 * and the Saxon-HE 9.6 type interfaces. The schema components come from Xerces-J (XSModel); this class
 * wraps them and keeps them by fingerprint in the configuration's NamePool.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xerces.impl.xs.SubstitutionGroupHandler;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.impl.xs.XSElementDeclHelper;
import org.apache.xerces.impl.xs.models.CMBuilder;
import org.apache.xerces.impl.xs.models.CMNodeFactory;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

import com.saxonica.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * The set of schema components known to a configuration (its "super schema"). Components are wrapped
 * once (by identity of the Xerces object) and registered by fingerprint.
 */
public class PreparedSchema {

	/** Namespace used for the generated names of anonymous types. */
	public static final String ANONYMOUS_TYPE_NS = "http://ns.saxonica.com/anonymous-type";
	/** The XML Schema namespace. */
	public static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	protected final EnterpriseConfiguration config;

	private final Map<Object, Object> wrappers = new IdentityHashMap<Object, Object>();
	private volatile Map<Integer, SchemaType> types = new ConcurrentHashMap<Integer, SchemaType>();
	private volatile Map<Integer, ElementDecl> elements = new ConcurrentHashMap<Integer, ElementDecl>();
	private volatile Map<Integer, AttributeDecl> attributes = new ConcurrentHashMap<Integer, AttributeDecl>();
	private final Set<String> targetNamespaces = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final List<SchemaType> addedTypes = new ArrayList<SchemaType>();
	private XSModel model;
	private SubstitutionGroupHandler substitutionGroupHandler;
	private CMBuilder cmBuilder;
	private int anonymousCount = 0;

	public PreparedSchema(EnterpriseConfiguration config) {
		this.config = config;
	}

	public EnterpriseConfiguration getConfiguration() {
		return config;
	}

	NamePool getNamePool() {
		return config.getNamePool();
	}

	/**
	 * Takes in a newly compiled Xerces model: every global component (and every anonymous type reached
	 * from it) is wrapped and registered.
	 */
	public synchronized void setModel(final XSModel newModel) {
		this.model = newModel;
		final Map<String, XSElementDecl> globals = new HashMap<String, XSElementDecl>();
		final List<XSElementDecl> affiliated = new ArrayList<XSElementDecl>();
		XSNamedMap els = newModel.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < els.getLength(); i++) {
			XSElementDeclaration d = (XSElementDeclaration) els.item(i);
			globals.put(key(d.getNamespace(), d.getName()), (XSElementDecl) d);
			if (d.getSubstitutionGroupAffiliation() != null) {
				affiliated.add((XSElementDecl) d);
			}
		}
		substitutionGroupHandler = new SubstitutionGroupHandler(new XSElementDeclHelper() {
			@Override
			public XSElementDecl getGlobalElementDecl(QName element) {
				return globals.get(key(element.uri, element.localpart));
			}
		});
		substitutionGroupHandler.addSubstitutionGroup(affiliated.toArray(new XSElementDecl[affiliated.size()]));
		cmBuilder = new CMBuilder(new CMNodeFactory());
		reindex();
	}

	static String key(String ns, String local) {
		return "{" + (ns == null ? "" : ns) + "}" + local;
	}

	/** Re-registers every component by its fingerprint in the configuration's current NamePool. */
	public synchronized void reindex() {
		Map<Integer, SchemaType> types = new ConcurrentHashMap<Integer, SchemaType>();
		Map<Integer, ElementDecl> elements = new ConcurrentHashMap<Integer, ElementDecl>();
		Map<Integer, AttributeDecl> attributes = new ConcurrentHashMap<Integer, AttributeDecl>();
		if (model != null) {
			XSNamedMap els = model.getComponents(XSConstants.ELEMENT_DECLARATION);
			for (int i = 0; i < els.getLength(); i++) {
				ElementDecl ed = wrapElement((XSElementDeclaration) els.item(i));
				elements.put(ed.getFingerprint(), ed);
				targetNamespaces.add(ed.getTargetNamespace());
				visitType(((XSElementDeclaration) els.item(i)).getTypeDefinition(), types, new HashSet<Object>());
			}
			XSNamedMap ats = model.getComponents(XSConstants.ATTRIBUTE_DECLARATION);
			for (int i = 0; i < ats.getLength(); i++) {
				XSAttributeDeclaration xa = (XSAttributeDeclaration) ats.item(i);
				if (XS_NAMESPACE.equals(xa.getNamespace()) || "http://www.w3.org/2001/XMLSchema-instance".equals(xa.getNamespace())) {
					continue;
				}
				AttributeDecl ad = wrapAttribute(xa);
				attributes.put(ad.getFingerprint(), ad);
				visitType(xa.getTypeDefinition(), types, new HashSet<Object>());
				targetNamespaces.add(ad.getTargetNamespace());
			}
			XSNamedMap tys = model.getComponents(XSConstants.TYPE_DEFINITION);
			for (int i = 0; i < tys.getLength(); i++) {
				visitType((XSTypeDefinition) tys.item(i), types, new HashSet<Object>());
			}
			for (int i = 0; i < model.getNamespaces().getLength(); i++) {
				String ns = model.getNamespaces().item(i);
				if (!XS_NAMESPACE.equals(ns) && !"http://www.w3.org/2001/XMLSchema-instance".equals(ns)) {
					targetNamespaces.add(ns == null ? "" : ns);
				}
			}
		}
		for (SchemaType st : addedTypes) {
			types.put(st.getFingerprint(), st);
		}
		this.types = types;
		this.elements = elements;
		this.attributes = attributes;
	}

	private void visitType(XSTypeDefinition t, Map<Integer, SchemaType> types, Set<Object> seen) {
		if (t == null || !seen.add(t)) {
			return;
		}
		SchemaType st = wrapType(t);
		if (st instanceof UserDefinedType) {
			if (types.put(st.getFingerprint(), st) == st) {
				return;
			}
			if (st.isAnonymousType()) {
				targetNamespaces.add(ANONYMOUS_TYPE_NS);
			}
		} else {
			return;
		}
		visitType(t.getBaseType(), types, seen);
		if (t instanceof XSComplexTypeDefinition) {
			XSComplexTypeDefinition ct = (XSComplexTypeDefinition) t;
			visitType(ct.getSimpleType(), types, seen);
			XSObjectList uses = ct.getAttributeUses();
			for (int i = 0; i < uses.getLength(); i++) {
				XSAttributeDeclaration ad = ((org.apache.xerces.xs.XSAttributeUse) uses.item(i)).getAttrDeclaration();
				// as in Saxon-EE, local declarations have their names in the NamePool once compiled
				getNamePool().allocate("", ad.getNamespace() == null ? "" : ad.getNamespace(), ad.getName());
				visitType(ad.getTypeDefinition(), types, seen);
			}
			visitParticle(ct.getParticle(), types, seen);
		} else if (t instanceof XSSimpleTypeDefinition) {
			XSSimpleTypeDefinition s = (XSSimpleTypeDefinition) t;
			visitType(s.getItemType(), types, seen);
			XSObjectList mt = s.getMemberTypes();
			for (int i = 0; i < mt.getLength(); i++) {
				visitType((XSTypeDefinition) mt.item(i), types, seen);
			}
		}
	}

	private void visitParticle(XSParticle p, Map<Integer, SchemaType> types, Set<Object> seen) {
		if (p == null) {
			return;
		}
		XSTerm term = p.getTerm();
		if (term instanceof XSModelGroup) {
			XSObjectList ps = ((XSModelGroup) term).getParticles();
			for (int i = 0; i < ps.getLength(); i++) {
				visitParticle((XSParticle) ps.item(i), types, seen);
			}
		} else if (term instanceof XSElementDeclaration) {
			visitType(((XSElementDeclaration) term).getTypeDefinition(), types, seen);
		}
	}

	// ---------------------------------------------------------------- wrapping

	/** Maps a Xerces type to a Saxon type: the HE built-in type for XML Schema's own types, a wrapper otherwise. */
	public synchronized SchemaType wrapType(XSTypeDefinition t) {
		if (t == null) {
			return null;
		}
		if (XS_NAMESPACE.equals(t.getNamespace()) && !t.getAnonymous()) {
			if ("anyType".equals(t.getName())) {
				return AnyType.getInstance();
			}
			if ("anySimpleType".equals(t.getName())) {
				return AnySimpleType.getInstance();
			}
			int fp = StandardNames.getFingerprint(XS_NAMESPACE, t.getName());
			SchemaType st = fp < 0 ? null : BuiltInType.getSchemaType(fp);
			if (st != null) {
				return st;
			}
		}
		Object w = wrappers.get(t);
		if (w == null) {
			String name;
			String ns;
			if (t.getAnonymous() || t.getName() == null) {
				name = "_anon_" + (++anonymousCount);
				ns = ANONYMOUS_TYPE_NS;
			} else {
				name = t.getName();
				ns = t.getNamespace() == null ? "" : t.getNamespace();
			}
			if (t instanceof XSComplexTypeDefinition) {
				w = new UserComplexType(this, (XSComplexTypeDefinition) t, ns, name);
			} else {
				XSSimpleTypeDefinition s = (XSSimpleTypeDefinition) t;
				switch (s.getVariety()) {
				case XSSimpleTypeDefinition.VARIETY_LIST:
					w = new UserListType(this, s, ns, name);
					break;
				case XSSimpleTypeDefinition.VARIETY_UNION:
					w = new UserUnionType(this, s, ns, name);
					break;
				default:
					w = new UserAtomicType(this, s, ns, name);
				}
			}
			wrappers.put(t, w);
		}
		return (SchemaType) w;
	}

	public synchronized SimpleType wrapSimpleType(XSSimpleTypeDefinition t) {
		SchemaType st = wrapType(t);
		return st instanceof SimpleType ? (SimpleType) st : BuiltInAtomicType.ANY_ATOMIC;
	}

	public synchronized ElementDecl wrapElement(XSElementDeclaration d) {
		if (d == null) {
			return null;
		}
		Object w = wrappers.get(d);
		if (w == null) {
			w = new ElementDecl(this, d);
			wrappers.put(d, w);
		}
		return (ElementDecl) w;
	}

	public synchronized AttributeDecl wrapAttribute(XSAttributeDeclaration d) {
		if (d == null) {
			return null;
		}
		Object w = wrappers.get(d);
		if (w == null) {
			w = new AttributeDecl(this, d);
			wrappers.put(d, w);
		}
		return (AttributeDecl) w;
	}

	public synchronized AttributeUse wrapAttributeUse(org.apache.xerces.xs.XSAttributeUse u) {
		Object w = wrappers.get(u);
		if (w == null) {
			w = new AttributeUse(this, u);
			wrappers.put(u, w);
		}
		return (AttributeUse) w;
	}

	public synchronized Particle wrapParticle(XSParticle p) {
		if (p == null) {
			return null;
		}
		Object w = wrappers.get(p);
		if (w == null) {
			XSTerm term = p.getTerm();
			if (term instanceof XSElementDeclaration) {
				w = new ElementParticle(this, p);
			} else if (term instanceof XSWildcard) {
				w = new ElementWildcard(this, p);
			} else {
				w = new ModelGroupParticle(this, p);
			}
			wrappers.put(p, w);
		}
		return (Particle) w;
	}

	public synchronized ModelGroup wrapModelGroup(XSModelGroup g) {
		Object w = wrappers.get(g);
		if (w == null) {
			switch (g.getCompositor()) {
			case XSModelGroup.COMPOSITOR_ALL:
				w = new AllModelGroup(this, g);
				break;
			case XSModelGroup.COMPOSITOR_CHOICE:
				w = new ChoiceModelGroup(this, g);
				break;
			default:
				w = new SequenceModelGroup(this, g);
			}
			wrappers.put(g, w);
		}
		return (ModelGroup) w;
	}

	public synchronized Wildcard wrapWildcard(XSWildcard wc) {
		Object w = wrappers.get(wc);
		if (w == null) {
			w = new Wildcard(wc);
			wrappers.put(wc, w);
		}
		return (Wildcard) w;
	}

	// ---------------------------------------------------------------- lookups used by the project

	public Set<String> getTargetNamespaces() {
		synchronized (targetNamespaces) {
			return new LinkedHashSet<String>(targetNamespaces);
		}
	}

	public ElementDecl getElementDecl(int fp) {
		return elements.get(fp & NamePool.FP_MASK);
	}

	public AttributeDecl getAttributeDecl(int fp) {
		return attributes.get(fp & NamePool.FP_MASK);
	}

	public SchemaType getType(int fp) {
		return types.get(fp & NamePool.FP_MASK);
	}

	/** Registers a named type compiled elsewhere (a type annotation copied in from another configuration). */
	public synchronized void addType(SchemaType type) {
		if (type != null) {
			addedTypes.add(type);
			types.put(type.getFingerprint(), type);
		}
	}

	/** Makes sure a type used as an annotation can be found again by its fingerprint. */
	public void registerType(SchemaType type) {
		if (type instanceof UserDefinedType && !types.containsKey(type.getFingerprint())) {
			synchronized (this) {
				if (!types.containsKey(type.getFingerprint())) {
					addedTypes.add(type);
					types.put(type.getFingerprint(), type);
				}
			}
		}
	}

	/** Registers an anonymous type compiled elsewhere. */
	public synchronized void addAnonymousType(SchemaType type) {
		addType(type);
	}

	public Collection<SchemaType> getTypes() {
		return types.values();
	}

	public XSModel getXSModel() {
		return model;
	}

	public SubstitutionGroupHandler getSubstitutionGroupHandler() {
		return substitutionGroupHandler;
	}

	public CMBuilder getCMBuilder() {
		return cmBuilder;
	}

	/** The elements whose substitution group is headed (directly or not) by this declaration. */
	Set<ElementDecl> substitutionMembers(XSElementDeclaration head) {
		Set<ElementDecl> r = new LinkedHashSet<ElementDecl>();
		if (model != null) {
			XSObjectList l = model.getSubstitutionGroup(head);
			if (l != null) {
				for (int i = 0; i < l.getLength(); i++) {
					r.add(wrapElement((XSElementDeclaration) l.item(i)));
				}
			}
		}
		return r;
	}
}
