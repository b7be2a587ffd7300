/*
 * Reads a connection's whole response body as one string, logging and returning null on any error.
 */
package com.yh.dunno.extensions;

import com.yh.dunno.helpers.LogHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpURLConnectionExtensions {
    public static String GetResponseBody(HttpURLConnection connection) {
        try {
            String responseSb = "";
            BufferedReader br = new BufferedReader(
                    new InputStreamReader((connection.getInputStream())));

            String output;
            // readLine strips line breaks, so lines are joined with nothing between them; a body
            // "a\nb" comes back as "ab".
            while ((output = br.readLine()) != null) {
                responseSb = responseSb + output;
            }

            return responseSb;
        } catch (Exception e) {
            LogHelper.error(e.getMessage(), e);
            return null;
        }
    }
}
