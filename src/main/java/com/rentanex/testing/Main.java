/*
 * Starts an embedded Grizzly web server on the port from the "port" system property, or 8080 if
 * unset. Comet support is enabled, and the Counter servlet is mounted at the paths in its
 * WebServlet annotation.
 */
package com.rentanex.testing;

import com.sun.grizzly.comet.CometAsyncFilter;
import com.sun.grizzly.http.embed.GrizzlyWebServer;
import com.sun.grizzly.http.servlet.ServletAdapter;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;

public class Main {
	public static void main(String[] args) throws IOException {
		GrizzlyWebServer server = new GrizzlyWebServer(Integer.getInteger("port", 8080));
		server.addAsyncFilter(new CometAsyncFilter());
		// A Counter without a WebServlet annotation would make getAnnotation return null, so this
		// line would throw.
		server.addGrizzlyAdapter(new ServletAdapter(new Counter()), Counter.class.getAnnotation(WebServlet.class).value());
		server.start();
	}
}
