// Stands in for the product's API server (the rmi classes' web server and the profile address):
// in-memory accounts, sessions, orders and billing, with packages, pay channels, nodes and version
// from data.txt. Mail and SMS are written to its log. Answers are DESede + Base64 encrypted XML.
package apiserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    public static final String KEY = "ApricotLorvezoExplainKey";
    public static final int NOT_PAID = 10;

    public static class Item {
        public String tag;
        public Map<String, String> attrs = new LinkedHashMap<>();
    }

    public static class Account {
        public String name, password, phone, iso, tel, vpnPassword, token, lastLogin;
        public boolean active;
        public long until;
        public double traffic;
    }

    public static class Order {
        public String id, account, channel;
        public Map<String, String> pkg;
        public boolean paid;
    }

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final List<Item> data = new ArrayList<>();
    public final Map<String, String> upgrade = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Account> phones = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    public final Map<String, String> deviceSessions = new HashMap<>();
    public final Map<String, String> sessionAccounts = new HashMap<>();
    public int port;
    public ServerSocket socket;
    public ExecutorService pool;
    public Random random = new Random();

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.socket = new ServerSocket();
        s.socket.bind(new InetSocketAddress("127.0.0.1", port));
        s.port = s.socket.getLocalPort();
        try {
            s.load(System.getProperty("apiserver.data", "stubs/apiserver/data.txt"));
        } catch (IOException e) {
            s.socket.close();
            throw e;
        }
        s.pool = Executors.newCachedThreadPool();
        s.pool.submit(s::accept);
        return s;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18964);
        System.out.println("API server stand-in on http://127.0.0.1:" + s.port);
    }

    // ---- test-facing calls (no HTTP path reaches them)

    public synchronized void creditAccount(String account, long seconds, double trafficBytes) {
        Account a = accounts.get(account);
        a.until = Math.max(a.until, System.currentTimeMillis()) + seconds * 1000;
        a.traffic += trafficBytes;
        note("credited " + account + " with " + seconds + "s and " + (long) trafficBytes + " bytes");
    }

    public synchronized boolean markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return false;
        o.paid = true;
        Map<String, String> p = o.pkg;
        long qty = num(p.get("quantity")), units = num(p.get("units"));
        note("order " + orderId + " paid");
        if (num(p.get("kind")) == 1) {
            creditAccount(o.account, num(p.get("validValue")) * secs(num(p.get("validUnit")) + 4), qty * Math.pow(1024, units - 1));
        } else {
            creditAccount(o.account, qty * secs(units), 0);
        }
        return true;
    }

    public String lastCode(String to) {
        return sent(to, "code");
    }

    public String lastPassword(String account) {
        return sent(account, "password");
    }

    public String activationLink(String email) {
        return sent(email, "activate");
    }

    public synchronized String lastOrder(String account) {
        String id = null;
        for (Order o : orders.values()) if (o.account.equals(account)) id = o.id;
        return id;
    }

    public String sent(String to, String what) {
        String head = "send " + to + " " + what + " ";
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).startsWith(head)) return log.get(i).substring(head.length());
            }
        }
        return null;
    }

    // ---- data file

    public void load(String file) throws IOException {
        Pattern attr = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|'([^']*)')");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim().replace("{port}", String.valueOf(port));
            if (line.isEmpty() || line.startsWith("#")) continue;
            Item it = new Item();
            it.tag = line.split("\\s+")[0];
            Matcher m = attr.matcher(line);
            while (m.find()) it.attrs.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            if ("upgrade".equals(it.tag)) upgrade.putAll(it.attrs);
            else data.add(it);
        }
    }

    public Map<String, String> find(String tag, String key, String value) {
        for (Item it : data) {
            if (it.tag.equals(tag) && value != null && value.equals(it.attrs.get(key))) return it.attrs;
        }
        return null;
    }

    // ---- HTTP

    // plain sockets: com.sun.net.httpserver refuses the "//Win/..." paths the app sends
    public void accept() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                pool.submit(() -> serve(c));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    public void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.split(" ").length < 2) return;
            String target = line.split(" ")[1];
            int len = 0;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                if (h.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
            }
            byte[] body = new byte[len];
            for (int n = 0, r; n < len && (r = in.read(body, n, len - n)) > 0; n += r) ;
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
            Map<String, String> f = new HashMap<>();
            form(q < 0 ? null : target.substring(q + 1), f);
            form(new String(body, StandardCharsets.UTF_8), f);
            String out;
            boolean page = path.equals("/activate") || path.equals("/pay");
            synchronized (this) {
                out = page ? page(path, f) : answer(path, f, c.getInetAddress().getHostAddress());
            }
            byte[] b = (out == null ? "" : page ? out : encrypt(out)).getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + (out == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(b);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) return line.size() > 0 ? line.toString("UTF-8") : null;
            if (ch != '\r') line.write(ch);
        }
        return line.toString("UTF-8");
    }

    public static void form(String s, Map<String, String> f) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    public static String encrypt(String xml) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
        return Base64.getEncoder().encodeToString(c.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public String page(String path, Map<String, String> f) {
        if (path.equals("/pay")) {
            Order o = orders.get(f.get("order"));
            return o == null ? null : "Order " + o.id + ": " + (o.paid ? "paid" : "unpaid") + "\n";
        }
        Account a = accounts.get(f.get("account"));
        if (a == null || a.token == null || !a.token.equals(f.get("token"))) return "Invalid activation link.\n";
        a.active = true;
        a.token = null;
        note("activated " + a.name);
        return "Account " + a.name + " activated.\n";
    }

    public String answer(String path, Map<String, String> f, String ip) {
        String acct = f.get("account");
        Account a = acct == null ? null : accounts.get(acct);
        switch (path) {
            case "/profile":
            case "/Win/1.0/GetProfile":
                return root(0, "<server server=\"127.0.0.1\" httpPort=\"" + port + "\" useSSL=\"false\"/>"
                        + "<domain url=\"http://127.0.0.1:" + port + "\"/>");
            case "/Win/1.0/GetLocation":
                Map<String, String> loc = new LinkedHashMap<>(attrs("location"));
                loc.put("yourip", ip);
                return root(0, "", loc);
            case "/IOS/1.0/GetReview":
                return root(0);
            case "/Win/1.0/Upgrade":
                return root(0, "", upgrade);
            case "/Win/1.0/ServerList":
                return root(0, servers(), "isocode", attrs("location").get("isoCode"));
            case "/AOS/1.0/GetPackage":
                StringBuilder sb = new StringBuilder();
                for (Item it : data) {
                    if (!it.tag.matches("kind|package|host|channel")) continue;
                    Map<String, String> m = new LinkedHashMap<>(it.attrs);
                    if (m.containsKey("config")) m.put("config", b64(m.get("config")));
                    sb.append(element(it.tag, m));
                }
                return root(0, sb.toString());

            case "/AOS/1.0/GetAuthCode":
                return authCode(f.get("phoneNum"), num(f.get("service")));
            case "/AOS/1.0/PhoneRegist":
                return phoneRegist(f, ip);
            case "/AOS/1.0/PhoneLogin":
                return login(phones.get(f.get("phoneNum")), f.get("password"), ip, f.get("deviceId"));
            case "/AOS/1.0/UserLogin":
                return login(a, f.get("password"), ip, f.get("deviceId"));
            case "/AOS/1.0/UserRegist":
                return userRegist(acct, f.get("password"), f);
            case "/Win/1.0/SendActive":
                if (a == null) return root(4);
                if (a.active) return root(2);
                activation(a);
                return root(0);
            case "/Win/1.0/GetPassword":
                Account g = notEmpty(acct) ? a : phones.get(f.get("phoneNum"));
                if (g == null) return root(4);
                if (!g.active) return root(3);
                g.password = newPassword();
                send(notEmpty(acct) ? g.name : g.phone, "password", g.password);
                return root(0);
            case "/Win/1.0/SetPassword":
                if (a == null) return root(4);
                if (!a.password.equals(f.get("oldpwd"))) return root(1);
                if (!validPassword(f.get("newpwd"))) return root(12);
                a.password = f.get("newpwd");
                note("password of " + a.name + " changed");
                return root(0);
            case "/AOS/1.0/BindPhone":
                if (a == null) return root(4);
                String phone = f.get("phoneNum");
                if (!checkCode(phone, f.get("authcode"))) return root(21);
                if (phones.containsKey(phone) && phones.get(phone) != a) return root(22);
                if (a.phone != null) phones.remove(a.phone);
                a.phone = phone;
                phones.put(phone, a);
                note("phone " + phone + " bound to " + a.name);
                return root(0, "", "phoneNum", phone);
            case "/IOS/1.0/BindDevice":
                pushTokens.put(f.get("deviceId"), f.get("pushToken"));
                note("push token " + f.get("pushToken") + " of device " + f.get("deviceId") + " account " + acct);
                return root(0);

            case "/Win/1.0/MakeV2ray":
                return makeV2ray(a, f);
            case "/Win/1.0/GetBilling":
                if (a == null) return root(4);
                if (!a.password.equals(f.get("password"))) return root(1);
                if (f.containsKey("session") && !holds(a, f.get("session"))) return root(36);
                long left = Math.max(0, a.until - System.currentTimeMillis()) / 1000;
                if ("1".equals(f.get("connected")) && left <= 0 && a.traffic <= 0) return root(6);
                return root(0, "", "timeZone", "0", "serverTime", utc(), "duration", String.valueOf(left),
                        "traffic", String.valueOf((long) a.traffic), "billingType", left > 0 ? "2" : a.traffic > 0 ? "1" : "0");
            case "/Win/1.0/FreeConnect":
                if (a == null) return root(4);
                if (!holds(a, f.get("session"))) return root(36);
                note("connection of " + a.name + " freed");
                return root(0);

            case "/AOS/1.0/AlipayTrade":
            case "/Win/1.0/PaddleTrade":
            case "/IOS/1.0/PaypalTrade":
            case "/AOS/1.0/PayssionTrade":
            case "/AOS/1.0/StripeSource":
            case "/AOS/1.0/GoogleTrade":
                return trade(path.substring(path.lastIndexOf('/') + 1), a, f);
            case "/IOS/1.0/PaypalVerify":
                Order o = orders.get(f.get("orderId"));
                if (o == null) return root(15);
                note("order " + o.id + " verified with PayPal payment " + f.get("transId") + ": " + (o.paid ? "paid" : "unpaid"));
                return root(o.paid ? 0 : NOT_PAID);
        }
        return null;
    }

    // ---- accounts

    public String authCode(String phone, long service) {
        if (phone == null || !phone.matches("\\+?\\d{8,}")) return root(23);
        if (service == 1 && phones.containsKey(phone)) return root(22);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        send(phone, "code", code);
        return root(0);
    }

    public boolean checkCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(codes.get(phone))) return false;
        codes.remove(phone);
        return true;
    }

    public String phoneRegist(Map<String, String> f, String ip) {
        String phone = f.get("phoneNum");
        if (phone == null || !phone.matches("\\+?\\d{8,}")) return root(23);
        if (!checkCode(phone, f.get("authcode"))) return root(21);
        if (phones.containsKey(phone) || accounts.containsKey(phone)) return root(14);
        Account a = create(phone, newPassword(), f);
        a.phone = phone;
        a.active = true;
        phones.put(phone, a);
        send(phone, "password", a.password);
        return login(a, a.password, ip, f.get("deviceId"));
    }

    public String userRegist(String email, String password, Map<String, String> f) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return root(5);
        if (!validPassword(password)) return root(12);
        Account a = accounts.get(email);
        if (a != null) return root(a.active ? 2 : 13);
        activation(create(email, password, f));
        return root(0);
    }

    public Account create(String name, String password, Map<String, String> f) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.iso = f.containsKey("isoCode") ? f.get("isoCode") : attrs("location").get("isoCode");
        a.tel = f.containsKey("telCode") ? f.get("telCode") : attrs("location").get("telCode");
        a.vpnPassword = UUID.randomUUID().toString().substring(0, 8);
        accounts.put(name, a);
        note("account " + name + " registered");
        return a;
    }

    public void activation(Account a) {
        a.token = UUID.randomUUID().toString();
        try {
            send(a.name, "activate", "http://127.0.0.1:" + port + "/activate?account="
                    + URLEncoder.encode(a.name, "UTF-8") + "&token=" + a.token);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String login(Account a, String password, String ip, String device) {
        if (a == null) return root(4);
        if (!a.active) return root(3);
        if (!a.password.equals(password)) return root(1);
        String session = notEmpty(device) ? deviceSessions.computeIfAbsent(device, d -> UUID.randomUUID().toString()) : UUID.randomUUID().toString();
        sessionAccounts.put(session, a.name);
        String last = a.lastLogin;
        a.lastLogin = local(System.currentTimeMillis());
        note("login " + a.name);
        return root(0, "", "session", session, "account", a.name, "password", a.password, "vpnAccount", a.name,
                "vpnPassword", a.vpnPassword, "phoneNum", a.phone, "isocode", a.iso, "telcode", a.tel, "yourip", ip,
                "lastLogin", last != null ? last : a.lastLogin,
                "stopdate", local(Math.max(a.until, System.currentTimeMillis())), "managedWeb", "0");
    }

    // a session belongs to a device, and is good for the account that last logged in on it
    public boolean holds(Account a, String session) {
        return session != null && a.name.equals(sessionAccounts.get(session));
    }

    // ---- connection

    public String servers() {
        StringBuilder sb = new StringBuilder();
        boolean open = false;
        for (Item it : data) {
            if (it.tag.equals("server")) {
                if (open) sb.append("</server>");
                sb.append(element(it.tag, it.attrs).replace("/>", ">"));
                open = true;
            } else if (it.tag.equals("node")) {
                sb.append(element(it.tag, it.attrs));
            }
        }
        return open ? sb.append("</server>").toString() : "";
    }

    public String makeV2ray(Account a, Map<String, String> f) {
        if (a == null) return root(4);
        if (!a.password.equals(f.get("password"))) return root(1);
        String session = f.get("session");
        if (!holds(a, session)) return root(36);
        Map<String, String> node = find("node", "ip", f.get("remoteIp"));
        if (node == null) return root(15);
        if (a.until <= System.currentTimeMillis() && a.traffic <= 0) return root(6);
        String ip = node.get("ip"), rport = node.get("port");
        String json = "{\"log\":{\"loglevel\":\"warning\"},"
                + "\"inbounds\":[{\"tag\":\"socks\",\"port\":10808,\"listen\":\"127.0.0.1\",\"protocol\":\"socks\","
                + "\"settings\":{\"auth\":\"noauth\",\"udp\":true},\"sniffing\":{\"enabled\":true,\"destOverride\":[\"http\",\"tls\"]}}],"
                + "\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"" + ip + "\",\"port\":" + rport
                + ",\"users\":[{\"id\":\"" + session + "\",\"alterId\":0,\"security\":\"auto\"}]}]},"
                + "\"streamSettings\":{\"network\":\"tcp\"},\"mux\":{\"enabled\":true}},"
                + "{\"tag\":\"direct\",\"protocol\":\"freedom\",\"settings\":{}},{\"tag\":\"block\",\"protocol\":\"blackhole\",\"settings\":{}}],"
                + "\"routing\":{\"domainStrategy\":\"IPIfNonMatch\",\"rules\":["
                + "{\"type\":\"field\",\"domain\":[\"geosite:category-ads-all\"],\"outboundTag\":\"block\"},"
                + "{\"type\":\"field\",\"domain\":[\"geosite:cn\"],\"outboundTag\":\"direct\"},"
                + "{\"type\":\"field\",\"ip\":[\"geoip:private\",\"geoip:cn\"],\"outboundTag\":\"direct\"}]}}";
        note("connection of " + a.name + " to " + ip + ":" + rport);
        return root(0, b64(json), "timeZone", "0", "serverTime", utc(), "session", session, "remoteIp", ip, "remotePort", rport);
    }

    // ---- payments

    public String trade(String kind, Account a, Map<String, String> f) {
        if (a == null) return root(4);
        Map<String, String> p = find("package", "id", f.get("packageId"));
        Map<String, String> ch = find("channel", "id", f.get("channel"));
        if (p == null || ch == null) return root(15);
        Order o = new Order();
        o.id = kind.equals("GoogleTrade") ? f.get("orderId") : "O" + (orders.size() + 1001);
        if (o.id == null) return root(15);
        if (orders.containsKey(o.id)) {
            Order old = orders.get(o.id);
            return root(old.paid ? 0 : NOT_PAID);
        }
        o.account = a.name;
        o.pkg = p;
        o.channel = ch.get("id");
        orders.put(o.id, o);
        note("order " + o.id + " of " + a.name + ": package " + p.get("id") + " via " + kind + " channel " + o.channel + ", unpaid");
        String url = "http://127.0.0.1:" + port + "/pay?order=" + o.id;
        String amount = p.get("price"), currency = p.get("currency");
        switch (kind) {
            case "AlipayTrade":
                return root(0, "", "data", b64("out_trade_no=" + o.id + "&total_amount=" + amount + "&subject=" + p.get("name")), "url", b64(url));
            case "PaddleTrade":
                return root(0, "", "url", url);
            case "PaypalTrade":
                return root(0, "", "orderId", o.id, "merchantName", "Apricot", "amount", amount, "currency", currency,
                        "privacyPolicyUrl", "http://127.0.0.1:" + port + "/privacy", "userAgreementUrl", "http://127.0.0.1:" + port + "/agreement");
            case "PayssionTrade":
                return root(0, "", "orderId", o.id, "apiKey", "stand-in", "email", a.name, "amount", amount, "currency", currency,
                        "notifyUrl", b64("http://127.0.0.1:" + port + "/notify"), "exparam", b64(o.id), "url", b64(url));
            case "StripeSource":
                return root(0, "", "native", "0", "url", b64(url));
        }
        return root(NOT_PAID);
    }

    // ---- helpers

    public Map<String, String> attrs(String tag) {
        for (Item it : data) if (it.tag.equals(tag)) return it.attrs;
        return new LinkedHashMap<>();
    }

    public static String root(int result) {
        return root(result, "");
    }

    public static String root(int result, String body, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return root(result, body, m);
    }

    public static String root(int result, String body, Map<String, String> m) {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("result", String.valueOf(result));
        all.putAll(m);
        String e = element("root", all);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (body.isEmpty() ? e : e.replace("/>", ">") + body + "</root>");
    }

    public static String element(String tag, Map<String, String> m) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (e.getValue() == null) continue;
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue().replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"');
        }
        return sb.append("/>").toString();
    }

    public static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long secs(long unit) {
        return unit >= 5 && unit <= 9 ? new long[]{60, 3600, 86400, 30 * 86400L, 365 * 86400L}[(int) unit - 5] : 0;
    }

    public static String utc() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    public static String local(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    public static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean validPassword(String s) {
        return s != null && s.length() >= 6 && s.length() <= 32;
    }

    public String newPassword() {
        return String.format("Pw%06d", random.nextInt(1000000));
    }

    public void send(String to, String what, String value) {
        note("send " + to + " " + what + " " + value);
    }

    public void note(String line) {
        log.add(line);
        System.out.println("[apiserver] " + line);
    }
}
