package com.elbeno.xbrl.mapper.source;

import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.source.worksheet.AbstractWorksheetDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.tools.excel.ExcelRSCell;
import com.elbeno.xbrl.tools.excel.ExcelRSWorkbook;
import com.elbeno.xbrl.tools.excel.ExcelSheetPoint;
import com.elbeno.xbrl.tools.excel.ExcelSheetPointFactory;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;

import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.formula.ptg.AreaPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.Ref3DPxg;
import org.apache.poi.ss.formula.ptg.RefPtg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.LocaleUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel files DataSource implementation. This class is based on Apache Poi.
 */
public class ExcelDataSource extends AbstractWorksheetDataSource {

	private static final DecimalFormat decimalFormat = new DecimalFormat("################################.00000000000000000000000000000000", new DecimalFormatSymbols(Locale.US));
	private static final DecimalFormat integerFormat = new DecimalFormat("################################", new DecimalFormatSymbols(Locale.US));
	private static final DecimalFormat parseFormat = new DecimalFormat("################################.0000000000000000000000000000000", new DecimalFormatSymbols(Locale.getDefault()));
	private static final String VALUE_OBTAINED = "ExcelDataSource.VALUEOBTAINED"; //$NON-NLS-1$
	private Map<Workbook, FormulaEvaluator> htFormulaEvaluators = new HashMap<Workbook, FormulaEvaluator>();
	private Map<Workbook, URI> htBasePathFromWorkbook = new HashMap<Workbook, URI>();
	private Collection<Workbook> shallCloseWorkbook = new LinkedList<Workbook>();
	private Log log = LogFactory.getLog(ExcelDataSource.class);
	/** This field is set true to indicate that default language shall be used for footnote text */
	private boolean bUseDefaultLang = false;

	public void startOfDocument(XBRLInstance xml, Object[] fileNames, DTSLoadingBarInterface pProgressBar) throws MapException {

		LocaleUtil.setUserLocale(Locale.US);
		FormulaEvaluator evaluator = null;
		Collection<ExcelRSWorkbook> workbooks = new LinkedList<ExcelRSWorkbook>();

		for (Object fileName : fileNames) {
			if (fileName instanceof ExcelRSWorkbook) {
				workbooks.add((ExcelRSWorkbook)fileName);
			} else if (fileName instanceof Workbook) {
				workbooks.add(new ExcelRSWorkbook((Workbook)fileName));
			} else if (fileName instanceof File) {
				try {
					Workbook workbook = WorkbookFactory.create((File) fileName, null, true);
					workbooks.add(new ExcelRSWorkbook(workbook));
					htBasePathFromWorkbook.put(workbook, ((File) fileName).toURI());
					shallCloseWorkbook.add(workbook);
				} catch (InvalidFormatException | IOException e) {
					// unreadable files are skipped
				}
			}
		}
		for (ExcelRSWorkbook currentExcelRSWorkbook : workbooks) {
			Workbook workbook = currentExcelRSWorkbook.getWorkbook();
			evaluator = null;

			if (workbook instanceof HSSFWorkbook) {
				// Excel 2003
				final HSSFWorkbook hssfWorkbook = (HSSFWorkbook) workbook;
				evaluator = new HSSFFormulaEvaluator(hssfWorkbook);
			} else if (workbook instanceof XSSFWorkbook) {
				// Excel 2007
				final XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;
				evaluator = new XSSFFormulaEvaluator(xssfWorkbook);
			}
			if (evaluator != null) {
				evaluator.setIgnoreMissingWorkbooks(true);
				htFormulaEvaluators.put(workbook, evaluator);
			}

			startOfDocumentPrepareWorkbook(xml, currentExcelRSWorkbook, pProgressBar);
		}
	}

