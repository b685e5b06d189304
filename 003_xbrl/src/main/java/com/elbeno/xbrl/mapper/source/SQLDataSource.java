/*
 * Supplies XBRL fact values from SQL databases over JDBC, as set up by an XML configuration file
 * that declares connections and data blocks. init loads the driver schema into a Saxon processor,
 * parses the configuration and builds SQLConnection, SQLTable and SQLField objects, indexing each
 * field by its map identifier in the shared identifiers table; keyRef links between fields are
 * resolved only after every field is read. startOfDocument opens every connection;
 * getNumberOfValues and getValue then run each table's select, with ${name} variables replaced,
 * and turn columns into Saxon atomic values, while startOfFact and endOfFact set the current
 * decimals or precision mode and release result sets. endOfDocument closes the connections, and
 * save writes the configuration back to the same file, seeded with a sample by
 * createConfigFileContent when no configuration exists.
 */
package com.elbeno.xbrl.mapper.source;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapRuntimeException;
import com.elbeno.xbrl.mapper.MapperFileSaveInterface;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber.ExactitudeMode;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.DTSCatalogURIResolver;
import com.elbeno.xbrl.om.resolvers.LocalResourceURIResolver;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipCascadeURIResolver;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;

/**
 * A map identifier resolves to one SQLField, whose table holds the prepared statement and the open
 * result set; query clears before it runs, so a table keeps at most one result set at a time, and
 * startOfDocument must have opened the connections before any value or count is read.
 */
public class SQLDataSource implements XBRLDataSource {
	/**
	 * Connection settings read from one connection element, plus the open JDBC connection; several
	 * data elements may name the same table, so each table name maps to a list of SQLTable
	 * objects.
	 */
	protected class SQLConnection {
		protected String dbConnURL = null, dbConnUser = null, dbConnPassword = null;

		protected Connection con = null;
		private Properties dbConnProperties = null;
		/**
		 * Key of this connection in connections, and the value that data elements give in connRef
		 * and that save writes back as the id attribute.
		 */
		private String id;
		// many tables per connection are possible
		private Hashtable<String, Vector<SQLTable>> tablesByName = null;

		/**
		 * Picks how credentials are passed: a property set wins over user and password, and with
		 * neither only the URL is used; for example a connection with a user but no password
		 * element calls the three-argument form with a null password.
		 */
		public void connect() throws Exception {
			if (dbConnUser != null || dbConnProperties != null) {

				if (dbConnProperties != null) {
					con = DriverManager.getConnection(dbConnURL, dbConnProperties);
				} else {
					con = DriverManager.getConnection(dbConnURL, dbConnUser, dbConnPassword);
				}
			} else {
				// try to connect with URL only
				con = DriverManager.getConnection(dbConnURL);
			}
		}

		/**
		 * Closes the JDBC connection first, then the result set and statement of every table on
		 * it; a connection that no data element used has no table map and stops after closing.
		 */
		public void close() throws SQLException {
			con.close();
			if (tablesByName == null) {
				return;
			}
			for (Vector<SQLTable> v : tablesByName.values()) {
				for (SQLTable t : v) {
					t.clear();
				}
			}
		}
	}

	/**
	 * Makes the connection object that init and createConfigFileContent fill in; subclasses give
	 * their own connection kind.
	 */
	protected SQLConnection newConnection() {
		return new SQLConnection();
	}

	/**
	 * One data element of the configuration: the select run on its connection, one count statement
	 * slot per field, and the decimals or precision setting that startOfFact copies into the
	 * current format; a new table takes the outer instance's current mode and format as its
	 * defaults.
	 */
	protected class SQLTable {
		private SQLConnection conn = null;
		private String select = null;
		// true when select is the statement of the configuration, not one built from its fields
		private boolean explicitSelect = false;
		/**
		 * One entry per field element in document order; an entry is null when that field has no
		 * count attribute, and htFieldColumn gives a field's slot here.
		 */
		private String[] countSelect = null;
		/**
		 * Maps a field name to its position among the table's field elements, the index into
		 * countSelect; a repeated name keeps the later position.
		 */
		private Hashtable<String, Integer> htFieldColumn = new Hashtable<String, Integer>();
		private ResultSet rs = null;
		private ExactitudeMode decimals_precision = currentPrecision;
		private String format = currentFormat;
		/**
		 * Statement behind rs, kept so clear can close it together with the result set.
		 */
		private PreparedStatement pstatement = null;

