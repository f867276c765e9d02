package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (AuthServer and ApiServer), which can't be had: one HTTPS server
 * on this machine for every host the app names (stubs/hosts points them here). It keeps its state
 * in memory: SMS codes (logged, not sent), tokens that expire and refresh, users with their
 * verification state, profile fields and push client ids, cases with their chat, feedback; files
 * go under target/backend-files. Every call but the web pages and the police side's must carry
 * SignUtil's timestamp and Authorization headers. The police side answers a case with
 * GET /police/reply?caseId=…&content=… (the case ids are logged as cases come in); the answer is
 * kept in the case's chat and pushed through the push center to the client bound to its user.
 */
public class BackendServer implements Closeable {

    public static final int PORT = 443;

    /** seconds an access token lives */
    private static final int TOKEN_LIFETIME = 7200;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Case> cases = new ConcurrentHashMap<>();
    private final java.util.List<Case> caseOrder = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** where uploaded files are kept */
    private final java.io.File files = new java.io.File("target/backend-files");
    /** chat attachments by id */
    private final Map<String, java.io.File> attachments = new ConcurrentHashMap<>();
    private final java.util.List<Feedback> feedback = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** the push center's send call */
    private static final String PUSH_CENTER = "http://127.0.0.1:" + stub.push.PushServer.CENTER_PORT + "/push/send";
    /** the partyId of the police side's messages */
    public static final String POLICE = "police";

    /** One reported case with its uploaded files. */
    public static class Case {
        public final String caseId = UUID.randomUUID().toString().replace("-", "");
        public final User user;
        public final String description;
        public final String timeOfCase;
        public final String address;
        public final String latitude;
        public final String longitude;
        public volatile String statusId = "0";
        public volatile int isAllowReply = 1;
        public final java.util.List<java.io.File> images = new java.util.ArrayList<>();
        public final java.util.List<java.io.File> videos = new java.util.ArrayList<>();
        /** the chat, oldest first: partyId, replyTypeId, createTime (ms), comments */
        public final java.util.List<JSONObject> replies = new java.util.concurrent.CopyOnWriteArrayList<>();

        Case(User user, Map<String, String> params) {
            this.user = user;
            description = params.get("description");
            timeOfCase = params.get("timeOfCase");
            address = params.get("address");
            latitude = params.get("latitude");
            longitude = params.get("longitude");
        }
    }

    /** One feedback with its files. */
    public static class Feedback {
        public final User user;
        public final String description;
        public final java.util.List<java.io.File> files = new java.util.ArrayList<>();

        Feedback(User user, String description) {
            this.user = user;
            this.description = description;
        }
    }

    /** One part of a multipart body. */
    static class Part {
        final String name;
        final String filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    /** One account, found by its phone number (mdn). */
    public static class User {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String mdn;
        public volatile String statusId = "PARTY_NO_AUTHENTICATION";
        public volatile String name;
        public volatile String idNumber;
        public volatile String emergencyContactName;
        public volatile String emergencyContactPhone;
        public volatile String permanentAddress;
        public volatile String pushClientId;

        User(String mdn) {
            this.mdn = mdn;
        }
    }

    private static class Token {
        final String access = UUID.randomUUID().toString();
        final String refresh = UUID.randomUUID().toString();
        final User user;
        volatile long expires;

        Token(User user, int lifetime) {
            this.user = user;
            this.expires = System.currentTimeMillis() + lifetime * 1000L;
        }
    }

    /** An answer: the HTTP status and its JSON body. */
    static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A refused request: errorMessage carries the text after the full-width colon. */
    static class Refused extends Exception {
        final int status;
        final int errorCode;

