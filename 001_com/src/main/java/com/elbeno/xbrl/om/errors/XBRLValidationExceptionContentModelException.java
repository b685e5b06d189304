/*
 * Builds code 505 messages for tuple content-model violations, both as plain text at construction
 * and as HTML with fact links on request. Each constructor records the tuple plus one detail: an
 * element reference whose occurrence limit was exceeded, a particle, or a local code.
 * getLinkableMessage reproduces the same text, choosing its branch by which detail is set: it
 * checks elementRef first, then particle, then localCode. Particle descriptions come from
 * getStringForParticle, which relies on getStringForRange for occurrence bounds and on
 * getStringCompositionType for composition kinds.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.om.taxonomy.XSDElementWildcard;
import com.elbeno.xbrl.om.taxonomy.XSDParticle;
import com.elbeno.xbrl.util.TextTools;

public class XBRLValidationExceptionContentModelException extends XBRLValidationException  implements LinkableErrorMessage {

	/**
	 * Set by every constructor; it is the fact that the linkable message links to.
	 */
	private XBRLFactTuple tupleContainer = null;
	/**
	 * Set only by the element-reference constructor; when non-null it takes priority in
	 * getLinkableMessage.
	 */
	private XSDElementRef elementRef = null;
	/**
	 * Set only by the particle constructor.
	 */
	private XSDParticle particle = null;
	/**
	 * Stays -1 unless the code constructor runs, so any other constructor leaves it unmatched.
	 */
	private int localCode = -1;
	/**
	 * The only code that getStringForCode and getLinkableMessage recognise.
	 */
	public static final int EXTRA_ELEMENTS_FOUND = 1;

	public XBRLValidationExceptionContentModelException 							(XBRLFactTuple tuple, XSDElementRef ref)
	{
		// The last argument picks key .2 only when maxOccurs is exactly 1, since that is the only
		// int with both 0 < n and n <= 1; maxOccurs 0 or 5 picks key .3 instead.
		super (505, String.format (Messages.getString("XBRLValidationExceptionContentModelException.1"), //$NON-NLS-1$
				TextTools.lowerFirstWord (tuple.getFriendlyName ()),
				TextTools.lowerFirstWord (ref.getElement ().getFriendlyName ()),
				ref.getMaxoccurs (),
				ref.getMaxoccurs () <= 1 && ref.getMaxoccurs () > 0 ? 
				 		Messages.getString("XBRLValidationExceptionContentModelException.2") : //$NON-NLS-1$
				 		Messages.getString("XBRLValidationExceptionContentModelException.3"))); //$NON-NLS-1$
		tupleContainer = tuple;
		elementRef = ref;
	}
	
	public XBRLValidationExceptionContentModelException 							(XBRLFactTuple tuple, XSDParticle particle) 
	{
		super (505, String.format (Messages.getString("XBRLValidationExceptionContentModelException.4"), //$NON-NLS-1$
				TextTools.lowerFirstWord (tuple.getFriendlyName ()),
				getStringForParticle (particle, null)));
		tupleContainer = tuple;
		this.particle = particle;
	}

	public XBRLValidationExceptionContentModelException 							(XBRLFactTuple tuple, int code)
	{
		// The text must come from a static helper because nothing can touch the instance before
		// super returns.
		super (505, getStringForCode (code, tuple));
		tupleContainer = tuple;
		localCode = code;
	}

	private static String getStringForCode 											(int code, XBRLFactTuple tuple) 
	{
		switch (code)
		{
		// Tuple names have their first word lowered before they enter the template.
		case EXTRA_ELEMENTS_FOUND : return String.format (Messages.getString("XBRLValidationExceptionContentModelException.9"), TextTools.lowerFirstWord (tuple.getFriendlyName ())); //$NON-NLS-1$
		// Any other code yields fixed English text, for example "Unknown error code 7", instead of
		// a looked-up template.
		default : return "Unknown error code " + code; //$NON-NLS-1$
		}
	}

	/**
	 * Describes the particle; uses labels from the provider when one is given.
	 */
	private static String getStringForParticle 										(XSDParticle particle, LabelsProvider labels) 
	{
		// Element references are tested first; with labels present, the element name comes from
		// the overload taking 20 and the labels.
		if (particle instanceof XSDElementRef)
		{
			return String.format (Messages.getString("XBRLValidationExceptionContentModelException.5"), //$NON-NLS-1$
					labels == null ? TextTools.lowerFirstWord (((XSDElementRef)particle).getElement ().getFriendlyName ()) :
						TextTools.lowerFirstWord (((XSDElementRef)particle).getElement ().getFriendlyName (20, labels)),
					getStringForRange (particle.getMinoccurs (), particle.getMaxoccurs ()));
		}
		else if (particle instanceof XSDComposition)
		{
			// Compositions are described by their kind and range only, without their children.
			return String.format (Messages.getString("XBRLValidationExceptionContentModelException.6"), //$NON-NLS-1$
					getStringCompositionType ((XSDComposition)particle),
					getStringForRange (particle.getMinoccurs (), particle.getMaxoccurs ()));
		}
		else if (particle instanceof XSDElementWildcard)
		{
			// Wildcards carry no name, so only their range fills key .7.
			return String.format (Messages.getString("XBRLValidationExceptionContentModelException.7"), //$NON-NLS-1$
					getStringForRange (particle.getMinoccurs (), particle.getMaxoccurs ()));
		}
		// Any other particle type falls back to key .8 with its range.
		return String.format (Messages.getString("XBRLValidationExceptionContentModelException.8"), //$NON-NLS-1$ 
				getStringForRange (particle.getMinoccurs (), particle.getMaxoccurs ()));
	}

	// Integer.MAX_VALUE as max stands for an unbounded occurrence
	private static String getStringForRange 										(int min, int max)
	{
		// Both branches share template RANGE.1 and pass max as a string, for example min 0 with
		// the UNBOUNDED text, or min 1 with "3".
		if (max == Integer.MAX_VALUE)
			return String.format (Messages.getString("XBRLValidationExceptionContentModelException.RANGE.1"), //$NON-NLS-1$
					min, Messages.getString("XBRLValidationExceptionContentModelException.UNBOUNDED")); //$NON-NLS-1$
		return String.format (Messages.getString("XBRLValidationExceptionContentModelException.RANGE.1"), //$NON-NLS-1$ 
				min, Integer.toString (max));
	}
	
	/**
	 * Maps composition type 0, 1 and 2 to the ALL, CHOICE and SEQUENCE keys; any other value
	 * returns the raw key text, which is not looked up.
	 */
	private static String getStringCompositionType									(XSDComposition composition)
	{
		switch (composition.getType ())
		{
		case 0 : return Messages.getString("XBRLValidationExceptionContentModelException.ALL"); //$NON-NLS-1$
		case 1 : return Messages.getString("XBRLValidationExceptionContentModelException.CHOICE"); //$NON-NLS-1$
		case 2 : return Messages.getString("XBRLValidationExceptionContentModelException.SEQUENCE"); //$NON-NLS-1$
		default : return "XBRLValidationExceptionContentModelException.UNKNOWN"; //$NON-NLS-1$
		}
	}
	
	public XBRLFactTuple getTupleContainer ()
	{
		return tupleContainer;
	}
	
	private static final long serialVersionUID = -6803946180475216290L;

	/**
	 * Rebuilds the constructor's text as an HTML page that includes TextTools styles, with the
	 * tuple replaced by a link from getLinkForFact and element names taken from the labels through
	 * the overloads given 16.
	 */
	@Override
	public String getLinkableMessage (KeysForFactsProvider keyProvider, LabelsProvider labels)
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("<html><head>"); //$NON-NLS-1$
		sb.append (TextTools.getStyles ());
		sb.append ("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$
		sb.append ("<p class=\"space\">"); //$NON-NLS-1$
		// This mirrors the element-reference constructor, including the choice between keys .2 and
		// .3 when maxOccurs is exactly 1.
		if (elementRef != null)
		{
			sb.append (String.format (Messages.getString("XBRLValidationExceptionContentModelException.1"), //$NON-NLS-1$
					TextTools.lowerFirstWord (LinkableErrorMessageHelpers.getLinkForFact (getTupleContainer (), null, keyProvider, 16, labels)),
					TextTools.lowerFirstWord (elementRef.getElement ().getFriendlyName (16, labels)),
					elementRef.getMaxoccurs (),
					elementRef.getMaxoccurs () <= 1 && elementRef.getMaxoccurs () > 0 ? 
				 		Messages.getString("XBRLValidationExceptionContentModelException.2") : //$NON-NLS-1$
				 		Messages.getString("XBRLValidationExceptionContentModelException.3"))); //$NON-NLS-1$
		}
		else if (particle != null)
		{
			// The particle is described with the supplied labels, unlike the constructor, which
			// passes null.
			sb.append (String.format 
					(Messages.getString("XBRLValidationExceptionContentModelException.4"), //$NON-NLS-1$
					 LinkableErrorMessageHelpers.getLinkForFact (getTupleContainer (), null, keyProvider, 16, labels),
					 getStringForParticle (particle, labels)));
		}
		else if (localCode == EXTRA_ELEMENTS_FOUND)
		{
			sb.append (String.format (Messages.getString("XBRLValidationExceptionContentModelException.9"), TextTools.lowerFirstWord (LinkableErrorMessageHelpers.getLinkForFact (getTupleContainer (), null, keyProvider, 16, labels)))); //$NON-NLS-1$
		}
		else
			sb.append ("Unknown code"); //$NON-NLS-1$
		sb.append ("</p>"); //$NON-NLS-1$
		sb.append ("</body></html>"); //$NON-NLS-1$
		return sb.toString ();
	}
}
