package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.validation.report.XBRLValidationReportToExcel;

import java.io.File;

/**
 * Here we just read the instance that contains a calculation inconsistency and export the validation report to Excel
 */
public class SampleGenerateExcelValidationReport
{
	public static void main(String[] args) throws Exception
	{
		File fReport = new File("ReportWithCalculationInconsistency.xbrl");
		DTSContainer dts = DTSContainer.newEmptyContainer();
		// Relative path, resolved against the working directory.
		dts.load(fReport.toURI());
		XBRLValidationReport rep = dts.validate();

		// Output the Excel file
		File fExcel = new File("ValidationReport.xlsx");
		XBRLValidationReportToExcel transformer = new XBRLValidationReportToExcel(fExcel.toURI());
		// The whole report returned by validate is written, not only the calculation
		// inconsistency.
		transformer.serialize(rep);
	}

}
