/*
 * Defines the fixed aspects, their bit codes and the groupings used by formula filters, plus
 * helpers that turn aspect sets into display text, into an int bitmap and back. The constants are
 * built before the static block fills ALLDIMENSIONALASPECTS and ALLNONDIMENSIONALASPECTS. ANY is
 * their union, so it holds eleven aspects and leaves out NULL and CONTEXT. combineAspects and
 * separateAspects rely on every code other than NONE being a distinct single bit, and
 * separateAspects only ever returns members of ANY.
 */
package com.elbeno.xbrl.om.aspects;

import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLGeneralFilter;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Set;

public abstract class Aspects {

    /**
     * Predefined aspects use this namespace, and Aspect.isDimension and Aspect.toString test
     * against it to tell them apart from dimension QNames.
     */
    public static final String ASPECTSNAMESPACE = "http://www.reportingstandard.com/namespaces/aspects";

    /**
     * This enumeration is needed to compute combinations of aspects using bitmaps.
     * 
     */
    public enum AspectCode {
        /**
         * Each code except NONE is a distinct power of two, so a set of aspects maps to one int by
         * OR-ing the codes; for example CONCEPT and PERIOD give 1|16 = 17.
         */
        NONE(0), CONCEPT(1), LOCATION(2), UNIT(4), ENTITYIDENTIFIER(8), PERIOD(16), DIMENSION(32), COMPLETESEGMENT(
                64), NONXDTSEGMENT(128), COMPLETESCENARIO(256), NONXDTSCENARIO(512), VALUE(1024), CONTEXT(2048);

        private int codeValue;

        private AspectCode(int code) {
            this.codeValue = code;
        }

        public int getCode() {
            return codeValue;
        }

        /**
         * Accepts only a single code, not a combination: 17 throws a RuntimeException, as does any
         * value not listed, so bitmaps must go through separateAspects instead.
         */
        public static AspectCode getAspectFromCode(int code) {
            switch (code) {
            case 0:
                return NONE;
            case 1:
                return CONCEPT;
            case 2:
                return LOCATION;
            case 4:
                return UNIT;
            case 8:
                return ENTITYIDENTIFIER;
            case 16:
                return PERIOD;
            case 32:
                return DIMENSION;
            case 64:
                return COMPLETESEGMENT;
            case 128:
                return NONXDTSEGMENT;
            case 256:
                return COMPLETESCENARIO;
            case 512:
                return NONXDTSCENARIO;
            case 1024:
                return VALUE;
            case 2048:
                return CONTEXT;
            default:
                throw new RuntimeException("Invalid code value " + code);
            }
        }

    };

    /**
     * NULL carries code NONE (0) and is in none of the sets below, so it adds nothing to a bitmap
     * and never comes back from separateAspects.
     */
    public final static Aspect NULL = new Aspect(ASPECTSNAMESPACE, "Null", AspectCode.NONE);
    public final static Aspect LOCATION = new Aspect(ASPECTSNAMESPACE, "Location", AspectCode.LOCATION);
    public final static Aspect CONCEPT = new Aspect(ASPECTSNAMESPACE, "Concept", AspectCode.CONCEPT);
    public static final Aspect ENTITYIDENTIFIER = new Aspect(ASPECTSNAMESPACE, "EntityIdentifier",
            AspectCode.ENTITYIDENTIFIER);
    public static final Aspect PERIOD = new Aspect(ASPECTSNAMESPACE, "Period", AspectCode.PERIOD);
    public static final Aspect UNIT = new Aspect(ASPECTSNAMESPACE, "Unit", AspectCode.UNIT);
    public static final Aspect COMPLETESEGMENT = new Aspect(ASPECTSNAMESPACE, "CompleteSegment",
            AspectCode.COMPLETESEGMENT);
    public static final Aspect COMPLETESCENARIO = new Aspect(ASPECTSNAMESPACE, "CompleteScenario",
            AspectCode.COMPLETESCENARIO);
    public static final Aspect NONXDTSEGMENT = new Aspect(ASPECTSNAMESPACE, "NonXDTSegment", AspectCode.NONXDTSEGMENT);
    public static final Aspect NONXDTSCENARIO = new Aspect(ASPECTSNAMESPACE, "NonXDTScenario",
            AspectCode.NONXDTSCENARIO);
    public static final Aspect DIMENSION = new Aspect(ASPECTSNAMESPACE, "Dimension", AspectCode.DIMENSION);

