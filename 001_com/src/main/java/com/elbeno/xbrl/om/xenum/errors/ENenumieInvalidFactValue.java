package com.elbeno.xbrl.om.xenum.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/* codes for error of instance */
public class ENenumieInvalidFactValue extends ENenumError {
	private static final long serialVersionUID = -8222874146447768258L;

	public ENenumieInvalidFactValue(QName concept,QName value) {
		// The caller passes the offending value first, then the domain, both rendered by
		// qnameToString2.
		super(610, new QName("http://xbrl.org/2014/extensible-enumerations/instance-errors", "InvalidFactValue", "enumie") ,String.format(Messages.getString("ENenumieInvalidFactValue"),
				XMLTools.qnameToString2(concept),XMLTools.qnameToString2(value)));
		
	}
}
