/*
 * Runs the library end to end in one process. A hand-built Spring context resolves one error
 * message. A local HTTP server then echoes two request headers back. One GET reaches that server
 * through the logging REST template, backed by an Apache client that sends Basic credentials on
 * its first request. The username header travels Base64-encoded, so the printed reply shows its
 * encoded value.
 */
import com.sun.net.httpserver.HttpServer;
import com.vmware.nsx.management.common.Base64Headers;
import com.vmware.nsx.management.common.exceptions.ErrorCode;
import com.vmware.nsx.management.common.exceptions.helper.ExceptionUtils;
import com.vmware.nsx.management.common.rest.LoggingRestTemplate;
import com.vmware.nsx.management.common.rest.PreemptiveAuthClientHttpRequestFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The README's example: the caller's part of assembling the library, and one call through it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The caller's Spring context: the library's components, their settings and its message bundle.
        Properties config = new Properties();
        config.setProperty("locale.defaultLanguage", "en");
        config.setProperty("locale.defaultCountry", "US");
        ReloadableResourceBundleMessageSource messages = new ReloadableResourceBundleMessageSource();
        messages.setBasename("classpath:common-messages");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean("configProperties", Properties.class, () -> config);
            // Both beans are registered before scan and refresh; Spring takes the bean named
            // messageSource as the context's own message source during refresh.
            context.registerBean("messageSource", ReloadableResourceBundleMessageSource.class, () -> messages);
            context.scan("com.vmware.nsx.management.common");
            context.refresh();
            // Runs after refresh while the context is still open, where the tests show
            // getMessageSource returning the registered bean; the one argument fills the message's
            // placeholder.
            System.out.println("Message: " + ExceptionUtils.getMessageFromErrorCode(
                ExceptionUtils.getMessageSource(), ErrorCode.FAILED_TO_DECODE, new Object[]{"{oops"}));
        }

        // A server on this machine that answers with the headers it received.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system pick a free port; getFirst yields null for a missing
        // header, which the concatenation prints as null.
        server.createContext("/", exchange -> {
            byte[] body = ("Authorization=" + exchange.getRequestHeaders().getFirst("Authorization")
                + " X-NSX-Username=" + exchange.getRequestHeaders().getFirst("X-NSX-Username"))
                .getBytes(StandardCharsets.UTF_8);
            // The length announced here must match the bytes written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        HttpHost host = new HttpHost("127.0.0.1", server.getAddress().getPort(), "http");
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(host), new UsernamePasswordCredentials("admin", "secret"));
        AuthCache authCache = new BasicAuthCache();
        // Seeding the cache with a Basic scheme for this host makes the client send credentials on
        // its first request, since this server never answers with a 401 challenge.
        authCache.put(host, new BasicScheme());
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build()) {
            Map<String, String> headers = new HashMap<>();
            headers.put(Base64Headers.USER_NAME.getHeaderName(), "admin");
            // As the header tests show, each value becomes Base64, the groups header is added from
            // this thread's context (empty here, as none were set), and the encoded flag is added
            // as true.
            Base64Headers.replaceWithBase64EncodedHeaders(headers);
            HttpHeaders httpHeaders = new HttpHeaders();
            headers.forEach(httpHeaders::set);

            String reply = new LoggingRestTemplate(new PreemptiveAuthClientHttpRequestFactory(client, authCache))
                .exchange(host.toURI() + "/status", HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class)
                .getBody();
            System.out.println("Reply: " + reply);
        } finally {
            // Stopping in finally frees the port even when the request fails.
            server.stop(0);
        }
    }
}
