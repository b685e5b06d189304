/*
 * Describes an object carrying a local file, a package name and a version, each through a setter
 * and getter.
 */
package com.elbeno.xbrl.om;

import java.io.File;

public interface XBRLSourceCatalogInterface
{

   public void setLocalFile(File localFile);
   public File getLocalFile();

   public void setPackageName(String ruleSetName);
   public String getPackageName();
   
   public void setVersion(String version);
   public String getVersion();
}
