/*
 * Generates random lowercase strings and random UUID strings.
 */
package com.yh.dunno.helpers;

import java.nio.charset.Charset;
import java.util.Random;
import java.util.UUID;

public class StringHelper {

    public static String generateRandomString(final int lenght) {
        byte[] bytes = new byte[lenght];
        (new Random()).nextBytes(bytes);
        // Each byte becomes a lowercase letter, which UTF-8 decodes to one char.
        for (int i = 0; i < lenght; i++) {
            // & 0xff turns the signed byte into 0–255 before the modulo. For example, byte -3
            // becomes 253, and 253 % 26 = 19, which gives 't'. Since 256 isn't a multiple of 26,
            // letters a–v turn up slightly more often than w–z.
            bytes[i] = (byte) ('a' + (bytes[i] & 0xff) % 26);
        }

        String string = new String(bytes, Charset.forName("UTF-8"));
        return string;
    }

    public static String generateUUID() {
        // Returns a random version 4 UUID as a 36-character string with hyphens.
        return UUID.randomUUID().toString();
    }
}
