package com.elbeno.xbrl.util;

import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.text.CharacterPredicate;
import org.apache.commons.text.RandomStringGenerator;

public class TextTools {

	protected static final String[] resources = new String[] {
	"com/elbeno/xbrl/dts/Version","com/elbeno/xbrl/om/Platform","com/elbeno/xbrl/util/AppClassLoader","com/elbeno/xbrl/util/TextTools$1",
	"com/elbeno/xbrl/util/TextTools$2","com/elbeno/xbrl/util/TextTools$ClsStringWidthAndLines","com/elbeno/xbrl/util/TextTools$enulOol",
	"com/elbeno/xbrl/util/TextTools","com/elbeno/xbrl/util/URITools$1","com/elbeno/xbrl/util/URITools","com/rs/lic/LicenseVerifier","com/rs/lic/Verifier"};

	/**
	 * Makes the first character of the string lower case.
	 * 
	 * For instance, lowerFirstWord("IncomeStatement") returns "incomeStatement".
	 * 
	 * @param text input text
	 * @return the text with its first character lower cased
	 */
	public static String lowerFirstWord(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(text.substring(0, 1).toLowerCase());
		sb.append(text.substring(1));
		return sb.toString();
	}

	public static boolean isHTML(String text) {
		return text.startsWith("<html") || text.startsWith("<HTML");
	}
	
	public static String toHTMLTooltip(String text) {
		StringBuilder tt = new StringBuilder();
		tt.append("<html><body>");
		tt.append(textToHTML(text));
		tt.append("</body></html>");
		return tt.toString();
	}
	
	/**
	 * Escapes the text for HTML, turning each '\n' into &lt;br/&gt;.
	 * 
	 * @param str Text to render into HTML
	 * @return HTML escaped string
	 */
	public static String textToHTML(String str) {
		return textToHTMLtext(str);
	}

	/**
	 * Escapes the entities that have special meaning to HTML In addition, <br>
	 * characters will be added where new lines occur in the text.
	 * 
	 * @param text The value to encode.
	 * @return The encoded string (including <br> tags).
	 */
	public static String textToHTMLtext(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder html = new StringBuilder(text.length());
		boolean lastWasSpace = false;
		for (int i = 0, len = text.length(); i < len; i++) {
			char c = text.charAt(i);
			// Pairs of spaces alternate a plain space and &nbsp;, so runs survive HTML whitespace
			// collapsing. Three spaces become " &nbsp; ".
			if (c == ' ') {
				if (lastWasSpace) {
					lastWasSpace = false;
					html.append("&nbsp;");
				} else {
					lastWasSpace = true;
					html.append(' ');
				}
			} else {
				lastWasSpace = false;

				if (c == '\"') {
					html.append("&quot;");
				} else if (c == '&') {
					html.append("&amp;");
				} else if (c == '<') {
					html.append("&lt;");
				} else if (c == '>') {
					html.append("&gt;");
				} else if (c == '\n') {
					// Handle Newline
					html.append("<br/>");
				} else {
					int ci = 0xffff & c;
					// For example, 'é' (233) becomes "&#233;".
					if (ci < 160) {
						// below 160, appended as is
						html.append(c);
					} else {
						// otherwise use a numeric character reference
						html.append("&#");
						html.append(Integer.toString(ci));
						html.append(';');
					}
				}
			}
		}
		return html.toString();
	}
	
