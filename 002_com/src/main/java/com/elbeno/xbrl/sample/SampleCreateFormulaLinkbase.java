package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * This example walks through how to create an Formula Linkbase from scratch.
 * 
 * <ul>
 * <li>Create formula</li>
 * <li>Create aspects</li>
 * <li>Create period covered aspect</li>
 * <li>implicit filtering</li>
 * <li>Source</li>
 * <li>Create variable sets</li>
 * <li>Create concept filter</li>
 * <li>Create period filter</li>
 * <li>Create label for formula and add it to the formula arc</li>
 * </ul>
 *
 */
public class SampleCreateFormulaLinkbase {

	/**
	 * Builds the 14020 simple movement formula example.
	 * 
	 * The basic elements in formulas are:
	 * 
	 * - Formula: specification of the calculation to perform to calculate an output value
	 * - Aspect: aspects of the formula
	 * - Variables: elements for the calculation
	 * - Filters: specification of the selection of the variables
	 * - Period Filters: specification of the period of the variables
	 *  
	 */
	public static void main(String[] args) throws Exception {

		// Create an empty DTS 
		DTSContainer dts = DTSContainer.newEmptyContainer();
		// These schemas must be loaded before the role and arcrole lookups below, because each
		// lookup takes get(0) of its result and fails when the URI is not defined.
		URI[] uris = {
				new URI("http://www.xbrl.org/2008/generic-link.xsd"),
				new URI("http://www.xbrl.org/2008/formula.xsd"),
				new URI("http://www.xbrl.org/2008/variable.xsd"),
				new URI("http://www.xbrl.org/2008/concept-filter.xsd"),
				new URI("http://www.xbrl.org/2008/period-filter.xsd"),
				new URI("http://www.xbrl.org/2008/generic-label.xsd")
		};
		dts.load(uris);

		// Establish file name, target namespace and namespace alias
		XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
		// This is the namespace of the new concepts; the concept filters below read it back from
		// balance and changes instead of repeating it.
		String targetNamespace = "http://xbrl.org/formula/conformance/example";
		tx.setURI(new URI("14020-simpleMovement-concepts.xsd"));
		tx.setTargetNamespace(targetNamespace);
		tx.getDocumentRootNode().addNamespace("eg", targetNamespace);
		dts.addDocumentToDTS(tx);

		// Import XBRL
		XBRLImport.make(tx,
				"http://www.xbrl.org/2003/instance",
		"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");

		// Declare two concepts and add it to the tx
		XBRLXSDTypeDefinition monetaryType = new XBRLXSDTypeDefinition(dts, 
				new QName("http://www.xbrl.org/2003/instance", "monetaryItemType"));
		QName itemSg = new QName("http://www.xbrl.org/2003/instance", "item");

		// balance is an instant and changes a duration. A beginning balance of 100 plus changes of
		// 20 gives an output fact of 120, dated at the end of the changes period.
		XBRLItem balance = new XBRLItem(tx, "balance", null, monetaryType, itemSg, 
				XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);

		XBRLItem changes = new XBRLItem(tx, "changes", null, monetaryType, itemSg, 
				XBRLItem.PeriodType.DURATION, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);

		// Declare a new generic linkbase
		XBRLLinkbase linkBase = new XBRLLinkbase(dts, true);
		XBRLRoleType roleLink = dts.getRoleType("http://www.xbrl.org/2008/role/link").get(0);
		GenericLinkbase lb = new GenericLinkbase(linkBase, roleLink);
		linkBase.setURI(new URI("14020-simpleMovement-formula.xml"));
		dts.addDocumentToDTS(linkBase);
		// Besides joining the DTS, the linkbase is also tied to tx here.
		tx.addLinkbase(linkBase);

		// Create the formula resource
		XBRLResource formula = new XBRLResource(lb, new QName("http://xbrl.org/2008/formula","formula","formula"), true);

		// Add a "value" attr to the formula. This is an XPath 2.0 expression with some variable references 
		formula.addAttribute(new QName("value"), "$v:beginningBalance + $v:changes");
		// Variable used as the source of the output aspects
		formula.addAttribute(new QName("source"), "v:beginningBalance");
		// Use the dimensional aspect model
		formula.addAttribute(new QName("aspectModel"), "dimensional");
		// Enable implicit filtering
		formula.addAttribute(new QName("implicitFiltering"), "true");

		// The output fact gets a decimals value of 0.
		XMLFragment fDecimals = new XMLFragment(dts);
		fDecimals.setNodeName(new QName("http://xbrl.org/2008/formula","decimals","formula")); 
		fDecimals.setValue(new StringValue("0"));
		formula.addChild(fDecimals);

		// The nesting follows the addChild calls: aspects holds period, and period holds instant.
		XMLFragment fAspects = new XMLFragment(dts);
		fAspects.setNodeName(new QName("http://xbrl.org/2008/formula","aspects","formula")); 
		formula.addChild(fAspects);

		XMLFragment fPeriod = new XMLFragment(dts);
		fPeriod.setNodeName(new QName("http://xbrl.org/2008/formula","period","formula")); 
		fAspects.addChild(fPeriod);

		// Output period is the end of the period of the changes fact
		XMLFragment fInstant = new XMLFragment(dts);
		fInstant.setNodeName(new QName("http://xbrl.org/2008/formula","instant","formula")); 
		// The output period comes from v:changes, not from the source variable v:beginningBalance.
		fInstant.addAttribute(new QName("value"), "xfi:period-end(xfi:period($v:changes))");
		fPeriod.addChild(fInstant);

		// Create the factVariables
		XBRLResource variable_beginningBalance = new XBRLResource(lb, new QName("http://xbrl.org/2008/variable","factVariable","variable"), true);
		// Bind each variable to single facts rather than to sequences
		variable_beginningBalance.addAttribute(new QName("bindAsSequence"), "false");

		// Both variables bind single facts, so the formula adds two numbers rather than two
		// sequences.
		XBRLResource variable_changes = new XBRLResource(lb, new QName("http://xbrl.org/2008/variable","factVariable","variable"), true);
		variable_changes.addAttribute(new QName("bindAsSequence"), "false");

		// Create the filters for the fact variables. One by each variable
		XBRLResource filter_balance = new XBRLResource(lb, new QName("http://xbrl.org/2008/filter/concept","conceptName","cf"), true);
		// A concept filter has no effect until a variable-filter arc below joins it to its
		// variable.
		XMLFragment fConcept1 = new XMLFragment(dts);
		fConcept1.setNodeName(new QName("http://xbrl.org/2008/filter/concept","concept","cf")); 
		filter_balance.addChild(fConcept1);
		XMLFragment fQName1 = new XMLFragment(dts);
		fQName1.setNodeName(new QName("http://xbrl.org/2008/filter/concept","qname","cf"));
		// The filter matches the balance concept
		fQName1.setValue(new QNameValue("c", balance.getQName().getNamespaceURI(), balance.getQName().getLocalPart()));
		fConcept1.addChild(fQName1);


		XBRLResource filter_changes = new XBRLResource(lb, new QName("http://xbrl.org/2008/filter/concept","conceptName","cf"), true);
		XMLFragment fConcept2 = new XMLFragment(dts);
		fConcept2.setNodeName(new QName("http://xbrl.org/2008/filter/concept","concept","cf")); 
		filter_changes.addChild(fConcept2);
		XMLFragment fQName2 = new XMLFragment(dts);
		fQName2.setNodeName(new QName("http://xbrl.org/2008/filter/concept","qname","cf"));
		// The filter matches the changes concept
		fQName2.setValue(new QNameValue("c", changes.getQName().getNamespaceURI(), changes.getQName().getLocalPart()));
		fConcept2.addChild(fQName2);

		// Create the labels for the formula and variables
		XBRLRoleType labelRole = dts.getRoleType("http://www.xbrl.org/2008/role/label").get(0);
		XBRLResource formula_label = new XBRLResource(lb, new QName("http://xbrl.org/2008/label","label","label"), true);
		formula_label.setRoleType(labelRole);
		formula_label.setLang("en");
		formula_label.setValue(new StringValue("Computes ending balance from beginning balance plus changes."));

		XBRLResource variable_beginningBalance_label = new XBRLResource(lb, new QName("http://xbrl.org/2008/label","label","label"), true);
		variable_beginningBalance_label.setRoleType(labelRole);
		variable_beginningBalance_label.setLang("en");
		variable_beginningBalance_label.setValue(new StringValue("Binds to any beginning balance"));

		XBRLResource variable_changes_label = new XBRLResource(lb, new QName("http://xbrl.org/2008/label","label","label"), true);
		variable_changes_label.setRoleType(labelRole);
		variable_changes_label.setLang("en");
		variable_changes_label.setValue(new StringValue("Binds to any changes with a duration matching the beginning balance instant"));
		
		
		//PeriodFilter
		XBRLResource periodFilter = new XBRLResource(lb, new QName("http://xbrl.org/2008/filter/period","instantDuration","pf"), true);
		// Point to the variable "v:changes"
		periodFilter.addAttribute(new QName("variable"), "v:changes");
		// With boundary start, beginningBalance matches only an instant equal to the start of the
		// v:changes period. Changes over a year beginning at instant T select the balance at T.
		periodFilter.addAttribute(new QName("boundary"), "start");
		
		// Relate the formula or the variables with its label
		// Relate formula with its label
		XBRLArcroleType element_label = dts.getArcroleType("http://xbrl.org/arcrole/2008/element-label").get(0);
		XBRLRelationship rel1 = new XBRLRelationship(lb, GenericLinkbase.standard_arc, formula, formula_label, element_label, null, true);
		rel1.setOrder(1.0);
		
		// Relate variable_beginningBalance with its label
		XBRLRelationship rel2 = new XBRLRelationship(lb, GenericLinkbase.standard_arc, variable_beginningBalance, variable_beginningBalance_label, element_label, null, true);
		rel2.setOrder(1.0);
		
		// Relate variable_changes with its label
		XBRLRelationship rel3 = new XBRLRelationship(lb, GenericLinkbase.standard_arc, variable_changes, variable_changes_label, element_label, null, true);
		rel3.setOrder(1.0);

		// Having completed the component elements of the formula linkbase, 
		// we can now create the relationships to associate them together

		// Relate formula with the variables
		XBRLArcroleType variable_set = dts.getArcroleType("http://xbrl.org/arcrole/2008/variable-set").get(0);
		// Each variable is bound to the formula under its own name
		XBRLRelationship rel4 = new XBRLRelationship(lb, new QName("http://xbrl.org/2008/variable","variableArc","variable"), formula, variable_changes, 
				variable_set, new XBRLAttribute[] {new XBRLAttribute(new QName("name"), "v:changes")}, true);
		rel4.setOrder(1.0);


		XBRLRelationship rel5 = new XBRLRelationship(lb, new QName("http://xbrl.org/2008/variable","variableArc","variable"), formula, variable_beginningBalance, 
				variable_set, new XBRLAttribute[] {new XBRLAttribute(new QName("name"), "v:beginningBalance")}, true);
		// Order 2.0 places this arc after the v:changes arc, which starts from the same formula.
		rel5.setOrder(2.0);
		
		// Relate variables with the filters
		XBRLArcroleType variable_filter = dts.getArcroleType("http://xbrl.org/arcrole/2008/variable-filter").get(0);
		// With cover true, the concept aspect is covered by this filter, so implicit filtering
		// does not also require it to match across variables.
		XBRLRelationship rel6 = new XBRLRelationship(lb, new QName("http://xbrl.org/2008/variable","variableFilterArc","variable"), variable_changes, filter_changes, 
				variable_filter, new XBRLAttribute[] {new XBRLAttribute(new QName("complement"), "false"),
				new XBRLAttribute(new QName("cover"), "true")}, true);
		rel6.setOrder(1.0);

		XBRLRelationship rel7 = new XBRLRelationship(lb, new QName("http://xbrl.org/2008/variable","variableFilterArc","variable"), variable_beginningBalance, filter_balance, 
				variable_filter, new XBRLAttribute[] {new XBRLAttribute(new QName("complement"), "false"),
				new XBRLAttribute(new QName("cover"), "true")}, true);
		rel7.setOrder(1.0);
		
		// Relate the beginning balance variable with the period filter
		XBRLRelationship rel8 = new XBRLRelationship(lb, new QName("http://xbrl.org/2008/variable","variableFilterArc","variable"), variable_beginningBalance, periodFilter, 
				variable_filter, new XBRLAttribute[] {new XBRLAttribute(new QName("complement"), "false"),
				new XBRLAttribute(new QName("cover"), "true")}, true);
		// Covering the period of beginningBalance keeps implicit filtering from requiring the same
		// period as changes, which an instant and a duration can never share.
		rel8.setOrder(1.0);

		// A single save writes both the concepts taxonomy and the formula linkbase.
		dts.save();
		System.exit(0);
		
	}
}
