package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * This class is the controller of the domain for typed dimensions. The model is
 * a relation between dimensions and the values these dimensions can take. This
 * controller saves the domain for only one DTS container.
 * 
 * The class is also an instance explorer listener. When a member added event
 * is received, the member is added to the internal model.
 * 
 * To change the DTSContainer just use
 * {@link com.elbeno.xbrl.dts.TypedDimensionsDomainController#setDTSContainer(DTSContainer)}
 */
public class TypedDimensionsDomainController extends HashMap<Dimension<?>, LinkedHashSet<XMLFragmentMember>>
		implements InstanceExplorerListener {

	private DTSContainer dts;

	private static final Logger log = Logger
			.getLogger(TypedDimensionsDomainController.class);
	private static final long serialVersionUID = 5041770345435765281L;

	/**
	 * This hashtable saves the "calculation" of the visual name of a fragment
	 */
	private HashMap<XMLFragmentMember, String> htFragmentString = new HashMap<>();

	public TypedDimensionsDomainController(DTSContainer dts) {
		setDTSContainer(dts);
	}

	public void setDTSContainer(DTSContainer dts) {
		if (log.isDebugEnabled())
			log.debug("On setDTSContainer");
		// The check is by reference. Passing the same container keeps the model and the cached
		// names; any other container, null included, clears both.
		if (dts != this.dts) {
			if (log.isDebugEnabled())
				log
						.debug("New DTS detected, clearing old data and cached data");
			this.clear();
			htFragmentString.clear();
		}
		this.dts = dts;
		if (log.isDebugEnabled())
			log.debug("End of setDTSContainer");
	}

	public DTSContainer getDTSContainer() {
		return dts;
	}

	@Override
	public synchronized LinkedHashSet<XMLFragmentMember> get(Object key) {
		if (!(key instanceof Dimension))
			return null;
		LinkedHashSet<XMLFragmentMember> set = super.get(key);
		if (set == null) {
			set = new LinkedHashSet<>();
			super.put((Dimension<?>) key, set);
		}
		return set;
	}

	/**
	 * 
	 * @param dimension
	 *            The dimension
	 * @param fragment
	 *            The fragment to add
	 * @param extraData
	 *            The visual name of the fragment. It may be null, in that
	 *            case, the visual name is generated from the fragment nodes
	 */
	public void setValueForDimension(Dimension<?> dimension,
			XMLFragment fragment, String extraData) {
		LinkedHashSet<XMLFragmentMember> set = get(dimension);
		XMLFragmentMember ntmp = new XMLFragmentMember(fragment, dimension,
				extraData);
		set.add(ntmp);
		// Replaces any name already stored for an equal member.
		setNameForValue(ntmp, extraData); // calculate the name, or use the name
		// from extraData
	}

	/**
	 * Puts extraData for this fragment. If extraData is null, it automatically
	 * calculates the correct string for it
	 */
	public void setNameForValue(XMLFragmentMember fragment, String extraData) {
		// Only null triggers computing the name from the nodes; any other string is stored as
		// given.
		if (extraData == null) {
			extraData = getNameFromFragmentNodes(fragment);
		}
		htFragmentString.put(fragment, extraData);
	}

	public String getNameForFragment(XMLFragmentMember fragment) {
		// Names are computed lazily and cached until the container changes.
		String name = htFragmentString.get(fragment);
		if (name == null) {
			name = getNameFromFragmentNodes(fragment);
			htFragmentString.put(fragment, name);
		}
		return name;
	}

	/**
	 * 
	 * @param fragment
	 *            The fragment member
	 * @return The name for this fragment: an empty string if there is no
	 *         fragment, the nil text if the fragment is nil, or the string
	 *         value of the fragment otherwise
	 */
	public static String getNameFromFragmentNodes(XMLFragmentMember fragment) {
		if (fragment.getMember() == null)
			return "";
		XMLFragment f = fragment.getMember();
		if (f.isNil())
			return Messages.getString("TypedDimensionsDomainController.typedNilValue");
		else
			return f.getStringValue();
	}

	public void instanceEvent(InstanceExplorerEvent event) {
		// 503: member added event
		if (event.getEvent() == 503) {
			Object o = event.getObject();
			if (o instanceof XMLFragmentMember) {
				if (log.isDebugEnabled())
					log.debug("Member added event captured");
				XMLFragmentMember value = (XMLFragmentMember) o;
				/*
				 * Add fragment to the model
				 */
				get(value.getDimension()).add(value);
				String extraData = null;
				Object o2 = event.getObject2();
				// A non-String second object is ignored, so the name is computed from the
				// fragment.
				if (o2 != null && o2 instanceof String)
					extraData = o2.toString();
				/*
				 * Put fragment name into the list
				 */
				setNameForValue(value, extraData);
				if (log.isDebugEnabled())
					log.debug("End of Member added event captured");
			}
		}
	}

	/**
	 * Obtains the value of an XMLFragment given a qname of dimension
	 * 
	 * @param qname
	 *            The name of the dimension
	 * @param fragment
	 *            The fragment to look for
	 * @return The name stored for the matching fragment, or
	 *         "No property value" if none is found
	 */
	public String get(QName qname, XMLFragment fragment) {
		/*
		 * Compare using the first element of the given fragment with
		 * s_equal2().
		 */
		fragment = fragment.getNthElement(0);
		/*
		 * Compare each fragment with each value of the given dimension
		 */
		for (Map.Entry<Dimension<?>, LinkedHashSet<XMLFragmentMember>> e : this
				.entrySet()) {
			// Every dimension with an equal QName is searched, not just the first one.
			if (e.getKey().getName().equals(qname)) {
				for (XMLFragmentMember memb : e.getValue()) {
					if (fragment.s_equal2(memb.getMember())) {
						/*
						 * Both fragments match... but we need to recover the
						 * string value from the fragment.
						 */
						String extraData = htFragmentString.get(memb);
						// A matching member with no stored name is skipped and the search goes on.
						if (extraData != null)
							return extraData;
					}
				}
			}
		}
		// This fixed literal is not taken from Messages.
		return "No property value";
	}
}
