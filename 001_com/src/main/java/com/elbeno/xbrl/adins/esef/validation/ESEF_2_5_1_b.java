/*
 * Checks that images in an Inline XBRL document are embedded as base64 data URIs, or, in 2021
 * mode, that an image file named by an img src exists in the package and matches its extension.
 * Parser events drive it: startElement and endElement set and clear flags for the XHTML img and
 * style elements, attribute passes img src values and every style attribute to verify, and
 * characters passes style element text. verifyStyle pulls each url(...) reference out of CSS and
 * hands it to verify. verify checks the scheme and the image format, and parses any SVG so that
 * validateNodes can look for scripts and external hrefs. Problems go to the shared report as
 * ESEF_2_5_1_b_Error, and I/O failures go to the report as exceptions.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.Base64Coder;
import com.elbeno.xbrl.util.ImageFormat;
import com.elbeno.xbrl.util.ImageFormatTypes;
import com.elbeno.xbrl.util.XMLTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ESEF_2_5_1_b extends ESEFIxRule {

	public static final String RULE_CODE = "G2.5.1";
	// state
	private boolean onImg = false;
	/**
	 * True from the start of an XHTML style element until the next endElement; while it is set,
	 * text events are scanned as CSS.
	 */
	private boolean onStyle = false;
	/**
	 * Local name of the most recently started element, in any namespace; verify uses it in
	 * messages and to decide whether the img-only checks apply.
	 */
	private String elemLocalPart = null;

	public ESEF_2_5_1_b() {
	}

	@Override
	public String getRuleCode() {
		return ESEF_2_5_1_b.RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Inclusion of images in the Inline XBRL document";
	}

	@Override
	public String getRuleDescription() {
		return "Images MUST be included in the XHTML document as a base64 encoded string unless their size exceeds support of browsers in which case they may be contained in separate files in the package";
	}


	@Override
	public void startElement(NodeName elemName, SchemaType type, int locationId, int properties) throws XPathException  {
		elemLocalPart = elemName.getLocalPart();
		// Flags change only on XHTML elements, and once set they stay set until the next
		// endElement, so a non-XHTML start does not clear them.
		if (elemName.getURI().equals("http://www.w3.org/1999/xhtml") && !onImg)
			this.onImg = elemLocalPart.equals("img");
		if (elemName.getURI().equals("http://www.w3.org/1999/xhtml") && !onStyle)
			this.onStyle = elemLocalPart.equals("style");
	}
	
	@Override
	public void endElement() throws XPathException  {
		// Every endElement clears both flags, whichever element ended.
		onImg = false;
		onStyle = false;
	}

	@Override
	public void attribute(NodeName attName, SimpleType type, CharSequence value, int locationId, int properties) throws XPathException  {
		String attName_ = attName.getLocalPart();
		if (onImg && "src".equals(attName_)) {
			verify(value, "src", elemLocalPart);
		}
		// A style attribute on any element, in any namespace, is scanned for url() references.
		if ("style".equals(attName_)) {
			verifyStyle(value, "style");
		}
	}

	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException  {
		// Style element text has no attribute, so verify gets null and resolveOn leaves the
		// attribute part out of messages.
		if (this.onStyle)
			verifyStyle(chars, null);
	}
	
	/**
	 * Scans for each case-sensitive "url(" that has a closing ')' and verifies the text between
	 * them, without enclosing quotes. For example, "background:url(data:image/png;base64,AAAA)" passes
	 * "data:image/png;base64,AAAA". A "url(" with no later ')' is skipped and the scan goes on.
	 */
	private void verifyStyle(CharSequence value, String attributeName) {
		// idx counts how many characters of "url(" have matched in a row; a mismatch resets it to
		// 0.
		char[] key = new char[4];
		key[0] = 'u';
		key[1] = 'r';
		key[2] = 'l';
		key[3] = '(';
		int idx = 0;
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			if (key[idx] == ch) {
				idx++;
				if (idx == key.length) {
					int start = i + 1;
					for (int j = start; j < len; j++) {
						if (value.charAt(j) == ')') {
							int s = start;
							int e = j;
							// Quotes are stripped only if the same quote char is at both ends and
							// the span is at least 2 long: url('a.png') gives a.png, while url(')
							// keeps the lone quote.
							if (e - s >= 2 && (value.charAt(s) == '"' || value.charAt(s) == '\'') && value.charAt(e - 1) == value.charAt(s)) {
								s++;
								e--;
							}
							verify(value.subSequence(s, e), attributeName, elemLocalPart);
							// Setting i to j makes the loop's increment resume just past the ')',
							// so text inside the reference is not scanned again.
							i = j;
							break;
						}
					}
					idx = 0;
				}
			}
			else
				idx = 0;
		}
	}

	/**
	 *  Data URIs must be used dedicated for objects only in local XHTML document (i.e. in images) and must be base 64 encoded
	 */
	private void verify(CharSequence href, String attributeName, String elementName) {
		// b false means the value is too short to hold "data:", so the scheme test is skipped and
		// isData stays false.
		boolean b = true;
		// Outside 2021 mode a value under 5 chars is reported as type 0; in 2021 mode it goes on
		// to the file-name checks below.
		if (href.length() < 5) {
			if (!getProcessor().isValidating2021()) {
				report.addInconsistency(new ESEF_2_5_1_b_Error(0,
						"invalid content " + resolveOn(attributeName)
								+ " for " + elementName
								+ ", too few characters", this));
				return;
			}
			else b = false;
		}
		boolean isData = false;
		if (b) {
			isData = href.subSequence(0, 5).toString().equals("data:");
			// Outside 2021 mode every non-data value is rejected here, so the file branch below is
			// reached only in 2021 mode.
			if  (!isData && !getProcessor().isValidating2021()) {
				report.addInconsistency(new ESEF_2_5_1_b_Error(1,
						"invalid content " + resolveOn(attributeName)
								+ " for " + elementName
								+ ", scheme must be 'data:'", this));
				return;
			}
		}
		// Content checks run only when the current element is img; a url() in a style on another
		// element stops after the scheme check.
		if ("img".equals(elementName)) {

			if (!isData) {
				// A null or "unkown" mime from the file name counts as not an image and is
				// reported as type 1.
				String mime = ImageFormat.getMimeForFileName(href.toString());
				if (mime != null && ! "unkown".equals(mime)) {
					// external file: it must be present in the package
					try (InputStream is = getProcessor().getContainer().getLocalResourceInXBRLDocumentSetInputStream(Paths.get(href.toString()))){
						if (is == null) {
							report.addInconsistency(new ESEF_2_5_1_b_Error(4,
									"invalid content " + resolveOn(attributeName)
											+ " for " + elementName
											+ ", image not found. File name is '" + href.toString() + "'. Check if it is really the zip file."
									, this));
							return;
						} else {
							ImageFormatTypes fmt = ImageFormat.determineImageFormat(is);
							// The format detected from the file bytes must map to the same mime as
							// the file name, or a type 4 mismatch is reported.
							if (!mime.equals(ImageFormat.getMimeForImageFormat(fmt))) {
								report.addInconsistency(new ESEF_2_5_1_b_Error(4,
										"invalid content " + resolveOn(attributeName)
												+ " for " + elementName
												+ ", image format and etension mistmatch. File name is '" + href.toString() + "' image format is '" + ImageFormat.getMimeForImageFormat(fmt) +  "'"
										, this));
								return;
							} // format mime does not match
						} // inputstream found
					} catch (IOException e) {
						// An I/O error is recorded as exception 511 without returning, so the SVG
						// check below still runs.
						report.addException(new XBRLValidationException(511, e));
					}
				} else {
					report.addInconsistency(new ESEF_2_5_1_b_Error(1,
							"invalid content " + resolveOn(attributeName)
									+ " for " + elementName  + " for " + elementName
									+ ", not an image"
							, this));
					return;
				}
				// The first stream was closed by its try block, so SVG content is read from a new
				// stream.
				if (ImageFormat.getMimeForImageFormat(ImageFormatTypes.SVG).equalsIgnoreCase(mime)) {
					DocumentBuilder builder = XMLTools.newDocumentBuilder(
							getProcessor().getContainer().getConfiguration(),
							TreeModel.TINY_TREE,
							null);
					try (InputStream is = getProcessor().getContainer().getLocalResourceInXBRLDocumentSetInputStream(Paths.get(href.toString()))){

						Source src = new StreamSource(is);
						// reset the system id
						src.setSystemId("");
						try {
							XdmNode xdmNode = builder.build(src);
							// The scan starts at the children of the document node, so the SVG
							// root element itself is checked.
							validateNodes(xdmNode.axisIterator(Axis.CHILD), attributeName, elementName);
						} catch (SaxonApiException xse) {
							report.addInconsistency(new ESEF_2_5_1_b_Error(4,
									"invalid content" + resolveOn(attributeName)
											+ " for " + elementName
											+ ", SVG content XML Error " + xse.getMessage()
									, this));
						}
					}
					catch (IOException e) {
						report.addException(new XBRLValidationException(511, e));
					}
				}
			} // isData
			else {
				// it is a DATA URL.

				StringTokenizer tok = new StringTokenizer(href.subSequence(5, href.length()).toString(), ";");
				// For "data:image/png;base64,AAAA" the ';' tokens are "image/png" and
				// "base64,AAAA"; if several tokens match, the last one wins.
				ImageFormatTypes frm = ImageFormatTypes.Unkown;
				String mime = null;
				CharSequence v = null;
				while (tok.hasMoreTokens()) {
					String subs = tok.nextToken().trim();
					if (subs.startsWith("base64,")) {
						v = subs.subSequence(7, subs.length()).toString().trim();
						// The format is detected from the base64 text itself, without decoding; an
						// unknown format or BMP stops here as type 4.
						frm = ImageFormat.determineImageFormat(v, 0);
						if (frm == ImageFormatTypes.Unkown || frm == ImageFormatTypes.BMP) {
							report.addInconsistency(new ESEF_2_5_1_b_Error(4,
									"invalid content " + resolveOn(attributeName)
											+ " for " + elementName
											+ ", unsupported image format, ESEF supported image formats are PNG, GIF, SVG or JPG/JPEG"
									, this));
							return;
						}
	
					} else if (subs.startsWith("image/"))
						mime = subs;
				}
				// Without a "base64," token frm stays Unkown, and without ';' a token such as
				// "image/png,xyz" becomes the whole mime, payload included.
				if (mime == null) {
					report.addInconsistency(new ESEF_2_5_1_b_Error(1,
							"invalid content " + resolveOn(attributeName)
									+ " for " + elementName + " for " + elementName
									+ ", not an image"
							, this));
				} else if (!mime.equals(ImageFormat.getMimeForImageFormat(frm))) {
					report.addInconsistency(new ESEF_2_5_1_b_Error(4,
							"invalid content " + resolveOn(attributeName)
									+ " for " + elementName
									+ ", image format and mime type mistmatch. Indicated mime type is '" + mime + "' image format is '" + ImageFormat.getMimeForImageFormat(frm) +  "'"
							, this));
				} else if (ImageFormat.getMimeForImageFormat(ImageFormatTypes.SVG).equalsIgnoreCase(mime) && v != null) {
					// v is now base64 encoded SVG XML.
					String xml = new String(Base64Coder.decode(v.toString()), StandardCharsets.UTF_8);
					// The decoded SVG text is parsed from a string, so no package lookup is
					// needed.
					DocumentBuilder builder = XMLTools.newDocumentBuilder(
							getProcessor().getContainer().getConfiguration(),
							TreeModel.TINY_TREE,
							null);
					Source src = new StreamSource(new StringReader(xml));
					// reset the system id
					src.setSystemId("");
					try {
						XdmNode xdmNode = builder.build(src);
						validateNodes(xdmNode.axisIterator(Axis.CHILD), attributeName, elementName);
					} catch (SaxonApiException xse) {
						report.addInconsistency(new ESEF_2_5_1_b_Error(4,
								"invalid content" + resolveOn(attributeName)
										+ " for " + elementName
										+ ", SVG content XML Error " + xse.getMessage()
								, this));
					}

				}
			}
		}
	}

	/**
	 * Walks the element tree depth first, one recursive call per nesting level, and reports every
	 * offending node rather than stopping at the first.
	 */
	private void validateNodes(XdmSequenceIterator i, String attributeName, String elementName) {
		while (i.hasNext()) {
			XdmItem item = i.next();
			if (item instanceof XdmNode) {
				XdmNode node = (XdmNode) item;
				if (node.getNodeKind() == XdmNodeKind.ELEMENT) {
					// Scripts are matched by local name in any namespace; type 4 falls into the
					// default branch of getInternalErrorCode.
					if ("script".equals(node.getNodeName().getLocalName())) {
						report.addInconsistency(new ESEF_2_5_1_b_Error(4,
								"invalid content" + resolveOn(attributeName)
										+ " for " + elementName
										+ ", SVG content contains scripts"
								, this));
					}
					XdmSequenceIterator atts = node.axisIterator(Axis.ATTRIBUTE);
					while (atts.hasNext()) {
						XdmNode att = (XdmNode) atts.next();
						if ("href".equals(att.getNodeName().getLocalName())) {
							String v = att.getStringValue();
							try {
								URI uri = new URI(v);
								if (uri.getScheme() != null && ! uri.getScheme().isEmpty()) {
									report.addInconsistency(new ESEF_2_5_1_b_Error(3,
											"invalid content" + resolveOn(attributeName)
													+ " for " + elementName
													+ ", SVG contains external href"
											, this));
								}
							} catch (URISyntaxException e) {
								// A value that java.net.URI cannot parse is also reported as type
								// 3.
								report.addInconsistency(new ESEF_2_5_1_b_Error(3,
										"invalid content" + resolveOn(attributeName)
												+ " for " + elementName
												+ ", SVG contains external imvalid href"
										, this));
							}
						}

					}
					validateNodes(node.axisIterator(Axis.CHILD), attributeName, elementName);
				}
			}
		}
	}

	private String resolveOn(String attributeName) {
		// For example, "src" gives "on src attribute" and null gives "".
		return attributeName != null ? "on " + attributeName + " attribute" : "";
	}

	public static class ESEF_2_5_1_b_Error extends ESEFIXBRLError {
		public ESEF_2_5_1_b_Error(int errorType, String message, ESEF_2_5_1_b rule) {
			super(getInternalErrorCode(errorType), message, rule);
		}

		/**
		 * Types 0 to 3 map one to one, and any other value, including the type 4 used above, gives
		 * imageFormatNotSupported.
		 */
		private static ESEFValidationInconsistency.ESEFErrorMessage getInternalErrorCode(int errorType) {
			if (errorType == 0) {
				return ESEFValidationInconsistency.ESEFErrorMessage.embeddedImageNotUsingBase64Encoding;
			} else if (errorType == 1) {
				return ESEFValidationInconsistency.ESEFErrorMessage.imageInIXbrlElementNotEmbedded;
			}
			 else if (errorType == 2) {
				return ESEFValidationInconsistency.ESEFErrorMessage.incorrectMIMETypeSpecified;
			}
			 else if (errorType == 3) {
				return ESEFValidationInconsistency.ESEFErrorMessage.executableCodePresent;
			}
			else {
				return ESEFValidationInconsistency.ESEFErrorMessage.imageFormatNotSupported;
			}

		}

	}

}
