/*
 * ServiceStub: a small working stand-in for the 身份通 servers (the service, portal and
 * message servers), used by the tests and the start script.
 *
 * The app reaches it as its HTTP proxy, so requests carry absolute URLs such as
 * "POST http://m.service.example/sftong/Home.mvc/Protocol" (or "http://10.0.0.172:80/..."
 * plus an X-Online-Host header in gateway mode). It answers by path whatever the host.
 * Nothing is canned: every answer is computed from the request; only the config data
 * (config.xml), the browser pages (pages/NAME.html) and the images (images/NAME.png) are
 * read from files next to this one (the directory is stubs/server, or -Dstub.dir=DIR).
 *
 * Run from the project root:
 *   java stubs/server/ServiceStub.java PORT [LATEST_VERSION] [LOGFILE|-] [--sid=SID]... [--stall=N] [--no-version]
 * PORT 0 picks a free port and prints "port=NNNN" first; "ready" is printed once listening.
 *
 * Routes (on the URI path, any host):
 *   POST .../Home.mvc/Index                   network check, answers "ok"
 *   POST .../Home.mvc/Protocol                <pd> requests: reg_client, config_data, lastest_ver
 *   GET  .../NAME.png                         images/NAME.png
 *   GET  .../Cms.mvc?page=NAME[&delay=S]      pages/NAME.html (optionally after S seconds)
 *   GET  .../Cms.mvc?moved=NAME               302 to the relative location Cms.mvc?page=NAME
 *   POST .../Cms.mvc?...                      form post, answers a page listing the fields
 *   POST .../httpsrv2.0/sendmessage/default.aspx   <sendmsg> of a known sid, kept in memory
 * Every request is logged as one TAB-separated line: METHOD HOST PATH REQ ONLINE DETAIL.
 * --stall=N: the first N network checks get no answer for 40 s, then the connection is closed.
 * --no-version: the version check is answered without a version (<resp name="lastest_ver" ret="0"/>).
 * The sids issued in earlier runs are read back from LOGFILE, so a phone that kept its sid signs in again.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class ServiceStub {
    static final Path DIR = Path.of(System.getProperty("stub.dir", "stubs/server"));
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");
    static final Pattern REQ = Pattern.compile("(?s)<req\\b([^>]*?)(?:/>|>(.*?)</req>)");
    static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>");

    static String latest = "J30000";
    static boolean noVersion;
    static Writer logFile;
    static final AtomicInteger stallsLeft = new AtomicInteger();
    static final Map<String, Map<String, String>> clients = new ConcurrentHashMap<>(); // sid -> reg_client params
    static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>()); // {sid, to, txt}
    static final Random random = new Random();

    /** What a handler computed: the response plus the REQ and DETAIL log fields. */
    static class Answer {
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        String req = "-", detail = "-";
        long delayMillis;       // wait this long before answering
        boolean stall;          // wait 40 s, then close without an answer
        String location;        // the Location header of a redirect

        Answer(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ServiceStub.java PORT [LATEST_VERSION] [LOGFILE|-] [--sid=SID]... [--stall=N] [--no-version]");
            System.exit(2);
        }
        List<String> positional = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("--sid=")) clients.put(a.substring(6), new HashMap<>());
            else if (a.startsWith("--stall=")) stallsLeft.set(Integer.parseInt(a.substring(8)));
            else if (a.equals("--no-version")) noVersion = true;
            else if (a.startsWith("--")) throw new IllegalArgumentException("unknown switch " + a);
            else positional.add(a);
        }
        int port = Integer.parseInt(positional.get(0));
        if (positional.size() > 1) latest = positional.get(1);
        if (positional.size() > 2 && !positional.get(2).equals("-")) {
            Path log = Path.of(positional.get(2));
            // a server remembers its clients: the sids issued in earlier runs, from the log it appends to
            if (Files.exists(log))
                for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                    Matcher m = Pattern.compile("\treg_client\t.*\tsid=(\\w+)").matcher(line);
                    if (m.find()) clients.put(m.group(1), new HashMap<>());
                }
            logFile = new OutputStreamWriter(new FileOutputStream(log.toFile(), true), StandardCharsets.UTF_8);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", ServiceStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (port == 0) OUT.println("port=" + server.getAddress().getPort());
        OUT.println("ready");
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            Answer a;
            try {
                a = route(ex.getRequestMethod(), path, uri.getRawQuery(), body);
            } catch (Exception e) {
                e.printStackTrace();
                a = new Answer(500, "text/plain; charset=UTF-8", "error: " + e);
            }
            String host = uri.getRawAuthority() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
            log(ex.getRequestMethod(), host, path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""),
                    a.req, ex.getRequestHeaders().getFirst("X-Online-Host"), a.detail);
            if (a.stall) {
                Thread.sleep(40_000);
                return; // closing the exchange without headers drops the connection
            }
            if (a.delayMillis > 0) Thread.sleep(a.delayMillis);
            ex.getResponseHeaders().set("Content-Type", a.type);
            if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            ex.getResponseBody().write(a.body);
        } catch (Exception e) {
            System.err.println("stub: " + e);
        }
    }

    static Answer route(String method, String path, String query, byte[] body) throws IOException {
        boolean post = method.equals("POST"), get = method.equals("GET");
        if (post && path.endsWith("/Home.mvc/Index")) {
            Answer a = new Answer(200, "text/plain; charset=UTF-8", "ok");
            a.stall = stallsLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
            return a;
        }
        if (post && path.endsWith("/Home.mvc/Protocol")) return protocol(new String(body, StandardCharsets.UTF_8));
        if (post && path.endsWith("/httpsrv2.0/sendmessage/default.aspx")) return sendMessage(new String(body, StandardCharsets.UTF_8));
        if (get && path.toLowerCase().endsWith(".png")) {
            String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            return file(DIR.resolve("images"), name, "image/png");
        }
        if (path.endsWith("Cms.mvc")) {
            Map<String, String> q = new HashMap<>();
            for (String[] f : formFields(query)) q.putIfAbsent(f[0], f[1]);
            if (get && q.containsKey("moved")) {
                Answer a = new Answer(302, "text/plain; charset=UTF-8", "moved");
                a.location = "Cms.mvc?page=" + q.get("moved");
                return a;
            }
            if (get) {
                Answer a = file(DIR.resolve("pages"), q.getOrDefault("page", "") + ".html", "text/html; charset=UTF-8");
                if (q.containsKey("delay")) a.delayMillis = (long) (Math.min(Double.parseDouble(q.get("delay")), 600) * 1000);
                return a;
            }
            if (post) return formResult(formFields(new String(body, StandardCharsets.UTF_8)));
        }
        return notFound();
    }

    // ---- Home.mvc/Protocol ----

    static Answer protocol(String xml) {
        Matcher pd = Pattern.compile("<pd\\b([^>]*)>").matcher(xml);
        boolean hasPd = pd.find();
        String sid = hasPd ? attrs(pd.group(1)).getOrDefault("sid", "null") : "null";
        List<String> names = new ArrayList<>(), details = new ArrayList<>();
        StringBuilder resps = new StringBuilder();
        String error = hasPd ? null : "请求格式错误";
        Matcher m = REQ.matcher(xml);
        while (m.find()) {
            String name = attrs(m.group(1)).getOrDefault("name", "");
            Map<String, String> params = new LinkedHashMap<>();
            Matcher p = PARAM.matcher(m.group(2) == null ? "" : m.group(2));
            while (p.find()) {
                Map<String, String> pa = attrs(p.group(1));
                params.put(pa.getOrDefault("name", ""), pa.getOrDefault("value", ""));
            }
            names.add(name);
            if (error != null) continue;
            switch (name) {
                case "reg_client" -> {
                    String newSid;
                    do newSid = String.format("S%08d", random.nextInt(100_000_000)); while (clients.containsKey(newSid));
                    clients.put(newSid, params);
                    details.add("sid=" + newSid);
                    resps.append("<resp name=\"reg_client\" ret=\"1\"><sid>").append(newSid).append("</sid></resp>");
                }
                case "config_data" -> {
                    if (!clients.containsKey(sid)) error = "您的账户信息已失效，请重新安装软件";
                    else resps.append("<resp name=\"config_data\" ret=\"1\">").append(configData()).append("</resp>");
                }
                // the latest version (none with --no-version): the app compares <ver> with its own c_ver
                case "lastest_ver" -> {
                    if (noVersion) resps.append("<resp name=\"lastest_ver\" ret=\"0\"/>");
                    else resps.append("<resp name=\"lastest_ver\" ret=\"1\"><ver>").append(esc(latest))
                        .append("</ver><url>http://m.service.example/sftong/download/sftong_").append(esc(latest))
                        .append(".jad</url></resp>");
                }
                default -> error = "不支持的请求";
            }
        }
        if (error == null && names.isEmpty()) error = "请求格式错误";
        Answer a = new Answer(200, "text/xml; charset=UTF-8",
                error != null ? "<pd ret=\"0\" info=\"" + esc(error) + "\"/>" : "<pd ret=\"1\">" + resps + "</pd>");
        a.req = String.join(",", names);
        a.detail = String.join(";", details);
        return a;
    }

    /** The <menu>, <layout> and <ad> elements of config.xml, without whitespace between tags. */
    static String configData() {
        String xml;
        try {
            xml = Files.readString(DIR.resolve("config.xml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        xml = xml.replaceAll("(?s)<!--.*?-->", "").replaceAll(">\\s+<", "><");
        StringBuilder sb = new StringBuilder();
        for (String tag : List.of("menu", "layout", "ad")) {
            Matcher m = Pattern.compile("(?s)<" + tag + "\\b(?:[^>]*/>|[^>]*>.*?</" + tag + ">)").matcher(xml);
            if (m.find()) sb.append(m.group().trim());
        }
        return sb.toString();
    }

    // ---- sendmessage ----

    static Answer sendMessage(String xml) {
        String to = element(xml, "to"), txt = element(xml, "txt");
        Matcher sm = Pattern.compile("<sendmsg\\b([^>]*)>").matcher(xml);
        String sid = sm.find() ? attrs(sm.group(1)).getOrDefault("sid", "") : "";
        boolean ok = clients.containsKey(sid) && to != null && !to.isEmpty() && txt != null && !txt.isEmpty();
        if (ok) messages.add(new String[] {sid, to, txt});
        Answer a = new Answer(200, "text/xml; charset=UTF-8", "<resp ret=\"" + (ok ? 1 : 0) + "\"/>");
        a.req = "sendmsg";
        a.detail = "to=" + (to == null ? "" : to) + ";txt=" + (txt == null ? "" : txt);
        return a;
    }

    static String element(String xml, String tag) {
        Matcher m = Pattern.compile("(?s)<" + tag + "\\s*>(.*?)</" + tag + "\\s*>").matcher(xml);
        return m.find() ? unesc(m.group(1)) : null;
    }

    // ---- Cms.mvc: pages and form posts ----

    static Answer formResult(List<String[]> fields) {
        StringJoiner lines = new StringJoiner("<br/>"), detail = new StringJoiner("&");
        for (String[] f : fields) {
            lines.add(esc(f[0] + "=" + f[1]));
            detail.add(f[0] + "=" + f[1]);
        }
        Answer a = new Answer(200, "text/html; charset=UTF-8",
                "<html><head><title>提交结果</title></head><body>" + lines + "</body></html>");
        a.req = "form";
        a.detail = detail.toString();
        return a;
    }

    /** Decoded name/value pairs of a urlencoded string, in order. */
    static List<String[]> formFields(String s) {
        List<String[]> out = new ArrayList<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String n = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[] {URLDecoder.decode(n, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
        }
        return out;
    }

    static Answer file(Path dir, String name, String type) throws IOException {
        if (!name.matches("[\\w.-]+") || name.startsWith(".")) return notFound();
        Path f = dir.resolve(name);
        if (!Files.isRegularFile(f)) return notFound();
        Answer a = new Answer(200, type, "");
        a.body = Files.readAllBytes(f);
        return a;
    }

    static Answer notFound() {
        return new Answer(404, "text/plain; charset=UTF-8", "not found");
    }

    // ---- helpers ----

    static Map<String, String> attrs(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher a = ATTR.matcher(s);
        while (a.find()) m.put(a.group(1), unesc(a.group(2)));
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static synchronized void log(String... fields) {
        StringJoiner line = new StringJoiner("\t");
        for (String f : fields) line.add(f == null || f.isEmpty() ? "-" : f.replaceAll("[\\t\\r\\n]", " "));
        OUT.println(line);
        if (logFile != null) {
            try {
                logFile.write(line + "\n");
                logFile.flush();
            } catch (IOException e) {
                System.err.println("stub: log: " + e);
            }
        }
    }
}
