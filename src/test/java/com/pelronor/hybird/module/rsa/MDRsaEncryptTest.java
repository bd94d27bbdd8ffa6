/*
 * Drives MDRsaEncrypt and reads its answers from the recording MDWebview, whose lines have the
 * form "id data error" and arrive in call order. RsaUtil, given the private key below, makes or
 * checks the other side of each operation. The module itself works from the pubKey that setUp
 * reads from the rsaEncrypt entry of Config.json. The last two tests call RsaUtil and Base64Codec
 * directly.
 */
package com.pelronor.hybird.module.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDRsaEncryptTest {
    /** The private half of the test key pair whose public key is in src/test/assets/Config.json. */
    static final String PRIVATE_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgQDTyCVNLIJYbX/S6wJUdKjxQwOlA5k1S9PC/we65zhB66Fl4mf7oH5URgAFCTSYhqHT8QeDcaFbGV4paT5atfbTUtZgbZUiO3NdjTqJCJEIUUfJtUcZxEisO0Nler3IsBEIw7RJMTb7Jn9Tbp1cknTV8yU9d44JVgvyNBRjnWzPHf2wx3LGoARAELTrUAUf4EndG52uTv4kFcQucLw5wr1aK67KpWgtSKOR8c4yp/LfAPA3jzS/t56hLwKcVt9ePfmJOTv3W8QP4kHtwwnxWzQxLX7K2mjw/tZrI7XV95lIBe9oSdZEDE1IBwpgm/PvuM5byfMINpHKAbOxFdIpa8M4zIn4c996VXDFLJDfSFJVDA/HLPiXb3b/m48burdZkebKXqlvCWeM/A1bqF59+g1d4UIeMWmwbyBdBkmeYENNn9cbnghzFU3WrBxu9x7xiPELoOX1x4x09+I2v9plP9167K/vIEYKfGknPabPkmwqt30m/NDK1MSQzEXC1xIr8t3ytfn/BkWWJpFOeNAfrL771Z6eKNOLeCen3qn2Qjsg1VKuHWINjW0oNyHjgLFHXTylS9eQqtn4wVjIO9VvgCdzz1F+YXXcbTJlNAFv7sAygl7kipYKWQITAQHI2LcywsPYtCkmDqazgyGZlXHy5zTv7vyd1PXwnqksNaH6VbkIJBUHuOSkJaLiop413S2EcAfOLiW3DBBs8RUDYVbHmOPAuPwR9CDq4HiaL7TcVDk2S+LJaW/m9lOdwjQ860oxhBgjJK/CdoiiU+VVqAowfNRIY+J043aAVmUfEvY";

    MDWebview webview = new MDWebview();
    MDRsaEncrypt module;
    String publicKey;

    @Before
    public void setUp() throws Exception {
        module = new MDRsaEncrypt(Robolectric.buildActivity(MDMainActivity.class).setup().get(), webview);
        // Throws, so setUp fails, when Config.json lacks the rsaEncrypt entry or that entry has no
        // pubKey.
        publicKey = new JSONObject(MDModlueUtil.getThirdConfigInfo("rsaEncrypt", RuntimeEnvironment.getApplication())).getString("pubKey");
    }

    /**
     * Splits "id data error" with a limit of 3, so the data JSON must hold no space. A null error
     * arrives as the text "null"; for example "cb1 {"a":"x"} null" gives {"a":"x"}.
     */
    JSONObject data(int index) throws Exception {
        String[] line = webview.callbacks.get(index).split(" ", 3);
        assertEquals("null", line[2]);
        return new JSONObject(line[1]);
    }

    @Test
    public void encryptsEachValueWithTheConfiguredPublicKey() throws Exception {
        module.encrypt("{\"a\":\"hello\"}", "cb1");
        String cipher = data(0).getString("a");
        // For a value as short as "hello" the test expects one piece with no line break, unlike
        // the long text below.
        assertFalse(cipher.contains("\n"));
        assertEquals("hello", RsaUtil.decryptByPrivateKey(cipher, PRIVATE_KEY));
    }

    @Test
    public void decryptsEachValueAndParsesJsonValues() throws Exception {
        // Made with the private key because the module decrypts with the public one. "a" holds
        // JSON text and is expected back as a nested object, while "b" is expected back as a
        // string.
        String object = RsaUtil.encryptByPrivateKey("{\"x\":1}", PRIVATE_KEY);
        String text = RsaUtil.encryptByPrivateKey("plain", PRIVATE_KEY);
        module.decrypt(new JSONObject().put("a", object).put("b", text).toString(), "cb1");
        assertEquals(1, data(0).getJSONObject("a").getInt("x"));
        assertEquals("plain", data(0).getString("b"));
    }

    @Test
    public void verifiesAnMd5WithRsaSign() throws Exception {
        String sign = RsaUtil.sign("content", PRIVATE_KEY);
        module.verify(new JSONObject().put("content", "content").put("sign", sign).toString(), "cb1");
        // Same sign over other content, so false is expected; answers come back in call order, cb1
        // then cb2.
        module.verify(new JSONObject().put("content", "other").put("sign", sign).toString(), "cb2");
        assertTrue(data(0).getBoolean("result"));
        assertFalse(data(1).getBoolean("result"));
    }

    @Test
    public void answersBadInputWithItsError() {
        // Errors arrive with data null, so these lines are compared whole: an empty argument, text
        // that is not JSON, a value the configured key can't decrypt, and a verify call without
        // sign.
        module.encrypt("", "cb1");
        module.decrypt("not json", "cb2");
        module.decrypt("{\"a\":\"AAAA\"}", "cb3");
        module.verify("{\"content\":\"c\"}", "cb4");
        assertEquals("cb1 null 传入的参数为空", webview.callbacks.get(0));
        assertEquals("cb2 null 传入的参数格式错误", webview.callbacks.get(1));
        assertEquals("cb3 null 数据解密出错,请检查公钥是否正确", webview.callbacks.get(2));
        assertEquals("cb4 null content和sign不能为空", webview.callbacks.get(3));
    }

    @Test
    public void roundTripsLongTextInBlocksWithEitherKey() throws Exception {
        // Ten pieces of 7 characters and thirty of 8 make 310, long enough that the cipher is
        // expected to hold a line break between blocks.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("block").append(i).append(' ');
        }
        String cipher = RsaUtil.encryptByPublicKey(text.toString(), publicKey);
        assertTrue(cipher.contains("\n"));
        assertEquals(text.toString(), RsaUtil.decryptByPrivateKey(cipher, PRIVATE_KEY));
        assertEquals(text.toString(), RsaUtil.decryptByPublicKey(RsaUtil.encryptByPrivateKey(text.toString(), PRIVATE_KEY), publicKey));
        // A fresh 2048-bit pair repeats the round trip with a key other than the configured one;
        // getEncoded gives X.509 for the public key and PKCS#8 for the private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair longer = generator.generateKeyPair();
        String longerPublic = Base64Codec.encode(longer.getPublic().getEncoded());
        assertEquals(text.toString(), RsaUtil.decryptByPublicKey(RsaUtil.encryptByPrivateKey(text.toString(), Base64Codec.encode(longer.getPrivate().getEncoded())), longerPublic));
    }

    @Test
    public void readsAPemKeyWhoseLinesAreJoinedWithCarriageReturns() throws Exception {
        // 64 characters a line; Math.min keeps the last slice in range, so a 216-character key
        // gives lines of 64, 64, 64 and 24.
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < publicKey.length(); i += 64) {
            pem.append(publicKey, i, Math.min(publicKey.length(), i + 64)).append('\n');
        }
        pem.append("-----END PUBLIC KEY-----\n");
        // Line breaks the encoder may add are dropped, so only the key bytes are compared.
        assertEquals(publicKey, Base64Codec.encode(RsaUtil.readPublicKey(new ByteArrayInputStream(pem.toString().getBytes())).getEncoded()).replace("\n", ""));
    }
}
