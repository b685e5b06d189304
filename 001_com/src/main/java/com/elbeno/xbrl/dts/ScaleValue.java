package com.elbeno.xbrl.dts;

/**
 * Scale to show the concept values
 */
public enum ScaleValue {
	/** Units of measure (no scale) */
	UnitsOfMeasure( 1 ),
	/** Thousands of measure */
	ThousandsOfMeasure( 1000 ),
	/** Millions of measure */
	MillionsOfMeasure( 1000000 );
	
	/**
	 * Multiplier for the scale, e.g. 1000 for ThousandsOfMeasure.
	 */
	private final int value;
	
	/**
	 * Returns the numeric value of the scale 
	 * @return
	 */
	public int getValue(){
		return value;
	}

	private ScaleValue( int v ){
		value = v;
	}
	
	/**
	 * Returns localized string for this value.
	 */
	@Override
	public String toString() {
		switch ( this ){
			case UnitsOfMeasure:
				return Messages.getString("ScaleValue.UnitsOfMeasure");
			case ThousandsOfMeasure:
				return Messages.getString("ScaleValue.ThousandsOfMeasure");
			case MillionsOfMeasure:
				return Messages.getString("ScaleValue.MillionsOfMeasure");
			default:
		}
	
		// Reached only for a constant that has no case above.
		return "Unknown option value";
	}
	
	/**
	 * Returns the value corresponding to a given unlocalized string.
	 * @param str
	 * @return
	 */
	public static ScaleValue fromUnlocalizedString( String str ){
		// Only "1", "1000" and "1000000" are recognised. Any other number, non-numeric text or
		// null gives UnitsOfMeasure.
		try{
			int val = Integer.valueOf( str );
			switch ( val ){
				case 1: return UnitsOfMeasure;
				case 1000: return ThousandsOfMeasure;
				case 1000000: return MillionsOfMeasure;
			}
		}catch ( NumberFormatException e ) {}
		return UnitsOfMeasure;
	}
	
	/**
	 * Returns unlocalized string for this value
	 */
	public String toUnlocalizedString() {
		// Inverse of fromUnlocalizedString, e.g. MillionsOfMeasure gives "1000000".
		return String.valueOf( getValue() );
	}	
}
