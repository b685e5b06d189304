package com.elbeno.xbrl.mapper.util;

/**
 * Interface that defines the ivents that generates and listener of the async loading of mapping document
 * @see LoadMapperInThread
 * 
 *
 */
public interface HasReceiveMappingLoadingEvents {

	/**
	 * Loading status possible values 
	 * 
	 *
	 */
	static public enum LoadingStatus {LOADING_RESULT_UNDEFINED, // not loaded yet 
		/**
		 * Reported when MapEngine throws XBRLRuntimeException; the error kept is an
		 * XBRLValidationException wrapping it.
		 */
		LOADING_RESULT_SUCCESS, // all ok
		LOADING_RESULT_ERROR_XBRLRUNTIMEEXCEPTION,//<- error for xbrlvalidation
		/**
		 * Also reported when no configuration URI was given.
		 */
		LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION,// <- configuration file error
		LOADING_RESULT_ERROR_XBRLVALIDATIONEXCEPTION,
		LOADING_RESULT_ERROR_OTHEREXCEPTION};// <- default exception
	
	/**
	 * Something happened 
	 * @param loader The LoadMapperInThread that started loading and sent the event
	 * @param status  the status of the loading
	 */
	public void loadingFinished (LoadMapperInThread loader, LoadingStatus status);
}
