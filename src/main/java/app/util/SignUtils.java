/*
 * Returns the MD5 digest of the input, which is always 32 hex characters whatever the input's
 * length.
 */
package app.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Signs the cloud requests' common parameters: the lower-case hex MD5 of the sign input.
 */
public class SignUtils {

    public static String sign(String input) {
        return DigestUtils.md5Hex(input);
    }
}
