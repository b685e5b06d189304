/*
 * Chooses, for a language code, a compiled regular expression that splits a full date into day,
 * month and year capture groups, and reports whether that language puts the year first. As in the
 * day-month variant, the language list and pattern array are parallel and indexed through the
 * inherited operation field set by the constructor. The ordering flag is fixed there or derived
 * lazily from the function name. This list has no "lv" entry, so that code is rejected here.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.Arrays;
import java.util.regex.Pattern;

public class IXT4FunctionFullDateLangImpl extends IXTFunctionFullDateLang {

/**
 * These languages' patterns capture year, month and day in groups 1 to 3; every other pattern
 * below captures day, month, year.
 */
static  String IXT4_inverseOrderlangs [] =  {
	"hu",
	"lt"
	};

/**
 * This list must match IXT4_pattern entry by entry, with 21 codes against 21 patterns.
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
	"nl",
	"no",
	"pl",
	"pt",
	"ro",
	"sk",
	"sl",
	"sv",
	"roman"
	};

/**
 * Each pattern trims whitespace including U+00A0 and takes a one- or two-digit day. The month stem
 * may be followed by ASCII letters and dots, and the year must be exactly four digits or one to
 * two. So "5 mar 2021" under es gives "5", "mar", "2021", while a three-digit year fails. In fi,
 * hr and pl, the stems the day-month class lists as conflicting must be followed by a set
 * character; fi "mar" needs "r" or whitespace. Roman months match ix, iv, v?i{0,3} or x?i{0,2},
 * covering i to xii.
 */
