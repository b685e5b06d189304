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

import javax.xml.namespace.QName;

import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * <p>
 * Retrieve data from an unkwnown datasource to be included in a XBRL instance
 * document. It could be a CSV file, an Excel file, a database, etc.
 * </p>
 * <p>
 * The datasource returns value according to the order of appearance in the
 * MAPPER FILE. The method startOFFact, for each MapperFact, allows to
 * "dissociate" the same value that appears more than once in this section.
 * </p>
 * <p>
 * Example, here. The client number is two times in the same source and we want
 * each of them to appear. But, they don't share the same origin.
 * <table border="1">
 * <tr>
 * <th>Mapper file element.</th>
 * <th>XBRL Element</th>
 * </tr>
 * <tr>
 * <tr>
 * <td><code>
 * &lt;field name="clID1" order="7" required="true">
 * &lt;source>Client Number&lt;/source>
 * &lt;/field></code></td>
 * <td><code>&lt;cln:ClientNumber1 contextRef="AsOf2018"></code></td>
 * </tr>
 * <tr>
 * <td><code>
 * &lt;field name="clID2" order="8" required="true">
 * &lt;source>Client Number&lt;/source>
 * &lt;/field></code></td>
 * <td><code>&lt;cln:ClientNumber2 contextRef="AsOf2018"></code></td>
 * </tr>
 * </table>
 * </p>
 *
 * <p>
 * <code>
 * <pre>
 * startOfFact(clID1)
 * 	getValue(clID1)
 * 	....additinal call to to other field name that use this value if any
 * endOfFact(clID1)
 * startOfFact(clID2)
 * 	getValue(clID2)
 * 	....additinal call to to other field name that use this value if any
 * endOfFact(clID2)
 * </pre>
 * </code> In that case, the value is retrieve two times from the source so that
 * each fact can be altered independently (context, value, footnote, unit) and
 * not affect to other value from the source.
 * 
 * </p>
 *
 *
 */
public interface XBRLDataSource {

	/**
	 * Method called at the begining of transforming a data file into XBRL
	 * document.
	 * 
	 * @param sampleFile      the source file (could be a binary input or an array
	 *                        or objects, depending on the implementation)
	 * @param progressBar a progress bar to update the use or null
	 * 
	 * @throws MapException on any IO errors
	 */
	public abstract void startOfDocument(XBRLInstance currentXBRLInstance, Object[] sampleFile, DTSLoadingBarInterface progressBar) throws MapException;

	/**
	 * Method called when the conversion to XBRL is finished.
	 * 
	 * @param currentXBRLInstance the XBRL instance that is build.
	 */
	public abstract void endOfDocument(XBRLInstance currentXBRLInstance);

	/**
	 * <p>
	 * Method called to identify the beginning of a fact in the XBRL document that
	 * will be called for the same value more than one time. The values returned
	 * from this data source will always be in the same order. Methods
	 * {@link #getValue(String, int, XBRLContext, SimpleType)} or
	 * {@link #getNumberOfValues(String, MapperFact)} for example will always operate in the
	 * same order of the value of each source records.
	 * </p>
	 * <p>
	 * This method will, for example, be called beginning when the controler must
	 * retrieve each value from a source field in order to build a tuple
	 * {@link XBRLTuple}.
	 * </p>
	 * <p>
	 * If the components of a tuple need to be build with two source fields that are
	 * on separate line on a flat file source, this method could be usefull to store
	 * the line number to retrieve the second value later (they are not necessarily
	 * records one just after the other in a source files. Each different
	 * {@link MapperFact} can be uniquely identified with their tupleID
	 * {@link QName} the uuid of the {@link MapperXBRL}. That way, a section could
	 * be conformaly map to one and only one context, unit and formatter (paging can
	 * also be another source of distingtion).
	 * </p>
	 * 
	 * @param mapIdentifier unique identifier to be able to map the file with the
	 *                      correct datafield
	 *                      {@link MapperSection#getUniqueIdentifier()}).
	 * @param tupleName     the name of tuple that is getting started or an empty
	 *                      {@link QName} if no tuple are used or getting started at
	 *                      the instance level {@link XBRLFact#INSTANCE_LEVEL};
	 * 
	 * 
	 */
	void startOfFact(String mapIdentifier, QName tupleName);

