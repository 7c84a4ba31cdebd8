/*
 * Builds latest and time-series requests on the shared retrieval client and runs them against the
 * Consumer API, returning the JSON rows as a list of maps. invoke sets the API key and sends the
 * request over the shared HTTP client. It classifies transport failures by their root cause into
 * timeout, unreachable or generic exceptions. callApi reads the body, rejects non-JSON content,
 * and picks the "latest" or "timeseries" array by request type. It maps errorCode values onto
 * specific exceptions and resends on TOO_MANY_REQUESTS up to twice. getApikeyForUser fetches a key
 * for a username and password over the same HTTP client.
 */
package com.lanlafen.mi.n6platform.excel.n6restclient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.HttpContentResponse;
import com.markit.n6platform.restclient.consumer.BaseConsumerRequest;
import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.publish.internal.ApiKeyProvider;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.markit.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ConsumerApiException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidApiKeyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidParamsException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotConfiguredException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ServiceUnavailableException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamTimeoutException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamUnreachableException;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedLatestRequest;
import com.lanlafen.mi.n6platform.excel.requests.api.EnhancedTimeSeriesRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

@Singleton
public class ApiClient {

	/**
	 * Shared by invoke and getApikeyForUser, so both use the same client and connection settings.
	 */
	private final HttpClientProvider httpClientProvider;
	private final StringConfig consumerApiUrl;
	private final ApiRetrievalClient apiRetrievalClient;

	@Inject
	public ApiClient(HttpClientProvider httpClientProvider, @ModuleProperty("Excel.consumer.api.endpoint") StringConfig consumerApiUrl,
					 ApiRetrievalClient apiRetrievalClient) {
		this.httpClientProvider=  httpClientProvider;
		this.consumerApiUrl = consumerApiUrl;
		this.apiRetrievalClient = apiRetrievalClient;
	}
	/*
	 * call to get api key for the logged in user
	 * 
	 * @param username we need to pass username for the e6 login logic
	 * 
	 * @param password we need to pass password for the e6 login logic
	 * 
	 * @Return : api key from response of e6 api.
	 * 
	 * @ApiKeyProvider : this is call to the class which provide api key.
	 * 
	 */
	@Deprecated
	public String getApikeyForUser(String username, String password) {
		// Each call builds a new ApiKeyProvider against the consumer endpoint; nothing is cached
		// between calls.
		CredentialProvider credential = CredentialProvider.from(username, password);
		ApiKeyProvider apiKeyProvider = new ApiKeyProvider(httpClientProvider.getHttpClient(), consumerApiUrl.get(),
				credential, null, 20000, false);
		return apiKeyProvider.get();
	}

	/**
	 * Config, executor and response analyzer are read from the retrieval client on every call. The
	 * returned type later tells callApi to read the "latest" array.
	 */
	public EnhancedLatestRequest getLatestRequest(String namespace, String entity) {
		N6RetrievalRestClient client = apiRetrievalClient.getRetrievalClient();
		RetrievalClientConfig clientConfig = client.getClientConfig();
		RetrievalRequestExecutor executor = client.getExecutor();
		ResponseAnalyzer responseAnalyzer = client.getResponseAnalyzer();
		return new EnhancedLatestRequest(namespace,entity, clientConfig, executor, responseAnalyzer);
	}

	/**
	 * Same construction as getLatestRequest; this type makes callApi read the "timeseries" array.
	 */
	public EnhancedTimeSeriesRequest getTimeSeriesRequest(String namespace, String entity) {
		N6RetrievalRestClient client = apiRetrievalClient.getRetrievalClient();
		RetrievalClientConfig clientConfig = client.getClientConfig();
		RetrievalRequestExecutor executor = client.getExecutor();
		ResponseAnalyzer responseAnalyzer = client.getResponseAnalyzer();
		return new EnhancedTimeSeriesRequest(namespace,entity, clientConfig, executor, responseAnalyzer);
	}

	public List<Map<String, Object>> callApi(BaseConsumerRequest<?> consumerRequest, String apikey) {
		// Starts the attempt counter at 0.
		return callApi(consumerRequest, apikey, 0);
	}

