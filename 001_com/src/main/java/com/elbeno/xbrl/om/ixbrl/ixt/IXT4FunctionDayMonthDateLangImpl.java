/*
 * Chooses, for a language code, a compiled regular expression that splits a day-and-month text
 * into day and month capture groups, and reports the ordering and month-ambiguity rules for that
 * language. The language list and the pattern array are parallel. The constructor turns a code
 * into an index held in the inherited operation field, and getIXT4Lang and getIXT4Pattern read
 * both arrays at that index. The month-first flag is fixed in the constructor when a code is
 * given; otherwise it is derived lazily from the function name.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.Arrays;
import java.util.regex.Pattern;

public class IXT4FunctionDayMonthDateLangImpl extends IXTFunctionDayMonthDateLang {

	/**
	 * Entry i must name the language of IXT4_pattern[i]. Inserting or reordering an entry in one
	 * array without the other makes the constructor pick another language's pattern; for example
	 * "lv" sits at index 12 and so selects the thirteenth pattern.
	 */
	static  String IXT4_langs [] =  {
		"bg",
		"cs",
		"de",
		"es",
		"el",
		"et",
		"fi",
		"fr",
		"hr",
		"hu",
		"it",
		"lt",
		"lv",
		"nl",
		"no",
		"pl",
		"pt",
		"ro",
		"sk",
		"sl",
		"sv",
		"roman"	};
	
	//"month-lang" pairs whose month abbreviation is ambiguous, e.g. "mar" in Finnish may be "maaliskuu" or "marraskuu".
	static  String conflictiveMonthLang [] =  {
		"mar-fi",	//maaliskuu/marraskuu
		"srp-hr",
		"lis-hr",
		"lip-pl"
	};
	
	/**
	 * These languages' patterns capture the month in group 1 and the day in group 2; every other
	 * pattern below captures the day first.
	 */
	static  String IXT4_inverseOrderlangs [] =  {
		"hu",
		"lt"
		};
	
	/**
	 * Each pattern is anchored at both ends and trims whitespace plus U+00A0, which \s does not
	 * match in Java by default. The day is any one or two digits, so its value is not bounded
	 * here. There are no compile flags, so matching is case-sensitive against these lowercase
	 * stems. Under de, "3 okt." gives group 1 "3" and group 2 "okt", and the optional-dot branch
	 * absorbs the trailing dot.
	 */
	static Pattern IXT4_pattern[] = {//bg
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(\\u044f\\u043d|\\u0444\\u0435\\u0432\\u0440|\\u043c\\u0430\\u0440|\\u0430\\u043f\\u0440|\\u043c\\u0430(?:\\u0439|\\u0438)|\\u044e\\u043d\\u0438|\\u044e\\u043b\\u0438|\\u0430\\u0432\\u0433|\\u0441\\u0435\\u043f|\\u043e\\u043a\\u0442|\\u043d\\u043e\\u0435|\\u0434\\u0435\\u043a)[^0-9\\.]{0,1}[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//cs
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*(le(?:dna|d)|(?:\u00FA|u)n(?:o|ora)|b(?:\\u0159|r)(?:e|ezna)|du(?:b|bna)|kv(?:\\u011B|e)|kv(?:\\u011B|e)tna|(?:\\u010D|c)ervna|\\u010Dvn(?:\\.)|(?:\\u010D|c)ervence|\\u010Dvc(?:\\.)|srp(?:na||\\.)|z(?:\u00E1|a)(?:\\u0159|r)|z\u00E1\\u0159\u00ED|zari|(?:\\u0159|r)(?:\u00ED|i)(?:j|jna)|li(?:s|stopadu)|pr(?:o|osince))(?:[\\.[\\s\u00A0]]+$|$)"),
	//de
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(j(?:a|\u00E4)n|jae|feb|m(?:\u00E4|a|ae)r|apr|mai|jun|jul|aug|sep|okt|nov|dez)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//es
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(ene|feb|mar|abr|may|jun|jul|ago|sep|oct|nov|dic)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//el
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*(?:[\\s\u00A0]|\\.)((?:i|\\u03b9|\\u03af)\\u03b1\\u03bd|\\u03c6\\u03b5\\u03b2|\\u03bc(?:\\u03ac|\\u03b1)\\u03c1|(?:a|\\u03ac)\\u03c1(?:\\u03af|\\u03b9)|(?:\\u03ac|\\u03b1)\\u03c0\\u03c1|\\u03bc(?:\\u03b1|\\u03ac)(?:\\u03ca|\\u03b9|\\u0390)|(?:i|\\u03b9|\\u03af)\\u03bf(?:\\u03cd|\\u03c5)(?:\\u03bd|\\u03bb)|\\u03b1(?:\\u03cd|\\u03c5)\\u03b3|\\u03c3\\u03b5\\u03c0|(?:o|\\u03cc|\\u03bf)\\u03ba\\u03c4|\\u03bd\\u03bf(?:\\u03b5|\\u03ad)|\\u03b4\\u03b5\\u03ba)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//et
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jaan|vee|m(?:\u00E4|a)r|apr|mai|juun|juul|aug|sep|okt|nov|dets)[^0-9\\.]{0,2}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//fi
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*(?:[\\s\u00A0]|\\.)(tam|hel|maa|huh|tou|kes|hei|elo|syy|lok|mar|jou)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//fr
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|f(?:e|\u00E9)vr|mar|avr|mai|juin|juil|ao(?:\u00FB|u)t|sep|oct|nov|d(?:e|\u00E9)c)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//hr
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(sij|velj|o(?:\\u017e|z)u|tra|svi|lip|srp|kol|ruj|lis|stu|pro)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//hu
	Pattern.compile("^[\\s\u00A0]*(jan|feb|m(?:a|\u00E1)r|(?:a|\u00E1)pr|m(?:a|\u00E1)j|j(?:u|\u00FA)n|j(?:u|\u00FA)l|aug|szept|okt|nov|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*([0-9]{1,2})[\\s\u00A0]*$"),
	//it
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(gen|feb|mar|apr|mag|giu|lug|ago|set|ott|nov|dic)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//lt
	Pattern.compile("^[\\s\u00A0]*(sau|vas|kov|bal|geg|bir|lie|rgp|rugp|rgs|rugs|spl|spa|lap|grd|gru)[^0-9\\.]{0,2}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*([0-9]{1,2})[^0-9\\.]*$"),
	//lv
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|mai|j(?:u|\\u016b)n|j(?:u|\\u016b)l|aug|sep|okt|nov|dec)[^0-9\\.]{0,2}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//nl
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|jae|feb|maa|mrt|apr|mei|jun|jul|aug|sep|okt|nov|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//no
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|jae|feb|mar|apr|mai|jun|jul|aug|sep|okt|nov|des)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//pl
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*(?:[\\s\u00A0]|\\.)(sty|lut|mar|kwi|maj|cze|lip|sie|wrz|pa(?:\\u017A|z)|lis|gru)[^0-9\\.]{0,3}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//pt
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|fev|mar|abr|mai|jun|jul|ago|set|out|nov|dez)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//ro
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(ian|feb|mar|apr|mai|iun|iul|aug|sep|oct|no(?:i|v)|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//sk
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|m(?:a|\u00E1)j|j(?:u|\u00FA)n|j(?:u|\u00FA)l|aug|sep|okt|nov|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//sl
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|avg|sep|okt|nov|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//sv
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)[^0-9\\.]{0,1}(?:\\.|(?:[^0-9\\.]*))[\\s\u00A0]*$"),
	//roman
	Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*(?:[\\s\u00A0]|\\.)(ix|iv|v?i{0,3}|x?i{0,2})[^0-9ixv\\.]{0,1}[\\s\u00A0]*$")
	};
	
	
