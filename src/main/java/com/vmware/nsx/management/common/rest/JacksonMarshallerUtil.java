package com.vmware.nsx.management.common.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.ErrorCode;
import com.vmware.nsx.management.common.utils.Format;

import org.springframework.stereotype.Component;

/**
 * Common marshaller utilities class for client or controller common
 * messages and models classes.
 */
@Component
public class JacksonMarshallerUtil {

    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger();

    /**
     * For JSON parsing of the response.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Marshall the given object to a JSON string using the Jackson mapper.
     * The encodeFormat is ignored.
     *
     * @param obj to be marshalled
     * @param encodeFormat requested format (unused)
     * @return marshalled object
     * @throws Exception thrown if there was an error marshalling the object
     */
    public String marshall(final Object obj, Format encodeFormat) throws
            Exception {
        // encodeFormat is ignored; the output is always JSON.
        return marshallJSONString(obj);
    }

    /**
     * Unmarshall the given JSON string into Java object of the given
     * class type using the Jackson mapper. The encodeFormat is ignored.
     * @param dto string object
     * @param clazz for java object mapping
     * @param encodeFormat requested format (unused)
     * @param <T> updated java object
     * @return dto java object
     * @throws Exception thrown if there was an error unmarshalling the object
     */
    public <T> T unmarshall(final String dto, final Class<T> clazz,
        Format encodeFormat) throws Exception {
        // readValue already returns an instance of clazz, so the cast only satisfies the generic
        // type.
        return (T) unmarshallJSON(dto, clazz);
    }

    private String marshallJSONString(final Object obj) throws Exception {
        try {
            // The same settings are applied on every call. Null fields and null map values are
            // omitted, so {a:1, b:null} becomes {"a":1}. The root is not wrapped in a type-named
            // object.
            mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            logger.error(ErrorCode.FAILED_TO_ENCODE.getId(), e,
                    "Got exception while marshalling object {}",
                    obj.toString());
            // The original exception is rethrown after logging, so callers see its real type.
            throw e;
        }
    }

    private Object unmarshallJSON(final String dtoString,
                                  final Class clazz) throws Exception {
        try {
            // The JSON must be the object itself, not wrapped in a root name.
            mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, false);
            return mapper.readValue(dtoString, clazz);
        } catch (Exception e) {
            logger.error(ErrorCode.FAILED_TO_DECODE.getId(), e,
                    "Got exception while ummarshalling object {}",
                    dtoString);
            throw e;
        }
    }
}
