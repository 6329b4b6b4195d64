/*
 * Answers one parked GET response with a small JSON body holding a counter value, then resumes it.
 * attach must be called before any event, since every callback writes through the stored response.
 * A NOTIFY event carries the value sent by the POST. An interrupt instead reads the shared
 * counter's current value. Termination closes the writer and removes the handler from its context.
 */
package com.rentanex.testing;

import com.sun.grizzly.comet.CometEvent;
import com.sun.grizzly.comet.CometHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

public class CounterHandler implements CometHandler<HttpServletResponse> {
	private final AtomicInteger counter;
	private HttpServletResponse response;

	public CounterHandler(AtomicInteger counter) {
		this.counter = counter;
	}

	@Override
	public void attach(HttpServletResponse eventAttachment) {
		this.response = eventAttachment;
	}

	@Override
	public void onEvent(CometEvent event) throws IOException {
		// Other event types write nothing and leave the response parked.
		if (event.getType() == CometEvent.NOTIFY) {
			PrintWriter printWriter = response.getWriter();
			// The Integer passed to notify; 5 yields {"value":"5"}, with the number quoted as a
			// string.
			Integer value = (Integer) event.attachment();
			try {
				response.setContentType("application/json");
				printWriter.write("{\"value\":\"" + value + "\"}");
			} finally {
				// Flushing and closing in finally still completes the body if the write throws.
				printWriter.flush();
				printWriter.close();
			}
			event.getCometContext().resumeCometHandler(this);
		}
	}

	@Override
	public void onInitialize(CometEvent event) throws IOException {
	}

	@Override
	public void onInterrupt(CometEvent event) throws IOException {
		PrintWriter printWriter = response.getWriter();
		// An interrupt carries no new value, so the latest count is read directly.
		Integer value = counter.get();
		try {
			response.setContentType("application/json");
			printWriter.write("{\"value\":\"" + value + "\"}");
		} finally {
			printWriter.flush();
			printWriter.close();
		}
		event.getCometContext().resumeCometHandler(this);
	}

	@Override
	public void onTerminate(CometEvent event) throws IOException {
		response.getWriter().close();
		event.getCometContext().removeCometHandler(this);
	}
}
