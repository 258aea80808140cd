/*
 * Adds a result slot that subclasses fill in runInBackground and callers read after
 * runWithTimeout.
 */
package com.obmetra.timeout;

public abstract class TimeoutReturnObject extends TimeoutBackground
{
	public Object m_object = null;
	
	public TimeoutReturnObject()
	{
		super();
		
		m_object = null;
	}
}