        Refused(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /**
     * keyStore: a PKCS12 file with the key and certificate (password "changeit").
     */
    public BackendServer(int port, String keyStore) throws Exception {
        // the JDK's own TLS, also where another security provider (Robolectric's) comes first
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The code last sent to that phone number (as the SMS log shows it), or null. */
    public String smsCode(String mdn) {
        return smsCodes.get(mdn);
    }

    public User user(String mdn) {
        return users.get(mdn);
    }

    /** The user's access tokens expire now, as at the end of their lifetime. */
    public void expireTokens(String mdn) {
        for (Token token : accessTokens.values()) {
            if (token.user.mdn.equals(mdn)) {
                token.expires = 0;
            }
        }
    }

    /** The police side disables an account. */
    public void disable(String mdn) {
        users.computeIfAbsent(mdn, User::new).statusId = "PARTY_DISABLED";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            if (path.startsWith("/html/")) {
                page(exchange, path);
                return;
            }
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/police/reply")) {
                reply = ok(policeReply(params.get("caseId"), params.get("content")));
            } else {
                checkSignature(exchange, params);
                if (path.endsWith("/api/attachment/download.n")) {
                    download(exchange, params.get("id"));
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = route(path.substring(path.indexOf('/', 1) < 0 ? 0 : path.indexOf('/', 1)), exchange.getRequestMethod(), params,
                        body, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Refused refused) {
            reply = error(refused.status, refused.errorCode, refused.getMessage());
        } catch (Exception e) {
            reply = error(500, 500, "服务异常：" + e);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** path: below the server name, e.g. "/oauth/token.n" or "/api/user/info.n". */
    Reply route(String path, String method, Map<String, String> params, byte[] body, String contentType) throws Exception {
        switch (path) {
            case "/oauth/loginSmsCode.n":
                return smsCode(params);
            case "/oauth/token.n":
                return "refresh_token".equals(params.get("grant_type")) ? refresh(params) : login(params);
            case "/api/push/bind.n":
                authorized(params).pushClientId = params.get("pushClientId");
                return ok(new JSONObject());
            case "/api/user/idAuthentication.n":
                return verify(authorized(params), params);
            case "/api/user/info.n":
                return "GET".equals(method) ? info(authorized(params)) : changeInfo(authorized(params), params);
            case "/api/alarm/reportedCase.n":
                return report(authorized(params), params, parts(body, contentType));
            case "/api/alarm/reportedCases.n":
                return reportedCases(authorized(params), params);
            case "/api/alarm/caseReplies.n":
                return caseReplies(authorized(params), params);
            case "/api/alarm/caseReply.n":
                return caseReply(authorized(params), params, parts(body, contentType));
            case "/api/userfeedback/create.n":
                return feedback(authorized(params), params, parts(body, contentType));
            case "/api/article/articles.n":
                return articles(params);
            case "/api/article/article.n":
                return article(params.get("id"));
            default:
                throw new Refused(404, 404, "接口不存在：" + path);
        }
    }

    private Reply smsCode(Map<String, String> params) throws Refused {
        String mdn = params.get("mdn");
        if (mdn == null || !mdn.matches("1\\d{10}")) {
            throw new Refused(400, 400, "手机号错误：请输入正确的手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mdn, code);
        System.out.println("SMS to " + mdn + ": verification code " + code);
        return ok(new JSONObject());
    }

    private Reply login(Map<String, String> params) throws Exception {
        String mdn = params.get("mdn");
        String code = smsCodes.get(String.valueOf(mdn));
        if (code == null || !code.equals(params.get("code"))) {
            throw new Refused(400, 400, "验证码错误：请重新获取验证码");
        }
        smsCodes.remove(mdn);
        return tokens(users.computeIfAbsent(mdn, User::new));
    }

    private Reply refresh(Map<String, String> params) throws Exception {
        Token old = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
        if (old == null) {
            // the app reads errorCode 10010 from a 200 answer and asks the user to log in again
            return new Reply(200, error(200, 10010, "登录已失效：请重新登录").body);
        }
        accessTokens.remove(old.access);
        return tokens(old.user);
    }

    private Reply tokens(User user) throws JSONException {
        Token token = new Token(user, TOKEN_LIFETIME);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return ok(new JSONObject().put("access_token", token.access).put("refresh_token", token.refresh)
                .put("statusId", user.statusId).put("expires_in", TOKEN_LIFETIME).put("userId", user.id));
    }

    /** The user of a live access token: 10002 for an unknown token, 10001 for an expired one. */
    User authorized(Map<String, String> params) throws Refused {
        Token token = accessTokens.get(String.valueOf(params.get("access_token")));
        if (token == null) {
            throw new Refused(401, 10002, "令牌无效：请重新登录");
        }
        if (token.expires < System.currentTimeMillis()) {
            throw new Refused(401, 10001, "令牌已过期：请稍后重试");
        }
        return token.user;
    }

    private Reply verify(User user, Map<String, String> params) throws Refused {
        String name = params.get("name");
        String idNumber = params.get("idNumber");
        if (name == null || name.trim().isEmpty() || idNumber == null || !idNumber.matches("\\d{17}[\\dXx]")) {
            throw new Refused(400, 400, "认证失败：姓名或身份证号不正确");
        }
        user.name = name.trim();
        user.idNumber = idNumber;
        user.statusId = "PARTY_ENABLED";
        return ok(new JSONObject());
    }

    private Reply info(User user) throws JSONException {
        return ok(new JSONObject().put("mdn", user.mdn).put("name", user.name).put("idNumber", user.idNumber)
                .put("emergencyContactName", user.emergencyContactName).put("emergencyContactPhone", user.emergencyContactPhone)
                .put("permanentAddress", user.permanentAddress));
    }

    private Reply changeInfo(User user, Map<String, String> params) throws Refused {
        String phone = params.get("emergencyContactPhone");
        if (phone != null && !phone.matches("1\\d{10}")) {
            throw new Refused(400, 400, "修改失败：紧急联系人电话不正确");
        }
        if (params.containsKey("emergencyContactName")) {
            user.emergencyContactName = params.get("emergencyContactName");
        }
        if (phone != null) {
            user.emergencyContactPhone = phone;
        }
        if (params.containsKey("permanentAddress")) {
            user.permanentAddress = params.get("permanentAddress");
        }
        return ok(new JSONObject());
    }

    /** The common questions, from stubs/faq.json. */
    private static org.json.JSONArray faq() throws Exception {
        return new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/faq.json")), StandardCharsets.UTF_8));
    }

    /** A page of ten, those whose title holds "title" when it is given; pageCount as a string. */
    private Reply articles(Map<String, String> params) throws Exception {
        org.json.JSONArray all = faq();
        String title = params.getOrDefault("title", "");
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("title").contains(title)) {
                found.add(all.getJSONObject(i));
            }
        }
        org.json.JSONArray result = new org.json.JSONArray();
        for (JSONObject article : pageOf(found, params)) {
            result.put(new JSONObject().put("id", article.getString("id")).put("title", article.getString("title")));
        }
        return ok(new JSONObject().put("result", result).put("pageCount", String.valueOf(pageCount(found))));
    }

    private Reply article(String id) throws Exception {
        org.json.JSONArray all = faq();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return ok(new JSONObject().put("title", all.getJSONObject(i).getString("title"))
                        .put("content", all.getJSONObject(i).getString("content")));
            }
        }
        throw new Refused(404, 404, "文章不存在：" + id);
    }

    /** The page "pageNum" (from 1, ten a page) of a list. */
    private static <T> java.util.List<T> pageOf(java.util.List<T> all, Map<String, String> params) {
        int pageNum = Math.max(1, Integer.parseInt(params.getOrDefault("pageNum", "1")));
        return all.subList(Math.min(all.size(), (pageNum - 1) * 10), Math.min(all.size(), pageNum * 10));
    }

    private static int pageCount(java.util.List<?> all) {
        return (all.size() + 9) / 10;
    }

    /** The cases reported by that phone number, newest first. */
    public java.util.List<Case> cases(String mdn) {
        java.util.List<Case> found = new java.util.ArrayList<>();
        for (Case reported : caseOrder) {
            if (reported.user.mdn.equals(mdn)) {
                found.add(0, reported);
            }
        }
        return found;
    }

    private Reply report(User user, Map<String, String> params, java.util.List<Part> parts) throws Exception {
        if (params.get("description") == null || params.get("description").trim().isEmpty()) {
            throw new Refused(400, 400, "报警失败：请描述险情");
        }
        Case reported = new Case(user, params);
        for (Part part : parts) {
            ("videos".equals(part.name) ? reported.videos : reported.images).add(save(new java.io.File(files, reported.caseId), "", part));
        }
        cases.put(reported.caseId, reported);
        caseOrder.add(reported);
        System.out.println("Case " + reported.caseId + " reported by " + user.mdn + ": " + reported.description);
        return ok(new JSONObject().put("caseId", reported.caseId));
    }

    private Reply reportedCases(User user, Map<String, String> params) throws JSONException {
        java.util.List<Case> mine = cases(user.mdn);
        org.json.JSONArray result = new org.json.JSONArray();
        for (Case reported : pageOf(mine, params)) {
            result.put(new JSONObject().put("caseId", reported.caseId).put("timeOfCase", reported.timeOfCase)
                    .put("statusId", reported.statusId).put("isAllowReply", reported.isAllowReply).put("address", reported.address)
                    .put("description", reported.description)
                    .put("imageAttachmentId", reported.images.isEmpty() ? "" : reported.images.get(0).getName()));
        }
        return ok(new JSONObject().put("result", result).put("pageCount", pageCount(mine)));
    }

    private Case caseOf(User user, String caseId) throws Refused {
        Case reported = cases.get(String.valueOf(caseId));
        if (reported == null || user != null && reported.user != user) {
            throw new Refused(404, 404, "案件不存在：" + caseId);
        }
        return reported;
    }

    /**
     * A page of ten of the case's chat, newest first; with syncTime only the later ones, with
     * isViewReplySideOnly 1 only the other side's.
     */
    private Reply caseReplies(User user, Map<String, String> params) throws Exception {
        Case reported = caseOf(user, params.get("caseId"));
        long syncTime = Long.parseLong(params.getOrDefault("syncTime", "0"));
        boolean otherSideOnly = "1".equals(params.get("isViewReplySideOnly"));
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject reply : reported.replies) {
            if (reply.getLong("createTime") > syncTime && !(otherSideOnly && user.id.equals(reply.getString("partyId")))) {
                found.add(0, reply);
            }
        }
        return ok(new JSONObject().put("result", new org.json.JSONArray(pageOf(found, params))).put("pageCount", pageCount(found)));
    }

    private JSONObject addReply(Case reported, String partyId, String replyTypeId, String comments) throws JSONException {
        JSONObject reply = new JSONObject().put("partyId", partyId).put("replyTypeId", replyTypeId)
                .put("createTime", System.currentTimeMillis()).put("comments", comments);
        reported.replies.add(reply);
        return reply;
    }

    /** The user's message on a case: an image or video part (comments: its id), a place or a text. */
    private Reply caseReply(User user, Map<String, String> params, java.util.List<Part> parts) throws Exception {
        Case reported = caseOf(user, params.get("caseId"));
        if (!parts.isEmpty()) {
            String id = UUID.randomUUID().toString().replace("-", "");
            attachments.put(id, save(new java.io.File(files, reported.caseId), id + "-", parts.get(0)));
            return ok(addReply(reported, user.id, "video".equals(parts.get(0).name) ? "VIDEO" : "IMAGE", id));
        }
        if (params.get("address") != null) {
            return ok(addReply(reported, user.id, "POSITION", params.get("address")));
        }
        if (params.get("description") == null || params.get("description").trim().isEmpty()) {
            throw new Refused(400, 400, "发送失败：内容不能为空");
        }
        return ok(addReply(reported, user.id, "TEXT", params.get("description")));
    }

    private java.io.File save(java.io.File folder, String prefix, Part part) throws IOException {
        folder.mkdirs();
        java.io.File saved = new java.io.File(folder, prefix + new java.io.File(part.filename).getName());
        java.nio.file.Files.write(saved.toPath(), part.content);
        return saved;
    }

    private void download(HttpExchange exchange, String id) throws IOException, Refused {
        java.io.File file = attachments.get(String.valueOf(id));
        if (file == null) {
            throw new Refused(404, 404, "附件不存在：" + id);
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The police answer a case: kept in its chat and pushed (type 1) to the client bound to the
     * case's user, with the case, the sender and the time in the extras.
     */
    public JSONObject policeReply(String caseId, String content) throws Exception {
        Case reported = caseOf(null, caseId);
        if (content == null || content.trim().isEmpty()) {
            throw new Refused(400, 400, "回复失败：内容不能为空");
        }
        JSONObject reply = addReply(reported, POLICE, "TEXT", content);
        String clientId = reported.user.pushClientId;
        if (clientId == null || clientId.isEmpty()) {
            return reply;
        }
        JSONObject payload = new JSONObject().put("title", "民警回复").put("content", content).put("extras", new JSONObject()
                .put("caseId", caseId).put("partyId", POLICE)
                .put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(reply.getLong("createTime")))));
        try {
            java.net.HttpURLConnection center = (java.net.HttpURLConnection) new java.net.URL(PUSH_CENTER).openConnection();
            center.setDoOutput(true);
            center.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = center.getOutputStream()) {
                out.write(new JSONObject().put("clientId", clientId).put("type", 1).put("payload", payload.toString())
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = center.getInputStream()) {
                System.out.println("Police reply on case " + caseId + " pushed to " + clientId + ": "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // kept in the case's chat all the same
            System.out.println("Police reply on case " + caseId + " not pushed: " + e);
        }
        return reply;
    }

    /** The feedback of that phone number, oldest first. */
    public java.util.List<Feedback> feedback(String mdn) {
        java.util.List<Feedback> found = new java.util.ArrayList<>();
        for (Feedback one : feedback) {
            if (one.user.mdn.equals(mdn)) {
                found.add(one);
            }
        }
        return found;
    }

    private Reply feedback(User user, Map<String, String> params, java.util.List<Part> parts) throws Exception {
        if (params.get("description") == null || params.get("description").trim().isEmpty()) {
            throw new Refused(400, 400, "提交失败：请描述问题");
        }
        Feedback one = new Feedback(user, params.get("description"));
        java.io.File folder = new java.io.File(files, "feedback-" + UUID.randomUUID().toString().replace("-", ""));
        for (Part part : parts) {
            one.files.add(save(folder, "", part));
        }
        feedback.add(one);
        return ok(new JSONObject());
    }

    /** The parts of a multipart/form-data body; none for other bodies. */
    static java.util.List<Part> parts(byte[] body, String contentType) {
        java.util.List<Part> parts = new java.util.ArrayList<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher filename = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : "", filename.find() ? filename.group(1) : "part",
                    java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        String title = path.contains("Privacy") ? "隐私政策" : "用户协议";
        String text = path.contains("Privacy")
                ? "我们只在您报警、与民警沟通、反馈问题时使用您的手机号、实名信息、位置、照片和视频，并只用于处理这些事务。"
                : "本应用用于向公安机关报警、与民警沟通案件、查看常见问题和提交意见反馈。请如实报警，谎报警情须承担法律责任。";
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** SignUtil's rule: SHA-256 of the sorted raw parameters and the timestamp. */
    private static void checkSignature(HttpExchange exchange, Map<String, String> params) throws Exception {
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        Map<String, String> signed = new TreeMap<>(params);
        signed.put("timestamp", String.valueOf(timestamp));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> pair : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
        }
        String expected = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))));
        if (timestamp == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refused(403, 403, "签名错误：请求未通过校验");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new TreeMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    static Reply error(int status, int errorCode, String message) {
        try {
            return new Reply(status, new JSONObject().put("errorCode", errorCode).put("errorMessage", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