	public static String htmlToText(String html) {
	    StringBuilder buff = new StringBuilder();
	    ParserDelegator delegator = new ParserDelegator();
	    // the third parameter is TRUE to ignore charset directive
	    ParserCallback callback = new ParserCallback() {
	    	
	    	enulOol listKind = enulOol.None;
	    	String identation = "";
	    	int numeracion = 1;
	    	Deque<enulOol> kindStack = new ArrayDeque<enulOol>();
	    	Deque<Integer> numStack = new ArrayDeque<Integer>();
	    	
			@Override
			public void handleText(char[] data, int pos) {
				// The whole data array is appended.
				buff.append(new String(data));
			}

			@Override
			public void handleStartTag(Tag tag, MutableAttributeSet attrSet, int pos) {
				if (tag.equals(Tag.OL)) {
					kindStack.push(listKind);
					numStack.push(numeracion);
					identation += "  ";
					numeracion = 1;
					listKind = enulOol.OL;
				} else if (tag.equals(Tag.UL)) {
					kindStack.push(listKind);
					numStack.push(numeracion);
					identation += "  ";
					listKind = enulOol.UL;
				} else if (tag.equals(Tag.LI)) {
					buff.append(identation + (listKind.equals(enulOol.OL) ? numeracion : "*") + " ");
				}
			}

			@Override
			public void handleEndTag(Tag tag, int pos) {
				if (tag.equals(Tag.P)) {
			    	buff.append("\n\n");
				} else if (tag.equals(Tag.BR)) {
			    	// The continuation is indented two extra spaces, past the item marker.
			    	buff.append("\n" + (identation.isEmpty() ? "" : identation + "  "));
				} else if (tag.equals(Tag.UL) || tag.equals(Tag.OL)) {
			    	listKind = kindStack.isEmpty() ? enulOol.None : kindStack.pop();
			    	numeracion = numStack.isEmpty() ? 1 : numStack.pop();
			    	// Undoes the two spaces added when the list started.
			    	identation = identation.substring(0, identation.length() - 2);
			    	buff.append("\n");
				} else if (tag.equals(Tag.LI)) {
			    	buff.append("\n");
			    	if (listKind.equals(enulOol.OL)) {
			    		numeracion++;
			    	}
				}
			}

			@Override
			public void handleComment(char[] data, int pos) {
			}

			@Override
			public void handleError(String errMsg, int pos) {
			}

			@Override
			public void handleEndOfLineString(String data) {
			}

			@Override
			public void handleSimpleTag(Tag tag, MutableAttributeSet attrSet, int pos) {
				if (tag.equals(Tag.BR)) {
			    	buff.append("\n" + (identation.isEmpty() ? "" : identation + "  "));
				}
			}
	    };
	    try {
			delegator.parse(new StringReader(html), callback, true);
		} catch (IOException e) {
			// A read failure ends parsing, and its message becomes part of the returned text.
			buff.append(e.getMessage());
		}
	    return buff.toString();
	}
	

