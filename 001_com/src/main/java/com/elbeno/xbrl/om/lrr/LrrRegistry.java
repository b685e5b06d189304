/*
 * Loads the public link role registry into a static map keyed by role URI and answers lookups from
 * it. Loading starts in a background thread when the class is initialised, and getModel blocks
 * until that load finishes before reading the map. The document is fetched through the static
 * resolver, and each role element, then each arcrole element, becomes an LrrEntry.
 */
package com.elbeno.xbrl.om.lrr;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.resolvers.StaticIndependentResolvers;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class LrrRegistry
{
  public static final String LRR_URL = "http://www.xbrl.org/lrr/lrr.xml"; //$NON-NLS-1$
  public static final String LRR_NS = "http://www.xbrl.org/2005/lrr"; //$NON-NLS-1$
  
  /**
   * Written only by LrrInitialization during the background load and read by getModel after its
   * wait, so readers see the map only once it is filled.
   */
  private static Map<String, LrrEntry> loadedEntries = new HashMap<String, LrrEntry>();

    // The LRR model is loaded in a background thread.
    private static final InitializeInThread initializationStatus = new InitializeInThread(new LrrInitialization());
    static {
        initializationStatus.start();
    }
    
	private LrrRegistry()
	{
		// Do nothing
	}
	
	public static LrrEntry getModel(String roleURI)
	{
	  try
    {
      initializationStatus.waitInitialization();
    }
    catch (InterruptedException e)
    {
      // An interrupted wait yields null, the same result as an unknown role URI, so callers cannot
      // tell the two apart.
      return null;
    }
	  
		return loadedEntries.get(roleURI);
	}

  private static class LrrInitialization implements InitializeInThread.Initializable
  {
    @Override
    public void initialize() throws Exception
    {
      XdmNode root = XMLTools.newDocumentBuilder(XMLTools.newProcessor(false), XBRLDocument.getTreeModel(), null).build(StaticIndependentResolvers.getStaticResolver().resolve(LrrRegistry.LRR_URL, null));
      
      // A root that is not a document node is skipped, which leaves the map empty, so every lookup
      // returns null.
      if(root.getNodeKind() == XdmNodeKind.DOCUMENT)
      {
        
        XdmNode lrrNode = (XdmNode) root.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "lrr")).next(); //$NON-NLS-1$
        
        XdmNode rolesNode = (XdmNode) lrrNode.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "roles")).next(); //$NON-NLS-1$
        XdmSequenceIterator roleIter = rolesNode.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "role")); //$NON-NLS-1$
        
        while(roleIter.hasNext())
        {
          XdmNode roleElement = (XdmNode) roleIter.next();
          LrrEntry entry = new LrrEntry(RoleType.role, roleElement);
          loadedEntries.put(entry.getRoleURI(), entry);
        }
        
        
        // Arcroles are stored after roles in the same map, so an arcrole with the same URI as a
        // role replaces the role's entry.
        XdmNode arcrolesNode = (XdmNode) lrrNode.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "arcroles")).next(); //$NON-NLS-1$
        XdmSequenceIterator arcroleIter = arcrolesNode.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "arcrole")); //$NON-NLS-1$
        
        while(arcroleIter.hasNext())
        {
          XdmNode arcroleElement = (XdmNode) arcroleIter.next();
          LrrEntry entry = new LrrEntry(RoleType.arcrole, arcroleElement);
          loadedEntries.put(entry.getRoleURI(), entry);
        }
      }    
    }



  }
	public static enum RoleType
	{
		role,
		arcrole
	}

	public static enum AttributeUse
	{
		optional,
		required,
		prohibited
	}

	public static enum Status
	{
		PWD,
		CR,
		REC,
		NIE,
		PROPOSED,
		IWD,
		ACK,
		RR;
		public static Status parse(String value)
		{
			// Switching on a String throws NullPointerException for a null value, so the caller
			// must pass non-null text; any other unrecognised code returns null.
			switch (value) {
			case "PWD":
				return PWD;
			case "CR":
				return CR;
			case "REC":
				return REC;
			case "NIE":
				return NIE;
			case "PROPOSED":
				return PROPOSED;
			case "IWD":
				return IWD;
			case "ACK":
				return ACK;
			case "RR":
				return RR;
			default: return null;
			}
		}
	};
}
