/*
 * Builds the element and text nodes of a Saxon linked tree for inline XBRL documents, choosing a
 * Java class for each element by its qualified name. When the tree builder asks for an element,
 * makeElementNode has makeXMLFragment create the bare object and then fills in namespaces, name,
 * type, attributes, parent, sequence number and source location. makeXMLFragment first looks the
 * name up in a static table that maps inline XBRL and XHTML element names to classes, and builds a
 * match by reflection, passing the DTS container. An unregistered name in either inline XBRL
 * namespace aborts the build with an exception. Any other name is handed to the DTS container,
 * with a plain XMLFragment as the last resort.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Denominator;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Exclude;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Footnote;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Numerator;
import com.elbeno.xbrl.om.ixbrl.elements.IX10References;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Resources;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Tuple;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Continuation;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Denominator;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Exclude;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Footnote;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Header;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Numerator;
import com.elbeno.xbrl.om.ixbrl.elements.IX11References;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Relationship;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Resources;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Tuple;
import com.elbeno.xbrl.om.xhtml.elements.ElemA;
import com.elbeno.xbrl.om.xhtml.elements.ElemAbbr;
import com.elbeno.xbrl.om.xhtml.elements.ElemAcronym;
import com.elbeno.xbrl.om.xhtml.elements.ElemAddress;
import com.elbeno.xbrl.om.xhtml.elements.ElemArea;
import com.elbeno.xbrl.om.xhtml.elements.ElemB;
import com.elbeno.xbrl.om.xhtml.elements.ElemBase;
import com.elbeno.xbrl.om.xhtml.elements.ElemBdo;
import com.elbeno.xbrl.om.xhtml.elements.ElemBig;
import com.elbeno.xbrl.om.xhtml.elements.ElemBlockquote;
import com.elbeno.xbrl.om.xhtml.elements.ElemBody;
import com.elbeno.xbrl.om.xhtml.elements.ElemBr;
import com.elbeno.xbrl.om.xhtml.elements.ElemButton;
import com.elbeno.xbrl.om.xhtml.elements.ElemCaption;
import com.elbeno.xbrl.om.xhtml.elements.ElemCite;
import com.elbeno.xbrl.om.xhtml.elements.ElemCode;
import com.elbeno.xbrl.om.xhtml.elements.ElemCol;
import com.elbeno.xbrl.om.xhtml.elements.ElemColgroup;
import com.elbeno.xbrl.om.xhtml.elements.ElemDd;
import com.elbeno.xbrl.om.xhtml.elements.ElemDel;
import com.elbeno.xbrl.om.xhtml.elements.ElemDfn;
import com.elbeno.xbrl.om.xhtml.elements.ElemDiv;
import com.elbeno.xbrl.om.xhtml.elements.ElemDl;
import com.elbeno.xbrl.om.xhtml.elements.ElemDt;
import com.elbeno.xbrl.om.xhtml.elements.ElemEm;
import com.elbeno.xbrl.om.xhtml.elements.ElemFieldset;
import com.elbeno.xbrl.om.xhtml.elements.ElemForm;
import com.elbeno.xbrl.om.xhtml.elements.ElemH1;
import com.elbeno.xbrl.om.xhtml.elements.ElemH2;
import com.elbeno.xbrl.om.xhtml.elements.ElemH3;
import com.elbeno.xbrl.om.xhtml.elements.ElemH4;
import com.elbeno.xbrl.om.xhtml.elements.ElemH5;
import com.elbeno.xbrl.om.xhtml.elements.ElemH6;
import com.elbeno.xbrl.om.xhtml.elements.ElemHead;
import com.elbeno.xbrl.om.xhtml.elements.ElemHr;
import com.elbeno.xbrl.om.xhtml.elements.ElemHtml;
import com.elbeno.xbrl.om.xhtml.elements.ElemI;
import com.elbeno.xbrl.om.xhtml.elements.ElemImg;
import com.elbeno.xbrl.om.xhtml.elements.ElemInput;
import com.elbeno.xbrl.om.xhtml.elements.ElemIns;
import com.elbeno.xbrl.om.xhtml.elements.ElemKbd;
import com.elbeno.xbrl.om.xhtml.elements.ElemLabel;
import com.elbeno.xbrl.om.xhtml.elements.ElemLegend;
import com.elbeno.xbrl.om.xhtml.elements.ElemLi;
import com.elbeno.xbrl.om.xhtml.elements.ElemLink;
import com.elbeno.xbrl.om.xhtml.elements.ElemMap;
import com.elbeno.xbrl.om.xhtml.elements.ElemMeta;
import com.elbeno.xbrl.om.xhtml.elements.ElemNoscript;
import com.elbeno.xbrl.om.xhtml.elements.ElemObject;
import com.elbeno.xbrl.om.xhtml.elements.ElemOl;
import com.elbeno.xbrl.om.xhtml.elements.ElemOptgroup;
import com.elbeno.xbrl.om.xhtml.elements.ElemOption;
import com.elbeno.xbrl.om.xhtml.elements.ElemP;
import com.elbeno.xbrl.om.xhtml.elements.ElemParam;
import com.elbeno.xbrl.om.xhtml.elements.ElemPre;
import com.elbeno.xbrl.om.xhtml.elements.ElemQ;
import com.elbeno.xbrl.om.xhtml.elements.ElemRb;
import com.elbeno.xbrl.om.xhtml.elements.ElemRp;
import com.elbeno.xbrl.om.xhtml.elements.ElemRt;
import com.elbeno.xbrl.om.xhtml.elements.ElemRuby;
import com.elbeno.xbrl.om.xhtml.elements.ElemSamp;
import com.elbeno.xbrl.om.xhtml.elements.ElemScript;
import com.elbeno.xbrl.om.xhtml.elements.ElemSelect;
import com.elbeno.xbrl.om.xhtml.elements.ElemSmall;
import com.elbeno.xbrl.om.xhtml.elements.ElemSpan;
import com.elbeno.xbrl.om.xhtml.elements.ElemStrong;
import com.elbeno.xbrl.om.xhtml.elements.ElemStyle;
import com.elbeno.xbrl.om.xhtml.elements.ElemSub;
import com.elbeno.xbrl.om.xhtml.elements.ElemSup;
import com.elbeno.xbrl.om.xhtml.elements.ElemTable;
import com.elbeno.xbrl.om.xhtml.elements.ElemTbody;
import com.elbeno.xbrl.om.xhtml.elements.ElemTd;
import com.elbeno.xbrl.om.xhtml.elements.ElemTextarea;
import com.elbeno.xbrl.om.xhtml.elements.ElemTfoot;
import com.elbeno.xbrl.om.xhtml.elements.ElemTh;
import com.elbeno.xbrl.om.xhtml.elements.ElemThead;
import com.elbeno.xbrl.om.xhtml.elements.ElemTitle;
import com.elbeno.xbrl.om.xhtml.elements.ElemTr;
import com.elbeno.xbrl.om.xhtml.elements.ElemTt;
import com.elbeno.xbrl.om.xhtml.elements.ElemUl;
import com.elbeno.xbrl.om.xhtml.elements.ElemVar;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;

/**
 * Create XML nodes within trees.
 * 
 */

