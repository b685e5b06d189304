package com.elbeno.xbrl.dts;

/**
 * A suggestion for modal (instant/duration) filtering in components.
 */
public interface HandleInstantMode {

     /**
      * The mode uses the same values as HandleDateStep.InstantMode, so both interfaces share one
      * set of modes.
      */
     HandleDateStep.InstantMode getInstantMode();
}
