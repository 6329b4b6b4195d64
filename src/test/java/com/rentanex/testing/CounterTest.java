/*
 * Integration tests that start the real server once and drive /comet/count over HTTP. Background
 * GETs are held open as comet handlers in the "counter-service" context until a POST answers them
 * with the JSON count. awaitWaiting polls that context, so each POST is sent only after the
 * expected GETs are parked.
 */
package com.rentanex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.grizzly.comet.CometContext;
import com.sun.grizzly.comet.CometEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class CounterTest {
	private static final String PORT = "18080";

	@BeforeClass
	public static void start() throws IOException {
		// This must be set before Main.main runs, because the port is read from this property when
		// the server is built.
		System.setProperty("port", PORT);
		Main.main(new String[0]);
	}

	@Test(timeout = 30000)
	public void postAnswersEveryWaitingGet() throws Exception {
		ExecutorService executor = Executors.newCachedThreadPool();
		Future<String> first = executor.submit(CounterTest::get);
		Future<String> second = executor.submit(CounterTest::get);
		// Posting before both GETs are registered could leave a GET unanswered until it expires.
		awaitWaiting(2);
		post();
		assertEquals("{\"value\":\"1\"}", first.get());
		assertEquals("{\"value\":\"1\"}", second.get());
		// Every answered handler must be removed before the third GET, so that it counts as the
		// only waiter.
		awaitWaiting(0);
		Future<String> third = executor.submit(CounterTest::get);
		awaitWaiting(1);
		post();
		assertEquals("{\"value\":\"2\"}", third.get());
		awaitWaiting(0);
	}

	@Test
	public void getWithoutPostExpiresAfterTwentySecondsWithTheCount() throws Exception {
		Future<String> counted = Executors.newSingleThreadExecutor().submit(CounterTest::get);
		awaitWaiting(1);
		post();
		long start = System.currentTimeMillis();
		// With no POST, the second GET returns only on expiry and repeats the current count.
		assertEquals(counted.get(), get());
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited + " ms", waited >= 19000 && waited < 30000);
	}

	private static void awaitWaiting(int count) throws InterruptedException {
		CometContext<?> context = CometEngine.getEngine().getCometContext("counter-service");
		// This loop polls with no limit of its own.
		while (context == null || context.getCometHandlers().size() != count) {
			Thread.sleep(10);
			context = CometEngine.getEngine().getCometContext("counter-service");
		}
	}

	private static HttpURLConnection open() throws IOException {
		return (HttpURLConnection) new URL("http://localhost:" + PORT + "/comet/count").openConnection();
	}

	private static String get() throws IOException {
		HttpURLConnection connection = open();
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("application/json"));
		return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
	}

	private static void post() throws IOException {
		HttpURLConnection connection = open();
		connection.setRequestMethod("POST");
		assertEquals(200, connection.getResponseCode());
	}
}
