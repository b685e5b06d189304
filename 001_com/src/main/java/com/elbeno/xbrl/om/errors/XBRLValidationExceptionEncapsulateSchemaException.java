/*
 * Reports schema problems under code 529, with a sub-code that selects the message template and is
 * kept for callers to read. Both constructors format the selected template with the caller's
 * arguments; one also passes on a causing throwable.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionEncapsulateSchemaException extends XBRLValidationException {

	
	/**
	 * Each constant is an index into messages, so constant values must match array positions.
	 */
	public static final int INVALID_VALUE_OF_CYCLES_ALLOWED = 0;
	public static final int INVALID_VALUE_OF_BALANCE = 1;
	public static final int INVALID_VALUE_OF_USE = 2;
	public static final int UNABLE_TO_OBTAIN_RESOURCE_TYPE = 3;
	public static final int UNABLE_TO_OBTAIN_ELEMENT_DECLARATION = 4;
	public static final int ENCAPSULATED_SCHEMA_EXCEPTION = 5;
	public static final int INVALID_VALUE_OF_BLOCK = 6;
	public static final int INVALID_VALUE_OF_FINAL = 7;
	public static final int UNSUPORTED_PARTICLE_TYPE = 8;
	public static final int UNSUPORTED_ATTRIBUTE_TYPE = 9;
	public static final int ENCAPSULATED_SCHEMA_EXCEPTION_WITH_LOCALIZATION = 10;
	public static final int ENCAPSULATED_SCHEMA_EXCEPTION_WITH_LINE_ONLY = 11;

	/**
	 * Templates are looked up once, when the class loads, in sub-code order 0 through 11.
	 */
	private static final String messages [] = {
		Messages.getString("SchemaException.0"), //$NON-NLS-1$
		Messages.getString("SchemaException.1"), //$NON-NLS-1$
		Messages.getString("SchemaException.2"), //$NON-NLS-1$
		Messages.getString("SchemaException.3"), //$NON-NLS-1$
		Messages.getString("SchemaException.4"), //$NON-NLS-1$
		Messages.getString("SchemaException.5"), //$NON-NLS-1$
		Messages.getString("SchemaException.6"), //$NON-NLS-1$
		Messages.getString("SchemaException.7"), //$NON-NLS-1$
		Messages.getString("SchemaException.8"), //$NON-NLS-1$
		Messages.getString("SchemaException.9"), //$NON-NLS-1$
		Messages.getString("SchemaException.10"), //$NON-NLS-1$
		Messages.getString("SchemaException.11") //$NON-NLS-1$
	};
	
	/**
	 * Holds the sub-code that selected the template, for later reading through getSubcode.
	 */
	private int subCode = 0;
	
	public XBRLValidationExceptionEncapsulateSchemaException			(int subCode, Throwable exc, Object... args)
	{
		// A sub-code outside 0 to 11 throws ArrayIndexOutOfBoundsException before the base
		// constructor runs; args must fit the chosen template.
		super (529, String.format (messages [subCode], args), exc);
		this.subCode = subCode;
	}
	
	public XBRLValidationExceptionEncapsulateSchemaException 			(int subCode, Object... args)
	{
		// Same lookup and formatting as the constructor above, but with no cause attached.
		super (529, String.format (messages [subCode], args));
		this.subCode = subCode;
	}
	
	public int getSubcode ()
	{
		return subCode;
	}
	
	private static final long serialVersionUID = -4163731229204268521L;
}
