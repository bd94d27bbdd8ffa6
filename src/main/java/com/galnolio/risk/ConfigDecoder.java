/*
 * Encodes and decodes the Base64 text form used for the init key and stored values, so
 * decode(encode(s)) gives back s. transform is the same as encode.
 */
package com.galnolio.risk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The format of the key given to init and of the values stored in prefs: Base64 (NO_WRAP) of the
 * UTF-8 text. encode and transform give it, decode undoes it.
 */
public class ConfigDecoder {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String transform(String text) {
        return encode(text);
    }

    public static String decode(String data) {
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
