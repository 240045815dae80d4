package com.vmware.nsx.management.common.rest;

import java.net.URI;

import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * This class is created just to override the createHttpContext in order to
 * inject the preemptive auth cache as part of the request.
 */
public class PreemptiveAuthClientHttpRequestFactory
    extends HttpComponentsClientHttpRequestFactory {

    /**
     * One cache shared by every request this factory creates.
     */
    private AuthCache authCache;

    /**
     * Constuctor.
     * @param httpClient HttpClient instance
     * @param authCache AuthCache instance
     */
    public PreemptiveAuthClientHttpRequestFactory(
        final HttpClient httpClient, final AuthCache authCache) {
        super(httpClient);
        this.authCache = authCache;
    }

    /**
     * Create and return a local {@link org.apache.http.protocol.HttpContext}
     * that carries the preemptive auth cache.
     * @param httpMethod http method
     * @param uri uri
     * @return HttpContext
     */
    @Override
    protected HttpContext createHttpContext(final HttpMethod httpMethod,
        final URI uri) {
        // A new context per request points at the shared cache. Credentials cached for a host are
        // therefore sent on the first request, without waiting for a 401 challenge.
        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        return context;
    }
}
