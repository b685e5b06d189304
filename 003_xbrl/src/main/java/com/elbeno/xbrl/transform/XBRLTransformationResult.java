/*
 * Report handlers return this from createNewResult, and transform later calls sendToResult to
 * write it to the output target.
 */
package com.elbeno.xbrl.transform;

import com.elbeno.xbrl.om.DTSContainer;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

public interface XBRLTransformationResult {
	public void sendToResult(DTSContainer dc, Result resultTarget) throws TransformerException;
	public Object getResult() throws TransformerException ;
}