	@Override
	public void endOfDocument(XBRLInstance xml) {
		super.endOfDocument(xml);
		for (Workbook workbook : shallCloseWorkbook) {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		shallCloseWorkbook.clear();
	}

	public boolean isNil(String selectionString, int index, XMLElementDefinition conceptObj) {
		// the "selected" cell
		String sCellContent = ""; //$NON-NLS-1$
		ClsMapInfoBySheetPoint info = vData.get(index);
		Cell cell = null;

		/* get Excel Cell */
		try {
			final ExcelRSCell rsCell = (ExcelRSCell) info.getPoint().getCell();
			/* The cell from Selected NodeSet */
			cell = rsCell.getCell();
		} catch (SheetPointAccessException e) {
			return false;
		}

		/* get cell */
		switch (cell.getCellTypeEnum()) {
			case FORMULA:
				if (cell.getCachedFormulaResultTypeEnum() == CellType.STRING) {
					sCellContent = cell.getStringCellValue();
					return "nil".equalsIgnoreCase(sCellContent) || "n/a".equalsIgnoreCase(sCellContent);
				}
				// Numeric is never nil.
				break;
			case STRING:
				sCellContent = cell.getStringCellValue();
				return "nil".equalsIgnoreCase(sCellContent) || "n/a".equalsIgnoreCase(sCellContent);
			default:
				break;
		}
		return false;
	}

	// buildt up values for later output
	public AtomicValue getValue(String selectionString, int index, XBRLContext context,
			SimpleType type) throws MapException {

		this.bUseDefaultLang = false;
		
		/* Derive basic value type */
		SchemaType basicType = type;
		boolean bIsString = false;
		boolean bIsDecimal = false;
		boolean bIsDate = false;
		boolean bIsTime = false;
		boolean bIsBoolean = false;
		boolean bIsQName = false;
		boolean bIsBinary = false; // to take data from external file as binary
		boolean baseTypeFound = false;
		
		while (!baseTypeFound && type != null) {
			String name = basicType.getName();
			String namesace = basicType.getTargetNamespace();
			if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namesace)) {
				if ("string".equals(name) || "anyURI".equals(name) || "gYear".equals(name) || "gDay".equals(name)  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						|| "gYearMonth".equals(name) || "gMonthDay".equals(name) || "gMonth".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bIsString = true;
					baseTypeFound = true;
				} else if ("decimal".equals(name) || "float".equals(name) || "double".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bIsDecimal = true;
					baseTypeFound = true;
				} else if ("date".equals(name)) { //$NON-NLS-1$
					bIsDate = true;
					baseTypeFound = true;
				} else if ("time".equals(name)) { //$NON-NLS-1$
					bIsTime = true;
					baseTypeFound = true;
				} else if ("boolean".equals(name)) { //$NON-NLS-1$
					bIsBoolean = true;
					baseTypeFound = true;
				} else if ("duration".equals(name)) { //$NON-NLS-1$
					baseTypeFound = true;
				} else if ("QName".equals(name)) { //$NON-NLS-1$
					bIsQName = true;
					baseTypeFound = true;
				} else if ("base64Binary".equals(name)) { //$NON-NLS-1$
					bIsBinary = true;
					baseTypeFound = true;
				}
			}
			if (!baseTypeFound) {
				basicType = basicType.getBaseType();
			}
			if (basicType == null) {
				log.error("Cannot identify basic type based on type name " + type.getName());
				break;
			}
		}
		
		ClsMapInfoBySheetPoint info = vData.get(index);
		/* check if file must be opened */
		boolean bIsFile = bIsBinary;
		boolean bReadFile = false;
		boolean bReadHTML = false;
		String sMethod = info.getMapInfo().getMethod();
		if ("readFile".equals(sMethod) && !bIsBinary) //$NON-NLS-1$
		{
			bIsFile = true;
			bReadFile = true;
		} else if ("readHTML".equals(sMethod) && !bIsBinary) //$NON-NLS-1$
		{
			bIsFile = true;
			bReadHTML = true;
		}

		String sFileTitle = ""; //$NON-NLS-1$
		if (this.sDataFile != null)
			sFileTitle = " (" + this.sDataFile + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		/* The formal cell reference is saved that is used for Error messages. */
		toolTip = info.getPoint().toString();
		historyAboutFactCreation.append(bIsFile ? Messages.getString("ExcelDataSource.DATAFILE") //$NON-NLS-1$
				: Messages.getString("ExcelDataSource.DATACELL") + " " + toolTip + sFileTitle); //$NON-NLS-1$ //$NON-NLS-2$

		/* get Excel Cell */
		Cell cell = null;
		try {
			final ExcelRSCell rsCell = (ExcelRSCell) info.getPoint().getCell();
			/* The cell from Selected NodeSet */
			cell = rsCell.getCell();
		} catch (SheetPointAccessException e) {
			return null;
		}
		this.historyApiEvents.add(new ApiHistoricalEventImpl(cell, "ExcelWorkbook")); //$NON-NLS-1$

		/* get cell */
		final DataFormatter formatter = new DataFormatter();
		final DataFormatter englishFormatter = new DataFormatter(Locale.ROOT);

		try {
			switch (cell.getCellTypeEnum()) {
				case FORMULA:
					if( cell.getCachedFormulaResultTypeEnum() == CellType.ERROR ) {
						final String errorStr = "Error code: " + cell.getErrorCellValue();
						this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) + ": " + errorStr);
						return null;
					}

