/*
 * Tests the timeout wrappers. TimeoutGoodExec runs a shell command and gives up at the time limit.
 * TimeoutSocket connects within a limit, and TimeoutCanonicalHostName looks up a host name within
 * one. The command tests need echo and sleep on the machine that runs them.
 */
package com.obmetra.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmetra.common.GoodExec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TimeoutTest {

	@Test
	public void goodExecWithTimeoutReturnsOutput() {
		GoodExec exec = TimeoutGoodExec.exec("echo hi", 5000);
		assertEquals(0, exec.getExitCode());
		assertEquals("hi", exec.getStdout().trim());
	}

	@Test
	public void slowCommandIsInterruptedAtTheTimeout() {
		long start = System.currentTimeMillis();
		// sleep 5 outlasts the 300 ms limit. The 3-second bound leaves room for a slow machine
		// while still showing the call did not wait the full 5 seconds.
		GoodExec exec = TimeoutGoodExec.exec("sleep 5", 300);
		assertTrue(System.currentTimeMillis() - start < 3000);
		// waitFor was interrupted, so no exit code was read
		assertEquals(-1, exec.getExitCode());
	}

	@Test
	public void socketConnectsWithinTimeout() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket server = new ServerSocket(0, 1, local)) {
			Socket s = TimeoutSocket.createSocket(local, server.getLocalPort(), 3000);
			assertNotNull(s);
			assertTrue(s.isConnected());
			s.close();
		}
	}

	@Test
	public void refusedSocketThrows() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		int port;
		// The server socket closes before the connect, so the port refuses and createSocket must
		// throw an IOException instead of returning.
		try (ServerSocket server = new ServerSocket(0, 1, local)) {
			port = server.getLocalPort();
		}
		try {
			TimeoutSocket.createSocket(local, port, 3000);
			fail("connected to a closed port");
		} catch (IOException expected) {
		}
	}

	@Test
	public void canonicalHostNameOfLoopback() {
		InetAddress local = InetAddress.getLoopbackAddress();
		// The result must match the plain, unbounded lookup of the same address.
		assertEquals(local.getCanonicalHostName(), TimeoutCanonicalHostName.getCanonicalHostName(local, 5000));
	}
}
