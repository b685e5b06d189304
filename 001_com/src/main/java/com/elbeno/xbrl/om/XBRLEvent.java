/*
 * Defines the string keys that senders and listeners of PropertyChangeEvents share. The keys cover
 * DTS, instance, taxonomy and inline XBRL changes. Two static predicates recognize fact unit
 * changes and fact context changes from the payload shape alone, not from the event's property
 * name. Both expect the fact as the old value and an [old, new] pair as the new value.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.beans.PropertyChangeEvent;

/**
 * This exists so everyone can agree on key constants that will bind the caller to the receiver.
 */
public abstract class XBRLEvent {
	// ---
	// Events occurred about DTS
	public static final String DTS_CREATED = "DtsCreated";
	public static final String DTS_SCHEMA_ADDED = "DtsSchemaAdded";
	public static final String DTS_LINKBASE_ADDED = "DtsLinkbaseAdded";
	public static final String PROCESSOR_INTERRUPTED = "PROCESSOR_INTERRUPTED";
	public static final String STATUS_CHANGED = "STATUS_CHANGED";

	// ---
	// Events occurred about XBRL Instance
	public static final String FACT_START = "FactStart";
	public static final String FACT_END = "FactEnd";
	public static final String FACT_ADD = "FactAdd";
	public static final String FACT_DEL = "FactDel";
	public static final String FACT_MODIFIED = "FactModified";
	public static final String FACT_ATTR_MODIFIED = "FactAttributeModified";

	// ---
	// Events occurred about XBRL Taxonomy
	public static final String CONCEPT_START = "ConceptStart";
	public static final String CONCEPT_END = "ConceptEnd";
	public static final String CONCEPT_ADD = "ConceptAdd";
	public static final String CONCEPT_DEL = "ConceptDel";
	public static final String CONCEPT_MODIFIED = "ConceptModified";
	public static final String RESOURCE_START = "ResourceStart";
	public static final String RESOURCE_END = "ResourceEnd";
	public static final String RESOURCE_ADD = "ResourceAdd";
	public static final String RESOURCE_DEL = "ResourceDel";
	public static final String RESOURCE_MODIFIED = "ResourceModified";
	public static final String RELATIONSHIP_START = "RelationshipStart";
	public static final String RELATIONSHIP_END = "RelationshipEnd";
	public static final String RELATIONSHIP_ADD = "RelationshipAdd";
	public static final String RELATIONSHIP_DEL = "RelationshipDel";
	public static final String RELATIONSHIP_MODIFIED = "RelationshipModified";
	public static final String ROLETYPE_ADD = "RoletypeAdd";
	public static final String ROLETYPE_DEL = "RoletypeDel";
	public static final String ROLETYPE_MODIFIED = "RoletypeModified";
	public static final String ARCROLETYPE_ADD = "ArcroletypeAdd";
	public static final String ARCROLETYPE_DEL = "ArcroletypeDel";
	public static final String ARCROLETYPE_MODIFIED = "ArcroletypeModified";

	public static final String IXBRL_START = "IxbrlStart";
	public static final String IXBRL_END = "IxbrlEnd";

	public static final String UNDER_EVALUATION_INSTANCE = "UnderEvaluationInstance";
	public static final String ROLETYPE_VALIDATE_ROLEREF = "RoletypeValidateRoleRef";
	public static final String ARCROLETYPE_VALIDATE_ARCROLEREF = "ArcroletypeValidateArcroleRef";
	public static final String INSTANCE_ADD = "InstanceAdd";

	// ===
	public static boolean isFactUnitEvent(PropertyChangeEvent ev) {
		// Checks only the payload, in this order: a non-null event, an XBRLFactNumeric old value,
		// and a two-element Object[] new value. It returns true if either slot holds an XBRLUnit,
		// so a change from no unit to a unit also matches. For example, [null, u] gives true and
		// [null, null] gives false.
		if (ev == null)
			return false;

		final Object oldV = ev.getOldValue();
		if (!(oldV instanceof XBRLFactNumeric))
			return false;

		final Object newV = ev.getNewValue();
		if (!(newV instanceof Object[]))
			return false;

		final Object[] ae = (Object[]) newV;
		if (ae.length != 2) // old vs new
			return false;

		return (ae[0] instanceof XBRLUnit || ae[1] instanceof XBRLUnit);
	}

	// ===
	public static boolean isFactContextEvent(PropertyChangeEvent ev) {
		// Applies the same shape test as isFactUnitEvent, but requires an XBRLFactItem old value
		// and an XBRLContext in either slot of the [old, new] pair.
		if (ev == null)
			return false;

		final Object oldV = ev.getOldValue();
		if (!(oldV instanceof XBRLFactItem))
			return false;

		final Object newV = ev.getNewValue();
		if (!(newV instanceof Object[]))
			return false;

		final Object[] ae = (Object[]) newV;
		if (ae.length != 2) // old vs new
			return false;

		return (ae[0] instanceof XBRLContext || ae[1] instanceof XBRLContext);
	}
}
