package com.vmware.nsx.management.common.exceptions.helper;

import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.ErrorId;

import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * Provides common exception utility methods.
 *
 */
@Component
public final class ExceptionUtils {

    private static final Logger logger = Logger.getLogger();

    private static final String ERROR_CODE_PREFIX = "errorcode.";
    private static final String API_PREFIX = "api.";
    private static final String DEFAULT_ERROR_MSG_CODE =
            "errorcode.defaultErrorMessage";

    /**
     * Config properties.
     */
    @Resource(name = "configProperties")
    private Properties configProperties;

    /* Default language and country for i18n. */
    private static String language = "en";

    private static String country = "US";

    /**
     * This static copy lets static methods reach the Spring bean. It is null until postConstruct
     * runs, and until then the en/US defaults apply.
     */
    private static ReloadableResourceBundleMessageSource staticMessageSource;

    @Autowired
    private ReloadableResourceBundleMessageSource messageSource;

    /**
     * Post-construct method to initialize static instance of messageSource.
     */
    @PostConstruct
    public void postConstruct() {
        staticMessageSource = messageSource;

        // These replace the en/US defaults. They are used only when no locale is bound to the
        // current thread.
        language =
                configProperties.getProperty("locale.defaultLanguage");
        country =
                configProperties.getProperty("locale.defaultCountry");
    }

    /**
     * @return static instance of reloadable resource bundle message source
     */
    public static ReloadableResourceBundleMessageSource getMessageSource() {
        return staticMessageSource;
    }

    /**
     * Unwraps the exception into parent instead of Execution exception.
     *
     * @param e incoming exception
     * @return unwrapped exception
     */
    public static Exception unwrapExecutionException(Exception e) {

        // Only one level is unwrapped. A cause that is an Error is rethrown, because this method
        // can only return an Exception.
        if (e != null && e instanceof ExecutionException) {
            Throwable cause = ((ExecutionException) e).getCause();

            if (cause == null) {
                return e;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                return (Exception) cause;
            }
        }
        return e;
    }

    /**
     * Extracts stack trace of a given throwable into string.
     *
     * @param  t incoming throwable object
     * @return string that represents the stack trace
     */
    public static String getStackTraceAsString(Throwable t) {
        // Matches the first block of printStackTrace. Causes and suppressed exceptions are not
        // included.
        StringBuilder sb = new StringBuilder();
        sb.append(t.toString()).append('\n');
        StackTraceElement[] steArr = t.getStackTrace();
        for (StackTraceElement ste : steArr) {
            sb.append("\tat ").append(ste.toString()).append('\n');
        }

        return sb.toString();
    }

    /**
     * Gets the root cause for a given throwable.
     *
     * @param cause incoming throwable
     * @return root cause
     */
    public static Throwable getRootCause(Throwable cause) {
        // Returns the argument itself when it has no cause. A null argument returns null.
        Throwable rootCause = cause;
        while (cause != null) {
            rootCause = cause;
            cause = cause.getCause();
        }
        return rootCause;
    }

    /**
     * Retrieves the localized error message string from error code.
     * <p>
     * Caller is responsible for passing in message resolved from the
     * message source which is preferably singleton. This is not meant for
     * direct use. This is a wrapper utility for
     * {@link #getMessageFromErrorCode(org.springframework.context.support.ReloadableResourceBundleMessageSource, com.vmware.nsx.management.common.exceptions.ErrorId, Object[], String)}
     *
     * @param messageSource message source for resolving error code
     * @param errorCode     error code to resolve
     * @param params        params map for substitution in error message
     * @return resolved string based on locale
     * @see #getMessageFromErrorCode(org.springframework.context.support.ReloadableResourceBundleMessageSource, com.vmware.nsx.management.common.exceptions.ErrorId, Object[], String)
     */
    public static String getMessageFromErrorCode(
            final ReloadableResourceBundleMessageSource messageSource,
            final ErrorId errorCode,
            final Object[] params) {

        return getMessageFromErrorCode(messageSource, errorCode, params, null);
    }

    /**
     * Retrieves the localized error message string from error code.
     * <p>
     * Caller is responsible for passing in message resolved from the
     * message source which is preferably singleton.
     * <p>
     * If no error code is resolved and a default message is still not provided
     * then goes ahead and uses a defaultErrorMessage mapping for the string.
     *
     * @param messageSource message source for resolving error code
     * @param errorCode     error code to resolve
     * @param params        params map for substitution in error message
     * @param defaultMsg    default value to ensure null is not returned
     * @return resolved string based on locale
     */
    public static String getMessageFromErrorCode(final
                                                 ReloadableResourceBundleMessageSource messageSource,
                                                 final ErrorId errorCode,
                                                 final Object[] params,
                                                 String defaultMsg) {

        // Without a message source the raw key is returned; id 42 gives "errorcode.42". A null
        // errorCode returns defaultMsg unchanged.
        if (messageSource == null) {
            if (errorCode != null) {
                return ERROR_CODE_PREFIX + errorCode.getId();
            }
            return defaultMsg;
        }

        Locale locale = LocaleContextHolder.getLocale();
        if (locale == null) {
            // Fallback built from the configured language and country.
            locale = new Locale(language, country);
        }

        // Resolved only when the caller gave no default. This lookup sits outside the try, so a
        // missing defaultErrorMessage key throws NoSuchMessageException to the caller.
        if (defaultMsg == null) {
            defaultMsg = messageSource.getMessage(DEFAULT_ERROR_MSG_CODE,
                    null, locale);
        }

        // Lookup order: "api.<id>" first, then "errorcode.<id>", then defaultMsg.
        try {
            return messageSource.getMessage(API_PREFIX + errorCode.getId(),
                    params, locale);
        } catch (NoSuchMessageException e) {
            return messageSource.getMessage(
                    ERROR_CODE_PREFIX + errorCode.getId(), params, defaultMsg,
                    locale);
        }
    }

    /**
     * Util method to log uncaught throwables.
     *
     * @param t - throwable to be logged
     */
    public static void logUncaughtExceptionforErrorJsp(final Throwable t) {
        // Matching by class name needs no HttpClient class on the classpath. Closed connections
        // are logged at info without a stack trace.
        if ("org.apache.http.ConnectionClosedException".equals(t.getClass().getName())) {
            logger.info("Uncaught exception {}: {}", t.getClass().getName(), t.getMessage());
        } else {
            logger.error(98, t,
                    "Uncaught exception");
        }
    }
}