public IXT4FunctionDayMonthDateLangImpl(){
	super();
}

public IXT4FunctionDayMonthDateLangImpl(String lang){
	super();
	// indexOf returns -1 for a code missing from IXT4_langs (null included, since no entry is
	// null), and the range check below turns that into a RuntimeException.
	operation = Arrays.asList(IXT4_langs).indexOf(lang);
	if (operation <0 || operation >= IXT4_pattern.length ) throw new RuntimeException("Invalid or undefined language code \"" + lang + "\" for " + IXT4FunctionFullDateLangImpl.class.getSimpleName());
	// Field initializers run before this constructor body, so the flag set here is not reset to
	// null by the _inverseOrder declaration.
	if (Arrays.asList(IXT4_inverseOrderlangs).indexOf(lang)>-1) {this._inverseOrder = true;}
	else {this._inverseOrder = false;}
}

private Boolean _inverseOrder = null;
@Override
protected boolean isInverseOrder() {
	if (this._inverseOrder == null) {
		String localPart = getFunctionName().getLocalPart();
		// Only the no-argument constructor leaves the flag null. The code is then the text after
		// the last '-' of the local name, so a name ending "-lt" yields true. With no '-',
		// lastIndexOf gives -1 and the whole local name is compared. The result is cached, so this
		// runs once per instance.
		int sep = localPart.lastIndexOf('-');
		String lang = localPart.substring(sep+1);
		this._inverseOrder = Arrays.asList(IXT4_inverseOrderlangs).indexOf(lang)>-1;
	}
	return this._inverseOrder;
}

@Override
public boolean isConflictOnMonth(String currentLang, String monthLang) {
	String currentMonthLang = currentLang.concat("-").concat(monthLang);
	return Arrays.asList(conflictiveMonthLang).contains(currentMonthLang);
}

@Override
public String getIXT4Lang(){return IXT4_langs[operation];}
@Override
public Pattern getIXT4Pattern(){return IXT4_pattern[operation];}

}