    // TODO included for completeness
    public static final Aspect VALUE = new Aspect(ASPECTSNAMESPACE, "Value", AspectCode.VALUE);
    public static final Aspect CONTEXT = new Aspect(ASPECTSNAMESPACE, "Context", AspectCode.CONTEXT);

    /**
     * Both groups hold LOCATION, CONCEPT, ENTITYIDENTIFIER, PERIOD, UNIT and VALUE. The
     * dimensional one adds the non-XDT segment and scenario and DIMENSION, and the other adds the
     * complete segment and scenario. These sets are public and mutable, so changing them changes
     * what separateAspects returns.
     */
    public final static Set<Aspect> ALLDIMENSIONALASPECTS = new HashSet<Aspect>();
    public final static Set<Aspect> ALLNONDIMENSIONALASPECTS = new HashSet<Aspect>();
    public final static Set<Aspect> ANY = new HashSet<Aspect>();

    // TODO missing in this list is the Context aspect.
    static {
        ALLDIMENSIONALASPECTS.add(LOCATION);
        ALLDIMENSIONALASPECTS.add(CONCEPT);
        ALLDIMENSIONALASPECTS.add(ENTITYIDENTIFIER);
        ALLDIMENSIONALASPECTS.add(PERIOD);
        ALLDIMENSIONALASPECTS.add(UNIT);
        ALLDIMENSIONALASPECTS.add(NONXDTSEGMENT);
        ALLDIMENSIONALASPECTS.add(NONXDTSCENARIO);
        ALLDIMENSIONALASPECTS.add(DIMENSION);
        ALLDIMENSIONALASPECTS.add(VALUE);

        ALLNONDIMENSIONALASPECTS.add(LOCATION);
        ALLNONDIMENSIONALASPECTS.add(CONCEPT);
        ALLNONDIMENSIONALASPECTS.add(ENTITYIDENTIFIER);
        ALLNONDIMENSIONALASPECTS.add(PERIOD);
        ALLNONDIMENSIONALASPECTS.add(UNIT);
        ALLNONDIMENSIONALASPECTS.add(COMPLETESEGMENT);
        ALLNONDIMENSIONALASPECTS.add(COMPLETESCENARIO);
        ALLNONDIMENSIONALASPECTS.add(VALUE);

        ANY.addAll(ALLDIMENSIONALASPECTS);
        ANY.addAll(ALLNONDIMENSIONALASPECTS);
    }

    /**
     * The private constructor and the abstract class together mean the class is used only through
     * its static members.
     */
    private Aspects() {
    }

    /**
     * Util method to get all aspects in a single string.
     * 
     * @param aspects
     * @param filter
     * @return
     */
    public static String getAspectsText(Set<Aspect> aspects, XBRLFormulaFilter filter) {

        StringBuilder aspectsText = new StringBuilder();
        boolean objectAspect = false;
        // Output follows the iteration order of the given set, with labels joined by commas.
        // objectAspect starts true for each aspect and is cleared by whichever predefined aspect
        // matches, so only unmatched aspects reach the QName fallback at the end.
        for (Aspect aspect : aspects) {

            objectAspect = true;

            if (aspect.equals(LOCATION)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Location");
                objectAspect = false;
            }
            if (aspect.equals(CONCEPT)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Concept");
                objectAspect = false;
            }
            if (aspect.equals(ENTITYIDENTIFIER)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Entity Identifier");
                objectAspect = false;
            }
            if (aspect.equals(PERIOD)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Period");
                objectAspect = false;
            }
            if (aspect.equals(UNIT)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Unit");
                objectAspect = false;
            }
            if (aspect.equals(COMPLETESEGMENT)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Segment");
                objectAspect = false;
            }
            if (aspect.equals(COMPLETESCENARIO)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Scenario");
                objectAspect = false;
            }
            if (aspect.equals(NONXDTSEGMENT)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Non XDT Segment");
                objectAspect = false;
            }
            if (aspect.equals(NONXDTSCENARIO)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Non XDT Scenario");
                objectAspect = false;
            }
            if (aspect.equals(DIMENSION)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Dimension");

                // For a cover filter, the filter's own text is appended right after "Dimension"
                // with no separator, so it reads as part of that label.
                if (filter instanceof XBRLAspectCoverFilter) {
                    XBRLAspectCoverFilter xbrlf = (XBRLAspectCoverFilter) filter;
                    aspectsText.append(xbrlf.getAspectsText());
                }
                objectAspect = false;
            }
            if (aspect.equals(VALUE)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Value");
                objectAspect = false;
            }
            if (aspect.equals(CONTEXT)) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append("Context");
                objectAspect = false;
            }
            // Aspects not matched above, such as dimension aspects built from a QName or the NULL
            // aspect, are printed through XMLTools.qnameToString2.
            if (objectAspect) {
                if (aspectsText.length() > 0)
                    aspectsText.append(",");
                aspectsText.append(XMLTools.qnameToString2(aspect));
            }
        }

