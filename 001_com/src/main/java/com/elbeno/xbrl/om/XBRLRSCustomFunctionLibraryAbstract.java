/*
 * Base for a Saxon function library that serves the functions of one namespace, given by
 * getFunctionLibraryURI, from entries returned by getFunction. Saxon asks isAvailable and
 * getFunctionSignature at compile time and calls bind to build a call. bind instantiates the
 * entry's implementation class, fills in details, name and arguments, lets the subclass adjust it
 * through prepareFunctionOnBind, then checks the argument count. Names in any other namespace get
 * false or null so other libraries can answer.
 */
package com.elbeno.xbrl.om;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public abstract class XBRLRSCustomFunctionLibraryAbstract<T extends FunctionCallWithDetails> implements FunctionLibrary
{
   private static final long serialVersionUID = 6756202315720934L;
   private static final String function= "Function ";
   
   abstract public String getFunctionLibraryURI();

   abstract public String getFunctionLibraryPrefix();

   /**
    * Looks up an entry by local name and arity; bind passes -1 to ask whether the name exists at
    * any arity.
    */
   abstract public StandardFunction.Entry getFunction(String local, int arity);
   
   /**
    * @param n int
    * @return String
    */
   protected static String pluralArguments(int n)
   {
     // Example: 1 gives " argument" while 0 or 2 give " arguments"; the leading space lets callers
     // append it straight after the number.
     return n==1 ? " argument" : " arguments";
   }

   /**
    * @param actual int
    * @param min int
    * @param max int
    * @param name String
    * @return int
    * @throws XPathException
    */
   protected int checkArgumentCount(int actual, int min, int max, String name)
      throws XPathException
   {
     // Example: min=max=2 with actual 3 reports "must have 2 arguments"; min 1, max 3 with actual
     // 0 reports "must have at least 1 argument".
     if (min==max && actual!=min)
       throw new XPathException(function+Err.wrap(name, Err.FUNCTION)+" must have "+min+pluralArguments(min));
     if (actual < min)
       throw new XPathException(function+Err.wrap(name, Err.FUNCTION)+" must have at least "+min+pluralArguments(min));
     if (actual > max)
       throw new XPathException(function+Err.wrap(name, Err.FUNCTION)+" must have no more than "+max+pluralArguments(max));
     return actual;
   }

   public FunctionLibrary copy()
   {
      // The same instance is returned, so any state a subclass keeps is shared by every copy Saxon
      // makes.
      return this;
   }

   /**
    * @param symbolicName SymbolicName
    * @return boolean
    */
   public boolean isAvailable(SymbolicName symbolicName)
   {
      String uri = symbolicName.getComponentName().getURI();
      String local = symbolicName.getComponentName().getLocalPart();

      if (uri.equals(this.getFunctionLibraryURI()))
      {
         StandardFunction.Entry fe = this.getFunction(local, symbolicName.getArity());
         if (fe == null)
            return false;
         // Arity -1 asks about the name regardless of arity, so only a concrete arity is checked
         // against the entry's range.
         if (symbolicName.getArity()!=-1 &&
                 (symbolicName.getArity() < fe.minArguments || symbolicName.getArity() > fe.maxArguments))
            return false;
         return true;
      }

      return false;
   }

   /**
    * @param qName StructuredQName
    * @param i int
    * @return SequenceType[]
    */
   public SequenceType[] getFunctionSignature(StructuredQName qName, int i)
   {
      String uri = qName.getURI();
      String local = qName.getLocalPart();

      if (uri.equals(this.getFunctionLibraryURI()))
      {
         StandardFunction.Entry fe = this.getFunction(local, i);
         if (fe == null)
            return null;

         // Slot 0 holds the result type built from itemType and cardinality and the argument types
         // follow, so the array is one longer than the argument list.
         SequenceType[] st = new SequenceType[fe.argumentTypes.length+1];
         int idx = 0;
         st[idx++] = SequenceType.makeSequenceType(fe.itemType, fe.cardinality);
         for (SequenceType argType : fe.argumentTypes)
            st[idx++] = argType;

         return st;
      }

      return null;
   }

   /**
    * @param symbolicName SymbolicName
    * @param staticArgs Expression[]
    * @param env StaticContext
    * @param decl Container
    * @return Expression
    * @throws XPathException
    */
   public Expression bind(SymbolicName symbolicName, Expression[] staticArgs, StaticContext env, Container decl)
           throws XPathException
   {
      String uri = symbolicName.getComponentName().getURI();
      String local = symbolicName.getComponentName().getLocalPart();

      if (uri.equals(this.getFunctionLibraryURI()))
      {
         StandardFunction.Entry fe = this.getFunction(local, staticArgs.length);
         if (fe == null)
         {
            // A second lookup with arity -1 separates an unknown name from a known name called
            // with the wrong number of arguments; both cases raise static XPST0017 errors.
            if (this.getFunction(local, -1) == null)
            {
               XPathException err = new XPathException("Unknown "+ this.getFunctionLibraryPrefix()+" function "+local+"()");
               err.setErrorCode("XPST0017");
               err.setIsStaticError(true);
               throw err;
            }
            else
            {
               XPathException err = new XPathException( this.getFunctionLibraryPrefix() +" function "+local+"() cannot be called with "+staticArgs.length+pluralArguments(staticArgs.length));
               err.setErrorCode("XPST0017");
               err.setIsStaticError(true);
               throw err;
            }
         }

         Class implClass = fe.implementationClass;
         FunctionCallWithDetails func = null;
         try
         {
            // The implementation class needs an accessible no-argument constructor; any failure
            // here becomes an AssertionError, not an XPathException.
            func = (T)implClass.newInstance();
         }
         catch (Exception e)
         {
            throw new AssertionError("Failed to load "+this.getFunctionLibraryPrefix()+" function: " + e.getMessage());
         }
         func.setDetails(fe);

         func.setFunctionName(symbolicName.getComponentName());

         func.setArguments(staticArgs);
         // The hook runs after details, name and arguments are set, so the subclass sees a fully
         // populated call.
         prepareFunctionOnBind((T)func);

         int actual = staticArgs.length;
         // Throws when staticArgs.length lies outside the entry's minArguments to maxArguments
         // range.
         checkArgumentCount(actual, fe.minArguments, fe.maxArguments, local);
         
         return func;
         
      } // end of if (uri)

      return null;
   }

   /**
    * 
    * @param caller classes extending this object can perform evaluations and set values
    * on the function
    */
   protected abstract void prepareFunctionOnBind(T caller);

   /**
    * @param symbolicName SymbolicName
    * @param env StaticContext
    * @param decl Container
    * @return FunctionItem
    * @throws XPathException
    */
   public FunctionItem getFunctionItem(SymbolicName symbolicName, StaticContext env, Container decl)
     throws XPathException
   {
     return null;
   }
}
