/*
 * Contract for a closable registry of listeners of one type.
 */
package com.obmetra.listeners;

public interface HasListeners<Listener>
{
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	public int getListenerCount();
	public void close();
	public boolean isClosed();
}
