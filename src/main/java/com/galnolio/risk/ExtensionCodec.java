package com.galnolio.risk;

import android.util.Base64;

import com.bangcle.andJni.JniLib1677643157;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ExtensionCodec {
    /**
     * Expects Base64 (NO_WRAP) of zlib data. On DataFormatException, or data that ends
     * before its zlib stream does, the raw Base64-decoded bytes are returned as text instead. Bytes
     * become a String in the platform default charset.
     */
    public static String decompress(String data) {
        byte[] decode = Base64.decode(data, Base64.NO_WRAP);
        Inflater inflater = new Inflater();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(decode.length);
        try {
            byte[] buffer = new byte[1024];
            inflater.setInput(decode);
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                outputStream.write(buffer, 0, count);
            }
            decode = outputStream.toByteArray();
        } catch (final DataFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
                inflater.end();
            } catch (final Exception ignored) {
            }
        }
        return new String(decode);
    }

    public static int enabled = 1;

    public static String compress(final String data) {
        return (String) JniLib1677643157.cL(data, 78);
    }
}
