/*
 * Stand-in for the channel's account server (the SDK config's mainUrl), which can't be had here.
 * A small HTTP server on 127.0.0.1 that does the real work of the account calls the client makes:
 * verification codes (printed to stdout in place of SMS), registration and binding, password,
 * phone-code and refresh-token login, with the X-App-Sign check; and plain pages for the web
 * screens. Accounts live in memory. Run main from the project root (port from the first argument,
 * default 18080), or call start(port) / stop() from tests; lastCode(to) reads the last code sent.
 */
package com.melredor.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class AccountServer {
    public static final int DEFAULT_PORT = 18080;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Account> byRefreshToken = new HashMap<>();
    private static final Map<String, String> pendingCodes = new HashMap<>();
    private static final Map<String, String> sentCodes = new HashMap<>();
    private static int nextUserId = 100001;

    private static HttpServer server;
    private static ExecutorService executor;
    private static PrivateKey privateKey;
    private static String appKey;

    private static class Account {
        String userId;
        String userName;
        String password;
        String accessToken;
        String refreshToken;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Account server on http://127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1:port with no accounts; does nothing while it runs. */
    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        privateKey = loadPrivateKey();
        appKey = loadAppKey();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", AccountServer::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    /** Stops the server and forgets every account, token and code. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        synchronized (accounts) {
            accounts.clear();
            byRefreshToken.clear();
            pendingCodes.clear();
            sentCodes.clear();
            nextUserId = 100001;
        }
    }

    /** The last code sent to an account name or phone, or null when none was sent. */
    public static String lastCode(String to) {
        synchronized (accounts) {
            return sentCodes.get(to);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/v3/uc/")) {
                reply(ex, "application/json", api(path.substring(7), ex));
            } else if ("GET".equals(ex.getRequestMethod())) {
                String page = page(path, parseForm(ex.getRequestURI().getRawQuery()));
                if (page == null)
                    ex.sendResponseHeaders(404, -1);
                else
                    reply(ex, "text/html", page);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String api(String name, HttpExchange ex) throws IOException {
        Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, String> headers = new TreeMap<>();
        String timestamp = ex.getRequestHeaders().getFirst("X-App-Timestamp");
        if (timestamp != null)
            headers.put("X-App-Timestamp", timestamp);
        if (!sign(p, headers).equals(ex.getRequestHeaders().getFirst("X-App-Sign")))
            return fail(401, "签名错误");
        synchronized (accounts) {
            switch (name) {
                case "SendVerifyCode":
                    return sendCode(p.get("sendTo"), "请输入账号");
                case "SendVcode":
                    return sendCode(p.get("phone"), "请输入手机号");
                case "Register":
                    return register(p, "注册成功");
                case "BindUser":
                    return register(p, "绑定成功");
                case "Login":
                    return login(p);
                case "PhoneLoginVcode":
                    return phoneLogin(p);
                case "AutoLogin":
                    return autoLogin(p.get("refreshToken"));
                default:
                    return fail(404, "接口不存在");
            }
        }
    }

    private static String sendCode(String to, String emptyMsg) {
        if (isEmpty(to))
            return fail(400, emptyMsg);
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        pendingCodes.put(to, code);
        sentCodes.put(to, code);
        System.out.println("SMS to " + to + ": " + code);
        return "{\"result\":200,\"msg\":\"验证码已发送\"}";
    }

    /** A code is good for one successful use. */
    private static boolean takeCode(String to, String code) {
        if (isEmpty(code) || !code.equals(pendingCodes.get(to)))
            return false;
        pendingCodes.remove(to);
        return true;
    }

    private static String register(Map<String, String> p, String okMsg) {
        String userName = p.get("userName");
        if (isEmpty(userName))
            return fail(400, "请输入账号");
        String password = decrypt(p.get("password"));
        if (isEmpty(password))
            return fail(400, "密码无效");
        if (accounts.containsKey(userName))
            return fail(403, "账号已存在");
        if (!takeCode(userName, p.get("vcode")))
            return fail(403, "验证码错误");
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.userName = userName;
        a.password = password;
        accounts.put(userName, a);
        return success(a, okMsg);
    }

    private static String login(Map<String, String> p) {
        Account a = accounts.get(p.get("userName") == null ? "" : p.get("userName"));
        if (a == null)
            return fail(404, "账号不存在");
        String password = decrypt(p.get("password"));
        if (password == null || !password.equals(a.password))
            return fail(403, "密码错误");
        return success(a, "登录成功");
    }

    private static String phoneLogin(Map<String, String> p) {
        String phone = p.get("phone");
        if (isEmpty(phone))
            return fail(400, "请输入手机号");
        if (!takeCode(phone, p.get("code")))
            return fail(403, "验证码错误");
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.userId = String.valueOf(nextUserId++);
            a.userName = phone;
            accounts.put(phone, a);
        }
        return success(a, "登录成功");
    }

    private static String autoLogin(String refreshToken) {
        Account a = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (a == null)
            return fail(403, "登录已过期，请重新登录");
        return success(a, "登录成功");
    }

    /** Issues new tokens; the account's previous refresh token stops working. */
    private static String success(Account a, String msg) {
        if (a.refreshToken != null)
            byRefreshToken.remove(a.refreshToken);
        a.accessToken = token();
        a.refreshToken = token();
        byRefreshToken.put(a.refreshToken, a);
        return "{\"result\":200,\"msg\":" + quote(msg) + ",\"data\":{\"userId\":" + quote(a.userId)
                + ",\"userName\":" + quote(a.userName) + ",\"accessToken\":" + quote(a.accessToken)
                + ",\"refreshToken\":" + quote(a.refreshToken) + "}}";
    }

    private static String fail(int result, String msg) {
        return "{\"result\":" + result + ",\"msg\":" + quote(msg) + "}";
    }

    private static String page(String path, Map<String, String> query) {
        String title;
        switch (path) {
            case "/v3/uc/agreement": title = "用户协议"; break;
            case "/v3/uc/privacy": title = "隐私政策"; break;
            case "/v3/uc/customer": title = "客服中心"; break;
            case "/v3/uc/findpwd": title = "找回密码"; break;
            default:
                if (!path.startsWith("/v3/float/"))
                    return null;
                title = "个人中心";
        }
        String channel = path.startsWith("/v3/float/") ? path.substring(10) : query.get("channelId");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>渠道 " + html(channel) + "</p></body></html>";
    }

    private static String sign(Map<String, String> params, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        join(sb, new TreeMap<>(params));
        sb.append('&');
        join(sb, new TreeMap<>(headers));
        sb.append("&key=").append(appKey);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void join(StringBuilder sb, Map<String, String> m) {
        boolean first = true;
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!first)
                sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
    }

    /** Decrypts an RSA/ECB/PKCS1Padding base64 value; null when it can't be read. */
    private static String decrypt(String base64) {
        if (isEmpty(base64))
            return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static PrivateKey loadPrivateKey() throws IOException {
        String b64 = new String(read("stubs/server/private_key.b64"), StandardCharsets.US_ASCII);
        try {
            byte[] der = Base64.getMimeDecoder().decode(b64.trim());
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IOException("bad private key", e);
        }
    }

    /** The app key: the SDK config's appKey. */
    private static String loadAppKey() throws IOException {
        String json = new String(read("src/main/assets/ml_sdk_config.json"), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"appKey\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find())
            throw new IOException("no appKey in ml_sdk_config.json");
        return m.group(1);
    }

    /** Reads a file of the project, relative to its root (where the README and the tests run). */
    private static byte[] read(String rel) throws IOException {
        return Files.readAllBytes(Paths.get(rel));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
