/*
 * Creates one managed HTTP client, borrowed from a retrieval request executor that is configured
 * with the consumer endpoint and null credentials. It exposes the client through a getter, with
 * start and stop methods. As a singleton, the same client is shared by its users such as
 * ApiClient.
 */
package com.lanlafen.mi.n6platform.excel.n6restclient;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.ManagedHttpClient;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;

import lombok.Getter;

@Singleton
public class HttpClientProvider {

	@Getter
	private final ManagedHttpClient httpClient;
	private final LogManager logManager;

	@Inject
	public HttpClientProvider(LogManager logManager, @ModuleProperty("Excel.consumer.api.endpoint") StringConfig consumerApiUrl) {
		this.logManager = logManager;
		// The executor is built only to obtain its HTTP client. The client is not started here;
		// startHttpClient does that.
		this.httpClient = (new RetrievalRequestExecutor(
				RetrievalClientConfig.newConfig(consumerApiUrl.get(), CredentialProvider.from(null, null)).build()))
						.getHttpClient();
		
	}

	/**
	 * On failure the error is logged at info level and null is returned instead of throwing, so
	 * callers must check the result.
	 */
	public ManagedHttpClient startHttpClient() {
		try {
			httpClient.start();
			logManager.logApplicationLevelInfo("Http client started", null);
			return httpClient;
		} catch (Exception e) {
			logManager.logApplicationLevelInfo("Error starting http client: " + e, null);
		}
		return null;
	}

	public void stopHttpClient() throws Exception {
		// Unlike start, failures here propagate to the caller.
		httpClient.stop();
	}
}
