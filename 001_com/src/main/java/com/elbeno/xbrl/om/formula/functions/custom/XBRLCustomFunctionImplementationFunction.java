/*
 * Compiles an XBRL custom function implementation (its cfi:input, cfi:step and cfi:output
 * elements) into Saxon expressions and evaluates it as a function call. The constructor reads the
 * inputs, steps and output text into a FunctionCode held by the implementation's library.
 * newInstance then compiles that code through makeExpression, and every copy of the call shares
 * the resulting FunctionCode. A nested call of the same function met during that compilation
 * becomes a recursive call resolved against the root copy. At run time, iterate builds a fresh
 * stack frame, binds the arguments by input name, evaluates each step in order and returns the
 * lazy iterator of the output expression.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlcfieInputMismatch;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * Call of a custom function implementation: evaluates the implementation's steps
 * and then its output expression.
 *
 */

public class XBRLCustomFunctionImplementationFunction extends RecursiveFunctionCall {

	private static final long serialVersionUID = -6053800442600828420L;
	
	/**
	 * Implementation resource whose XPath view supplies the input, step and output elements, the
	 * function name and the owning library.
	 */
	private XBRLCustomFunctionImplementation implResource;
	/**
	 * Compiled code shared by every copy made through copy(), so the once-only flags on it guard
	 * work across all copies; it is set by makeExpression, not by the constructor.
	 */
	private FunctionCode fCode;
	
	/**
	 * Parses expr as XPath at the static context's language level, with container as default
	 * container and an optional code injector; a column of -1 is passed to the parser as 0.
	 */
	static Expression parseExpression(String expr, StaticContext env, Container container, int lineNumber, int column, int parserOptions, CodeInjector codeInjector) throws XPathException {
        XPathParser parser = env.getConfiguration().
        										newExpressionParser("XP", false, env.getXPathLanguageLevel());
        parser.setDefaultContainer(container);
        if (codeInjector != null) {
            parser.setCodeInjector(codeInjector);
        }
        if (column == -1) {
            column = 0;
        }
        return parser.parse(expr, lineNumber, column, parserOptions, env);
    }
	
	/**
	 * Explains only the compiled output expression, not the arguments or steps.
	 */
	@Override
	public void explain(ExpressionPresenter out) {
		fCode.subExp.explain(out);
	}
	
	/**
	 * Constructor
	 * 
	 */
	private XBRLCustomFunctionImplementationFunction() {
	}
	
	/**
	 * The mode is part of the library key, so a recursive call gets a FunctionCode separate from
	 * the normal code of a function with the same name and arity.
	 */
	enum FunctionMode {
		NORMAL, RECURSIVECALL
	}
	
	/**
	 * Registers the new FunctionCode before checking arity, and throws XFxbrlcfieInputMismatch
	 * when the library already holds code for this name and input count or when the input count
	 * differs from the declared arity; a validation error while reading the declaration is
	 * reported the same way.
	 */
	public XBRLCustomFunctionImplementationFunction(XBRLCustomFunctionImplementation ci) throws XFxbrlcfieInputMismatch {
		this.implResource = ci;
		
		XPathOnXMLFragment xPath = this.implResource.getXPath();
		
		// Get the input declarations of the custom function
		XdmValue customFunctionInputsNodeList = xPath.evaluateList("cfi:input");
		
		// if there is no code available for this function we recreate it
		FunctionId id = new FunctionId(FunctionMode.NORMAL, this.implResource.getFunctionName(), customFunctionInputsNodeList.size());
		
		// The cast requires the implementation's library to be an
		// XBRLCustomFunctionImplementationLibrary.
		XBRLCustomFunctionImplementationLibrary library = (XBRLCustomFunctionImplementationLibrary)this.implResource.getLibrary();
				
		if(library.getFunctionCode(id) == null) {
			
			FunctionCode fNew = new FunctionCode();
			
			library.putFunctionCode(id, fNew);

			// check parameters
			try {
				if(customFunctionInputsNodeList.size() != implResource.getFunctionDeclaration().getArity()) {
					throw new XFxbrlcfieInputMismatch(ci);
				}
			} catch (XFValidationException e) {
				throw new XFxbrlcfieInputMismatch(ci);
			}
			
			// Get input declarations
			fNew.inputs = new QName[customFunctionInputsNodeList.size()];
			// Sized to the input count and left full of nulls; adoptChildExpression fills it in
			// order.
			this.argument = new Expression[fNew.inputs.length];
			
			XdmSequenceIterator i = customFunctionInputsNodeList.iterator();
			for(int index = 0; i.hasNext(); index++) {
				NodeInfo entry = ((XdmNode)i.next()).getUnderlyingNode();
				// Input names keep document order, so input i binds to argument i.
				fNew.inputs[index] = ((XMLFragment)entry).getAttributeQNameValue(new QName("name"));
			}
			
			// Get Steps to evaluate
			XdmValue customFunctionStepsNodeList = xPath.evaluateList("cfi:step");
			
			// Steps keep document order because each one is compiled and evaluated after those
			// before it.
			fNew.steps = new Step[customFunctionStepsNodeList.size()];
			
			XdmSequenceIterator j = customFunctionStepsNodeList.iterator();
			for(int index = 0; j.hasNext(); index++) {
				NodeInfo entry = ((XdmNode)j.next()).getUnderlyingNode();
				fNew.steps[index] = new Step((XMLFragment) entry);
			}
			
			// initialize map with input variables to be used during execution.
			fNew.inputVariables = new TreeMap<>();
			
			// Only the output text is kept here; makeExpression parses it once inputs and step
			// variables have been declared.
			fNew.output = xPath.evaluateString("cfi:output");
		} else {
			throw new XFxbrlcfieInputMismatch(ci);
		}
	}
	
