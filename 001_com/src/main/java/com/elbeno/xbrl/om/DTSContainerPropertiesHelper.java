package com.elbeno.xbrl.om;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A helper class to organize XBRL processors and their configuration
 * properties.
 */
public class DTSContainerPropertiesHelper {

	/**
	 * The LCK_data lock guards the map itself; each ProcessorInfo is locked on its own for its
	 * properties.
	 */
	private static Object LCK_data = new Object();
	private static Hashtable<String, ProcessorInfo> data = new Hashtable<String, ProcessorInfo>();

	private DTSContainerPropertiesHelper() {
	}

	/**
	 * Register processor.
	 * 
	 * @param xbrlProcessor
	 *            The class-processor name of the processor to be registered.
	 * @param processorName
	 *            The short name of the XBRL processor that will show up in the XBRL
	 *            viewer tab name.
	 * @param processorNameToolTip
	 *            Complete processor name to be shown on the tab tooltip.
	 * @param requiredProcessors
	 *            Another processors names (processor class names), required by this
	 *            processor
	 * 
	 */
	public static void registerProcessor(String xbrlProcessor, String processorName, String processorNameToolTip,
			String[] requiredProcessors) {
		// Registering an id that already exists, even one created by addProperty or a getter,
		// leaves its names and required list unchanged.
		registerOrGetProcessor(xbrlProcessor, processorName, processorNameToolTip, requiredProcessors);
	}

	/**
	 * Checks if is processor registered.
	 * 
	 * @param xbrlProcessor
	 *            the xbrl processor
	 * @return true, if is processor registered
	 */
	public static boolean isProcessorRegistered(String xbrlProcessor) {
		// This only tests for the id and, unlike the getters, never creates an entry.
		synchronized (LCK_data) {
			return data.containsKey(xbrlProcessor);
		}
	}

	/**
	 * This returns the existing entry or creates one. Only the first call for an id stores names
	 * and required processors, and later arguments are ignored. Every getter here goes through it,
	 * so looking up an unknown id registers an empty entry with null names.
	 */
	private static ProcessorInfo registerOrGetProcessor(String xbrlProcessorId, String processorName,
			String processorNameToolTip, String[] requiredProcessors) {
		ProcessorInfo result;
		synchronized (LCK_data) {
			result = data.get(xbrlProcessorId);
			if (result == null) {
				result = new ProcessorInfo();
				result.shortProcessorNameOnTabHeader = processorName;
				result.longProcessorNameForToolTip = processorNameToolTip;
				result.requiredProcessors = requiredProcessors;
				data.put(xbrlProcessorId, result);
			}
		}
		return result;
	}

