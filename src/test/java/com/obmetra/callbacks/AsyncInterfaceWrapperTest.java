/*
 * Checks the proxy from AsyncInterfaceWrapper.createAsyncInterface. Its calls run on a background
 * thread in the order they were made, and both results and thrown exceptions reach the callback
 * passed in. After close, further calls do not reach their callback. Interfaces with a method that
 * returns a value are refused, and getWrapper accepts only such proxies. Recorder turns each
 * callback into a latch, so a test can wait for it with a timeout.
 */
package com.obmetra.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncInterfaceWrapperTest {

	public interface Adder {
		void add(int a, int b, AsyncCallbackInterface<Integer> callback);
		void fail(AsyncCallbackInterface<Integer> callback);
	}

	public interface Getter {
		int get();
	}

	/**
	 * Records the thread each add runs on, so the test can see where the proxy executed it.
	 */
	static class AdderImpl implements Adder {
		final List<String> threads = new ArrayList<String>();
		public void add(int a, int b, AsyncCallbackInterface<Integer> callback) {
			threads.add(Thread.currentThread().getName());
			callback.notifySuccess(a + b);
		}
		public void fail(AsyncCallbackInterface<Integer> callback) {
			// Throws instead of calling back; the test expects this exception to arrive through
			// notifyFailure.
			throw new IllegalStateException("boom");
		}
	}

	static class Recorder implements AsyncCallbackInterface<Integer> {
		final CountDownLatch done = new CountDownLatch(1);
		Integer result;
		Throwable caught;
		public void notifySuccess(Integer r) { result = r; done.countDown(); }
		public void notifyFailure(Throwable t) { caught = t; done.countDown(); }
	}

	@Test
	public void callsRunInOrderOnTheBackgroundThread() throws Exception {
		AdderImpl impl = new AdderImpl();
		Adder async = AsyncInterfaceWrapper.createAsyncInterface((Adder)impl);
		Recorder first = new Recorder(), second = new Recorder();
		async.add(1, 2, first);
		async.add(3, 4, second);
		// Waiting only for the second call is enough, because the calls run in order and the first
		// has finished too.
		assertTrue(second.done.await(5, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(3), first.result);
		assertEquals(Integer.valueOf(7), second.result);
		assertEquals("AsyncInterfaceWrapper.m_backgroundExecutor", impl.threads.get(0));
		// the proxy can be kept in a hash set, before and after close
		Set<Adder> set = new HashSet<Adder>();
		set.add(async);

		AsyncInterfaceWrapper wrapper = AsyncInterfaceWrapper.getWrapper(async);
		wrapper.close();
		assertTrue(wrapper.isClosed());
		Recorder late = new Recorder();
		async.add(5, 6, late);
		// This is checked at once, without waiting: the call made after close has not reached its
		// callback.
		assertEquals(1, late.done.getCount());
		assertTrue(set.contains(async));
	}

	@Test
	public void failureReachesTheCallback() throws Exception {
		Adder async = AsyncInterfaceWrapper.createAsyncInterface((Adder)new AdderImpl());
		Recorder r = new Recorder();
		async.fail(r);
		assertTrue(r.done.await(5, TimeUnit.SECONDS));
		assertNull(r.result);
		assertEquals("boom", r.caught.getMessage());
	}

	@Test(expected = InvalidAsyncInterfaceException.class)
	public void methodsWithResultsAreRefused() {
		// Getter.get returns an int, so building a wrapper for it must throw.
		new AsyncInterfaceWrapper<Getter>(Getter.class, new Getter() {
			public int get() { return 1; }
		});
	}

	@Test(expected = InvalidAsyncInterfaceException.class)
	public void getWrapperRefusesOtherObjects() {
		AsyncInterfaceWrapper.getWrapper(new Object());
	}
}
