/*
 * Loads an XBRL instance, defaulting to instance.xbrl when no argument is given, and prints one
 * pipe-separated line per fact. Each line holds the concept name, a shortened value, the context
 * id, the period, the presentation and definition roles the concept takes part in, and the
 * context's dimensional and other details. main walks the facts and resolves each fact's context
 * from its contextRef. It then hands the formatting to three helpers that share one
 * LabelsProvider.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.TextTools;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Sample class that prints the facts in an instance along with its properties
 */
public class SampleReadInstanceFactsProps
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			args = new String[1];
			args[0] = "instance.xbrl";
		}
		Properties pros = new Properties();
		DTSContainer dts = DTSContainer.newEmptyContainer(pros);
		// The cast assumes the loaded document is an instance. A taxonomy file would fail here
		// with ClassCastException.
		XBRLInstance instance = (XBRLInstance) dts.load(new File(args[0]).toURI());
		LabelsProvider lp = LabelsProviderInstance.getLabelsProvider(); 
		Iterator<XBRLFact> iterF = instance.getInstanceRootNode().iterator();
		while (iterF.hasNext())
		{
			XBRLFact f = iterF.next();
			XMLElementDefinition el = f.getElementDefinition();
			String strIdContext = f.getAttributeValue(new QName("contextRef"));
			XBRLContext ctx = instance.getContextById(strIdContext);
			
			String strConcept = el.getName();
			String strValue = valueToString(f.getStringValue());
			String strPeriod = ctx.getPeriod().getFriendlyName(3, lp);
			String strRole = roleToString(el, lp);
			String strDims = dimToString(ctx, el, lp);
			System.out.println(strConcept + "|" + strValue + "|" + strIdContext + "|" + strPeriod + "|" + strRole + "|" + strDims);

		}
						
		
	}
	
	/**
	 * Flattens a fact value onto one line. It trims the value, turns CR, LF and tab into spaces,
	 * applies normalizeSpace, and cuts the result to 50 characters with "..." appended. For
	 * example, a 60-character value becomes its first 50 characters plus "...", 53 in all, while a
	 * value of exactly 50 characters is kept whole.
	 */
	private static String valueToString(String stringValue)
	{
		String value = stringValue.trim();
		// Removing line breaks keeps each fact on a single output line, so the pipe-separated
		// columns stay aligned.
		value = value .replace('\r', ' ');
		value = value .replace('\n', ' ');
		value = value .replace('\t', ' ');
		value = TextTools.normalizeSpace(value);
		if (value.length() > 50)
		{
			value = value.substring(0,50);
			value = value+"...";
		}
		return value;
	}
	
	/**
	 * Lists the friendly names of the extended-link role types of every presentation or definition
	 * relationship touching the concept, both outgoing and incoming, separated by commas.
	 * Duplicates are not removed. A concept that is parent in two presentation arcs of the same
	 * role lists that role twice.
	 */
	private static String roleToString(XMLElementDefinition el, LabelsProvider lp)
	{
		boolean doElementLabel = true;
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		Iterator<XBRLRelationship> iterR = el.getFromRelationships();
		while (iterR.hasNext())
		{
			XBRLRelationship rel = iterR.next();
			XBRLExtendedLink exLink = null;
			// Both branches assign the same link, so the instanceof tests act only as a filter.
			// Relationships from any other kind of linkbase leave exLink null and are skipped.
			if (rel.getParentXBRL() instanceof PresentationLinkbase)
				exLink = rel.getParentXBRL();
			else if (rel.getParentXBRL() instanceof DefinitionLinkbase)
				exLink = rel.getParentXBRL();
			if (exLink != null)
			{
				if (!first) sb.append(", ");
				first = false;
				XBRLRoleType rt = exLink.getRoleType();
				sb.append(rt.getFriendlyName(128, lp));
			}
		}
		// The first flag carries over from the outgoing loop, so a comma also separates the last
		// outgoing role from the first incoming one.
		iterR = el.getToRelationships();
		while (iterR.hasNext())
		{
			XBRLRelationship rel = iterR.next();
			XBRLExtendedLink exLink = null;
			if (rel.getParentXBRL() instanceof PresentationLinkbase)
				exLink = rel.getParentXBRL();
			else if (rel.getParentXBRL() instanceof DefinitionLinkbase)
				exLink = rel.getParentXBRL();
			if (exLink != null)
			{
				if (!first) sb.append(", ");
				first = false;
				XBRLRoleType rt = exLink.getRoleType();
				sb.append(rt.getFriendlyName(128, lp));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds an FContext from the concept and the context and describes each dimension as
	 * "dimension label: member". It then appends the non-dimensional information returned for
	 * arguments 4 and 3.
	 */
	private static String dimToString(XBRLContext ctx, XMLElementDefinition el, LabelsProvider lp)
	{
		StringBuffer sb = new StringBuffer();
		FContext fc = new FContext(el, ctx);
		if (fc.getDimensions().size() > 0)
		{
			boolean first = true;
			for (QName dim : fc.getDimensions())
			{
				if (!first) sb.append(", ");
				first = false;
				XMLFragment elDim = ctx.getContainer().getConcept(dim);
				sb.append(elDim.getFriendlyName(16, lp));
				sb.append(": ");
				XMLFragment frDimValue = fc.getDimension(dim);
				// An explicit member is stored as a QName, so it is resolved to its concept in
				// order to print that concept's label.
				if (FContext.isExplicitDimensionContainer(frDimValue))
				{
					QName dimValue = frDimValue.getQNameValue();
					XMLFragment elValue = ctx.getContainer().getConcept(dimValue);
					sb.append(elValue.getFriendlyName(16, lp));
				}
				else if (FContext.isTypedDimensionContainer(frDimValue))
				{
					// For a typed dimension, only the first child element of the value is printed.
					XMLFragment dimValue = frDimValue.getElements().next();
					sb.append(dimValue.toString());
				}
			}
		}
		if (fc.getNonDimensionalInformation(4).size() > 0)
		{
			boolean first = true;
			for (XMLFragment f : fc.getNonDimensionalInformation(4))
			{
				if (!first) sb.append(", ");
				first = false;
				sb.append(f.toString());
			}
		}
		if (fc.getNonDimensionalInformation(3).size() > 0)
		{
			boolean first = true;
			for (XMLFragment f : fc.getNonDimensionalInformation(3))
			{
				if (!first) sb.append(", ");
				first = false;
				sb.append(f.toString());
			}
		}
		return sb.toString();
	}
}
