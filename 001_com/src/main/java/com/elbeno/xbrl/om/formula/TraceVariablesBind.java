/*
 * Holds an ordered list of variable bindings captured for tracing, together with the context value
 * they were bound against. Each TraceVariable pairs a variable name and a required flag with an
 * evaluated value, which setEvaluatedValue fills in after construction. Equality between bindings
 * compares names, then values, using an atomic comparer built from the DTS container found in
 * either value. The list's toString prints a localized heading and then one "name=value" line per
 * binding, in list order.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.AtomicComparerHelper;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

public class TraceVariablesBind extends LinkedList<TraceVariablesBind.TraceVariable>{

	public static class TraceVariable{
		private QName variableName;
		private boolean required=false;
		/**
		 * Stays null until setEvaluatedValue is called, and after any call it is never null,
		 * because a null argument becomes the empty sequence; equals and toString both treat the
		 * unset state separately.
		 */
		private XdmValue evaluatedValue=null;

		public TraceVariable(QName variableName, boolean required){
			this.variableName=variableName;
			this.required=required;
		}

		/**
		 * A null argument maps to the empty sequence so that "evaluated to nothing" stays distinct
		 * from "never evaluated".
		 */
		public void setEvaluatedValue(XdmValue evaluatedValue){
			if (evaluatedValue!=null)
				this.evaluatedValue=new XdmValue(evaluatedValue);
			else
				this.evaluatedValue=XdmEmptySequence.getInstance();
		}

		public QName getVariableName() {
			return variableName;
		}

		public XdmValue getEvaluatedValue() {
			return evaluatedValue;
		}

		public boolean isRequired() {
			return required;
		}

		@Override
		public boolean equals(Object obj) {
			if (this==obj) return true;
			if (!(obj instanceof TraceVariable)) return false;
			TraceVariable other=(TraceVariable) obj;
			if (variableName==null){
				if (other.variableName!=null) return false;
			}else{
				if (!variableName.equals(other.variableName)) return false;
			}
			if (evaluatedValue==null){
				if (other.evaluatedValue!=null) return false;
			}else{
				// The container is looked up in this value first and then in the other, so a
				// comparer with a configuration is built if either side starts with an
				// XMLFragment; with neither, a null comparer is passed and a NullPointerException
				// from the comparison is reported as unequal.
				DTSContainer container=null;
				container=getContainerFromSequence(evaluatedValue.getUnderlyingValue());
				if (container==null && other.evaluatedValue!=null)
					container=this.getContainerFromSequence(other.evaluatedValue.getUnderlyingValue());
				if (container!=null)
					return XMLFragment.equalXdmValues(evaluatedValue, other.evaluatedValue, new AtomicComparerHelper(container.getConfiguration()));
				else
					try{
						return XMLFragment.equalXdmValues(evaluatedValue, other.evaluatedValue, null);
					}catch(NullPointerException ex){
						return false;
					}
			}
			return true;
		}

		/**
		 * Checks the sequence itself, then only its first item, so a container carried by a later
		 * item is not found; a failing head() also yields null.
		 */
		private DTSContainer getContainerFromSequence(Sequence seq) {
			if (seq instanceof XMLFragment)
				return ((XMLFragment)seq).getContainer();
			Item item;
			try {
				item = seq.head();
			} catch (XPathException e1) {
				return null;
			}
			if (item instanceof XMLFragment)
				return ((XMLFragment)item).getContainer();
			return null;
		}		

		@Override
		public String toString() {
			StringBuilder strb=new StringBuilder();
			strb.append(XMLTools.qnameToString3(variableName));
			strb.append("=");
			try {
				Properties props=new Properties();
				props.setProperty("encoding", "UTF-8");
				props.setProperty("omit-xml-declaration", "yes");
				// An unset value and the empty sequence both print as "()".
				if (evaluatedValue==null || evaluatedValue.equals(XdmEmptySequence.getInstance()))
					strb.append("()");
				else
					strb.append(XMLTools.removeNamespaceDeclarations(new String(XmlFormater.format(evaluatedValue, props), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return strb.toString();   
		}
	}			

	private static final long serialVersionUID = 1065633712880769766L;
	/**
	 * Only the XdmValue constructor sets this; a list built from a collection has a null context.
	 */
	private XdmValue context;

	public TraceVariablesBind(XdmValue context){
		this.context=context;
	}

	public TraceVariablesBind(Collection<? extends TraceVariablesBind.TraceVariable> c) {
		super(c);
	}

	public XdmValue getContext() {
		return context;
	}

	@Override
	public String toString() {
		StringBuilder strb=new StringBuilder();
		strb.append(Messages.getString("VARIABLESANDVALUES")); //$NON-NLS-1$
		strb.append(":\n"); //$NON-NLS-1$
		// Puts a newline before every entry except the first, so the result has no trailing
		// newline.
		boolean followup=false;
		for (TraceVariable tv: this){
			if (followup) strb.append('\n');
			strb.append(tv.toString());
			followup=true;
		}
		return strb.toString();
	}
}
