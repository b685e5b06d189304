/*
 * Picks, per language code, an anchored regular expression that reads a month-and-year date
 * written with that language's month names, or with a Roman numeral month. Three static arrays
 * hold the codes, the patterns in the same index order, and the codes whose patterns capture the
 * year before the month. The operation index selects both the code and the pattern. isInverseOrder
 * reports which group order applies; the language constructor sets it, and otherwise it is derived
 * once from the function name.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.Arrays;
import java.util.regex.Pattern;

public class IXT4FunctionMonthYearDateLangImpl extends IXTFunctionMonthYearDateLang {

    /**
     * Position i here pairs with IXT4_pattern[i], 22 codes for 22 patterns, so a new language
     * needs its code and its pattern inserted at the same index.
     */
    static String[] IXT4_langs = new String[] {"bg","cs","de","es","el","et","fi","fr","hr","hu","it","lt","lv","nl","no","pl","pt","ro","sk","sl","sv","roman"};
    /**
     * The hu, lt and lv patterns capture the year as group 1 and the month as group 2; every other
     * pattern, roman included, captures the month first.
     */
    static String[] IXT4_inverseOrderlangs = new String[] {"hu","lt","lv"};
    /**
     * Each pattern allows leading and trailing whitespace or no-break space and takes a year of
     * four digits or of one or two digits, so a three-digit year never matches. Extra letters and
     * dots may follow the month token; in the de pattern "dezember 2021" gives group 1 "dez" and
     * group 2 "2021".
     */
    static Pattern IXT4_pattern[] = new Pattern[] {
            Pattern.compile("^[\\s\u00a0]*(\\u044F\\u043D|\\u0444\\u0435\\u0432\\u0440|\\u043C\\u0430\\u0440|\\u0430\\u043F\\u0440|\\u043C\\u0430(?:\\u0439|\\u0438)|\\u044E\\u043D\\u0438|\\u044E\\u043B\\u0438|\\u0430\\u0432\\u0433|\\u0441\\u0435\\u043F|\\u043E\\u043A\\u0442|\\u043D\\u043E\\u0435|\\u0434\\u0435\\u043A)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})(?:[\\s\u00a0]+\\u0433\\.){0,1}[\\s\u00a0]*$") /* bg - non uniform */,
            Pattern.compile("^[\\s\u00a0]*(led|(?:\u00fa|u)no|b(?:\\u0159|r)e|dub|kv(?:\\u011b|e)|(?:\\u010d|c)erv(?:enec|en(?!c)|n|enc)|\\u010dvn(?:\\.)|\\u010dvc(?:\\.)|srp|z(?:\u00e1|a)(?:\\u0159|r)|(?:\\u0159|r)(?:\u00ed|i)j|lis|pro)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* cs */,
            Pattern.compile("^[\\s\u00a0]*(j(?:a|\u00e4)n|jae|feb|m(?:\u00e4|a|ae)r|apr|mai|jun|jul|aug|sep|okt|nov|dez)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* de */,
            Pattern.compile("^[\\s\u00a0]*(ene|feb|mar|abr|may|jun|jul|ago|sep|oct|nov|dic)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* es */,
            Pattern.compile("^[\\s\u00a0]*((?:i|\\u03b9|\\u03af)\\u03b1\\u03bd|\\u03c6\\u03b5\\u03b2|\\u03bc(?:\\u03ac|\\u03b1)\\u03c1|(?:a|\\u03ac)\\u03c1(?:\\u03af|\\u03b9)|(?:\\u03ac|\\u03b1)\\u03c0\\u03c1|\\u03bc(?:\\u03b1|\\u03ac)(?:\\u03ca|\\u03b9|\\u0390)|(?:i|\\u03b9|\\u03af)\\u03bf(?:\\u03cd|\\u03c5)(?:\\u03bd|\\u03bb)|\\u03b1(?:\\u03cd|\\u03c5)\\u03b3|\\u03c3\\u03b5\\u03c0|(?:o|\\u03cc|\\u03bf)\\u03ba\\u03c4|\\u03bd\\u03bf(?:\\u03b5|\\u03ad)|\\u03b4\\u03b5\\u03ba)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* el */,
            Pattern.compile("^[\\s\u00a0]*(jaan|vee|m(?:\u00e4|a)r|apr|mai|juun|juul|aug|sep|okt|nov|dets)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* et */,
            Pattern.compile("^[\\s\u00a0]*(tam|hel|maa|huh|tou|kes|hei|elo|syy|lok|mar(?:r|[\\s\u00a0])|jou)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* fi */,
            Pattern.compile("^[\\s\u00a0]*(jan|f(?:e|\u00e9)vr|mar|avr|mai|juin|juil|ao(?:\u00fb|u)t|sep|oct|nov|d(?:e|\u00e9)c)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* fr */,
            Pattern.compile("^[\\s\u00a0]*(sij|velj|o(?:\\u017e|z)u|tra|svi|lip|srp(?:\\.|[\\s\u00a0]|a|n)|kol|ruj|lis(?:\\.|[\\s\u00a0]|t)|stu|pro)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* hr */,
            Pattern.compile("^[\\s\u00a0]*([0-9]{4}|[0-9]{1,2})[^0-9]+(jan|feb|m(?:a|\u00e1)r|(?:a|\u00e1)pr|m(?:a|\u00e1)j|j(?:u|\u00fa)n|j(?:u|\u00fa)l|aug|szept|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*[\\s\u00a0]*$") /* hu - Not Uniform */,
            Pattern.compile("^[\\s\u00a0]*(gen|feb|mar|apr|mag|giu|lug|ago|set|ott|nov|dic)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* it */,
            Pattern.compile("^[\\s\u00a0]*([0-9]{4}|[0-9]{1,2})[^0-9]*[\\s\u00a0](sau|vas|kov|bal|geg|bir|lie|rgp|rugp|rgs|rugs|spl|spa|lap|grd|gru)(?:[A-Za-z]*)(?:[.]*)[^0-9]*[\\s\u00a0]*$") /* lt - Not Uniform */, // [year] Month
            Pattern.compile("^[\\s\u00a0]*([0-9]{4}|[0-9]{1,2})[^0-9]*(jan|feb|mar|apr|mai|j(?:u|\\u016b)n|j(?:u|\\u016b)l|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*[\\s\u00a0]*$") /* lv - Not Uniform */,
            Pattern.compile("^[\\s\u00a0]*(jan|jae|feb|maa|mrt|apr|mei|jun|jul|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* nl */,
            Pattern.compile("^[\\s\u00a0]*(jan|jae|feb|mar|apr|mai|jun|jul|aug|sep|okt|nov|des)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* no */,
            Pattern.compile("^[\\s\u00a0]*(sty|lut|mar|kwi|maj|cze|lip(?:i|\\.|[\\s\u00a0]|c)|sie|wrz|pa(?:\\u017a|z)|lis|gru)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})(?:[\\s\u00a0]+r){0,1}[\\s\u00a0]*[\\s\u00a0]*$") /* pl */,
            Pattern.compile("^[\\s\u00a0]*(jan|fev|mar|abr|mai|jun|jul|ago|set|out|nov|dez)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* pt */,
            Pattern.compile("^[\\s\u00a0]*(ian|feb|mar|apr|mai|iun|iul|aug|sep|oct|no(?:i|v)|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* ro */,
            Pattern.compile("^[\\s\u00a0]*(jan|feb|mar|apr|m(?:a|\u00e1)j|j(?:u|\u00fa)n|j(?:u|\u00fa)l|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* sk */,
            Pattern.compile("^[\\s\u00a0]*(jan|feb|mar|apr|maj|jun|jul|avg|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* sl */,
            Pattern.compile("^[\\s\u00a0]*(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* sv */,
            Pattern.compile("^[\\s\u00a0]*(ix|iv|v?i{0,3}|x?i{0,2})[^0-9ixv]*(?:[\\s\u00a0]|/)[^0-9]*([0-9]{4}|[0-9]{1,2})[\\s\u00a0]*$") /* roman */,
    };
    /**
     * Null means the order is not known yet; otherwise it caches the answer of isInverseOrder.
     */
    private Boolean _inverseOrder = null;

    public IXT4FunctionMonthYearDateLangImpl() {
    }

    @Override
    protected boolean isInverseOrder() {
        // Reached only when the language constructor did not set the flag; after the first call
        // the cached value is returned.
        if(_inverseOrder ==null){
            // the language code is the suffix of the function name after the last '-'
            String name = this.getFunctionName().getLocalPart();
            // For a local part ending in "-hu" the suffix is "hu"; with no '-' lastIndexOf gives
            // -1, so the whole name is kept.
            name = name.substring(name.lastIndexOf('-')+1);
            _inverseOrder = Arrays.asList(IXT4_inverseOrderlangs).indexOf(name) > -1;
        }
        return _inverseOrder;
    }

    public IXT4FunctionMonthYearDateLangImpl(String lang) throws RuntimeException {
        // An unknown code such as "en", or a null code, yields -1, which the check below rejects.
        operation = Arrays.asList(IXT4_langs).indexOf(lang);
        // The upper bound keeps operation inside the pattern array even if the code list grows
        // longer.
        if(operation > -1 && operation < IXT4_pattern.length){
            // Setting the flag here means isInverseOrder never has to read the function name for
            // this instance.
            if(Arrays.asList(IXT4_inverseOrderlangs).indexOf(lang) > -1){
                _inverseOrder = true;
            } else {
                _inverseOrder = false;
            }
        } else {
            throw new RuntimeException("Invalid or undefined language code \"" + lang + "\" for IXT4FunctionFullDateLangImpl");
        }
    }

    @Override
    public String getIXT4Lang() {
        // Both getters index the parallel arrays with operation, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return IXT4_langs[operation];
    }

    @Override
    public Pattern getIXT4Pattern() {
        return IXT4_pattern[operation];
    }
}
