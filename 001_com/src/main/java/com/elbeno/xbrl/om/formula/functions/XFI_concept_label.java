package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Finds a concept's label text for a link role, a label role and a language. When nothing matches,
 * the result is the empty string.
 */
public class XFI_concept_label extends XFFunctionMultiArguments {

	private static final long serialVersionUID = 4364659518575258456L;

	@Override
	public StringValue evaluateItem(XPathContext xpc) throws XPathException {
		QNameValue qName = (QNameValue)(argument[0]).evaluateItem(xpc);

		DTSContainer dtsContainer = getFormulaProcessor().getContainer();
		// get the concept from DTS
		XMLElementDefinition concept = dtsContainer.getConcept(XMLTools.javaxQName(qName));
		// An unknown concept gives an empty string, whereas the other concept functions raise an
		// error.
		if (!(concept instanceof XMLElementDefinition))
			return new StringValue("");
		XMLElementDefinition item = concept;

		
		// get the Link role of choice
		Item link = (argument[1]).evaluateItem(xpc);
		// default link role is required! 
		String linkRole = "http://www.xbrl.org/2003/role/link";
		// A null or empty link role falls back to the standard link role.
		if (link != null) {
			String linkRoleTemp = link.getStringValue();
			// just in case an empty string is supply
			if (!linkRoleTemp.isEmpty()) {
				linkRole = linkRoleTemp;
			}
		}
		// get the link role if any
		List<XBRLRoleType> roleTypes = dtsContainer.getRoleType(linkRole);
		// if we do not have role definition evaluate it as empty result!
		if (roleTypes.isEmpty()) 
			return new StringValue("");
		
		// get the Label role of choice
		Item roleURI = (argument[2]).evaluateItem(xpc);
		// default label role is required! 
		String labelRole = "http://www.xbrl.org/2003/role/label";
		if (roleURI != null) {
			String labelRoleTemp = roleURI.getStringValue();
			// just in case an empty string is supply
			if (!labelRoleTemp.isEmpty()) {
				labelRole = labelRoleTemp;
			}
		}
		// get the label role if any
		List<XBRLRoleType> labelTypes = dtsContainer.getRoleType(labelRole);
		// if we do not have label definition evaluate it as empty result!
		if (labelTypes.isEmpty()) 
			return new StringValue("");
		

		// get the language of choice
		Item language = (argument[3]).evaluateItem(xpc);
		// Without a language, the JVM default locale language is used.
		if (language == null) {
			language = new StringValue(Locale.getDefault().getLanguage());
		}
		String languageItem = language.getStringValue();
		// The requested language and the label languages are both compared in lower case.
		languageItem = languageItem.toLowerCase();
		String sublanguage = null;
		// The primary subtag is used for prefix matching: "en-gb" gives "en", and "en" stays "en".
		// A leading '-' keeps the whole string. An empty language makes every label a prefix
		// match.
		int sublanguageIndex = languageItem.indexOf('-');
		if (sublanguageIndex > 0) {
			sublanguage =languageItem.substring(0, sublanguageIndex); 
		}
		else {
			sublanguage =languageItem;
		}

		
		// prepare the concept-label arcrole
		XBRLArcroleType arcroleType = dtsContainer.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		
		// This stays the empty string unless a prefix match is found below.
		StringValue result = new StringValue("");
		// keep looking in case of correct link or label role but different language
		for (XBRLRoleType roleType:roleTypes) {
			DTSBase labelLinkBase = dtsContainer.getBase(LabelLinkbase.lbType, roleType);
			for (XBRLRoleType labelType:labelTypes) {
				for (Iterator<?> relIterator = GeneralIterable.asIterator(item.getFromRelationships(arcroleType,
						labelLinkBase)).iterator(); relIterator.hasNext();) {
					XBRLRelationship rel = (XBRLRelationship) relIterator.next();
					XMLFragment to = rel.getTo();
					
					if (!(to instanceof XBRLLabelResource)) {
						continue;
					}
					XBRLLabelResource label = (XBRLLabelResource)to;
					
					// get the label role
					XBRLRoleType resultRole = label.getRoleType();
					// A label without a role counts as a standard label.
					if (resultRole == null) {
						resultRole = dtsContainer.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
					}					
					// if the role is wrong check for the next one 
					if (!labelType.equals(resultRole)) 
						continue;
	
					// get the label language
					String resultLanguage = label.getLang();
					// A label without a language counts as being in the default locale language.
					if (resultLanguage == null) {
						resultLanguage = Locale.getDefault().getLanguage();
					}					
	
					resultLanguage = resultLanguage.toLowerCase();
					// exact match, exit the loop
					if (resultLanguage.equals(languageItem)) {
						return new StringValue(label.getStringValue());
					}

					// any match			
					if (resultLanguage.startsWith(sublanguage)) {
						result = new StringValue(label.getStringValue());
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves the 2 or 4 argument forms into the 4 arguments used during evaluation
	 */
	@Override
	public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        // checkArguments may be called more than once; the arguments are rewritten only the first
        // time.
        if (argumentsResolved) {
        	return;
        }
		// The argument count is checked only when a visitor is supplied.
		if (visitor != null) {
            checkArgumentCount(getDetails().minArguments, getDetails().maxArguments);
        }
        if (incomingArguments != null) {

            // only 2 or 4 arguments are accepted; with 2 arguments
            // default link and label roles are provided for the missing ones
 
            // number of parameters to define for this function
            argument = new Expression[4];
            // the first argument is always there
            argument[0] = incomingArguments[0];
            
            switch (incomingArguments.length) {
            // In the two-argument form, the second argument is the language and moves to position
            // 3. The same default roles used by evaluateItem fill positions 1 and 2.
            case 2: 
            	// create an implicit link role value
                Container container = this.getContainer();
                argument[1] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/link"), container);
            	// create an implicit label role value
                argument[2] = Literal.makeLiteral(new StringValue("http://www.xbrl.org/2003/role/label"), container);
            	// the 2nd argument is the language
                argument[3] = incomingArguments[1];
                
            	argumentsResolved = true;
            	break;
            case 3:
            	throw new XPathException("Incorrect number of arguments to xfi:concept-label function call. " +
            			"Only 2 or 4 arguments are allowed!");
            case 4:
            	// is the normal set of parameters
                argument[1] = incomingArguments[1];
                argument[2] = incomingArguments[2];
                argument[3] = incomingArguments[3];
                
            	argumentsResolved = true;
            	break;
            }
            // Per-argument checks run only after the arguments have been resolved into the
            // 4-argument layout.
            if (argumentsResolved) {
            	// check all arguments
                for (int a=0; a<argument.length; a++) {
                    checkArgument(a, visitor);
                }        	
            }
        }
	}	
}
