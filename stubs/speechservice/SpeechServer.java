// Stand-in for the text-to-speech web service that MyService and GetSpeech call: a small HTTP
// server on 127.0.0.1 that accepts one API key and answers GET ?key=K&src=TEXT&hl=LANG&f=FORMAT&r=RATE
// with a WAV that Debian's espeak-ng speaks (voice hl, speed from r) and sox converts to the format f.
// Any other key, or an empty one, gets an error status.
package speechservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechServer {

    private final String apiKey;
    private final HttpServer server;
    private final List<String> texts = Collections.synchronizedList(new ArrayList<>());

    public SpeechServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put in the app's speech address setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The texts spoken so far, in order. */
    public List<String> texts() {
        return texts;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status;
        byte[] body;
        if (apiKey.isEmpty() || !apiKey.equals(query.get("key"))) {
            status = 403;
            body = "ERROR: the API key is not valid".getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                body = speak(query.getOrDefault("src", ""), query.getOrDefault("hl", "en-us"),
                        query.getOrDefault("f", "8khz_8bit_mono"), Integer.parseInt(query.getOrDefault("r", "0")));
                status = 200;
                texts.add(query.get("src"));
            } catch (Exception e) {
                status = 500;
                body = ("ERROR: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Speaks text with espeak-ng and converts it with sox to a format such as "24khz_16bit_stereo" or "alaw_8khz_mono". */
    private static byte[] speak(String text, String voice, String format, int rate) throws IOException, InterruptedException {
        List<String> soxOptions = new ArrayList<>();
        for (String part : format.split("_")) {
            if (part.endsWith("khz")) {
                int khz = Integer.parseInt(part.substring(0, part.length() - 3));
                // 11, 22 and 44 kHz stand for the CD family of rates
                soxOptions.add("-r");
                soxOptions.add(String.valueOf(khz % 11 == 0 ? khz / 11 * 11025 : khz * 1000));
            } else if (part.endsWith("bit")) {
                soxOptions.add("-b");
                soxOptions.add(part.substring(0, part.length() - 3));
            } else if (part.equals("mono") || part.equals("stereo")) {
                soxOptions.add("-c");
                soxOptions.add(part.equals("mono") ? "1" : "2");
            } else if (part.equals("alaw") || part.equals("ulaw")) {
                soxOptions.add("-e");
                soxOptions.add(part.charAt(0) + "-law");
            } else {
                throw new IllegalArgumentException("unknown audio format " + format);
            }
        }
        File spoken = File.createTempFile("speech", ".wav");
        File converted = File.createTempFile("speech", ".wav");
        try {
            // r runs from -10 to 10 around espeak-ng's default of 175 words a minute
            run(text, "espeak-ng", "--stdin", "-v", voice, "-s", String.valueOf(175 + 8 * rate), "-w", spoken.getPath());
            List<String> sox = new ArrayList<>(List.of("sox", "-V1", spoken.getPath()));
            sox.addAll(soxOptions);
            sox.add(converted.getPath());
            run("", sox.toArray(new String[0]));
            return Files.readAllBytes(converted.toPath());
        } finally {
            spoken.delete();
            converted.delete();
        }
    }

    private static void run(String input, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream out = process.getInputStream()) {
            out.transferTo(output);
        }
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + output.toString(StandardCharsets.UTF_8));
        }
    }
}
