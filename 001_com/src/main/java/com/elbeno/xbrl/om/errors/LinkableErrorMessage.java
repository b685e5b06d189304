package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;

/**
 * Implemented by errors that can render themselves as HTML with references to facts. The providers
 * are supplied by the caller.
 */
public interface LinkableErrorMessage {
    /**
     * Full message link and all, for rich GUI application (HTML) with reference to facts.
     */
	public default String getLinkableMessage(KeysForFactsProvider propertyProvider, LabelsProvider labelsProvider) {
		return getLinkableMessage(propertyProvider, labelsProvider, new Object[0]);
	}

    /**
     * Same, with additional information for the message. Each implementation overrides one of the
     * two forms; the other one hands on to it.
     */
	public default String getLinkableMessage(KeysForFactsProvider propertyProvider, LabelsProvider labelsProvider, Object... additionalInfo) {
		return getLinkableMessage(propertyProvider, labelsProvider);
	}
}
