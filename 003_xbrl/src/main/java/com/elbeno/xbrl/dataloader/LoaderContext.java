/*
 * Bundles a loader engine with an insertion-ordered map of extra values; load hands each source to
 * that engine together with this context.
 */
package com.elbeno.xbrl.dataloader;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.xml.transform.Source;

public final class LoaderContext {
	private LoaderEngine engine = null;
	private LinkedHashMap<String,Object> lmExtra = new LinkedHashMap<String,Object>();
	
	LoaderContext(LoaderEngine engine) {
		this.engine = engine;
	}
	
	/**
	 * The engine picks the matching DTS and passes this same context on to the chosen loader.
	 */
	public Object[] load(Source source) throws LoaderException {
		return engine.load(source, this);
	}
	
	public Collection<String> getExtraKeys() {
		return lmExtra.keySet();
	}
	
	public Object getExtra(String key) {
		return lmExtra.get(key);
	}
	
	public void setExtra(String key, Object value) {
		lmExtra.put(key, value);
	}
}