public class IXBRLNodeFactory
implements NodeFactory {
	/**
	 * Container handed to every fragment built here and used for warning logs; it is also asked to
	 * build fragments for names that are not in the table.
	 */
	private DTSContainer dts;
	/**
	 * Static, so it is filled once when the class loads and is shared by every factory instance.
	 * Keys are the qualified names that each element class declares. If two classes declared the
	 * same name, the later put would replace the earlier one.
	 */
	private static HashMap<StructuredQName, Class<? extends XMLFragment>> htRegisteredNodes = new HashMap<StructuredQName, Class<? extends XMLFragment>>();

	static {
		// Inline XBRL elements
		htRegisteredNodes.put(IX10Denominator.sqnIX, IX10Denominator.class);
		// Each class registered here must declare a constructor that takes only a DTSContainer,
		// because makeXMLFragment looks up exactly that constructor by reflection.
		htRegisteredNodes.put(IX10Exclude.sqnIX, IX10Exclude.class);
		htRegisteredNodes.put(IX10Footnote.sqnIX, IX10Footnote.class);
		htRegisteredNodes.put(IX10Fraction.sqnIX, IX10Fraction.class);
		htRegisteredNodes.put(IX10Header.sqnIX, IX10Header.class);
		htRegisteredNodes.put(IX10Hidden.sqnIX, IX10Hidden.class);
		htRegisteredNodes.put(IX10NonFraction.sqnIX, IX10NonFraction.class);
		htRegisteredNodes.put(IX10NonNumeric.sqnIX, IX10NonNumeric.class);
		htRegisteredNodes.put(IX10Numerator.sqnIX, IX10Numerator.class);
		htRegisteredNodes.put(IX10References.sqnIX, IX10References.class);
		htRegisteredNodes.put(IX10Resources.sqnIX, IX10Resources.class);
		htRegisteredNodes.put(IX10Tuple.sqnIX, IX10Tuple.class);
		htRegisteredNodes.put(IX11Denominator.sqnIX, IX11Denominator.class);
		htRegisteredNodes.put(IX11Exclude.sqnIX, IX11Exclude.class);
		htRegisteredNodes.put(IX11Footnote.sqnIX, IX11Footnote.class);
		htRegisteredNodes.put(IX11Fraction.sqnIX, IX11Fraction.class);
		htRegisteredNodes.put(IX11Header.sqnIX, IX11Header.class);
		htRegisteredNodes.put(IX11Hidden.sqnIX, IX11Hidden.class);
		htRegisteredNodes.put(IX11NonFraction.sqnIX, IX11NonFraction.class);
		htRegisteredNodes.put(IX11NonNumeric.sqnIX, IX11NonNumeric.class);
		htRegisteredNodes.put(IX11Numerator.sqnIX, IX11Numerator.class);
		htRegisteredNodes.put(IX11References.sqnIX, IX11References.class);
		htRegisteredNodes.put(IX11Resources.sqnIX, IX11Resources.class);
		htRegisteredNodes.put(IX11Tuple.sqnIX, IX11Tuple.class);
		htRegisteredNodes.put(IX11Continuation.sqnIX, IX11Continuation.class);
		htRegisteredNodes.put(IX11Relationship.sqnIX, IX11Relationship.class);

		// XHTML elements
		htRegisteredNodes.put(ElemA.sqn, ElemA.class);
		// XHTML classes register under their sqn field rather than sqnIX, but the lookup treats
		// both alike. An XHTML element with a registered class therefore never reaches the DTS
		// container fallback unless its construction fails.
		htRegisteredNodes.put(ElemAbbr.sqn, ElemAbbr.class);
		htRegisteredNodes.put(ElemAcronym.sqn, ElemAcronym.class);
		htRegisteredNodes.put(ElemAddress.sqn, ElemAddress.class);
		htRegisteredNodes.put(ElemArea.sqn, ElemArea.class);
		htRegisteredNodes.put(ElemB.sqn, ElemB.class);
		htRegisteredNodes.put(ElemBase.sqn, ElemBase.class);
		htRegisteredNodes.put(ElemBdo.sqn, ElemBdo.class);
		htRegisteredNodes.put(ElemBig.sqn, ElemBig.class);
		htRegisteredNodes.put(ElemBlockquote.sqn, ElemBlockquote.class);
		htRegisteredNodes.put(ElemBody.sqn, ElemBody.class);
		htRegisteredNodes.put(ElemBr.sqn, ElemBr.class);
		htRegisteredNodes.put(ElemButton.sqn, ElemButton.class);
		htRegisteredNodes.put(ElemCaption.sqn, ElemCaption.class);
		htRegisteredNodes.put(ElemCite.sqn, ElemCite.class);
		htRegisteredNodes.put(ElemCode.sqn, ElemCode.class);
		htRegisteredNodes.put(ElemCol.sqn, ElemCol.class);
		htRegisteredNodes.put(ElemColgroup.sqn, ElemColgroup.class);
		htRegisteredNodes.put(ElemDd.sqn, ElemDd.class);
		htRegisteredNodes.put(ElemDel.sqn, ElemDel.class);
		htRegisteredNodes.put(ElemDfn.sqn, ElemDfn.class);
		htRegisteredNodes.put(ElemDiv.sqn, ElemDiv.class);
		htRegisteredNodes.put(ElemDl.sqn, ElemDl.class);
		htRegisteredNodes.put(ElemDt.sqn, ElemDt.class);
		htRegisteredNodes.put(ElemEm.sqn, ElemEm.class);
		htRegisteredNodes.put(ElemFieldset.sqn, ElemFieldset.class);
		htRegisteredNodes.put(ElemForm.sqn, ElemForm.class);
		htRegisteredNodes.put(ElemH1.sqn, ElemH1.class);
		htRegisteredNodes.put(ElemH2.sqn, ElemH2.class);
		htRegisteredNodes.put(ElemH3.sqn, ElemH3.class);
		htRegisteredNodes.put(ElemH4.sqn, ElemH4.class);
		htRegisteredNodes.put(ElemH5.sqn, ElemH5.class);
		htRegisteredNodes.put(ElemH6.sqn, ElemH6.class);
		htRegisteredNodes.put(ElemHead.sqn, ElemHead.class);
		htRegisteredNodes.put(ElemHr.sqn, ElemHr.class);
		htRegisteredNodes.put(ElemHtml.sqn, ElemHtml.class);
		htRegisteredNodes.put(ElemI.sqn, ElemI.class);
		htRegisteredNodes.put(ElemImg.sqn, ElemImg.class);
		htRegisteredNodes.put(ElemInput.sqn, ElemInput.class);
		htRegisteredNodes.put(ElemIns.sqn, ElemIns.class);
		htRegisteredNodes.put(ElemKbd.sqn, ElemKbd.class);
		htRegisteredNodes.put(ElemLabel.sqn, ElemLabel.class);
		htRegisteredNodes.put(ElemLegend.sqn, ElemLegend.class);
		htRegisteredNodes.put(ElemLi.sqn, ElemLi.class);
		htRegisteredNodes.put(ElemLink.sqn, ElemLink.class);
		htRegisteredNodes.put(ElemMap.sqn, ElemMap.class);
		htRegisteredNodes.put(ElemMeta.sqn, ElemMeta.class);
		htRegisteredNodes.put(ElemNoscript.sqn, ElemNoscript.class);
		htRegisteredNodes.put(ElemObject.sqn, ElemObject.class);
		htRegisteredNodes.put(ElemOl.sqn, ElemOl.class);
		htRegisteredNodes.put(ElemOptgroup.sqn, ElemOptgroup.class);
		htRegisteredNodes.put(ElemOption.sqn, ElemOption.class);
		htRegisteredNodes.put(ElemP.sqn, ElemP.class);
		htRegisteredNodes.put(ElemParam.sqn, ElemParam.class);
		htRegisteredNodes.put(ElemPre.sqn, ElemPre.class);
		htRegisteredNodes.put(ElemQ.sqn, ElemQ.class);
		htRegisteredNodes.put(ElemRb.sqn, ElemRb.class);
		htRegisteredNodes.put(ElemRp.sqn, ElemRp.class);
		htRegisteredNodes.put(ElemRt.sqn, ElemRt.class);
		htRegisteredNodes.put(ElemRuby.sqn, ElemRuby.class);
		htRegisteredNodes.put(ElemSamp.sqn, ElemSamp.class);
		htRegisteredNodes.put(ElemScript.sqn, ElemScript.class);
		htRegisteredNodes.put(ElemSelect.sqn, ElemSelect.class);
		htRegisteredNodes.put(ElemSmall.sqn, ElemSmall.class);
		htRegisteredNodes.put(ElemSpan.sqn, ElemSpan.class);
		htRegisteredNodes.put(ElemStrong.sqn, ElemStrong.class);
		htRegisteredNodes.put(ElemStyle.sqn, ElemStyle.class);
		htRegisteredNodes.put(ElemSub.sqn, ElemSub.class);
		htRegisteredNodes.put(ElemSup.sqn, ElemSup.class);
		htRegisteredNodes.put(ElemTable.sqn, ElemTable.class);
		htRegisteredNodes.put(ElemTbody.sqn, ElemTbody.class);
		htRegisteredNodes.put(ElemTd.sqn, ElemTd.class);
		htRegisteredNodes.put(ElemTextarea.sqn, ElemTextarea.class);
		htRegisteredNodes.put(ElemTfoot.sqn, ElemTfoot.class);
		htRegisteredNodes.put(ElemTh.sqn, ElemTh.class);
		htRegisteredNodes.put(ElemThead.sqn, ElemThead.class);
		htRegisteredNodes.put(ElemTitle.sqn, ElemTitle.class);
		htRegisteredNodes.put(ElemTr.sqn, ElemTr.class);
		htRegisteredNodes.put(ElemTt.sqn, ElemTt.class);
		htRegisteredNodes.put(ElemUl.sqn, ElemUl.class);
		htRegisteredNodes.put(ElemVar.sqn, ElemVar.class);

	}

	/**
	 * Each factory is tied to one DTS container. The warning and fallback paths in makeXMLFragment
	 * dereference it, so it must be non-null whenever they run.
	 */
	public IXBRLNodeFactory(DTSContainer dts) {

		this.dts = dts;
	}

	/**
	 * Called by the linked-tree builder once per start tag. The object from makeXMLFragment is
	 * bare, so setNamespaceDeclarations and initialise must run before it is returned. They attach
	 * the namespace bindings, name, attributes, parent and document-order sequence number that the
	 * rest of the tree relies on.
	 */
	@Override
	public ElementImpl makeElementNode(NodeInfo parent, NodeName elemName,
			SchemaType type, boolean isNilled, AttributeCollectionImpl atts,
			NamespaceBinding[] namespaces, int namespacesUsed,
			PipelineConfiguration pipe, int locationId, int sequenceNumber) {

		XMLFragment e = makeXMLFragment(parent, elemName,
				type, isNilled, atts,
				pipe, locationId);

		e.setNamespaceDeclarations(namespaces, namespacesUsed);
		e.initialise(elemName, type , atts,
				parent, sequenceNumber);

		// Replaces the element's annotation with a fixed code. This must come before the nilled
		// step below, because setting it afterwards would wipe out the flag that step ORs in.
		e.setTypeAnnotation(630);

		// Only the flag bit is added and the other bits of the fixed code are kept, so a nilled
		// element carries both.
		if (isNilled) {
			// mark the element as nilled
			e.setTypeAnnotation(e.getTypeAnnotation() | 0x20000000);
		}

		// Without a location provider the element gets no system id, line or column from this
		// method. The locationId value is meaningful only as a key into this provider.
		LocationProvider loc = pipe.getLocationProvider();
		if (loc != null) {


			e.setLocation(
					loc.getSystemId(locationId),
					loc.getLineNumber(locationId),
					loc.getColumnNumber(locationId));
		}
		return e;
	}

	/**
	 * The parent argument is not used. The content is turned into a String, so the node holds an
	 * immutable value rather than the caller's CharSequence.
	 */
	@Override
	public TextImpl makeTextNode(NodeInfo parent, CharSequence content) {
		return new TextImpl(content.toString());
	}

	/**
	 * Make an XMLFragment (or derived object)
	 */
	private XMLFragment makeXMLFragment(NodeInfo nodeInfo, NodeName elemName,
			SchemaType type, boolean isNilled, AttributeCollectionImpl atts,
			PipelineConfiguration pipe, int locationId) {


		// Resolution runs in this order: registered class, then rejection of unknown inline XBRL
		// names, then the DTS container, then a plain XMLFragment. The nodeInfo, type, isNilled,
		// atts, pipe and locationId arguments are used only in the DTS container call.
		StructuredQName sqn = elemName.getStructuredQName();


		// When the name arrives as a FingerprintedQName, it is rebuilt from prefix, URI and local
		// part, so the table is queried with a plain StructuredQName like its keys.
		if ((Object) sqn instanceof FingerprintedQName) {
			sqn = new StructuredQName(sqn.getPrefix(), sqn.getURI(), sqn.getLocalPart());
		}

		// Is the element registered, return that class
		Class<? extends XMLFragment> registeredClass  = htRegisteredNodes.get(sqn);

		// A null here means the name is not in the table, and execution falls through to the
		// namespace check below.
		if (registeredClass != null) {
			try {
				// Asks for a constructor with exactly one DTSContainer parameter. setAccessible
				// lets that constructor be non-public.
				Constructor<? extends XMLFragment> c = registeredClass.getDeclaredConstructor(DTSContainer.class);
				
				c.setAccessible(true);
				return c.newInstance(dts);
				
			} catch (NoSuchMethodException e) {
				// Each reflective failure is only logged as a warning, and the method then carries
				// on as if the name were unregistered. An inline XBRL element whose class cannot
				// be built still ends in the exception below, while an XHTML element goes on to
				// the DTS container.
				dts.log.warn("Can't call the constructor. ", e);
			} catch (SecurityException e) {
				dts.log.warn("Can't call the constructor. ", e);
			} catch (InstantiationException e) {
				dts.log.warn("Can't call the constructor. ", e);
			} catch (IllegalAccessException e) {
				dts.log.warn("Can't call the constructor. ", e);
			} catch (IllegalArgumentException e) {
				dts.log.warn("Can't call the constructor. ", e);
			} catch (InvocationTargetException e) {
				// Here the constructor itself threw, and the exception it raised is wrapped inside
				// e.
				dts.log.warn("Can't call the constructor. ", e);
			}
		}
				
		// Reached when no class is registered or when construction failed. Names in the 2008 or
		// 2013 inline XBRL namespaces must have a working registered class. For example, an
		// element with local name foo in the 2013 namespace stops the build here with an
		// XPathException wrapped in a runtime exception, because this factory method cannot throw
		// checked exceptions.
		String docNamespace = sqn.getURI();
		if (docNamespace.equals("http://www.xbrl.org/2013/inlineXBRL") 
				|| docNamespace.equals("http://www.xbrl.org/2008/inlineXBRL") ) {
			
			throw new IXBRLInternalRuntimeExceptionWrapXPathException(new XPathException("Element name " + sqn.toString() + " is not defined in the specification"));
		}

		// Every name outside the inline XBRL namespaces is delegated to the DTS container, which
		// may return null to decline.
		XMLFragment fragment = dts.makeXMLFragment(nodeInfo, elemName,
				type, isNilled, atts,
				pipe, locationId);
		if (fragment != null) {
			return fragment;
		}
		// The final fallback, so the builder always receives a non-null node.
		return new XMLFragment(dts);
	}



}
