/*
 * Test HTTP server bound to 127.0.0.1. serve registers a handler per path that counts the request,
 * records its headers, runs the optional onRequest hook and then writes the fixed body with status
 * 200. url builds the address from the port actually bound.
 */
package com.brarolin.myapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on localhost that serves bytes registered by path and records request headers. */
class LocalServer implements AutoCloseable
{
	/**
	 * Holds the first value of each header, overwritten by every request and never cleared.
	 */
	final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
	final AtomicInteger requests = new AtomicInteger();
	/** Runs on the server's thread when a request arrives, before the answer is sent. */
	volatile Runnable onRequest;
	private final HttpServer server;

	LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which url reads back.
		this(0);
	}

	/** On the given port, such as the one the app's remote tracks name. */
	LocalServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
	}

	/** Serves body at path with the given content type, in place of what was served there. */
	LocalServer serve(String path, String contentType, byte[] body)
	{
		try
		{
			// Throws IllegalArgumentException when nothing is registered at the path; ignoring it
			// lets serve both add and replace a handler.
			server.removeContext(path);
		}
		catch (IllegalArgumentException nothingServedThereYet)
		{
		}
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k, v.get(0)));
			if (onRequest != null)
			{
				onRequest.run();
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		return this;
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
