package com.elbeno.xbrl.om;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base interface to implement file sources for the multi DTS validation service.
 *
 */

public interface MultiDTSValidationFile
{
  public InputStream getInputStream() throws IOException;
  public String getName();
  /**
   * Used as the system id of an open DTS instance, and its parent folder as the local base for
   * that DTS.
   */
  public File getInstanceFile();
}
