package com.elbeno.xbrl.om;

import com.rs.lic.LicenseVerifier;

/**
 * This class contains features about the underlying execution platform.
 * It is used as a namespace to keep it all together.
 *
 */

public final class Platform
{
  /**
   * These flags come from substring tests on the lower-cased os.name, done once at class load.
   * Each test is independent and none excludes another.
   */
  public static final boolean WINDOWS_OS =
          System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
  public static final boolean MAC_OS =
          System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;
  public static final boolean UNIX_OS =
          (System.getProperty("os.name").toLowerCase().indexOf("nix") >= 0) ||
                  (System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0) ||
                  (System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0);
  public static final boolean SUN_OS =
          (System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0);
  private static LicenseVerifier verifier = null;

  /**
   * A single <code>LicenseVerifier</code> per process.
   *
   * @return The same license verifier each time.
   */
  public static synchronized LicenseVerifier getVerifier()
  {
    // Synchronized so that concurrent first calls still create a single verifier.
    if (verifier == null)
    {
      verifier = new LicenseVerifier();
    }
    return verifier;
  }

  public static final int JAVA = 0;
  public static final int DOTNET = 1;

  /**
   * This class always reports JAVA.
   */
  public static int getPlatform()
  {
    return JAVA;
  }
}