	/**
	 * retryCount goes 0, 1, 2, so at most three attempts are made. The third TOO_MANY_REQUESTS
	 * throws ServiceUnavailableException, and attempts follow each other with no delay.
	 */
	private List<Map<String, Object>> callApi(BaseConsumerRequest<?> consumerRequest, String apikey, int retryCount) {
		InputStream contentStream = invoke(consumerRequest, apikey);
		List<Map<String, Object>> data = new ArrayList<>();
		// A null stream yields the empty list rather than an exception.
		if (Objects.nonNull(contentStream)) {
			try {
				String content = new String(contentStream.readAllBytes(), StandardCharsets.UTF_8);
				// Guard against non-JSON responses (e.g., HTML error pages from upstream)
				String trimmed = content.stripLeading();
				// Only leading whitespace is skipped, and the message quotes at most the first 200
				// characters.
				if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
					throw new ConsumerApiException(
							"Non-JSON response from Consumer API (expected JSON but received HTML or other content): "
									+ trimmed.substring(0, Math.min(200, trimmed.length())));
				}
				ObjectMapper objectMapper = new ObjectMapper();
				// The body must be a JSON object. A body starting with "[" passes the guard above
				// but fails here and is wrapped by the generic catch below.
				Map<String, Object> response = objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {
				});
				String dataObjName;
				if (consumerRequest instanceof EnhancedLatestRequest)
					dataObjName = "latest";
				else if (consumerRequest instanceof EnhancedTimeSeriesRequest)
					dataObjName = "timeseries";
				else
					throw new ExcelBaseException("request type not supported");

				data = (List<Map<String, Object>>) response.get(dataObjName);
				// An errorCode wins even when a data array is also present. A missing array with
				// no errorCode is its own error.
				if (Objects.isNull(data) || response.containsKey("errorCode")) {
					if (!response.containsKey("errorCode")) {
						throw new ConsumerApiException(
								"Unexpected response format from Consumer API, contains no data for latest or timeseries, neither errorCode: "
										+ response);
					}
					if ("INVALID_API_KEY".equals(response.get("errorCode"))) {
						throw new InvalidApiKeyException();
					} else if ("NOT_ENTITLED".equals(response.get("errorCode"))
							|| "NAMESPACE_DOES_NOT_EXIST".equals(response.get("errorCode"))
							|| "INVALID_TYPE".equals(response.get("errorCode"))) {
						throw new NotEntitledException();
					} else if ("TOO_MANY_REQUESTS".equals(response.get("errorCode"))) {
						// Each retry resends the same request object, which already carries the
						// API key.
						if (retryCount < 2) {
							retryCount++;
							return callApi(consumerRequest, apikey, retryCount);
						} else {
							throw new ServiceUnavailableException("Too many requests, even after retry");
						}
					} else if ("EXPENSIVE_REQUESTS".equals(response.get("errorCode"))
							|| "CLIENT_REQUEST_TIMEOUT".equals(response.get("errorCode"))) {
						throw new UpstreamTimeoutException(String.valueOf(response.get("errorCode")));
					} else if ("INVALID_PARAMETER_VALUE".equals(response.get("errorCode"))
							&& String.valueOf(response.get("errorMessage")).contains("asOfDateTime")) {
						throw new NotConfiguredException(response.get("errorCode") + " - " + response.get("errorMessage"));
					} else if ("INVALID_PARAMETER_VALUE".equals(response.get("errorCode"))
							|| "INVALID_PARAMETER".equals(response.get("errorCode"))) {
						throw new InvalidParamsException(response.get("errorCode") + " - " + response.get("errorMessage"));
					} else {
						throw new ConsumerApiException("Consumer API error: " + response.get("errorCode") + " - "
								+ response.get("errorMessage"));
					}
				}

			} catch (ExcelBaseException e) {
				// Let our own exceptions propagate unchanged (e.g., ConsumerApiException,
				// ServiceUnavailableException)
				throw e;
			} catch (Exception e) {
				// Read failures, JSON parse errors and similar exceptions end up here with the
				// original as cause.
				throw new ExcelBaseException("Exception while rendering consumer api response: " + e.getMessage(), e);
			}
		}
		return data;
	}

	public InputStream invoke(BaseConsumerRequest<?> consumerApiRequest, String apikey) {
		// Sets the key on the caller's request object, so the request is changed in place.
		consumerApiRequest.apiKey(apikey);
		HttpContentResponse consumerResponse;
		try {
			consumerResponse = consumerApiRequest.invoke(httpClientProvider.getHttpClient(), null);
		} catch (Exception e) {
			Throwable rootCause = getRootCause(e);
			// The deepest cause decides. An exception wrapping a SocketTimeoutException maps to a
			// timeout, because that check runs before the broader IOException check.
			if (rootCause instanceof SocketTimeoutException || rootCause instanceof TimeoutException) {
				throw new UpstreamTimeoutException("Timed out while calling Consumer API", e);
			} else if (rootCause instanceof IOException) {
				throw new UpstreamUnreachableException("Consumer API unreachable", e);
			} else {
				throw new ConsumerApiException("Exception while calling Consumer API", e);
			}
		}
		if (Objects.isNull(consumerResponse)) {
			throw new ConsumerApiException("Received null response from Consumer API");
		} else {
			return consumerResponse.contentAsStream();
		}
	}

	/**
	 * Follows getCause until it is null or points back to the same exception.
	 */
	private static Throwable getRootCause(Throwable throwable) {
		Throwable rootCause = throwable;
		while (Objects.nonNull(rootCause.getCause()) && rootCause.getCause() != rootCause) {
			rootCause = rootCause.getCause();
		}
		return rootCause;
	}
}
