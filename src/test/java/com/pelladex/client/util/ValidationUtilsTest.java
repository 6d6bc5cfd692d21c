package com.pelladex.client.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValidationUtilsTest {

    @Test
    public void serverUrlIsHttpOrHttpsWithHostAndOptionalPort() {
        assertTrue(ValidationUtils.checkIsValidServerUrl("https://files.example.com"));
        assertTrue(ValidationUtils.checkIsValidServerUrl("HTTP://127.0.0.1:8080"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("ftp://files.example.com"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("files.example.com"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://files.example.com:99999"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://files.example.com/api"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://bad host.com"));
    }
}