		/**
		 * Runs the table select; for a keyed table it first finds the key for row index: the
		 * parent field's value in its table's current row is bound to keysSelect, whose result
		 * lists the keys, and the key at index is bound as the single parameter of this select.
		 * For example index 2 reads the third key row; with only two key rows the select gets
		 * null. The result is left on its first row, and getRow() returns 0 when the select found
		 * nothing.
		 */
		public void query(SQLField keyField, int index) throws SQLException {
			// make sure that any previous query is cleared, and a new one run
			clear();
			// first run the query
			pstatement = conn.con.prepareStatement(parseVars(this.select), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			// If there is a key field, prepare it first
			if (keyField != null) {
				// the keys depend on the current parent row, so they are built again
				if (keyField.rsKeys != null) {
					// Closing the statement of the previous key result also closes that result
					// set, under JDBC rules.
					try {
						keyField.rsKeys.getStatement().close();
					} catch (SQLException e) {
						// do nothing, the keys are built again below
					}
				}
				PreparedStatement pstkf = conn.con.prepareStatement(parseVars(keyField.keysSelect),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// Records whether the parent table was queried only to read the key, so its result
				// set is released again and the parent is left without one, as it was found.
				boolean queriedKeyTable = false;
				if (keyField.table.rs == null) {
					// The parent runs with no key field of its own and index 0, so the key comes
					// from its first row.
					keyField.table.query(null, 0);
					queriedKeyTable = true;
				}
				// a parent without a current row gives a null key, which selects no rows
				Object keyValue = keyField.table.rs.getRow() == 0 ? null : keyField.table.rs.getObject(keyField.fieldName);

				if (queriedKeyTable) {
					keyField.table.clear();
				}
				// The keys statement takes its one parameter from the parent's key value.
				pstkf.setObject(1, keyValue);
				// the statement is closed when the keys are built again
				keyField.rsKeys = pstkf.executeQuery();

				// now use the index to find the value of the keyfield;
				// rows are numbered from one, the index from zero; past the last key row the value
				// is null, and this table has no row
				Object value = keyField.rsKeys.absolute(index + 1) ? keyField.rsKeys.getObject(1) : null;

				// and then query the actual table
				pstatement.setObject(1, value);
			}

			// create and wind the main dataset to the first record
			rs = pstatement.executeQuery();
			// The boolean from next is not kept; count tests getRow() for 0 to detect an empty
			// result.
			rs.next();
		}

		/**
		 * 
		 * @param aSQLField
		 * @param mapIdentifier
		 * @return the count of the number of values that are returned by this
		 *         query
		 * @throws SQLException
		 */
		public int count(SQLField aSQLField, String mapIdentifier) throws SQLException {
			// A field name this table does not know counts as no values.
			Integer columnNumber = htFieldColumn.get(aSQLField.fieldName);
			if (columnNumber == null) {
				return 0;
			}

			// With a count statement the database gives the count: its one parameter is bound to
			// the current row's value of the field named by mapIdentifier, and the first column of
			// the first result row is returned.
			String countSel = countSelect[columnNumber.intValue()];
			if (countSel != null) {
				// without a current row there is nothing to count
				if (rs.getRow() == 0) {
					return 0;
				}
				PreparedStatement keywql = conn.con.prepareStatement(parseVars(countSel));
				SQLField keyField = identifiers.get(mapIdentifier);

				keywql.setObject(1, rs.getObject(keyField.fieldName));

				ResultSet keyrsl = keywql.executeQuery();
				keyrsl.next();
				// The statement and its result are closed before returning, so a count leaves no
				// open cursor behind.
				int retValue = keyrsl.getInt(1);
				keyrsl.close();
				keywql.close();
				keywql = null;
				keyrsl = null;
				return retValue;
			} else {
				// without a count statement, query the database to see
				// whether there is any row at all
				PreparedStatement tempStatement = conn.con.prepareStatement(parseVars(aSQLField.table.select));
				if (aSQLField.keyField != null) {
					// a keyed statement reads the key that query took for the current row
					tempStatement.setObject(1, aSQLField.keyField.rsKeys.getRow() == 0 ? null : aSQLField.keyField.rsKeys.getObject(1));
				}
				// The select runs on a fresh statement, so the table's own cursor stays where
				// query left it.
				ResultSet theRS = tempStatement.executeQuery();

				// move to the first row
				theRS.next();
				// and get the index of it
				int count = theRS.getRow();
				theRS.close();
				theRS = null;
				tempStatement.close();
				tempStatement = null;
				return (count == 0) ? count : 1;
			}

		}

		/**
		 * Releases the result set and statement of the last query; close errors are ignored.
		 */
		public void clear() {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					// do nothing, what is there to do about an error here?
				}
			}
			if (pstatement != null) {
				try {
					pstatement.close();
				} catch (SQLException e) {
					// do nothing, what is there to do about an error here?
				}
			}
			// rs becomes null even when closing failed, and a null rs is what makes
			// getNumberOfValues and getValue query again next time.
			this.rs = null;
		}

	}

	/**
	 * One field element. keyField points to the field named by its data element's keyRef; that
	 * referenced field's keysSelect, bound to its value in its own table's current row, lists the
	 * keys for the dependent table, and its rsKeys keeps that list open so count can read the key
	 * chosen by query.
	 */
	protected class SQLField {
		SQLTable table = null;
		String fieldName = null;
		String identifier = null;
		String keysSelect = null;
		SQLField keyField = null;
		ResultSet rsKeys = null;
	}

	/**
	 * The driver schema is looked up under this file name as a class path resource before any
	 * resolver or network access is tried; the URI is its system id and goes into the saved
	 * schemaLocation.
	 */
	private static final String driverSchemaFileName = "XBRLDataSourceSQL-2009.xsd";
	private static final String driverSchemaURI = "http://www.reportingstandard.com/schemas/source/" + driverSchemaFileName;
	/**
	 * Namespace of every configuration element, bound to the prefix s in the XPath expressions and
	 * written as the default namespace by save.
	 */
	private static final String sqlNs = "http://www.reportingstandard.com/source/driver/SQLDriver-2009";

	private URI uriOfConfigFile = null;
	/**
	 * Connections by id attribute; a later connection with the same id replaces the earlier one.
	 */
	private Hashtable<String, SQLConnection> connections = new Hashtable<String, SQLConnection>();
	/**
	 * Every configured field by identifier; init rejects a repeated identifier, and getValue,
	 * counts, startOfFact and save all look fields up here.
	 */
	private Hashtable<String, SQLField> identifiers = new Hashtable<String, SQLField>();

	/**
	 * Mode and value for the fact being mapped; startOfFact copies them from the field's table,
	 * and getFormat and getFormatValue return whatever the last startOfFact set.
	 */
	private ExactitudeMode currentPrecision = ExactitudeMode.DECIMALS;
	private String currentFormat = "INF";

