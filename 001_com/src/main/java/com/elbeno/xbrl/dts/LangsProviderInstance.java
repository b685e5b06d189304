package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds the shared LangsProvider and combines its languages with those used in a DTS.
 */
public class LangsProviderInstance {

	private static LangsProvider staticInstance = null;

	public static void setLangsProviderInstance(LangsProvider newInstance) {
		staticInstance = newInstance;
	}

	public static LangsProvider getLangsProviderInstance() {
		if (staticInstance == null) {
			staticInstance = new LangsProviderBasic();
		}
		return staticInstance;
	}
	
	/**
	 * Converts es-ES to es
	 * @param lang
	 */
	private static String toISO639_1(String lang){
		
		// "es-ES" gives "es". A string with no dash, or one starting with a dash, is returned as
		// is, with case kept.
		int dashLoc = lang.indexOf('-');
		
		if(dashLoc > 0){
		//no need to lowercase!
			return lang.substring(0,dashLoc);
		}
		
		return lang;
		
	}
	
	/**
	 * Filters the languages already present in the document, ordering them by either <br>
	 * 1. the combined language set <br>
	 * or<br> 2. languages by the user. <br>
	 * If none matches, returns the system language followed by "en".
	 */
	public static Iterator<String> getLangsCombined(DTSContainer dts) {
		
		// retrieve languages, limit them to those present in the document and the languages selected
		String locLang;

		List<String> vLangsIntersect = new LinkedList<String>();

		// Maps a base language to the document language. When two document languages share a base,
		// e.g. "en-US" then "en-GB", the later one wins.
		Map<String,String> ht3 = new HashMap<String,String>();
		
		for (String docLang : GeneralIterable.asIterator(dts.getLanguages())) {
			//convert to iso639_1
			locLang = docLang;
			ht3.put(toISO639_1(locLang),locLang);
		}

		Iterator<String> iLangs = GeneralIterable.asIterator(LangsProviderInstance
				.getLangsProviderInstance().getLangs()).iterator();

		String origLocLang;
		String isoLocLang = null;

		// The result follows provider preference. Two preferred languages with the same base, e.g.
		// "en-US" and "en", add the same document language twice.
		while (iLangs.hasNext()) {
			origLocLang = iLangs.next();
			isoLocLang = toISO639_1(origLocLang);

			locLang = ht3.get(isoLocLang);

			if (locLang != null) {
				vLangsIntersect.add(ht3.get(isoLocLang));
			}
		}
		
		boolean nonIntersectedList = false;

		if (vLangsIntersect.isEmpty()) {

			// Second attempt: the comma-separated user-languages property of the DTS, "en" when
			// unset, matched against the document languages the same way.
			String langs = dts.getProperties().getProperty(
					"http://www.reportingstandard.com/properties/user-languages");

			//Default user language
			if (langs == null) {
				langs = "en";
			}

			nonIntersectedList = true;
			StringTokenizer st2 = new StringTokenizer(langs, ",");

			while (st2.hasMoreTokens()) {

				locLang = st2.nextToken();
				
				locLang = toISO639_1(locLang);

				locLang = ht3.get(locLang);

				if (locLang != null) {
					vLangsIntersect.add(locLang);

				}
			}

		}

		Iterator<String> iLangsRet = vLangsIntersect.iterator();

		// Returns the matches when either pass found some.
		if (!nonIntersectedList || iLangsRet.hasNext()) {
			return iLangsRet;
		}
		
			// Last resort: the system language and "en", even when the document uses neither.
			vLangsIntersect.add(toISO639_1(System.getProperty("user.language")));
			
			vLangsIntersect.add("en");
			
			return vLangsIntersect.iterator();

	}

	
}
