/*
 * Collects the errors, fatal errors and warnings reported during schema validation or a
 * transformation into three lists instead of failing at once. Only fatalError rethrows, and only
 * while ignoreFatalErrors is off. Afterwards callers can drop schema-of-schemas warnings with
 * fixup, copy everything into an XBRLValidationReport with merge, build one deduplicated message
 * with getPreparedErrorMessage, or attach the errors to a throwable with addToException; clear
 * empties the lists for reuse.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLInconsistencyXMLWarning;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

public class XBRLSchemaErrorListener implements ErrorListener
{

   /**
    * The getters return these lists themselves, so callers see later additions and the effect of
    * clear.
    */
   private List<TransformerException> vErrors = new LinkedList<TransformerException>();
   private List<TransformerException> vFatalErrors = new LinkedList<TransformerException>();
   private List<TransformerException> vWarnings = new LinkedList<TransformerException>();
   private boolean ignoreFatalErrors = false;
   
   /**
    * Basic constructor
    */
   public XBRLSchemaErrorListener()
   {
      super();
   }
   
   @Override
   public void error(TransformerException exception) throws TransformerException
   {
      // Recorded without throwing, so processing continues past ordinary errors.
      this.vErrors.add(exception);
   }

   
   public Collection<TransformerException> getErrors()
   {
      return this.vErrors;
   }
   
   
   @Override
   public void fatalError(TransformerException exception) throws TransformerException
   {
      if (this.ignoreFatalErrors)
         return;
      
      // the summary message is skipped when the individual errors were already collected
      if (exception.getMessage().startsWith("One or more validation errors were reported"))
      {
         if (!this.vErrors.isEmpty())
            return;
      }
      
      this.vFatalErrors.add(exception);

      // Rethrowing lets the caller stop processing; when the summary message is skipped above,
      // nothing is thrown.
      throw exception;
   }

   
   public Collection<TransformerException> getFatalErrors()
   {
      return this.vFatalErrors;
   }

   
   public void setIgnoreFatalErrors(boolean ignoreFatalErrors)
   {
      this.ignoreFatalErrors = ignoreFatalErrors;
   }
   
   
   @Override
   public void warning(TransformerException exception) throws TransformerException
   {
      this.vWarnings.add(exception);
   }

   public void clear()
   {
	 this.vErrors.clear();
	 this.vFatalErrors.clear();
	 this.vWarnings.clear();  
   }
   
   /**
    * @param vr XBRLValidationReport
    * @return XBRLValidationReport
    */
   public XBRLValidationReport merge(XBRLValidationReport vr)
   {
      // Fatal errors and errors both become XBRLValidationException entries with code 590, fatal
      // ones first; warnings become inconsistencies.
      for (TransformerException exception : this.vFatalErrors)
         vr.addException(new XBRLValidationException(590, exception));

      for (TransformerException exception : this.vErrors)
         vr.addException(new XBRLValidationException(590, exception));

      for (TransformerException exception : this.vWarnings)
         vr.addInconsistency(new XBRLInconsistencyXMLWarning(exception));
      
      return vr;
   }
   
   public void fixup()
   {
	   boolean found = true;
	   
	   // remove warnings about the schema of schemas
	   while (found)
	   {
		   found = false;
		
		   for (TransformerException te : this.vWarnings)
		   {
			   String s = te.getLocationAsString();
			   if (s != null && s.contains("http://www.w3.org/2001/XMLSchema.xsd"))
			   {
				   // Removing inside the for-each invalidates its iterator, so the loop breaks and
				   // the outer while rescans from the start until a full pass removes nothing.
				   this.vWarnings.remove(te);
				   found = true;
				   break;
			   }
		   }
	   }
   }
   
   public String getPreparedErrorMessage()
   {
	   // Shared by both sections, so a message already listed under fatal errors is not repeated
	   // under other errors.
	   HashSet<String> hSet = new HashSet<String>();
	   
	   StringBuilder errorMessage = new StringBuilder();

	   if (this.vFatalErrors != null && !this.vFatalErrors.isEmpty())
	   {
		   errorMessage.append("Fatal Errors: ");
		   
		   boolean first = true;
		   
		   for (TransformerException e : this.vFatalErrors)
		   {
			   if (e.getLocator() == e && e instanceof SourceLocator)
				   e.setLocator((SourceLocator)e);

			   // Removing the "; Column#: -1" text keeps messages without a column number free of
			   // that placeholder.
			   String str = e.getMessageAndLocation().replace("; Column#: -1", "");
			   
			   if (!hSet.contains(str))
			   {
				   hSet.add(str);
				   
				   if (first)
					   first = false;
				   else
					   errorMessage.append(", ");
				   
				   errorMessage.append(str);
			   }
		   }
	   }
	   
	   if (this.vErrors != null && !this.vErrors.isEmpty())
	   {
		   errorMessage.append(" Other Errors: ");
		   
		   boolean first = true;
		   
		   for (TransformerException e : this.vErrors)
		   {
			   if (e.getLocator() == e  && e instanceof SourceLocator)
				   e.setLocator((SourceLocator)e);

			   String str = e.getMessageAndLocation().replace("; Column#: -1", "");
			   
			   if (!hSet.contains(str))
			   {
				   hSet.add(str);
				   
				   if (first)
					   first = false;
				   else
					   errorMessage.append(", ");
				   
				   errorMessage.append(str);
			   }
		   }
	   }
	   
	   // trim removes the leading space of " Other Errors: " when there were no fatal errors; an
	   // empty string means nothing was collected.
	   return errorMessage.toString().trim();
   }
   
   /**
    * Warnings are not attached; fatal errors come first, then errors, each added as a suppressed
    * exception of e.
    */
   public void addToException(Throwable e)
   {
	  if (this.vFatalErrors != null)
	  {
		   Iterator<TransformerException> it = this.vFatalErrors.iterator();
		   
		   while (it.hasNext())
			   e.addSuppressed(it.next());
	  }
	  
	  if (this.vErrors != null)
	  {
		   Iterator<TransformerException> it = this.vErrors.iterator();
		   
		   while (it.hasNext())
			   e.addSuppressed(it.next());
	  }
   }
}
