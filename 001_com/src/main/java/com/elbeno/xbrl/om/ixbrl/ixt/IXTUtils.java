/*
 * Gives the static tables and helpers used by inline XBRL transformation functions. Month names
 * and abbreviations in many languages and Indian Saka month names are turned into month numbers,
 * and month numbers are turned back into names. Two-digit years are expanded and Japanese era
 * years are converted. Saka and Gregorian dates are converted both ways, and a transformation
 * function object is made from a qualified name. The static blocks fill monthNames and eraStart
 * into one numberByKey map, which toMonth, toMonthEx and eraYear then read.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.sf.saxon.functions.StandardFunction;

public class IXTUtils {

	// Full month names by language code
	static Map<String, String[]> monthNamesLang = new HashMap<>();
	static {
		// Each array is read by toMonthName at index month - 1. Keys are lower case because
		// toMonthName lowercases the language before lookup. An absent language makes get return
		// null, and indexing that null throws NullPointerException.
		monthNamesLang.put("en",
				new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September",
						"October", "November", "December" });
		monthNamesLang.put("in", new String[] { "जनवरी", "फरवरी", "मार्च", "अप्रैल", "मई", "जून", "जुलाई", "अगस्त",
				"सितंबर", "अक्टूबर", "नवंबर", "दिसंबर" });
		monthNamesLang.put("dk",
				new String[] { "januar", "februar", "marts", "april", "maj", "juni", "juli", "august", "september",
						"oktober", "november", "december" });
		monthNamesLang.put("bg", new String[] { "януари", "февруари", "март", "април", "май", "юни", "юли", "август",
				"септември", "октомври", "ноември", "декември" });
		monthNamesLang.put("cs", new String[] { "Ledna", "Února", "Března", "Dubna", "Května", "Června", "Července",
				"Srpna", "Září", "Října", "Listopadu", "Prosince" });
		monthNamesLang.put("de", new String[] { "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
				"September", "Oktober", "November", "Dezember" });
		monthNamesLang.put("el",
				new String[] { "Ιανουάριος", "Φεβρουάριος", "Μαρτίου", "Απρίλιος", "Μαΐου", "Ιούνιος", "Ιούλιο",
						"Αύγουστος", "Σεπτέμβριος", "Οκτώβριο", "Νοεμβρίου", "Δεκεμβρίου" });
		monthNamesLang.put("es", new String[] { "enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto",
				"septiembre", "octubre", "noviembre", "diciembre" });
		monthNamesLang.put("et", new String[] { "Jaanuaril", "Veebruaril", "Märtsil", "Aprillil", "Mai", "Juuni",
				"Juuli", "Augustini", "Septembril", "Oktoobril", "Novembril", "Detsembril" });
		monthNamesLang.put("fi", new String[] { "tammikuu", "helmikuu", "maaliskuu", "huhtikuu", "toukokuu", "kesäkuu",
				"heinäkuu", "elokuu", "syyskuu", "lokakuu", "marraskuu", "joulukuu" });
		monthNamesLang.put("fr", new String[] { "Janvier", "Fevrier", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août",
				"Septembre", "Octobre", "Novembre", "Décembre" });
		monthNamesLang.put("hr", new String[] { "siječanj", "veljača", "ožujak", "travanj", "svibanj", "lipanj",
				"srpanj", "kolovoz", "rujan", "listopad", "studeni", "prosinac" });
		monthNamesLang.put("hu", new String[] { "január", "február", "március", "április", "május", "június", "július",
				"augusztus", "szeptember", "október", "november", "december" });
		monthNamesLang.put("it", new String[] { "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio",
				"agosto", "settembre", "ottobre", "novembre", "dicembre" });
		monthNamesLang.put("lt", new String[] { "Sausio m\u0119n", "Vasario m\u0119n", "Kovo m\u0119n", "Baland\u017eio m\u0119n", "Gegu\u017e\u0119",
				"Bir\u017eelio m\u0119n", "Liepa", "Rugpj\u016b\u010dio m\u0119n", "Rugs\u0119jo m\u0119n", "Spalio m\u0119n", "Lapkrit\u012f", "Gruod\u012f" });
		monthNamesLang.put("lv", new String[] { "Janvārī", "Februāris", "Martā", "Aprīlī", "Maijā", "Jūnijs", "Jūlijs",
				"Augusts", "Septembrī", "Oktobris", "Novembrī", "Decembrī" });
		monthNamesLang.put("nl", new String[] { "januari", "februari", "maart", "april", "mei", "juni", "juli",
				"augustus", "september", "oktober", "november", "december" });
		monthNamesLang.put("no", new String[] { "januar", "februar", "mars", "april", "mai", "juni", "juli", "august",
				"september", "oktober", "november", "desember" });
		monthNamesLang.put("pl", new String[] { "Stycznia", "Luty", "Marzec", "Kwietnia", "Maja", "Czerwca", "Lipiec",
				"Sierpnia", "Wrzesień", "Październik", "Listopad", "Grudnia" });
		monthNamesLang.put("pt", new String[] { "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho",
				"Agosto", "Setembro", "Outubro", "Novembro", "Dezembro" });
		monthNamesLang.put("ro", new String[] { "ianuarie", "februarie", "martie", "aprilie", "mai", "iunie", "iulie",
				"august", "septembrie", "octombrie", "noiembrie", "decembrie" });
		// Not a language. toMonthName(4, "roman") returns "IV".
		monthNamesLang.put("roman", new String[] { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" });
		monthNamesLang.put("sk", new String[] { "január", "február", "marec", "apríl", "máj", "jún", "júl", "august",
				"septembra", "október", "november", "december" });
		monthNamesLang.put("sl", new String[] { "Januarja", "Februarja", "Marec", "April", "Maj", "Junij", "Julija",
				"Avgust", "Septembra", "Oktober", "Novembra", "December" });
		monthNamesLang.put("sv",
				new String[] { "januari", "februari", "mars", "april", "maj", "juni", "juli", "augusti", "september",
						"oktober", "november", "december" });
		// Welsh
		monthNamesLang.put("cy",
				new String[] { "ion", "chwe", "maw", "ebr", "mai", "meh", "gor", "aws", "med", "hyd", "tach", "rhag" });
	}
	// Indian year, Saka
	static Map<String, String[]> indianMonthNamesLang = new HashMap<>();
	static {
		// "en" is the only entry, so toIndianMonthName works only for that language code, in any
		// letter case.
		indianMonthNamesLang.put("en", new String[] { "Chaitra", "Vaisakha", "Jyaistha", "Asadha", "Shravana", "Bhadra",
				"Ashvina", "Kartika", "Agrahayana", "Posha", "Magha", "Phalguna" });
	}

	// One row per month (row index + 1 is the month number): lower-case month
	// abbreviations in many languages, plus the matching Indian (Saka) month names.
	static Object[][] monthNames = {
			// January / Chaitra
			{ "jan", "ene", "जनवरी", "C\\S*ait|चैत्र", "ян", "led", "jaa", "tam", "sij", "gen", "sau", "sty", "ian", "jän",
					"jae", "gen",
					"i", "ιαν", "i\u03b1\u03bd", "ίαν", "ion" },
			// February / Vaisakha
			{ "feb", "feb", "फरवरी", "Vai|वैशाख|बैसाख", "февр", "úno", "uno", "vee", "hel", "fevr", "velj", "vas", "lut", "févr",
					"fev", "ii", "φεβ", "chwe" },
			// March / Jyaistha
			{ "mar", "मार्च", "Jy|ज्येष्ठ", "мар", "bře", "bre", "mär", "maer", "maa", "ožu", "ozu", "mrt", "már", "kov", "iii",
					"μάρ", "μαρ", "maw", "faw", },
			// April / Asadha
			{ "apr", "abr", "अप्रैल", "dha|\u1e0dha|आषाढ|आषाढ़", "апр", "dub", "huh", "avr", "tra",
					"kwi", "ápr", "bal", "iv", "a\u03c1\u03af", "a\u03c1\u03b9", "άρι", "άπρ", "απρ", "ebr" },
			// May / Shravana
			{ "may", "maj", "मई",
					"vana|\u015ar\u0101va\u1e47a|श्रावण|सावन", "май", "\u043c\u0430\u0438", "kvě", "kve", "mai",
					"tou",
					"svi", "mag", "mei", "máj", "geg",
					"v", "μαϊ", "μαι", "μάι", "μάϊ", "μαΐ", "mai", "fai" },
			// June / Bhadra
			{ "jun", "जून", "Bh\\S+dra|Pro\u1e63\u1e6dhapada|भाद्रपद|भादो", "juun", "kes", "juin", "lip", "giu",
					"cze", "iun", "jún", "bir", "jūn", "vi", "ιούν", "i\u03bf\u03cd\u03bd", "ίούν", "i\u03bf\u03c5\u03bd", "ίουν", "ιουν", "юни", "čvn",
					"červen", "cerven", "červn", "cervn", "června", "cervna", "červena", "cervena", "meh", "feh" },
			// July / Ashvin
			{ "jul", "जुलाई", "in|आश्विन", "юли",
					"juul", "hei", "juil", "srpa", "srp.", "srp ", "srpn", "lug", "lipi", "lip.", "lip ", "lipc", "iul", "júl",
					"lie", "jūl", "vii", "ιούλ", "i\u03bf\u03cd\u03bb", "ίούλ", "i\u03bf\u03c5\u03bb", "ίουλ", "ιουλ", "čvc", "července", "cervence", "červenec",
					"cervenec", "cervenece", "červenece", "cervenc", "červenc", "gor", "ngor" },
			// August / Kartika
			{ "aug", "ago", "अगस्त", "K\\S+rti|कार्तिक", "авг", "srp", "elo", "août", "aout", "kol", "sie", "avg", "rugp",
					"rgp", "viii", "αύγ", "αυγ", "aws" },
			// September / Agrahayana
			{ "sep", "सितंबर", "M\\S+rga|Agra|मार्गशीर्ष|अगहन", "сеп", "zář", "zar", "syy", "ruj", "set", "wrz", "szept", "rgs",
					"rugs", "ix", "σεπ", "med", "fed" },
			// October / Pausha
			{ "oct", "okt", "अक्तूबर", "Pau|पौष", "окт", "říj", "rij", "lok", "list", "lis ", "lis.", "ott", "paź", "paz", "out",
					"spa", "spl", "x", "o\u03ba\u03c4", "όκτ", "οκτ", "hyd" },
			// November / Magha
			{ "nov", "नवम्बर", "M\\S+gh|माघ", "ное", "lis", "marr", "mar ", "stu",
					"noi", "lap", "xi", "νοε", "νοέ", "tach", "dach", "nhach", "thach" },
			// December / Phalguna
			{ "dec", "dic", "दिसम्बर", "Ph\\S+lg|फाल्गुन", "дек", "pro", "dez", "dets", "jou", "déc", "des", "gru", "grd", "xii",
					"δεκ", "rhag", "rag" } };

	/**
	 * Rows must stay in ascending start order, because yearToEra stops at the first start year
	 * that is not below the requested year.
	 */
	static Object[][] eraStart = {
			// Japanese era: base year, full name and one-character abbreviation
			{ 1867, new Object[] { "明治", "明" } }, { 1911, new Object[] { "大正", "大" } },
			{ 1925, new Object[] { "昭和", "昭" } }, { 1988, new Object[] { "平成", "平" } },
			{ 2018, new Object[] { "令和", "令" } }, };

	/**
	 * One map holds both kinds of key. Month keys map to 1-12, and era names and abbreviations map
	 * to their base year. So toMonth("平成") returns 1988, not -1.
	 */
	private static HashMap<String, Integer> numberByKey = new HashMap<>();
	static {
		// This block can read monthNames and eraStart only because static initializers run in
		// textual order and both are declared above it. If a key appears twice, put keeps the
		// value from the later row.
		int month = 1;
		for (Object[] key : monthNames) {
			for (Object iKey : key) {
				numberByKey.put(iKey.toString(), month);
			}
			++month;
		}
		for (Object[] eras : eraStart) {
			// The base year is stored as an Integer inside an Object array, so it is converted
			// through its string form.
			Integer startYear = Integer.parseInt(eras[0].toString());
			for (Object key : (Object[]) eras[1]) {
				numberByKey.put(key.toString(), startYear);
			}
		}
	}

	static int eraYear(String eraStr, String yearStr) {
		// The result is the era base year plus the era year, and "元" counts as year 1. For
		// example, ("平成", "3") gives 1988 + 3 = 1991. An unknown era gives null, and unboxing it
		// throws NullPointerException. A non-numeric year throws NumberFormatException.
		return numberByKey.get(eraStr) + (yearStr.equals("元") ? 1 : Integer.parseInt(yearStr));
	}

	/**
	 * abbr selects 0 for the full era name or 1 for the one-character form. The result is null for
	 * years up to the first base year, 1867.
	 */
	static String yearToEra(int year, int abbr) {
		int baseYear = 0;
		String era = null;
		for (Object[] eras : eraStart) {
			int start = Integer.parseInt(eras[0].toString());
			// The loop keeps the last era whose base year is strictly below the year. For 2020
			// that is 2018 with "令和".
			if (start >= year) {
				break;
			} else {
				baseYear = start;
				era = ((Object[]) eras[1])[abbr].toString();
			}
		}
		if (baseYear > 0 && era != null) {
			int yearEra = year - baseYear;
			// A year is never equal to its base year here, so yearEra is at least 1. 2019 gives
			// "令和元" and 2020 gives "令和2".
			if (yearEra <= 1) {
				return era + "元";
			} else {
				return era + String.valueOf(yearEra);
			}
		} else {
			return null;
		}
	}
	/**
	 * @param key - lower case
	 * @return the month number, or -1 if the key is unknown
	 */
	static int toMonthEx(String key) {
		// Support: time:monthname-ex
		Integer res = numberByKey.get(key);
		return res == null?-1:res;
	}
	/**
	 * matches() needs the whole string to fit, so a prefix such as "C\\S*ait" takes only text
	 * without whitespace. The array index plus one is the Saka month number.
	 */
	static Pattern[] monthPatterns = {
			Pattern.compile("C\\S*ait\\S*$|चैत्र"), // Chaitra
			Pattern.compile("Vai\\S*$|वैशाख|बैसाख"), // Vaisakha
			Pattern.compile("Jy\\S*$|ज्येष्ठ"), // Jyaistha
			Pattern.compile("\\S*dha\\S*$|\\S*\u1e0dha\\S*|आषाढ|आषाढ़"), // Asadha
			Pattern.compile("\\S*vana\\S*$|\u015ar\u0101va\u1e47a|श्रावण|सावन"), // Shravana
			Pattern.compile("Bh\\S+dra\\S*$|Pro\u1e63\u1e6dhapada|भाद्रपद|भादो"), // Bhadra
			Pattern.compile("\\S*in\\S*$|आश्विन"), // Ashvina
			Pattern.compile("K\\S+rti\\S*$|कार्तिक"), // Kartika
			Pattern.compile("M\\S+rga\\S*$|Agra\\S*$|मार्गशीर्ष|अगहन"), // Agrahayana
			Pattern.compile("Pau\\S*$|पौष"), // Posha
			Pattern.compile("M\\S+gh\\S*$|माघ"), // Magha
			Pattern.compile("Ph\\S+lg\\S*$|फाल्गुन"), // Phalguna
	};

	static int toMonthPa(String s) {
		int i = 0;
		// The first matching pattern wins, so order decides ties. "Asadha" fails patterns 0-2 and
		// matches "\\S*dha\\S*$", which gives 4. Any string without whitespace that contains "in"
		// and fits no earlier pattern gives 7.
		while (i < monthPatterns.length && !monthPatterns[i].matcher(s).matches()) {
			++i;
		}
		return i == monthPatterns.length ? -1 : i + 1;
	}

	static int toYear(String s) {
		int y = Integer.parseInt(s);
		// The test is on the value, not the digit count. "21" gives 2021, "099" gives 2099, and
		// "1999" stays 1999.
		return y < 100 ? 2000 + y : y;
	}

	static int toYearIn(String s, int mm, int dd) {
		int y = Integer.parseInt(s);
		if (s.length() == 2) {
			// Only two-digit text is expanded, and the day and month break the tie at 21. "05"
			// gives 2005 and "85" gives 1985. "21" with month 10 and day 11 gives 1921, but with
			// month 10 and day 10, or month 12 and day 5, it gives 2021.
			return y <= 21 && (y != 21 || mm < 10 || dd < 11) ? 2000 + y : 1900 + y;
		} else {
			return y;
		}
	}

	static int toMonth(String key) {
		Integer res = numberByKey.get(key);
		if (res == null) {
			// An exact match is tried first, and it is case-sensitive. Otherwise the first three
			// characters are lowercased and tried again. "September" gives "sep", which is 9, and
			// "Janvier" gives "jan", which is 1.
			key = key.substring(0, Math.min(3, key.length())).toLowerCase();
			res = numberByKey.get(key);
			return res == null?-1:res;
		} else {
			return res;
		}
	}
	static String toMonthName(int m, String Lg) {
		if (m >= 1 && m <= 12) {
			String lg = Lg.toLowerCase();
			// For example, toMonthName(3, "FR") returns "Mars". A language that is not in
			// monthNamesLang throws NullPointerException and does not return null.
			return monthNamesLang.get(lg)[m-1];
		} else {
			return null;
		}
	}

	static String toIndianMonthName(int m, String Lg) {
		if (m >= 1 && m <= 12) {
			String lg = Lg.toLowerCase();
			return indianMonthNamesLang.get(lg)[m-1];
		} else {
			return null;
		}
	}

	static String normalizeJpNumbers(String text) {
		// Maps only the full-width digits to ASCII and leaves every other character as it is.
		// "令和２" becomes "令和2".
		return text.replace('１', '1').replace('２', '2').replace('３', '3')
			        .replace('４', '4').replace('５', '5').replace('６', '6')
				        .replace('７', '7').replace('８', '8').replace('９', '9')
					        .replace('０', '0');
	}
	/**
	 * Only static members exist, so instances are never needed.
	 */
	private IXTUtils() {
		super();
	}
		
    /**
     * Converts a Saka date to a Gregorian date.
     * @return year, month and day, or an empty array for an invalid date
     */
    static int[] sakaToGregorian(int y, int m, int d) {
		// The Saka year plus 78 is the Gregorian year in which that Saka year starts. Its leap
		// status sets the length of Chaitra, which is 31 days instead of 30.
		int gy = y + 78, md, sd;
		boolean leap =  (gy % 4 == 0 && gy % 100 != 0 || gy % 400 == 0);
		int [] mdays;
		if (gy < 0) {
			return new int[0];
		} else if (m < 1 || m > 12) {
			return new int[0];
		} else {
			mdays = new int[]{30, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30};
			md = mdays[m - 1] + (leap && m == 1 ? 1 : 0);
			if (d < 1 || d > md) {
				return new int[0];
			}
		}
    	// Each row holds the Gregorian month and day on which a Saka month begins. The third
    	// column adds one year for Magha and Phalguna, which begin in January and February of the
    	// next Gregorian year.
    	int[][] sakaMonth = {
    			// Gregorian month, start day, Gregorian year increase
    			{3, 22, 0}, {4, 21, 0}, {5, 22, 0}, {6, 22, 0}, {7, 23, 0}, {8, 23, 0}, {9, 23, 0},
    			{10, 23, 0}, {11, 22, 0}, {12, 22, 0}, {1, 21, 1}, {2, 20, 1}
    	};
    	int[] sm;
    	sm = sakaMonth[m - 1].clone();
		if (leap && m == 1) { // Chaitra starts a day earlier in leap years
			--sm[1];
		}
		gy += sm[2];
		mdays = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int smd = mdays[sm[0] - 1];
		// This uses gy after the year increase, so February days in Phalguna follow the leap
		// status of the following Gregorian year.
		if (sm[0] == 2 && (gy % 4 == 0 && (gy % 100 != 0 || gy % 400 == 0))) {
			++smd;
		}
		// The Saka day is offset from the start day, and the result rolls into the next Gregorian
		// month if it runs past month end. For Saka 1945, month 10, day 15, 22 + 15 - 1 = 36 > 31,
		// which gives 5 January 2024. For Saka 1945, month 1, day 1, the result is 22 March 2023.
		sd = sm[1] + d - 1;
		if (sd > smd) {
			sd -= smd;
			++sm[0];
			if (sm[0] == 13) {
				sm[0] = 1;
				++gy;
			}
		}
		return new int[] {gy, sm[0], sd};
    }
    /**
     * Converts a Gregorian date to a Saka date.
     * @return year, month and day
     */
	static int[] gregorianToSaka(int y, int m, int d) {
		boolean leap =  (y % 4 == 0 && y % 100 != 0 || y % 400 == 0);
		// sStart holds the Gregorian day, per Gregorian month, on which a Saka month begins. mdays
		// holds the Saka month lengths, with Chaitra taking the leap day.
		int[] sStart = {21, 20, 22 - (leap? 1 : 0), 21, 22, 22, 23, 23, 23, 23, 22, 22};
		int[] mdays = {30 + (leap? 1 : 0), 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30};
		int sm, sd;
		boolean beforeStart = d < sStart[m - 1];
		// A date before the Chaitra start in March, or any date in January or February, falls in
		// the previous Saka year. So 79 is subtracted instead of 78.
		int shift = (m >= 3 && (m != 3 || !beforeStart)) ? 0 : 1;
		y = y - 78 + (shift == 0? 0 : -1); // the Saka year begins on 22 March (21 March in leap years)
		sm = m - 2 + (beforeStart ? -1: 0);
		if (sm < 1) {
			sm = 12 + sm;
		}
		// If the date comes before this month's Saka start, sd goes below 1 and is counted back
		// from the length of the previous Saka month. For 5 January 2024, sm = 1 - 2 - 1 = -2,
		// which wraps to 10, and sd = 5 - 21 + 1 = -15, which becomes 30 - 15 = 15. The result is
		// Saka 1945/10/15. A month outside 1-12 throws ArrayIndexOutOfBoundsException.
		sd = d - sStart[m - 1] + 1;
		if (sd < 1) {
			sd = mdays[sm - 1] + sd;
		}
		return new int[] {y, sm, sd};
	}
	
	static boolean isNum(String s) {
	    // Character.isDigit also accepts non-ASCII digits such as full-width ones. An empty string
	    // returns true because the loop never runs.
	    for (char c: s.toCharArray()) {
	        if (!Character.isDigit(c)) {
	        	return false;
	        }
	    }
	    return true;
	}

	/**
	 * Creates the inline XBRL transformation function named by the given QName.
	 *
	 * @param qn
	 * @return a new function instance, or null if the name is unknown or the
	 *         function cannot be instantiated
	 */
	public static IXFunction getFunction(QName qn) {
		// Only one namespace can equal ns, so at most one function table is searched, each time
		// with the local name and -1. An unknown namespace or name leaves en null, and the method
		// returns null.
		StandardFunction.Entry en = null;
		String ns = qn.getNamespaceURI();
		if ("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26".equals(ns)) {
			en = IXT3StandardFuncion.getFunction(qn.getLocalPart(), -1);
		}
		if ("http://www.xbrl.org/inlineXBRL/transformation/2011-07-31".equals(ns)) {
			en = IXT2StandardFuncion.getFunction(qn.getLocalPart(), -1);
		}
		if ("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20".equals(ns)) {
			en = IXT1StandardFuncion.getFunction(qn.getLocalPart(), -1);
		}
		if (en != null) {
			try {
				// A new object is made reflectively on each call. The two reflection exceptions
				// named below turn into null instead of propagating.
				return (IXFunction) en.implementationClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}
}
