/*
 * Checks user input before use: a server URL must be scheme, host and optional port only, and a
 * password must meet a minimum length and, optionally, a letter-and-digit mix.
 */
package com.pelladex.client.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * http or https, a host name or IPv4 address and an optional port; no path.
     */
    private static final Pattern SERVER_URL_PATTERN = Pattern.compile(
            "^https?://[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*"
                    + "(:(?<port>\\d{1,5}))?$", Pattern.CASE_INSENSITIVE);

    private static final int PASSWORD_MIN_LENGTH = 8;

    public static boolean checkIsValidServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Matcher matcher = SERVER_URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            return false;
        }
        // The port group has at most 5 digits, so parseInt cannot overflow. The range check then
        // rejects 0 and 65536 to 99999: ":8443" passes, ":70000" fails.
        String port = matcher.group("port");
        return port == null || (Integer.parseInt(port) > 0 && Integer.parseInt(port) <= 65535);
    }

    /**
     * A basic password has at least 8 characters. A strong one also mixes letters and digits.
     */
    public static boolean checkIsPasswordSecure(String password, boolean strong) {
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            return false;
        }
        if (!strong) {
            return true;
        }
        // Only ASCII letters and digits count: "abcdefgh" fails, "abcdefg1" passes.
        return password.matches(".*[a-zA-Z].*") && password.matches(".*[0-9].*");
    }
}
