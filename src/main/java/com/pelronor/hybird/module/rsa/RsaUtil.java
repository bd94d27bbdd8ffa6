/*
 * Static RSA helpers using PKCS#1 v1.5 padding and MD5-with-RSA signatures. Keys arrive as Base64
 * text, X.509 for public and PKCS#8 for private, and are decoded through `Base64Codec`. Encryption
 * splits the UTF-8 plaintext into chunks of at most 117 bytes, encrypts each, concatenates the
 * blocks and Base64-encodes the result. Decryption undoes this by splitting the decoded bytes into
 * blocks the size of the key modulus. Either key type can encrypt or decrypt, so text encrypted
 * with a private key can be read with the public key, which is the path `MDRsaEncrypt.decrypt`
 * takes.
 */
package com.pelronor.hybird.module.rsa;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {
    private static final String RSA_ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "MD5WithRSA";
    private static final String CHARSET = "UTF-8";
    /**
     * 117 is 128 minus the 11 bytes that PKCS#1 v1.5 padding needs, which is the largest input for
     * a 1024-bit key; larger keys also accept blocks of this size.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String DIGEST_ALGORITHM = "MD5";

    /**
     * A 300-byte plaintext goes in as chunks of 117, 117 and 66 bytes. With a 1024-bit key that
     * gives three 128-byte blocks, so 384 bytes are Base64-encoded. Each `doFinal` resets the
     * cipher, so one instance serves every chunk.
     */
    @SuppressLint("TrulyRandom")
    private static String encryptWithKey(String content, Key key) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plainBytes = content.getBytes(CHARSET);

        int inputLen = plainBytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer;
        int i = 0;
        int offset = 0;
        while (inputLen - offset > 0) {
            if (inputLen - offset > MAX_ENCRYPT_BLOCK) {
                buffer = cipher.doFinal(plainBytes, offset,
                        MAX_ENCRYPT_BLOCK);
            } else {
                buffer = cipher.doFinal(plainBytes, offset,
                        inputLen - offset);
            }
            out.write(buffer, 0, buffer.length);
            i++;
            // The offset is recomputed from the block count, so it always lands on a multiple of
            // 117.
            offset = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedData = out.toByteArray();
        out.close();
        return Base64Codec.encode(encryptedData);
    }

    /**
     * Despite the name, returns the Base64 of the 16-byte MD5 digest, not hex; `getBytes()` uses
     * the platform default charset, unlike the fixed UTF-8 used elsewhere.
     */
    public static String md5Hex(String content) throws NoSuchAlgorithmException {
        MessageDigest mdInst = MessageDigest.getInstance(DIGEST_ALGORITHM);

        mdInst.update(content.getBytes());

        byte[] md = mdInst.digest();
        return Base64Codec.encode(md);
    }

    public static byte[] md5(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest mdInst = MessageDigest.getInstance(DIGEST_ALGORITHM);

        mdInst.update(content);

        return mdInst.digest();
    }

    /**
     * Returns null instead of throwing when the key cannot be loaded or signing fails.
     */
    public static String sign(String content, String privateKey) {
        try {
            PrivateKey priKey = loadPrivateKey(privateKey);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(priKey);
            signature.update(content.getBytes(CHARSET));
            byte[] signed = signature.sign();
            return Base64Codec.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception, including an unparsable key or sign, yields false, so callers cannot tell a
     * failure from a signature mismatch.
     */
    public static boolean verify(String content, String sign, String publicKey)  {
        try {
            PublicKey pubKey = loadPublicKey(publicKey);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(content.getBytes(CHARSET));
            byte[] bytes = Base64Codec.decode(sign);
            return signature.verify(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String encryptByPublicKey(String content, String publicKey) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, InvalidKeySpecException {
        PublicKey pubKey = loadPublicKey(publicKey);
        return encryptWithKey(content, pubKey);
    }

    public static String encryptByPrivateKey(String content, String privateKey) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, InvalidKeySpecException {
        PrivateKey priKey = loadPrivateKey(privateKey);
        return encryptWithKey(content, priKey);
    }

    /**
     * The inverse of `encryptWithKey`: it Base64-decodes the input, then decrypts it one
     * modulus-sized block at a time.
     */
    private static String decryptWithKey(String encryptedContent, Key key) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);


        InputStream ins = new ByteArrayInputStream(Base64Codec.decode(encryptedContent));
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        //rsa解密的分块大小是密钥模数的字节数（1024位密钥为128），将需要解密的内容按此拆开解密
        byte[] buf = new byte[(((RSAKey) key).getModulus().bitLength() + 7) / 8];
        // `ByteArrayInputStream.read` fills `buf` completely until the last block, so 256 input
        // bytes with a 128-byte modulus give two full blocks. A shorter tail is copied into an
        // exact-size array because `doFinal(block)` uses the whole array.
        for (int bufl; (bufl = ins.read(buf)) != -1; ) {
            byte[] block = null;

            if (buf.length == bufl) {
                block = buf;
            } else {
                block = new byte[bufl];
                for (int i = 0; i < bufl; i++) {
                    block[i] = buf[i];
                }
            }
            writer.write(cipher.doFinal(block));
        }
        // The plaintext blocks are joined before UTF-8 decoding, so a multi-byte character split
        // across two blocks is reassembled correctly.
        return new String(writer.toByteArray(), CHARSET);
    }

    /**
     * 加载私钥
     */
    protected static PrivateKey readPrivateKey(InputStream ins) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        return loadPrivateKey(readKeyBody(ins));
    }

    protected static PrivateKey loadPrivateKey(String privateKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encodedKey = Base64Codec.decode(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 读出公钥
     */
    protected static PublicKey readPublicKey(InputStream ins) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        return loadPublicKey(readKeyBody(ins));
    }

    /**
     * Drops blank lines and any line starting with '-', such as PEM header and footer lines, and
     * joins the remaining lines with '\r' into one string for Base64 decoding.
     */
    private static String readKeyBody(InputStream ins) throws IOException {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
        StringBuilder keyBuilder = new StringBuilder();
        while ((line = br.readLine()) != null) {
            // skip blank lines and PEM header/footer lines
            if (line.isEmpty() || line.charAt(0) == '-') {
                continue;
            } else {
                keyBuilder.append(line);
                keyBuilder.append('\r');
            }
        }
        return keyBuilder.toString();
    }

    /**
     * Decodes Base64 X.509 SubjectPublicKeyInfo bytes into an RSA public key; a malformed encoding
     * throws `InvalidKeySpecException`.
     */
    private static PublicKey loadPublicKey(String publicKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        byte[] encodedKey = Base64Codec.decode(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    /**
     * Used by `MDRsaEncrypt.decrypt` to read content that was encrypted with the matching private
     * key.
     */
    public static String decryptByPublicKey(String encryptedContent, String publicKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey pubKey = loadPublicKey(publicKey);
        return decryptWithKey(encryptedContent, pubKey);
    }

    public static String decryptByPrivateKey(String encryptedContent, String privateKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey priKey = loadPrivateKey(privateKey);
        return decryptWithKey(encryptedContent, priKey);
    }


}
