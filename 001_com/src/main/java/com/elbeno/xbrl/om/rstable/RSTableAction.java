package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * An action is an XBRL resource to change cells in the RSTable depending on events. 
 *  The action executes an expression.
 * 
 * It has a source where the event occurred and a target cell where the expression result is applied.
 */
public class RSTableAction extends RSTableEvaluableResource {
	
	private static final long serialVersionUID = 7199929793698442871L;

	// Element Name
	public static final QName tableActionNode         = new QName("http://www.reportingstandard.com/2017/RSTable", "table.action", "rstable");
	
	// Table Action attributes
	public static final QName actionAttribute       = new QName("action");
	public static final QName eventAttribute        = new QName("event");
	public static final QName expressionAttribute   = new QName("expression");
	public static final QName sourceAttribute       = new QName("source");
	public static final QName targetAttribute       = new QName("target"); // Target may be a range.
	
	// used values for action
	public static final String actionDisable = "disable"; /* disables and enables the target */
	public static final String actionValue   = "value";	  /* sets the value of the target */ 
	
	// Events Event: describes what happen on the source of the action.
	public static final String eventInit      = "init"; /* Execute action when table is being opened */
	public static final String eventFocusLost = "focusLost"; /* Execute action when source focus was lost */
	public static final String eventFocusGain = "focusGain"; /* Execute action when source focus was gained */
	
	public RSTableAction(XBRLExtendedLink extLink, XMLFragment values){
		super(extLink, values);
		// replace(values) runs after the superclass constructor has already received the same
		// fragment.
		replace(values);
	}
	
	public RSTableAction(XBRLResource res){
		super(res);
	}
	
	public static RSTableAction make(XBRLResource res) {
		return new RSTableAction(res);
	}

	public RSTableAction(XBRLExtendedLink extLink) {
		// Same as passing addElement as true.
		this(extLink, true);
	}
	
	public RSTableAction(XBRLExtendedLink extLink, boolean addElement) {
		super(extLink, tableActionNode, addElement);
	}
	
	/**
	 * Get the Action 
	 * @return the action to apply
	 */
	public String getAction() {
		return getAttributeValue(actionAttribute);
	}
	
	/**
	 * Get the Event
	 * @return the event that starts this action.
	 */
	public String getEvent() {
		return getAttributeValue(eventAttribute);
	}
	
	/** 
	 * Get the expression to apply. The result is normally a value to each cell of the target range. 
	 * @return the expression to apply to the value of the action
	 */
	public String getExpression() {
		return getAttributeValue(expressionAttribute);
	}
	
	/** 
	 * Get the source of the action
	 * @return the source of the action
	 */
	public String getSource() {
		return getAttributeValue(sourceAttribute);
	}
	
	/**
	 * Parses the source attribute. An XPathException is rethrown carrying only its message,
	 * without the original as cause.
	 */
	RSTableAreaReference getSourceAreaReference(RSTableManager tableManager) throws RSTableActionException {
		String source = getSource();
		try {
			final RSTableAreaReference sourceAreaReference = 
					new RSTableAreaReference(source, tableManager);
			return sourceAreaReference;
		} catch (XPathException e) {
			throw new RSTableActionException("Getting source attribute " + e.getMessage());
		}
	}
	
	/**
	 * Get the target of the action
	 * @return the target of the action
	 */
	public String getTarget() {
		return getAttributeValue(targetAttribute);
	}
	
	/**
	 * Parses the target attribute, which may name a range. An XPathException is rethrown carrying
	 * only its message, without the original as cause.
	 */
	RSTableAreaReference getTargetAreaReference(RSTableManager tableManager) throws RSTableActionException {
		String target    = getTarget();
		try {
			final RSTableAreaReference targetAreaReference = new RSTableAreaReference(target, tableManager);
			return targetAreaReference;
		} catch (XPathException e) {
			throw new RSTableActionException("Getting target attribute " + e.getMessage());
		}
	}
	
	public void setAction(String action){
		// The cast requires a Saxon EnterpriseConfiguration underneath; any other configuration
		// fails here with ClassCastException.
		final EnterpriseConfiguration localEnvEC = (EnterpriseConfiguration) getContainer().getConfiguration().getUnderlyingConfiguration();
        // The attribute is typed with the schema type "action" in the RSTable namespace, so that
        // schema must be loaded in this configuration.
        final int fingerprint = localEnvEC.getNamePool().getFingerprint("http://www.reportingstandard.com/2017/RSTable", "action");
        final SchemaType rsTableAction = localEnvEC.getSchemaType(fingerprint);
        
        addAttribute(rsTableAction, 
  					 actionAttribute.getLocalPart(), action, 
  					 actionAttribute.getPrefix(), actionAttribute.getNamespaceURI());
	}
	

	public void setEvent(String event){
		final EnterpriseConfiguration localEnvEC = (EnterpriseConfiguration) getContainer().getConfiguration().getUnderlyingConfiguration();
        // The type looked up is named "events", while the attribute itself is "event".
        final int fingerprint = localEnvEC.getNamePool().getFingerprint("http://www.reportingstandard.com/2017/RSTable", "events");
        final SchemaType rsTableEvents = localEnvEC.getSchemaType(fingerprint);
        
        addAttribute(rsTableEvents, 
  					 eventAttribute.getLocalPart(), event, 
  					 eventAttribute.getPrefix(), eventAttribute.getNamespaceURI());
	}
	
	public void setExpression(String expression){
		addAttribute(expressionAttribute.getLocalPart(), expression);
	}

	public void setSource(String source){
		// A null source removes the attribute instead of writing a value.
		if (source != null)
			addAttribute(sourceAttribute.getLocalPart(), source);
		else
			delAttribute(sourceAttribute.getLocalPart());
	}
	
	public void setTarget(String target){
		addAttribute(targetAttribute.getLocalPart(), target);
	}
	
	/**
	 * Run the expression
	 * @param tableManager
	 * @param contextItem an XBRLInstance used as context when evaluating XPath expressions
	 * @throws RSTableActionException
	 */
	XdmValue evaluate(RSTableManager tableManager, XBRLInstance contextItem) throws RSTableActionException {
		
		// get XPath compiler
		final XPathCompiler xpathCompiler = getXPathCompiler();
		
		// if no compiler do nothing
		if (xpathCompiler != null) { 
			try {
				// The processor registered under "RSTable" must be an RSTableProcessor, or the
				// cast fails.
				return ((RSTableProcessor)getContainer().getProcessor("RSTable")).compileAndEvaluate(xpathCompiler, getExpression(), tableManager, contextItem);
			} catch (SaxonApiException e) {
				// Only the Saxon exception's cause goes into the text; the exception itself is
				// kept as the cause.
				throw new RSTableActionException("SaxonApiException evaluating xpath expression: " + e.getCause(), e);
			} catch (NoSuchElementException e) {
				throw new RSTableActionException("NoSuchElementException evaluating xpath expression", e);
			}
		}
		
		// Reached only when there is no XPath compiler, so callers must handle null.
		return null;
	}
}
