/*
 * Stores the DTS container from setDTSContainer in a protected field for subclasses.
 */
package com.elbeno.xbrl.om;

public abstract class XBRLProcessorFactoryBase implements XBRLProcessorFactory
{
   protected DTSContainer theDTS = null;
   
   @Override
   public void setDTSContainer(DTSContainer theDTS)
   {
      this.theDTS = theDTS;
   }
}
