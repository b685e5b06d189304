/*
 * Provides the RS quality checks as a library: a static block maps five rule codes to their
 * classes, getQualityCheck builds a fresh check for a code and binds it to this library and a
 * processor, and validate runs every enabled check and merges their reports into one.
 */
package com.elbeno.xbrl.om.quality.rs;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary;
import com.elbeno.xbrl.om.quality.QualityCheckRuntimeException;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.validation.RS_6_2_1;
import com.elbeno.xbrl.om.quality.rs.validation.RS_6_3_1;
import com.elbeno.xbrl.om.quality.rs.validation.RS_7_1_1;
import com.elbeno.xbrl.om.quality.rs.validation.RS_7_2_1;
import com.elbeno.xbrl.om.quality.rs.validation.RS_8_1_1;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class RSCHTQFactory implements QualityCheckProviderLibrary<QualityProcessor> {

	private static final Logger log = Logger.getLogger(RSCHTQFactory.class);
	/**
	 * Insertion order is kept, so getRuleCodes and validate follow the order of registration
	 * below.
	 */
	private static LinkedHashMap<String, Class<? extends QualityCheck<QualityProcessor>>> rulesFactories = new LinkedHashMap<String, Class<? extends QualityCheck<QualityProcessor>>>();

	static {
		register("6.2.1", RS_6_2_1.class);
		register("6.3.1", RS_6_3_1.class);
		register("7.1.1", RS_7_1_1.class);
		register("7.2.1", RS_7_2_1.class);
		register("8.1.1", RS_8_1_1.class);
	}

	private static void register(String ruleCode, Class<? extends QualityCheck<QualityProcessor>> ruleClass) {
		// On a duplicate code the later class replaces the earlier one and the clash is only
		// logged.
		if (rulesFactories.put(ruleCode, ruleClass) != null) log.error("Duplicate quality check: " + ruleCode);
	}

	@Override
	public String getProviderName() {
		return "RSTQ";
	}

	@Override
	public QualityCheck<QualityProcessor> getQualityCheck(String rid, QualityProcessor processor) {
		Class<? extends QualityCheck<QualityProcessor>> clazz = rulesFactories.get(rid);
		// An unknown code yields null instead of an exception; validate skips such results.
		if (clazz == null) return null;
		try {
			// newInstance needs an accessible no-argument constructor; each call creates a new
			// check instead of reusing one.
			QualityCheck<QualityProcessor> check = clazz.newInstance();
			check.setLibrary(this);
			check.setProcessor(processor);
			return check;
		} catch (InstantiationException e) {
			throw new QualityCheckRuntimeException(String.format(Messages.getString("FRTAFactory.getQualityCheck"), rid), e);
		} catch (IllegalAccessException e) {
			throw new QualityCheckRuntimeException(String.format(Messages.getString("FRTAFactory.getQualityCheck"), rid), e);
		}
	}

	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		XBRLValidationReport report = new XBRLValidationReport(processor.getContainer());
		for (String rid : rulesFactories.keySet()) {
			try {
				QualityCheck<QualityProcessor> qCheck = getQualityCheck(rid, processor);
				// Disabled checks are skipped, and a check that cannot be created is recorded as
				// exception 700 while the remaining rules still run.
				if (qCheck != null && qCheck.isEnabled()) report.merge(qCheck.validate(processor));
			} catch (QualityCheckRuntimeException e) {
				report.addException(new XBRLValidationException(700, e));
			}
		}
		return report;
	}

	@Override
	public String[] getRuleCodes() {
		return rulesFactories.keySet().toArray(new String[0]);
	}

}
