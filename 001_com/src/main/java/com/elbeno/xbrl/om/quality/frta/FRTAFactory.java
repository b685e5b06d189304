/*
 * Supplies the FRTA quality checks by rule code and runs them all over one processor. A static
 * registry that keeps insertion order maps each code to a check class and is filled once when the
 * class loads. getQualityCheck builds a fresh check from that registry and wires in this library
 * and the processor. validate walks the registry in the same order and merges each enabled check's
 * report into one, and getRuleCodes lists the codes in that order too.
 */
package com.elbeno.xbrl.om.quality.frta;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary;
import com.elbeno.xbrl.om.quality.QualityCheckRuntimeException;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_1;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_10;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_11;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_18;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_2;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_3;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_4;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_5;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_1_8;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_3_6;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_3_7;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_2_3_9;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_1;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_11;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_13;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_14;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_2;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_3;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_5;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_1_7;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_2_3;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_2_6;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_3_5;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_3_3_6;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_1;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_11;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_2;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_4;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_5;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_6;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_2_7;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_4_3_2;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_5_1_6;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_5_1_9;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * 
 * An implementation of the QualityCheckProviderLibrary for the 
 * FRTA quality rules.
 * 
 */
public class FRTAFactory implements QualityCheckProviderLibrary<QualityProcessor> {
    
	/**
	 * Used only to report duplicate registrations.
	 */
	private static final Logger log = Logger.getLogger(FRTAFactory.class);
	
	/**
	 * Static and shared by every instance, and written only from the static block. A LinkedHashMap
	 * keeps registration order, so rules are listed and run from 2.1.1 to 5.1.9 as registered
	 * below. Each class needs a public no-argument constructor for getQualityCheck.
	 */
	private static LinkedHashMap<String, Class<? extends QualityCheck<QualityProcessor>>> rulesFactories = new LinkedHashMap<String, Class<? extends QualityCheck<QualityProcessor>>>();
	
	static {
		// Thirty-four codes are registered here; a new rule needs its import and a line placed
		// where it should run.
		register("2.1.1", FRTA_2_1_1.class);
		register("2.1.2", FRTA_2_1_2.class);
		register("2.1.3", FRTA_2_1_3.class);
		register("2.1.4", FRTA_2_1_4.class);
		register("2.1.5", FRTA_2_1_5.class);
		register("2.1.8", FRTA_2_1_8.class);
		register("2.1.10", FRTA_2_1_10.class);
		register("2.1.11", FRTA_2_1_11.class);
		register("2.1.18", FRTA_2_1_18.class);
		register("2.3.6", FRTA_2_3_6.class);
		register("2.3.7", FRTA_2_3_7.class);
		register("2.3.9", FRTA_2_3_9.class);
		register("3.1.1", FRTA_3_1_1.class);
		register("3.1.2", FRTA_3_1_2.class);
		register("3.1.3", FRTA_3_1_3.class);
		register("3.1.5", FRTA_3_1_5.class);
        register("3.1.7", FRTA_3_1_7.class);
		register("3.1.11", FRTA_3_1_11.class);
		register("3.1.13", FRTA_3_1_13.class);
		register("3.1.14", FRTA_3_1_14.class);
		register("3.2.3", FRTA_3_2_3.class);
		register("3.2.6", FRTA_3_2_6.class);
		register("3.3.5", FRTA_3_3_5.class);
		register("3.3.6", FRTA_3_3_6.class);
		register("4.2.1", FRTA_4_2_1.class);
		register("4.2.2", FRTA_4_2_2.class);
		register("4.2.4", FRTA_4_2_4.class);
		register("4.2.5", FRTA_4_2_5.class);
		register("4.2.6", FRTA_4_2_6.class);
		register("4.2.7", FRTA_4_2_7.class);
		register("4.2.11", FRTA_4_2_11.class);
		register("4.3.2", FRTA_4_3_2.class);
		register("5.1.6", FRTA_5_1_6.class);
		register("5.1.9", FRTA_5_1_9.class);
		
	}
	
	private static void register(String ruleCode, Class<? extends QualityCheck<QualityProcessor>> checkClass) {
		// A repeated code replaces the earlier class but keeps the first entry's place in the
		// order, so the later class wins with only this log line as a trace.
		Class<? extends QualityCheck<QualityProcessor>> old = rulesFactories.put(ruleCode, checkClass);
		if (old != null) {
			log.error("Duplicate quality check: "+ruleCode);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary#getProviderName()
	 */
	public String getProviderName() {
		return "FRTA";
	}
	

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary#getQualityCheck(java.lang.String, com.elbeno.xbrl.om.quality.QualityProcessor)
	 */
	public QualityCheck<QualityProcessor> getQualityCheck(String ruleCode, QualityProcessor processor) {
		// An unregistered code returns null instead of throwing, so callers must test the result.
		Class<? extends QualityCheck<QualityProcessor>> checkClass = rulesFactories.get(ruleCode);
		if (checkClass == null) {
			return null;
		} 

		try {
			// Each call makes a new instance, so no state carries between calls. Library and
			// processor are set before return because inconsistencies read the rule's library to
			// build their messages.
			QualityCheck<QualityProcessor> result = checkClass.newInstance();
			result.setLibrary(this);
			result.setProcessor(processor);
			return result;
		} catch (InstantiationException e) {
			// Both reflection failures are wrapped alike, with the rule code put into a localized
			// message, so validate can turn them into report entries.
			throw new QualityCheckRuntimeException(
					String.format(Messages.getString("FRTAFactory.getQualityCheck"), ruleCode), //$NON-NLS-1$
					e);
		} catch (IllegalAccessException e) {
			throw new QualityCheckRuntimeException(
					String.format(Messages.getString("FRTAFactory.getQualityCheck"), ruleCode), //$NON-NLS-1$
					e);
		}
	}


	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary#validate(com.elbeno.xbrl.om.quality.QualityProcessor)
	 */
	public XBRLValidationReport validate(QualityProcessor processor) {
		// The report is tied to the same container that each check reads through the processor.
		XBRLValidationReport result = new XBRLValidationReport(processor.getContainer());
		
		for (String ruleCode : rulesFactories.keySet()) {
			try {
				QualityCheck<QualityProcessor> check = getQualityCheck(ruleCode, processor);
				// Disabled checks are skipped and leave no entry in the report.
				if (check != null && check.isEnabled()) {
					result.merge(check.validate(processor));
				}
			} catch (QualityCheckRuntimeException e) {
				// A check that cannot be built becomes an error with code 700, and the loop goes
				// on to the next rule. Other exceptions thrown from a check's validate are not
				// caught and stop the run.
				result.addException(new XBRLValidationException(700, e));
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary#getRuleCodes()
	 */
	public String[] getRuleCodes() {
		// A new array in registration order; changing it leaves the registry untouched.
		return rulesFactories.keySet().toArray(new String[0]);
	}
	
	/**
	 * Not in the interface comments above; FRTAValidationInconsistency casts the library to this
	 * class to call it when building linked messages.
	 */
	public String getURL() {
		return "http://www.xbrl.org/technical/guidance/FRTA-RECOMMENDATION-2005-04-25.htm";
	}
	
}
