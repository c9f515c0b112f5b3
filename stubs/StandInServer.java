// Stand-in for two outside servers that can't be had here, on this machine:
//  /ocr  the VIN OCR service that the scanner screen posts to: reads the picture with Debian's
//        tesseract and answers each 17-character run of letters and digits. Any non-empty token
//        is accepted (the sign-in side is not rebuilt).
//  /log  the login SDK's report server: a log collector that prints each record of each batch.
// Run: java stubs/StandInServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInServer {
    private static final Pattern VIN = Pattern.compile("(?<![A-Za-z0-9])[A-Za-z0-9]{17}(?![A-Za-z0-9])");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ocr", StandInServer::ocr);
        server.createContext("/log", StandInServer::log);
        server.start();
        System.out.println("stand-in listening on http://127.0.0.1:" + args[0] + " (/ocr, /log)");
    }

    static void ocr(HttpExchange exchange) throws IOException {
        String token = param(exchange.getRequestURI().getRawQuery(), "access_token");
        String image = param(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "image");
        String answer;
        if (token == null || token.isEmpty()) {
            answer = error(110, "Access token invalid or no longer valid");
        } else if (image == null || image.isEmpty()) {
            answer = error(216101, "param image not exist");
        } else {
            BufferedImage picture;
            try {
                picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
            } catch (IllegalArgumentException e) {
                picture = null;
            }
            answer = picture == null ? error(216201, "image format error") : words(tesseract(picture));
        }
        System.out.println("ocr: " + answer);
        reply(exchange, answer);
    }

    static void log(HttpExchange exchange) throws IOException {
        String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Prints each top-level object of the JSON array on a line of its own.
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < batch.length(); i++) {
            char c = batch.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                System.out.println("record: " + batch.substring(start, i + 1));
            }
        }
        reply(exchange, "{}");
    }

    static String tesseract(BufferedImage picture) throws IOException {
        File file = File.createTempFile("vin", ".png");
        try {
            ImageIO.write(picture, "png", file);
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return text;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    static String words(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = VIN.matcher(text);
        while (matcher.find()) {
            found.add("{\"words\":\"" + matcher.group() + "\"}");
        }
        return "{\"words_result\":[" + String.join(",", found) + "],\"words_result_num\":" + found.size() + "}";
    }

    static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\"}";
    }

    static String param(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
