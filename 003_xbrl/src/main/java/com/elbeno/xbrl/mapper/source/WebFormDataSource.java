package com.elbeno.xbrl.mapper.source;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Datasource for Web forms. The parameters of the HTML fields are used for each
 * field listed in the the geniric map section
 * <p>
 * 
 * Please refer to the {@link XBRLDataSource} for more details about this class
 * methods. The {@link XBRLDataSource#startOfFact(String, QName)} input
 * parameters is always the field name. The no parameter to be passed to
 * instanciate this datasource. The only parameter is a HttpServletRequest in an
 * array of Object
 * 
 */
public class WebFormDataSource implements XBRLDataSource {

	// The HTTPServletRequest is only put in a variable one time in the
	// startOfDocument method. It is set to null at the end of a treatment.
	private HttpServletRequest request = null;

	@Override
	public void init() throws MapConfigurationFileException {
		// Nothing to do in this case

	}

	@Override
	public void setConfigFile(URI configFile) {
		// empty block
	}

	@Override
	public void startOfDocument(XBRLInstance currentXBRLInstance, Object[] input, DTSLoadingBarInterface progressBar) throws MapException {

		// Only HttpServletRequest elements are kept and every other element is ignored. An input
		// without a request leaves the field null, so every field then reports zero values.
		for (Object inputElt : input) {
			if (inputElt instanceof HttpServletRequest) {
				// A non-null field here means either a second request in the same array or an
				// earlier document whose endOfDocument was not called. Both cases throw instead of
				// replacing the request.
				if (request != null) {
					throw new MapException("Input parameters contains more than one HeepServletRequest");
				}
				request = (HttpServletRequest) inputElt;
			}
		}

	}

	@Override
	public void endOfDocument(XBRLInstance currentXBRLInstance) {
		// Release the request so the object can be reused for another
		// conversion
		request = null;
	}

	@Override
	public void startOfFact(String mapIdentifier, QName tupleName) {
		// Nothing to do
	}

	@Override
	public void endOfFact(String mapIdentifier, QName tupleName) {
		// Nothing to do
	}

	@Override
	public int getNumberOfValues(String mapIdentifier, MapperFact section) {
		// With no request from startOfDocument, every field counts as having no values instead of
		// failing.
		if (request == null) {
			return 0;
		}

		String[] values = request.getParameterValues(mapIdentifier);
		if (values == null) {
			return 0;
		}

		// Start with the full size
		int count = values.length;
		// Ignore blank values
		for (String value : values) {
			// This must use the same blank test as getValue, which indexes only non-blank entries.
			// For example, {"12", " ", "", "7"} counts 2, so the valid positions are 0 and 1.
			if (value.trim().isEmpty()) {
				count--;
			}
		}

		return count;
	}

	@Override
	public boolean isNil(String mapIdentifier, int positionOfValue, XMLElementDefinition concept) {
		// Form values are never nil; empty fields are dropped by the blank filter instead.
		return false;
	}

	@Override
	public XBRLNumber.ExactitudeMode getFormat(String mapIdentifier, int positionOfValue, XBRLContext context, XBRLUnit unit) {
		// Only format is infinite
		return XBRLNumber.ExactitudeMode.DECIMALS;
	}
	
	@Override
	public String getFormatValue(String mapIdentifier, int positionOfValue, XBRLContext context, XBRLUnit unit) {
		// Only format is infinite
		return "INF";
	}

	/**
	 * Units and contexts come only from the mapper file, because a form field carries a single
	 * string per value.
	 */
	@Override
	public XBRLUnit getUnit(String mapIdentifier, int positionOfValue, XBRLContext context, XBRLUnit unit) {
		// Always the value from the source without modification
		return unit;
	}

	@Override
	public XBRLContext getContext(String mapIdentifier, int positionOfValue, XBRLContext context) {
		// Always the value from the source without modification
		return context;
	}

	@Override
	public AtomicValue getValue(String mapIdentifier, int positionOfValue, XBRLContext parent, SimpleType destinationType) throws MapException {
		// Always as a string
		String[] values = request.getParameterValues(mapIdentifier);
		// A field absent from the form throws here. getNumberOfValues reports 0 for it, so callers
		// staying below that count never reach this.
		if (values == null) {
			throw new MapException("No values to retrieve for mapIdentifier=" + mapIdentifier + " index=" + positionOfValue + " value is null.");
		}

		// The position counts non-blank values only. With {"", "12", " ", "7"}, position 1 passes
		// "12" (index 0), then "7" (index -1), and returns "7" untrimmed.
		int index = positionOfValue;
		// Ignore blank values
		for (String value : values) {
			if (!value.trim().isEmpty()) {
				index--;
			}

			if (index < 0) {
				return new StringValue(value);
			}
		}

		// This is reached when the position is at or past the non-blank count, and index then
		// holds the excess. Position 3 with 2 non-blank values reports index=1.
		throw new MapException("No value to retrieve for mapIdentifier=" + mapIdentifier + " index=" + index);
	}

	@Override
	public Object getFootnote(String mapIdentifier, int positionOfValue, XBRLFact currentFact) {
		// Do nothing
		return null;
	}

	@Override
	public String getFootnoteLang(String mapIdentifier, int positionOfValue, XBRLFact currentFact, Object footnote) {
		return null;
	}

	@Override
	public Object getSampleData(Object input) throws MapException {
		// No sample data can be produced from the input
		throw new MapException("Cannot transform input into an HttpServletRequest.");
	}

	@Override
	public void createConfigFileContent() {
		// Do nothing
	}

	@Override
	public URI getConfigFile() {
		// No configfile
		return null;
	}

	@Override
	public boolean isConfigfileRequired() {
		// No configfile
		return false;
	}

	@Override
	public boolean isInputFileRequired() {
		return false;
	}

	@Override
    public void save(MapperFileSaveInterface tmSave) {
		// do nothing
	}

	@Override
	public boolean isTupleSourceRequired() {
		// Not needed
		return false;
	}

	@Override
	public String getSourceReference(String mapIdentifier, int positionOfValue, XBRLContext context, SimpleType destinationType) {
		return "Web form with a field with name " + mapIdentifier;
	}

	@Override
	public void setContainer(DTSContainer container) {
		// Nothing to do in this class
		
	}

	@Override
	public boolean verifyRule(MapperSection section) {
		return true;
	}

	@Override
	public Object[] getMapIdentifierReferences(String mapIdentifier) {
		return null;
	}

}
