/*
 * Static helpers for working with XML through Saxon and the javax XML APIs: they convert qualified
 * names between javax, s9api and Saxon-internal forms, resolve prefixed name strings against a
 * node's in-scope namespaces, build processors and document builders, and save or serialize
 * documents. Two text formatters, indentXML and colorizeXML, move through a string from one '<' to
 * the next. At each one they parse the rest of the text with SAX, write reformatted output for
 * that element, and then jump past it using advanceToCloseTag, which scans the raw characters
 * separately from the parse. Formula messages are rendered by replacing $variable references and
 * leading context dots with bound values and then rewriting comparison operators. The class keeps
 * no state besides two comparator instances; newDocumentBuilder and serializeDocument change the
 * parse options of a Saxon Configuration, and serializeDocument restores the two it changes.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.dts.HasDTSContainer;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.LinkableErrorMessageHelpers;
import com.elbeno.xbrl.om.formula.TraceVariablesBind;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.sax.RSEntityResolver;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.ElementDecl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.jaxp.SaxonTransformerFactory;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLTools {

	/**
	 * Orders names by "{namespace}localName" and ignores the prefix, so p:a and q:a in the same
	 * namespace compare as 0. This matches QName.equals, which also ignores prefixes.
	 */
	public final static Comparator<QName> QNameComparatorINSTANCE = new QNameNaturalComparator();

	/**
	 * Only static members are used, so no instances are created.
	 */
	private XMLTools() {}
	
	// forces early loading of these Saxon classes
	public synchronized static void preventDeadLocks() {
		// Class.forName loads and initializes each class. Because the method is synchronized,
		// concurrent callers do this one at a time. A missing class becomes an unchecked exception
		// that has no cause attached.
		try {
			Class.forName("net.sf.saxon.type.BuiltInAtomicType");
			Class.forName("net.sf.saxon.type.StringConverter");
			Class.forName("net.sf.saxon.functions.StandardFunction");
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException("Cannot access required classes!");
		}
	}

	public static Processor newProcessor(boolean licensedEdition) {
		// The classes are preloaded before any configuration is built, so configuration setup and
		// later use find them already initialized.
		preventDeadLocks();
		//create a Processor instance
		// if the licensedEdition == true, it runs on an EnterpriseConfiguration, which is handed
		// its Processor so that the Processor gets a SchemaManager
		Configuration configuration = licensedEdition ? new EnterpriseConfiguration() : new Configuration();
		Processor xsltProcessor = new Processor(configuration);
		// The configuration keeps a reference back to this processor, so both refer to each other.
		configuration.setProcessor(xsltProcessor);
		if (configuration instanceof EnterpriseConfiguration) 
			ActivateSaxon.activate((EnterpriseConfiguration)configuration);
		
		// Standard error output of the configuration goes to an in-memory buffer that nothing
		// reads, so diagnostic messages are discarded while the buffer keeps growing with them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); //trash the output
		configuration.setStandardErrorOutput(new PrintStream(baos, true));

		return xsltProcessor;
	}

	public static FingerprintedQName makeFingerprintedQName(final NamePool np, final String prefix, final String namespace,
			final String name) {
		// allocate returns the pool's code for the name and registers it first if it is new, so
		// the result is valid only together with this NamePool.
		int fp = np.allocate(prefix, namespace, name);
		return new FingerprintedQName(prefix, namespace, name, fp);
	}

	public static DocumentBuilder newDocumentBuilder(final Processor p, final TreeModel treeModel, final SchemaValidator schemaValidator) {
		// The builder is set up with the given tree model and validator. Line numbering is on, so
		// built nodes can report source lines.
		DocumentBuilder db = p.newDocumentBuilder();
		db.setTreeModel(treeModel);
		db.setSchemaValidator(schemaValidator);
		db.setLineNumbering(true);
		
		if (treeModel instanceof HasDTSContainer) {
			// The resolver is set on the configuration-wide parse options, not on this builder
			// alone. Every later parse through the same configuration therefore resolves entities
			// against this container.
			p.getUnderlyingConfiguration().getParseOptions().setEntityResolver(new RSEntityResolver(((HasDTSContainer) treeModel).getContainer()));
		}
		return db;
	}

	public static net.sf.saxon.s9api.QName saxonQName(QName qn) {
		// The s9api constructor takes prefix, namespace and local name, while the javax
		// constructor in the next methods takes namespace, local name and prefix; the argument
		// order must not be copied between them.
		return new net.sf.saxon.s9api.QName(qn.getPrefix(), qn.getNamespaceURI(), qn.getLocalPart());
	}

	public static QName javaxQName(net.sf.saxon.s9api.QName qn) {
		return new QName(qn.getNamespaceURI(), qn.getLocalName(), qn.getPrefix());
	}

	public static QName javaxQName(QNameValue qname) {
		return new QName(qname.getNamespaceURI(), qname.getLocalName(), qname.getPrefix());
	}

	public static QName javaxQName(StructuredQName qname) {
		return new QName(qname.getURI(), qname.getLocalPart(), qname.getPrefix());
	}

	/**
	 * @param e node whose typed value is a QName or a prefixed name string
	 * @return javax.xml.QName of the value, null if no qname could be detected
	 */
	public static QName javaxQName(XdmNode e) {
		XdmValue xv;
		// Only the first item of the typed value is inspected. A QName value is converted
		// directly, while a string such as "xbrli:item" is resolved against the namespaces in
		// scope of e. An empty value gives a null head and falls through to null.
		try {
			xv = e.getTypedValue();
			Item i = xv.getUnderlyingValue().head();
			if (i instanceof QNameValue) {
				return javaxQName((QNameValue) i);
			}
			if (i instanceof StringValue) {
				return javaxQName(((StringValue) i).getStringValue(), e);
			}
		}
		catch (XPathException | SaxonApiException e1) {}
		return null;
	}
	
	/**
	 * @param e node whose atomized value is a QName or a prefixed name string
	 * @return javax.xml.QName of the value, null if no qname could be detected
	 */
	public static QName javaxQName(NodeInfo e) {
		XdmValue xv;
		try {
			// atomize gives the node's typed value, or its string value when the node is untyped.
			// After that the same first-item rules apply as for the XdmNode overload.
			xv = XdmValue.wrap(e.atomize());
			Item i = xv.getUnderlyingValue().head();
			if (i instanceof QNameValue) {
				return javaxQName((QNameValue) i);
			}
			if (i instanceof StringValue) {
				return javaxQName(((StringValue) i).getStringValue(), e);
			}
		}
		catch (XPathException e1) {}
		return null;
	}
	
	/**
	 * Resolves a prefixed name against the namespaces in scope of a node
	 * @param strf prefix:localName
	 * @param e node to resolve the prefix of (an attribute is resolved on its parent)
	 * @return the resolved qname, null if prefix, namespace and local name are all empty
	 */
	public static QName javaxQName(String strf, XdmNode e) {
		// With no colon idx is -1, so the prefix stays "" and substring(0) keeps the whole string.
		// For "xbrli:item", idx is 5, which gives prefix "xbrli" and local name "item".
		int idx = strf.indexOf(':');
		String prefix1 = "";
		if (idx >= 0) {
			prefix1 = strf.substring(0, idx).trim();
		}
		String localName = strf.substring(idx + 1).trim();
		String ns = null;
		if (e.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
			// Attributes have no namespace nodes of their own, so the prefix is looked up on the
			// owning element.
			e = e.getParent();
		}
		XdmSequenceIterator ns1 = e.axisIterator(Axis.NAMESPACE);
		// A namespace node's local part is its prefix, and the default namespace has the empty
		// prefix. An unprefixed "item" inside xmlns="u" therefore resolves to namespace "u". The
		// loop stops at the first match.
		while (ns == null && ns1.hasNext()) {
			XdmNode n = (XdmNode) ns1.next();
			if (prefix1.equals(n.getUnderlyingNode().getLocalPart())) {
				ns = n.getUnderlyingNode().getStringValue();
			}
		}
		// A prefix that is not declared is not an error: it yields an empty namespace with the
		// prefix kept.
		if (ns == null) ns = "";
		// Inputs such as "" or ":" leave all three parts empty and return null instead of an empty
		// QName.
		if (prefix1.isEmpty() && ns.isEmpty() && localName.isEmpty()) return null;
		QName qname = new QName(ns, localName, prefix1);
		return qname;
	}

	/**
	 * Resolves a prefixed name against the namespaces in scope of a node
	 * @param strf prefix:localName
	 * @param ni node to resolve the prefix of (an attribute is resolved on its parent)
	 * @return the resolved qname, null if prefix, namespace and local name are all empty
	 */
	public static QName javaxQName(String strf, NodeInfo ni) {
		int idx = strf.indexOf(':');
		String prefix1 = "";
		if (idx >= 0) {
			prefix1 = strf.substring(0, idx).trim();
		}
		String localName = strf.substring(idx + 1).trim();
		if (ni.getNodeKind() == Type.ATTRIBUTE) {
			ni = ni.getParent();
		}
		String ns = null;
		// Unlike the s9api iterator, this iterator signals the end by returning null. The first
		// node is read before the loop for that reason.
		AxisIterator ns1 = ni.iterateAxis(AxisInfo.NAMESPACE);
		NodeInfo n = ns1.next();
		while (n != null && ns == null) {
			if (prefix1.equals(n.getLocalPart())) {
				ns = n.getStringValue();
			}
			n = ns1.next();
		}
		if (ns == null) ns = "";
		if (prefix1.isEmpty() && ns.isEmpty() && localName.isEmpty()) return null;
		QName qname = new QName(ns, localName, prefix1);
		return qname;
	}

	
	public static boolean effectiveBooleanValue(AtomicValue value) {
		// A BooleanValue uses its own value. Any other atomic value goes through
		// Boolean.parseBoolean, which gives true only for "true" in any letter case, so "1" gives
		// false.
		if (value instanceof BooleanValue) {
		 return((BooleanValue)value).effectiveBooleanValue();
		}
		return Boolean.parseBoolean(value.getStringValue());	}

	public static QNameValue qnameValue(QName newQname) {
		return new QNameValue(newQname.getPrefix(), newQname.getNamespaceURI(), newQname.getLocalPart());
	}

	public static String getNamespaceURIforPrefix(String prf, XdmNode e) {
		// Returns null when the prefix is not declared, and "" matches the default namespace.
		// Unlike javaxQName, it does not move from an attribute to its parent, and only elements
		// have namespace nodes.
		XdmSequenceIterator ns1 = e.axisIterator(Axis.NAMESPACE);
		while (ns1.hasNext()) {
			XdmNode n = (XdmNode) ns1.next();
			if (prf.equals(n.getUnderlyingNode().getLocalPart())) {
				return n.getUnderlyingNode().getStringValue();
			}
		}
		return null;
	}

	public static StructuredQName structuredQName(QName qn) {
		return new StructuredQName(qn.getPrefix(), qn.getNamespaceURI(), qn.getLocalPart());
	}

	public static FingerprintedQName saxonFpQName(QName qname) {
		// No NamePool is passed here, unlike makeFingerprintedQName and saxonCodedName.
		return new FingerprintedQName(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
	}

	public static CodedName saxonCodedName(QName qname, NamePool np) {
		int fp = np.allocate(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
		// The CodedName carries the pool code allocated just above together with the pool it
		// belongs to.
		return new CodedName(fp, np);
	}

	public static String qnameToString(QName qname) {
		// A name with a prefix shows as "p:a". One without a prefix shows its namespace in braces,
		// so QName("u","a","") gives "{u}:a", and a name with neither prefix nor namespace gives
		// just "a".
		return localQNameToString(qname,false,true);
	}
		
	public static String jClark(QName name) {
		// Produces "{namespace}prefix:local"; QName("u","a","p") gives "{u}p:a". A null name gives
		// "". qnameFromJClark reads this form back.
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			if (!name.getNamespaceURI().equals("")) {
				sb.append("{");
				sb.append(name.getNamespaceURI());
				sb.append("}");
			}
			String prf = name.getPrefix();
			if (prf != null && !prf.trim().isEmpty()) {
				sb.append(prf.trim());
				sb.append(":");
			}
			sb.append(name.getLocalPart());
		}
		return sb.toString();
	}
	
	public static String jClarkNoPrefix(QName name) {
		// Same as jClark but without the prefix, which makes it the key QNameNaturalComparator
		// sorts by.
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			if (!name.getNamespaceURI().equals("")) {
				sb.append("{");
				sb.append(name.getNamespaceURI());
				sb.append("}");
			}
			sb.append(name.getLocalPart());
		}
		return sb.toString();
	}
	
	public static QName qnameFromJClark(String strClark) {
		// Trace for "{u}p:a": the braces at 0 and 2 give namespace "u", the colon at 4 gives
		// prefix "p", and the local name is "a". For plain "a", nsend stays -1, no colon is found,
		// and the whole string is the local name.
		if (strClark == null) return null;
		String ns = "";
		int nsstart = strClark.indexOf('{');
		int nsend = nsstart;
		if (nsstart >= 0) {
			nsend = strClark.indexOf('}', nsstart);
			if (nsend >= 0) ns = strClark.substring(nsstart + 1, nsend);
		}
		int preend = strClark.indexOf(':',nsend + 1);
		String pre = "";
		if (preend >= 0) {
			pre = strClark.substring(nsend + 1, preend);
		}
		// Without a prefix colon, the local name starts right after '}', or at 0 when there is
		// neither brace nor colon.
		preend = Math.max(preend, nsend);
		String ln = strClark.substring(preend + 1);
		return new QName(ns, ln, pre);
	}
	
	/**
	 * Shows prefix:localName; a name without prefix gets the statically known prefix of its namespace, if any
	 */
	public static String qnameToString2(QName qname) {
		return localQNameToString(qname,true, false);
	}

	/**
	 * Uses the qname's own prefix if present, otherwise optionally a static prefix
	 * or the namespace URI in braces, followed by the local name
	 */
	private static String localQNameToString(QName qname, boolean addStaticPrefixes, boolean addNamespaceUri) {
		StringBuilder sb = new StringBuilder();
		if (qname == null) {
			// A null name renders as a placeholder instead of throwing.
			sb.append("QName(?)");
		} else {
			String prf = qname.getPrefix();
			if (!prf.isEmpty()) {
				sb.append(prf);
			} else {
				if (addStaticPrefixes) {
					String prfc = XBRLNamespaceContext.getStaticPrefix(qname.getNamespaceURI());
					if (prfc != null && !prfc.isEmpty()) {
						sb.append(prfc);
					}
				} else if (addNamespaceUri) {
					String ns = qname.getNamespaceURI();
					// An empty namespace adds nothing here, so sb stays empty and no colon is
					// written before the local name.
					if (ns.length() > 0)
						sb.append("{");
					sb.append(ns);
					if (ns.length() > 0)
						sb.append("}");
				}
			}
			// The colon is written only when a prefix or namespace was written, so qnameToString3
			// on an unprefixed name returns only its local name.
			if (sb.length() > 0) {
				sb.append(":");
			}
			sb.append(qname.getLocalPart());
		}
		return sb.toString();
	}
	
	/**
	 * @param qname to be shown as prefix:localName, or only localName when it has no prefix
	 */
	public static String qnameToString3(QName qname) {
		return localQNameToString(qname,false,false);
	}

	
	/**
	 * Formats xml text to be more readable,
	 * meanwhile not modifying entries in elements.
	 */
	public static String indentXML(String xml) {
		if (xml == null) return null;
		// The loop alternates between text that is copied as it is up to the next '<' and an
		// element that indentTag rewrites. indentTag returns the position just after that element,
		// from where the search goes on.
		int pos = 0;
		int next = indexOfStartTag(xml, pos);
		StringBuilder sb = new StringBuilder();
		while (next >= 0) {
			sb.append(xml.substring(pos, next));
			pos = indentTag(xml, next, sb);
			next = indexOfStartTag(xml, pos);
		}
		sb.append(xml.substring(pos));
		return sb.toString();
	}
	
	// indents the element starting at start and returns the position after it
	private static int indentTag(String xml, int start, StringBuilder sb) {
		// The parser sees everything from this '<' to the end of the string. Output for the first
		// element is already written when the parser stops at any content that follows it.
		String tag = xml.substring(start);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// With this feature the parser rejects any DOCTYPE declaration, so such input fails to
			// parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();
			InputStream is = new ByteArrayInputStream(tag.getBytes(StandardCharsets.UTF_8));
			DefaultHandler dh = new DefaultHandler() {
				// The three stacks have one entry per open element. emptyElementStack says the
				// start tag still lacks its '>', slashCloseStack says the element should end with
				// "/>", and withElementsStack says it has child elements, so its end tag goes on
				// its own line.
				private Deque<Boolean> emptyElementStack = new LinkedList<>();
				private Deque<Boolean> slashCloseStack = new LinkedList<>();
				private Deque<Boolean> withElementsStack = new LinkedList<>();
				// currentIndent grows by 2 per open element. lastLineChars approximates the length
				// of the current output line, and text is wrapped once it exceeds 25.
				int currentIndent = 0;
				// While this is true, which is from an end tag until the next start tag, character
				// data is not written at all.
				boolean bIgnoreSpaces = true;
				int lastLineChars = 0;
				
				private String spaces(int l) {
					// Short runs are cut from a fixed 20-space string, and longer ones are built
					// one space at a time.
					if (l <= 20) {
						String sp20 = "                    ";
						return sp20.substring(0, l);
					}
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < l; i++) {
						s.append(' ');
					}
					return s.toString();
				}
				
				@Override
				public void startDocument() throws SAXException {
					currentIndent = 0;
				}

				@Override
				public void endDocument() throws SAXException {}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// A positive indent means this element is a child. If the parent's start tag
					// is still open, it is closed with '>' and marked as not self-closing. The
					// child then starts on a new indented line, and the parent is marked as having
					// elements.
					if (currentIndent > 0) {
						if (emptyElementStack.pop()) {
							slashCloseStack.pop();
							slashCloseStack.push(false);
							sb.append('>');
							lastLineChars += 1;
						}
						emptyElementStack.push(false);
						sb.append('\n');
						sb.append(spaces(currentIndent));
						lastLineChars = currentIndent;
						withElementsStack.pop();
						withElementsStack.push(true);
					}
					sb.append('<');
					sb.append(qName);
					lastLineChars += qName.length() +1;
					currentIndent += 2;
					emptyElementStack.push(true);
					
					// Each attribute goes on its own line, indented two more than the tag, with
					// its value escaped; <a x="1"> becomes "<a" followed by a new line and "
					// x=\"1\"".
					int attsCount = attributes.getLength();
					for (int i = 0; i < attsCount; i++) {
						sb.append('\n');
						StringBuilder s1 = new StringBuilder();
						s1.append(spaces(currentIndent));
						s1.append(attributes.getQName(i));
						s1.append("=\"");
						s1.append(escapeXml(attributes.getValue(i)));
						s1.append("\"");
						sb.append(s1.toString());
						lastLineChars = s1.length();
					}
					
					bIgnoreSpaces = false;
					slashCloseStack.push(true);
					withElementsStack.push(false);
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					// All three stacks are popped so they stay the same depth. Trace for
					// <a><b/></a>: the result is "<a>", a new line, "  <b/>", a new line, then
					// "</a>".
					boolean slashClose = slashCloseStack.pop();
					@SuppressWarnings("unused")
					boolean empty = emptyElementStack.pop();
					boolean withElements = withElementsStack.pop();
					
					if (slashClose) {
						sb.append("/>");
						lastLineChars += 2;
					} else {
						lastLineChars = 0;
						// An end tag that follows child elements is put on its own line at the
						// parent's indent. After plain text it follows directly on the same line.
						if (withElements) {
							sb.append('\n');
							sb.append(spaces(currentIndent -2));
							lastLineChars = currentIndent - 2;
						}
						sb.append("</");
						sb.append(qName);
						sb.append(">");
						lastLineChars += qName.length() + 3;
					}
					currentIndent -= 2;
					bIgnoreSpaces = true;
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					if (bIgnoreSpaces)
						return;
					String str = new String(ch, start, length);
					// Whitespace-only text is dropped and other text is kept as it is.
					if (str.trim().isEmpty()) {
						return;
					}
					// The first text in an element closes its start tag and rules out "/>". When
					// the line is already longer than 25 characters, the line break is written
					// before that '>', so the '>' starts the new line.
					boolean empty = emptyElementStack.pop();
					emptyElementStack.push(false);
					if (lastLineChars > 25) {
						sb.append('\n');
						lastLineChars = 0;
					}
					if (empty) {
						sb.append('>');
						lastLineChars += 1;
						slashCloseStack.pop();
						slashCloseStack.push(false);
					}
					sb.append(escapeXml(str));
					lastLineChars += str.length();
				}
			};
			try {
				saxParser.parse(is, dh);
			} catch (SAXException | IOException e) {
			}
			// The return position comes from a raw scan of the text, independent of whether the
			// SAX parse succeeded.
			start = start + advanceToCloseTag(tag, 0);
		} catch (ParserConfigurationException | SAXException e) {}
		return start;
	}
	
	public static String qnamesToString(Collection<QName> cnames) {
		StringBuilder sb = new StringBuilder();
		// Items after the first are preceded by ", ", except the one for which isLast is true,
		// which is preceded by the text Messages returns for "And" plus a space; [a, b, c] thus
		// reads "a, b And c" when that text is "And".
		CollectionIterator<QName> qnIt = new CollectionIterator<>(cnames);
		while (qnIt.hasNext()) {
			QName qname = qnIt.next();
			if (!qnIt.isFirst()) {
				if (qnIt.isLast()) {
					sb.append(Messages.getString("And"));
					sb.append(' ');
				} else {
					sb.append(", ");
				}
			}
			sb.append(qnameToString2(qname));
		}
		return sb.toString();
	}
	
	public static String colorizeXML(String xml) {
		if (xml == null) return null;
		int pos = 0;
		// Same walk as indentXML, with colorizeTag producing HTML for each element.
		int next = indexOfStartTag(xml, pos);
		StringBuilder sb = new StringBuilder();
		while (next >= 0) {
			sb.append(xml.substring(pos, next));
			pos = colorizeTag(xml, next, sb);
			next = indexOfStartTag(xml, pos);
		}
		sb.append(xml.substring(pos));
		return sb.toString();
	}
	
	//#00008b tag
	//#008b8b attribute name
	//#a52a2a attribute value
	
	private static int colorizeTag(String xml, int start, StringBuilder sb) {
		// Same scan as indentTag, but it writes HTML. Markup characters of tags become &lt; and
		// &gt;, and each start tag's font stays open until text or the end tag closes it.
		String tag = xml.substring(start);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();
			InputStream is;
			try {
				is = new ByteArrayInputStream(tag.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				// UTF-8 is always supported by the platform. If this were reached, returning
				// xml.length() would end colorizeXML's loop with the rest left unprocessed.
				return xml.length();
			}
			DefaultHandler dh = new DefaultHandler() {
				// The top of the stack is true while the current start tag's font element is still
				// open without its "&gt;".
				private Stack<Boolean> emptyElementStack = new Stack<>();
				String tagColor = "#00008b";
				String attColor = "#008b8b";
				String atValueColor = "#a52a2a";
				
				@Override
				public void startDocument() throws SAXException {
					// The font opened here is closed only in endDocument, which runs when the
					// parse reaches the end of the document.
					sb.append("<b><font face=\"Menlo, Monaco, 'Courier New', monospace\" size=\"3\">");
				}

				@Override
				public void endDocument() throws SAXException {
					sb.append("</font></b>");
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// A child element first closes the parent's still-open start tag, just as
					// character data does.
					if (!emptyElementStack.isEmpty() && emptyElementStack.peek()) {
						emptyElementStack.pop();
						emptyElementStack.push(false);
						sb.append("&gt;</font>");
					}
					sb.append("<font color=\""+tagColor+"\">&lt;");
					sb.append(qName);
					emptyElementStack.push(true);
					
					int attsCount = attributes.getLength();
					for (int i = 0; i < attsCount; i++) {
						sb.append(' ');
						sb.append("<font color=\""+attColor+"\">");
						sb.append(attributes.getQName(i));
						sb.append("=</font><font color=\"" +atValueColor +"\">\"");
						sb.append(escapeXml(attributes.getValue(i)));
						sb.append("\"</font>");
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					boolean empty = emptyElementStack.pop();
					// An element with no content ends as "/&gt;" inside the font opened by its
					// start tag. Otherwise it gets a separate colored end tag.
					if (empty) {
						sb.append("/&gt;</font>");
					} else {
						sb.append("<font color=\""+tagColor+"\">&lt;/");
						sb.append(qName);
						sb.append("&gt;</font>");
					}
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					// Unlike indentTag, any text including whitespace closes the open start tag
					// and is copied escaped. For <a>t</a> the output is the start tag,
					// "&gt;</font>t", then the colored end tag.
					boolean wasEmpty = emptyElementStack.pop();
					emptyElementStack.push(false);
					if (wasEmpty) {
						sb.append("&gt;</font>");
					}
					sb.append(escapeXml(new String(ch, start, length)));
				}
			};
			try {
				saxParser.parse(is, dh);
			} catch (SAXException | IOException e) {
			}
			start = start + advanceToCloseTag(tag, 0);
		} catch (ParserConfigurationException | SAXException e) {}
		return start;
	}

	/**
	 * Returns the index just past the '>' that ends the element starting at or after start, or
	 * xml.length() if that is never found. States: 0 before the first '<', 1 inside the first
	 * start tag, 2 after a '/' in it, 3 in content, 4 just after a '<' in content, 5 in an end
	 * tag, 6 and 7 inside double or single quotes, 8 in a later start tag, 9 after a '/' in it,
	 * 99 done.
	 */
	private static int advanceToCloseTag(String xml, int start) {
		// tagsDepth counts elements opened but not yet closed, and it returns to 0 at the end tag
		// of the first element. Trace for <a x='>'><b/>t</a>: the quoted '>' is skipped in state
		// 7, <b/> raises the depth to 2 and lowers it to 1 again, and "</a>" brings it to 0, so
		// the result is the index just past the final '>'.
		int tagsDepth = 0;
		int state = 0;
		int lastState = state;
		// When the string ends before state 99 is reached, the result is xml.length().
		while (start < xml.length() && state != 99) {
			char cur = xml.charAt(start);
			if (cur == '\"' && state == 6) {
				state = lastState;
			} else if (cur == '\"' && state != 7 && state != 3) {
				lastState = state;
				state = 6; //quotes - don't count any other tags inside
			} else if (cur == '\'' && state == 7) {
				state = lastState;
			} else if (cur == '\'' && state != 6 && state != 3) {
				lastState = state;
				state = 7; //quotes - don't count any other tags inside
			} else if (cur == '<' && state == 0) {
				tagsDepth++;
				state = 1; //starting tag
			} else if (state == 1 && cur == '/') {
				state = 2; //self close tag
			} else if (state == 2 && cur == '>') {
				state = 99;
			} else if (state == 1 && cur == '>') {
				state = 3; //text after tag. Generally it doesn't matter how we parse
			} else if (state == 3 && cur == '<') {
				tagsDepth++;
				state = 4; //new start or close tag
			} else if (state == 4 && cur == '/') {
				state = 5;
				tagsDepth--;
			} else if (state == 4 && (cur == '!' || cur == '?')) {
				tagsDepth--;
				state = 3;
			} else if (state == 4) {
				state = 8;
			} else if (state == 8 && cur == '/') {
				state = 9;
			} else if (state == 8 && cur == '>') {
				state = 3;
			} else if (state == 9 && cur == '>') {
				tagsDepth--;
				state = 3;
			} else if (state == 9) {
				state = 8;
			} else if (state == 5 && cur == '>') {
				tagsDepth--;
				if (tagsDepth == 0) {
					state = 99;
				} else {
					state = 3;
				}
			}
			start++;
		}
		return start;
	}
	
	private static int indexOfStartTag(String xml, int start) {
		// This finds any '<', including the start of comments, processing instructions or
		// declarations.
		return xml.indexOf('<', start);
	}

	private static String escapeXml(String s) {
		// '&' is replaced first so that the entities added by the later replacements are not
		// escaped a second time. Only '"' among the quote characters is escaped, which matches
		// values written inside double quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Removes xmlns[:prefix]="..." declarations from xml.
	 * Leaves spaces unchanged (to preserve indentation) except of space before xmlns.
	 */	
	public static String removeNamespaceDeclarations(String xml) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		// Trace for <a xmlns="u" b="1"/>: "<a" is kept, the declaration is skipped up to its
		// closing quote, and " b=\"1\"/>" follows, giving <a b="1"/>.
		int idx = indexOfXmlNs(xml, from);
		boolean notfirst = false;
		while (idx >= 0) {
			String pref = xml.substring(from, idx).trim();
			// Each piece is trimmed, so later pieces get a single space before them to keep
			// attributes apart.
			if (notfirst && !pref.isEmpty()) sb.append(" ");
			sb.append(pref);
			// The position moves to just past the second double quote after the match, which is
			// the end of a double-quoted declaration value.
			from = xml.indexOf('\"', xml.indexOf('\"', idx) + 1) + 1;
			idx = indexOfXmlNs(xml, from);
			notfirst = true;
		}
		String n = "";
		if (xml.length() > from + 1) n = xml.substring(from, from+1);
		// A space is added back only when the next character starts another attribute, not when it
		// is '>', '/', or whitespace. For <a xmlns="u"> nothing follows the value except '>', so
		// the result is <a>.
		if (notfirst && ! (">".equals(n) || n.trim().isEmpty() || "/".equals(n))) sb.append(" ");
		sb.append(xml.substring(from));
		return sb.toString();
	}
	
	private static int indexOfXmlNs(String xml, int from) {
		// Both spellings are searched, the prefixed one and the default declaration.
		int idx = xml.indexOf("xmlns:", from);
		int idx1 = xml.indexOf("xmlns=", from);
		if (idx < 0 && idx1 < 0) return -1;
		// The earlier of the two matches is returned. When only one exists it is used, as with idx
		// 5 and idx1 -1 giving 5, and -1 is returned when there is none.
		if ((idx < idx1 && idx >= 0)) return idx; 
		if ((idx1 < idx && idx1 >= 0)) return idx1;
		if (idx1 < 0 && idx >= 0) return idx;
		if (idx < 0 && idx1 >= 0) return idx1;
		return idx;
	}

	private static class QNameNaturalComparator implements Comparator<QName> {
		@Override
		public int compare(QName qn1, QName qn2) {
			// The reference check lets two nulls compare equal. A single null is compared as "",
			// because jClarkNoPrefix returns "" for null.
			if (qn1 == qn2) return 0;
			return jClarkNoPrefix(qn1).compareTo(jClarkNoPrefix(qn2));
		}

	}

	public static String replaceExpressionsWithVariableValues(String message, TraceVariablesBind variables) {
		// With no bound variables the message is returned unchanged, and operator rewriting is
		// skipped as well.
		if (variables != null) {
			return replaceExpressionsWithVariableValuesInHTML(message, variables, null, null);
		}
		return message;
	}

	public static String replaceExpressionsWithVariableValuesInHTML(String message, TraceVariablesBind variables,
			KeysForFactsProvider keys, LabelsProvider labels) {
		int idx;
		StringBuilder sb = new StringBuilder();
		// Each pass consumes one '$': the text before it may have a leading context dot replaced,
		// the name after it is read, and message becomes the rest, so the loop ends once no '$' is
		// left. variables must not be null here.
		while ((idx = message.indexOf('$')) >= 0) {
			sb.append(replaceDotWithContext(message.substring(0, idx), variables.getContext(), keys, labels));
			String var1 = message.substring(idx + 1);
			StringBuilder varName = new StringBuilder();
			int namespaceIdx = -1;
			for (int i = 0; i < var1.length(); i++) {
				char c = var1.charAt(i);
				// A name may start only with a Java identifier character, and after that ':', '-'
				// and '.' are also accepted; "$a:x gt 5" reads the name "a:x".
				if (Character.isJavaIdentifierPart(c) || ((varName.length() > 0) && ((c == ':') || (c == '-') || (c == '.')))) {
					if (c == ':') namespaceIdx = i; //remove namespaces
					varName.append(c);
				} else {
					break;
				}
			}
			String vn1 = varName.toString();
			// Only the part after the last colon is kept, because variables are matched by local
			// part alone.
			if (namespaceIdx >= 0) vn1 = vn1.substring(namespaceIdx + 1);
			message = var1.substring(varName.length());
			boolean found = false;
			for (TraceVariablesBind.TraceVariable te : variables) {
				if (te.getVariableName().getLocalPart().equals(vn1)) {
					found = true;
					addValue(sb, te.getEvaluatedValue(), keys, labels);
					break;
				}
			}
			// An unknown name is written back as '$' and the full name including its prefix. A '$'
			// followed by no name stays a lone '$'.
			if (!found) {
				sb.append('$');
				sb.append(varName);
			}
		}
		sb.append(replaceDotWithContext(message, variables.getContext(), keys, labels));
		// Operators are rewritten once over the whole result; with x bound to 10, "$a:x gt 5"
		// becomes "10 &gt; 5".
		message = replaceKnownOperators(sb.toString());
		return message;
	}

	private static void addValue(StringBuilder sb, XdmValue seq, KeysForFactsProvider keys, LabelsProvider labels) {
		int seqSize = seq.size();
		// An empty value renders as "()", one item as its text, and several items as "(a,b)" with
		// no spaces.
		if (seqSize == 0) {
			sb.append("()");
		} else if (seqSize == 1) {
			Sequence seqs = seq.getUnderlyingValue();
			String val;
			try {
				Item item = seqs.head();
				// When keys are given, a fact becomes the link text produced by
				// LinkableErrorMessageHelpers, with 1024 passed on to it. Otherwise the string
				// value is used.
				if (item instanceof XBRLFact && keys != null) {
					val = LinkableErrorMessageHelpers.getLinkForFact((XBRLFact)item, null, keys, 1024, labels);
				} else {
					val = item.getStringValue();
				}
			} catch (XPathException e) {
				// An evaluation error puts the exception message in place of the value, so
				// rendering still goes on.
				val = e.getMessage();
			}
			sb.append(val);
		} else {
			sb.append("(");
			for (int i = 0; i < seqSize; i++) {
				Sequence seqs = seq.itemAt(i).getUnderlyingValue();
				String fact;
				try {
					if (seqs instanceof XBRLFact && keys != null) {
						fact = LinkableErrorMessageHelpers.getLinkForFact((XBRLFact)seqs, null, keys, 1024, labels);
					} else {
						fact = seqs.head().getStringValue();
					}
				} catch (XPathException e) {
					fact = e.getMessage();
				}
				sb.append(fact);
				if (i < seqSize - 1) sb.append(",");
			}
			sb.append(")");
		}
	}

	private static String replaceKnownOperators(String message) {
		// Operators surrounded by spaces are mapped to symbols or HTML entities; " eq " becomes "
		// = ". HashMap iteration order is unspecified, so the keys are processed in no fixed
		// order.
		Map<String, String> repl = new HashMap<>();
		repl.put(" eq ", " = ");
		repl.put(" ge ", " &gt;= ");
		repl.put(" gt ", " &gt; ");
		repl.put(" le ", " &lt;= ");
		repl.put(" lt ", " &lt; ");
		repl.put(" != ", " &ne; ");
		repl.put(" ne ", " &ne; ");
		repl.put(" < ", " &lt ");
		repl.put(" > ", " &gt ");
		repl.put(" <= ", " &lt= ");
		repl.put(" >= ", " &gt= ");
		for (Map.Entry<String, String> me : repl.entrySet()) {
			int idx;
			// Every occurrence of the key is replaced, one at a time, by rebuilding the string
			// around it.
			while ((idx = message.indexOf(me.getKey())) > 0) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(message.substring(0,  idx));
				sb1.append(me.getValue());
				sb1.append(message.substring(idx + me.getKey().length()));
				message = sb1.toString();
			}
		}
		return message;
	}

	private static Object replaceDotWithContext(String message, XdmValue context, KeysForFactsProvider keys, LabelsProvider labels) {
		// Only a segment that starts with a dot, a space and an operator-like character gets its
		// dot replaced by the context value; with context 5, ". gt 0" becomes "5 gt 0". A segment
		// is the start of the message or the text right after a variable.
		if (message.startsWith(". e") || message.startsWith(". g") || message.startsWith(". l") || message.startsWith(". n") ||
				message.startsWith(". !") || message.startsWith(". >") || message.startsWith(". <") || message.startsWith(". =")) {
			StringBuilder sb1 = new StringBuilder();
			addValue(sb1, context, keys, labels);
			sb1.append(message.substring(1));
			message = sb1.toString();
		}
		return message;
	}

	public static net.sf.saxon.s9api.QName saxonQName(QNameValue qname) {
		return new net.sf.saxon.s9api.QName(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalName());
	}

	public static boolean isNullOrEmpty(XdmValue val) {
		if (val == null || isEmpty(val)) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if provided qname is null or empty
	 */
	public static boolean isNullOrEmpty(QName qn) {
		// javax QName.equals compares namespace and local part only. A name that has only a prefix
		// therefore also counts as empty.
		if (qn == null || qn.equals(new QName("","",""))) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if provided qname is null or empty
	 */
	public static boolean isNullOrEmpty(net.sf.saxon.s9api.QName qn) {
		if (qn == null || qn.equals(new net.sf.saxon.s9api.QName("","",""))) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if str == null or str.isEmpty()
	 */
	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public static boolean isEmpty(XdmValue val) {
		// val must not be null; a size of 0 already covers the empty sequence, and the other two
		// checks test for the empty-sequence type and its instance.
		if (val.size() == 0 || val instanceof XdmEmptySequence || val == XdmEmptySequence.getInstance()) {
			return true;
		}
		return false;
	}

	public static void closeCloseableSilently(Closeable cl) {
		// Null is ignored and an IOException from close is swallowed, so callers can close in
		// cleanup code without extra handling.
		if (cl != null) {
			try {
				cl.close();
			}
			catch (IOException e) {	}
		}
	}

	public static void closeSource(Source source) {
		// For a SAXSource both the character and the byte stream of its InputSource are closed. A
		// StreamSource has both its input stream and reader closed, and other Source types are
		// left untouched.
		if (source != null && source instanceof SAXSource) {
			InputSource is22 = ((SAXSource)source).getInputSource();
			if (is22 != null) {
				closeCloseableSilently(is22.getCharacterStream());
				closeCloseableSilently(is22.getByteStream());
			}
		}
		if (source != null && source instanceof StreamSource) {
			StreamSource streamSource = (StreamSource)source;
			closeCloseableSilently(streamSource.getInputStream());
			closeCloseableSilently(streamSource.getReader());
		}
	}

	public static XdmNode rootNode(XdmNode xmlNode) {
		NodeInfo nodeInfo = xmlNode.getUnderlyingNode();
		// A document node is replaced by its first element child. An XBRLDocumentRootNode is
		// wrapped as it is, and any other node gives null.
		if (nodeInfo instanceof DocumentInfo) {
			return new XdmNode(rootNode((DocumentInfo) nodeInfo));
		} else if (nodeInfo instanceof XBRLDocumentRootNode) {
			return new XdmNode((XBRLDocumentRootNode)nodeInfo);
		}
		return null;
	}

	public static NodeInfo rootNode(DocumentInfo underlyingNode) {
		AxisIterator si = underlyingNode.iterateAxis(AxisInfo.CHILD);
		NodeInfo ni = null;
		// Comments, processing instructions and text before the document element are skipped. The
		// result is null when the document has no element child.
		while ((ni = si.next()) != null && ni.getNodeKind() != Type.ELEMENT) {
			noop();
		}
		return ni;
	}

	/**
	 * Empty bodies give a statement where one is required, such as the loop body above, and a
	 * place to pass ignored exceptions.
	 */
	public static void noop() {}
	public static void noopThrowableIgnored(Throwable ignored) { noop(); }
	public static void noopExceptionIgnored(Exception ignored) { noop(); }

	// clears the private line number map of the document
	public static void removeLineNumbering(DocumentImpl d) {
		try {
			Class<?> dClass = Class.forName("net.sf.saxon.tree.linked.DocumentImpl");
			Field f = dClass.getDeclaredField("lineNumberMap");
			// setAccessible is needed because the field is private. Any reflection failure leaves
			// the document unchanged.
			f.setAccessible(true);
			f.set(d, null);
		} catch (NoSuchFieldException e) {
			//no worries
		} catch (SecurityException e) {
			//no worries
		} catch (IllegalArgumentException e) {
			//no worries
		} catch (IllegalAccessException e) {
			//no worries
		} catch (ClassNotFoundException e) {
			//no worries
		}
	}

	public static void saveDocumentFile(File fn, XMLDocumentImpl doc) throws IOException {
		FileOutputStream fos = new FileOutputStream(fn);
		// saveDocumentOutputStream already closes fos through the wrapping stream, and closing a
		// FileOutputStream a second time has no effect.
		saveDocumentOutputStream(fos, doc);
		fos.close();
	}
	
	public static void saveDocumentOutputStream(OutputStream os, XMLDocumentImpl doc) throws IOException {
		Configuration cfg = null;
		DTSContainer cont = null;
		XMLFragment docEl = doc.getDocumentElement();
		// The container comes from the document element when there is one. Only without a
		// container is the document's own configuration handed to XmlFormater.
		if (docEl != null) {
			cont = docEl.getContainer();
		}
		if (cont == null) {
			cfg = doc.getDocumentImpl().getConfiguration();
		}
		Properties props = XmlFormater.getDefaultProperties(cont, cfg);
		OutputStream osFiltered = null;
		try {
			// All output passes through the trailing-whitespace filter. The caller's stream is
			// closed here when the filter is closed.
			osFiltered = new SkipSpacesAtEndOutputStream(os);
			if (cont != null) {
				StreamResult streamResult = new StreamResult();
				streamResult.setOutputStream(osFiltered);
				try {
					serializeDocument(props, doc.getDocumentImpl(), streamResult);
				} catch (LicenseException e) {
					// The license failure is wrapped so that callers only deal with IOException.
					throw new IOException(e);
				}
			} else {
				osFiltered.write(XmlFormater.format(doc.getDocumentImpl(), props));
			}
			osFiltered.close();
			// Clearing the reference marks a successful close. The finally block then closes the
			// stream only when an exception left it open.
			osFiltered = null;
		} finally {
			if (osFiltered != null) {
				osFiltered.close();
			}
		}
	}

	/**
	 * Serializes the document with schema validation mode 3 and without expanding
	 * attribute defaults; the previous parse options are restored afterwards.
	 */
	public static void serializeDocument(Properties props, DocumentImpl doc, Result streamResult) {
		try {
			Configuration cfg = doc.getConfiguration();
			// These options belong to the configuration and are shared by every document it
			// parses. They are changed only for this transform and restored in finally, even when
			// the transform fails.
			ParseOptions options = cfg.getParseOptions();
			int valMode = options.getSchemaValidationMode();
			boolean expAttr = options.isExpandAttributeDefaults();
			try {
				options.setSchemaValidationMode(Validation.PRESERVE);
				options.setExpandAttributeDefaults(false);
				// An identity transformer built on the document's own configuration writes the
				// tree with the given output properties.
				Transformer transformer = new SaxonTransformerFactory(cfg).newTransformer();
				transformer.setOutputProperties(props);
				transformer.transform(doc, streamResult);
			} finally {
				options.setSchemaValidationMode(valMode);
				options.setExpandAttributeDefaults(expAttr);
			}
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException("Internal error", e); //TODO error dictionary
		} catch (TransformerFactoryConfigurationError e) {
			throw new RuntimeException("Internal error", e); //TODO error dictionary
		} catch (TransformerException e) {
			throw new RuntimeException("Internal error", e);
		}
	}

	/**
	 * Holds back the last five bytes in a ring buffer. On close, trailing whitespace among them is
	 * dropped, while earlier bytes have already been written. Bulk writes come through write(int)
	 * one byte at a time, by way of OutputStream's default methods.
	 */
	private static class SkipSpacesAtEndOutputStream extends OutputStream {
		private final int buffLen = 5; //enough to remove new lines at the end. Including windows \r\n
		private byte[] buffer = new byte[buffLen];
		private OutputStream internalStream;
		private int buffIdx = 0;
		private boolean buffOverflow = false;
		
		public SkipSpacesAtEndOutputStream(OutputStream os) {
			internalStream = os;
		}

		@Override
		public void write(int b) throws IOException {
			// Once the buffer has filled, buffIdx points at the oldest byte. That byte is passed
			// on before its slot is reused.
			if (buffOverflow) {
				internalStream.write(buffer[buffIdx]);
			}
			buffer[buffIdx] = (byte)b;
			buffIdx++;
			if (buffIdx >= buffLen) {
				buffOverflow = true;
				buffIdx = 0;
			}
		}
		
		private void filterBufferEnd() throws IOException {
			int buffIdx = this.buffIdx;
			boolean isLoop = false;
			// The scan goes backwards from the newest byte past whitespace. After "abcdef\n" the
			// buffer holds f, \n, c, d, e with the oldest at 2; the scan stops at 'f', and c, d,
			// e, f are written, so "abcdef" reaches the stream.
			do {
				buffIdx--;
				if (buffIdx < 0) {
					buffIdx = buffer.length - 1;
				}
				isLoop = buffIdx == this.buffIdx;
			} while (!isLoop && (Character.isWhitespace(buffer[buffIdx])));
			// When a full buffer is scanned all the way round, either every byte was whitespace
			// and nothing more is written, or only the oldest byte is not whitespace and just that
			// byte is written.
			if (isLoop && (!buffOverflow || Character.isWhitespace(buffer[buffIdx]))) return;
			if (buffOverflow) {
				for (int i=0; i<buffer.length; i++) {
					internalStream.write(buffer[this.buffIdx]);
					if (this.buffIdx == buffIdx) return;
					this.buffIdx++;
					if (this.buffIdx >= buffLen) {
						this.buffIdx = 0;
					}
				}
			} else {
				// Before the buffer has filled, the bytes are still in order from 0, so the prefix
				// up to the last byte that is not whitespace is written in one call.
				internalStream.write(buffer, 0, buffIdx+1);
			}
		}
		
		@Override
		public void close() throws IOException {
			try {
				filterBufferEnd();
			} finally {
				// The wrapped stream is closed even if writing the kept bytes fails.
				internalStream.close();
			}
		}
	}

	public static void saveDocumentFile(File fn, XdmNode doc) throws FileNotFoundException, IOException {
		Properties props = XmlFormater.getDefaultProperties();
		SkipSpacesAtEndOutputStream ofs = null;
		try {
			ofs = new SkipSpacesAtEndOutputStream(new FileOutputStream(fn));
			// The formatted bytes pass through the filter, so whitespace at the end of the file is
			// dropped.
			ofs.write(XmlFormater.format(doc, props));
			ofs.close();
			ofs = null;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (ofs != null) {
					ofs.close();
				}
			} catch (IOException e) {
				// A failure to close during cleanup is only printed, so the original exception
				// from the try block is the one that propagates.
				e.printStackTrace();
			}
		}
	}

	public static boolean inSubstitutionGroup(XMLFragment el, QName substGroup) {
		Configuration cfg = el.getContainer().getConfiguration().getUnderlyingConfiguration();
		// Element declarations are available only from an EnterpriseConfiguration, so any other
		// configuration always answers false.
		if (cfg instanceof EnterpriseConfiguration) {
			SchemaDeclaration declElDecl = ((EnterpriseConfiguration)cfg).getElementDeclaration(el.getFingerprint());
			int nodeSfp = cfg.getNamePool().getFingerprint(substGroup.getNamespaceURI(),substGroup.getLocalPart());
			// The name is tested only when it has a positive fingerprint and the declaration is an
			// ElementDecl.
			if (declElDecl != null && declElDecl instanceof ElementDecl && nodeSfp > 0) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Set<ElementDecl> substOwners = (Set<ElementDecl>) (Set) ((ElementDecl)declElDecl).getSubstitutionGroupOwners();
				for (ElementDecl ed: substOwners) {
					// Membership is decided by fingerprint equality with a group owner, and the
					// namespace and local name were mapped to that fingerprint through the same
					// pool.
					if (ed.getFingerprint() == nodeSfp) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static QName javaxQName(int fingerprint, DTSContainer contRef) {
		return javaxQName(fingerprint, contRef.getConfiguration().getUnderlyingConfiguration().getNamePool());
	}

	public static QName javaxQName(int fingerprint, NamePool pool) {
		String ns = pool.getURI(fingerprint);
		String lp = pool.getLocalName(fingerprint);
		// The pool gives only namespace and local part, so the result has the empty prefix;
		// javaxQnameNodeName adds the node's prefix.
		QName qname = new QName(ns, lp);
		return qname;
	}

	public static QName javaxQnameNodeName(NodeInfo node) {
		NamePool pool = node.getNamePool();
		int fp = node.getFingerprint();
		String ns = pool.getURI(fp);
		String lp = pool.getLocalName(fp);
		QName qname = new QName(ns, lp, node.getPrefix());
		return qname;
	}
	
	// sets the private sibling index of the node
	public static void setSiblingPosition(NodeImpl n, int idx) {
		try {
			Class<?> aClass = Class.forName("net.sf.saxon.tree.linked.NodeImpl");
			Field f = aClass.getDeclaredField("index");
			// The private sibling index is overwritten directly. Unlike removeLineNumbering, any
			// reflection failure is rethrown here as an unchecked exception.
			f.setAccessible(true);
			f.set(n, idx);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("Unexpected setSiblingPosition exception: " + e.getMessage());
		} catch (SecurityException e) {
			throw new RuntimeException("Unexpected setSiblingPosition exception: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Unexpected setSiblingPosition exception: " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unexpected setSiblingPosition exception: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Unexpected setSiblingPosition exception: " + e.getMessage());
		}
	}
	
	public static QName enumStringToQName(String val) {
		int idx = val.indexOf('#');
		String ns = "";
		if (idx >= 0) {
			ns = val.substring(0, idx);
		}
		String ln = val.substring(idx+1);
		return new QName(ns, ln);
	}
	
	private static class SxQNameNaturalComparator implements Comparator<net.sf.saxon.s9api.QName> {
		@Override
		public int compare(net.sf.saxon.s9api.QName o1, net.sf.saxon.s9api.QName o2) {
			if (o1 == o2) {
				return 0;
			}
			// Clark names have the form "{uri}local" and contain no prefix, so names that differ
			// only in prefix compare as 0.
			return o1.getClarkName().compareTo(o2.getClarkName());
		}
	}

	/**
	 * A shared comparator instance; it keeps no state, so one instance can serve every caller.
	 */
	public static Comparator<net.sf.saxon.s9api.QName> SxQNameComparatorINSTANCE = new SxQNameNaturalComparator();

}
