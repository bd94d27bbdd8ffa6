/*
 * Uses Android's DEFAULT flags, which insert a newline after every 76 encoded characters.
 */
package com.pelronor.hybird.module.rsa;

import android.util.Base64;

/**
 * Base64 with line breaks: encode breaks lines, decode skips '\r' and '\n'.
 */
public class Base64Codec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
