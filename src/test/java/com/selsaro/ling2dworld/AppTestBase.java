/*
 * Gives each test an Application and a fresh HTTP server on the shared test data; subclasses reach
 * both through the protected fields.
 */
package com.selsaro.ling2dworld;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test runs with the store-server stand-in on loopback, started before and stopped after. */
public abstract class AppTestBase {

	protected HttpServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// RuntimeEnvironment gives the application Robolectric built for this test.
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.startServer(TestSupport.DATA);
	}

	@After
	public void stopServer() {
		// Stops at once, with no wait for open exchanges.
		server.stop(0);
	}

	/** The stand-in again, on a copy of its data with texts replaced (text, replacement, ...). */
	protected void restartServer(String... replace) throws Exception {
		server.stop(0);
		server = TestSupport.startServer(replace);
	}
}
