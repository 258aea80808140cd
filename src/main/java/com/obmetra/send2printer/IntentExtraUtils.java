package com.obmetra.send2printer;

import java.io.Serializable;
import java.util.HashMap;

/** 
 * Passes extras between activities of the same process without serializing them.
 */
public class IntentExtraUtils implements Serializable {

	/**
	 * Unsynchronized map. A later put replaces the earlier value, and get() never removes
	 * anything, so values stay referenced. Contents are lost if the process dies.
	 */
	HashMap<String,Object> _hashmap = new HashMap<String,Object>();
	
	// object is maintained on a per-process basis
	static volatile IntentExtraUtils g_singleton = null;
	
	IntentExtraUtils() {}
	
	public void putExtra(String strKey, Object value) {
		
		_hashmap.put(strKey, value);
	}
	
	public Object getExtra(String strKey) {

		Object output = _hashmap.get(strKey);
		return output;
	}

	/** lazily created with double-checked locking */
	public static final IntentExtraUtils getSingleton() {
	
		// g_singleton must stay volatile for this double-checked locking to publish a fully built
		// instance.
		if (g_singleton == null) {
			synchronized (IntentExtraUtils.class) {
				if (g_singleton == null) {
					g_singleton = new IntentExtraUtils();
				}
			}
		}
		return g_singleton;
	}
}
