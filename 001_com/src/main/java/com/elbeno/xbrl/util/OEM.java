/*
 * Works out which licensed reseller configuration is active and answers its interface and
 * processing settings from one static Properties table. The static block reads the licensed OEM
 * name, maps it to a three-letter key and fills the table with entries named "KEY.setting". Each
 * getter builds that compound key through getOemKey and falls back to a default when the entry is
 * missing. Boolean switches are read through RSAccess, text through getProperty, and object values
 * such as units and formatters through get with a type check. The table is filled once at class
 * load, and no method here writes to it afterwards.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.Platform;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.text.ParseException;
import java.util.Properties;

import javax.swing.JFormattedTextField;
import javax.xml.namespace.QName;

public final class OEM  {

	/**
	 * Holds two kinds of entries: licensed display name to short key, and "KEY.setting" to that
	 * key's value. Most values are Strings, but some are QName or formatter objects.
	 * Properties.getProperty returns null for those, so they are read with get instead.
	 */
	private static final Properties props=new Properties();

	/**
	 * Used by getStaticCatalogURL for any key with no catalog entry, which here means RS and ICT.
	 */
	private static final String defaultRemoteCatalogURL="http://www.xbrl-vendor.example/catalog/";
	public static final String RSRemoteCatalogURL="RemoteCatalogURL";
 
	// notifications 
	public static final String defaultNotificationsURL="http://www.xbrl-vendor.example/notifications/";
	public static final String RSRemoteNotificationsURL="RemoteNotificationsURL";
	
	public static final String RSDefaultShemeURI="DefaultShemeURI";
	
	public static final String RSSchemeVisible="SchemeVisible";
	public static final String RSCompanyNameLabel="CompanyNameLabel";
	public static final String RSCompanyNameTooltip="CompanyNameTooltip";
	public static final String RSCompanyNameEdit="CompanyNameEdit";
	
	public static final String RSIdentifierFormatter="IdentifierFormatter";
	
	/**
	 * The table stores the constant's value, which differs from the constant's name. Lookups go by
	 * the value.
	 */
	public static final String RSMessageBeforeSaveCleanMessage="RSNoMessageBeforeSaveCleanMessage";
	public static final String RSShowInstanceFileNameAfterSave="RSShowInstanceFileNameAfterSave";
	
	public static final String RSPrintMenu="PrintMenu";
	public static final String RSSaveAs="SaveAs";

	public static final String RSFixedUnit="RSFixedUnit";

	public static final String RS="RS";
	public static final String URIFromCatalog="URIFromCatalog";
	public static final String URIFromInternet="URIFromInternet";
	public static final String URIFromDB="URIFromDB";
	public static final String ChangeProcessorsOptions="ChangeProcessorsOptions";

	public static final String RSIsAutomaticValidatiomMode="IsAutomaticValidatiomMode";
	public static final String RSChangeValidationMode="ChangeValidationMode";

	public static final String RSShowOldViewMode="RSShowOldViewMode";
	public static final String RSShowDimensionalTableCombo="RSShowDimensionalTableCombo";

	public static final String RSCustomRequestCompanies="RSCustomRequestCompanies";
	public static final String RSCustomLogo="RSCustomLogo";

	public static final String ChangeGUIOptions="ChangeGUIOptions";
	public static final String ChangeUnitsOptions="ChangeUnitsOptions";
	
	public static final String RSEndOfYearMenuItem="RSEndOfYearMenuItem";
	
	public static final String RSTaxonomyDoubleClickOpenFileContent="TaxonomyDoubleClickOpenFileContent";
	
	/**
	 * Holds the licensed display name, not the short key, and getOemKey turns it into the key. The
	 * static block overwrites the initial value before any method can run.
	 */
	private static String oem="RS";
	/**
	 * Marks a failed license check. It is never a table key, so the fallback below turns it into
	 * "RS".
	 */
	private static String Unknown="Unknown";
	static {
		try {
			// A LicenseVerificationException leaves oem as Unknown instead of aborting class
			// loading.
			oem=Platform.getVerifier().getFeature("OEM");
		} catch (LicenseVerificationException e) {
			oem=Unknown;
		}
		
		/// aca comienza todo lo que es especifico por OEM prototipo
		props.put("Superintendencia de Sociedades Colombia"				, "SSC");
		props.put("Superintendencia de Sociedades Colombia PRUEBAS"		, "SSP");
		props.put("Superintendencia del Mercado de Valores Perú PRUEBAS", "MVP");
		props.put("BCU Dynatech"    		   		                    , "DYN");
		props.put("Superintendencia de Servicios Públicos Domiciliarios", "SPD"); 
		props.put("iCAST"    		   		                            , "ICT"); 
	
		// an unknown licensed OEM falls back to the default one
		if (oem==null || props.get(oem)==null) {
			oem="RS";	
		}

		// RS and ICT get no catalog entry here and so use defaultRemoteCatalogURL.
		props.put("SSC."+RSRemoteCatalogURL			, "http://superwas.supersociedades.gov.co/sirfin/catalogoXBRL/");
		props.put("SSP."+RSRemoteCatalogURL			, "http://superwas.supersociedades.gov.co/sirfin_test/catalogoXBRL/");
		props.put("MVP."+RSRemoteCatalogURL			, "http://www.xbrl-vendor.example/catalog/SMVPeru/");
		props.put("DYN."+RSRemoteCatalogURL			, "http://www.uy-partner.example/catalogoXBRL/");
		props.put("SPD."+RSRemoteCatalogURL			, "http://www.sui.gov.co/XBRL/Catalogo/");

		
		props.put("SSC."+RSRemoteNotificationsURL	, defaultNotificationsURL+"SSC/");
		props.put("SSP."+RSRemoteNotificationsURL	, defaultNotificationsURL+"SSP/");
		props.put("MVP."+RSRemoteNotificationsURL	, defaultNotificationsURL+"MVP/");
		props.put("DYN."+RSRemoteNotificationsURL	, defaultNotificationsURL+"DYN/");
		props.put("SPD."+RSRemoteNotificationsURL	, defaultNotificationsURL+"SPD/"); 
		
		
		props.put("SSC."+RSDefaultShemeURI     , "http://www.dian.gov.co/nit");
		props.put("SSP."+RSDefaultShemeURI     , "http://www.dian.gov.co/nit");
		props.put("MVP."+RSDefaultShemeURI     , "http://www.smv.gob.pe/RPJ");
		props.put("DYN."+RSDefaultShemeURI     , "http://portal.bcu.gub.uy/schema");
		props.put("SPD."+RSDefaultShemeURI     , "http://www.sui.gov.co/rups");
		
		// These flags are read through RSAccess. A stored "false" switches the feature off for
		// that key, while a key with no entry, such as RS or ICT, reads as true.
		props.put("SSC."+RSSchemeVisible       , "false");
		props.put("SSP."+RSSchemeVisible       , "false");
		props.put("MVP."+RSSchemeVisible       , "false");
		props.put("DYN."+RSSchemeVisible       , "false");
		props.put("SPD."+RSSchemeVisible       , "false");
		
		props.put("SSC."+URIFromCatalog        , "false");
		props.put("SSP."+URIFromCatalog        , "false");
		props.put("MVP."+URIFromCatalog        , "false");
		props.put("DYN."+URIFromCatalog        , "false");
		props.put("SPD."+URIFromCatalog        , "false");
		
		props.put("SSC."+URIFromInternet       , "false");
		props.put("SSP."+URIFromInternet       , "false");
		props.put("MVP."+URIFromInternet       , "false");
		props.put("DYN."+URIFromInternet       , "false");
		props.put("SPD."+URIFromInternet       , "false");
		
		props.put("SSC."+URIFromDB             , "false");
		props.put("SSP."+URIFromDB             , "false");
		props.put("MVP."+URIFromDB             , "false");
		props.put("DYN."+URIFromDB             , "false");
		props.put("SPD."+URIFromDB             , "false");
		
		props.put("SSC."+ChangeProcessorsOptions, "false");
		props.put("SSP."+ChangeProcessorsOptions, "false");
		props.put("MVP."+ChangeProcessorsOptions, "false");
		props.put("DYN."+ChangeProcessorsOptions, "false");
		props.put("SPD."+ChangeProcessorsOptions, "false");
		
		props.put("SSC."+RSChangeValidationMode, "false");
		props.put("SSP."+RSChangeValidationMode, "false");
		props.put("MVP."+RSChangeValidationMode, "false");
		// DYN is the only key that stores true for changing the validation mode.
		props.put("DYN."+RSChangeValidationMode, "true");
		props.put("SPD."+RSChangeValidationMode, "false");

		props.put("SSC."+RSIsAutomaticValidatiomMode, "false");
		props.put("SSP."+RSIsAutomaticValidatiomMode, "false");
		props.put("MVP."+RSIsAutomaticValidatiomMode, "true");
		props.put("DYN."+RSIsAutomaticValidatiomMode, "true");
		props.put("SPD."+RSIsAutomaticValidatiomMode, "false");
		
		
		props.put("SSC."+RSShowOldViewMode       , "false");
		props.put("SSP."+RSShowOldViewMode       , "false");
		props.put("MVP."+RSShowOldViewMode       , "false");
		props.put("DYN."+RSShowOldViewMode       , "false");
		props.put("SPD."+RSShowOldViewMode       , "false");
		
		props.put("SSC."+RSShowDimensionalTableCombo       , "false");
		props.put("SSP."+RSShowDimensionalTableCombo       , "false");
		props.put("MVP."+RSShowDimensionalTableCombo       , "false");
		props.put("DYN."+RSShowDimensionalTableCombo       , "false");
		props.put("SPD."+RSShowDimensionalTableCombo       , "false");
		
		props.put("SSC."+ChangeGUIOptions       , "false");
		props.put("SSP."+ChangeGUIOptions       , "false");
		props.put("MVP."+ChangeGUIOptions       , "false");
		props.put("DYN."+ChangeGUIOptions       , "false");
		props.put("SPD."+ChangeGUIOptions       , "false");
		
		props.put("SSC."+ChangeUnitsOptions     , "false");
		props.put("SSP."+ChangeUnitsOptions     , "false");
		props.put("MVP."+ChangeUnitsOptions     , "false");
		// DYN is the only key that stores true for changing unit options.
		props.put("DYN."+ChangeUnitsOptions     , "true");
		props.put("SPD."+ChangeUnitsOptions     , "false");
		
		props.put("SSC."+RSTaxonomyDoubleClickOpenFileContent       , "false");
		props.put("SSP."+RSTaxonomyDoubleClickOpenFileContent       , "false");
		props.put("MVP."+RSTaxonomyDoubleClickOpenFileContent       , "false");
		props.put("DYN."+RSTaxonomyDoubleClickOpenFileContent       , "false");
		props.put("SPD."+RSTaxonomyDoubleClickOpenFileContent       , "false");
		
		
		
		props.put("SSC."+RSPrintMenu           , "false");
		props.put("SSP."+RSPrintMenu           , "false");
		props.put("MVP."+RSPrintMenu           , "false");
		props.put("DYN."+RSPrintMenu           , "false");
		props.put("SPD."+RSPrintMenu           , "false");
		
		props.put("SSC."+RSSaveAs              , "false");
		props.put("SSP."+RSSaveAs              , "false");
		props.put("MVP."+RSSaveAs              , "false");
		props.put("DYN."+RSSaveAs              , "false");
		// Of the keys given an entry, only SPD stores true for Save As.
		props.put("SPD."+RSSaveAs              , "true");
	
		// Read by the three company-name getters, which return the caller's default for RS and
		// ICT.
		props.put("SSC."+RSCompanyNameLabel    , "NIT:");
		props.put("SSP."+RSCompanyNameLabel    , "NIT:");
		props.put("MVP."+RSCompanyNameLabel    , "RPJ:");
		props.put("DYN."+RSCompanyNameLabel    , "RUT:");
		props.put("SPD."+RSCompanyNameLabel    , "ID:");
			
		props.put("SSC."+RSCompanyNameTooltip  , "Ingrese en este campo el NIT de la sociedad asignado por la DIAN sin guiones ni puntos ni dígito de verificación");
		props.put("SSP."+RSCompanyNameTooltip  , "Ingrese en este campo el NIT de la sociedad asignado por la DIAN sin guiones ni puntos ni dígito de verificación");
		props.put("MVP."+RSCompanyNameTooltip  , "Ingrese en este campo el código RPJ asignado por la SMV");
		props.put("DYN."+RSCompanyNameTooltip  , "Ingrese en este campo el RUT de la sociedad sin guiones ni puntos ni dígito de verificación");
		props.put("SPD."+RSCompanyNameTooltip  , "Ingrese en este campo el número de identificación que le ha asignado el Registro Único de Prestadores de Servicios Públicos (ID).");
			
		props.put("SSC."+RSCompanyNameEdit     , "Editar el NIT de la empresa...");
		props.put("SSP."+RSCompanyNameEdit     , "Editar el NIT de la empresa...");
		props.put("MVP."+RSCompanyNameEdit     , "Editar el RPJ de la empresa...");
		props.put("DYN."+RSCompanyNameEdit     , "Editar el RUT de la empresa...");
		props.put("SPD."+RSCompanyNameEdit     , "Editar el ID de la empresa...");
			
		props.put("SSC."+RSMessageBeforeSaveCleanMessage     , "El informe se ha validado sin problemas y está en condiciones\n"
		                                                                                 +"para enviarse a la Superintendencia de Sociedades.");
		props.put("SSP."+RSMessageBeforeSaveCleanMessage     , "El informe se ha validado sin problemas y está en condiciones\n"
                +"para enviarse a la Superintendencia de Sociedades.");
		props.put("MVP."+RSMessageBeforeSaveCleanMessage     , "El informe se ha validado sin problemas y está en condiciones\n"
                +"para enviarse a la Superintendencia del Mercado de Valores.");
		props.put("DYN."+RSMessageBeforeSaveCleanMessage     , "El informe se ha validado sin problemas y está en condiciones\n"
                +"para enviarse al BCU.");
		// RS stores the text "false", and getMessageBeforeSaveCleanMessage returns it unchanged.
		// ICT has no entry and gets null.
		props.put("RS."+RSMessageBeforeSaveCleanMessage     , "false");
		
		props.put("SPD."+RSMessageBeforeSaveCleanMessage     , "El informe se ha validado sin problemas y está en condiciones\n"
                +"para ser cargado a través del SUI.");

	
		// Read through RSAccess, so RS reads as false and ICT, which has no entry, reads as true.
		props.put("RS."+RSShowInstanceFileNameAfterSave    , "false");
		props.put("SSC."+RSShowInstanceFileNameAfterSave     , "true");
		props.put("SSP."+RSShowInstanceFileNameAfterSave     , "true");
		props.put("MVP."+RSShowInstanceFileNameAfterSave     , "true");
		props.put("DYN."+RSShowInstanceFileNameAfterSave     , "true");
		props.put("SPD."+RSShowInstanceFileNameAfterSave     , "true");
		
		props.put("RS."+RSFixedUnit     , "false");
		// Stored as QName objects, so getOemDefinedUnit reads them with get. The string "false"
		// stored for RS and the missing ICT entry both give null there.
		props.put("SSC."+RSFixedUnit     , new QName("http://www.xbrl.org/2003/iso4217", "COP", "iso4217"));
		props.put("SSP."+RSFixedUnit     , new QName("http://www.xbrl.org/2003/iso4217", "COP", "iso4217"));
		props.put("MVP."+RSFixedUnit     , new QName("http://www.xbrl.org/2003/iso4217", "PEN", "iso4217"));
		props.put("DYN."+RSFixedUnit     , new QName("http://www.xbrl.org/2003/iso4217", "UYU", "iso4217"));
		props.put("SPD."+RSFixedUnit     , new QName("http://www.xbrl.org/2003/iso4217", "COP", "iso4217"));

		// Fully qualified class names returned by getDlgRequestCompaniesClass. DYN, SPD and ICT
		// fall back to that method's default name.
		props.put("RS."+RSCustomRequestCompanies     , "com.rs.xbrl.common.gui.DlgRequestCompanies");
		props.put("SSC."+RSCustomRequestCompanies     , "com.rs.xbrl.common.gui.DlgRequestCompanies2");
		props.put("SSP."+RSCustomRequestCompanies     , "com.rs.xbrl.common.gui.DlgRequestCompanies2");
		props.put("MVP."+RSCustomRequestCompanies     , "com.rs.xbrl.common.gui.DlgRequestCompaniesSMV");
		
		// Logo names used as folder prefixes by getOEMLogoURL. DYN and RS have no entry and fall
		// back to "foo" there.
		props.put("SSC."+RSCustomLogo     , "Superintendencia de Sociedades Colombia 2015");
		props.put("SSP."+RSCustomLogo     , "Superintendencia de Sociedades Colombia PRUEBAS 2015");
		props.put("MVP."+RSCustomLogo     , "Superintendencia del Mercado de Valores Peru PRUEBAS");
		props.put("SPD."+RSCustomLogo     , "Superintendencia de Servicios Publicos");
		props.put("ICT."+RSCustomLogo     , "iCAST"); 
		
		// The same menu text is stored for all five of these keys. RS and ICT have no entry, so
		// getOEMendOfYearMenuItem returns null for them.
		props.put("SSC."+RSEndOfYearMenuItem, "Fijar fecha de corte del año...");
		props.put("SSP."+RSEndOfYearMenuItem, "Fijar fecha de corte del año...");
		props.put("MVP."+RSEndOfYearMenuItem, "Fijar fecha de corte del año...");
		props.put("DYN."+RSEndOfYearMenuItem, "Fijar fecha de corte del año...");
		props.put("SPD."+RSEndOfYearMenuItem, "Fijar fecha de corte del año...");
		
		RegexFormatter formatter=null;
		try {
			// Matches the empty string, or up to ten digits with no leading zero. For example, "",
			// "7" and "1234567890" match, while "0" and "01" do not.
			formatter= new RegexFormatter("(^[1-9]?$|^[1-9][0-9]{0,9}$)");
		} catch (ParseException e) {
		}
	    // With invalid edits refused, a keystroke that would make the text stop matching is
	    // rejected. Committing on valid edits pushes each matching edit into the field's value
	    // straight away.
	    formatter.setAllowsInvalid(false);
	    formatter.setCommitsOnValidEdit(true);
	    // SSC and SSP share this one formatter instance.
	    props.put("SSC."+RSIdentifierFormatter     , formatter);
	    props.put("SSP."+RSIdentifierFormatter     , formatter);
	    
	    
	    
	    RegexFormatter formatter12=null;
		try {
			formatter12= new RegexFormatter("(^[0-9]{12,12}$)");
		} catch (ParseException e) {
		}
		formatter12.setAllowsInvalid(false);
		formatter12.setCommitsOnValidEdit(true);
		
		RegexFormatter formatter10=null;
		try {
			// Matches one to ten digits with leading zeros allowed, so "0001" matches but "" does
			// not.
			formatter10= new RegexFormatter("(^[0-9]{1,10}$)");
		} catch (ParseException e) {
		}
		formatter10.setAllowsInvalid(false);
		formatter10.setCommitsOnValidEdit(true);
	
		// Only SPD gets this formatter. Every other key has no identifier formatter, so
		// getIdentifierFormatter returns null for it.
		props.put("SPD."+RSIdentifierFormatter     , formatter10);
		
		
	}

	/**
	 * Returns the licensed display name, or "RS" after the fallback, not the short key.
	 */
	public final static String getOEM() {
		return oem;
	}

	/**
	 * Writes into the caller's object and returns that same object, leaving the static table
	 * untouched. Keys other than SSC, SSP, SPD, MVP and DYN leave it unchanged. When one of those
	 * five keys is active, properties must not be null.
	 */
	public final static Properties setPropertiesToOEMDefault (Properties properties) {
		
		if  (("SSC".equals(getOemKey(oem)))||
			 ("SSP".equals(getOemKey(oem)))|| 
			 ("SPD".equals(getOemKey(oem)))||
			 ("MVP".equals(getOemKey(oem)))) {
			properties.setProperty("http://www.reportingstandard.com/properties/compare-with-number-p-zero-is-inconsistency", "true");
			properties.setProperty("http://www.reportingstandard.com/properties/duplicate-is-inconsistency", "true");

			properties.setProperty("http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionSatisfied", "true");
		} 
		if  ("DYN".equals(getOemKey(oem))) {
			properties.setProperty("http://www.reportingstandard.com/Functions/useTargetroleInXfiFilterMemberNetworkSelection", "false");
		}
	    return properties;		
	}
	/**
	 * Turns a display name into its short key through the name entries. A null name, or a name
	 * with no String entry, gives "RS"; the Unknown marker, for example, maps to "RS".
	 */
	private final static String getOemKey(String oem) {
		if (oem==null) {
			return "RS";
		}
		return props.getProperty(oem,"RS");
	}
	
	public final static String getStaticCatalogURL() {
		// Builds the lookup key from the short key, so with key SSP it reads
		// "SSP.RemoteCatalogURL".
		return props.getProperty(getOemKey(oem)+"."+RSRemoteCatalogURL, defaultRemoteCatalogURL);
	}

	public final static String getStaticNotificationsURL() {
		return props.getProperty(getOemKey(oem)+"."+RSRemoteNotificationsURL, defaultNotificationsURL);
	}

	public final static URI getStaticDefaultScheme() {
		// RS and ICT fall back to the built-in scheme. URI.create throws IllegalArgumentException
		// if a stored value is not a valid URI.
		return URI.create(props.getProperty(getOemKey(oem)+"."+RSDefaultShemeURI, "http://www.xbrl.org/scheme/companyName"));
	}

	public final static boolean isSchemeVisible() {
		return RSAccess(RSSchemeVisible);
	}
	
	/**
	 * Returns true when the entry is missing or holds anything other than "true" or "false" in any
	 * letter case, so features stay on unless switched off by name. For example, DYN with
	 * ChangeUnitsOptions finds "true" and returns true, SSC finds "false" and returns false, and
	 * RS has no entry and returns true.
	 */
	public static boolean RSAccess(String field) {
		if (props == null)
			return true;

		String value = props.getProperty(getOemKey(oem) + "." + field, "true");
		if (!(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("true"))) {
			return true;
		}
		else {
			return Boolean.parseBoolean(value);
		}
	}
	
	/**
	 * def is returned when the active key has no label, as for RS and ICT.
	 */
	public static String getCompanyNameLabel(String def) {
		return props.getProperty(getOemKey(oem)+"."+RSCompanyNameLabel, def);
	}
	
	public static String getCompanyNameTooltip(String def) {
		return props.getProperty(getOemKey(oem)+"."+RSCompanyNameTooltip, def);
	}
	
	public static String getCompanyNameEditText(String def) {
		return props.getProperty(getOemKey(oem)+"."+RSCompanyNameEdit, def);
	}
	
	public static JFormattedTextField.AbstractFormatter getIdentifierFormatter() {
		// Uses get because getProperty would return null for a formatter object. Any value that is
		// not an AbstractFormatter, or a missing one, gives null.
		Object o=props.get(getOemKey(oem)+"."+RSIdentifierFormatter);
		if (o instanceof JFormattedTextField.AbstractFormatter) {
			return (JFormattedTextField.AbstractFormatter)o;
		}
		return null;
	}
	public static boolean isTaxonomyDoubleClickOpenFileContent() {
		return RSAccess(RSTaxonomyDoubleClickOpenFileContent);
	}
	
	public static String getMessageBeforeSaveCleanMessage() {
		// No default is given: a key with no entry gets null, and RS gets the text "false".
		return props.getProperty(getOemKey(oem)+"."+RSMessageBeforeSaveCleanMessage);
	}
	
	public static QName getOemDefinedUnit() {
		// A missing entry or a non-QName value, such as RS's string "false", gives null.
		Object u=props.get(getOemKey(oem)+"."+RSFixedUnit);
		if (u instanceof QName) {
			return (QName)u;
		}
		return null;
	}

	public static String getDlgRequestCompaniesClass() {
		return props.getProperty(getOemKey(oem)+"."+RSCustomRequestCompanies, "com.rs.xbrl.common.gui.DlgRequestCompanies");
	}
	
	public static String getOEMLogoURL(String fileName) {
		// Joins the parts with no separator, so any separator must come from fileName. For
		// example, logo name "X" with "/logo.png" gives "OEM/X/logo.png", and a key without a logo
		// gives "OEM/foo/logo.png".
		return "OEM/"+props.getProperty(getOemKey(oem)+"."+ RSCustomLogo,"foo")+fileName;
	}
	public static String getOEMendOfYearMenuItem() {
		String endOfYearMenuItem=props.getProperty(getOemKey(oem)+"."+RSEndOfYearMenuItem);
		// An empty stored string is treated the same as a missing entry, and both give null.
		if ((endOfYearMenuItem==null)|| (endOfYearMenuItem.length()<=0)) {
			return null;
		} else {
			return endOfYearMenuItem;
		}
	}

}
