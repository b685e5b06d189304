package com.elbeno.xbrl.om;

import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * A class indicates that some functions call may have additional information.
 * Those additional data have provide some detailes or configuration of this
 * function call.
 */
public abstract class FunctionCallWithDetails extends FunctionCall {

	/** An information about function call: a function name, type of argument etc. */
	protected StandardFunction.Entry details;

	/** A code of the current function call. */
	protected int operation;

	/**
	 * Sets additional details class. An object of this class set additional function
	 * details.
	 *
	 * @param details
	 *            An additional information class.
	 */
	public void setDetails(StandardFunction.Entry details) {
		// details must not be null here, and its opcode is copied into operation.
		this.details = details;
		this.operation = this.details.opcode;
	}

	/**
	 * Return an additional information and details object. This can be used by
	 * calling class to provide type checking and optimization.
	 *
	 * @return The additional details class object.
	 */
	public StandardFunction.Entry getDetails() {
		return details;
	}

	/**
	 * Checks the argument count and the type of every argument.
	 */
	public void checkArguments(ExpressionVisitor visitor) throws XPathException {
		// This needs details to be set, unlike getRequiredType and computeCardinality, which fall
		// back to permissive values when it is null.
		checkArgumentCount(details.minArguments, details.maxArguments);
		for (int i = 0; i < argument.length; i++) {
			checkArgument(i, visitor);
		}
	}

	protected void checkArgument(int i, ExpressionVisitor visitor) throws XPathException {
		// A role is built for each argument, so a type error names the function and the argument
		// position.
		RoleLocator role = new RoleLocator(0, getFunctionName(), i);
		role.setErrorCode(getErrorCodeForTypeErrors());
		argument[i] = TypeChecker.staticTypeCheck(argument[i], getRequiredType(i),
				visitor.getStaticContext().isInBackwardsCompatibleMode(), role, visitor);
	}

	/**
	 * Get the error code to be returned when the function arguments don't match the
	 * required type.
	 *
	 * @return the error code to be used.
	 */
	public String getErrorCodeForTypeErrors() {
		// XPTY0004 is the standard XPath type error code.
		return "XPTY0004";
	}

	@SuppressWarnings("JavadocReference")
	protected SequenceType getRequiredType(int arg) {
		// Without details, every argument is accepted as any sequence.
		if (details == null) {
			return SequenceType.ANY_SEQUENCE;
		} else {
			// arg must lie within argumentTypes, or an ArrayIndexOutOfBoundsException follows.
			return details.argumentTypes[arg];
		}
	}

	/**
	 * Get the static cardinality of the expression
	 */
	public int computeCardinality() {
		if (details == null) {
			return StaticProperty.ALLOWS_ZERO_OR_MORE;
		} else {
			return details.cardinality;
		}
	}

}
