/*
 * Builds a retrieval REST client from the configured host URL and secrets credentials, starts it,
 * and writes its API key into the Redis cache under the lookup-user key. The client sits in a
 * static field with a static getter, so every instance and caller in the JVM sees the same one.
 * The constructor initialises only when this node is the first node. Elsewhere the field stays
 * null unless initializeN6RetrievalRestClient is called.
 */
package com.lanlafen.mi.n6platform.excel.n6restclient;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retry.RetryPolicies;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.SecretsCredentialConfig;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import lombok.Getter;

@Singleton
public class ExcelLookupUser {

	private final StringConfig hostUrl;
	private final SecretsCredentialConfig secretName;
	private final RedisCacheManger redisCacheManger;
	@Getter
	private static N6RetrievalRestClient n6RetrievalRestClient;

	@Inject
	public ExcelLookupUser(@ModuleProperty("RestClient.n6api.restUrl")  StringConfig hostUrl,
						   @ModuleProperty("RestClient.n6api.secretsCredential")  SecretsCredentialConfig restClientSecret,
						   RedisCacheManger redisCacheManger, NodeMetaData nodeMetaData) {
		this.hostUrl = hostUrl;
		this.secretName = restClientSecret;
		this.redisCacheManger = redisCacheManger;
		if(nodeMetaData.isThisFirstNode()) {
			initializeN6RetrievalRestClient();
		}
	}

	public void initializeN6RetrievalRestClient(){
		try {
			RetrievalClientConfig retrievalClientConfig = RetrievalClientConfig
					.newConfig(hostUrl.get(), CredentialProvider.from(secretName.getSecretsCredentials().getUsername(), secretName.getSecretsCredentials().getPassword()))
					.retryPolicy(RetryPolicies.retryGivenTimesWithFixedDelayBackoff(5,1000))
					.build();
			// The field is assigned before start, so if start fails it still refers to the
			// unstarted client.
			n6RetrievalRestClient = N6RetrievalRestClient.newInstance(retrievalClientConfig);
			n6RetrievalRestClient.start();
			// The key is read only after start, and the cached value is replaced on every
			// initialisation.
			String apiKey = n6RetrievalRestClient.getApiKey();
			redisCacheManger.setValue(GlobalConstants.EXCEL_LOOKUP_USER_SID,apiKey);
		} catch (Exception e) {
			// Any failure, including config, start or Redis errors, is wrapped. On the first node
			// this makes injection of this class fail.
			throw new ExcelBaseException(e);
		}
	}
}
