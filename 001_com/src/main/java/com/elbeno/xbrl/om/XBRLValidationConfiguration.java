package com.elbeno.xbrl.om;

public interface XBRLValidationConfiguration
{
   /**
    * Bit flags combined with |. For example, VALIDATE_CYCLES | VALIDATE_DOCUMENT gives 17.
    */
   public static final int VALIDATE_CYCLES = 1;
   public static final int VALIDATE_ESSENCE_ALIAS = 2;
   public static final int VALIDATE_REQUIRES_ELEMENT = 4;
   public static final int VALIDATE_SUMMATION_ITEM = 8;
   public static final int VALIDATE_DOCUMENT = 16;
   public static final int VALIDATE_REPORT_ITEMS_AND_TUPLES = 32;
   public static final int VALIDATE_TABLE_RELATIONSHIPS = 64;

   public static final int VALIDATE_ALL_TABLES = 128; 
   /** The document step (validate of the document itself); the same bit as VALIDATE_DOCUMENT */
   public static final int VALIDATE_TAXONOMY = VALIDATE_DOCUMENT;
   /** The facts of an instance; the same bit as VALIDATE_REPORT_ITEMS_AND_TUPLES */
   public static final int VALIDATE_CONTENT = VALIDATE_REPORT_ITEMS_AND_TUPLES;
   
   public int setWhatToValidate(int whatToValidate);
   public int getWhatToValidate();
   
}
