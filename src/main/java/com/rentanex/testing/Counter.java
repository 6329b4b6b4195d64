/*
 * Long-polling counter servlet built on Grizzly Comet. A GET parks its response in a new handler
 * on the shared topic context, and a POST increments the counter and notifies that context with
 * the new value. init must run before either request method, because it registers the topic
 * context that both of them look up. The counter lives in the servlet instance, so every request
 * shares it.
 */
package com.rentanex.testing;

import com.sun.grizzly.comet.CometContext;
import com.sun.grizzly.comet.CometEngine;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/comet/count")
public class Counter extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String TOPIC = "counter-service";
	/**
	 * Idle time, passed to setExpirationDelay, before a parked GET expires.
	 */
	private static final Integer COMET_DELAY = 20000;

	/**
	 * Atomic because concurrent POSTs increment it and handlers read it.
	 */
	private final AtomicInteger counter = new AtomicInteger();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		CometContext<?> cometContext = CometEngine.getEngine().register(TOPIC);
		cometContext.setExpirationDelay(COMET_DELAY);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CometContext<?> cometContext = CometEngine.getEngine().getCometContext(TOPIC);
		// Each GET gets its own handler, sharing this counter for interrupt replies.
		CounterHandler handler = new CounterHandler(counter);
		handler.attach(response);
		cometContext.addCometHandler(handler);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CometContext<?> cometContext = CometEngine.getEngine().getCometContext(TOPIC);
		// incrementAndGet returns the value after the increment, so from 0 the first POST sends 1.
		cometContext.notify(counter.incrementAndGet());
	}
}