        // XBRLGeneralFilter has empty aspect set by definition. Show a placeholder text
        // instead of an empty string
        if (aspectsText.length() == 0 && filter instanceof XBRLGeneralFilter) {
            aspectsText.append("*GeneralFilter has no aspects*");
        }
        return aspectsText.toString();
    }

    /**
     * Util method to create a set containing a single aspect.
     * 
     * @param aspect
     * @return
     */
    public static Set<Aspect> make(Aspect aspect) {

        // A new HashSet is returned on each call, so callers can add to it without affecting one
        // another.
        Set<Aspect> set = new HashSet<Aspect>();
        set.add(aspect);

        return set;
    }

    /**
     * Create a number in which each bit represents one aspect.
     * 
     * @param aspects
     * @return
     */
    public static int combineAspects(Set<Aspect> aspects) {
        // Starts from NONE (0), so an empty set yields 0. Every aspect built from a QName carries
        // DIMENSION, so two different dimension aspects both set only bit 32 and cannot be told
        // apart in the result.
        int combinedAspects = AspectCode.NONE.getCode();
        for (Aspect aspect : aspects) {
            combinedAspects |= aspect.getCode().getCode();
        }
        return combinedAspects;

    }

    /**
     * Separate all aspects from a single bitmap.
     * 
     * @return
     */
    public static Set<Aspect> separateAspects(int combinedAspects) {

        Set<Aspect> set = new HashSet<Aspect>();
        // Keeps each member of ANY whose whole code is present in the bitmap. For example, 17
        // yields CONCEPT and PERIOD; 2048 yields an empty set because CONTEXT is not in ANY; and
        // bit 32 yields the generic DIMENSION aspect rather than any specific dimension QName.
        for (Aspect aspect : Aspects.ANY) {
            if ((combinedAspects & aspect.getCode().getCode()) == aspect.getCode().getCode()) {
                set.add(aspect);
            }
        }
        return set;

    }

    /*
     * Get a user friendly aspect name.
     */
    public static String getAspectName(Aspect aspect) {
        String result = null;
        // Only the local part is compared and the namespace is ignored, so any aspect whose local
        // part is "Period" gets "period". DIMENSION, VALUE, NULL and all other names map to
        // "undefined".
        String localName = aspect.getLocalPart();
        if (localName.equals(Aspects.CONCEPT.getLocalPart()))
            result = "concept";
        else if (localName.equals(Aspects.ENTITYIDENTIFIER.getLocalPart()))
            result = "entity-identifier";
        else if (localName.equals(Aspects.LOCATION.getLocalPart()))
            result = "location";
        else if (localName.equals(Aspects.PERIOD.getLocalPart()))
            result = "period";
        else if (localName.equals(Aspects.UNIT.getLocalPart()))
            result = "unit";
        else if (localName.equals(Aspects.COMPLETESEGMENT.getLocalPart()))
            result = "complete-segment";
        else if (localName.equals(Aspects.COMPLETESCENARIO.getLocalPart()))
            result = "complete-scenario";
        else if (localName.equals(Aspects.NONXDTSEGMENT.getLocalPart()))
            result = "non-XDT-segment";
        else if (localName.equals(Aspects.NONXDTSCENARIO.getLocalPart()))
            result = "non-XDT-scenario";
        else if (localName.equals(Aspects.CONTEXT.getLocalPart()))
            result = "context";
        else
            result = "undefined";
        return result;
    }
}
