/*
 * Runs the logging REST template against a local server that is started on a free port before each
 * test and stopped after it. The server records each request's Authorization header and always
 * answers 200 with the body hello. One test reads the request and response lines from the captured
 * log. The other checks that Basic credentials go out on the first request.
 */
package com.vmware.nsx.management.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.nsx.management.common.LogCapture;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestTemplateTest {

    private HttpServer server;
    private final List<String> authorizations = new ArrayList<>();
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text null, so every request leaves an
            // entry.
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void logsRequestAndResponse() throws Exception {
        // A one-element array carries the reply out of the lambda, since a lambda can only capture
        // effectively final locals.
        String[] reply = new String[1];
        String log = LogCapture.capture(() ->
            reply[0] = new LoggingRestTemplate().getForObject(url, String.class));

        assertEquals("hello", reply[0]);
        assertTrue(log.contains("[SYSTEM] Request::URI:" + url + " method:GET"), log);
        // The response line holds the status code with its reason, then the body as text, ending
        // in a newline.
        assertTrue(log.contains("[SYSTEM] Response:: status code:200 OK status:OK body:hello\n"), log);
    }

    @Test
    void firstRequestCarriesPreemptiveBasicAuth() throws Exception {
        HttpHost host = new HttpHost("127.0.0.1", server.getAddress().getPort(), "http");
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(host), new UsernamePasswordCredentials("admin", "secret"));
        AuthCache authCache = new BasicAuthCache();
        authCache.put(host, new BasicScheme());

        try (CloseableHttpClient client = HttpClients.custom()
            .setDefaultCredentialsProvider(credentials).build()) {
            String reply = new LoggingRestTemplate(new PreemptiveAuthClientHttpRequestFactory(client, authCache))
                .getForObject(url, String.class);
            assertEquals("hello", reply);
        }
        // The server never answers 401, so exactly one request is made, and its header can only
        // come from the preemptive setup; without it the list would hold the text null.
        assertEquals(List.of("Basic YWRtaW46c2VjcmV0"), authorizations);
    }
}
