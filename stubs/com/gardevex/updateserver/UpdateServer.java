/*
 * Runs an HTTP server on localhost that answers /apk/latest and serves package bytes under
 * /apk/download/. A request body holds three parts split on "@#": the AES-encrypted JSON, then the
 * AES key and the IV, each under RSA, which privateKey opens; the JSON must carry model and scVc.
 * The answer is JSON under the same key and IV with code 200 and the package's URL, Base64 MD5,
 * size and version code, or with code 404 when offer has set no bytes. A fresh random text
 * follows, then that text RSA-encrypted with signingKey, and any failure gives status 400.
 */
package com.gardevex.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;

import fenvarix.AesCrypto;

/**
 * Stand-in for the component update server, which these machines lack: an HTTP server on this
 * machine that speaks the protocol of ApkUpdateApi. It opens the request's AES key and IV with
 * its RSA private key, answers the package that the host part offers (or a code other than 200
 * when there is none) encrypted under them, signs a fresh text with its private key, and serves
 * the package's bytes at the answer's apkUrl.
 */
public class UpdateServer {
    /** the private key of the formal and pre envs */
    public static final String FORMAL_KEY = "MIICXAIBADANBgkqhkiG9w0BAQEFAASCAkYwggJCSiJBHdBJPVtVYRh7kH4GmlrAn2RO/6r0yAk32z7fTr/5E0c638PXM7oS0+gUCMpxS69gmFor5RSNtdghCRsAEvHE9tNahxKSKyFx8ukbqUF0Q9KXUCLoi/UXkmXKk7ftmbyxH7/IO49UkrnBwmLtTBDaEtcVes3Lk0FayLoSNh21V5jCz5H1LdGZOXYNkALMfiF/PBlBseFSLqsu/5OxT32IWIb7/kX0ARs9+zTza3eQZ1bYh6dkjSjFt3edFgapHbAFDeaQR96YCErANGg/dnTDrMOP/nZJ/Nj+OMtrESkwbTRufeDQpw++w44Fah1RgFPXfSwj9yXvugg8r+9lrRQcqe5qs1d6lOGWe4kTs6TSGqn3OaVblRHLddmC7yTTGg96KKdsogpcDGuKLUUezSMjZDTU3NeoLsmEZDvHyh0AnfhMLtqa+n4VfK9LuA4Rcckgx48hC4hE1JWnQgv2Vs/3oKLkhYovuinxC3aPWgbnoJJmWJh9bqN355W+CScskTVLtBM5wvQMMJfKpC+C7BVngaxkEhGSnqoWYN9ATAwW3uA2Uf+vrtUAGuzeoo+gmJ37tXV12M5PAczp6BQrTlSgfXQWfzQcV/5ujBGYWAWX/qiWixe8zq3oIstz4csVtaYIRi9NRPt1zoIHoOTooQsire8GWWeqvO9pCcTw2H0rNl/4MGWdY4QB3EFjHdTBShrWxEx61TGhJETvRn1RJ+XIL4FTiRTUjtQriylEJnfuvD+iUWr6eenRy6DiUVDu/Ee=";
    /** the private key of the test env */
    public static final String TEST_KEY = "MIICWwIBADANBgkqhkiG9w0BAQEFAASCAkUwggJBLhLKLvEXWGAqKn3A2bHM5bMm8iRD00QDMnS1xoFZC2Kad7ue8Lxh9QXs0ExLLTLII80bedpjK8Q07dLBlMgvIXD2xMAK6W1b3h6I/UKazfZ/Hx6rquPS2sQ+XPk/XEbR+tg2A/CcXje0ngVlH2SdmxatiMhxhHnQhZqEA+Ig+EsuQg3c+Qj2DoHOCHRZhNBtKOlFlMBcpl0Lwe5bdQDENqlZhtbS4eKpbuY/ucb9R2i24YrCZiaa9FqvIWg1cVvvF8jKAvTzHNLtaRR5/lLi5FFHBj/5rIPBYDgP4F7vHDVF/m+0W7duwBmFndSbp+lfddBvn7SIaV+2ePrXgW4LSkWKXDGSbpQ/SIFmlCzX4QDlWYnY2h4KG8PA1HdFtdUs/ruDJKirbcaHY5I16E00TobfOaSCE91FParbNElZEVOyMSlTqKd+1/mwfX0Z0NDk/6tqcucaotEu/PJV9y4K7+rfSfnDRaZhC7gAi43lsPUitPJqmciS7ClJbPLxHFmahhyj34afpejjPdCpsMcsQaAHw0eCPhNXO6LzsGJwPiWqrK7M72GYHSmEWWnA7236qXRIgjvUytVB6JgfCrgDmL1+RsazZs1K5a9yjtlllRpDGa3y+3EDsc6DNtv3W0CC5G+UVqfFUidoBY0dShqoGqAjQKOrDaiL6bgDC/0uHsTLTR7Zn0cDF0yInH9R99GFafltOrUddM9SGfAN+tlx+jLa78LVoOqXxctlCQa1MRDMbYCuJrAyuvQJI9E1fpoAUE==";

