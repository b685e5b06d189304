/*
 * Holds one shared LabelsProvider in a static field; the getter builds a LabelsProviderBasic on
 * first use, whose constructor stores itself here.
 */
package com.elbeno.xbrl.dts;

/**
 * Singleton, which gets assigned to a reference labels provider.
 */
public class LabelsProviderInstance {

	private static LabelsProvider staticInstance = null;

	public static void setLabelsProvider(LabelsProvider labElProvNew) {
		staticInstance = labElProvNew;
	}

	public static LabelsProvider getLabelsProvider() {
		if (staticInstance == null) {
			staticInstance = new LabelsProviderBasic(
					LangsProviderInstance.getLangsProviderInstance());
		}
		return staticInstance;
	}

}
