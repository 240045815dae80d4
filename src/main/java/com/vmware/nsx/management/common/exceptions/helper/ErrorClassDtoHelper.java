package com.vmware.nsx.management.common.exceptions.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.nsx.management.common.exceptions.ErrorClassDto;

import java.io.IOException;

/**
 * Helper class to deserialise JSON into ErrorClassDto.
 */
public class ErrorClassDtoHelper {

    /**
     * One mapper serves all callers through the singleton. It is never reconfigured after
     * construction.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Static instance of the ErrorClassDtoHelper.
     */
    private static ErrorClassDtoHelper ourInstance = new ErrorClassDtoHelper();

    /**
     * Gets instance of the ErrorClassDtoHelper.
     *
     * @return error class dto helper instance
     */
    public static ErrorClassDtoHelper getInstance() {
        return ourInstance;
    }

    /**
     * Constructor to create instance of ErrorClassDtoHelper.
     */
    private ErrorClassDtoHelper() { }

    /**
     * Method to deserialise JSON into ErrorClassDto object.
     *
     * @param json          json string to deserialise
     * @return              error class dto object
     * @throws IOException  throws exception in case of any parse errors
     */
    public ErrorClassDto deserialise(final String json) throws IOException {
        // Default mapper settings apply, so a property unknown to ErrorClassDto fails the parse
        // with an IOException subclass.
        return mapper.readValue(json, ErrorClassDto.class);
    }
}