    public final HttpServer server;
    public final String baseUrl;
    /** opens the request's key and IV, and signs the answer unless signingKey is changed */
    public final PrivateKey privateKey;
    public PrivateKey signingKey;
    /** the package it offers, as the host part gives it */
    public volatile byte[] packageBytes;
    public volatile long packageVersionCode;

    /** the formal env on 8090 */
    public static UpdateServer formal() throws Exception {
        return new UpdateServer(8090, FORMAL_KEY);
    }

    /** the pre env on 8091 */
    public static UpdateServer pre() throws Exception {
        return new UpdateServer(8091, FORMAL_KEY);
    }

    /** the test env on 8092 */
    public static UpdateServer test() throws Exception {
        return new UpdateServer(8092, TEST_KEY);
    }

    public UpdateServer(int port, String privateKeyBase64) throws Exception {
        privateKey = signingKey = loadPrivateKey(privateKeyBase64);
        baseUrl = "http://localhost:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/apk/latest", this::answerLatest);
        server.createContext("/apk/download/", this::servePackage);
        server.start();
    }

    public static PrivateKey loadPrivateKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public void offer(byte[] bytes, long versionCode) {
        packageVersionCode = versionCode;
        packageBytes = bytes;
    }

    public void stop() {
        server.stop(0);
    }

    public static String rsa(int mode, PrivateKey key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        byte[] output = cipher.doFinal(input);
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(output)
                : new String(output, StandardCharsets.UTF_8);
    }

    public void answerLatest(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String[] parts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("@#");
            String aesKey = rsa(Cipher.DECRYPT_MODE, privateKey, Base64.getMimeDecoder().decode(parts[1]));
            String aesIv = rsa(Cipher.DECRYPT_MODE, privateKey, Base64.getMimeDecoder().decode(parts[2]));
            JSONObject request = new JSONObject(AesCrypto.decrypt(aesKey, aesIv, parts[0]));
            request.getString("model");
            request.getLong("scVc");

            byte[] bytes = packageBytes;
            JSONObject json = new JSONObject().put("code", bytes == null ? 404 : 200);
            if (bytes != null) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
                json.put("data", new JSONObject()
                        .put("apkUrl", baseUrl + "apk/download/securitycom-" + packageVersionCode + ".apk")
                        .put("apkMd5", Base64.getEncoder().encodeToString(md5))
                        .put("apkSize", String.valueOf(bytes.length))
                        .put("versionCode", String.valueOf(packageVersionCode)));
            }
            String text = UUID.randomUUID().toString();
            answer = AesCrypto.encrypt(aesKey, aesIv, json.toString()) + "@#" + text + "@#"
                    + rsa(Cipher.ENCRYPT_MODE, signingKey, text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            respond(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    public void servePackage(HttpExchange exchange) throws IOException {
        byte[] bytes = packageBytes;
        if (bytes == null) {
            respond(exchange, 404, new byte[0]);
        } else {
            respond(exchange, 200, bytes);
        }
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
