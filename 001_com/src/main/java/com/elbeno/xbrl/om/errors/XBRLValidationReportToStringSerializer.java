/*
 * Turns a validation report into plain text held in a reused buffer: serialize() rebuilds it and
 * getReportString() returns it trimmed, so read it only after serialize(). The parts chosen at
 * construction decide which sections appear, and they always come out as errors, then
 * inconsistencies, then assertion results.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.gui.interfaces.XBRLValidationReportSerializer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XBRLValidationReport.ReportParts;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class XBRLValidationReportToStringSerializer implements XBRLValidationReportSerializer {

	private HashSet<ReportParts> parts;
	private StringBuilder sb = new StringBuilder();
	
	public XBRLValidationReportToStringSerializer() {
		// The no-argument form selects all three sections this class writes.
		this(new ReportParts[] {ReportParts.ERRORS, ReportParts.INCONSISTENCIES, ReportParts.ASSERTIONS});
	}
	
	public XBRLValidationReportToStringSerializer(ReportParts[] parts) {
		// Held as a set, so a part listed twice still prints once, and the array's order has no
		// effect on output order.
		this.parts = new HashSet<XBRLValidationReport.ReportParts>();
		for(ReportParts i: parts) {
			this.parts.add(i);
		}
	}
	
	@Override
	public void serialize(XBRLValidationReport report) {
		// Clearing first makes each call replace, rather than extend, the previous text.
		sb.setLength(0);
		if (report == null) {
			sb.append("Validation Report was empty");
		} else {
			if (parts.contains(ReportParts.ERRORS)) {
				Iterator<XBRLValidationException> exceptions = report.getExceptions();
				if (exceptions.hasNext()) {
					int i = 0;
					
					while (exceptions.hasNext()) {
						XBRLValidationException e = exceptions.next();
						
						// The header is written once, before the first entry, from the report's
						// count: 1 gives "1 error found:", 3 gives "3 errors found:".
						if (i == 0) sb.append(report.getExceptionsCount() + " error"+(report.getExceptionsCount()==1?"":"s")+" found:\n");
						if (i > 0 ) sb.append("\n");
	
						i++;					
						// Entries are numbered from 1, but only when the report holds more than
						// one.
						if (report.getExceptionsCount() > 1) {
							sb.append("Error number: "+i+"\n");
						}
					
						sb.append(XBRLValidationException.documentException(e));
					}
				} else {
					sb.append("No errors found.\n");
				}
			}
	
			if (parts.contains(ReportParts.INCONSISTENCIES)) {
				Iterator<XBRLInconsistency> inconsistencies = report.getInconsistencies();
				if (inconsistencies.hasNext()) {			
					int i = 0;
					while (inconsistencies.hasNext()) {
						
						XBRLInconsistency inconsistency = inconsistencies.next();					
					
						// The leading newline sets this header apart from the error section; the
						// suffix picks "inconsistency" or "inconsistencies".
						if (i == 0) sb.append("\n" + report.getInconsistenciesCount() + " inconsistenc"+(report.getInconsistenciesCount()==1?"y":"ies")+" found:\n");
						if (i > 0 ) sb.append("\n");
						
						i++;				
						if (report.getInconsistenciesCount() > 1) {
							sb.append("Inconsistency number: "+i+"\n");
						}
						sb.append(inconsistency.getLocalizedMessage());
					}
				} else {
					sb.append("No inconsistencies found.\n");
				}
			}
			
			if (parts.contains(ReportParts.ASSERTIONS)) {
				Collection<String> assertionIds =  report.getAssertionResultIDs();
				if (!assertionIds.isEmpty()) {			
					Iterator<String> assIt = assertionIds.iterator();
					while (assIt.hasNext()) {
						String id = assIt.next();
						sb.append("Assertion ID: ");		
						sb.append(id);
						sb.append("\n");
						XBRLAssertionResult[] results = report.getAssertionResult(id);
						// 1 gives "Executed once", 2 gives "Executed twice", and any other length,
						// including 0, gives for example "Executed 5 times".
						sb.append("Executed "+(results.length==1?"once" : (results.length==2?"twice":results.length+ " times")));
						sb.append("\n");
						int i=1;
						for (XBRLAssertionResult result : results ) {
							sb.append(i);
							sb.append(": ");
							sb.append(result.getMessage());
							sb.append("\n");
							i++;
						}					
					}
					
				} else {
					sb.append("No assertions found.\n");
				}
			}		
		}
	}

	public String getReportString() {
		// Trimming drops trailing newlines and the leading newline left when the inconsistency
		// section is the first one written.
		return sb.toString().trim();
	}
}
