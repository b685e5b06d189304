/*
 * Static helpers that locate the user's application directory and files under it, build a
 * semicolon-separated search list for catalog files, choose a documents folder and set up the
 * Swing look and feel. readUserPath picks the base directory, and createRSPropertiesDir creates
 * the application folder below it; getUserPropertiesFileName, getCatalogPath and findUserFileName
 * build on these two. setupGUI sets the look and feel before calling configureKeys, which reads
 * the new look-and-feel defaults and, on Mac, rewrites key bindings through checkInputMap and
 * checkKey.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.Platform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class RSStaticAndUser  {
	
	private static final Logger log = Logger.getLogger( RSStaticAndUser.class);

	/**
	 * Folder created under the base directory from readUserPath; it holds the user properties
	 * files.
	 */
	public static final String RSHomeDir = "ReportingStandardXBRLTools";
	/**
	 * Catalog folder name that getCatalogPath looks for under user.home and under ALLUSERSPROFILE.
	 */
	public static final String RSHomeCatalogDir = "Reporting Standard XBRL Catalog";
	public static final String RSEnvVarHomeDir = "XBRLRSHOME";
	/**
	 * Highest-priority source for the base directory in readUserPath, checked ahead of the
	 * XBRLRSHOME variable.
	 */
	public static final String RSEnvPropHomeDir = "xbrl.rs.home";
	/**
	 * Directory that getCatalogPath joins with the file name to form its second candidate.
	 */
	public static final String RSEnvPropCatalogDir = "xbrl.rs.catalog";
	/**
	 * Base for getEnvCatalogPath, which gives the first catalog candidate, and for
	 * getUserDefaultTaxonomyPath.
	 */
	private static final String RSEnvXBRLCatalogPath = "XBRLCATALOGPATH";

	private static final String APPDATA = "APPDATA";
	private static final String ALLUSERSPROFILE = "ALLUSERSPROFILE";

	public static String shortDateDateFormat = "yyyy-MMM-dd";
	public static String longDateDateFormat = "EEE, d MMM yyyy HH:mm:ss Z";
	
	/**
	 * Returns the first non-null of: system property xbrl.rs.home, variable XBRLRSHOME, variable
	 * APPDATA, then property user.home. Where APPDATA is not set, the home directory is used.
	 */
	private static String readUserPath() {
		log.debug("Entering obtaining user path");
		log.debug("Reading from property " + RSEnvPropHomeDir);
		String userDir = System.getProperty(RSEnvPropHomeDir);
		if( userDir==null) {
			log.debug("not found, reading from environtment variable " + RSEnvVarHomeDir);
			userDir = System.getenv(RSEnvVarHomeDir);
		}
		if( userDir==null) {
			log.debug("not found, reading from environtment variable " + APPDATA);
			userDir = System.getenv(APPDATA);
		}
		if( userDir==null) {
			log.debug("not found, reading from property "+"user.home");
			userDir = System.getProperty("user.home");
		}
		log.debug("user path is " + ( userDir == null ? "(null)" : userDir));
		return userDir;
	}


	/**
	 * Creates the application directory as a side effect. For example, with only user.home set to
	 * /home/u, "Proxy.properties" becomes "/home/u/ReportingStandardXBRLTools/Proxy.properties".
	 */
	public static String getUserPropertiesFileName(String filename) {
		StringBuilder fullName = new StringBuilder();
		fullName.append( createRSPropertiesDir());
		fullName.append(File.separatorChar);
		fullName.append(filename);
		log.debug("User Properties file name is " +fullName.toString());
		return fullName.toString();
	}

	/**
	 * Creates the directory only when it is missing. A failed mkdirs is logged but the path is
	 * still returned, so the failure shows only when a file under it is opened.
	 */
	public static String createRSPropertiesDir() {
		StringBuilder rsUserPropertiesPath = new StringBuilder();
		rsUserPropertiesPath.append(readUserPath());
		rsUserPropertiesPath.append(File.separatorChar);
		rsUserPropertiesPath.append(RSHomeDir);
		File dirs = new File(rsUserPropertiesPath.toString());
		if( ! dirs.exists())
			try {
				if( ! dirs.mkdirs())
					log.error("Cannot create user directory, no error reported, path is: "
							+ rsUserPropertiesPath.toString());
			} catch( Exception e) {
				XMLTools.noopExceptionIgnored(e);
				log.error("Cannot create user directory", e);
			}
		return rsUserPropertiesPath.toString();
	}
	
	
	
	/**
	 * Use this for migration of previous versions of properties files from userhome directly to our subdirectory
	 * 
	 * @param fromDir
	 * @param toDir
	 */
	public static void updateAllProperityFilesToNewLocation(File fromDir, File toDir) {
		// Makes sure the standard application directory exists even when toDir names another path.
		createRSPropertiesDir();
		toDir.mkdirs();
		// The match is case-insensitive, so a file named X.PROPERTIES is moved too.
		File[] listFiles = fromDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".properties");
			}
		});
		// listFiles returns null when fromDir is not a readable directory; in that case nothing is
		// moved.
		if( listFiles != null) {
			for( File propertiesFrom : listFiles) {
				String propertyFileName = propertiesFrom.getName();
				propertiesFrom.renameTo(new File( toDir, propertyFileName));
			}
		}
	}
	
	/**
	 * The catalog path is used by Reporting Standard implementations to locate catalog files.
	 * The value of the catalogPath property should be comprised of "absolute" paths separated by semicolon, e.g.
	 * 		/path1/filename1;/path2/filename2;
	 * @param filename
	 * @return the semicolon separated list of candidate catalog file paths
	 */
	public static String getCatalogPath(String filename) {
		
		// Path key that treats backslash and slash alike
		class ClsHarmnizedStringPath {
			String harmonizedStringPath;

			ClsHarmnizedStringPath(String path) {
				// Backslashes become slashes, so "C:\cat\a.xml" and "C:/cat/a.xml" count as the
				// same candidate; the comparison stays case-sensitive.
				this.harmonizedStringPath = path.replace('\\', '/');
			}

			@Override
			public int hashCode() {
				return harmonizedStringPath.hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				if( obj instanceof ClsHarmnizedStringPath)
					return harmonizedStringPath.equals(((ClsHarmnizedStringPath)obj).harmonizedStringPath);
				return false;
			}
		}
		// Records the candidates already added, so each path appears once, at its first position.
		// For example, with only user.home=/home/u set and file f.xml, the result is
		// "/home/u/ReportingStandardXBRLTools/f.xml;/home/u/Reporting Standard XBRL
		// Catalog/f.xml;f.xml".
		HashSet<ClsHarmnizedStringPath> knownPaths = new HashSet<>();
		StringBuilder catalogPathProperty = new StringBuilder();
		// First priority to environment variable 
		String filePathInEnvironPath = getEnvCatalogPath(filename);
		// When XBRLCATALOGPATH is unset this is an empty string, which the isEmpty test skips.
		ClsHarmnizedStringPath harmnizedStringPath = new ClsHarmnizedStringPath( filePathInEnvironPath);
		if ( ! filePathInEnvironPath.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
			catalogPathProperty.append(filePathInEnvironPath);
			knownPaths.add(harmnizedStringPath);
			catalogPathProperty.append(";");
		}
		// The system property holds the catalog directory path name,
		// the file name is appended
		String rsCatalogEnvProperty = System.getProperty(RSEnvPropCatalogDir);
		if ( rsCatalogEnvProperty != null) {
			StringBuilder filePathInPropertyValueStr = new StringBuilder();
			filePathInPropertyValueStr.append( rsCatalogEnvProperty);
			// Adds a separator only when the directory lacks one, so "/c" and "/c/" both give
			// "/c/f.xml".
			if( ! rsCatalogEnvProperty.endsWith(File.separator))
				filePathInPropertyValueStr.append(File.separatorChar);
			filePathInPropertyValueStr.append(filename);
			String filePathInPropertyValue = filePathInPropertyValueStr.toString();
			harmnizedStringPath = new ClsHarmnizedStringPath( filePathInPropertyValue);
			if( ! filePathInPropertyValue.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
				catalogPathProperty.append(filePathInPropertyValue);
				knownPaths.add(harmnizedStringPath);
				catalogPathProperty.append(";");
			}
		}
		// Then the user properties directory
		String uno = getUserPropertiesFileName(filename);
		harmnizedStringPath = new ClsHarmnizedStringPath( uno);
		if (! uno.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
			catalogPathProperty.append(uno);
			knownPaths.add(harmnizedStringPath);
			catalogPathProperty.append(";");
		}
		// Then the catalog directory in the user home directory
		StringBuilder homeDirectory = new StringBuilder();
		String homeDirectoryString = System.getProperty("user.home");
		homeDirectory.append(homeDirectoryString);
		if( ! homeDirectoryString.endsWith(File.separator))
			homeDirectory.append( File.separatorChar);
		homeDirectory.append( RSHomeCatalogDir);
		homeDirectory.append( File.separatorChar);
		homeDirectory.append( filename);
		String usr = homeDirectory.toString();
		harmnizedStringPath = new ClsHarmnizedStringPath(usr);
		if( ! usr.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
			catalogPathProperty.append(usr);
			knownPaths.add(harmnizedStringPath);
			catalogPathProperty.append(";");
		}
		// Then the catalog directory in ALLUSERSPROFILE
		String allUsersProfile = System.getenv(ALLUSERSPROFILE);
		if ( allUsersProfile != null) {
			StringBuilder filePathInPropertyValueStr = new StringBuilder();
			filePathInPropertyValueStr.append( allUsersProfile);
			if( ! allUsersProfile.endsWith(File.separator))
				filePathInPropertyValueStr.append(File.separatorChar);
			filePathInPropertyValueStr.append( RSHomeCatalogDir);
			filePathInPropertyValueStr.append( File.separatorChar);
			filePathInPropertyValueStr.append(filename);
			String filePathInPropertyValue = filePathInPropertyValueStr.toString();
			harmnizedStringPath = new ClsHarmnizedStringPath( filePathInPropertyValue);
			if( ! filePathInPropertyValue.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
				catalogPathProperty.append(filePathInPropertyValue);
				knownPaths.add(harmnizedStringPath);
				catalogPathProperty.append(";");
			}
		}
		// Finally the bare file name, resolved relative to the current directory
		String filePathInPropertyValue = filename;
		harmnizedStringPath = new ClsHarmnizedStringPath( filePathInPropertyValue);
		// Listed last, so a lookup relative to the working directory is tried only after every
		// directory. If it matches an earlier entry it is skipped, and the result then keeps a
		// trailing ";".
		if ( ! filePathInPropertyValue.isEmpty() && ! knownPaths.contains(harmnizedStringPath)) {
			catalogPathProperty.append(filePathInPropertyValue);
			knownPaths.add(harmnizedStringPath);
			// No ";" required at end of path list
		}
		return catalogPathProperty.toString();
	}
	
	/**
	 * Close errors are logged at debug level only, so cleanup never replaces the caller's result
	 * with an exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			log.debug("Cannot close stream", e);
		}
	}

	public static String getMyXBRLDocumentsFolder() {
		
		String documentLagerbuchfolder = null;

		if (Platform.WINDOWS_OS) {
			Process process = null;
			try {
				// Queries the registry for the Personal shell folder; waitFor blocks until the
				// command ends.
				process  = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v personal");
				process.waitFor();
				InputStream inputStream = process.getInputStream();
				// After the process exits, available() gives the bytes already buffered from its
				// output. The text is split on runs of two or more whitespace characters, and the
				// token at index 4 is taken as the folder.
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				String documentfolder = new String(buffer);
				String[] sid = documentfolder.split("\\s\\s+");
				documentLagerbuchfolder = sid[4]+File.separator+Messages.getString("RSStaticAndUser.MyXBRLFolder");
				
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so that callers can still see it.
				Thread.currentThread().interrupt();
				log.warn("Interrupted while reading the documents folder, using the default folder", e1);
			} catch (Throwable e1) {
				// Any failure, including too few tokens, leaves the folder null, so the
				// home-directory default below applies.
				log.warn("Cannot read the documents folder, using the default folder", e1);
			} finally {
				// Closes all three process streams, so the child's pipes are released on every
				// path.
				if (process != null) {
					closeQuietly(process.getInputStream());
					closeQuietly(process.getErrorStream());
					closeQuietly(process.getOutputStream());
				}
			}
		}
        else if(Platform.MAC_OS) {
        	documentLagerbuchfolder = System.getProperty("user.home") + File.separator + "Documents" + File.separator + Messages.getString("RSStaticAndUser.MyXBRLFolder");
        }
        else if(Platform.UNIX_OS || Platform.SUN_OS) {
        	
        }
        
        // Reached on Unix and Sun systems and after a failed Windows lookup.
        if(documentLagerbuchfolder == null) {
        	documentLagerbuchfolder = System.getProperty("user.home")+File.separator+Messages.getString("RSStaticAndUser.MyXBRLFolder");
        }

        // Makes sure the folder exists before returning it; an existing folder is left as it is.
        new File( documentLagerbuchfolder).mkdirs();
        return documentLagerbuchfolder;
	}
	
	/**
	 * Returns "" when XBRLCATALOGPATH is unset or cannot be read. Otherwise it joins that path and
	 * the name with "/" unless the path already ends in a slash or backslash, so "C:\cat\" and
	 * "a.xml" give "C:\cat\a.xml".
	 */
	public static String getEnvCatalogPath( String newFileName) {
		StringBuilder sb = new StringBuilder();
		String resolverEnvironPath;
		try {
			resolverEnvironPath = System.getenv(RSEnvXBRLCatalogPath);
			if (resolverEnvironPath != null) {
				sb.append(resolverEnvironPath);
				if (!resolverEnvironPath.endsWith("/") && !resolverEnvironPath.endsWith("\\")) {
					sb.append("/");
				}
				sb.append(newFileName);
			}
		} catch( SecurityException e1) {
		}
		return sb.toString();
	}

	public static void setupGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);

		try {
			String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
			
	        // Nimbus replaces the system look and feel whenever it is installed; otherwise the
	        // system one stays.
	        for (UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
	            if ("Nimbus".equals(info.getName())) {
	                systemLookAndFeelClassName = info.getClassName();
	                break;
	            }
	        }
	        UIManager.setLookAndFeel(systemLookAndFeelClassName);

	        // Sets the TextPane[Disabled].backgroundPainter look-and-feel default to the
	        // TextPane.background value from the UIManager defaults.
	        UIManager.getLookAndFeelDefaults().put("TextPane[Disabled].backgroundPainter", 
	        		UIManager.getDefaults().get("TextPane.background"));

	        // Fix key bindings issue, call this after you set the look and feel
	        configureKeys();

		} catch (ClassNotFoundException e) {
			// Every look-and-feel failure is fatal and is rethrown unchecked with its cause
			// attached.
			throw new RuntimeException( "Cannot create GUI", e);
		} catch (InstantiationException e) {
			throw new RuntimeException( "Cannot create GUI", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException( "Cannot create GUI", e);
		} catch (UnsupportedLookAndFeelException e) {
			throw new RuntimeException( "Cannot create GUI", e);
		}
	}
	
    /** Fix key bindings issue, call this after you set the look and feel */
    private static void configureKeys() {
        // Runs only on Mac; on other platforms the defaults are left untouched.
        if (Platform.MAC_OS) {
            // Search for buggy key bindings and fix them
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            Set<Map.Entry<Object, Object>> defaultsEntrySet = defaults.entrySet();
			for (Map.Entry<Object, Object> entry : defaultsEntrySet) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof UIDefaults.LazyInputMap) {
                    UIDefaults.LazyInputMap lazyInputMap = (UIDefaults.LazyInputMap) value;
                    // Each lazy input map is built here with createValue(null) so it can be
                    // inspected. Only when checkInputMap adds a binding is the built map stored
                    // back in place of the lazy entry.
                    Object object = lazyInputMap.createValue(null);
                    if (object instanceof InputMap) {
                        if (checkInputMap((InputMap) object)) {
                            defaults.put(key, object);
                        }
                    }
                }
            }
        }
    }
 
    /** Finds and fixes bad mappings in the input map */
    private static boolean checkInputMap(InputMap inputMap) {
        boolean fix = false;
 
		// Each checkKey result is stored before it is OR-ed in, so every check runs. Writing fix =
		// fix || checkKey(...) would stop calling checkKey after the first true result.
		boolean isFixFirst = checkKey(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_C, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixFirst;
        
        boolean isFixSecond = checkKey(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_V, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixSecond;
 
        boolean isFixThird = checkKey(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_X, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixThird;
        
        boolean isFixForth = checkKey(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_A, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixForth;
        
        // The actions bound to Ctrl with arrow keys, both plain and with Shift, are also bound to
        // Alt with the same arrows.
        boolean isFixFifth = checkKey(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK, inputMap);
        fix = fix || isFixFifth;
        
        boolean isFixSixth = checkKey(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK, inputMap);
        fix = fix || isFixSixth;
        
        boolean isFixSeventh = checkKey(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixSeventh;
        
        boolean isFixEigth = checkKey(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixEigth;
 
        boolean isFixNinth = checkKey(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK, inputMap);
        fix = fix || isFixNinth;
        
        boolean isFixTenth = checkKey(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK, inputMap);
        fix = fix || isFixTenth;
        
        boolean isFixEleventh = checkKey(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixEleventh;
        
        boolean isFixTwelfth = checkKey(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixTwelfth;
 
        // The actions on Home and End, both plain and with Shift, are copied to Meta+Left and
        // Meta+Right.
        boolean isFixEnd = checkKey(KeyEvent.VK_END, 0,
				KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixEnd;
        
        boolean isFixHome = checkKey(KeyEvent.VK_HOME, 0,
				KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK, inputMap);
        fix = fix || isFixHome;
        
        boolean isFixShiftEnd = checkKey( KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixShiftEnd;
        
        boolean isFixShiftHome = checkKey(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK,
				KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, inputMap);
        fix = fix || isFixShiftHome;
 
        return fix;
    }
    
    /** Fix a buggy key mapping if found */
    private static boolean checkKey(
    		int keyCode, // Buggy key to look for
			int modifiers, // Buggy modifiers to expect
			int newKeyCode, // New key
			int newModifiers, // New modifiers
			InputMap inputMap // Input Map to change
		) {
        KeyStroke key = KeyStroke.getKeyStroke(keyCode, modifiers);
        // The old stroke keeps its binding. The action is also put under the new stroke, replacing
        // whatever that stroke had before.
        Object action = inputMap.get(key);
        if (action != null) {
            KeyStroke newKey = KeyStroke.getKeyStroke(newKeyCode, newModifiers);
            inputMap.put(newKey, action);
            return true;
        }
        return false;
    }
	
	/**
	 * With XBRLCATALOGPATH set, returns its URI form followed by "Other/"; otherwise it returns
	 * the working directory as a URI with a trailing slash. A SecurityException returns whatever
	 * was built so far, possibly "".
	 */
	public static String getUserDefaultTaxonomyPath() {
		StringBuilder sb = new StringBuilder();
		String resolverEnvironPath;
		try {
			// We determine the base from the XBRLCATALOGPATH if it is given
			resolverEnvironPath = System.getenv(RSEnvXBRLCatalogPath);
			if (resolverEnvironPath != null) {
				try {
					// Text like "/x/cat" parses as a URI and is kept, giving "/x/cat/Other/". A
					// Windows path with backslashes fails to parse and goes through File.toURI
					// instead.
					URI uri = new URI(resolverEnvironPath);
					sb.append(uri.toASCIIString());
				} catch( URISyntaxException e) {
					try {
						File file = new File( resolverEnvironPath);
						sb.append(file.toURI().toASCIIString());
					} catch (Exception e3) {
						sb.append(resolverEnvironPath);
					}
				}
				if (!sb.toString().endsWith("/") && !sb.toString().endsWith("\\")) {
					sb.append("/");
				}
				sb.append("Other");
				sb.append("/");
			} else {
				// otherwise, the directory from which the application was launched
				String uri = System.getProperty("user.dir");
				File file = new File(uri);
				String userDir = URITools.fixFileSchemeURIToString( file.toURI());

				sb.append(userDir);
				if (!userDir.endsWith("/") && !userDir.toString().endsWith("\\")) {
					sb.append("/");
				}
			}
				
		} catch( SecurityException e1) {
		}
		return sb.toString();
	}

	/**
	 * Unlike getUserPropertiesFileName, this creates nothing. It checks the application directory
	 * first, then the name relative to the working directory, and returns null if neither exists.
	 */
	public static String findUserFileName(String filename) {
		String userPath = readUserPath() + File.separatorChar + RSHomeDir + File.separatorChar + filename;
		File potentialFile = new File( userPath);
		if( potentialFile.exists())
			return potentialFile.getAbsolutePath();
		potentialFile = new File(filename);
		if( potentialFile.exists())
			return potentialFile.getAbsolutePath();
		return null;
	}

}