static Pattern IXT4_pattern[] = {//bg
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(\\u044f\\u043d|\\u0444\\u0435\\u0432\\u0440|\\u043c\\u0430\\u0440|\\u0430\\u043f\\u0440|\\u043c\\u0430(?:\\u0439|\\u0438)|\\u044e\\u043d\\u0438|\\u044e\\u043b\\u0438|\\u0430\\u0432\\u0433|\\u0441\\u0435\\u043f|\\u043e\\u043a\\u0442|\\u043d\\u043e\\u0435|\\u0434\\u0435\\u043a)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})(?:[\\s\u00A0]+\\u0433\\.){0,1}[\\s\u00A0]*$"),  
							//cs
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(led(?:na|\\.)|(?:\u00FA|u)no|b(?:\\u0159|r)e|dub|kv(?:\\u011B|e)|(?:\\u010D|c)ervna|\\u010Dvn(?:\\.)|(?:\\u010D|c)ervence|\\u010Dvc(?:\\.)|srp|z(?:\u00E1|a)(?:\\u0159|r)|(?:\\u0159|r)(?:\u00ED|i)j|lis|pro)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//de
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(j(?:a|\u00E4)n|jae|feb|m(?:\u00E4|a|ae)r|apr|mai|jun|jul|aug|sep|okt|nov|dez)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//es
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(ene|feb|mar|abr|may|jun|jul|ago|sep|oct|nov|dic)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//el
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*[\\s\u00A0]((?:i|\\u03b9|\\u03af)\\u03b1\\u03bd|\\u03c6\\u03b5\\u03b2|\\u03bc(?:\\u03ac|\\u03b1)\\u03c1|(?:a|\\u03ac)\\u03c1(?:\\u03af|\\u03b9)|(?:\\u03ac|\\u03b1)\\u03c0\\u03c1|\\u03bc(?:\\u03b1|\\u03ac)(?:\\u03ca|\\u03b9|\\u0390)|(?:i|\\u03b9|\\u03af)\\u03bf(?:\\u03cd|\\u03c5)(?:\\u03bd|\\u03bb)|\\u03b1(?:\\u03cd|\\u03c5)\\u03b3|\\u03c3\\u03b5\\u03c0|(?:o|\\u03cc|\\u03bf)\\u03ba\\u03c4|\\u03bd\\u03bf(?:\\u03b5|\\u03ad)|\\u03b4\\u03b5\\u03ba)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//et
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jaan|vee|m(?:\u00E4|a)r|apr|mai|juun|juul|aug|sep|okt|nov|dets)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//fi
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*[\\s\u00A0](tam|hel|maa|huh|tou|kes|hei|elo|syy|lok|mar(?:r|[\\s\u00A0])|jou)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//fr
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|f(?:e|\u00E9)vr|mar|avr|mai|juin|juil|ao(?:\u00FB|u)t|sep|oct|nov|d(?:e|\u00E9)c)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//hr
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(sij|velj|o(?:\\u017e|z)u|tra|svi|lip|srp(?:\\.|[\\s\u00A0]|a|n)|kol|ruj|lis(?:\\.|[\\s\u00A0]|t)|stu|pro)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//hu
							Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]+(jan|feb|m(?:a|\u00E1)r|(?:a|\u00E1)pr|m(?:a|\u00E1)j|j(?:u|\u00FA)n|j(?:u|\u00FA)l|aug|szept|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{1,2})[\\s\u00A0]*$"),
							//it
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(gen|feb|mar|apr|mag|giu|lug|ago|set|ott|nov|dic)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//lt
							Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]*[\\s\u00A0](sau|vas|kov|bal|geg|bir|lie|rgp|rugp|rgs|rugs|spl|spa|lap|grd|gru)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{1,2})(?:[\\s\u00A0]+d){0,1}[\\s\u00A0]*$"),
							//nl
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|jae|feb|maa|mrt|apr|mei|jun|jul|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//no
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|jae|feb|mar|apr|mai|jun|jul|aug|sep|okt|nov|des)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//pl
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*[\\s\u00A0](sty|lut|mar|kwi|maj|cze|lip(?:i|\\.|[\\s\u00A0]|c)|sie|wrz|pa(?:\\u017a|z)|lis|gru)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})(?:[\\s\u00A0]+r){0,1}[\\s\u00A0]*$"),
							//pt
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|fev|mar|abr|mai|jun|jul|ago|set|out|nov|dez)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//ro
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(ian|feb|mar|apr|mai|iun|iul|aug|sep|oct|no(?:i|v)|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//sk
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|m(?:a|\u00E1)j|j(?:u|\u00FA)n|j(?:u|\u00FA)l|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//sl
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|avg|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//sv
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$"),
							//roman
							Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]*[\\s\u00A0](ix|iv|v?i{0,3}|x?i{0,2})[^0-9ixv]+?([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$")
};

/**
 * Left null only by the no-argument constructor. The code is then the text after the last '-' of
 * the local name, so a name ending "-hu" gives true. It is computed once and cached.
 */
private Boolean _inverseOrder = null;
@Override
protected boolean isInverseOrder() {
	if (this._inverseOrder == null) {
		String localPart = getFunctionName().getLocalPart();
		int sep = localPart.lastIndexOf('-');
		String lang = localPart.substring(sep+1);
		this._inverseOrder = Arrays.asList(IXT4FunctionFullDateLangImpl.IXT4_inverseOrderlangs).indexOf(lang)>-1;
	}
	return this._inverseOrder;
}
public IXT4FunctionFullDateLangImpl(){
	super();
}

/**
 * A code absent from IXT4_langs, such as "lv", yields index -1 and a RuntimeException. Field
 * initializers run before this body, so the flag assigned here is not reset to null.
 */
public IXT4FunctionFullDateLangImpl(String lang) throws RuntimeException{
	super();
	operation = Arrays.asList(IXT4_langs).indexOf(lang);
	if (operation <0 || operation >= IXT4_pattern.length ) throw new RuntimeException("Invalid or undefined language code \"" + lang + "\" for " + IXT4FunctionFullDateLangImpl.class.getSimpleName());
	if (Arrays.asList(IXT4_inverseOrderlangs).indexOf(lang)>-1) {this._inverseOrder = true;}
	else {this._inverseOrder = false;}
}

@Override
public String getIXT4Lang(){return IXT4_langs[operation];}
@Override
public Pattern getIXT4Pattern(){return IXT4_pattern[operation];}
}
