/*
 * Holds the state every ESEF rule shares, the processor and the library it belongs to, and decides
 * whether the rule is enabled. Both fields start null and are set only through their setters.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary;

public abstract class ESEFRule implements QualityCheck<ESEFProcessor>{
	private ESEFProcessor processor=null;
	private QualityCheckProviderLibrary<ESEFProcessor> library=null;
	
	
	@Override
	public final boolean isEnabled() {
		ESEFProcessor processor=getProcessor();
		if(processor!=null){
			String key=ESEFProcessor.getPropertyKey(getRuleCode());
			// The container property named after the rule code overrides the default. A missing
			// property yields "true", and any value other than "true" in any case parses to false.
			return Boolean.parseBoolean(processor.getContainer().getProperties().getProperty(key,Boolean.toString(isDefaultEnabled())));
		}else{
			return isDefaultEnabled();
		}
	}

	@Override
	public final boolean isDefaultEnabled() {
		return true;
	}

	@Override
	public final QualityCheckProviderLibrary<ESEFProcessor> getLibrary() {
		return library;
	}

	@Override
	public final void setLibrary(QualityCheckProviderLibrary<ESEFProcessor> library) {
		this.library=library;
	}

	@Override
	public final ESEFProcessor getProcessor() {
		return processor;
	}
	
	
	@Override
	public void setProcessor(ESEFProcessor processor) {
		this.processor=processor;
	}


}
