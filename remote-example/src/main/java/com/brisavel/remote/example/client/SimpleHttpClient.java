/*
 * Calls two annotated interface methods through a proxy built by RemoteProxy, printing each
 * returned user list in turn, then exits.
 */
package com.brisavel.remote.example.client;

import com.brisavel.remote.example.server.handler.UserHandler;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.proxy.RemoteProxy;

import java.util.List;

public class SimpleHttpClient {
	public static void main(String[] args) {
		SimpleHttpGetRemote remote = RemoteProxy.create(SimpleHttpGetRemote.class);
		List<UserHandler.User> users1 = remote.user1();
		System.out.println(users1);

		List<UserHandler.User> users2 = remote.user2();
		System.out.println(users2);
		// Ends the JVM explicitly, which also stops any non-daemon threads still running.
		System.exit(0);
	}

	/**
	 * Attributes give the endpoint as http on localhost, port 8080; each method adds a GET path.
	 */
	@Server(schema = "http", host = "localhost", port = 8080)
	interface SimpleHttpGetRemote{
		@HttpMapping(method = "GET", uri = "/user1")
		List<UserHandler.User> user1();

		@HttpMapping(method = "GET", uri = "/user2")
		List<UserHandler.User> user2();
	}
}