	@Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {

		// A compilation error saved by newInstance is rethrown on every evaluation.
		if(error != null) {
			throw error;
		}
		if(fCode == null || fCode.subExp == null) {
			throw new XPathException("No code was generated for custom function " 
								+ this.toString() + " due to XPath errors in used functions");
		}
		
		// Create a new execution stack frame
        XPathContextMajor newc2;
        Step[] steps;
        Expression subExp;
        
        // define the start position of the next variable to be defined in the stack 
        // it is set to the number of input variables as they will be set in the bottom positions of the stack
        int startAt = fCode.inputs == null ? 0 : fCode.inputs.length;
        if (fCode.steps != null) {
        	for(Step expression : fCode.steps) {
        		// The +1 after each step reserves one slot for that step's own variable beyond the
        		// slots its expression uses.
        		startAt = ExpressionTool.allocateSlots(expression.expression, startAt, null) + 1;
        	}
        }
        // The result is the frame size used for a non-recursive call.
        int initialNumberOfVariables = ExpressionTool.allocateSlots(fCode.subExp, startAt, null);
        
        
        // A recursive copy's subExp is only a marker for the root function, so it is run through
        // the root's code with a frame rebuilt from the caller.
        boolean execute = !(fCode.subExp instanceof XBRLCustomFunctionRecursiveFunctionCall);
        if(execute) { // normal iterate implementation
        // Set all steps evaluation arguments with arguments from current context
        
	        newc2 = context.newCleanContext();
			// getAnother gives the body its own copy of the caller's focus, so evaluating it does
			// not move the caller's iterator.
			newc2.setCurrentIterator(context.getCurrentIterator().getAnother());
			
			// A fresh SlotManager hands out slots 0, 1, ... in order, so input i lands in slot i,
			// matching the slots reserved above.
			SlotManager map = new SlotManager(0);
			newc2.setStackFrame(map, new Sequence[0]);	
			newc2.getStackFrame().setStackFrameValues(new Sequence[initialNumberOfVariables]);
			
			// bind the input arguments
			if(this.argument != null) {
	        	SlotManager manager = newc2.getStackFrame().getStackFrameMap();
	        	
		        for(int i = 0; i < this.argument.length; i++) { // iterate through arguments
		        	StructuredQName qname = XMLTools.structuredQName(fCode.inputs[i]);
		        	
		        	int slotnumber = manager.allocateSlotNumber(qname);
		        	
					// Arguments are evaluated in the caller's context and fully materialized, so
					// the body reads fixed values rather than re-evaluating the caller's
					// expressions.
					SequenceIterator iter = argument[i].iterate(context);
		        	Sequence val = SequenceExtent.makeSequenceExtent(iter);
		        	newc2.setLocalVariable(slotnumber, val);
		        }
			}
			
			steps = fCode.steps;
			subExp = fCode.subExp;

        } else { // Implementation function of a recursive function.
        	
        	
        	// The parameter holder supplies the argument count, the resolved root supplies the
        	// input names, steps and output, and this call supplies the argument values.
        	XBRLCustomFunctionRecursiveFunctionCall recursion = (XBRLCustomFunctionRecursiveFunctionCall)fCode.subExp;
        	XBRLCustomFunctionImplementationFunction callee = (XBRLCustomFunctionImplementationFunction) recursion.getParameterHolder();
        	XBRLCustomFunctionImplementationFunction calleeParent = (XBRLCustomFunctionImplementationFunction) recursion.getResolved();
        	
        	// The recursive function calls are treated differently because they need a correct stack frame to be called
        	// In order to implement this we use the following techniques:
        	// 1. Iterate over all variable bindings of the parent and get the QNames
        	// 2. Then a comparison is done against each of the parameters for the recursive function to check if there
        	//    is a binding needed.
        	// 3. If no binding is needed then we find the original binding
        	
        	StackFrame oldStackFrame = context.getStackFrame();
        	
        	// Every binding visible in the caller's frame is copied by name into the new frame, so
        	// names the recursive body uses without rebinding keep the caller's values.
        	SlotManager oldStackFrameVariableMap = oldStackFrame.getStackFrameMap();
			
			XPathContextMajor newContext = (context).newContext();
			
			SlotManager newVariableMap = new SlotManager(0); 
			newContext.setStackFrame(newVariableMap, new Sequence[0]);
			newContext.getStackFrame().setStackFrameValues(
					new Sequence[oldStackFrameVariableMap.getVariableMap().size()]);
			
			for(StructuredQName bindingName: oldStackFrameVariableMap.getVariableMap()) {
				// find the slot of the binding in the old stack frame
				int slot = findOrGetSlotNumber(context,bindingName);
				newContext.setLocalVariable(newVariableMap.allocateSlotNumber(bindingName), oldStackFrame.getStackFrameValues()[slot]);
			}
			
			// bind the input arguments
			if(callee.argument != null) {
		        // An input name already copied from the caller reuses its slot and is overwritten;
		        // an unknown name gets a new slot and the frame grows by one.
		        for(int i = 0; i < callee.argument.length; i++) { // iterate through arguments
		        	StructuredQName qname = XMLTools.structuredQName(calleeParent.fCode.inputs[i]);
		        	
		        	int slotnumber = 0;
		        	
		        	slotnumber = findOrGetSlotNumber(newContext,qname);
		        	
		        	SequenceIterator iter = this.argument[i].iterate(context);
		        	
		        	Sequence val = SequenceExtent.makeSequenceExtent(iter);
		        	newContext.setLocalVariable(slotnumber, val);
		        }
			}		
			// The root's steps and output run against the rebuilt frame.
			steps = calleeParent.fCode.steps;
			subExp = calleeParent.fCode.subExp;
			newc2 = newContext;
        }
        
        // The steps are contained as a sequence     	       	
        for(Step xs : steps) {
        	// Steps run first, in order, so each can store its variable before later steps and the
        	// output read it.
        	xs.evaluate(newc2);
        }

        // The output is returned as a lazy iterator over the frame the steps filled.
        SequenceIterator iter = subExp.iterate(newc2);

		return iter;
    }
	
