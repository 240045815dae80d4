/*
 * Round-trips an error body through the JSON marshaller and checks that bad input is both logged
 * and rethrown.
 */
package com.vmware.nsx.management.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.nsx.management.common.LogCapture;
import com.vmware.nsx.management.common.exceptions.ErrorClassDto;
import com.vmware.nsx.management.common.utils.Format;

import org.junit.jupiter.api.Test;

class JacksonMarshallerUtilTest {

    private final JacksonMarshallerUtil util = new JacksonMarshallerUtil();

    @Test
    void marshallsWithoutNullsAndUnmarshalls() throws Exception {
        ErrorClassDto dto = new ErrorClassDto();
        dto.setErrorCode(5);

        String json = util.marshall(dto, Format.JSON);
        // The null message is left out, so only the code appears.
        assertEquals("{\"errorCode\":5}", json);

        ErrorClassDto back = util.unmarshall(json, ErrorClassDto.class, Format.JSON);
        assertEquals(5, back.getErrorCode());
        // The absent field comes back null.
        assertNull(back.getErrorMessage());
    }

    @Test
    void badJsonIsLoggedAndRethrown() throws Exception {
        String log = LogCapture.capture(() -> assertThrows(JsonProcessingException.class,
            () -> util.unmarshall("{oops", ErrorClassDto.class, Format.JSON)));
        // The failure is logged at ERROR under error id 101 with the offending input, and the
        // JsonProcessingException still reaches the caller.
        assertTrue(log.contains("ERROR " + JacksonMarshallerUtil.class.getName()
            + " - [error 101] Got exception while ummarshalling object {oops"), log);
    }
}
