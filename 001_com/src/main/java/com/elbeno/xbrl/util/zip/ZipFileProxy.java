/*
 * Indexes the entries of a zip that lie below an inner path prefix, so they can be browsed like
 * folders through File objects. The constructor opens the zip, and parse fills a map from each
 * folder key, ending in a slash, to that folder's children. getFiles turns one folder's children
 * into ZipEntryFileProxy objects whose parent is this proxy. If the zip cannot be opened, exists
 * reports false and only the empty root folder is known.
 */
package com.elbeno.xbrl.util.zip;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * This class simulates the File object for the content of a zip file below a given inner path.
 * Entries are indexed by folder, and the File instances returned use this instance as a proxy for parent
 */
public class ZipFileProxy extends File
{

	private static final long serialVersionUID = -3523491564494619148L;
	
	/**
	 * Maps a folder key to its children. Child keys are paths relative to the prefix; a folder
	 * found along an entry's path stores its name without the slash, and a listed entry stores an
	 * empty string.
	 */
	protected Map<String, HashMap<String, String>> hash; 
	
	ZipFile zipfile;
	private boolean bExists=true;
	private URI base;
	private String localZipPath;
	private static final String defaultRootName = "Root of Taxonomy catalog file";
	private String name = "";
	
	public ZipFileProxy(File file, URI resolved, String prefix){
		this(defaultRootName,file,resolved,prefix);
	}
	
	public ZipFileProxy(String name, File file, URI resolved, String prefix){
		super("");
		this.base=resolved;
		this.localZipPath=prefix;
		this.name = name;
		try
		{
			hash=new HashMap<String, HashMap<String, String>>();
			HashMap<String, String> hmRoot = new HashMap<String, String>();
			// The root map is registered under both the empty key and the resolved URI text, so
			// either key lists the top level.
			hash.put("",hmRoot);
			hash.put(resolved.toString(),hmRoot);
			
			zipfile=new ZipFile(file, ZipFile.OPEN_READ);
			parse(zipfile.entries());
		}
		catch(IOException e)
		{
			bExists=false;
		}
	}

	public String getPath(){
		return localZipPath;
	}
	
	public boolean exists(){
		return bExists;
	}
	
	public String getName(){
		return name;
	}

	public File getParentFile(){
		return null;
	}
	
	public File getCanonicalFile() throws IOException{
		return this;
	}
	
	public URI getBase()
	{
		return base;
	}
	
	public File[] getFiles(String start)
	{
		// An unknown folder key yields an empty array, and entry order follows the hash map's key
		// order.
		Map<String, String> hm = hash.get(start);		
		
		if(hm == null){
			return new File[0];
		}
		
		File[] temp = new File[hm.size()];
		int pos = 0;		
		for(String zdir : hm.keySet()){
			temp[pos++] = new ZipEntryFileProxy(this, zipfile,zdir,this);
		}
		
		return temp;
	}
	
    private void parse(Enumeration<? extends ZipEntry> entries)
    {
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (entryName.startsWith(localZipPath))
            {
                String resolvedName = entryName.substring(localZipPath.length());
                
                //in case we have an inner folder entry, we remove the "/" from the last key element
                if(entry.isDirectory() && entryName.length()>localZipPath.length())
                {
                	resolvedName=entryName.substring(localZipPath.length(),entryName.length()-1);
                }
                
                //register every parent folder of the entry in the folder of its own parent
                String lastFolder = "";
                int p;
                // Each slash in the relative name marks a folder. With prefix pkg/ and entry
                // pkg/a/b/c.xsd, a/ is added under the root and a/b/ under a/, each with its own
                // empty map, and then a/b/c.xsd is listed under a/b/.
                for (int start = 0; (p = resolvedName.indexOf("/",start)) >= 0; start = p + 1)
                {
                		String sClue = resolvedName.substring(0, p + 1);
                		
                		HashMap<String, String> hmTemp = hash.get(lastFolder);
                		if(hmTemp.get(sClue)==null) 
                		{
                			hmTemp.put(sClue, sClue.substring(0, sClue.length() - 1));
                			hash.put(sClue, new HashMap<String, String>());
                		}
                		lastFolder=sClue;
                }
                
                //now file
                String sClue1 = resolvedName.substring(0, resolvedName.lastIndexOf("/") + 1);

                if(entry.isDirectory() && !hash.containsKey(entryName.substring(localZipPath.length())))
                {
                	hash.put(entryName.substring(localZipPath.length()), new HashMap<String, String>());
                }
                // The entry equal to the prefix itself has an empty relative name and is not
                // listed.
                if(!entryName.substring(localZipPath.length()).isEmpty())
                {
                	Map<String, String> temp = hash.get(sClue1);
                	temp.put(entryName.substring(localZipPath.length()),"");
                }
            }
        }
    }
}