	/**
	 * Finds qname by linear search of the frame's variable map, where a name's position equals its
	 * slot; if absent, allocates a new slot and grows the value array by one, e.g. map [a, b] and
	 * name c give slot 2 and an array of length 3.
	 */
	private int findOrGetSlotNumber(XPathContext context, StructuredQName qname) {
		int oldSlot = 0;
		
		StackFrame oldStackFrame = context.getStackFrame();
    	SlotManager newVariableMap = oldStackFrame.getStackFrameMap();
		
		for(StructuredQName bindingName: newVariableMap.getVariableMap()) {
			if(bindingName.equals(qname)) {
				return oldSlot;
			}
			oldSlot++;
		}
		
		int slotnumber = -1;
		
		slotnumber = newVariableMap.allocateSlotNumber(qname);
		Sequence[] t = oldStackFrame.getStackFrameValues();
		oldStackFrame.setStackFrameValues(Arrays.copyOf(t, t.length+1));
		
		return slotnumber;
	}
	
	/**
     * Add a subexpression to the first free argument position
     */

    @Override
    public void adoptChildExpression(Expression expression) {
        // Puts the expression in the first null argument position; when every position is filled
        // it is dropped without error.
        for (int i=0; i<argument.length; i++) {
        	if(argument[i] == null) {
            argument[i] = expression;
            break;
        	}
        }
    }
    
