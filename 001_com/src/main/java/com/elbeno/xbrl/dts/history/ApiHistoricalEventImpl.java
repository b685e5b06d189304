package com.elbeno.xbrl.dts.history;

/**
 * 
 * HistoricalEvent implementation for information inserted  
 * during API call
 * 
 */
public class ApiHistoricalEventImpl extends HistoricalEventImpl {

	private String sourceModule = null;
	private Object apiValue = null;

	/**
	 * 
	 * @param apiValue
	 * @param sourceModule - source module as identified by the
	 * insert call  
	 */
	public ApiHistoricalEventImpl(Object apiValue, String sourceModule) {
		// The message names the source module, so a null module appears as 'null' in the text.
		super("Additional information provided by '" + sourceModule + "' processor");
		this.apiValue  = apiValue;
		this.sourceModule = sourceModule;
	}

	/**
	 * API events are never human, so the text and HTML history views leave them out.
	 */
	@Override
	public boolean isHuman() {
		return false;
	}
	
	@Override
	public String getSourceModule() {
		return sourceModule;
	}

	@Override
	public Object getApiValue() {
		return apiValue;
	}

}
