// Stand-in for the company server that fxPhone polls: a small working replacement, JDK only, on 127.0.0.1.
// Run by hand: java stubs/GatewayServer.java PORT TOKEN OUTBOX CUSTOMERS [COMPANY]
//   OUTBOX: one JSON object a line, {"to":…,"message":…,"category":…,"priority":…} for an SMS or
//   {"answerCall":true} for the answer command; each poll hands out the next line (lines added later count).
//   CUSTOMERS: a "phone<TAB>name" line each, read on every incoming-call report.
// The tests start it in the same JVM and read what it recorded.

package ch.midano.callandsms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {
    private static final Pattern PHONE = Pattern.compile("\"phone\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SMS = Pattern.compile("\"to\"\\s*:");

    private final String token;
    private final Path outbox;
    private final Path customers;
    private final String company;
    private final HttpServer server;
    private int nextLine = 0;
    private long nextId = 1;

    /** "METHOD path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of the acknowledgements. */
    public final List<String> acks = new CopyOnWriteArrayList<>();
    /** Payloads of the incoming-call reports. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public GatewayServer(int port, String token, Path outbox, Path customers, String company) throws IOException {
        this.token = token;
        this.outbox = outbox;
        this.customers = customers;
        this.company = company;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/API/public/order/sms/poll", ex -> handle(ex, "GET", this::poll));
        server.createContext("/API/public/order/sms/ack", ex -> handle(ex, "POST", body -> record(acks, body, "{\"ok\":true}")));
        server.createContext("/API/public/order/calls/incoming", ex -> handle(ex, "POST", this::incomingCall));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        String answer(String body) throws IOException;
    }

    private void handle(HttpExchange ex, String method, Handler handler) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "{\"message\":\"Invalid token\"}";
        } else if (!method.equals(ex.getRequestMethod())) {
            code = 405;
            answer = "{\"message\":\"Method not allowed\"}";
        } else {
            answer = handler.answer(body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private synchronized String poll(String body) throws IOException {
        String head = "{\"company\":" + quote(company) + ",\"hasMessage\":";
        List<String> lines = Files.readAllLines(outbox).stream().filter(l -> !l.isBlank()).toList();
        if (nextLine >= lines.size()) return head + "false}";
        String line = lines.get(nextLine++).trim();
        String rest = line.substring(1).trim();
        String fields = rest.equals("}") ? "}" : "," + rest;
        if (!SMS.matcher(line).find()) return head + "false" + fields;
        return head + "true,\"id\":" + (nextId++) + fields;
    }

    private String incomingCall(String body) throws IOException {
        Matcher m = PHONE.matcher(body);
        String phone = m.find() ? m.group(1) : "";
        String customer = "null";
        for (String line : Files.readAllLines(customers)) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2 && parts[0].trim().equals(phone)) customer = "{\"name\":" + quote(parts[1].trim()) + "}";
        }
        return record(calls, body, "{\"customer\":" + customer + "}");
    }

    private String record(List<String> list, String body, String answer) {
        list.add(body);
        System.out.println("GatewayServer: " + body + " -> " + answer);
        return answer;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/GatewayServer.java PORT TOKEN OUTBOX CUSTOMERS [COMPANY]");
            System.exit(2);
        }
        GatewayServer s = new GatewayServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]), Path.of(args[3]),
                args.length > 4 ? args[4] : "Kompania");
        System.out.println("GatewayServer listening on 127.0.0.1:" + s.port());
    }
}
