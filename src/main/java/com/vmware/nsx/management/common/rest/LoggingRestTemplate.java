/*
 * Adds request and response logging to every call made through this RestTemplate by wrapping the
 * caller's request callback and response extractor before the standard execution runs. A request
 * is logged as one line with its URI and method, written after the original callback has prepared
 * it. On the response side, three wrappers share one StringBuilder: the extractor wrapper creates
 * it, the response wrapper writes the status into it, and the stream wrapper adds every body byte
 * the original extractor reads. That line is logged only after extraction returns, so it holds
 * only the part of the body that was actually consumed.
 */
package com.vmware.nsx.management.common.rest;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * This class is created just to put the logging hooks at spring api level.
 */
public class LoggingRestTemplate extends RestTemplate {

    /**
     * Static, so every instance and every nested wrapper writes through this one SYSTEM logger.
     */
    private static Logger logger = Logger.getLogger(LogMessageId.SYSTEM);

    /**
     * Default constructor.
     */
    public LoggingRestTemplate() {
        super();
    }

    /**
     * Constructor with ClientHttpRequestFactory.
     * @param requestFactory http client request factory
     */
    public LoggingRestTemplate(final ClientHttpRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Makes API call with the request callback and response extractor
     * wrapped in logging hooks.
     * @param url request to make api call
     * @param method http request method
     * @param requestCallback request callback
     * @param responseExtractor response extractor
     * @param <T> response object instance
     * @return T generic type of response object
     * @throws RestClientException exception
     */
    @Override
    protected <T> T doExecute(final URI url,
        final HttpMethod method,
        final RequestCallback requestCallback,
        final ResponseExtractor<T> responseExtractor) throws
        RestClientException {

        // A null callback stays null rather than being wrapped, so super.doExecute gets the same
        // null it would get without logging, and no request line is logged for that call.
        RequestCallback loggingRequestCallback = null;
        if (requestCallback != null) {
            loggingRequestCallback = new LoggingRequestCallback(requestCallback);
        }

        // A null extractor is passed on as null too; no response wrappers are built, so nothing
        // about the response is logged.
        ResponseExtractor<T> loggingResponseExtractor = null;
        if (responseExtractor != null) {
            loggingResponseExtractor = new LoggingResponseExtractor<>(responseExtractor);
        }

        return super.doExecute(url, method,
            loggingRequestCallback, loggingResponseExtractor);
    }

    private static class LoggingRequestCallback implements RequestCallback {
        private final RequestCallback originalRequestCallback;

        LoggingRequestCallback(final RequestCallback requestCallback) {
            this.originalRequestCallback = requestCallback;
        }

        @Override
        public void doWithRequest(final ClientHttpRequest request) throws IOException {
            // The original callback runs first, so any headers or body it writes are set before
            // logging; if it throws, no request line is written.
            originalRequestCallback.doWithRequest(request);

            StringBuilder sb = new StringBuilder();
            sb.append("URI:");
            sb.append(request.getURI());
            sb.append(" method:");
            sb.append(request.getMethod());
            logger.info("Request::" + sb.toString());
        }
    }

    private static class LoggingResponseExtractor<T> implements ResponseExtractor<T> {

        private final ResponseExtractor<T> originalResponseExtractor;

        LoggingResponseExtractor(final ResponseExtractor<T> originalResponseExtractor) {
            this.originalResponseExtractor = originalResponseExtractor;
        }

        @Override
        public T extractData(final ClientHttpResponse response) throws IOException {

            // A fresh builder for each response keeps concurrent calls from mixing their log text.
            StringBuilder sb = new StringBuilder();
            ClientHttpResponse loggingClientHttpResponse = new
                LoggingClientHttpResponse(sb, response);

            // The body only appears in the log if the extractor reads it through this wrapper's
            // getBody; if extraction throws, the log call below is skipped.
            T result = originalResponseExtractor.extractData(loggingClientHttpResponse);
            logger.info(sb.toString());
            return result;
        }
    }

    private static class LoggingClientHttpResponse implements ClientHttpResponse {

        private final StringBuilder sb;
        private final ClientHttpResponse originalClientHttpResponse;

        /**
         * Reads the status code and text from the original response right away, so an IOException
         * from either is thrown here, before the extractor is called.
         */
        LoggingClientHttpResponse(final StringBuilder sb,
            final ClientHttpResponse originalClientHttpResponse)
            throws IOException {

            this.sb = sb;
            this.originalClientHttpResponse = originalClientHttpResponse;

            sb.append("Response:: status code:");
            sb.append(getStatusCode());
            sb.append(" status:");
            sb.append(getStatusText());
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return originalClientHttpResponse.getRawStatusCode();
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return originalClientHttpResponse.getStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return originalClientHttpResponse.getStatusText();
        }

        @Override
        public void close() {
            originalClientHttpResponse.close();
        }

        @Override
        public HttpHeaders getHeaders() {
            return originalClientHttpResponse.getHeaders();
        }

        @Override
        public InputStream getBody() throws IOException {
            // Each call wraps the original body in a new logging stream on the same builder, so
            // every call adds another " body:" marker.
            return new LoggingInputStream(sb,
                originalClientHttpResponse.getBody());
        }
    }

    private static class LoggingInputStream extends InputStream {

        private final StringBuilder sb;
        private final InputStream originalInputStream;

        LoggingInputStream(final StringBuilder sb,
            final InputStream originalInputStream) {
            this.sb = sb;
            this.originalInputStream = originalInputStream;
            sb.append(" body:");
        }

        @Override public int read() throws IOException {
            int val = originalInputStream.read();
            // Records the byte as its character; end of stream records nothing.
            if (val != -1) {
                sb.append((char) val);
            }
            return val;
        }

        /**
         * Goes through the three-argument read so the chunk is recorded there; reading from the
         * original stream directly would bypass the recording.
         */
        @Override public int read(final byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override public int read(final byte[] b,
            final int off,
            final int len)
            throws IOException {

            // Only the numBytesRead bytes starting at off are appended, decoded with the platform
            // default charset. For example, off 4 with 10 bytes read records b[4] to b[13]. A
            // return of -1 or 0 appends nothing.
            int numBytesRead = originalInputStream.read(b, off, len);
            if (numBytesRead > 0) {
                String chunk = new String(b, off, numBytesRead);
                sb.append(chunk);
            }
            return numBytesRead;
        }

        @Override
        public long skip(final long n) throws IOException {
            // Skipped bytes pass straight through and are never recorded, so they are missing from
            // the logged body.
            return originalInputStream.skip(n);
        }

        @Override
        public int available() throws IOException {
            return originalInputStream.available();
        }

        @Override
        public void close() throws IOException {
            originalInputStream.close();
        }

        @Override
        public synchronized void mark(final int readlimit) {
            originalInputStream.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            // After a reset, bytes read again are appended to the builder a second time.
            originalInputStream.reset();
        }

        @Override
        public boolean markSupported() {
            return originalInputStream.markSupported();
        }
    }

}
