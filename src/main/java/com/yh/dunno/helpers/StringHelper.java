package com.yh.dunno.helpers;

import java.nio.charset.Charset;
import java.util.Random;
import java.util.UUID;

public class StringHelper {

    public static String generateRandomString(final int lenght) {
        byte[] bytes = new byte[lenght];
        (new Random()).nextBytes(bytes);

        // Random bytes decoded as UTF-8, so the string's char count need not equal lenght.
        String string = new String(bytes, Charset.forName("UTF-8"));
        return string;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