	/**
	 * End of all values related to this fact. Even if the same value needs to be
	 * return more than one time (for example, many fact for the same context,
	 * multiple concept with the same value, etc.) The call back is made beween A)
	 * each value and B) the first occurence of a new value;
	 * 
	 * @param mapIdentifier unique identifier to be able to map the file with the
	 *                      correct datafield
	 *                      {@link MapperSection#getUniqueIdentifier()}).
	 * @param tupleName     the name of tuple that is getting started or an empty
	 *                      {@link QName} if no tuple are used or getting started at
	 *                      the instance level {@link XBRLFact#INSTANCE_LEVEL};
	 * 
	 */
	void endOfFact(String mapIdentifier, QName tupleName);

	/**
	 * Give number of values for a sectionId in the source file
	 * 
	 * @param mapIdentifier unique identifier to be able to map the file with the
	 *                      correct datafield
	 *                      {@link MapperSection#getUniqueIdentifier()}).
	 * @param tupleName     the mapper fact the values are counted for
	 * @return number of values
	 */
	int getNumberOfValues(String mapIdentifier, MapperFact tupleName);

	/**
	 * Retrieve the context of a mapIdentifier. This methods has to handle the fact
	 * that data for a section could be in a different row in the source file.
	 * 
	 * @param mapIdentifier unique identifier
	 *                      {@link MapperSection#getUniqueIdentifier()}
	 * @param index         the position (index starting at 0) to get from a list of
	 *                      possible item.
	 * @param context       the context derived from the {@link MapperLocator} or
	 *                      {@link MapperXbrl} of this <code>section</code> or
	 *                      <code>null</code>
	 * @return context to assigned to this value
	 */
	XBRLContext getContext(String mapIdentifier, int index, XBRLContext context);

	/**
	 * Retrieve the value of a mapIdentifier. This methods has to handle the fact
	 * that data for a section could be in a different row in the source file.
	 * 
	 * @param mapIdentifier unique identifier
	 *                      {@link MapperSection#getUniqueIdentifier()}
	 * @param index         the position (index starting at 0) to get from a list of
	 *                      possible item.
	 * 
	 * @param context       context of the fact
	 * 
	 * @param datatype      target schema datatype of the fact
	 * 
	 * @return the value after being converted by the datasource (can return a
	 *         {@link DateValue} if source is a date for example.
	 * 
	 * @throws MapException
	 */
	AtomicValue getValue(String mapIdentifier, int index, XBRLContext context, SimpleType datatype) throws MapException;

	/**
	 * return a footnote for a section.
	 * 
	 * @param mapIdentifier unique identifier
	 *                      {@link MapperSection#getUniqueIdentifier()}
	 * @param index         the position (index starting at 0) to get from a list of
	 *                      possible item.
	 * @param fact
	 * @return a footnote for this fact or null if unknow.
	 */
	Object getFootnote(String mapIdentifier, int index, XBRLFact fact);

	/**
	 * return a footnote language for a section
	 * 
	 * @param mapIdentifier unique identifier
	 *                      {@link MapperSection#getUniqueIdentifier()}
	 * @param index         the position (index starting at 0) to get from a list of
	 *                      possible item.
	 * 
	 * @param fact
	 * @param footnote
	 * @return footnote language or null if unknow.
	 */
	String getFootnoteLang(String mapIdentifier, int index, XBRLFact fact, Object footnote);

	/**
	 * Called if a mapIdendifier or index represents a nil value. Should return
	 * true if the value is nil.
	 * 
	 * @param mapIdentifier
	 * @param index
	 * @param concept
	 * @return
	 */
	boolean isNil(String mapIdentifier, int index, XMLElementDefinition concept);

	/**
	 * Assign the container Used to provide parameters at each conversion (group of
	 * multiple XBRL file process in a series)
	 * 
	 * @param container
	 */
	void setContainer(DTSContainer container);

	/**
	 * Called at the begining of a conversion and is responsible to do all initial
	 * IO operation musch as accessing a database, reading a file, etc.
	 * 
	 * @throws MapConfigurationFileException
	 */
	void init() throws MapConfigurationFileException;

	/**
	 * Configuration file has been loaded at this point.
	 * 
	 * @param config
	 */
	void setConfigFile(URI config);

	/**
	 * return the configuration file being used.<br/>
	 * may be <code>null</code> if no config file are used or selected.
	 */
	URI getConfigFile();

	/**
	 * Retrieve the unit for a mapIdentifier. This methods has to handle the fact
	 * that data for a section could be in a different row in the source file.
	 * 
	 * @param mapIdentifier unique identifier
	 *                      {@link MapperSection#getUniqueIdentifier()}
	 * @param index         the position (index starting at 0) to get from a list of
	 *                      possible item.
	 * @param context       the context. Cannot be null for a non-fraction unit.
	 * @param unit          the unit derived from the {@link MapperSection} section.
	 * @return unit to be asigned to this fact. the instance could be the same
	 *         element as passed in input.
	 */
	XBRLUnit getUnit(String mapIdentifier, int index, XBRLContext context, XBRLUnit unit);

