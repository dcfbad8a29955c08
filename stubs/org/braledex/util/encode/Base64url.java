/*
 * Stand-in for the maker's utility library (no registry serves it): URL-safe Base64, handed to java.util.Base64.
 */
package org.braledex.util.encode;

import java.util.Base64;

/**
 * Base64 with the URL and file name safe alphabet, without padding.
 */
public final class Base64url {

    private Base64url() {
    }

    public static String encode(byte[] content) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(content);
    }

    public static byte[] decode(String content) {
        return Base64.getUrlDecoder().decode(content);
    }
}