	/**
	 * A property with the same name is replaced, and the LinkedHashMap keeps its first insertion
	 * position. The varargs array is stored as the allowed values.
	 */
	public static void addProperty(String xbrlProcessorName, String propertyName, String propertyDescription,
			String tooltip, Object defaultValue, Object... value) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessorName, null, null, null);
		synchronized (pi) {
			PropertyInfo pinf = new PropertyInfo(propertyDescription, tooltip, defaultValue, value);
			pi.propertiesAndValues.put(propertyName, pinf);
		}
	}

	/**
	 * This is a snapshot taken under the lock. Its order follows Hashtable iteration, not
	 * registration order.
	 */
	public static String[] getProcessorNames() {
		synchronized (LCK_data) {
			String[] result = new String[data.size()];
			{
				int i = 0;
				for (Object o : data.keySet().toArray()) {
					result[i] = o.toString();
					i++;
				}
			}
			return result;
		}
	}

	/**
	 * Names come back in the order each property was first added.
	 */
	public static String[] getPropertyNames(String xbrlProcessorName) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessorName, null, null, null);
		String[] result;
		synchronized (pi) {
			result = new String[pi.propertiesAndValues.keySet().size()];
			{
				int i = 0;
				Iterator<String> iterator = pi.propertiesAndValues.keySet().iterator();
				while (iterator.hasNext()) {
					String wifType = iterator.next();
					result[i] = wifType;
					i++;
				}
			}
		}
		return result;
	}

	public static Object[] getPropertyValues(String xbrlProcessor, String propertyName) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessor, null, null, null);
		synchronized (pi) {
			PropertyInfo pinf = pi.propertiesAndValues.get(propertyName);
			if (pinf != null)
				return pinf.values;
			else
				return null;
		}
	}

	/**
	 * The first processor in getProcessorNames order that defines the property wins.
	 */
	public static Object[] getPropertyValues(String propertyName) {
		String[] processors = getProcessorNames();
		for (String processor : processors) {
			Object[] result = getPropertyValues(processor, propertyName);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * This returns the name of the processor holding the property, not a value.
	 */
	public static String getProcessorProperty(String propertyName) {
		for (String processor : getProcessorNames()) {
			if (getPropertyValues(processor, propertyName) != null)
				return processor;
		}
		return null;
	}

	public static String getProcessorNameOnGui(String xbrlProcessor) {
		return registerOrGetProcessor(xbrlProcessor, null, null, null).shortProcessorNameOnTabHeader;
	}

	public static String getProcessorToolTip(String xbrlProcessor) {
		return registerOrGetProcessor(xbrlProcessor, null, null, null).longProcessorNameForToolTip;
	}

	public static String getPropertyDescription(String xbrlProcessor, String propertyName) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessor, null, null, null);
		synchronized (pi) {
			PropertyInfo inf = pi.propertiesAndValues.get(propertyName);
			if (inf == null)
				return null;
			else
				return inf.propertyDescriptionOnGui;
		}
	}

	public static String getPropertyDescription(String propertyName) {
		String[] processors = getProcessorNames();
		for (String processor : processors) {
			String result = getPropertyDescription(processor, propertyName);
			if (result != null)
				return result;
		}
		return null;
	}

	public static String getPropertyToolTip(String xbrlProcessor, String propertyName) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessor, null, null, null);
		synchronized (pi) {
			PropertyInfo inf = pi.propertiesAndValues.get(propertyName);
			if (inf == null)
				return null;
			else
				return inf.propertyToolTip;
		}
	}

	public static String getPropertyToolTip(String propertyName) {
		String[] processors = getProcessorNames();
		for (String processor : processors) {
			String result = getPropertyToolTip(processor, propertyName);
			if (result != null)
				return result;
		}
		return null;
	}

	public static Object getPropertyDefaultValue(String xbrlProcessor, String propertyName) {
		ProcessorInfo pi = registerOrGetProcessor(xbrlProcessor, null, null, null);
		synchronized (pi) {
			PropertyInfo inf = pi.propertiesAndValues.get(propertyName);
			if (inf == null)
				return null;
			else
				return inf.defaultValue;
		}
	}

	/**
	 * A null default counts as absent, so the search goes on to the next processor.
	 */
	public static Object getPropertyDefaultValue(String propertyName) {
		String[] processors = getProcessorNames();
		for (String processor : processors) {
			Object result = getPropertyDefaultValue(processor, propertyName);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Gets a list of processors required by an indicated one (process) or another
	 * from a recursive structure: Processor->requiredProcessor->...
	 * 
	 * @param processorName
	 *            A processor class name for whom the requiredProcessors list is
	 *            needed.
	 * @return A list of required processors (processor class names)
	 */
	public static String[] getRequiredProcessors(String processorName) {
		ArrayList<String> result = new ArrayList<String>();
		collectRequiredProcessors(processorName, result);

		// convert list to array returning as a result
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Search through requiredProcessors hierarchy and adds all unique items to a
	 * given list.
	 * 
	 * @param processorName
	 *            A processor name to add as item to the list.
	 * @param list
	 *            A result list.
	 */
	private static void collectRequiredProcessors(String processorName, ArrayList<String> list) {
		ProcessorInfo pi = registerOrGetProcessor(processorName, null, null, null);
		synchronized (pi) {
			// Return empty result if no required processor found
			if (pi.requiredProcessors == null)
				return;

			for (String requiredProcessor : pi.requiredProcessors) {
				// Adds an unique item to the list and search for a new ones in hierarchy
				if (!list.contains(requiredProcessor)) {
					list.add(requiredProcessor);
					collectRequiredProcessors(requiredProcessor, list);
				}
			}
		}
	}

	/**
	 * The names and required list are set once at creation, while the property map grows through
	 * addProperty.
	 */
	private static class ProcessorInfo {
		String shortProcessorNameOnTabHeader;
		String longProcessorNameForToolTip;
		LinkedHashMap<String, PropertyInfo> propertiesAndValues;
		String[] requiredProcessors;

		ProcessorInfo() {
			propertiesAndValues = new LinkedHashMap<String, PropertyInfo>();
		}
	}

	private static class PropertyInfo {
		String propertyDescriptionOnGui;
		String propertyToolTip;
		Object[] values;
		Object defaultValue;

		PropertyInfo(String propertyDescriptionOnGui, String propertyToolTip, Object defaultValue, Object[] values) {
			super();
			this.propertyDescriptionOnGui = propertyDescriptionOnGui;
			this.propertyToolTip = propertyToolTip;
			this.values = values;
			this.defaultValue = defaultValue;
		}
	}
}
