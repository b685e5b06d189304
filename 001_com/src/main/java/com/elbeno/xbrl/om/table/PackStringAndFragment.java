/*
 * Pairs an XML fragment with a display string built once in the constructor, so the pair can be
 * shown, hashed and sorted. Equality and hashing use only that string, while compareTo puts nil
 * fragments last and otherwise compares typed values through Saxon, falling back to the fragments'
 * string values. Because of this split, two values written differently but equal as typed values,
 * such as the decimals 1.0 and 1, can compare as 0 yet be unequal.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

public class PackStringAndFragment implements Comparable<PackStringAndFragment>
{
	private XMLFragment base;
	private String representation;

	public PackStringAndFragment(XMLFragment base)
	{
		this.base = base;
		buildStringRepresentation(base);
	}

	private void buildStringRepresentation(XMLFragment base)
	{
		// A null fragment and a nil fragment get fixed localized labels instead of content.
		if (base == null)
		{
			this.representation = Messages.getString("PackStringAndFragment.null"); //$NON-NLS-1$
			return;
		}
		if (base.isNil())
		{
			this.representation = Messages.getString("PackStringAndFragment.total"); //$NON-NLS-1$
			return;
		}
		QName nodeName = base.getNodeName();
		//If concept is an atomic type, we only capture the value. Otherwise, the whole tree.
		if (base.getContainer().getConcept(nodeName).getType().getXSDType().isAtomicType())
		{
			// An atomic concept keeps only its value text; any other concept keeps the serialized
			// element, with its namespace declarations removed and surrounding whitespace trimmed.
			this.representation = base.getChildStringValue();			
		} else
		{
			this.representation = XMLTools.removeNamespaceDeclarations(base.toString()).trim();
		}
	}

	public XMLFragment getFragment()
	{
		return base;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The hash depends only on representation, in step with equals.
		result = prime * result + ((this.representation == null) ? 0 : this.representation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PackStringAndFragment))
			return false;
		PackStringAndFragment other = (PackStringAndFragment) obj;
		if (this.representation == null)
		{
			if (other.representation != null) return false;
		} else if (!this.representation.equals(other.representation)) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return this.representation;
	}

	@Override
	public int compareTo(PackStringAndFragment o)
	{
		if (this==o) return 0;
		XMLFragment frag1 = this.getFragment();
		XMLFragment frag2 = o.getFragment();
		
		// Nil fragments sort after all others and compare equal to each other.
		if (frag1.isNil())
		{
			if (frag2.isNil())
			{
				return 0;
			}
			return 1;
		}
		
		if (frag2.isNil())  //Nil values are sorted at the end.
		{
			return -1;
		}

		
		Configuration conf = frag1.getContainer().getConfiguration().getUnderlyingConfiguration();
		NamePool pool = conf.getNamePool();
		QName qn1 = frag1.getNodeName();
		// Fingerprints from the name pool are needed to look up the element declarations in the
		// Saxon configuration.
		int fp1 = pool.getFingerprint(qn1.getNamespaceURI(), qn1.getLocalPart());
		QName qn2 = frag2.getNodeName();
		final int fp2;
		if (qn2.equals(qn1))
		{
			fp2 = fp1;  //If they are the same qName, the fingerprint is also the same.
		} else
		{
			fp2 = pool.getFingerprint(qn2.getNamespaceURI(), qn2.getLocalPart());			
		}
		SchemaDeclaration decl1 = conf.getElementDeclaration(fp1);
		if (decl1!=null)
		{
			SchemaDeclaration decl2;
			if (qn2.equals(qn1))
			{
				decl2 = decl1;  //If they are the same qName, the declaration is also the same.
			} else
			{
				decl2 = conf.getElementDeclaration(fp2);			
			}
			if (decl2!=null)
			{
				// Each declared type is walked up its base types to the nearest built-in atomic
				// type; if none is found, t1 or t2 ends as null and the string comparison at the
				// end is used.
				SchemaType t1 = decl1.getType();
				SchemaType t2 = decl2.getType();
				
				while ((t1!=null) && !(t1 instanceof BuiltInAtomicType)) t1 = t1.getBaseType();
				
				try {
					if (t1!=null)
					{
						while ((t2!=null) && !(t2 instanceof BuiltInAtomicType)) t2 = t2.getBaseType();
						if ((t2!=null) && 
								Type.isGenerallyComparable((BuiltInAtomicType) t1, (BuiltInAtomicType) t2, true))
						{
							// String-typed values are compared with the configuration's default
							// collation, or in codepoint order when no such collation is found.
							Object o2 = conf.getCollation(conf.getDefaultCollationName());
							if (o2 == null) o2 = CodepointCollator.getInstance();
							AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer((BuiltInAtomicType) t1, (BuiltInAtomicType) t2, (StringCollator) o2, conf.getConversionContext());
							Sequence seq1 = frag1.getValue().getUnderlyingValue();
							// The typed comparison applies only when both underlying values are
							// single atomic values; anything else falls through to the string
							// comparison.
							if (seq1 instanceof AtomicValue)
							{
								AtomicValue av1 = (AtomicValue) seq1;
								Sequence seq2 = frag2.getValue().getUnderlyingValue();
								if (seq2 instanceof AtomicValue)
								{
									return comp.compareAtomicValues(av1, (AtomicValue) seq2);
								}
							}							
						}
					}
				} catch (XPathException e) {
					//Do nothing, just sort using strings.
				}
			}
		}
		// The fallback orders by the fragments' string values, which may differ from the
		// representation strings that equals uses.
		return frag1.getStringValue().compareTo(frag2.getStringValue());
	}

}
