/*
 * Carries the outcome of one storage run to listeners: either a status with the pojo and regular
 * forms of an instance or container plus a message, or a status with the exception. Each
 * constructor fills only its own fields and leaves the others null.
 */
package com.elbeno.xbrl.store;

import com.elbeno.xbrl.pojo.DTSContainer;
import com.elbeno.xbrl.pojo.XBRLInstance;

public class StorageEvent {
	public static final int OK=0;
	public static final int EXCEPTION=-1;
	private StoreXBRLThread thread;
	private XBRLInstance pojoInstance;
	private com.elbeno.xbrl.om.instance.XBRLInstance regularInstance;
	private DTSContainer pojoContainer;
	private com.elbeno.xbrl.om.DTSContainer regularContainer;
	private String message;
	private int status;
	private Exception exception;
	/**
	 * The designated element arguments are stored as the pojo and regular containers.
	 */
	public StorageEvent(StoreXBRLThread thread, int status, XBRLInstance pojoInstance, com.elbeno.xbrl.om.instance.XBRLInstance regularInstance, 
			DTSContainer pojoDesignatedElement, com.elbeno.xbrl.om.DTSContainer regularDesignatedElement, String message)
	{
		this.thread = thread;
		this.status = status;
		this.pojoInstance = pojoInstance;
		this.regularInstance = regularInstance;
		this.pojoContainer = pojoDesignatedElement;
		this.regularContainer = regularDesignatedElement;
		this.message = message;
	}
	/**
	 * Used for failures; every result field and the message stay null.
	 */
	public StorageEvent(StoreXBRLThread thread, int status, Exception ex)
	{
		this.thread = thread;
		this.status = status;
		this.exception = ex;
	}
	
	public String toString() {
		// Any status other than OK prints EXCEPTION followed directly by the exception message,
		// for example "Storage Event Status=EXCEPTIONdisk full".
		return "Storage Event Status=" + (status==OK ? "OK" : "EXCEPTION" + exception.getMessage());
	}
	public XBRLInstance getPojoInstance() {
		return pojoInstance;
	}
	public DTSContainer getPojoContainer() {
		return pojoContainer;
	}
	public String getMessage() {
		return message;
	}
	public com.elbeno.xbrl.om.instance.XBRLInstance getRegularInstance() {
		return regularInstance;
	}
	public com.elbeno.xbrl.om.DTSContainer getRegularContainer() {
		return regularContainer;
	}
	public int getStatus() {
		return status;
	}
	public Exception getException() {
		return exception;
	}
	public StoreXBRLThread getThread() {
		return thread;
	}
	

}