	/**
	 * Name/value pairs from the startOfDocument params that parseVars puts into SQL text;
	 * endOfDocument empties it.
	 */
	private Properties variables = new Properties();
	/**
	 * Set by createConfigFileContent so that save replaces the sample fields with placeholders
	 * made from the mapped facts.
	 */
	private boolean bNewConfigFileCreated = false;

	@Override
	public void createConfigFileContent() {
		// for the sake of illustration, create a new table with two fields:
		SQLConnection scon = newConnection();
		scon.id = "con0";
		scon.dbConnURL = "jdbc:mysql://localhost:3306/mysqltable";
		scon.dbConnUser = "xbrlUser";
		scon.dbConnPassword = "password";

		scon.tablesByName = new Hashtable<String, Vector<SQLTable>>();
		SQLTable tbl = new SQLTable();
		tbl.conn = scon;
		tbl.decimals_precision = ExactitudeMode.DECIMALS;
		tbl.format = "INF";

		SQLField field0 = new SQLField();
		field0.table = tbl;
		field0.identifier = "sampleIdentifier0";
		field0.fieldName = "fieldNameInTable0";

		SQLField field1 = new SQLField();
		field1.table = tbl;
		field1.identifier = "sampleIdentifier1";
		field1.fieldName = "fieldNameInTable1";

		identifiers.put(field0.identifier, field0);
		identifiers.put(field1.identifier, field1);

		Vector<SQLTable> tabs = new Vector<SQLTable>();
		tabs.add(tbl);
		scon.tablesByName.put("tableName", tabs);

		connections.put(scon.id, scon);
		
		bNewConfigFileCreated = true;
	}

	@Override
	public void endOfDocument(XBRLInstance r) {
		// The JDBC handle is set to null in finally, so it is dropped even when closing fails;
		// clearing the variables means the next document starts with only those it is given.
		for (SQLConnection con : connections.values()) {
			try {
				con.close();
			} catch (SQLException e) {
				// do nothing, no recovery possible
			} finally {
				con.con = null;
			}
		}
		variables.clear();
	}

	@Override
	public URI getConfigFile() {
		return uriOfConfigFile;
	}

	@Override
	public XBRLContext getContext(String mapIdentifier, int indexOfRow, XBRLContext context) {
		// we really can't do more
		return context;
	}

	@Override
	public Object getFootnote(String mapIdentifier, int queryIndex, XBRLFact fact) {
		return null;
	}

	@Override
	public String getFootnoteLang(String mapIdentifier, int queryIndex, XBRLFact fact, Object footnoteSampleData) {
		return null;
	}

	@Override
	public ExactitudeMode getFormat(String mapIdentifier, int indexOfRow, XBRLContext context, XBRLUnit unit) {
		// Ignores its arguments and reports the mode set by the last startOfFact; getFormatValue
		// does the same for the value.
		return this.currentPrecision;
	}

	@Override
	public String getFormatValue(String mapIdentifier, int indexOfRow, XBRLContext context, XBRLUnit unit) {
		return this.currentFormat;
	}

	@Override
	public int getNumberOfValues(String mapIdentifier, MapperFact fact) {
		// A null or unknown identifier gives 0. Otherwise the query runs only when the table has
		// no result yet; a keyed field is counted for its parent's first key, index 0.
		if (mapIdentifier == null) {
			return 0;
		}

		SQLField aSQLField = identifiers.get(mapIdentifier);

		if (aSQLField == null) {
			return 0;
		}

		try {
			if (aSQLField.table.rs == null) {
				aSQLField.table.query(aSQLField.keyField, 0);
			}

			int result = aSQLField.table.count(aSQLField, mapIdentifier);

			// Clearing after the count leaves the table without a result set, so the next getValue
			// queries afresh.
			aSQLField.table.clear();

			return result;
		} catch (SQLException e) {
			// The method declares no checked exception, so SQL errors travel as
			// MapRuntimeException.
			throw new MapRuntimeException("Cannot count the values of " + mapIdentifier, e);
		}
	}

	@Override
	public Object getSampleData(Object param) throws MapException {
		return null;
	}

	@Override
	public XBRLUnit getUnit(String mapIdentifier, int indexOfRow, XBRLContext context, XBRLUnit unit) {
		// we really can't do more
		return unit;
	}

