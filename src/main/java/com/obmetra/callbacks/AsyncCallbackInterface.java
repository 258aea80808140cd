package com.obmetra.callbacks;

/**
 * Receives the outcome of an asynchronous call: a result or the failure.
 */
public interface AsyncCallbackInterface<Result> {

	/** called when all went well with the call */
	void notifySuccess(Result result);

	/** called when a failure happened */
	void notifyFailure(Throwable caught);

}
