package com.obmetra.common;

import java.util.concurrent.ThreadFactory;

/** thread factory that allows creation of threads with specific names. */
public class NamedThreadFactory implements ThreadFactory {
	String m_strName;
	public NamedThreadFactory(String strName) { m_strName = strName; }
	
	/**
	 * Every thread from one factory gets the same name, without numbering.
	 */
	public Thread newThread(Runnable r) {
		Thread output = new Thread(r);
		output.setName(m_strName);
		return output;
	}

}