					if (bIsString) {
						/* as this is typed as string, filename of a reference are tried to be read in here */
						if (bIsFile) {
							/* String either as filename or internal text content to be desided below due to method */
							final RichTextString richTextStringCellValue = cell.getRichStringCellValue();
							String sFileName = richTextStringCellValue.getString();
							/* here we need the path of the Excel workbook to compose the path of XML instance */
							final Workbook excelWorkBook = cell.getSheet().getWorkbook();
							final URI excelWorkbookPath = htBasePathFromWorkbook.get(excelWorkBook);

							/* String either as filename or internal text content to be decided below due to method */
							String sContent = ""; //$NON-NLS-1$
							URI filePath = null;
							try {
								URI baseForResolvePath = excelWorkbookPath;
								if (baseForResolvePath == null) {
									baseForResolvePath = this.uriOfConfigFile;
								}
								filePath = baseForResolvePath.resolve(sFileName);
								if (bReadFile) {
									sContent = readFileContentAsString(filePath);
								} else if (bReadHTML) {
									sContent = readHTMLFileContentAsString(filePath);
								} else if (bIsBinary) {
									return readBinaryFileAsBase64(filePath);
								}
								if (sContent == null) {
									this.historyAboutFactCreation
											.append(" File " + filePath.toString() + " does not exist!"); //$NON-NLS-1$ //$NON-NLS-2$
									return null;
								}
							} catch (IllegalArgumentException e) {
								// sFileName is not a possible URI but a raw content
								sContent = sFileName;
							}
							return new StringValue(sContent);
						} else { // (!bIsFile)
							try {
								switch (cell.getCachedFormulaResultTypeEnum()) {
									case STRING:
										final RichTextString richTextStringCellValue = cell
												.getRichStringCellValue();
										String strout = richTextStringCellValue.getString();
										this.historyAboutFactCreation
												.append(" " + Messages.getString(VALUE_OBTAINED) + ": " + strout); //$NON-NLS-1$ //$NON-NLS-2$
										return new StringValue(strout);
									case NUMERIC:
										final double numericCellValue = cell.getNumericCellValue();
										this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED)
												+ ": " + numericCellValue); //$NON-NLS-1$ //$NON-NLS-2$
										try {
											return new DecimalValue(numericCellValue);
										} catch (final ValidationException e) {
											return new StringValue(e.getMessage());
										}
									case BOOLEAN:
										final boolean booleanCellValue = cell.getBooleanCellValue();
										this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) //$NON-NLS-1$
												+ ": " + booleanCellValue); //$NON-NLS-1$
										return BooleanValue.get(booleanCellValue);
									case ERROR:
										strout = "Error code: " + cell.getErrorCellValue();
										this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) //$NON-NLS-1$
												+ ": " + strout); //$NON-NLS-1$
										return null;
									default:
										return null;
								}
							} catch (final IllegalStateException ex) {
								return null;
							}
						}
					}
					if (bIsDecimal) {
						/* Formula type or decimal shall be extracted as double */
						final Workbook workbook = cell.getSheet().getWorkbook();
						final FormulaEvaluator evaluator = htFormulaEvaluators.get(workbook);
						double d;
						boolean bFormulaIsDependant = false;
						if (evaluator != null) {
							final String cellFormula = cell.getCellFormula();
							bFormulaIsDependant = checkFormulaDependants(cellFormula, cell);
							try {
								CellValue compValue = evaluator.evaluate(cell);

								switch (compValue.getCellTypeEnum()) {
									case STRING:
										// cell with string array formula
										d = Double.valueOf(compValue.getStringValue());
										break;
									case ERROR:
										d = 0.0;
										final String errorStr = "Error code: " + compValue.getErrorValue();
										this.historyAboutFactCreation
												.append(" " + Messages.getString(VALUE_OBTAINED) + ": " + errorStr);
										break;
									case NUMERIC:
										d = compValue.getNumberValue();
										break;
									default:
										d = 0;
										this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) //$NON-NLS-1$
												+ ": Formula Evaluation is not a number"); //$NON-NLS-1$
										break;
								}

							} catch (NotImplementedException e) {
								d = getValueFromNonComputableFormulaCell(cell);
							} catch (RuntimeException e) {
								this.historyAboutFactCreation.append(" ");
								this.historyAboutFactCreation
										.append(String.format(Messages.getString("ExcelDataSource.EVALUATIONPROBLEM"), cellFormula, e.getMessage()));
								try {
									d = getValueFromNonComputableFormulaCell(cell);
								} catch (MapException me) {
									throw new MapException("Excel cell is:" + info.getPoint().toString(), me);
								}
							}
						} else {
							d = getValueFromNonComputableFormulaCell(cell);
						}

						/*
						 * take the scaling from cell with specification in the
						 * FormatDataString
						 */

						short numberformat = cell.getCellStyle().getDataFormat();
						String formatstr = cell.getCellStyle().getDataFormatString();

						if( ((numberformat == 0) && "General".equals(formatstr)) ||
								((numberformat == 49) && "@".equals(formatstr) ||
										((numberformat == 11) && ("0.00E+00".equals(formatstr)))) ||
								formatstr.startsWith("#\\ ") ) {
							// Cells "General" are treated as number format
							numberformat = 4;
							formatstr = "#0.00";
						}

						// Custom format may contain other stuff than formatting such as placeholders
						// _ [U+005F LOW LINE] : Skip the next character in the format in the rendered result.
						// \ [U+005C REVERSE SOLIDUS] : An escape character for just the next character in the format.
						// * [U+002A ASTERISK] : Repeat the next character in the format to fill the cell width.
						// "..." [U+0022 QUOTATION MARK] : The literal characters inside quotation marks are shown as-is.
						// @ [U+0040 COMMERCIAL AT] : Indicate where to display the text in the rendered result.
						String cleanFmtStr = cleanFormatStr(formatstr);

						// Some cells' custom format ends with , that is counted as thousand, let's strip it and add 3 zeroes to the value
						int fmtStrEndsWithSome0s = 0;
						for (int i = cleanFmtStr.length() - 1; (i >= 0) && (cleanFmtStr.charAt(i) == ','); i--) {
							fmtStrEndsWithSome0s++;
						}

						String output = englishFormatter.formatRawCellContents(d, numberformat, cleanFmtStr);

						final StringBuilder outB = new StringBuilder(output);
						while (fmtStrEndsWithSome0s > 0) {
							outB.append("000");
							fmtStrEndsWithSome0s--;
						}

						BigDecimal bdB;
						try {
							bdB = new BigDecimal(TextTools.extractNumber(outB.toString()));
						} catch (NumberFormatException e) {
							if( cell instanceof  XSSFCell) {
								bdB = new BigDecimal(Double.toString(d));
							} else {
								bdB = new BigDecimal(decimalFormat.format(d));
							}
						}

						this.historyAboutFactCreation
								.append(" " + Messages.getString(VALUE_OBTAINED) + ": " + d);

						/*
						 * zero policy (plain number) : ZeroValuePolicy.BLANKCELL and case number is 0 return null
						 * unless the formula depends on other cells with a nonzero value
						 */
						if (d == 0 && !bFormulaIsDependant && info.getMapInfo().getZeroValuePolicy()
								.equals(ZeroValuePolicyType.BLANKCELL)) {
							return null;
						}
						// The multiplier is built from its text form to avoid binary rounding errors
						BigDecimal bdD;
						if (Math.abs(info.getMapInfo().getMult()) % 1 == 0) {
							bdD = new BigDecimal(integerFormat.format(info.getMapInfo().getMult()));
						} else {
							bdD = new BigDecimal(decimalFormat.format(info.getMapInfo().getMult()));
						}

						BigDecimal mple = bdB.multiply(bdD);

						if( (numberformat == 10) || (numberformat == 9) ) {
							// If number represents percentage, divide by 100
							mple = mple.movePointLeft(2);
						}

						final DecimalValue a = applyRounding(mple, info.getMapInfo().getRound());

						this.historyAboutFactCreation
								.append(", " + Messages.getString("ExcelDataSource.VALUEPRODUCED") + ": " + a); //$NON-NLS-1$
						return a;
					} else if (bIsBoolean) {
						/* Formula type or boolean shall be extracted as boolean */
						final FormulaEvaluator evaluator = htFormulaEvaluators.get(cell.getSheet().getWorkbook());
						boolean b;
						if (evaluator != null) {
							try {
								b = evaluator.evaluate(cell).getBooleanValue();
							} catch( RuntimeException e) {
								try {
									b = getBooleanValueFromNonComputableFormulaCell(cell);
								} catch (MapException me) {
									throw new MapException("Excel cell is:" + info.getPoint().toString(), me);
								}
							}
						} else {
							b = cell.getBooleanCellValue();
						}
						return BooleanValue.get(b);
					} else if (bIsQName) {
						/* QName shall be extracted as a string from formula, in QName format */
						String strQName;
						if( cell.getCachedFormulaResultTypeEnum() == CellType.ERROR ) {
							final String errorStr = "Error code: " + cell.getErrorCellValue();
							this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) + ": " + errorStr);
							return null;
						}
						if( cell.getCachedFormulaResultTypeEnum() != CellType.STRING ) {
							final FormulaEvaluator evaluator = htFormulaEvaluators.get(cell.getSheet().getWorkbook());
							final CellValue compValue = evaluator == null ? null : evaluator.evaluate(cell);
							if(compValue == null || compValue.getCellTypeEnum() != CellType.STRING) {
								this.historyAboutFactCreation.append(" "
										+ Messages.getString("ExcelDataSource.VALUEOBTAINED")
										+ ": "
										+ "Formula value is error even after evaluation. Cannot convert to QName");
										return null;
							} else {
								strQName = TextTools.unquote(compValue.formatAsString());
							}
						} else {
							strQName = cell.getRichStringCellValue().getString();
						}
						return XMLTools.qnameValue(XMLTools.qnameFromJClark(strQName));
					} else if ((bIsDate || bIsTime) && cell.getCachedFormulaResultTypeEnum() == CellType.NUMERIC) {
						return calendarValue(cell.getDateCellValue(), bIsTime);
					} else { // !bIsDecimal
						return new StringValue(cell.getStringCellValue());
					}
				case STRING:
					final Workbook workbook;
					if (bIsFile) {
						/* String either as filename or internal text content to be desided below due to method */
						final RichTextString richTextStringCellValue = cell.getRichStringCellValue();
						String sFileName = richTextStringCellValue.getString();
						/* here we need the path of the Excel workbook to compose the path of XML instance */
						workbook = cell.getSheet().getWorkbook();
						final URI excelWorkbookPath = htBasePathFromWorkbook.get(workbook);

						/* String either as filename or internal text content to be decided below due to method */
						String sContent = ""; //$NON-NLS-1$
						URI filePath = null;
						try {
							URI baseForResolvePath = excelWorkbookPath;
							if (baseForResolvePath == null) {
								baseForResolvePath = this.uriOfConfigFile;
							}
							filePath = baseForResolvePath.resolve(sFileName);
							if (bReadFile) {
								sContent = readFileContentAsString(filePath);
							} else if (bReadHTML) {
								sContent = readHTMLFileContentAsString(filePath);
							} else if (bIsBinary) {
								return readBinaryFileAsBase64(filePath);
							}
							if (sContent == null) {
								this.historyAboutFactCreation
										.append(" File " + filePath.toString() + " does not exist!"); //$NON-NLS-1$ //$NON-NLS-2$
								break;
							}
						} catch (IllegalArgumentException e) {
							// filename is wrong and is treated as raw text
							sContent = sFileName;
						}
						return new StringValue(sContent);
					} else if (bIsQName) {
						String strQName = cell.getRichStringCellValue().getString();
						return XMLTools.qnameValue(XMLTools.qnameFromJClark(strQName));
					} else {
						/* no way to ensure what really the cell can bring (type string but possible decimal content). */
						final String str = formatter.formatCellValue(cell);
						if (bIsDecimal) {
							if (str == null || str.trim().isEmpty()) {
								return null;
							} else if ("nil".equals(str)) { //$NON-NLS-1$
								return new StringValue("FactValueMustBeNil");
							}
						}
						return new StringValue(str);
					}
				case NUMERIC:
					if (bIsDecimal) {
						/* Formula type or decimal shall be extracted as double */
						final double numericCellValue = cell.getNumericCellValue();

						this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) + ": " //$NON-NLS-1$ //$NON-NLS-2$
								+ numericCellValue);

						/*
						 * zero policy (plain number) : ZeroValuePolicy.BLANKCELL and case number is 0 return null
						 */
						if (info.getMapInfo().getZeroValuePolicy().equals(ZeroValuePolicyType.BLANKCELL)
								&& numericCellValue == 0) {
							return null;
						}

						/*
						 * take the scaling from cell with specification in the
						 * FormatDataString
						 */

						short numberformat = cell.getCellStyle().getDataFormat();
						String formatstr = cell.getCellStyle().getDataFormatString();

						if( ((numberformat == 0) && "General".equals(formatstr)) ||
								((numberformat == 49) && "@".equals(formatstr) ||
										((numberformat == 11) && ("0.00E+00".equals(formatstr)))) ||
								formatstr.startsWith("#\\ ") ) {
							// Cells "General" and "@":Text are treated as number format
							numberformat = 4;
							formatstr = "#0.00";
						}

						// Custom format may contain other stuff than formatting such as placeholders
						// _ [U+005F LOW LINE] : Skip the next character in the format in the rendered result.
						// \ [U+005C REVERSE SOLIDUS] : An escape character for just the next character in the format.
						// * [U+002A ASTERISK] : Repeat the next character in the format to fill the cell width.
						// "..." [U+0022 QUOTATION MARK] : The literal characters inside quotation marks are shown as-is.
						// @ [U+0040 COMMERCIAL AT] : Indicate where to display the text in the rendered result.
						String cleanFmtStr = cleanFormatStr(formatstr);

						// Some cells' custom format ends with , that is counted as thousand, let's strip it and add 3 zeroes to the value
						int fmtStrEndsWithSome0s = 0;
						for (int i = cleanFmtStr.length() - 1; (i >= 0) && (cleanFmtStr.charAt(i) == ','); i--) {
							fmtStrEndsWithSome0s++;
						}

						String output = englishFormatter.formatRawCellContents(numericCellValue, numberformat, cleanFmtStr);

						final StringBuilder outB = new StringBuilder(output);
						while (fmtStrEndsWithSome0s > 0) {
							outB.append("000");
							fmtStrEndsWithSome0s--;
						}

						BigDecimal bdB = null;
						try {
							bdB = new BigDecimal(TextTools.extractNumber(outB.toString()));
						} catch (NumberFormatException e) {
							// handled below
						}

						// When the formatted text cannot be parsed, the raw number is used
						if(bdB == null) {
							if( cell instanceof  XSSFCell) {
								bdB = new BigDecimal(Double.toString(numericCellValue));
							} else {
								bdB = new BigDecimal(decimalFormat.format(numericCellValue));
							}
						}
						// The multiplier is built from its text form to avoid binary rounding errors
						BigDecimal bdD;
						if (Math.abs(info.getMapInfo().getMult()) % 1 == 0) {
							bdD = new BigDecimal(integerFormat.format(info.getMapInfo().getMult()));
						} else {
							bdD = new BigDecimal(decimalFormat.format(info.getMapInfo().getMult()));
						}

						BigDecimal mple = bdB.multiply(bdD);

						if( (numberformat == 10) || (numberformat == 9) ) {
							// If number represents percentage, divide by 100
							mple = mple.movePointLeft(2);
						}

						final DecimalValue a = applyRounding(mple, info.getMapInfo().getRound());

						this.historyAboutFactCreation
								.append(", " + Messages.getString("ExcelDataSource.VALUEPRODUCED") + ": " + a); //$NON-NLS-1$
						return a;
					} else if (bIsDate || bIsTime) {
						return calendarValue(cell.getDateCellValue(), bIsTime);
					} else if (bIsBoolean) {
						return BooleanValue.get(Boolean.parseBoolean(formatter.formatCellValue(cell)));
					} else { // No problem when passing numeric data to string
						return new StringValue(formatter.formatCellValue(cell));
					}
				case BOOLEAN:
					return BooleanValue.get(cell.getBooleanCellValue());
				case ERROR:
					this.historyAboutFactCreation.append(" " + Messages.getString(VALUE_OBTAINED) + ": #Error"); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				case BLANK:
					return null;
				default:
					throw new MapException("Cannot get the value on cell " + info.getPoint().toString()
							+ " unknown cell type.");
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new MapException("Excel cell is:" + info.getPoint().toString(), e);
		}
		return null;
	}

	/**
	 * The date of a date cell, or its time of day for a time concept, without milliseconds and
	 * without time zone.
	 */
	private static AtomicValue calendarValue(Date date, boolean bIsTime) {
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.set(Calendar.MILLISECOND, 0); // remove milliseconds
		if (bIsTime) {
			return new TimeValue(cal, Integer.MIN_VALUE); // no timezone
		}
		return new DateValue(cal, Integer.MIN_VALUE); // no timezone
	}

	/**
	 * Clean custom format string to keep only those characters with formatting semantics 
	 */
	private String cleanFormatStr(String formatstr) {
		boolean takeNext = false;
		StringBuilder cleanFmtStr = new StringBuilder();
		for (char ch : formatstr.toCharArray()) {
			if (takeNext) {
				takeNext = false;
			} else {
				takeNext = (ch == '_');
				if (!takeNext) {
					// 0/#: placeholder for digits
					// .: decimal separator
					// ,: thousands separator
					// -: sign
					// ;: separator for positive , negative and 0 values
					// E: scientific notation
					// %: percent sign
					// \u2030 : per mille sign
					// \u00A4 : currency sign
					if ((ch == '0') || (ch == '#') ||
							(ch == '.') || (ch == ',') || (ch == '-') || (ch == ';') ||
							(ch == 'E') ||
							(ch == '%') || (ch == '\u2030') ||
							(ch == '\u00A4') ||
							(ch == '\'')  ) {
						cleanFmtStr.append(ch);
					}
				}
			}
		}

		return cleanFmtStr.toString();
	}
	/**
	 * Check all formula cells' dependants to find if they result in a nonzero value
	 * 
	 * @param cellFormula
	 * @param cell
	 * @return true if a cell with  nonzero value is found
	 * @throws MapException
	 */
	private boolean checkFormulaDependants(String cellFormula, Cell cell) throws MapException {
		FormulaParsingWorkbook fpWorkbook = null;
		Workbook workbook = cell.getSheet().getWorkbook();

		if (workbook instanceof XSSFWorkbook) {
			fpWorkbook = XSSFEvaluationWorkbook.create((XSSFWorkbook) workbook);
		} else if (workbook instanceof HSSFWorkbook) {
			fpWorkbook = HSSFEvaluationWorkbook.create((HSSFWorkbook) workbook);
		}
		if (fpWorkbook != null) {
			HashSet<UsedCell> usedCellsSet = new HashSet<UsedCell>();
			usedCellsSet.add(new UsedCell(cell));

			return recurseCheckFormulaDependants(cellFormula, cell, fpWorkbook, usedCellsSet);
		}

		return false;
	}

	/**
	 * Recursively checks the cells referenced by a formula for a nonzero value
	 * 
	 * @param cellFormula
	 * @param cell
	 * @param fpWorkbook
	 * @param usedCellsSet
	 * @return true if a cell with nonzero value is found
	 * @throws MapException
	 */
	private boolean recurseCheckFormulaDependants(String cellFormula, Cell cell, FormulaParsingWorkbook fpWorkbook,
			HashSet<UsedCell> usedCellsSet) throws MapException {

		Ptg[] ptgs = FormulaParser.parse(cellFormula, fpWorkbook, FormulaType.CELL,
				cell.getSheet().getWorkbook().getSheetIndex(cell.getSheet()));

		for (Ptg ptg : ptgs) {
			if ((ptg.getPtgClass() == Ptg.CLASS_VALUE) && (ptg instanceof RefPtg)) {
				// reference to a cell in same spreadsheet
				RefPtg refPtg = ((RefPtg) ptg);
				Row row = cell.getSheet().getRow(refPtg.getRow());
				if (row == null)
					continue;
				if (checkCell(row.getCell(refPtg.getColumn()), fpWorkbook, new HashSet<UsedCell>(usedCellsSet))) {
					return true;
				}
			} else if ((ptg.getPtgClass() == Ptg.CLASS_VALUE) && (ptg instanceof Ref3DPxg)) {
				// reference to a cell in another spreadsheet
				Ref3DPxg ref3dPxg = ((Ref3DPxg) ptg);
				Workbook otherworkbook = cell.getSheet().getWorkbook();
				Sheet otherSheet = null;
				int extWb = ref3dPxg.getExternalWorkbookNumber();
				if (extWb <= 0) { // seek sheet in same workbook
					otherSheet = otherworkbook.getSheet(ref3dPxg.getSheetName());
				}

				if (otherSheet != null) {
					Row row = otherSheet.getRow(ref3dPxg.getRow());
					if (row == null)
						continue;
					if (checkCell(row.getCell(ref3dPxg.getColumn()), fpWorkbook, new HashSet<UsedCell>(usedCellsSet))) {
						return true;
					}
				} else { // sheet not found in this workbook
					// Anyway, try to get the cached value
					if (cell.getCachedFormulaResultTypeEnum() == CellType.NUMERIC) {
						double res = cell.getNumericCellValue();
						if (checkValue(res)) {
							return true;
						}
					}
					return false;
				}
			} else if ((ptg.getPtgClass() == Ptg.CLASS_REF) && (ptg instanceof AreaPtg)) {
				AreaPtg areaPtg = (AreaPtg) ptg;
				int firstRow = areaPtg.getFirstRow();
				int lastRow = areaPtg.getLastRow();
				int firstColumn = areaPtg.getFirstColumn();
				int lastColumn = areaPtg.getLastColumn();
				for (int row = firstRow; row <= lastRow; row++) {
					Row r = cell.getSheet().getRow(row);
					if (r == null)
						continue;
					for (int column = firstColumn; column <= lastColumn; column++) {
						Cell childCell = r.getCell(column);
						if (checkCell(childCell, fpWorkbook, new HashSet<UsedCell>(usedCellsSet))) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/***
	 * check if cell has a value or is referencing to a cell with some value
	 * 
	 * @param cell
	 * @param fpWorkbook
	 * @param usedCellsSet
	 * @return true if a cell with nonzero value is found
	 * @throws MapException
	 */
	private boolean checkCell(Cell cell, FormulaParsingWorkbook fpWorkbook, HashSet<UsedCell> usedCellsSet)
			throws MapException {

		if (cell == null) {
			return false;
		}

		UsedCell nextUsedCell = new UsedCell(cell);
		if (usedCellsSet.contains(nextUsedCell)) {
			throw new MapException("Circular reference " + nextUsedCell.toString());
		} else {
			usedCellsSet.add(nextUsedCell);
		}

		switch (cell.getCellTypeEnum()) {
		case FORMULA:
			if (recurseCheckFormulaDependants(cell.getCellFormula(), cell, fpWorkbook, usedCellsSet)) {
				return true;
			}
			break;
		case NUMERIC:
			if (checkValue(cell.getNumericCellValue())) {
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * return true if the value is considered to have some impact in fact value
	 */
	private boolean checkValue(double numericCellValue) {
		return (numericCellValue != 0);
	}

	@Override
	public Object getFootnote(String selectionString, int index, XBRLFact f) {

		this.bUseDefaultLang = false;
		
		final ClsMapInfoBySheetPoint info = vData.get(index);
		// Cell comments are only read when configured
		if (!info.getMapInfo().getComments()) {
			return super.getFootnote(selectionString, index, f);
		}
		Cell cell = null;
		/* get Excel Cell */
		try {
			final ExcelRSCell rsCell = (ExcelRSCell) info.getPoint().getCell();
			/* The cell from Selected NodeSet */
			cell = rsCell.getCell();
		} catch (SheetPointAccessException e) {
			return null;
		}
		this.bUseDefaultLang = true;
		final Comment comment = cell.getCellComment();
		if (comment == null) {
			return null;
		}
		return comment.getString().getString();
	}

	 // Determine language of footnote text
    @Override
    public String getFootnoteLang(String selectionString, int index, XBRLFact f, Object footnote) {
    	if( bUseDefaultLang ) {
    		// this text is determined from Java default language
    		return Locale.getDefault().getLanguage();
    	} else {
    		return super.getFootnoteLang(selectionString, index, f, footnote);
    	}
    }

    /**
	 * Tries to get Numeric value from a cell, if can't it will try to get its formatted
	 * value and to convert it into a double  
	 * @param cell
	 * @return
	 * @throws MapException
	 */
	private double getValueFromNonComputableFormulaCell(Cell cell) throws MapException {
		double d = 0;
		try {
			d = cell.getNumericCellValue();
		} catch ( Exception notNumericException ) {
			try {
				d = parseFormat.parse(cell.getStringCellValue()).doubleValue();
			} catch (Exception notAnyException) {
				throw new MapException(notAnyException);
			}
		}
		return d;
		
	}
	/**
	 * Tries to get boolean value from a cell, if can't it will try to get its formatted
	 * value and to convert it into a boolean value  
	 * @param cell
	 * @return
	 * @throws MapException
	 */
	private boolean getBooleanValueFromNonComputableFormulaCell(Cell cell) throws MapException {
		boolean b;
		try {
			b = cell.getBooleanCellValue();
		} catch ( Exception notBooleanException ) {
			try {
				b = Boolean.parseBoolean(cell.getStringCellValue());
			} catch (Exception notAnyException) {
				throw new MapException(notAnyException);
			}
		}
		return b;
		
	}

	public Object getSampleData(Object inputData) throws MapException {
		String sNote = "\ninput is not recognized as valid source. Valid sources are: a string with the excel file name or an instance of org.apache.poi.ss.usermodel.Workbook or an instance of com.elbeno.xbrl.tools.excel.ExcelRSWorkbook an instance of java.io.File pointing to an Excel file.";
		
		if (inputData instanceof String || inputData instanceof File) {
			try {
				File f = null;
				if (inputData instanceof String) {
					f = new File((String)inputData);
				} else {
					f = (File)inputData;
				}
				Workbook workbook = WorkbookFactory.create( f, null, true);
				this.htBasePathFromWorkbook.put(workbook, f.toURI());
				return new ExcelRSWorkbook(workbook);
			} catch (FileNotFoundException e) {
				sNote = "\nFile not found!\n" + e.getMessage();
			} catch (IOException e) {
				sNote = "\nError reading input file\n" + e.getMessage();
			} catch (InvalidFormatException | IllegalArgumentException  e) {
				sNote = "\nInvalid format. Wrong file name?\n" + e.getMessage();
			}
		} else if (inputData instanceof Workbook) {
			return new ExcelRSWorkbook((Workbook)inputData);
		} else if (inputData instanceof ExcelRSWorkbook) {
			return inputData;
		}
		throw new MapException("Input data cannot be transformed into an Excel Workbook." + sNote);
	}
	
	public void setContainer(DTSContainer container) {
		// nothing to set for this data source
	}
	
	public SheetPointFactory getSheetPointFactory() {
		return new ExcelSheetPointFactory();
	}

	protected void clearAtEndOfDocument() {
		for (Workbook workbook : this.htBasePathFromWorkbook.keySet()) {
			try {
				workbook.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		this.htFormulaEvaluators.clear();
		this.htBasePathFromWorkbook.clear();
	}

	public String getTooltip() {
		return toolTip;
	}

	private static class UsedCell {
		int row;
		int col;
		String sheetName;

		UsedCell(Cell cell) {
			row = cell.getRowIndex();
			col = cell.getColumnIndex();
			sheetName = cell.getSheet().getSheetName();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + col;
			result = prime * result + row;
			result = prime * result + ((sheetName == null) ? 0 : sheetName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof UsedCell)) {
				return false;
			}
			UsedCell other = (UsedCell) obj;
			if (col != other.col) {
				return false;
			}
			if (row != other.row) {
				return false;
			}
			if (sheetName == null) {
				if (other.sheetName != null) {
					return false;
				}
			} else if (!sheetName.equals(other.sheetName)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			ExcelSheetPoint esp = new ExcelSheetPoint(this.sheetName, null, this.row, (short)this.col);
			return esp.toString();
		}

	}
}
