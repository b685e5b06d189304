package com.elbeno.xbrl.om;

/**
 * Objects validated through a plug-in that keep the resulting report until invalidated.
 */
public interface XBRLValidation
{
   /**
    * Scope for invalidate(Direction), choosing which related objects have their reports
    * invalidated.
    */
   enum Direction
   {
      THIS, ALL, UP, DOWN, DOWN_DOCUMENTS
   }

   /**
    * This method return the XBRL Validation Report
    * 
    * @return XBRLValidationReport
    */
   public XBRLValidationReport getValidationReport();

   
   /**
    * This method validate the XML Object using the PlugIn passed.
    * 
    * @return XBRLValidationReport
    */
   public XBRLValidationReport validate(XBRLPlugInProcessor pi);
   
   /**
    * This method invalidates the validation report
    */
   public void invalidate();
   

   /**
    * This method invalidates the validation reports
    * @param dir
    */
   public boolean invalidate(Direction dir);
   
   /**
    * This method returns true if this object (or related ones upon request)
    * is on validation
    * 
    */
   public boolean isOnValidation();
}
