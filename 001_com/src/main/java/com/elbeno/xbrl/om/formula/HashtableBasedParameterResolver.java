/*
 * Parameter resolver backed by a map from a parameter QName to a datatype QName and a lexical
 * string; subclasses fill the map with loadFromValue or putValue. Lookups use only the parameter
 * name and ignore the type and param arguments. getParameterValue builds the typed Saxon value at
 * call time, so a value that does not match its type only shows up then.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

public abstract class HashtableBasedParameterResolver 
	implements					XBRLFormulaParametersResolver {

	/**
	 * Stored pair for one parameter; reloading a name overwrites both fields of the existing
	 * object in place.
	 */
	static public class ClsData {
		public QName dataType; public String value;
	}; 
	
	protected Map<QName, ClsData> htData = new HashMap <QName, ClsData> ();
	
	public HashtableBasedParameterResolver () {
	}

	@Override
	public XdmAtomicValue getParameterValue(QName parameterName, Processor processor, QName type, XBRLVariableParameter param) {
		ClsData  data  = htData.get(parameterName);
		// A name that was never loaded gives null.
		if (data == null)
			return null;
		
		ItemTypeFactory itf = new ItemTypeFactory(processor);
		XdmAtomicValue xdmAV = null;
		try {
			// If the text does not fit the type, for example "abc" with xs:integer, Saxon throws
			// SaxonApiException, the stack trace is printed and null is returned.
			xdmAV = new XdmAtomicValue (data.value, itf.getAtomicType(XMLTools.saxonQName(data.dataType)));
		} catch (SaxonApiException satex) {satex.printStackTrace();}
		return xdmAV;
	}

	@Override
	public QName getParameterDataType(QName parameterName) {
		ClsData  data  = htData.get(parameterName);
		if (data == null)
			return null;
		
		return data.dataType;
	}

	@Override
	public boolean hasValueForParameter(QName parameterName, QName type, XBRLVariableParameter param) {
		// True for any loaded name, even one whose stored value would fail to convert.
		return htData.keySet().contains(parameterName);
	}

	
	protected void loadFromValue (XdmValue input) {
		if (input == null) return;
		
		XdmSequenceIterator it = input.iterator();
		while (it.hasNext()) {
			// Each item must be a node carrying name, datatype and value attributes, or this cast
			// fails. A later item with the same name overwrites an earlier one.
			XdmNode item = (XdmNode)it.next();
			ClsData data;
			QName name = XMLTools.javaxQName(item.getAttributeValue(new net.sf.saxon.s9api.QName("name")), item);
			data = htData.get(name);
			if (data == null)
				data = new ClsData();
			data.dataType = XMLTools.javaxQName(item.getAttributeValue(new net.sf.saxon.s9api.QName("datatype")), item);
			data.value = item.getAttributeValue(new net.sf.saxon.s9api.QName("value"));
			htData.put(name, data);
		}
	}
	
	protected void putValue (QName datatype, String val, QName paramName) {
		ClsData data = htData.get(paramName);
		if (data == null)
			data = new ClsData();
		data.dataType = datatype;
		data.value = val;
		htData.put(paramName, data);
	}

}
