/*
 * Collects the qualified names of the XHTML element classes into one static list and turns that
 * list into a value for the suppress-indentation output property. The list is filled once, in a
 * static block, when the class is first initialised. getSupressIndentationValue then converts each
 * name with XMLTools.jClarkNoPrefix, and setSupressIndentation stores the result in the caller's
 * Properties.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.util.XMLTools;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * XHTML element tools and constants class.
 * 
 */
public abstract class ToolsElem {

    /**
     * The list is public and mutable, and the static block below fills it in a fixed order.
     * Entries added or removed later by other code change every value built afterwards, because
     * the value is recomputed on each call.
     */
    public static List<QName> xhtmlElements = new LinkedList<QName>();

    /**
     * With a private constructor, this abstract class cannot be instantiated or subclassed from
     * outside, so only its static members are used.
     */
    private ToolsElem() {
    }

    static {
        // Elements of the XHTML namespace.
        xhtmlElements.add(ElemA.qn);
        xhtmlElements.add(ElemAbbr.qn);
        xhtmlElements.add(ElemAcronym.qn);
        xhtmlElements.add(ElemAddress.qn);
        xhtmlElements.add(ElemArea.qn);
        xhtmlElements.add(ElemB.qn);
        xhtmlElements.add(ElemBase.qn);
        xhtmlElements.add(ElemBdo.qn);
        xhtmlElements.add(ElemBig.qn);
        xhtmlElements.add(ElemBlockquote.qn);
        xhtmlElements.add(ElemBody.qn);
        xhtmlElements.add(ElemBr.qn);
        xhtmlElements.add(ElemButton.qn);
        xhtmlElements.add(ElemCaption.qn);
        xhtmlElements.add(ElemCite.qn);
        xhtmlElements.add(ElemCode.qn);
        xhtmlElements.add(ElemCol.qn);
        xhtmlElements.add(ElemColgroup.qn);
        xhtmlElements.add(ElemDd.qn);
        xhtmlElements.add(ElemDel.qn);
        xhtmlElements.add(ElemDfn.qn);
        xhtmlElements.add(ElemDiv.qn);
        xhtmlElements.add(ElemDl.qn);
        xhtmlElements.add(ElemDt.qn);
        xhtmlElements.add(ElemEm.qn);
        xhtmlElements.add(ElemFieldset.qn);
        xhtmlElements.add(ElemForm.qn);
        xhtmlElements.add(ElemH1.qn);
        xhtmlElements.add(ElemH2.qn);
        xhtmlElements.add(ElemH3.qn);
        xhtmlElements.add(ElemH4.qn);
        xhtmlElements.add(ElemH5.qn);
        xhtmlElements.add(ElemH6.qn);
        xhtmlElements.add(ElemHead.qn);
        xhtmlElements.add(ElemHr.qn);
        xhtmlElements.add(ElemHtml.qn);
        xhtmlElements.add(ElemI.qn);
        xhtmlElements.add(ElemImg.qn);
        xhtmlElements.add(ElemInput.qn);
        xhtmlElements.add(ElemIns.qn);
        xhtmlElements.add(ElemKbd.qn);
        xhtmlElements.add(ElemLabel.qn);
        xhtmlElements.add(ElemLegend.qn);
        xhtmlElements.add(ElemLi.qn);
        xhtmlElements.add(ElemLink.qn);
        xhtmlElements.add(ElemMap.qn);
        xhtmlElements.add(ElemMeta.qn);
        xhtmlElements.add(ElemNoscript.qn);
        xhtmlElements.add(ElemObject.qn);
        xhtmlElements.add(ElemOl.qn);
        xhtmlElements.add(ElemOptgroup.qn);
        xhtmlElements.add(ElemOption.qn);
        xhtmlElements.add(ElemP.qn);
        xhtmlElements.add(ElemParam.qn);
        xhtmlElements.add(ElemPre.qn);
        xhtmlElements.add(ElemQ.qn);
        xhtmlElements.add(ElemRb.qn);
        xhtmlElements.add(ElemRp.qn);
        xhtmlElements.add(ElemRt.qn);
        xhtmlElements.add(ElemRuby.qn);
        xhtmlElements.add(ElemSamp.qn);
        xhtmlElements.add(ElemScript.qn);
        xhtmlElements.add(ElemSelect.qn);
        xhtmlElements.add(ElemSmall.qn);
        xhtmlElements.add(ElemSpan.qn);
        xhtmlElements.add(ElemStrong.qn);
        xhtmlElements.add(ElemStyle.qn);
        // Each entry reads the qn constant of an element class, which makes that class initialise
        // when this block runs.
        xhtmlElements.add(ElemSub.qn);
        xhtmlElements.add(ElemSup.qn);
        xhtmlElements.add(ElemTable.qn);
        xhtmlElements.add(ElemTbody.qn);
        xhtmlElements.add(ElemTd.qn);
        xhtmlElements.add(ElemTextarea.qn);
        xhtmlElements.add(ElemTfoot.qn);
        xhtmlElements.add(ElemTh.qn);
        xhtmlElements.add(ElemThead.qn);
        xhtmlElements.add(ElemTitle.qn);
        xhtmlElements.add(ElemTr.qn);
        xhtmlElements.add(ElemTt.qn);
        xhtmlElements.add(ElemUl.qn);
        xhtmlElements.add(ElemVar.qn);
    }

    public static void setSupressIndentation(Properties otp) {
        // Overwrites any suppress-indentation value already in otp. Because the value is rebuilt
        // on every call, the list's current contents are used.
        otp.setProperty("suppress-indentation", getSupressIndentationValue());
    }

    public static String getSupressIndentationValue() {
        StringBuilder rv = new StringBuilder();
        // Names are appended in list order, each followed by one space, so the footnote resource
        // name that comes after them is separated from the last element name.
        for (QName qn : ToolsElem.xhtmlElements) {
            rv.append(XMLTools.jClarkNoPrefix(qn)).append(' ');
        }
        // The footnote linkbase resource name is appended last with no trailing space. For
        // example, names A and B followed by resource R give "A B R".
        rv.append(XMLTools.jClarkNoPrefix(FootnoteLinkbase.lbResource));
        // Returns a space-separated list that always contains at least the resource name, even
        // when the element list is empty.
        return rv.toString();
    }

}
