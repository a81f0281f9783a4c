package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP client shared by the image loader's threads.
 */
public final class HttpClientFactory {

	private HttpClientFactory() {
	}

	/**
	 * The client keeps a pool of connections and is safe to use from several threads. It takes
	 * its settings from the JVM's system properties: SSL trust store, proxy, the pool size
	 * (http.maxConnections, 5 per route by default) and, for a null userAgent, http.agent.
	 * getConnectionManager().shutdown() closes the pool.
	 */
	public static HttpClient createNewInstance(String userAgent) {
		return HttpClients.custom()
				.useSystemProperties()
				.setUserAgent(userAgent)
				.build();
	}
}
