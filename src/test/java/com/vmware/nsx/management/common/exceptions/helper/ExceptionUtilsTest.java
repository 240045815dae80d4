/*
 * Covers the exception helpers: reading an error body from JSON, resolving messages from a Spring
 * message source, unwrapping and describing exception chains, and logging uncaught throwables.
 * Message lookup runs both without a source and inside a hand-built context with a library bundle
 * and a test bundle. Log output is read back through the stderr capture helper.
 */
package com.vmware.nsx.management.common.exceptions.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.nsx.management.common.LogCapture;
import com.vmware.nsx.management.common.exceptions.ErrorClassDto;
import com.vmware.nsx.management.common.exceptions.ErrorCode;
import com.vmware.nsx.management.common.exceptions.ErrorId;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.http.ConnectionClosedException;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

class ExceptionUtilsTest {

    @Test
    void readsErrorJson() throws Exception {
        ErrorClassDto dto = ErrorClassDtoHelper.getInstance()
            .deserialise("{\"errorCode\":100,\"errorMessage\":\"Failed\"}");
        assertEquals(100, dto.getErrorCode());
        assertEquals("Failed", dto.getErrorMessage());

        // An unknown property makes deserialise fail with an IOException rather than being
        // skipped.
        assertThrows(IOException.class,
            () -> ErrorClassDtoHelper.getInstance().deserialise("{\"unknown\":1}"));
    }

    @Test
    void resolvesMessagesInTheCallersContext() {
        // Without a source, the lookup returns the message key itself: errorcode followed by the
        // id.
        assertEquals("errorcode.101", ExceptionUtils.getMessageFromErrorCode(null, ErrorCode.FAILED_TO_DECODE, null));

        Properties config = new Properties();
        config.setProperty("locale.defaultLanguage", "en");
        config.setProperty("locale.defaultCountry", "US");
        ReloadableResourceBundleMessageSource messages = new ReloadableResourceBundleMessageSource();
        // Both bundles are searched, the library's first.
        messages.setBasenames("classpath:common-messages", "classpath:test-messages");

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean("configProperties", Properties.class, () -> config);
            context.registerBean("messageSource", ReloadableResourceBundleMessageSource.class, () -> messages);
            context.scan("com.vmware.nsx.management.common");
            context.refresh();

            ReloadableResourceBundleMessageSource source = ExceptionUtils.getMessageSource();
            // getMessageSource returns the very bean registered as messageSource.
            assertSame(messages, source);
            Object[] params = {"x"};
            assertEquals("The API could not encode x.",
                ExceptionUtils.getMessageFromErrorCode(source, ErrorCode.FAILED_TO_ENCODE, params));
            assertEquals("Failed to decode: x",
                ExceptionUtils.getMessageFromErrorCode(source, ErrorCode.FAILED_TO_DECODE, params));
            // No bundle lists this lambda's id: without a default, the lookup yields a general
            // message, and with one, the given default wins.
            ErrorId unlisted = () -> 7;
            assertEquals("An unexpected error occurred.",
                ExceptionUtils.getMessageFromErrorCode(source, unlisted, params));
            assertEquals("fallback", ExceptionUtils.getMessageFromErrorCode(source, unlisted, params, "fallback"));
        }
    }

    @Test
    void unwrapsAndDescribesExceptions() {
        IOException io = new IOException("io");
        // An ExecutionException gives up its cause; one without a cause, or any other exception,
        // comes back as it is.
        assertSame(io, ExceptionUtils.unwrapExecutionException(new ExecutionException(io)));
        ExecutionException empty = new ExecutionException("empty", null);
        assertSame(empty, ExceptionUtils.unwrapExecutionException(empty));
        assertSame(io, ExceptionUtils.unwrapExecutionException(io));
        // A cause that is an Error is thrown rather than returned.
        assertThrows(AssertionError.class,
            () -> ExceptionUtils.unwrapExecutionException(new ExecutionException(new AssertionError())));

        RuntimeException top = new RuntimeException(new IllegalStateException(io));
        // The root cause is the last link of top, IllegalStateException, io; null in gives null
        // out.
        assertSame(io, ExceptionUtils.getRootCause(top));
        assertNull(ExceptionUtils.getRootCause(null));

        String trace = ExceptionUtils.getStackTraceAsString(top);
        // The text starts with the exception's toString and its own frames and has no Caused by
        // section, so causes are left out.
        assertTrue(trace.startsWith(top + "\n\tat " + getClass().getName() + ".unwrapsAndDescribesExceptions("), trace);
        assertFalse(trace.contains("Caused by"));
    }

    @Test
    void logsUncaughtThrowables() throws Exception {
        String closed = LogCapture.capture(() ->
            ExceptionUtils.logUncaughtExceptionforErrorJsp(new ConnectionClosedException("peer closed")));
        // A closed connection is logged at INFO as a single line with no stack frames.
        assertTrue(closed.contains("INFO " + ExceptionUtils.class.getName()
            + " - Uncaught exception org.apache.http.ConnectionClosedException: peer closed"), closed);
        assertFalse(closed.contains("\tat "), closed);

        String other = LogCapture.capture(() ->
            ExceptionUtils.logUncaughtExceptionforErrorJsp(new IllegalStateException("boom")));
        // Any other throwable is logged at ERROR tagged with error id 98, followed by its stack
        // trace.
        assertTrue(other.contains("ERROR " + ExceptionUtils.class.getName() + " - [error 98] Uncaught exception"), other);
        assertTrue(other.contains("java.lang.IllegalStateException: boom\n\tat "), other);
    }
}
