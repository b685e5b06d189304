/*
 * Base for assertions. Each assertion registers with its formula processor on construction, and
 * evaluation and static checking are both wrapped so the processor knows which variable set is
 * active. evaluateAssertion stores the instance root as the evaluation context, delegates to the
 * subclass's evaluateAssertionType and clears that state in a finally block. staticCheck does the
 * same around checkVariables and then staticAssertionCheck. Two container properties are read as
 * flags for ignoring satisfied or unsatisfied results.
 */
package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XMLEvaluationContextProvider;
import com.elbeno.xbrl.om.formula.errors.XBRLMessageContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;

/**
 * Base class of the assertions.
 * 
 *
 */
public abstract class XBRLAssertion extends XBRLVariableSetResource implements EvaluableAssertion,
        XMLEvaluationContextProvider, AssertionEvaluationLocal, StaticAssertionCheck, XBRLMessageContext {

    private static final long serialVersionUID = 8684675632347912456L;

    // The instance is kept here while performing evaluation
    private transient XMLFragment evaluatingInstance = null;

    /**
     * super runs first, so the assertion is added to the processor only after the resource part is
     * built, and a failing super constructor leaves nothing registered.
     */
    public XBRLAssertion(XBRLFormulaProcessor processor, XBRLResource r) throws XFValidationException {
        super(processor, r);
        processor.addAssertion(this);
    }

    @Override
    public XBRLAssertionResult[] evaluateAssertion(XBRLInstance instance, XBRLEvaluationContext evaluationContext)
            throws XFValidationException {

        // the instance root node is the evaluation context during the evaluation
        this.evaluatingInstance = instance.getInstanceRootNode();

        // The finally block resets both the stored root and the processor's current variable set,
        // so getEvaluationContext returns null again after a normal return or an exception.
        getProcessor().setUnderEvaluationVariableSet(this);
        try {
            return evaluateAssertionType(instance, evaluationContext);
        } finally {
            this.evaluatingInstance = null;
            getProcessor().setUnderEvaluationVariableSet(null);
        }

    }

    @Override
    public XMLFragment getEvaluationContext() {
        return this.evaluatingInstance;
    }

    /**
     * Performs the static checks of this assertion.
     */
    public void staticCheck() throws XFValidationException {

        getProcessor().setUnderEvaluationVariableSet(this);
        try {
            checkVariables();

            // peformed the static check and fail if there is a problem
            staticAssertionCheck();

        } catch (XFValidationException e) {
            // The exception is rethrown with context prepended: the friendly name for format 256
            // and the container document's relative URI, so the message points to the failing
            // assertion.
            e.addPrefixMessage(Messages.getString("DuringStaticCheckingOfAssertionWith") + " "
                    + this.getFriendlyName(256, null) + " " + Messages.getString("OnFile") + " "
                    + getContainer().getRelativeURI(getContainerDocumentURI()) + " ");
            throw e;
        } finally {
            getProcessor().setUnderEvaluationVariableSet(null);
        }
    }

    /**
     * The resource XPath expression.
     * 
     * @return
     */
    public abstract String getExpression();

    protected boolean isIgnoreResultOk() {

        // The property is read from the container with a default of "false". Boolean.parseBoolean
        // accepts "true" in any letter case and treats every other value as false.
        String property = getContainer().getProperties().getProperty(
                "http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionSatisfied", "false");
        return Boolean.parseBoolean(property);
    }

    protected boolean isIgnoreResultNotOk() {
        String property = getContainer().getProperties().getProperty(
                "http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionNotSatisfied", "false");
        return Boolean.parseBoolean(property);
    }

    /**
     * Get the assertion expression as HTML tool tip text.
     * 
     * @return
     */
    public String getToolTipText() {
        StringBuilder list = new StringBuilder();

        list.append("<html><body><p>");
        list.append(escapeHtml(getExpression()));
        list.append("</p></body></html>");
        return list.toString();
    }

    private static String escapeHtml(String s) {
        // String.valueOf turns a null expression into "null". The '&' is replaced first so that
        // the ampersands of the entities added afterwards are not escaped a second time.
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbeno.xbrl.om.formula.XBRLVariableSetResource#getFriendlyName(int)
     */
    public String getFriendlyName(int format) {
        // Bit 1024 overrides all other format bits; for example 1280 (1024|256) returns the
        // resource type name.
        if ((format & 1024) == 1024) {
            return getResourceTypeName();
        }
        return super.getFriendlyName(format);
    }

    /**
     * Return the name of the resource type.
     * 
     * @return
     */
    protected abstract String getResourceTypeName();
}
