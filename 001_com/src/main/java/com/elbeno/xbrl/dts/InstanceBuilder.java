package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.om.taxonomy.XSDParticle;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.StringValue;

/** Used to build arbitrary instances of a taxonomy for the purpose of constructing sample instances. */
public class InstanceBuilder
{
	/**
	 * Defaults: nillable items outside tuples are written as nil, and numbers use precision with
	 * the INF formatting value.
	 */
	private boolean bNillable = true;
	private String  voidString = "void text"; //$NON-NLS-1$
	private boolean booleanValue = true;
	private Number  numberValue = 1;
	private boolean isPrecision = true;
	private int formatting = XBRLNumber.INF; // value used for "INF"
	/**
	 * Defaults to the current date and time in the default locale.
	 */
	private GregorianCalendar dateValue = new GregorianCalendar(Locale.getDefault());
	private XBRLContext ctxDurationBOP = null;
	private XBRLContext ctxDurationOther = null;
	private XBRLContext ctxInstantBOP = null;
	private XBRLContext ctxInstantOther = null;
	private XBRLUnit	unit = null;
		
	/**
	 * Build an instance, although do not add it to the DTS. The instance must
	 * already contain an instant and a duration context.
	 * 
	 * @param inst The instance, with the instance root node prepared<br>
	 * <code>XBRLInstance</code> contains the DTS too
	 * @throws InstanceBuilderException if the instance lacks an instant or a duration context
	 *
	 */
	public void buildConcepts(XBRLInstance inst)
			throws InstanceBuilderException {
		DTSContainer dts = inst.getContainer();
	
	  // divide the contexts in 4 categories as follow
	  // 1. Duration, non-BOP
	  // 2. Duration, BOP
	  // 3. Instant, non-BOP
	  // 4. Instant, BOP
		
		Iterator<?> itrCtx = inst.getInstanceRootNode().getContexts();
		// Stops reading contexts once all four slots are filled. Contexts preset through the
		// setters, or left over from an earlier build, count as filled and take part in the
		// comparisons.
		while (itrCtx.hasNext() &&
		(ctxDurationBOP== null ||
		ctxDurationOther== null ||
		ctxInstantBOP== null ||
		ctxInstantOther== null)) {
			XBRLContext c = (XBRLContext) itrCtx.next();
			// The first duration becomes Other. After that, the later of the compared pair is kept
			// as Other and the earlier goes to BOP. For example, A then a later B gives Other = B
			// and BOP = A. With three or more contexts, BOP is simply whichever lost the last
			// comparison.
			if (c.getPeriod().isDuration()) {
				if (ctxDurationOther== null) {
					ctxDurationOther= c;
					continue;
				}else {
					if (ctxDurationOther.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_START).compareTo(c.
							getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_START)) > 0) {
						ctxDurationBOP= c;
						continue;
					}else {
						ctxDurationBOP = ctxDurationOther;
						ctxDurationOther = c;
						continue;
					}
				}
			}else if (c.getPeriod().isInstant()) {
				if (ctxInstantOther== null) {
					ctxInstantOther= c;
				}else {
					// Same rule for instants, comparing the instant date instead of the start date.
					if (ctxInstantOther.getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT).compareTo(c.
							getPeriod().getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)) > 0) {
						ctxInstantBOP = c;
					}else {
						ctxInstantBOP = ctxInstantOther;
						ctxInstantOther = c;
					}
				}
			}
		}
		
		// BOP contexts are optional; buildFacts falls back to the Other contexts when they are
		// null.
		if (ctxInstantOther== null) {
			throw new InstanceBuilderException("Instance MUST have a context for instant concepts"); //$NON-NLS-1$
		}
		if (ctxDurationOther== null) {
			throw new InstanceBuilderException("Instance MUST have a context for duration concepts"); //$NON-NLS-1$
		}
		
		// Get the first unit it finds. The unit measure will be used for all numeric items.
		Iterator<?> itrUnit = inst.getInstanceRootNode().getUnits();
		// With no unit in the instance, unit stays as it was (null by default), and numeric facts
		// receive it as is.
		if (itrUnit.hasNext()) {
			unit = (XBRLUnit) itrUnit.next();
		}
		
		// DTS concepts are element definitions, so facts built from here always use the Other
		// contexts. BOP contexts apply only to tree-node input.
		Iterator<?> topLevelElements = dts.getConcepts();
		buildFacts(inst.getInstanceRootNode(), topLevelElements);
	}

	/**
	 * Recursively call buildFacts for the tuples' children. Existent contexts
	 * of the principal root must be used. BOP elements have special context.
	 * @param atom The facts list to add the facts to
	 * @param it Iterator over element definitions or tree nodes
	 */
	public void buildFacts(XBRLFactsList atom, Iterator<?> it) {
		while (it.hasNext()) {
			Object obj = it.next();
			
			// if the Iterator stores only elements
			XMLElementDefinition elementDef = null;
			
			XBRLContext ctxInstant = null;
			XBRLContext ctxDuration = null;
			if (obj instanceof XMLElementDefinition) {
				elementDef = (XMLElementDefinition) obj;
				ctxInstant = ctxInstantOther;
				ctxDuration = ctxDurationOther;
				
			}
			// or if the Iterator stores XBRLTreeNodes, get their elementrefs
			else if (obj instanceof XBRLTreeNode) {
				elementDef = (XMLElementDefinition) ((XBRLTreeNode) obj).getNode();
				// Nodes with the period-start preferred label use BOP contexts when present. The
				// label role must be non-null.
				if (((XBRLTreeNode) obj).getPreferredLabelRole().equals(
						XBRLRoleType.STANDARD_LABEL_PERIOD_START)) {
					ctxInstant = (ctxInstantBOP== null)?ctxInstantOther:ctxInstantBOP;
					ctxDuration = (ctxDurationBOP== null)?ctxDurationOther:ctxDurationBOP;
				}else {
					ctxInstant = ctxInstantOther;
					ctxDuration = ctxDurationOther;
				}
				
			}	
			// Abstract elements and objects of other types produce no fact, so the children of an
			// abstract tuple are never visited.
			if (elementDef != null &&
		        !elementDef.isAbstract()) {
				XBRLContext wkCtx=null;
				if (elementDef instanceof XBRLItem) {
					XBRLUnit wkUnit = unit;
					if (!((XBRLItem)elementDef).isNumeric()) {
						wkUnit = null;
					}
					// if instant period
					if (XBRLItem.PeriodType.INSTANT.equals(((XBRLItem)elementDef).getPeriodType()))
					{
						wkCtx = ctxInstant;
					}
					// if duration period
					else if (XBRLItem.PeriodType.DURATION.equals(((XBRLItem)elementDef).getPeriodType()))
					{
						wkCtx = ctxDuration;
					}
					if (((XBRLItem)elementDef).isNumeric()) {
						if ( !(atom instanceof XBRLFactTuple) && bNillable && ((XBRLItem)elementDef).getNillable()) {
							// If we are in the body of a tuple, the nill encoding
							// doesn't work, since nill tuples are disallowed
							XBRLFactNumeric.make(atom, wkCtx, (XBRLItem)elementDef, wkUnit, true);
						} else {
							// The formatting value is passed as a precision or as decimals,
							// depending on isPrecision.
							if (isPrecision) {
								XBRLFactNumeric.make(atom, wkCtx, (XBRLItem)elementDef, wkUnit, 
										numberValue, formatting, XBRLNumber.ExactitudeMode.PRECISION,
										null, true);
							} else {
								XBRLFactNumeric.make(atom, wkCtx, (XBRLItem)elementDef, wkUnit, 
										numberValue, formatting, XBRLNumber.ExactitudeMode.DECIMALS,
										null, true);
						  }							
						}
					} else {
						if ( !(atom instanceof XBRLFactTuple) && bNillable && ((XBRLItem)elementDef).getNillable()) {
							// If we are in the body of a tuple, the nill encoding
							// doesn't work, since nill tuples are disallowed
							XBRLFactNonNumeric.make(atom, wkCtx, (XBRLItem)elementDef, true);
						
						} else {
							XBRLFactNonNumeric fact = XBRLFactNonNumeric.make(atom, wkCtx, (XBRLItem)elementDef, true);
							
						  // The value is chosen by the name of the item type's base XSD type. Any
						  // base type other than string, date or boolean gets an empty string.
						  String primitiveType = ((XBRLItem)elementDef).getType().getXSDType().getBaseType().getName();
						  if ("string".equals(primitiveType)) //$NON-NLS-1$
						  {
						  	fact.setValue(new StringValue(voidString));
						  }
						  else if ("date".equals(primitiveType)) //$NON-NLS-1$
						  {
							  fact.setValue(new DateValue(dateValue, Integer.MIN_VALUE));							  
						  }
						  else if ("boolean".equals(primitiveType)) //$NON-NLS-1$
						  {
						  	if (booleanValue)
						  		fact.setValue(BooleanValue.TRUE);
						  	else
						  		fact.setValue(BooleanValue.FALSE);
						  }	
						  else
						  {
						  	fact.setValue(new StringValue(""));
						  }
						}
					}
				} else if (elementDef instanceof XBRLTuple) {
					// Tuple children go into the new tuple fact and reuse the same context fields.
					XBRLFactTuple newAtom = new XBRLFactTuple(atom, (XBRLTuple)elementDef, true);
					
					// since tuples can be in sequences, the following Vector will contain the
					// list of Iterators. A sequence in a tuple should be taken into consideration
					Vector<Vector<XMLElementDefinition>> subTs = processContentModel(((XBRLTuple)elementDef).getType().getComposition());
					// Only the first group is built, so a choice gets the facts of one
					// alternative only.
					if (!subTs.isEmpty()) {
						buildFacts(newAtom, subTs.firstElement().iterator());
					}
				}
			}
		}
	
	}

	/**
	 * Split the content model of a composition into groups of element definitions.
	 * @param xmContentModel The composition
	 * @return One group per choice alternative, or a single group otherwise
	 */
	private Vector<Vector<XMLElementDefinition>> processContentModel(
			XSDComposition xmContentModel) {
		
	  // Sequence and all yield one group. Choice yields one group per alternative. A nested
	  // composition is flattened into its parent's group, so the alternatives of a nested choice
	  // end up merged. Other type codes give no groups, and particles that are neither element
	  // refs nor compositions are skipped.
	  Vector<Vector<XMLElementDefinition>> vContainers = new Vector<Vector<XMLElementDefinition>>();
	  Iterator<?> itChildren = xmContentModel.iterator();
		switch (xmContentModel.getType())
		{
			case 0: // sequence
			case 2: // all
				Vector<XMLElementDefinition> v = new Vector<XMLElementDefinition>();
				while (itChildren.hasNext()) {
					XSDParticle child = (XSDParticle) itChildren.next();
					if (child instanceof XSDElementRef) {
						v.add(((XSDElementRef) child).getElement());
					}
					else if (child instanceof XSDComposition)
					{
						for (Vector<XMLElementDefinition> vNested : processContentModel((XSDComposition)child))
						{
							v.addAll(vNested);
						}
					}
				}
				vContainers.add(v);
				break;
			case 1: // choice
				while (itChildren.hasNext()) {
					v = new Vector<XMLElementDefinition>();
					XSDParticle child = (XSDParticle) itChildren.next();
					if (child instanceof XSDElementRef) {
						v.add(((XSDElementRef) child).getElement());
					}
					else if (child instanceof XSDComposition)
					{
						for (Vector<XMLElementDefinition> vNested : processContentModel((XSDComposition)child))
						{
							v.addAll(vNested);
						}
					}
					vContainers.add(v);
				}
				break;
		}
		return vContainers;
	}

	/**
	 * @param nill The bNillable to set.
	 */
	public void setNill(boolean nill) {
		this.bNillable = nill;
	}

	/**
	 * @param string The string to set.
	 */
	public void setString(String string) {
		this.voidString = string;
	}

	/**
	 * @param bool The bool to set.
	 */
	public void setBoolean(boolean bool) {
		this.booleanValue = bool;
	}

	/**
	 * @param num The num to set.
	 */
	public void setNumber(Number num) {
		// This number is used for every numeric fact that is not written as nil.
		this.numberValue = num;
	}

	/**
	 * @param date The date to set.
	 */
	public void setDate(GregorianCalendar date) {
		this.dateValue = date;
	}
	/**
	 * @param prec The precision to set.
	 */
	public void setPrecision(boolean prec) {
		this.isPrecision = prec;
	}
	/**
	 * @param format The formatting to set.
	 */
	public void setFormatting(String format) {
		// "INF" maps to the same value as the default. Any other text must parse as an int, or
		// Integer.valueOf throws NumberFormatException.
		if ("INF".equals(format)) { //$NON-NLS-1$
			this.formatting = XBRLNumber.INF;
		}
		else
		{
		  this.formatting = Integer.valueOf(format).intValue();
		}
	}
	/**
	 * @param ctxDurationBOP The ctxDurationBOP to set.
	 */
	public void setCtxDurationBOP(XBRLContext ctxDurationBOP) {
		// The context setters preselect contexts. buildConcepts keeps any non-null slot and
		// compares new contexts against it.
		this.ctxDurationBOP = ctxDurationBOP;
	}
	/**
	 * @param ctxDurationOther The ctxDurationOther to set.
	 */
	public void setCtxDurationOther(XBRLContext ctxDurationOther) {
		this.ctxDurationOther = ctxDurationOther;
	}
	/**
	 * @param ctxInstantBOP The ctxInstantBOP to set.
	 */
	public void setCtxInstantBOP(XBRLContext ctxInstantBOP) {
		this.ctxInstantBOP = ctxInstantBOP;
	}
	/**
	 * @param ctxInstantOther The ctxInstantOther to set.
	 */
	public void setCtxInstantOther(XBRLContext ctxInstantOther) {
		this.ctxInstantOther = ctxInstantOther;
	}
	/**
	 * @param unit The unit to set.
	 */
	public void setUnit(XBRLUnit unit) {
		this.unit = unit;
	}
}
