package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

abstract public class XFI_ImplicitFilterOptimizableImpl extends XFFunction implements XFI_ImplicitFilterOptimizable {

	private static final long serialVersionUID = -48869631495905779L;

	// one optimizer per thread, taken from the under evaluation variable set
	// and released again when that variable set is cleared
	private ThreadLocal<XFIImplicitFilterOptimizer> optimizer = new ThreadLocal<XFIImplicitFilterOptimizer>();

	/**
	 * The first call on a thread takes the optimizer from the variable set under evaluation and
	 * registers a clear hook. Later calls on that thread reuse the cached optimizer until that
	 * variable set is cleared.
	 */
	protected XFIImplicitFilterOptimizer getOptimizer() {
		XFIImplicitFilterOptimizer result = optimizer.get();
		if (result == null) {
			result = getFormulaProcessor().getUnderEvaluationVariableSet().getXFIImplicitFilterOptimizer();
			result.addOnClear(new Runnable() {

				@Override
				public void run() {
					// The hook deregisters itself and drops this thread's cached entry, so the
					// next getOptimizer call fetches the optimizer of the then current variable
					// set.
					optimizer.get().removeOnClear(this);
					optimizer.remove();
				}
			});
			optimizer.set(result);
		}
		return result;
	}

	/**
	 * checks if the first argument value is the instance document under evaluation and returns it as XBRLInstanceRootNode
	 * 
	 * @param functionName name of the function, used in error messages
	 * @param xpc the XPath context
	 * @return the root node of the instance under evaluation
	 * @throws XPathException if the first argument is not the instance under evaluation
	 */
	protected XBRLInstanceRootNode getRootNode(String functionName, XPathContext xpc) throws XPathException {
		// The type is checked first, so a non-root argument always gets the XPTY0004 error, even
		// when evaluation has been interrupted.
		Item args0 = argument[0].evaluateItem(xpc);

		if (!(args0 instanceof XBRLInstanceRootNode)) {
			throw new XPathException(functionName + " the first argument is not evaluated to an XBRL report!",
					"XPTY0004");
		}
		// A missing instance under evaluation means evaluation was interrupted, so this is
		// reported as an interruption rather than a type error.
		XBRLInstance underEvalInstance = getFormulaProcessor().getContainer().getUnderEvaluationInstance();
		if (underEvalInstance == null) {
			// evaluation interrupted
			throw new XPathException(new InterruptedException());
		}
		// Identity check: a root node of another loaded instance passes the type test but still
		// fails here.
		if (!((NodeInfo) args0).isSameNodeInfo(underEvalInstance.getInstanceRootNode())) {
			// evaluated root was not under evaluation
			String qName = XMLTools.qnameToString3((((XMLFragment) args0).getNodeName()));
			throw new XPathException(functionName + " the first argument avaluates to '" + qName
					+ "' which is not an XBRL report!", "XPTY0004");
		}
		return (XBRLInstanceRootNode) args0;
	}
}
