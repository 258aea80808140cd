package com.obmetra.callbacks;

import com.obmetra.common.LogUtils;
import com.obmetra.common.NamedThreadFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/** 
 * This class is used create a synchronous interface to do an asynchronous
 * invocation of a given interface (ie - all return values of the methods of 
 * the interface must be void). 
 * 
 * It uses a dynamic proxy and invokes the method on the actual interface 
 * implementation on a single background thread, so calls are queued and 
 * run in order.
 * 
 * <i>Note: this implementation merely sets the return value (from the 
 * AsyncCallbackInterface) to a member variable and assumes that the invocation
 * is synchronous.</i>
 */
public class AsyncInterfaceWrapper<InvokeInterface> implements InvocationHandler {

	/** an internal callback handler so we can capture the return value and exceptions */
	class InternalCallbackHandler implements AsyncCallbackInterface {
		/**
		 * Stays null if the implementation never calls notifySuccess; that null is then forwarded
		 * as the result.
		 */
		Object m_return;
		Throwable m_caught;
		
		@Override public void notifyFailure(Throwable caught) { m_caught = caught; }
		@Override public void notifySuccess(Object result) { m_return = result; }
	}
	
	/** This is a runnable to invoke the async method */
	class SerializedInvoke implements Runnable {
		Object m_proxy;
		Method m_method;
		Object[] m_args;
		
		SerializedInvoke(Object proxy, Method method, Object[] args) {
			m_proxy = proxy;
			m_method = method;
			m_args = args;
		}
		
		@Override
		public void run() {
			AsyncCallbackInterface callback = null;
			InternalCallbackHandler nopCallback = null;
			
			// see if there is a callback so we can replace the callback param with ours
			Class[] params = m_method.getParameterTypes();
			// Only a callback in the last parameter position is swapped; callbacks elsewhere go
			// straight to the implementation.
			if (params != null && params.length>0 &&
					AsyncCallbackInterface.class.isAssignableFrom(params[params.length-1])) {
				// If the caller passed null here, the implementation still gets the internal
				// handler and nobody is notified.
				callback = (AsyncCallbackInterface) m_args[m_args.length-1];
				nopCallback = new InternalCallbackHandler();
				// The caller's callback is notified only after invoke returns, so the
				// implementation must report before returning; a later report is not forwarded.
				m_args[m_args.length-1] = nopCallback;  // replace the arg for the callback with ours
			}
			
			try {
				m_method.invoke(m_invokeInterfaceImpl, m_args);
			} catch (IllegalAccessException e) {
				LogUtils.getLogger().log(Level.SEVERE, 
						"cannot access " + m_invokeInterfaceImpl.getClass().getName()
						+ "." + m_method.getName(),
						e);
				if (nopCallback != null)
					nopCallback.m_caught = e;
			} catch (InvocationTargetException e) {
				LogUtils.getLogger().log(Level.SEVERE, 
						"target exceptioned " + m_invokeInterfaceImpl.getClass().getName()
						+ "." + m_method.getName(),
						e);
				if (nopCallback != null)
					nopCallback.m_caught = e.getCause();
			} catch (IllegalArgumentException e) {
				LogUtils.getLogger().log(Level.SEVERE, 
						"target argument exception " + m_invokeInterfaceImpl.getClass().getName()
						+ "." + m_method.getName(),
						e);
				if (nopCallback != null)
					nopCallback.m_caught = e;
			} catch (Exception e) {
				LogUtils.getLogger().log(Level.SEVERE, 
						"call target exceptioned " + m_invokeInterfaceImpl.getClass().getName()
						+ "." + m_method.getName(),
						e);
				if (nopCallback != null)
					nopCallback.m_caught = e;
			}
			
			// A recorded failure wins over a result, even if the implementation reported both.
			if (callback != null) {			
				// TODO synchronize on return call with a semaphore?
				if (nopCallback.m_caught != null) {
					callback.notifyFailure(nopCallback.m_caught);
				} else {
					callback.notifySuccess(nopCallback.m_return);
				}
			}
		}
	}
	
	/** an interface to allow us to pass in the interface implementation and access all the wrapper methods */  
	interface ExtraMethods {
		@SuppressWarnings("unchecked")
		AsyncInterfaceWrapper getWrapper();
	}
	
	InvokeInterface m_invokeInterfaceImpl;
	ExecutorService m_backgroundExecutor;
	InvokeInterface m_asyncInterface;

