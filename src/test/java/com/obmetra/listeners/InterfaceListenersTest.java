/*
 * Drives InterfaceListeners through its fire proxy with three listeners of a small test interface,
 * checking that a repeated add is ignored, that calls follow add order, that a throwing listener
 * is passed over, that removal works, and that after close nothing is registered or called.
 */
package com.obmetra.listeners;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InterfaceListenersTest {

	public interface Named {
		void named(String name);
	}

	@Test
	public void fireReachesEachListenerOnceInOrder() {
		final List<String> calls = new ArrayList<String>();
		InterfaceListeners<Named> listeners = new InterfaceListeners<Named>(Named.class);
		Named a = new Named() { public void named(String n) { calls.add("a:" + n); } };
		Named b = new Named() { public void named(String n) { throw new RuntimeException("b fails"); } };
		Named c = new Named() { public void named(String n) { calls.add("c:" + n); } };
		listeners.addListener(a);
		listeners.addListener(b);
		listeners.addListener(c);
		// Adding the same listener a second time is ignored, so the count stays at three.
		listeners.addListener(a);
		assertEquals(3, listeners.getListenerCount());

		// a failing listener does not stop the others
		listeners.fire.named("x");
		assertEquals("[a:x, c:x]", calls.toString());

		listeners.removeListener(a);
		listeners.fire.named("y");
		assertEquals("[a:x, c:x, c:y]", calls.toString());

		// After close, addListener no longer registers anything.
		listeners.close();
		listeners.addListener(a);
		listeners.fire.named("z");
		assertEquals(0, listeners.getListenerCount());
		assertEquals("[a:x, c:x, c:y]", calls.toString());
	}
}