    /**
     * Only the arguments are exposed as operands, so visits of the operands do not reach the steps
     * and output held in the shared code.
     */
    @Override
    public Iterable<Operand> operands() {
    	
    	List<Operand> operands;
    	operands = new ArrayList<Operand>(2);
    	for (Expression op: argument) {
        	if(op != null) {
        		Operand o = new Operand(op, OperandRole.NAVIGATE);
        		operands.add(o);
        	}
        }
        
        // once optimized, allocate the slots of the step and output expressions
        if(fCode.optimized && !fCode.allocated) {
        	fCode.allocated = true;
        	
        	ArrayList<Expression> expressions = new ArrayList<Expression>();
        	
        	if(fCode.steps != null) {
        		for(Step s : fCode.steps) {
        			if(s.expression != null) expressions.add(s.expression);
        		}
        	}
    		if(fCode.subExp != null) {
    			expressions.add(fCode.subExp);
    		}
    		
    		if(fCode.ic != null) {
    			
    			SlotManager map = fCode.ic.getStackFrameMap();
    			
    	    	int n = map.getNumberOfVariables();
    	    					
				for (Expression e : expressions) {
					n = ExpressionTool.allocateSlots(e, n, map);
				}
    		}
        	
        }
        
        return operands;
    }
    
    
    
    /**
     * This method prepares the evaluation tree per each input parameter and
     * the output parameter
     * 
     */
    
    private void makeExpression(StaticContext env, Container container, RecursiveFunctionCall orig, FunctionCall o, boolean recursive, int argLength) {
    	
    	// The recursive flag selects a separate library entry, so a nested call never reuses or
    	// overwrites the root function's compiled code.
    	FunctionId id = new FunctionId(recursive?FunctionMode.RECURSIVECALL:FunctionMode.NORMAL, 
    								   implResource.getFunctionName(),
    								   argLength);
			
    	XBRLCustomFunctionImplementationLibrary library = (XBRLCustomFunctionImplementationLibrary)implResource.getLibrary();
		
    	FunctionCode fNew = library.getFunctionCode(id);

    	if(fNew == null) {
    		fNew = new FunctionCode();
			
			library.putFunctionCode(id, fNew);
	
	    }
	
		((XBRLCustomFunctionImplementationFunction)o).fCode = fNew;
		
		// Marking code prepared before compiling it stops a re-entrant call for the same key from
		// compiling it twice.
		if(fNew.prepared) return;
		
		Step lStep = null;
		int lStepNumber = 0;
		
		try {
			
			fNew.prepared = true;

			if(recursive) {
				fNew.steps = null;
				// Recursive code holds no steps and only records the root call and this copy.
				fNew.subExp = new XBRLCustomFunctionRecursiveFunctionCall(orig,o);
			} else {
				
				Processor host = implResource.getContainer().getConfiguration();

				EnterpriseConfiguration configuration = (EnterpriseConfiguration) host.getUnderlyingConfiguration();
				
				// Schema target namespaces of the configuration are made importable in the compile
				// context, so step and output expressions can name schema types.
				Set<String> namespaces = configuration.getSuperSchema().getTargetNamespaces();
				
				fNew.ic = new IndependentContext(host.getUnderlyingConfiguration());
				
				if(fNew.ic.getConfiguration() instanceof EnterpriseConfiguration) {
					fNew.ic.setImportedSchemaNamespaces(namespaces);
				}
				
				fNew.ic.setNamespaceResolver(implResource.getXPathNamespaceContext());
				
				implResource.getProcessor().addXFILibrary(fNew.ic);
				implResource.getProcessor().addRSLibrary(fNew.ic);
				implResource.getProcessor().addXFFLibrary(fNew.ic);
				implResource.getProcessor().addXFMLibrary(fNew.ic);
				implResource.getProcessor().addCustomLibraries(fNew.ic);
								
				int expnr = 0;
				
				if(fNew.inputs != null) {
					for(int i = 0; i < fNew.inputs.length; i++) {
						
						// Input variables are declared first, keyed 0 to n-1, matching the slots
						// that iterate binds them to.
						fNew.inputVariables.put(expnr, fNew.ic.declareVariable(XMLTools.qnameValue(fNew.inputs[i])));
						expnr++;
					}
				}
	
				// process Steps to be done before
				for(Step s : fNew.steps) {
					// The counter is raised before compiling, so error messages number steps from
					// 1.
					lStepNumber ++;
					lStep = s;
					
					// Each step is compiled before its own variable is declared, so it sees the
					// inputs and earlier steps but not itself; the count it returns moves the key
					// past its expression's positions.
					expnr += s.makeExpression(fNew.ic, container);
					// set position as next expression
					fNew.inputVariables.put(
							expnr, fNew.ic.declareVariable(XMLTools.qnameValue(s.getName())));
					
					expnr ++;
				}
	
				// Parser options 1 and column -1 are passed as given; the output is parsed last,
				// so it sees every input and step variable.
				Expression exp = XBRLCustomFunctionImplementationFunction.parseExpression(fNew.output, fNew.ic, container, 0, -1, 1, null);
															
				fNew.subExp = exp; 
				
				// set the container of any expression that wasn't prepared yet.
				// this is needed during evaluation time
				fNew.subExp.setContainer(container);
			}
		} catch (XPathException e) {
			// The XPath error is kept so that later evaluation rethrows it, then wrapped with the
			// resource identifier and, when a step was being compiled, its number and document
			// URI.
			error = e;
			throw new XFRuntimeException("During compilation of custom function implementation identified by '"
					+ XBRLResource.getResourceIdentifier(implResource)
					+ "' the following XPath Expression error was raised '"
					+ e.getMessage() + (lStep == null?"'":"'. The problem was detected at step " + lStepNumber
							+  " the file where the implementation is defined is: "
							+ implResource.getContainerDocumentURI()
							),e);
		}
	}
	
