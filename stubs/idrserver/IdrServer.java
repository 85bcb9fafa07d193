/*
 * Stand-in for the IDR API backend, which can't be had here: a small working server for the four
 * paths that the SDK calls, on 127.0.0.1 at port 8020 (or -Didr.port). It checks the Api-Token
 * against the SDK's placeholder key, checks ID numbers (GB 11643) against stubs/registry.csv of
 * made-up people, issues certifyIds, and runs Debian's tesseract for text recognition.
 * Not packed into the SDK's jar.
 */
package idrserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads a registry of ID numbers to names from a CSV, skipping lines that start with # and lines
 * without exactly two columns, then serves HTTP with four threads. handle rejects any request
 * whose Api-Token does not AES-decrypt to a millisecond time within five minutes of now. It sends
 * the OCR path to recognize, which takes a multipart url or file part and runs tesseract on it,
 * and it sends every other path to face. Each reply is HTTP 200 with success true, and the outcome
 * is carried in data.code. initFaceVerify stores the name and number under a random certifyId in a
 * shared map that describeFaceVerify reads, so init must come first; entries are never removed.
 */
public final class IdrServer {

    // The same placeholder key as the SDK's AESUtil.
    private static final String API_KEY = "0123456789abcdef";
    private static final Map<String, String> REGISTRY = new ConcurrentHashMap<>();
    private static final Map<String, String[]> CERTIFIED = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("idr.registry", "stubs/registry.csv")))) {
            String[] cols = line.split(",");
            if (!line.startsWith("#") && cols.length == 2) {
                REGISTRY.put(cols[0].trim(), cols[1].trim());
            }
        }
        int port = Integer.getInteger("idr.port", 8020);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/model/api/", IdrServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("IDR API stand-in on http://127.0.0.1:" + port + ", " + REGISTRY.size() + " people");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        JsonObject data;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!tokenValid(exchange.getRequestHeaders().getFirst("Api-Token"))) {
                data = data("401", null, null);
            } else if (path.equals("/model/api/ocr/recognizeGeneral")) {
                data = recognize(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            } else {
                data = face(path, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            data = data("400", null, null);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JsonObject face(String path, JsonObject p) {
        switch (path) {
            case "/model/api/face/id2MetaVerify": {
                String name = text(p, "userName");
                String number = text(p, "identifyNum");
                if (!idValid(number) || name.isEmpty()) {
                    return data("400", null, null);
                }
                String known = REGISTRY.get(number);
                if (known == null) {
                    return data("404", "bizCode", "3");
                }
                return known.equals(name) ? data("200", "bizCode", "1") : data("403", "bizCode", "2");
            }
            case "/model/api/face/initFaceVerify": {
                String name = text(p, "certName");
                String number = text(p, "certNo");
                if (!idValid(number) || name.isEmpty() || text(p, "metaInfo").isEmpty()) {
                    return data("400", null, null);
                }
                String certifyId = UUID.randomUUID().toString().replace("-", "");
                CERTIFIED.put(certifyId, new String[]{name, number});
                return data("200", "certifyId", certifyId);
            }
            case "/model/api/face/describeFaceVerify": {
                String[] who = CERTIFIED.get(text(p, "certifyId"));
                if (who == null) {
                    return data("400", null, null);
                }
                return who[0].equals(REGISTRY.get(who[1])) ? data("200", "passed", "T") : data("403", "passed", "F");
            }
            default:
                return data("404", null, null);
        }
    }

    private static JsonObject recognize(byte[] body, String contentType) throws Exception {
        byte[] url = part(body, contentType, "url");
        byte[] image = part(body, contentType, "file");
        if (url != null) {
            try (InputStream in = new URL(new String(url, StandardCharsets.UTF_8)).openStream()) {
                image = in.readAllBytes();
            }
        }
        if (image == null) {
            return data("400", null, null);
        }
        Path file = Files.createTempFile("idr-ocr", ".img");
        try {
            Files.write(file, image);
            Process tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String content = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return tesseract.waitFor() == 0 ? data("200", "content", content) : data("400", null, null);
        } finally {
            Files.delete(file);
        }
    }

    // The body of the multipart form's part with this name, or null.
    private static byte[] part(byte[] body, String contentType, String name) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("; name=\"" + name + "\"")) {
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static boolean tokenValid(String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            long time = Long.parseLong(new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8));
            return Math.abs(System.currentTimeMillis() - time) <= 5 * 60 * 1000;
        } catch (Exception e) {
            return false;
        }
    }

    // GB 11643: 17 digits, then the check digit of their weighted sum.
    private static boolean idValid(String number) {
        if (!number.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == number.charAt(17);
    }

    private static String text(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }

    private static JsonObject data(String code, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        if (key != null) {
            JsonObject result = new JsonObject();
            result.addProperty(key, value);
            data.add("resultObject", result);
        }
        return data;
    }

}
