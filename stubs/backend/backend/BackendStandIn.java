/*
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that keeps its state in memory, seeded with technicians, service requests, one
 * customer and the config from stubs/backend/seed.json. It listens on the port that the app's
 * URL strings name (src/main/res/values/urls.xml). Sign-up and login codes are random, printed
 * as its "SMS" and checked. Every answer is {"meta":{"code","message","details"},"result":...}
 * with the HTTP status equal to meta.code. See README.md.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\d{10}");
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject config;
    private final Map<Integer, JSONObject> technicians = new HashMap<>();
    private final Map<Integer, JSONObject> customers = new HashMap<>();
    private final Map<Integer, JSONObject> requests = new TreeMap<>();
    private final Map<String, String> codesByPhone = new HashMap<>();
    private final Map<String, Integer> customerByToken = new HashMap<>();
    private final Map<Integer, byte[]> avatars = new HashMap<>();
    private int nextCustomerId = 1;

    /** An error answer: its code, message and details go into meta. */
    private static final class Failure extends Exception {
        final int code;
        final String[] details;

        Failure(int code, String message, String... details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    private BackendStandIn(int port, Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        config = seed.getJSONObject("config");
        for (JSONObject t : objects(seed.getJSONArray("technicians"))) {
            technicians.put(t.getInt("id"), t);
        }
        for (JSONObject c : objects(seed.getJSONArray("customers"))) {
            customers.put(c.getInt("id"), c);
            nextCustomerId = Math.max(nextCustomerId, c.getInt("id") + 1);
        }
        for (JSONObject r : objects(seed.getJSONArray("requests"))) {
            requests.put(r.getInt("id"), r);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on port with the state of seedFile. */
    public static BackendStandIn start(int port, Path seedFile) throws IOException, JSONException {
        BackendStandIn backend = new BackendStandIn(port, seedFile);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent by "SMS" to phone, or null. */
    public synchronized String codeSentTo(String phone) {
        return codesByPhone.get(phone);
    }

    /** The port named by the app's URL strings, so that app and stand-in agree on one setting. */
    static int portOfApp(Path urlsXml) throws IOException {
        Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/")
                .matcher(new String(Files.readAllBytes(urlsXml), StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IOException("no http://127.0.0.1:<port>/ URL in " + urlsXml);
        }
        return Integer.parseInt(m.group(1));
    }

    public static void main(String[] args) throws Exception {
        int port = portOfApp(Paths.get("src/main/res/values/urls.xml"));
        start(port, Paths.get("stubs/backend/seed.json"));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    private static Iterable<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // A trailing slash is dropped (customers_url itself ends in one).
        String path = exchange.getRequestURI().getPath().replaceAll("(.)/$", "$1");
        String query = exchange.getRequestURI().getQuery();
        String[] parts = path.substring(1).split("/");
        byte[] body = readAll(exchange.getRequestBody());
        int code = 200;
        Object result = JSONObject.NULL;
        String message = "OK";
        String[] details = null;
        try {
            if (path.endsWith("/avatar.png") && method.equals("GET")) {
                serveAvatar(exchange, parts);
                return;
            }
            switch (method + " " + path) {
                case "POST /signup":
                    result = signup(json(body));
                    break;
                case "POST /login":
                    result = login(json(body));
                    break;
                case "POST /signup/verify":
                case "POST /login/verify":
                    result = verify(json(body));
                    break;
                case "PUT /customers":
                    result = updateCustomer(customerOf(exchange), json(body));
                    break;
                case "PUT /customers/avatar/form":
                    result = storeAvatar(customerOf(exchange), exchange, body);
                    break;
                case "GET /config":
                    customerOf(exchange);
                    result = config;
                    break;
                case "POST /requests/cancel":
                    result = cancel(customerOf(exchange), json(body));
                    break;
                case "POST /feedback":
                    result = feedback(customerOf(exchange), json(body));
                    break;
                default:
                    result = read(exchange, method, parts, query);
            }
        } catch (Failure f) {
            code = f.code;
            message = f.getMessage();
            details = f.details;
        } catch (JSONException e) {
            code = 400;
            message = "Malformed request";
            details = new String[] {e.getMessage()};
        }
        try {
            JSONObject meta = new JSONObject().put("code", code).put("message", message)
                    .put("details", details == null ? JSONObject.NULL : new JSONArray(Arrays.asList(details)));
            send(exchange, code, "application/json", new JSONObject().put("meta", meta).put("result", result)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** GET customers/{id}[?history=true], customers/{id}/card, technicians/{id}, requests/{id}. */
    private Object read(HttpExchange exchange, String method, String[] parts, String query)
            throws Failure, JSONException {
        int customerId = customerOf(exchange);
        if (!method.equals("GET") || parts.length < 2) {
            throw new Failure(404, "Not found");
        }
        int id = idOf(parts[1]);
        if (parts[0].equals("customers") && parts.length == 2) {
            return customerView(ownCustomer(customerId, id), "history=true".equals(query));
        } else if (parts[0].equals("customers") && parts.length == 3 && parts[2].equals("card")) {
            return ownCustomer(customerId, id).opt("payment");
        } else if (parts[0].equals("technicians") && parts.length == 2 && technicians.containsKey(id)) {
            return technicians.get(id);
        } else if (parts[0].equals("requests") && parts.length == 2) {
            return receipt(ownRequest(customerId, id));
        }
        throw new Failure(404, "Not found");
    }

    private JSONObject signup(JSONObject in) throws Failure, JSONException {
        String name = in.optString("name").trim();
        String lastName = in.optString("last_name").trim();
        String phone = in.optString("phone");
        String email = in.optString("email");
        checkCustomerFields(name, lastName, email);
        if (!PHONE.matcher(phone).matches()) {
            throw new Failure(400, "Invalid customer", "The phone number must have 10 digits.");
        }
        if (customerWithPhone(phone) != null) {
            throw new Failure(409, "Customer already has an account");
        }
        JSONObject customer = new JSONObject().put("id", nextCustomerId++).put("name", name)
                .put("last_name", lastName).put("phone", phone).put("email", email)
                .put("addresses", new JSONArray()).put("payment", JSONObject.NULL);
        customers.put(customer.getInt("id"), customer);
        sendCode(phone);
        return new JSONObject().put("phone", phone);
    }

    private JSONObject login(JSONObject in) throws Failure, JSONException {
        String phone = in.optString("phone");
        if (customerWithPhone(phone) == null) {
            throw new Failure(404, "Could not find user.");
        }
        sendCode(phone);
        return new JSONObject().put("phone", phone);
    }

    private void sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codesByPhone.put(phone, code);
        System.out.println("SMS to " + phone + ": your Jaguar code is " + code);
    }

    private JSONObject verify(JSONObject in) throws Failure, JSONException {
        String phone = in.optString("phone");
        String code = codesByPhone.get(phone);
        JSONObject customer = customerWithPhone(phone);
        if (code == null || customer == null || !code.equals(in.optString("token"))) {
            throw new Failure(400, "Could not verify", "The code you entered is not correct.");
        }
        codesByPhone.remove(phone);
        String token = UUID.randomUUID().toString();
        customerByToken.put(token, customer.getInt("id"));
        return new JSONObject().put("user_id", String.valueOf(customer.getInt("id"))).put("token", token)
                .put("firebase_token", UUID.randomUUID().toString())
                .put("expires", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
                .put("stripe_token", "cus_" + Integer.toHexString(random.nextInt()));
    }

    /** The customer whose token the Authorization header carries, as "Bearer <token>" in any case. */
    private int customerOf(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] words = header == null ? new String[0] : header.trim().split("\\s+");
        Integer id = words.length == 2 && words[0].equalsIgnoreCase("bearer") ? customerByToken.get(words[1]) : null;
        if (id == null) {
            throw new Failure(401, "Unauthorized", "The access token is missing or has expired.");
        }
        return id;
    }

    private JSONObject ownCustomer(int customerId, int id) throws Failure {
        if (id != customerId) {
            throw new Failure(403, "Forbidden", "A customer can read only their own account.");
        }
        return customers.get(id);
    }

    private JSONObject ownRequest(int customerId, int requestId) throws Failure, JSONException {
        JSONObject request = requests.get(requestId);
        if (request == null || !request.getString("phone").equals(customers.get(customerId).getString("phone"))) {
            throw new Failure(404, "Request not found", "No request " + requestId + " for this customer.");
        }
        return request;
    }

    private JSONObject customerWithPhone(String phone) throws JSONException {
        for (JSONObject customer : customers.values()) {
            if (customer.getString("phone").equals(phone)) {
                return customer;
            }
        }
        return null;
    }

    private static void checkCustomerFields(String name, String lastName, String email) throws Failure {
        if (name.isEmpty() || lastName.isEmpty()) {
            throw new Failure(400, "Invalid customer", "First and last name are required.");
        }
        if (!EMAIL.matcher(email).matches()) {
            throw new Failure(400, "Invalid customer", "The email address is not valid.");
        }
    }

    private JSONObject customerView(JSONObject customer, boolean withHistory) throws JSONException {
        JSONObject view = new JSONObject(customer.toString());
        if (withHistory) {
            JSONArray history = new JSONArray();
            for (JSONObject request : requests.values()) {
                if (request.getString("phone").equals(customer.getString("phone"))
                        && !request.getString("status").equals("open")) {
                    history.put(historyEntry(request, customer));
                }
            }
            view.put("history", history);
        }
        return view;
    }

    private JSONObject historyEntry(JSONObject request, JSONObject customer) throws JSONException {
        JSONObject entry = new JSONObject().put("id", request.getInt("id"))
                .put("start_time", request.getString("start_time"))
                .put("technician_id", request.getInt("technician_id"))
                .put("technician", technicians.get(request.getInt("technician_id")))
                .put("payment", customer.opt("payment"))
                .put("charged", request.getBoolean("charged"))
                .put("fee", request.getDouble("fee"));
        if (request.has("rating")) {
            entry.put("technician_review", new JSONObject().put("rating", request.getInt("rating")));
        }
        return entry;
    }

    private static JSONObject receipt(JSONObject request) throws JSONException {
        return new JSONObject().put("id", request.getInt("id")).put("start_time", request.getString("start_time"))
                .put("address", request.getJSONObject("address")).put("promo_code", request.opt("promo_code"))
                .put("charged", request.getBoolean("charged")).put("fee", request.getDouble("fee"));
    }

    private JSONObject updateCustomer(int customerId, JSONObject in) throws Failure, JSONException {
        if (!String.valueOf(customerId).equals(in.optString("customer_id"))) {
            throw new Failure(403, "Forbidden", "A customer can change only their own account.");
        }
        String name = in.optString("name").trim();
        String lastName = in.optString("last_name").trim();
        String email = in.optString("email").trim();
        checkCustomerFields(name, lastName, email);
        JSONObject customer = customers.get(customerId);
        customer.put("name", name).put("last_name", lastName).put("email", email);
        return customerView(customer, false);
    }

    private JSONObject cancel(int customerId, JSONObject in) throws Failure, JSONException {
        int requestId = in.optInt("request_id", -1);
        JSONObject request = ownRequest(customerId, requestId);
        if (!request.getString("status").equals("open")) {
            throw new Failure(400, "Request cannot be cancelled",
                    "Request " + requestId + " is already " + request.getString("status") + ".");
        }
        request.put("status", "cancelled");
        return new JSONObject().put("id", requestId).put("status", "cancelled");
    }

    private JSONObject feedback(int customerId, JSONObject in) throws Failure, JSONException {
        int rating = in.optInt("rating", 0);
        if (rating < 1 || rating > 5) {
            throw new Failure(400, "Invalid feedback", "The rating must be from 1 to 5.");
        }
        JSONObject request = ownRequest(customerId, in.optInt("request_id", -1));
        request.put("rating", rating).put("comment", in.optString("comment"));
        return new JSONObject().put("request_id", request.getInt("id")).put("rating", rating);
    }

    /** A multipart form with the customer_id field and the image in the "avatar" part. */
    private JSONObject storeAvatar(int customerId, HttpExchange exchange, byte[] body)
            throws Failure, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            throw new Failure(400, "Invalid upload", "Expected a multipart form.");
        }
        Map<String, byte[]> fields = multipart(body, m.group(1));
        byte[] image = fields.get("avatar");
        if (image == null || image.length == 0) {
            throw new Failure(400, "Invalid upload", "The avatar part is missing.");
        }
        if (fields.containsKey("customer_id")
                && !new String(fields.get("customer_id"), StandardCharsets.UTF_8).equals(String.valueOf(customerId))) {
            throw new Failure(403, "Forbidden", "A customer can change only their own avatar.");
        }
        avatars.put(customerId, image);
        return new JSONObject().put("customer_id", customerId).put("bytes", image.length);
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                // The part ends with CRLF before the next delimiter.
                fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * customers/{id}/avatar.png and technicians/{id}/avatar.png. Without a token the answer is an
     * HTTP 401 challenge, which makes the app's image client retry with its token.
     */
    private void serveAvatar(HttpExchange exchange, String[] parts) throws IOException, Failure {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"jaguar\"");
        }
        int customerId = customerOf(exchange);
        byte[] image = null;
        if (parts[0].equals("customers") && parts.length == 3) {
            image = avatars.get(ownCustomer(customerId, idOf(parts[1])).optInt("id"));
        }
        if (image == null) {
            throw new Failure(404, "No avatar");
        }
        send(exchange, 200, "image/jpeg", image);
    }

    private static int idOf(String text) throws Failure {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Failure(404, "Not found", "'" + text + "' is not an id.");
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