	/**
	 * Performs no argument checks; arity is enforced only by the constructor against the function
	 * declaration.
	 */
	protected void checkArguments(ExpressionVisitor visitor) throws XPathException {

    }
	
	/**
	 * Guard against re-entry, since the output expression may contain a recursive call back to
	 * this function.
	 */
	private boolean computingGetItemType = false;
	private ItemType lastCalculatedType = null;
	
	@Override
	public ItemType getItemType() {
		// While re-entered, the last computed type is returned, or any item if none was computed
		// yet.
		if(computingGetItemType) {
			if(lastCalculatedType != null) {
				return lastCalculatedType;
			} else {
				return Type.ITEM_TYPE;
			}
		} else {
			computingGetItemType = true;
			try  {
				if(fCode.subExp == null) {
					return Type.ITEM_TYPE;
				} else {
					lastCalculatedType = fCode.subExp.getItemType();
					return lastCalculatedType;
				}
			}  finally{
				computingGetItemType = false;
			}
		}
	}
	
	private boolean computingCardinality = false; 
	/**
	 * -999 marks that no cardinality has been computed yet.
	 */
	private int lastComputedCardinality = -999;

	protected int computeCardinality() {
		// While re-entered, the last computed cardinality is returned, or zero-or-more if none was
		// computed yet.
		if(computingCardinality) {
			if(this.lastComputedCardinality != -999) {
				return this.lastComputedCardinality;
			} else {
				return StaticProperty.ALLOWS_ZERO_OR_MORE;
			}
		} else {
			computingCardinality = true;
			try {
				if(fCode.subExp == null) {
					return StaticProperty.ALLOWS_ZERO_OR_MORE;
				} else {
					lastComputedCardinality = fCode.subExp.getCardinality();
					return lastComputedCardinality;
				}
			}  finally{
				computingCardinality = false;
			}
		}
	}
	
	/**
	 * Depth of newInstance calls in progress on this object; root holds the copy being compiled at
	 * depth zero until the outermost call returns.
	 */
	private int nested = 0;
	private RecursiveFunctionCall root = null;
	private XPathException error = null;
	
	@Override
	public RecursiveFunctionCall newInstance( StaticContext env, Container container) throws XPathException {
		/*
		 * A custom function calls itself within its own implementation. While the
		 * root call is being compiled, any nested instance of the same function is
		 * compiled as a recursive call resolved against that root.
		 */
		
		if(root == null || nested == 0) { // we are not doing a recursive call, put this call as root and return
			// The first call copies this object as the root and compiles it normally; newInstance
			// re-entered on this object while that runs yields recursive copies tied to the root.
			nested ++;
			try {
				root = this.copy();
				makeExpression(env, container, null, root, false, this.argument.length);
				return root;
			} catch(XFRuntimeException e) {
				Throwable t = e.getCause();
				if(t instanceof XPathException) {
					// The XPath cause is kept on this object so that iterate rethrows it.
					error = (XPathException)t;
				}
				throw e;
			} finally{
				nested --;
				// Clearing root only when the outermost call unwinds lets all nested calls in
				// between resolve against the same root.
				if(nested == 0)
					root = null;
			}
		} else {
			nested ++;
			try {
				XBRLCustomFunctionImplementationFunction copy = this.copy();
				makeExpression(env, container, root, copy, true, this.argument.length);
				return copy;
			} catch(XFRuntimeException e) {
				Throwable t = e.getCause();
				if(t instanceof XPathException) {
					error = (XPathException)t;
				}
				throw e;
			} finally{
				nested --;
				if(nested == 0)
					root = null;
			}
		}
	}

