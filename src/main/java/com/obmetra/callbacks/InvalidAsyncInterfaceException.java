/*
 * Unchecked exception raised when an interface cannot be wrapped for async calls; it also carries
 * the ApplicationException marker.
 */
package com.obmetra.callbacks;

import com.obmetra.common.ApplicationException;

public class InvalidAsyncInterfaceException extends RuntimeException implements ApplicationException {

	public InvalidAsyncInterfaceException(String strError) { super(strError); }
	public InvalidAsyncInterfaceException(String strError, Throwable cause) { super(strError, cause); }
	
}
