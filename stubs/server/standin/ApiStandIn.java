/*
 * Stand-in for the app's API server, which can't be had here. A small HTTPS proxy-server on
 * 127.0.0.1 that the app reaches through settings only (https.proxyHost/https.proxyPort, the
 * http. pair, and a trust store holding this server's self-signed certificate); the app's URLs
 * stay as they are.
 *
 * Start: java -cp <test classpath> standin.ApiStandIn <port> <stub dir> <seed.json>
 *   <stub dir>/keystore.p12 (password changeit) holds the certificate (the build makes it with
 *   keytool); the server writes <stub dir>/server.log ("listening on 127.0.0.1:<port>" once up,
 *   then one line per request: method, host+path, status, and the request's body if it has one)
 *   and <stub dir>/outbox.txt.
 *
 * Protocol: "CONNECT host:443" is answered 200, TLS is terminated with the keystore and HTTP/1.1
 * requests are served inside (keep-alive, Content-Length bodies); plain "GET/POST http://host/path"
 * lines are served directly. The endpoint is the last path segment, whatever the host and prefix;
 * "?Uids=" and "?Email=" queries are read. Bodies are JSON, or form fields.
 *
 * Outbox (the "mail" this server sends), one line per mail, truncated at start:
 *   <email>\t<subject>\t<body>
 * where the body's last space-separated token is the secret: the OTP (subject "OTP"), the new
 * password (subject "Password Reset") or the first password (subject "Registration").
 *
 * State (users, devices, OTPs, notifications' read/delivered flags, feedback, push tokens) is in
 * memory, fresh at each start; ranking data comes from seed.json (see Accounts and Ratings).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ApiStandIn {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The method each endpoint takes, as the app's callers send it. */
    private static final Map<String, String> METHODS = new HashMap<>();

    static {
        for (String name : new String[]{"V3UserEmailIDIsExists", "V3RegisterUserDetails",
                "V3GenerateOTPForAuthentication", "V3OTPAuthentication", "V3InsertUserAndDeviceAssociation",
                "V3MaxUserDeviceLimitReached", "V3LastUpdated", "V1lastupdated", "V3LogoutUser",
                "ApplicationVersionDetails", "V3GetMyPageDates", "V1GetMyPageDates", "V3GetWeeklyData",
                "V2GetWeeklyData", "V3GetWeekDuration", "V1GetWeekDuration", "V3GetMyPageChannels",
                "V3GetMyPageList", "V3GetNewsletter", "V3GetMyNotificationList",
                "V3UpdateUserNotificationIsRead", "V3UpdateUserNotificationIsDelivered",
                "V1InsertFeedBackData", "V1CheckForgotPassword", "V1ChangePasswordPost", "V1InsertUserGCMID"}) {
            METHODS.put(name, "POST");
        }
        METHODS.put("GetContactusDetails", "GET");
        METHODS.put("GetAboutusDetails", "GET");
    }

    private final Accounts accounts;
    private final Ratings ratings;
    private final SSLSocketFactory tls;
    private final Path log;

    ApiStandIn(Accounts accounts, Ratings ratings, SSLSocketFactory tls, Path log) {
        this.accounts = accounts;
        this.ratings = ratings;
        this.tls = tls;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        Path log = dir.resolve("server.log");
        Files.write(log, new byte[0]);
        try {
            JsonObject seed;
            try (Reader reader = new InputStreamReader(new FileInputStream(args[2]), StandardCharsets.UTF_8)) {
                seed = JsonParser.parseReader(reader).getAsJsonObject();
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir.resolve("keystore.p12").toFile())) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            Ratings ratings = new Ratings(seed);
            Accounts accounts = new Accounts(seed, dir.resolve("outbox.txt"));
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            // Ends with the process that started it (the Maven build), even if that one is killed.
            ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
            ApiStandIn standIn = new ApiStandIn(accounts, ratings, context.getSocketFactory(), log);
            standIn.log("listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> standIn.serve(socket), "conn-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
        } catch (Exception e) {
            Files.write(log, ("failed: " + e + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            System.exit(1);
        }
    }

    synchronized void log(String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(log.toFile(), true))) {
            out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
        } catch (IOException ignored) {
        }
    }

    /** One connection: a CONNECT tunnel with TLS inside, or plain proxied requests. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            InputStream raw = s.getInputStream();
            String first = readLine(raw);
            if (first == null) return;
            if (first.startsWith("CONNECT ")) {
                String target = first.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                while (true) {
                    String header = readLine(raw);
                    if (header == null || header.isEmpty()) break;
                }
                OutputStream rawOut = s.getOutputStream();
                rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                rawOut.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                requests(null, new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), host);
            } else {
                requests(first, new BufferedInputStream(raw), s.getOutputStream(), null);
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away, or sent no HTTP
        }
    }

    private void requests(String line, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        if (line == null) line = readLine(in);
        while (line != null) {
            if (line.isEmpty()) {
                line = readLine(in);
                continue;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = in.readNBytes(length);

            String target = parts[1], host = tunnelHost != null ? tunnelHost : headers.get("host");
            int scheme = target.indexOf("://");
            if (scheme >= 0) {
                int slash = target.indexOf('/', scheme + 3);
                host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            Response response;
            try {
                response = handle(new Request(parts[0], host, target, headers.get("content-type"), body));
            } catch (RuntimeException e) {
                response = Response.json(400, message("Bad request: " + e));
            }
            out.write(("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\nContent-Type: "
                    + response.type + "\r\nContent-Length: " + response.body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(response.body);
            out.flush();
            log(parts[0] + " " + host + target + " -> " + response.status
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            if ("close".equalsIgnoreCase(headers.get("connection")) || parts[2].equals("HTTP/1.0")) return;
            line = readLine(in);
        }
    }

    Response handle(Request r) {
        String expected = METHODS.get(r.name);
        if (expected == null) {
            byte[] file = "GET".equals(r.method) ? ratings.file(r.name) : null;
            if (file == null) return Response.json(404, message("Unknown endpoint " + r.name));
            return new Response(200, r.name.endsWith(".pdf") ? "application/pdf" : "image/png", file);
        }
        if (!expected.equals(r.method)) return Response.json(405, message(r.name + " takes " + expected));
        JsonObject b = r.body;
        switch (r.name) {
            case "V3UserEmailIDIsExists": return Response.json(accounts.checkEmail(b));
            case "V3RegisterUserDetails": return Response.json(accounts.register(b));
            case "V3GenerateOTPForAuthentication": return Response.json(accounts.generateOtp(b));
            case "V3OTPAuthentication": return Response.json(accounts.submitOtp(b));
            case "V3InsertUserAndDeviceAssociation": return Response.json(accounts.associate(b));
            case "V3MaxUserDeviceLimitReached": return Response.json(accounts.deviceStatus(b));
            case "V3LogoutUser": return Response.json(accounts.logout(b));
            case "V1CheckForgotPassword": return Response.json(accounts.forgotPassword(r.query.get("Email")));
            case "V1ChangePasswordPost": return Response.json(accounts.changePassword(b));
            case "V1InsertFeedBackData": return Response.text(accounts.feedback(b), "text/plain");
            case "V1InsertUserGCMID": return Response.json(accounts.pushToken(b));
            case "V3GetMyNotificationList": return Response.json(accounts.notifications(b));
            case "V3UpdateUserNotificationIsRead": return Response.json(accounts.markNotification(b, true));
            case "V3UpdateUserNotificationIsDelivered": return Response.json(accounts.markNotification(b, false));
            case "ApplicationVersionDetails": return Response.json(ratings.appVersions());
            case "GetContactusDetails": return Response.json(ratings.contactUs());
            case "GetAboutusDetails": return Response.text(ratings.aboutUs(), "text/html");
            default: break;
        }
        // The rest answer by subscription: the user's record (by ?Uids= on the V1/V2 forms, else
        // by userMasterID) and, on the V3 forms, the isSubscribedUser the app sends as well.
        boolean subscriber = r.query.containsKey("Uids")
                ? accounts.isSubscriber(r.query.get("Uids"), null)
                : accounts.isSubscriber(Request.string(b, "userMasterID"), b.get("isSubscribedUser"));
        switch (r.name) {
            case "V3LastUpdated": case "V1lastupdated": return Response.json(ratings.lastUpdated(subscriber));
            case "V3GetWeeklyData": case "V2GetWeeklyData": return Response.json(ratings.weeklyData(subscriber));
            case "V3GetWeekDuration": case "V1GetWeekDuration": return Response.json(ratings.weeks(subscriber));
            case "V3GetMyPageDates": case "V1GetMyPageDates": return Response.json(ratings.myPageDates(subscriber));
            case "V3GetMyPageChannels": return Response.json(ratings.myPageChannels(subscriber));
            case "V3GetMyPageList":
                return Response.json(ratings.myPageList(subscriber, Request.string(b, "strDate"), Request.string(b, "Channels")));
            case "V3GetNewsletter": return Response.json(ratings.newsletters(subscriber));
            default: return Response.json(404, message("Unknown endpoint " + r.name));
        }
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Status";
        }
    }

    /** A line up to LF, without CR; null at the end of the stream. Reads byte by byte. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Decodes %XX sequences only, so a '+' stays a '+' (the app's Uri.encode writes %20 and %2B). */
    static String percentDecode(String s) {
        if (s == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** One request: endpoint name, query fields and the body as a JSON object (form fields too). */
    static final class Request {
        final String method, host, path, name;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;

        Request(String method, String host, String target, String contentType, byte[] body) {
            this.method = method;
            this.host = host;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.name = path.substring(path.lastIndexOf('/') + 1);
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
                }
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                this.body = JsonParser.parseString(text).getAsJsonObject();
            } else {
                this.body = new JsonObject();
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    for (String pair : text.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) this.body.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }

        /** The field's text (numbers and booleans as their text), or null when absent. */
        static String string(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(JsonElement element) {
            return json(200, element);
        }

        static Response json(int status, JsonElement element) {
            return new Response(status, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(String text, String type) {
            return new Response(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
