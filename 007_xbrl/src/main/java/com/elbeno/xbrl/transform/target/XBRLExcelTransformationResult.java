/*
 * Wraps the workbook filled by the Excel fact handler as a transformation result, available only
 * as an object through getResult, because sending it to a JAXP Result is refused.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.transform.XBRLTransformationResult;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Workbook;

public class XBRLExcelTransformationResult implements XBRLTransformationResult {

	private static Logger log = LogManager.getLogger(XBRLExcelTransformationResult.class);
	
	private Workbook wb = null;


	public XBRLExcelTransformationResult(Workbook wb) {
		super();
		this.wb = wb;
	}

	@Override
	public Object getResult() throws TransformerException {
		try {
			// Recalculates every formula before returning, so formula cells reflect values written
			// by the handler; when the evaluator hits an unsupported formula the error is logged
			// and the workbook is still returned.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();		
		} catch (NotImplementedException nie){
			//formulas the evaluator does not support
			log.warn(nie);
		}		
		return wb;
	}

	@Override
	public void sendToResult(DTSContainer dts, Result r)
			throws TransformerException {
		// Always throws, because a workbook is not XML output.
		throw new TransformerException("Cannot send an excel document to a Result object. Use getResult instead.");
	}

}