	@Override
	public AtomicValue getValue(String mapIdentifier, int indexOfRow, XBRLContext context, SimpleType expectedType)
			throws MapException {
		// Returns the column of the current row as a Saxon value, picked by walking expectedType
		// up its base types until a handled built-in XML Schema type is met. A keyed field is
		// queried again on every call for indexOfRow; an unkeyed table is queried only when it has
		// no result and stays on its first row, so indexOfRow has no effect there.
		SQLField aSQLField = identifiers.get(mapIdentifier);
		if (aSQLField == null) {
			return null;
		}

		try {
			if (aSQLField.table.rs == null || aSQLField.keyField != null) {
				aSQLField.table.query(aSQLField.keyField, indexOfRow);
			}

			// TODO in the future maybe here we could also read based on the name
			// of the element reference
			int columnIndex = aSQLField.table.rs.findColumn(aSQLField.fieldName);
			SchemaType aType = expectedType;
			// A derived type is not matched by name: for xs:integer the loop climbs to its base
			// xs:decimal and converts by column type from there.
			while (aType != null) {
				String typeName = aType.getName();
				if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(aType.getTargetNamespace())) {
					if ("string".equals(typeName) || "anyURI".equals(typeName)) {
						return new StringValue(aSQLField.table.rs.getString(columnIndex));
					} else if ("decimal".equals(typeName) || "float".equals(typeName) || "double".equals(typeName)) {
						// the SQL column type decides the conversion
						int sqlType = aSQLField.table.rs.getMetaData().getColumnType(columnIndex);
						switch (sqlType) {
						case Types.NUMERIC:
						case Types.DECIMAL:
							BigDecimal bigDecimal = aSQLField.table.rs.getBigDecimal(columnIndex);
							return new DecimalValue(bigDecimal);
						case Types.INTEGER:
						case Types.SMALLINT:
							int i = aSQLField.table.rs.getInt(columnIndex);
							return new Int64Value(i);
						case Types.FLOAT:
							float f = aSQLField.table.rs.getFloat(columnIndex);
							return new FloatValue(f);
						case Types.DOUBLE:
							double dd = aSQLField.table.rs.getDouble(columnIndex);
							return new DoubleValue(dd);
						case Types.VARCHAR:
							String columnValue = aSQLField.table.rs.getString(columnIndex);
							return new DoubleValue(new Double(columnValue));
						case Types.BIGINT:
							// The driver decides whether a BIGINT arrives as Long or BigInteger;
							// both become integer values.
							Object o = aSQLField.table.rs.getObject(columnIndex);
							if (o instanceof Long) {
								return Int64Value.makeIntegerValue((Long) o);
							} else if (o instanceof BigInteger) {
								return new BigIntegerValue((BigInteger) o);
							} else {
								throw new MapException("Unimplemented conversion BIGINT to number. Object type is " + o.getClass().getCanonicalName());
							}
						default:
							throw new MapException("Unimplemented conversion " + sqlType + " to number");
						}
					} else if ("date".equals(typeName)) {
						java.sql.Date dat = aSQLField.table.rs.getDate(columnIndex);
						if (dat == null) {
							throw new MapException("No data for column " + aSQLField.fieldName);
						}
						// The zone is normalized before the instant is set, so the calendar fields
						// are computed in that zone; Integer.MIN_VALUE is Saxon's marker for a
						// value without time zone.
						GregorianCalendar g = new GregorianCalendar();
						g = TimeUtils.normalizeTimeZone(g);
						g.setTimeInMillis(dat.getTime());
						return new DateValue(g, Integer.MIN_VALUE);
					} else if ("time".equals(typeName)) {
						java.sql.Time tim = aSQLField.table.rs.getTime(columnIndex);
						if (tim == null) {
							throw new MapException("No data for column " + aSQLField.fieldName);
						}
						// Same conversion as for dates, with the time of day taken from the
						// java.sql.Time milliseconds.
						GregorianCalendar g = new GregorianCalendar();
						g = TimeUtils.normalizeTimeZone(g);
						g.setTimeInMillis(tim.getTime());
						return new TimeValue(g, Integer.MIN_VALUE);
					}
				}
				aType = aType.getBaseType();
			}
		} catch (SQLException e) {
			// TODO Fix the exceptions management model
			throw new MapException("No data for column " + aSQLField.fieldName, e);
		} catch (NumberFormatException e) {
			throw new MapException("Invalid data for column " + aSQLField.fieldName, e);
		}
		// Reached when no type in the chain is one of the handled built-ins, for example
		// xs:boolean.
		return null;
	}

	@Override
	public void init() throws MapConfigurationFileException {

		// A configuration URI is required. All connection elements are read before any data
		// element, and all fields before keyRef links, so the order of these elements in the file
		// does not matter.
		if (uriOfConfigFile == null) {
			// for the moment this inspector requires all the details to connect
			// to remote databases
			throw new MapConfigurationFileException("for SQLDataSources a configuration file is required");
		}

		// The driver schema is loaded into this processor's schema manager before the
		// configuration is parsed with the same processor.
		Processor p = XMLTools.newProcessor(true);
		// Attempt to load the schema manually
		Source driverSchemaSource = null;
		InputStream driverSchemaInputStream = null;
		// Lookup order for the schema: the context class loader, the system class loader, then a
		// resolver chain asked for the schema URI, and only when all fail a download from that
		// URI.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		driverSchemaInputStream = cl.getResourceAsStream(driverSchemaFileName);
		if (driverSchemaInputStream == null) {
			driverSchemaInputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(driverSchemaFileName);
		}

		if (driverSchemaInputStream == null) {
			XBRLSchemaURIResolver xurir = new XBRLSchemaURIResolver(null);
			DTSCatalogURIResolver dcurir = new DTSCatalogURIResolver(xurir);
			ZipCascadeURIResolver zcurir = new ZipCascadeURIResolver((URIResolver) dcurir);
			TaxonomyPackageURIResolver tpurir = new TaxonomyPackageURIResolver((URIResolver) zcurir);
			LocalResourceURIResolver lruiri = new LocalResourceURIResolver((URIResolver) tpurir);
			try {
				Source source = lruiri.resolve(driverSchemaURI, null);
				if (source != null) {
					driverSchemaSource = source;
				}
			} catch (TransformerException e1) {
				// do nothing
				driverSchemaInputStream = null;
			}
		}

		// if everything else fails then we load it via http
		if (driverSchemaSource == null && driverSchemaInputStream == null) {
			System.err.println("WARNING! the schema for " + driverSchemaFileName + " couldn't be found as a resource." + " The official URL " + driverSchemaURI + " will be used instead");
			try {
				URI uri = URI.create(driverSchemaURI);
				driverSchemaInputStream = uri.toURL().openStream();
			} catch (MalformedURLException e1) {
				throw new MapConfigurationFileException("MalformedURLException is", e1);
			} catch (IOException e) {
				throw new MapConfigurationFileException("IOException is", e);
			}
		}

		// A stream found on the class path or downloaded becomes the source only if no resolver
		// supplied one.
		if (driverSchemaSource == null && driverSchemaInputStream != null) {
			driverSchemaSource = new StreamSource(driverSchemaInputStream);
		}

		if (driverSchemaSource != null) {
			// The system id gives the schema a base against which its relative references resolve.
			driverSchemaSource.setSystemId(driverSchemaURI);
			try {
				p.getSchemaManager().load(driverSchemaSource);
			} catch (SaxonApiException e) {
				throw new MapConfigurationFileException("Schema error in mapper schema " + driverSchemaURI, e);
			} finally {
				// The stream is closed whether loading succeeds or fails.
				XMLTools.closeCloseableSilently(driverSchemaInputStream);
			}
		} else {
			throw new MapConfigurationFileException("Cannot find the schema for the SQL mapping file. "+ driverSchemaURI);
		}

		try {
			// Made absolute against no base and opened as a URL; the stream is closed right after
			// the tree is built, even when parsing fails.
			URI absoluteUri = URITools.makeAbsolute(null, uriOfConfigFile);			
			InputStream configStream = absoluteUri.toURL().openStream();
			Source s = new StreamSource(configStream);
			s.setSystemId(absoluteUri.toString());
			DocumentBuilder docBuilder = XMLTools.newDocumentBuilder(p, TreeModel.TINY_TREE, null);		
			XdmNode doc;
			try {
				doc = docBuilder.build(s);
			} finally {
				configStream.close();
			}
			NodeInfo ni = doc.getUnderlyingNode();
			// Only a linked-tree document has its line numbering removed; other tree models pass
			// unchanged.
			if (ni instanceof DocumentImpl) {
				DocumentImpl di = (DocumentImpl) ni;
				XMLTools.removeLineNumbering(di);
			}
			XPathCompiler xpc = p.newXPathCompiler();
			xpc.declareNamespace("s", sqlNs);
			
			// Selectors are compiled once and reused by setting a new context item for each
			// connection, data or field node; element steps use the s prefix, attributes are
			// unqualified.
			XPathSelector connectionSel = xpc.compile("/s:XBRLDataSourceSQL/s:connection").load();
			XPathSelector urlSel = xpc.compile("s:url").load();			
			XPathSelector userSel = xpc.compile("s:user").load();
			XPathSelector passwordSel = xpc.compile("s:password").load();
			XPathSelector propretySel = xpc.compile("s:property").load();
			XPathSelector idSel = xpc.compile("@id").load();
						
			XPathSelector dataSel = xpc.compile("/s:XBRLDataSourceSQL/s:data").load();
			
			XPathSelector refSel = xpc.compile("@keyRef").load();
			XPathSelector connRefSel = xpc.compile("@connRef").load();
			XPathSelector selectSel = xpc.compile("s:statement").load();
			XPathSelector tableSel = xpc.compile("s:table").load();
			XPathSelector fieldSel = xpc.compile("s:field").load();
			XPathSelector whereSel = xpc.compile("s:where").load();
			XPathSelector nameSel = xpc.compile("@name").load();			
			XPathSelector countSel = xpc.compile("@count").load();
			XPathSelector keysSel = xpc.compile("@keys").load();			
			XPathSelector identifierSel = xpc.compile("@identifier").load();
			XPathSelector decimalsSel = xpc.compile("s:decimals").load();
			XPathSelector precisionSel = xpc.compile("s:precision").load();
			
			connectionSel.setContextItem(doc);
			XdmValue xv = connectionSel.evaluate();
			for (XdmSequenceIterator iterator = xv.iterator(); iterator.hasNext();) {
				XdmNode node = (XdmNode) iterator.next();

				// Each connection carries an id attribute and a url child; user, password and
				// property children are optional, and properties take priority in connect.
				SQLConnection scon = newConnection();
				idSel.setContextItem(node);
				XdmItem dbID = idSel.evaluateSingle();
				scon.id = dbID.getStringValue();
				
				urlSel.setContextItem(node);
				XdmItem dbConnURL = urlSel.evaluateSingle();
				scon.dbConnURL = dbConnURL.getStringValue();				
				
				userSel.setContextItem(node);
				XdmValue dbConnUserxdm = userSel.evaluate();
				if (dbConnUserxdm != null && dbConnUserxdm.size() > 0) {
					scon.dbConnUser = dbConnUserxdm.itemAt(0).getStringValue();
				}
				
				passwordSel.setContextItem(node);
				XdmValue dbConnPasswordxdm = passwordSel.evaluate();			
				if (dbConnPasswordxdm != null && dbConnPasswordxdm.size() > 0) {
					scon.dbConnPassword = dbConnPasswordxdm.itemAt(0).getStringValue();
				}
				
				propretySel.setContextItem(node);
				XdmValue propertyxdm = propretySel.evaluate();
				if (propertyxdm != null) {
					for (XdmSequenceIterator propertyiterator = propertyxdm.iterator(); propertyiterator.hasNext();) {
						XdmNode property = (XdmNode) propertyiterator.next();
						// Each property element gives one name/value pair; a repeated name keeps
						// its last value.
						String key = property.getAttributeValue(new net.sf.saxon.s9api.QName("name"));
						String value = property.getAttributeValue(new net.sf.saxon.s9api.QName("value"));
						if (scon.dbConnProperties == null) {
							scon.dbConnProperties = new Properties();
						}
						scon.dbConnProperties.setProperty(key, value);
					}
				}
							
				connections.put(scon.id, scon);
			}
			
			
			dataSel.setContextItem(doc);
			XdmValue tv = dataSel.evaluate();

			// Fields of data elements that carry keyRef, kept with the referenced identifier until
			// every field exists, so a keyRef may point to a field defined later in the file.
			Hashtable<SQLField, String> key2Field = new Hashtable<SQLField, String>();

			for (XdmSequenceIterator iterator = tv.iterator(); iterator.hasNext();) {
				XdmNode node = (XdmNode) iterator.next();
				
				XdmItem field;
				SQLConnection scon;
				
				connRefSel.setContextItem(node);
				// connRef must name a connection read in the loop above, otherwise the data
				// element is rejected.
				String cid = connRefSel.evaluateSingle().getStringValue();
				refSel.setContextItem(node);
				XdmItem keyReference= refSel.evaluateSingle();	
				scon = connections.get(cid);
				if (scon == null) {
					throw new MapConfigurationFileException("The connRef of the data element "+cid+"does not point to a connection");
				}
				
				XdmValue decimalsxdm=null;
				XdmValue precisionxdm=null;

				decimalsSel.setContextItem(node);
				decimalsxdm = decimalsSel.evaluate();			
				precisionSel.setContextItem(node);
				precisionxdm = precisionSel.evaluate();
				tableSel.setContextItem(node);
				String tableName = tableSel.evaluateSingle().getStringValue();
				
				if (scon.tablesByName == null) {
					scon.tablesByName = new Hashtable<String, Vector<SQLTable>>();
				}
				
				// Tables are grouped by name per connection; each data element still gets its own
				// SQLTable, even when the name repeats.
				Vector<SQLTable> tabs = scon.tablesByName.get(tableName);
				if (tabs == null) {
					tabs = new Vector<SQLTable>();
					scon.tablesByName.put(tableName, tabs);
				}

				SQLTable tbl = new SQLTable();
				tbl.conn = scon;
				tabs.add(tbl);
				
				// the "select" statement and the precision can be
				// automatically generated if not provided.
				if (decimalsxdm != null && decimalsxdm instanceof XdmNode) {
					tbl.decimals_precision = ExactitudeMode.DECIMALS;
					tbl.format = ((XdmNode)decimalsxdm).getStringValue();
				} else if (precisionxdm != null && precisionxdm instanceof XdmNode) {
					tbl.decimals_precision = ExactitudeMode.PRECISION;
					tbl.format = ((XdmNode)precisionxdm).getStringValue();
				} else {
					throw new MapConfigurationFileException("A data element MUST have one child element indicating decimals or precision");
				}
				
				selectSel.setContextItem(node);
				field= selectSel.evaluateSingle();	

				// create the select statement if none is given
				StringBuffer sb = new StringBuffer();
				if (field != null) {
					sb.append(field.getStringValue().trim());
					tbl.explicitSelect = true;
				} else {
					sb.append("select ");
					whereSel.setContextItem(node);
					XdmValue whereClause = whereSel.evaluate();
					if (whereClause != null && whereClause instanceof XdmNode) {
						// The where text is glued to the table name, so it lands after the from
						// clause once the fields are listed; save later splits it out again at '
						// where '.
						tableName += " where " + ((XdmNode)whereClause).getStringValue();
					}
				}			
				
				fieldSel.setContextItem(node);
				XdmValue listOfFields = fieldSel.evaluate();
				
				// One count slot per field element; i is the field's position, stored in
				// htFieldColumn below.
				tbl.countSelect = new String[listOfFields.size()];

				int i = 0;
				for (XdmSequenceIterator iteratorFields = listOfFields.iterator(); iteratorFields.hasNext();) {
					XdmNode fieldsNodes = (XdmNode) iteratorFields.next();	
					
					nameSel.setContextItem(fieldsNodes);
					String fieldName = nameSel.evaluateSingle().getStringValue();
					if (field == null) {
						if (i != 0) { sb.append(", "); }
						sb.append(fieldName);
					}
					
					identifierSel.setContextItem(fieldsNodes);

					String identifier = identifierSel.evaluateSingle().getStringValue();
					// Identifiers must be unique across all data elements of the file, not only
					// within one table.
					SQLField tf2 = identifiers.get(identifier);
					if (tf2 != null) {
						throw new MapConfigurationFileException(
								"Identifier " + identifier + " appears more than once in the configuration file");
					}
					SQLField tf = new SQLField();
					
					// Every field of a data element with keyRef is linked to the same referenced
					// field.
					if (keyReference!= null) {
						key2Field.put(tf, keyReference.getStringValue());
					}
					
					tf.table = tbl;
					tf.fieldName = fieldName;
					tf.identifier = identifier;
					
					
					countSel.setContextItem(fieldsNodes);
					XdmItem countVal = countSel.evaluateSingle();
					if (countVal == null) {
						tbl.countSelect[i] = null;
					} else {
						tbl.countSelect[i] = countVal.getStringValue();
					}

					keysSel.setContextItem(fieldsNodes);
					XdmItem keysVal = keysSel.evaluateSingle();					
					if (keysVal == null) {
						tf.keysSelect = null;
					} else {
						tf.keysSelect= keysVal.getStringValue();
					}
					
					identifiers.put(identifier, tf);
					tbl.htFieldColumn.put(tf.fieldName, i);
					i++;
				}

				if (field == null) {
					sb.append(" from ");
					sb.append(tableName);
				}

				tbl.select = sb.toString();
			}

			// Now all the fields are known, so it is ok to fix the keys
			for (Entry<SQLField, String> me : key2Field.entrySet()) {
				SQLField keyField = me.getKey();
				String key = me.getValue();

				SQLField linkedTo = identifiers.get(key);
				if (linkedTo == null) {
					throw new MapConfigurationFileException(
							"The reference to a field '" + key + "' " + "cannot be resolved to a field.");
				} else {
					keyField.keyField = linkedTo;
				}
			}

		} catch (MalformedURLException e) {
			throw new MapConfigurationFileException("MalformedURLExceltion is", e);
		} catch (IOException e) {
			throw new MapConfigurationFileException("IOException is", e);
		} catch (SaxonApiException e) {
			throw new MapConfigurationFileException("SaxonApiException is", e);
		}
	}

	@Override
	public boolean isConfigfileRequired() {
		return true;
	}

	@Override
	public boolean isNil(String mapIdentifier, int indexOfRow, XMLElementDefinition element) {
		
		// Always reports a value as present; a SQL NULL is not turned into a nil fact here.
		return false;
	}

	@Override
	public void save(MapperFileSaveInterface callback) throws MapException {
		//in the case that we have the default config file we create a valid config based on the input file
		if (bNewConfigFileCreated) {
			if (connections!= null && connections.size()>0) {
				SQLConnection conn = connections.values().iterator().next();
				if (callback.getChildrenFacts().hasNext() && conn.tablesByName.size()>0) {
					Vector<SQLTable> tbls = conn.tablesByName.values().iterator().next();
					if (tbls.size()>0) {
						SQLTable tbl = tbls.firstElement();
						//erase any previous identifier (it could be the default one that we have to replace if we are here), we replace whatever it could be
						identifiers.clear();
						createNewIdentifiers(callback.getChildrenFacts(),tbl);
					}
				}
			}
		}
		
		DTSContainer container = callback.getContainer();
		// the driver namespace is the default namespace of the document
		NamespaceBinding nsb = new NamespaceBinding("", sqlNs);
		
		XMLFragment root = new XMLFragment(container, "XBRLDataSourceSQL", nsb);
		XMLDocumentImpl doc = new XMLDocumentImpl(root);

		// Add a comment
		doc.addComment(" Sample configuration file for SQLDataSource content ");

		// Add namespaces
		root.addNamespace(nsb);
		// set xsi:schemaLocation
		root.addAttribute(new QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation", "xsi"), sqlNs + " "
				+ driverSchemaURI);

		// Gathered per connection so that every connection element is written before any data
		// element.
		ArrayList<Hashtable<String, Vector<SQLTable>>> dataList = new ArrayList<Hashtable<String, Vector<SQLTable>>>();
		
		for (Entry<String,SQLConnection> conEntry: connections.entrySet()) {
			XMLFragment connEl = new XMLFragment(container,"connection",nsb);
			root.addChild(connEl);
			connEl.addAttribute("id", conEntry.getKey());
			SQLConnection conn = conEntry.getValue();
			
			XMLFragment connDBEl = new XMLFragment(container,"url",nsb);
			connDBEl.setValue(conn.dbConnURL);
			connEl.addChild(connDBEl);

			if (conn.dbConnUser != null) {
				XMLFragment connUsrEl = new XMLFragment(container,"user",nsb);
				connEl.addChild(connUsrEl);
				connUsrEl.setValue(conn.dbConnUser);
			}
			
			if (conn.dbConnPassword != null) {
				XMLFragment connPassEl = new XMLFragment(container,"password",nsb);
				connEl.addChild(connPassEl);
				connPassEl.setValue(conn.dbConnPassword);
			}
			
			if (conn.dbConnProperties != null) {
				for (Entry<Object,Object> pro:conn.dbConnProperties.entrySet()) {
					XMLFragment connProEl = new XMLFragment(container,"property",nsb);
					connEl.addChild(connProEl);
					connProEl.addAttribute("name",pro.getKey().toString());
					connProEl.addAttribute("value", pro.getValue().toString());
				}
			}
			dataList.add(conn.tablesByName);		
		}		
		// now write a data element for each table of each connection
		for (Hashtable<String, Vector<SQLTable>> ndata : dataList) {
			for (Entry<String, Vector<SQLTable>> tablesData : ndata.entrySet()) {
				for (SQLTable tbl : tablesData.getValue()) {
					XMLFragment data = new XMLFragment(container,"data",nsb);
					root.addChild(data);
					data.addAttribute("connRef", tbl.conn.id);
					//we put the type depending on which is used, decimals or precision
					if (tbl.decimals_precision == ExactitudeMode.PRECISION) {
						XMLFragment dec = new XMLFragment(container,"precision",nsb);
						dec.setValue(tbl.format);
						data.addChild(dec);
					} else if (tbl.decimals_precision == ExactitudeMode.DECIMALS) {
						XMLFragment dec = new XMLFragment(container,"decimals",nsb);
						dec.setValue(tbl.format);
						data.addChild(dec);						
					}
					XMLFragment table = new XMLFragment(container,"table",nsb);
					data.addChild(table);
					table.setValue(tablesData.getKey());
					// the fields belonging to this table
					for (SQLField fld : identifiers.values() ) {
						if (fld.table == tbl) {
							XMLFragment field = new XMLFragment(container,"field",nsb);
							field.addAttribute("identifier", fld.identifier);
							field.addAttribute("name", fld.fieldName);
							// The count statement is found through the field's column position;
							// sample and placeholder fields have no position and write no count
							// attribute.
							Integer column = tbl.htFieldColumn.get(fld.fieldName);
							if (column != null && tbl.countSelect[column] != null) {
								field.addAttribute("count", tbl.countSelect[column]);
							}
							if (fld.keysSelect != null) {
								field.addAttribute("keys", fld.keysSelect);
							}
							// keyRef belongs to the data element, so any of its fields that has a
							// key field sets it.
							if (fld.keyField != null) {
								data.addAttribute("keyRef", fld.keyField.identifier);
							}
							data.addChild(field);
						}
					}
					if (tbl.explicitSelect) {
						XMLFragment statement = new XMLFragment(container,"statement",nsb);
						data.addChild(statement);
						statement.setValue(tbl.select);
					} else if (tbl.select != null) {
						String test = " where ";
						int i = tbl.select.indexOf(test);
						//if there is a query sentence to make a where we have to write it
						if (i >= 0) {
							String text = tbl.select.substring(i+test.length());
							XMLFragment select = new XMLFragment(container,"where",nsb);
							data.addChild(select);
							select.setValue(text);
						}
					}
				}
			}			
		}
		
		try {
			// The configuration URI must be a file URI here, since the File constructor accepts
			// only those.
			XMLTools.saveDocumentFile(new File(this.uriOfConfigFile), doc);
		} catch (FileNotFoundException e) {
			// TODO Treat the configuration file saving error
			throw new MapException("FileNotFoundException, cannot serialize configuration file. ", e);
		} catch (IOException e) {
			// TODO Treat the configuration file saving error
			throw new MapException("IOException, cannot serialize configuration file. ", e);
		}
	}
	
	
	/**
	 * for the moment this is a recursive function that can be made
	 * non-recursive, TODO
	 * 
	 * @param factsIterator
	 * @param aTable
	 */
	private void createNewIdentifiers(Iterator<MapperFact> factsIterator, SQLTable aTable) {
		// Walks the fact tree depth first and adds a placeholder field for every fact, nested ones
		// included, all on the same table. Names are numbered from the identifier count, so with
		// two already present the next is changeToRealField_3_TableA; a repeated map identifier
		// replaces the earlier entry without growing the count, so the next placeholder reuses the
		// number.
		if (factsIterator == null) {
			return;
		}
		while (factsIterator.hasNext()) {
			MapperFact fact = factsIterator.next();
			
			SQLField aField = new SQLField();
			aField.table = aTable;
			aField.fieldName = "changeToRealField_"+ (this.identifiers.size() + 1) +"_TableA";
			aField.identifier = fact.getMapIdentifier();
			
			this.identifiers.put(fact.getMapIdentifier(), aField);
			createNewIdentifiers(fact.getChildrenFacts(), aTable);
		}
		
	}

	@Override
	public void setConfigFile(URI uriOfConfigfile) {
		this.uriOfConfigFile = uriOfConfigfile;
	}

	@Override
	public void setContainer(DTSContainer container) {
	}

	@Override
	public void startOfDocument(XBRLInstance report, Object[] params, DTSLoadingBarInterface bar) throws MapException {
		// Accept Properties objects,
		// in case you want to add further key/value pairs programmatically
		if (params != null) {
			// Merges every Properties object among params into the variables for parseVars, then
			// opens all connections; the first failure ends with a MapException naming that
			// connection id.
			for (Object o : params) {
				if (o instanceof Properties) {
					this.variables.putAll((Properties) o);
				}
			}
		}

		for (SQLConnection conn : connections.values()) {
			try {
				conn.connect();
			} catch (Exception e) {
				throw new MapException("Cannot connect to database " + conn.id, e);
			}
		}
	}

	@Override
	public void startOfFact(String mapIdentifier, QName typeName) {
		// Makes getFormat and getFormatValue report the setting of the table behind this
		// identifier; an unknown identifier leaves the previous setting in place.
		SQLField aField = identifiers.get(mapIdentifier);
		if (aField != null) {
			this.currentFormat = aField.table.format;
			this.currentPrecision = aField.table.decimals_precision;
		}
	}

	@Override
	public void endOfFact(String mapIdentifier, QName typeName) {
		// Releasing the table's result makes the next fact read from this table query again
		// instead of reusing the old cursor.
		SQLField aField = identifiers.get(mapIdentifier);
		if (aField != null) {
			aField.table.clear();
		}
	}

	@Override
	public boolean isInputFileRequired() {
		return false;
	}

	/**
	 * Replaces variables in the form ${myvariable} with their
	 * value that were given at startup to this data source.
	 * @param query
	 */
	private String parseVars(String query) {
		// Plain text replacement, not a bound parameter: each ${name} becomes its value, so with
		// region=north the text 'where r='${region}'' becomes 'where r='north''. Entries whose key
		// or value is not a String are skipped, and a placeholder with no variable stays in the
		// SQL unchanged.
		for (Entry<Object, Object> e : this.variables.entrySet()) {
			Object k = e.getKey();
			if (k instanceof String) {
				Object v = e.getValue();
				if (v instanceof String) {
					query = query.replace("${" + 
							(String)k + "}", (String)v);
				}
			}
		}
		return query;
	}

	@Override
	public boolean isTupleSourceRequired() {
		return true;
	}

	@Override
	public String getSourceReference(String mapIdentifier, int indexOfRow, XBRLContext context, SimpleType type) {
		SQLField aSQLField = identifiers.get(mapIdentifier);
		// Reports the column name and the table's select as written, before any variable is
		// replaced.
		return "SQL field "+ aSQLField.fieldName + " from select statement: " + aSQLField.table.select;
	}

	@Override
	public boolean verifyRule(MapperSection se) {
		return true;
	}

	@Override
	public Object[] getMapIdentifierReferences(String mapIdentifier) {
		return null;
	}
}