	/**
	 * Capitalizes the first letter of the string.
	 * 
	 * @param name input name
	 * @return uppercase first letter of the name
	 */
	public static String upperFirstLetter(String name) {
		if (name == null)
			return null;
		if (name.length() < 1) {
			return name;
		} else {
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
	}

	/**
	 * Returns the plural of some name or word.
	 * 
	 * @param name the word
	 * @param count the amount; anything but 1 gives the plural
	 * @return plural of name
	 */
	public static String pluralize(String name, double count) {
		// Exact comparison: only 1.0 gives the singular, so 0 and 1.5 are plural.
		return (count == 1) ? name : (name + "s");
	}

	public static void addAfterSpacer(StringBuilder sb, String str, String spacer) {
		if (str == null || str.length() == 0) {
			return;
		}
		// The spacer goes only between entries, never before the first. A null or empty str adds
		// nothing.
		if (sb.length() > 0) {
			sb.append(spacer);
		}
		sb.append(str);
	}

	/**
	 * Returns just the sign and the digits from a text.
	 * 
	 * @param text original text
	 * @return the text cleaned of undesired characters
	 */
	public static String getSignAndDigits(CharSequence text) {
		if (text == null) {
			return null;
		}
		StringBuilder digits = new StringBuilder();

		int lg = text.length();
		for (int i = 0; i < lg; i++) {
			// accept digits and the leading minus signal
			char c = text.charAt(i);
			// A minus is kept only at index 0, so " -5" gives "5", and a lone "-" gives "".
			if (Character.isDigit(c) || i == 0 && c == '-') {
				digits.append(c);
			}
		}
		if (digits.length() == 1 && digits.charAt(0) == '-') {
			digits.setLength(0);
		}
		return digits.toString();
	}
	

	/**
	 * Replaces every '&lt;' that does not open a tag or a comment by the
	 * placeholder "%lt;". Tags (starting with a letter or '/') and comments
	 * are copied as they are.
	 * 
	 * @param sinput text in
	 * @return the text with encoded special HTML character placeholders
	 */
	public static String reencodeText(String sinput) {
		int openPos, closePos, startPos = 0;
		StringBuilder result = new StringBuilder();
		for (openPos = sinput.indexOf('<'); openPos >= 0; openPos = sinput.indexOf('<', startPos)) {
			// assume a well formed tag until proven otherwise
			boolean wellFormed = true;
			// check if its a comment
			boolean isAComment = sinput.startsWith("!--", openPos + 1);
			// if it is a comment, look for its end
			closePos = isAComment ? sinput.indexOf("-->", openPos + 1) : sinput.indexOf('>', openPos + 1);
			closePos = isAComment && closePos >= 0 ? closePos + 2 : closePos;
			isAComment = isAComment && closePos >= 0;
			// comments are not checked as tags
			wellFormed = isAComment ? false : wellFormed;
			// if not well formed it won't contain '>'
			wellFormed = closePos < openPos ? false : wellFormed;
			// otherwise check the tag itself
			if (wellFormed) {
				// start with the tag itself to check if it is well formed
				String tag = sinput.substring(openPos + 1, closePos);
				// as long as its size is greater than zero
				if (tag.length() > 0) {
					int c0 = tag.codePointAt(0);
					// check if the first character is a letter
					boolean firstIsLetter = Character.isLetter(c0);
					// if it is not, and it doesn't start with '/'
					if (!firstIsLetter && !tag.startsWith("/")) {
						// it is not a tag
						wellFormed = false;
					}
				} else {
					// '<>' is not a tag
					wellFormed = false;
				}
			}
			
			if (!wellFormed && !isAComment) {
				// add the content before the open position
				result.append(sinput.substring(startPos, openPos + 0));
				// replace the '<' by %lt;
				result.append("%lt;");
				// Together with the startPos++ below, this skips the replaced '<' so it is not
				// copied again.
				startPos = openPos;
			} else {
				// copy from the last position up to the end of the tag or comment
				result.append(sinput.substring(startPos, closePos + 1));
				// Copying resumes just after the '>' that closed the tag or comment.
				startPos = openPos = closePos;
			}
			// advance pointer after completion
			startPos++;
		}
		// copy any remaining data
		result.append(sinput.substring(startPos+0));
		
		return result.toString();
	}

	/**
	 * Null hashes as "". The result is 32 upper-case hex digits of the UTF-8 bytes.
	 */
	public static String md5(String input) {
		if (input == null) {
			input = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(input.getBytes(StandardCharsets.UTF_8));
			byte[] mdArray = md.digest();
			StringBuilder sb = new StringBuilder();
			for ( int i = 0; i < mdArray.length; i++) {
				sb.append(String.format("%1$02X", mdArray[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 algorithm not found!");
		}
	}

	private static SortedSet<String> knowsSets = null;
	
	private static void prepareSets() {
		// TreeSet keeps only one of any names its comparator ranks equal, so the comparator
		// decides both the order of replacement and which names survive. Names are lower-cased to
		// match the lower-case copy of the HTML.
		knowsSets = new TreeSet<String>(new StringLengthComparator());
		// assemble charset names and aliases, in order to replace each that is referenced.
		for (Map.Entry<String,Charset> entry : Charset.availableCharsets().entrySet()) {
			knowsSets.add(entry.getKey().toLowerCase());
			knowsSets.add(entry.getValue().displayName().toLowerCase());
			for (String name : entry.getValue().aliases()) {
				knowsSets.add(name.toLowerCase());
			}
		}
	}

	/**
	 * Replaces the declared charset/encoding identifiers in the HTML
	 * by the given encoding.
	 * 
	 * @param sHTML full HTML text as declared
	 * @param encoding encoding of the output file
	 * @return full HTML
	 */
	public static String replaceEncodingInformation(String sHTML, String encoding) {
		CompLocaseHTML cLoHTML = new CompLocaseHTML();
		cLoHTML.loHTML = sHTML.toLowerCase();
		HashSet<String> set = new HashSet<String>();
		// Seeding the set with the target encoding means that name is never itself replaced.
		set.add(encoding.toLowerCase());

		if (knowsSets == null) {
			prepareSets();
		}
		
		for (String knows : knowsSets) {
			sHTML = doReplaceEncoding(knows, set, sHTML, cLoHTML, encoding);
		}

		return sHTML;
	}

	private static String doReplaceEncoding(String knows, HashSet<String> set, String sHTML, CompLocaseHTML cLoHTML, String encoding) {
		if (!set.contains(knows)) {
			set.add(knows);
			// A quick filter: the declaration forms are only tried when the name occurs anywhere
			// in the text.
			int htmlHeadCharsetMeta = cLoHTML.loHTML.contains(knows) ?
					cLoHTML.loHTML.indexOf(knows) : -1;
			if ( htmlHeadCharsetMeta >= 0 ) {
				sHTML = replaceCharset(knows, sHTML, cLoHTML, encoding);
			}
		}
		return sHTML;
	}

	private static String replaceCharset(String knows, String sHTML, CompLocaseHTML cLoHTML, String encoding) {
		// Only the first occurrence of each form is replaced. A quote after the name is kept, so
		// charset="iso-8859-1" with "UTF-8" becomes charset="UTF-8".
		String[] componeChar = new String[] {"charset=","charset=\"","charset='","encoding=\"","encoding='"};
		for (String encodeInstruction : componeChar) {
			String knowsPrefix = encodeInstruction + knows;
			int htmlHeadCharsetMeta = -1;
			// procura a declaração de encoding
			if ( (htmlHeadCharsetMeta = cLoHTML.loHTML.indexOf(knowsPrefix)) >= 0) {
				// substitui a declaração pelo texto encoding
				StringBuilder sb = new StringBuilder();
				sb.append(sHTML.substring(0, htmlHeadCharsetMeta));
				sb.append(encodeInstruction);
				sb.append(encoding);
				sb.append(sHTML.substring(htmlHeadCharsetMeta + knowsPrefix.length()));
				sHTML = sb.toString();
				// Positions are found in the lower-case copy and used to cut the original, so the
				// copy is refreshed after each replacement.
				cLoHTML.loHTML = sHTML.toLowerCase();
			}
		}
		return sHTML;
	}
	
	public static class ClsStringWidthAndLines {
		public int width;
		public int numLines;
	}

	public static ClsStringWidthAndLines computeStringMultilineWidth(FontMetrics fm, String vstring) {
		String fstring = vstring;
		if (fstring == null) {
			fstring = "";
		}
		// readLine splits on \n, \r or \r\n. Null or empty text gives 0 lines and width 0.
		BufferedReader bin = new BufferedReader(new StringReader(fstring));
		int width = 0;
		int numLines = 0;
		try {
			String line;
			while ((line = bin.readLine()) != null) {
				numLines++;
				int lwidth = SwingUtilities.computeStringWidth(fm, line);
				width = width < lwidth ? lwidth : width;
			}
		} catch (IOException e) {
			throw new RuntimeException("Unexpected problem on computeStringMultilineWidrh()");
		}
		ClsStringWidthAndLines ret = new ClsStringWidthAndLines();
		ret.width = width;
		ret.numLines = numLines;
		return ret;
	}

	/**
	 * Keeps digits plus the sign, dot and exponent characters the state flags allow. Skipped
	 * characters leave the flags unchanged. For example, "$1,234.50" gives "1234.50" and "1.5E+3"
	 * is kept whole. Only an upper-case 'E' counts, so "1e5" gives "15".
	 */
	public static String extractNumber(String number) {
		StringBuilder sb = new StringBuilder();
		boolean alwDot = true, alwMns = true, alwE = false, alwPlus = false, foundIt = false, foundE = false;
		for (char c : number.toCharArray()) {
			if (alwPlus && c == '+' ||
					alwMns && c == '-' ||
					alwDot && c == '.' ||
					alwE && c == 'E' ||
					Character.isDigit(c)) {
				sb.append(c);
				// '-' só é permitido no início ou após 'E' ou '+'
				alwMns = c == '-' ? false : (c == '.' ? false : (Character.isDigit(c) ? false : true));
				// 'E' só logo após um dígito
				alwE = Character.isDigit(c) ? (foundE ? false : true) : false;
				// marca o 'E' encontrado
				foundE = !foundE ? (c == 'E' ? true : false) : false;
				// '+' só logo após 'E'
				alwPlus = foundE ? (c == 'E' ? true : false) : false;
				// marca o ponto encontrado
				foundIt = !foundIt ? (c == '.' ? true : false) : false;
				// não permite dois pontos seguidos
				alwDot = !foundIt ? (c != '.' ? true : false) : false;
			}
		}
		return sb.toString();
	}

	/**
	 * Searches the text for the trimmed search string. With wholeText the text
	 * is split on spaces and one of the words must match exactly; with
	 * ignoreCase both sides are compared in upper case.
	 * 
	 * @param text
	 * @param search
	 * @param wholeText
	 * @param ignoreCase
	 * @return true if found
	 */
	public static boolean search(String text, String search, boolean wholeText, boolean ignoreCase) {
		
		if (wholeText) {
			if (ignoreCase) {
				// Words are split on single spaces and must match exactly. Only the search string
				// is trimmed.
				String airesults[] = text.toUpperCase().split(" ");
				List<String> aiResults = Arrays.asList(airesults);
				return aiResults.contains(search.trim().toUpperCase());
			} else {
				String airesults[] = text.split(" ");
				List<String> aiResults = Arrays.asList(airesults);
				return aiResults.contains(search.trim());
			}
		} else {
			if (ignoreCase) {
				return text.toUpperCase().contains(search.trim().toUpperCase());
			} else {
				return text.contains(search.trim());
			}
		}

	}
	
	/**
	 * Strips from every string the prefix and suffix common to all of them.
	 * When every string has at least 6 characters and the stripped part is
	 * shorter than that, the result is widened around its middle up to the
	 * neighbouring word boundaries.
	 * 
	 * @param strings every label
	 * @return original label mapped to stripped label
	 */
	public static Map<String,String> eliminateCommon(Collection<String> strings) {
		String or = null, tx = null;
		
		int ne = Integer.MAX_VALUE;
		
		// or holds the prefix common to all strings, tx the common suffix and ne the shortest
		// length.
		for (String string : strings) {
			int l = string.length();
			if (l < ne) {
				ne = l;
			}
			if (or == null) {
				or = string;
				tx = string;
			} else {
				or = or.substring(0, Math.min(or.length(), countCommonStart(or, string)));
				int mlen = Math.min(tx.length(), countCommonEnd(tx, string));
				tx = tx.substring(tx.length() - mlen, tx.length());
			}
		}
		
		if (or.length() + tx.length() > ne) {
			tx = tx.substring(or.length() + tx.length() - ne);
		}
		int ox = or.length();
		Map<String,String> mapFinalToOriginal = new HashMap<String, String>();
		for (String string : strings) {
			int te = string.length() - tx.length();
			String result = string.substring(ox, te);
			// Results of 6 or more characters are kept. So is every result when some string is
			// shorter than 6.
			if (ne < 6 || result.length() >= 6) {
				mapFinalToOriginal.put(string, result);
				continue;
			}
			// df is the middle of the stripped part. The result is widened from there to the word
			// boundaries, but never narrower than the stripped part itself.
			int df = ox + (te - ox) / 2;
			result = string.substring(
					Math.min(leftNonLetterOrDigit(string, df), ox ),
					Math.max(rightNonLetterOrDigit(string, df), te));
			// When nothing is left, the widening starts about 6 characters into the longer of the
			// common prefix and suffix.
			if (result.length() == 0) {
				if(or.length() > tx.length()) {
					int ml = ox - 6;
					if (ml < 0) ml = 0;
					df = leftNonLetterOrDigit(or, ml);
				} else {
					int mr = ox + 6;
					if (mr > tx.length()) mr = tx.length()-1;
					df = rightNonLetterOrDigit(or, mr);
				}
				result = string.substring(
						Math.min(leftNonLetterOrDigit(string, df), ox ),
						Math.max(rightNonLetterOrDigit(string, df), te));
			}
			mapFinalToOriginal.put(string, result);
		}
		
		return mapFinalToOriginal;
	}
	
	private static int rightNonLetterOrDigit(String s, int test) {
		CharStatus cs = new CharStatus();

		for (; test < s.length(); test++) {
			if (!acceptChar(s.charAt(test), cs)) {
				break;
			}
		}
		return test;
	}
	
	private static int leftNonLetterOrDigit(String s, int test) {
		CharStatus cs = new CharStatus();
		boolean changed = false;
		for (; test >= 0 && s.length() > test; test--) {
			if (!acceptChar(s.charAt(test), cs)) {
				break;
			} else {
				changed = true;
			}
		}
		// Returns the leftmost accepted index, or the start index when nothing was accepted.
		test = changed ? (test+1) : test;
		return test;
	}

	/**
	 * While cs.bAcceptChars is set, letters and digits pass. The first other character clears the
	 * flag and passes only if it is a bracket. After that nothing passes.
	 */
	private static boolean acceptChar(char c, CharStatus cs) {
		if (!Character.isLetterOrDigit(c)) {
			if (cs.bAcceptChars) {
				cs.bAcceptChars = false;
			} else {
				return false;
			}
			return c == '(' || c == ')' || c== '[' || c == ']' || c == '{' || c == '}';
		}
		return cs.bAcceptChars;
	}

	private static int countCommonStart(String s1, String s2) {
		int i = 0;
		if (s1 == null || s2 == null) {
			return 0;
		}
		int l1 = s1.length();
		int l2 = s2.length();
		while (i < l1 && i < l2 && s1.charAt(i) == s2.charAt(i)) {
			i++;
		}
		return i;
	}

	private static int countCommonEnd(String s1, String s2) {
		int i = 0;
		if (s1 == null || s2 == null) {
			return 0;
		}
		int l1 = s1.length();
		int l2 = s2.length();
		while (i < l1 && i < l2 && s1.charAt(l1-i-1) == s2.charAt(l2-i-1)) {
			i++;
		}
		return i;
	}

	/**
	 * Collects the word to the right of where into sb, skipping parenthesised parts. It stops at
	 * the first character that is not a letter, digit, single dot or '-', and returns that index,
	 * or the length at the end.
	 */
	public static int rightCollectToSpaceUnquoting(String description, int where, StringBuilder sb) {
		char[] cArray = description.toCharArray();
		int lg = description.length();
		// Flags: [0] the previous character was not an accepted dot, [1] inside parentheses, [2]
		// inside double quotes, [3] the next character is escaped.
		boolean[] dotBP = new boolean[]{false, false, false, false};
		for (int i = where + 1; i < lg; i++) {
			char c = cArray[i];
			if (skipCommentsRight(c, dotBP)) {
				continue;
			}
			if (!isValidOnRight(c, dotBP)) {
				return i;
			}
			sb.append(c);
			if (i == 0) {
				return 0;
			}
		}
		return lg;
	}

	/**
	 * Collects leftwards, prepending to sb. Parentheses are skipped, and inside double quotes
	 * spaces and the listed punctuation are also kept. Returns the index of the stopping
	 * character, or 0 at the start of the text.
	 */
	public static int leftCollectToSpaceUnquoting(String description, int where, StringBuilder sb) {
		char[] cArray = description.toCharArray();
		boolean[] dotBP = new boolean[]{false, false, false, false};
		for (int i = where - 1; i >= 0; i--) {
			char c = cArray[i];
			char prevC = i > 0 ? cArray[i-1] : 0; 
			if (skipCommentsLeft(c, dotBP)) {
				continue;
			}
			if (!isValidOnLeft(c, prevC, dotBP)) {
				where = i;
				break;
			}
			sb.insert(0, c);
			if (i == 0) {
				where = 0;
				break;
			}
		}
		return where;
	}
	
	/**
	 * Scanning leftwards, ')' opens a skipped part and '(' closes it. Inside quotes, parentheses
	 * are ordinary characters.
	 */
	private static boolean skipCommentsLeft(char c, boolean[] dotBP) {
		if (dotBP[2]) {
			return false;
		}
		if (dotBP[1]) {
			dotBP[1] = c != '(';
			return true;
		}
		dotBP[1] = c == ')';
		return dotBP[1];
	}

	private static boolean skipCommentsRight(char c, boolean[] dotBP) {
		if (dotBP[2]) {
			return false;
		}
		if (dotBP[1]) {
			dotBP[1] = c != ')';
			return true;
		}
		dotBP[1] = c == '(';
		return dotBP[1];
	}

	private static boolean isValidOnLeft(char c, char c1, boolean[] dotBP) {
		return isDot(c, dotBP) || Character.isLetterOrDigit(c) || isSpecialCharacterOnLeft(c) || isSpecialUnderQuotedLeft(c, c1, dotBP);
	}

	private static boolean isValidOnRight(char c, boolean[] dotBP) {
		return isDot(c, dotBP) || Character.isLetterOrDigit(c) || isSpecialCharacterOnRight(c) || isSpecialUnderQuotedRight(c, dotBP);
	}

	private static boolean isSpecialUnderQuotedLeft(char c, char c1, boolean[] eBP) {
		if (eBP[3]) {
			eBP[3] = false;
			return true;
		}
		if (eBP[2]) {
			if (c == '"' && c1 != '\\') {
				eBP[2] = false;
				return true;
			}
			char[] schars = new char[] {32,40,41,44,58,59,60,62,64,91,93};
			for (int i = 0; i < schars.length; i++) {
				if (c == schars[i]) {
					return true;
				}
			}
			// A backslash-escaped backslash or quote inside quotes is kept, and the flag set here
			// accepts the character before it too.
			if (c1 == '\\' && (c == '\\' || c == '"')) {
				eBP[3] = true;
				return true;
			}
			return false;
		}
		eBP[2] = c == '"';
		return eBP[2];
	}

	private static boolean isSpecialUnderQuotedRight(char c, boolean[] dotBP) {
		return false;
	}

	/**
	 * A dot passes only when the previous character was not an accepted dot, so ".." ends the
	 * collection. The flag is updated for every character.
	 */
	private static boolean isDot(char c, boolean[] dot) {
		if (c == '.' && dot[0]) {
			dot[0] = false;
			return true;
		}
		dot[0] = true;
		return false;
	}

        
	private static boolean isSpecialCharacterOnLeft(char c) {
		char[] specialCharacters = new char[] {
                	(char) 0x21, (char) 0x23, (char) 0x24, (char) 0x25, (char) 0x26, (char) 0x27, (char) 0x2A, (char) 0x2B, 
                	(char) 0x2D, (char) 0x2F, (char) 0x3D, (char) 0x3F, (char) 0x5E, (char) 0x5F, 
                	(char) 0x60, (char) 0x7B, (char) 0x7C, (char) 0x7D, (char) 0x7E};
		for (int i = 0; i < specialCharacters.length; i++) {
			if (c == specialCharacters[i]) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSpecialCharacterOnRight(char c) {
		char[] specialCharacters = new char[] {
		    		'-', 
		    		};
		for (int i = 0; i < specialCharacters.length; i++) {
			if (c == specialCharacters[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes 'quotes' around the text. If there are only one 'quote' and it is within the text,
	 * it won't be touched (originaly returned).
	 * 
	 * @param str string to be unquoted.
	 * @return string without quotes
	 */
	public static String unquote(String str) {
		if (str == null) {
			return str;
		}
		int lg = str.length();
		if (lg <= 1) {
			return str;
		}
		char c = str.charAt(0);
		// Only a matching pair at both ends is removed, so "''" gives "" and a single quote
		// character is returned as is.
		if (c == '\'' && str.charAt(lg -1) == '\'') {
			return str.substring(1, lg-1);
		} else if (c == '"' && str.charAt(lg -1) == '"') {
			return str.substring(1, lg-1);
		}
		return str;
	}

	/**
	 * 
	 * @param column0Based zero-based column index
	 * @return spreadsheet style column name (A, B, ..., Z, AA, ...)
	 */
	public static String convertNumToColString(int column0Based) {
		// bijective base 26 works on the one-based column
		int column = column0Based + 1;
		
		int dividend = column;
		String columnCode = "";
		int modulo;

		while (dividend > 0) {
		    modulo = (dividend - 1) % 26;
		    columnCode = (char)(65 + modulo) + columnCode;
		    dividend = (dividend - modulo) / 26;
		} 

		return columnCode;
	}

	/**
	 * Drops leading and trailing characters that are not letters or digits, but keeps trailing
	 * dots. "(1.) " gives "1.", and text with no letter or digit gives "".
	 */
	public static String trimToLetterOrDigit(String text) {
		if (text == null) {
			return null;
		}
		int beg = 0;
		char[] chars = text.toCharArray();
		int lg = chars.length;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetterOrDigit(chars[i])) {
				break;
			}
			beg = i+1;
		}
		int end = lg;
		// trailing dots are kept
		for (int i = chars.length-1; i > beg; i--) {
			if (Character.isLetterOrDigit(chars[i]) || '.' == chars[i]) {
				break;
			}
			end = i;
		}
		return beg >= chars.length ? "" : text.substring(beg, end);
	}
	
	/**
	 * Null safe equals. Used when one of the instances may be null.
	 * 
	 * @param a Object to compare
	 * @param b Object to compare
	 * @return true if both are null or equals() returns true
	 */
	public static boolean equalsNullSafe(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		return a != null ? a.equals(b) : b.equals(a);
	}

	public static int reverseFind(String str, char chr, int pos) {
		// Returns -1 when chr does not occur at or before pos. pos must be below the length.
		for (; pos >= 0 && str.charAt(pos) != chr; pos--) {
			;
		}
		return pos;
	}

	public static String normalizeSpace(String threatened) {
		// Only runs of two or more whitespace characters become one space. A single tab or newline
		// stays.
		return threatened.replaceAll("\\s\\s+"," ");
	}

	public static String randomString(int characters) {
		RandomStringGenerator reg = new RandomStringGenerator.Builder().withinRange(48, 0x7A)
				.filteredBy(new CharacterPredicate() {
					@Override
					public boolean test(int codePoint) {
						// Only ASCII digits and letters pass; the range is just the outer bound.
						return (codePoint >= 48 && codePoint <= 57) || (codePoint >= 65 && codePoint <= 90) || (codePoint >= 97 && codePoint <= 122);
					}
				}).build();
		return reg.generate(characters);
	}

	private static String styles = null;
	public static String getStyles() {
		// Built once and cached, so the font is read from UIManager only on the first call.
		if (styles == null) {
			styles = "\n"
					+ "	<style type=\"text/css\"> \n"
					+ "	body { \n"
					+ "		margin:0pt; \n"
					+ "		font-family: \""+UIManager.getFont("Tree.font").getName()+"\",\"sans-serif\"; \n"
					+ "		font-size: "+UIManager.getFont("Tree.font").getSize()+"pt;\n"
					+ "	} \n"
					+ "	p { \n"
					+ "		margin-left:0.0001pt; \n"
					+ "		margin-top:0.0001pt; \n"
					+ "		margin-bottom:0.0001pt; \n"
					+ "		clear: both; \n"
					+ "	} \n"
					+ "	a.factLink { \n"
					+ "		background-color:yellow; \n"
					+ "		color:blue; \n"
					+ "		text-decoration:none; \n"
					+ "	} \n"
					+ "	a.factLink:hover { \n"
					+ "		background-color:orange; \n"
					+ "		color:black; \n"
					+ "		text-decoration:underline; \n"
					+ "	} \n"
					+ "	p.space { \n"
					+ "	margin-left:0.0001pt; \n"
					+ "	margin-top:0.0001pt; \n"
					+ "	margin-bottom:6pt; \n"
					+ "	} \n"
					+ "		</style>\n";
		}
		return styles;
	}

	public static String addStylesToHTMLString(String innerHtml) {
		// no op if has stylesheet
		if (innerHtml.indexOf("<style") > 0) {
			return innerHtml;
		}
		// otherwise we try to insert 
		int pos = innerHtml.indexOf("<html>");
		if (pos < 0) {
			return innerHtml; // no op we can't find a place to insert just return
		} else {
			return innerHtml.substring(0, pos+6) + getStyles() + innerHtml.substring(pos+6);
		}
		
	}

	public static String normalizeSpaces(String str) {
		StringBuilder sb = new StringBuilder();
		// Digits, '$' and the listed punctuation are delimiters, so they vanish. "Note 12: Cash
		// (net)" gives "Note Cash net".
		StringTokenizer st = new StringTokenizer(str, " \n\r\u00A0:[]();.,$1234567890");
		boolean skip = true;
		while (st.hasMoreTokens()) {
			if (!skip) {
				sb.append(' ');
			}
			sb.append(st.nextToken());
			skip = false;
		}
		return sb.toString().trim();
	}
	
	private enum enulOol {
		None,
		OL,
		UL
	}
}
