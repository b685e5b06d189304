package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.workbooks.SheetPointAccessException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * Macro variables for each thread. A variable set on one thread is not visible on another.
 */
public class VariablesResolver {

	private VariablesResolver() {
	}

	/**
	 * Macro variables by name, each pointing to the sheet point holding its value
	 */
	private Map<String, ExcelSheetPoint> macroVariables = new HashMap<>();

	private static ThreadLocal<VariablesResolver> byThreadInstance = new ThreadLocal<VariablesResolver>();

	/**
	 * Created lazily. After clean() drops the instance, this returns a new, empty one, so don't
	 * hold the returned reference across calls that may clean.
	 */
	public static VariablesResolver getInstance() {
		VariablesResolver ret = byThreadInstance.get();
		if (ret == null) {
			ret = new VariablesResolver();
			byThreadInstance.set(ret);
		}
		return ret;
	}

	private static void remove() {
		byThreadInstance.remove();
	}

	/**
	 * Remove a variable definition
	 * 
	 * @param key
	 *            the variable
	 */
	public void removeVariable(String key) {
		// Removing the last variable also drops this thread's instance.
		macroVariables.remove(key);
		clean();
	}

	/**
	 * If the cell's text equals a variable name, the content of the variable's point is returned
	 * instead. That content is resolved the same way, so variables can chain.
	 */
	public RichTextString resolve(ExcelSheetPoint sp) throws SheetPointAccessException {
		RichTextString rtsval = sp.getCell().getCell().getRichStringCellValue();
		String value = rtsval.getString();
		ExcelSheetPoint ssp = macroVariables.get(value);
		if (ssp != null) {
			rtsval = ssp.getContent();
		}
		return rtsval;
	}

	/**
	 * Store a variable
	 * 
	 * @param variable
	 *            the variable
	 * @param value
	 *            the value
	 * @param LOG
	 *            the logger to use
	 */
	public void setVariable(String variable, ExcelSheetPoint value, Logger LOG) {
		// Redefining a variable overwrites it and only logs a warning.
		if (macroVariables.containsKey(variable)) {
			if (LogUtils.isEnabledFor(LOG, Level.WARN)) {
				LOG.log(Level.WARN, "Variable: " + variable + " value redefinition.");
			}
		}
		macroVariables.put(variable, value);
	}

	/**
	 * Drop the per-thread instance when no variables are defined
	 * 
	 */
	public void clean() {
		// An instance with no variables is removed, so idle threads keep nothing.
		if (macroVariables.size() == 0) {
			remove();
		}
	}
}