	/** starts the background and invoke thread(s) - until close is called */
	public AsyncInterfaceWrapper(Class<InvokeInterface> clsInvokeInterface, InvokeInterface invokeInterfaceImpl) {
		m_invokeInterfaceImpl = invokeInterfaceImpl;
		
		// add our wrapper methods to get into this instance
		Class[] interfaces;
		if (clsInvokeInterface == null) { // they did not specify the base other than to tell us what the concrete implementation is
			Class[] realInterfaces = invokeInterfaceImpl.getClass().getInterfaces();
			interfaces = new Class[realInterfaces.length + 1];
			System.arraycopy(realInterfaces, 0, interfaces, 0, realInterfaces.length);
			interfaces[realInterfaces.length] = ExtraMethods.class;
		} else {
			interfaces = new Class[]{clsInvokeInterface, ExtraMethods.class};
		}
		
		// check the interfaces to see that the methods do not have return values
		for (Class intr : interfaces) {
			if (ExtraMethods.class.equals(intr))
				continue;
			
			if ((intr.getModifiers() & Modifier.PUBLIC) == 0) {
				throw new InvalidAsyncInterfaceException("Interface/Class is not public: " + intr.getName());
			}
			
			// Only void methods are allowed because invoke returns null at once; a primitive
			// return type would fail unboxing that null in the caller.
			for (Method method : intr.getMethods()) {				
				Class clsReturn = method.getReturnType();
				if (clsReturn!=null && !clsReturn.equals(void.class))
					throw new InvalidAsyncInterfaceException("Asynchronous method cannot return a value: " + method.getDeclaringClass().getName() + "." + method.getName() + "()");				
			}
		}
		
		// A single thread means calls run one at a time in submission order.
		m_backgroundExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(AsyncInterfaceWrapper.class.getSimpleName() + ".m_backgroundExecutor"));
		
		// The implementation's class loader must be able to see every listed interface.
		m_asyncInterface = (InvokeInterface) Proxy.newProxyInstance(invokeInterfaceImpl.getClass().getClassLoader(), interfaces, this);
	}
	
	/** shuts down the background thread - AFTER waiting up to 1 second for the items in the queue to process */
	public void close() {
		m_backgroundExecutor.shutdown();
		try {
			m_backgroundExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LogUtils.getLogger().log(Level.WARNING, "timeout waiting for shutdown of " + AsyncInterfaceWrapper.class.getSimpleName() + ": " + this, e);
		}
		m_backgroundExecutor = null;
	}
	public boolean isClosed() { return m_backgroundExecutor == null; }

	/** the interface to do the background calls with */
	public InvokeInterface getAsyncInterface() { return m_asyncInterface; }

	/** the invoke to do the background calls */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Object's own methods are answered at once for the proxy, never queued, so hashCode and
		// equals work in hash sets and maps.
		if (method.getDeclaringClass() == Object.class)
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);

		// After close, every call is dropped, including getWrapper, which then returns null.
		ExecutorService backgroundExecutor = m_backgroundExecutor;
		if (backgroundExecutor == null) {
			LogUtils.getLogger().info(m_invokeInterfaceImpl.getClass().getName() + "." + method.getName() + "() skipped due to closed queue");
			return null;
		}
		
		// This is matched by name only, so a void getWrapper on the proxied interface is answered
		// here and never queued.
		if ("getWrapper".equals(method.getName())) {
			return this;
		}

		try {
			// This returns before the implementation runs; argument objects are used later on the
			// background thread.
			backgroundExecutor.submit(new SerializedInvoke(proxy, method, args));
		} catch (RejectedExecutionException e) {
			LogUtils.getLogger().log(Level.FINER, m_invokeInterfaceImpl.getClass().getName() + "." + method.getName() + "() skipped due to exception", e);
		}
		
		return null;
	}

	/** puts a stub interface on an implementation so that we can do an asynchronous call on a separate thread */
	public static <T> T createAsyncInterface(T impl) {
		AsyncInterfaceWrapper<T> wrapper = new AsyncInterfaceWrapper<T>(null, impl);
		return wrapper.getAsyncInterface();
	}

	/** used to retrieve the wrapper so we have access to the .close() method */
	@SuppressWarnings("unchecked")
	public static AsyncInterfaceWrapper getWrapper(Object proxy) {
		if (!(proxy instanceof ExtraMethods)) {
			throw new InvalidAsyncInterfaceException("given object is not an async interface created by " + AsyncInterfaceWrapper.class.getSimpleName() + ": " + proxy);
		} else {
			ExtraMethods extra = (ExtraMethods) proxy;
			return extra.getWrapper();
		}
	}
}
