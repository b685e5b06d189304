/*
 * Serves as the base for functions whose arguments arrive unresolved. setArguments parks them in
 * incomingArguments, and operands and simplify use that array until argumentsResolved is true,
 * after which they use argument. Subclasses implement checkArguments, which runs during type
 * checking and pre-evaluation. When every argument is a literal, type checking tries to
 * pre-evaluate the call.
 */
package com.elbeno.xbrl.om.formula.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;

public abstract class XFFunctionMultiArguments
    extends XFFunction
{
	private static final long serialVersionUID = -8544447614909573835L;
	protected Expression[] incomingArguments = null;
	/**
	 * This starts false and is not set in this class, and it decides which array operands and
	 * simplify read.
	 */
	protected boolean argumentsResolved = false;

	public void setArguments(Expression[] args) {
		this.incomingArguments = args;
	}

	public Iterable<Operand> operands() {
		Expression[] allArgs = this.argumentsResolved ? this.argument : this.incomingArguments;
		List<Operand> operanda = new ArrayList<Operand>();
		for (Expression e : allArgs) {
			operanda.add(new Operand(e, OperandRole.NAVIGATE));
		}
		return operanda;
	}

	public Expression simplify(ExpressionVisitor visitor) throws XPathException {
		Expression[] allArgs = this.argumentsResolved ? this.argument : this.incomingArguments;
		for (int i = 0; i < allArgs.length; i++) {
			Expression arg2 = visitor.simplify(allArgs[i]);
			if (arg2 != allArgs[i]) {
				adoptChildExpression(arg2);
				if (this.argumentsResolved)
					this.argument[i] = arg2;
				else
					this.incomingArguments[i] = arg2;
			}
		}
		return this;
	}

	public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
		boolean literals = true;
		// Type checking always works on incomingArguments, whatever argumentsResolved says.
		for (int i = 0; i < this.incomingArguments.length; i++) {
			Expression arg2 = visitor.typeCheck(this.incomingArguments[i], contextInfo);
			if (arg2 != this.incomingArguments[i]) {
				adoptChildExpression(arg2);
				this.incomingArguments[i] = arg2;
			}
			if (!(this.incomingArguments[i] instanceof Literal)) {
				literals = false;
			}
		}
		checkArguments(visitor);
		// All-literal arguments allow pre-evaluation. A NoDynamicContextException means a runtime
		// context is needed, so the call is kept for evaluation.
		if (literals)
			try {
				return preEvaluate(visitor);
			} catch (NoDynamicContextException e) {
				return this;
			}
		return this;
	}

	private static String pluralArguments(int args) {
		if (args == 1) {
			return " argument";
		}
		return " arguments";
	}

	protected int checkArgumentCount(int min, int max) throws XPathException {
		int n = this.incomingArguments.length;
		String message = null;
		// For example, min 2 and max 2 with 3 arguments gives "must have 2 arguments", and min 1
		// and max 3 with 0 arguments gives "at least 1 argument". The error is a static XPST0017
		// located at this call; on success the argument count is returned.
		if ((min == max) && (n != min)) {
			message = "Function " + getDisplayName() + " must have " + min + pluralArguments(min);
		} else if (n < min) {
			message = "Function " + getDisplayName() + " must have at least " + min + pluralArguments(min);
		} else if (n > max) {
			message = "Function " + getDisplayName() + " must have no more than " + max +
					pluralArguments(max);
		}
		if (message != null) {
			XPathException err = new XPathException(message, "XPST0017");
			err.setIsStaticError(true);
			err.setLocator(this);
			throw err;
		}
		return n;
	}

	public abstract void checkArguments(ExpressionVisitor paramExpressionVisitor) throws XPathException;

	/**
	 * checkArguments runs again here. The inherited pre-evaluation happens only once the arguments
	 * are resolved; otherwise the call stays as it is.
	 */
	public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
		checkArguments(visitor);
		if (this.argumentsResolved) {
			return super.preEvaluate(visitor);
		}
		return this;
	}
}