	/**
	 * Retrieve the format for a mapIdentifier. This methods has to handle the fact
	 * that data for a section could be in a different row in the source file.
	 * 
	 * @param mapIdentifier
	 * @param index
	 * @param context       the context match with the value. Cannot be null for a
	 *                      non-fraction unit.
	 * @return the format
	 */
	XBRLNumber.ExactitudeMode getFormat(String mapIdentifier, int index, XBRLContext context, XBRLUnit unit);
	
	/**
	 * Retrieve the format for a mapIdentifier or contactenate if builing a list of values.This methods has to handle the fact
	 * that data for a section could be in a different row in the source file.
	 * 
	 * @param mapIdentifier
	 * 
	 * @param index
	 * 
	 * @param context       the context match with the value. Cannot be null for a
	 *                      non-fraction unit.
	 *
	 * @param unit
	 * 
	 * @return the format value to be parsable by the {@link ExactitudeFormatter#parse(String, ExactitudeMode, ExactitudeModeParser)} method from the ExactitudeFormatter library
	 */
	String getFormatValue(String mapIdentifier, int index, XBRLContext context, XBRLUnit unit);

	/**
	 * Generate a sample binary input that this store can handle.
	 * 
	 * @param userSelectedInput
	 * @return
	 * 
	 * @throws exception when userSelectedInput cannot be parsed to get sample data
	 */
	public Object getSampleData(Object userSelectedInput) throws MapException;

	/**
	 * Indicates whether this data source needs a configuration file.
	 * 
	 * @return
	 */
	boolean isConfigfileRequired();

	/**
	 * Called when a mapper file is saved from the GUI to create nessary elements to
	 * configure this datastore. The file name is linked in the mapper file.
	 */
	void createConfigFileContent();

	/**
	 * Saves the configuration of this datastore.
	 * 
	 * @param tmSave
	 */
	void save(MapperFileSaveInterface tmSave) throws MapException;

	/**
	 * return a flag indicating if a physical input file needs to be attached to
	 * this datastore
	 * 
	 * @return
	 */
	boolean isInputFileRequired();

	/**
	 * Indicates whether the position of the input is needed for the value
	 * retrieval. For example, if reading from a database, assuming the field order
	 * is not always stable between consecutive executions, the position is not
	 * necessary to retrieve the corresponding data. However, when reading from a
	 * text file, if data for multiple fields are on the same line, the position is
	 * required to retrieve the correct data.
	 * 
	 * <p>
	 * This function is primarily used in the HelpProcess to reduce performance
	 * overload and the amount of data processed. When set to fal, by setting the
	 * input to <code>null</code>, the return value of many functions from this
	 * interface could also be reused for each iteration and the positition
	 * parameter can be also set to 0.
	 * 
	 * @return <code>true</code> if input is needed
	 */
	boolean isTupleSourceRequired();

	/**
	 * Returns a reference value for this source. For a database source, it could be
	 * the column (field) name. for a file source, it could be the row number, start
	 * position (column) and length.
	 * 
	 * @param mapIdentifier
	 * @param index
	 * @param context
	 * @param datatype
	 * 
	 * @return
	 */
	String getSourceReference(String mapIdentifier, int index, XBRLContext context, SimpleType datatype);

	/**
	 * Verify if the section is valid. Can add special validation requirements for a
	 * specific source.
	 * 
	 * @return
	 */
	boolean verifyRule(MapperSection section);

	/**
	 * Returns a list of mapidentifier's XBRL elements that are linked to this reference within the mapper file.
	 * Usefull if any modification of the referenced value affect those referenced element references  
	 * @param mapIdentifier
	 * 
	 * @return or null if none
	 */
	public Object[] getMapIdentifierReferences(String mapIdentifier);

	/**
	 * Redeclaring hashCode adds no obligation, since every implementation inherits Object's
	 * version. An implementation that does not override it, such as WebFormDataSource, hashes by
	 * identity, so two instances never collide as keys. An implementation overriding it must keep
	 * it consistent with equals.
	 */
	@Override
	int hashCode();

	/**
	 * Without an override, equals is Object's identity comparison, so two separately created data
	 * sources are always unequal even with the same configuration. An override must stay
	 * consistent with hashCode, or hash-based collections holding data sources will not find them
	 * again.
	 */
	@Override
	boolean equals(Object other);

}
