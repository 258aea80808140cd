/*
 * Broadcasts each call made on the public fire proxy to every registered listener of one interface
 * type, returning the result of the last listener that returned normally. The listener list is
 * copy-on-write, so a broadcast iterates a snapshot and registration during it does not disturb
 * the loop. Closing nulls the list, after which registration is ignored, the count is zero and
 * calls on fire do nothing.
 */
package com.obmetra.listeners;

import com.obmetra.common.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class InterfaceListeners<DerivedListener> implements InvocationHandler, HasListeners<DerivedListener>
{
	public DerivedListener fire = null;
	
	CopyOnWriteArrayList<DerivedListener> m_vListeners = new CopyOnWriteArrayList<DerivedListener>();
	
	Class[] m_interfaces;
	/**
	 * clsListener must be an interface for the proxy to be built; its super-interfaces are kept
	 * for logInvokeException.
	 */
	public InterfaceListeners(Class<DerivedListener> clsListener)
	{	
		m_interfaces = clsListener.getInterfaces();
		fire = (DerivedListener) Proxy.newProxyInstance( 
							clsListener.getClassLoader(),
							new Class[]{clsListener},
							this);
	}

	public void addListener(DerivedListener listener) {
		assert listener != null;
		// Duplicates by equals are skipped, so a listener is called once per broadcast.
		if (listener != null && !isClosed() && !m_vListeners.contains(listener)) {
			m_vListeners.add(listener);
		}
	}
	
	public void replaceListener(DerivedListener listener) {
		assert listener != null;
		if (listener != null && !isClosed()) {
			String listenerClassName = listener.getClass().getName();
			// Only the first listener of the same runtime class is removed; the new one is
			// appended at the end.
			for (DerivedListener l : m_vListeners) {
				if (listenerClassName.equals(l.getClass().getName())) {
					m_vListeners.remove(l);
					break;
				}
			}
			m_vListeners.add(listener);
		}
	}
	
	public void removeListener(DerivedListener listener) {
		assert listener != null;
		if (listener != null && !isClosed()) {
			m_vListeners.remove(listener);
		}
	}
	
	public int getListenerCount() {
		int output = 0;
		if (!isClosed()) {
			output = m_vListeners.size();
		}
		
		return output;
	}
	
	private void logInvokeException(DerivedListener listener, Method method, Exception e) {
		// listeners that only implement a base interface of the listener type are not logged
		boolean bIgnore = false;
		Class[] listenerInterfaces = listener.getClass().getInterfaces();
		if (listenerInterfaces.length > 0) {
			// If the listener's last declared interface is a base of the listener type, invoking a
			// derived-interface method on it throws IllegalArgumentException, which is expected
			// and not logged.
			Class listenerBase = listenerInterfaces[listenerInterfaces.length -1];
			for (int i = 0; i < m_interfaces.length; i++) {
				if (m_interfaces[i] == listenerBase) {
					bIgnore = true;
					break;
				}
			}
		}
		
		if (!bIgnore) {
			LogUtils.getLogger().log(Level.SEVERE, listener.getClass().getName() + "." + method.getName() + "() exceptioned", e); 
		}
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object output = null;
		
		// Read once, as close may null the field meanwhile.
		CopyOnWriteArrayList<DerivedListener> vListeners = m_vListeners;
		if (vListeners != null) {
			Iterator<DerivedListener> listeners = vListeners.iterator();
			while (listeners.hasNext()) {
				DerivedListener listener = listeners.next();
				try {
					// Each listener's exception is logged and the loop continues, so one failing
					// listener does not stop the rest.
					output = method.invoke(listener, args);
				} catch (IllegalAccessException iae) {
					LogUtils.getLogger().log(Level.SEVERE, "cannot access " + listener.getClass().getName() + "." + method.getName(), iae); 
				} catch (InvocationTargetException ite) {
					LogUtils.getLogger().log(Level.SEVERE, "target exceptioned " + listener.getClass().getName() + "." + method.getName(), ite);
				} catch (IllegalArgumentException iae) {
					logInvokeException(listener, method, iae);
				} catch (Exception e) {
					logInvokeException(listener, method, e);
				} 
			}
		}
		
		return output;
	}

	public void clear()
	{
		 // Unlike close, this leaves the instance open for new listeners.
		 m_vListeners.clear();
	}
	
	public void close()
	{
		if (!isClosed()) {
			m_vListeners.clear();
			m_vListeners = null;
		}
	}
	
	public boolean isClosed()
	{
		return m_vListeners == null;	
	}
}