	/**
	 * Copy this function call
	 */

	@Override
	public XBRLCustomFunctionImplementationFunction copy() {
		// The copy shares the resource and compiled code, gets an argument array of the same
		// length full of nulls to be filled by adoptChildExpression, and does not carry over error
		// or root.
		XBRLCustomFunctionImplementationFunction c = new XBRLCustomFunctionImplementationFunction();
		c.implResource = implResource;
		c.fCode = fCode;
		if (argument != null) {
			c.argument = new Expression[argument.length];
		}
		return c;
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(XMLTools.qnameToString2(implResource.getFunctionName()));
		
		if(fCode == null) {
			sb.append("=");
			sb.append(implResource.toString());
		} else {
			Expression [] args = {};
			// A recursive copy shows the arguments recorded by its recursive call instead of its
			// own.
			if( fCode.subExp instanceof XBRLCustomFunctionRecursiveFunctionCall) {
				args = ((XBRLCustomFunctionRecursiveFunctionCall)fCode.subExp).getArguments();
			} else {
				args = argument;
			}
            
			if (args == null) {
        		sb.append("()");
            } else {
            	sb.append("(");
                for (int i=0; i<args.length; i++) {
                	if(i > 0) sb.append(",");
                	// A null argument is printed as $ followed by the matching input name.
                	if(args[i] == null) { // we are calling from a parent
                		sb.append("$");
                		if(fCode.inputs[i] != null) {
                			sb.append(XMLTools.qnameToString2(fCode.inputs[i]));
                		} else {
                			sb.append("null");
                		}
                	} else {

                    	sb.append(args[i].toString());
                	}
			}
			sb.append(")");
            	
            }
  
		}
    	return sb.toString();
	}
	
	@Override
	public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
		// Arguments are optimized on every copy, but the shared code only once, by the first copy
		// to get here.
		if(argument != null) {
			for(int i = 0; i < argument.length; i++) {
				argument[i] = argument[i].optimize(visitor, contextItemType);
			}
		}
		// the shared function code is optimized only once
		if(!fCode.optimized) {
			// The flag is set before optimizing, so a recursive call met inside the shared code
			// does not optimize it again.
			fCode.optimized = true;
			if(fCode.steps != null) {
				for(Step s : fCode.steps) {
					s.optimize(visitor, contextItemType);
				}
			}
			fCode.subExp = visitor.optimize(fCode.subExp, contextItemType);
		}
		return this;
	}
	
	@Override
	public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
		// Arguments are type-checked on every copy; the flag set first stops recursive re-entry
		// from checking the shared code again.
		if(argument != null) {
			for(int i = 0; i < argument.length; i++) {
				argument[i] = argument[i].typeCheck(visitor, contextItemType);
			}
		}
		// the shared function code is type checked only once
		if(!fCode.typechecked) {
			fCode.typechecked = true;
			if(fCode.steps != null) {
				for(Step s : fCode.steps) {
					s.typeCheck(visitor, contextItemType);
				}
			}
			fCode.subExp = visitor.typeCheck(fCode.subExp, contextItemType);
		}
		return this;
	}
	
	@Override
	public Expression simplify(ExpressionVisitor visitor) throws XPathException {
		// Arguments are simplified on every copy; the shared steps and output are simplified once,
		// with the flag set before the work.
		if(argument != null) {
			for(int i = 0; i < argument.length; i++) {
				argument[i] = argument[i].simplify(visitor);
			}
		}
		// the shared function code is simplified only once
		if(!fCode.simplified) {
			fCode.simplified = true;
			if(fCode.steps != null) {
				for(Step s : fCode.steps) {
					s.simplify(visitor);
				}
			}
			fCode.subExp = visitor.simplify(fCode.subExp);
		}
		return this;
	}

}
