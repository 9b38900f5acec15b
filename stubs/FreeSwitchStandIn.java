// FreeSwitchStandIn: a plain stand-in for FreeSWITCH's HTTP API (mod_xml_rpc: GET /webapi/<cmd>?<args>
// and POST /RPC2 "freeswitch.api"), for trying and testing voiceAPIService without a media server.
// It is NOT FreeSWITCH: it makes no calls and plays no media; it only keeps channels, their variables,
// their current application and conferences, built from the commands it is sent.
// Start (plain JDK 17, no dependencies; one address = one media server with its own channels):
//   java stubs/FreeSwitchStandIn.java --port 8088 127.0.0.11 127.0.0.12
// GET /log on an address lists the commands that address received ("<cmd> <args>", one a line, CR/LF
// inside a command shown as \r \n); DELETE /log clears it. It never calls the service back.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Serves each given address on its own HttpServer with a separate MediaServer, so the channels and
 * conferences of one address are never seen from another. Every webapi, api, txtapi or XML-RPC
 * request becomes one command line. That line is logged and run under the MediaServer's lock. Its
 * commands only change the in-memory channel and conference maps and build FreeSWITCH-style reply
 * text.
 */
public class FreeSwitchStandIn {
    static final String APP = "current_application", NO_CHANNEL = "-ERR No such channel!\n";
    static final String BLANKS = "[ \t]+"; // arguments are split on blanks only: SSML in a transfer may hold newlines
    static final Set<String> UUID_COMMANDS = Set.of("uuid_getvar", "uuid_setvar", "uuid_setvar_multi", "uuid_dump",
            "uuid_kill", "uuid_transfer", "uuid_bridge", "uuid_break", "uuid_park_sync", "uuid_answer",
            "uuid_simplify", "uuid_broadcast", "uuid_record", "uuid_fileman", "uuid_jitterbuffer",
            "uuid_recv_dtmf", "uuid_stop_detect_silence");

    public static void main(String[] args) throws IOException {
        int port = 8088;
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else addresses.add(args[i]);
        }
        if (addresses.isEmpty()) addresses.add("127.0.0.1");
        List<HttpServer> servers = new ArrayList<>();
        for (String address : addresses) {
            MediaServer ms = new MediaServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
            server.createContext("/", ms::handle); // default executor: one thread per address, in order
            server.start();
            servers.add(server);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servers.forEach(s -> s.stop(0))));
        System.out.println("FreeSwitchStandIn (not FreeSWITCH) listening on " + String.join(", ", addresses) + " port " + port);
    }

    static class Channel {
        final String uuid, name;
        final Map<String, String> vars = new LinkedHashMap<>();
        Channel peer;        // uuid_bridge partner
        String conference;   // conference name while a member
        int memberId;
        Channel(String uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    static class Conference {
        int nextId = 1;
        final Map<Integer, Channel> members = new LinkedHashMap<>();
    }

    /** One media server: its channels, conferences and command log. */
    static class MediaServer {
        final Map<String, Channel> channels = new LinkedHashMap<>();
        final Map<String, Conference> conferences = new LinkedHashMap<>();
        final List<String> log = new ArrayList<>();

        void handle(HttpExchange ex) throws IOException {
            try (ex) {
                String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = "text/plain; charset=utf-8", out;
                if (path.equals("/log") && method.equals("DELETE")) {
                    synchronized (this) { log.clear(); }
                    out = "+OK\n";
                } else if (path.equals("/log")) {
                    synchronized (this) { out = log.isEmpty() ? "" : String.join("\n", log) + "\n"; }
                } else if (path.equals("/RPC2") && method.equals("POST")) {
                    type = "text/xml; charset=utf-8";
                    out = xmlRpc(body);
                } else if (path.matches("/(webapi|api|txtapi)/[^/]+")) {
                    String query = ex.getRequestURI().getRawQuery();
                    out = execute(decode(path.substring(path.lastIndexOf('/') + 1)) + " " + decode(query == null ? "" : query));
                } else {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                ex.getResponseBody().write(bytes);
            }
        }

        /** Percent-decoding only: '+' stays '+' (it carries phone numbers), as the service sends it. */
        static String decode(String s) {
            try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { return s; }
        }

        String xmlRpc(byte[] body) {
            String answer;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                String methodName = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
                NodeList params = doc.getElementsByTagName("param");
                String cmd = params.item(0).getTextContent().trim();
                String args = params.getLength() > 1 ? params.item(1).getTextContent() : "";
                answer = methodName.equals("freeswitch.api") ? execute(cmd + " " + args) : "-ERR unknown method " + methodName + "\n";
            } catch (Exception e) {
                answer = "-ERR bad XML-RPC request: " + e.getMessage() + "\n";
            }
            String text = answer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return "<?xml version=\"1.0\"?><methodResponse><params><param><value><string>" + text
                    + "</string></value></param></params></methodResponse>";
        }

        synchronized String execute(String line) {
            log.add(line.replace("\r", "\\r").replace("\n", "\\n"));
            try { return run(line); }
            catch (RuntimeException e) { return "-ERR " + e + "\n"; }
        }

        String run(String line) {
            String[] w = line.trim().split(BLANKS, 2);
            String cmd = w[0], rest = w.length > 1 ? w[1] : "";
            if (cmd.equals("expand")) return run(rest);          // ${...} is kept as it is
            if (cmd.equals("originate")) return originate(rest);
            if (cmd.equals("conference")) return conference(rest.split(BLANKS));
            String[] a = rest.split(BLANKS);
            if (cmd.equals("uuid_exists")) return channels.containsKey(a[0]) ? "true" : "false";
            if (!UUID_COMMANDS.contains(cmd)) return "-ERR " + cmd + " Command not found!\n";
            Channel ch = channels.get(a[0]);
            if (ch == null) return NO_CHANNEL;
            // uuid_answer, uuid_simplify, uuid_fileman, uuid_jitterbuffer, uuid_recv_dtmf and
            // uuid_stop_detect_silence fall to the default and only answer +OK, leaving the
            // channel as it was. FreeSWITCH would act on the call.
            switch (cmd) {
                case "uuid_getvar":
                    if (a.length < 2) return "-USAGE: <uuid> <var>\n";
                    return ch.vars.getOrDefault(a[1], "_undef_");
                case "uuid_setvar": {
                    String[] p = rest.split(BLANKS, 3);
                    if (p.length < 2) return "-USAGE: <uuid> <var> [value]\n";
                    set(ch, p[1], p.length > 2 ? p[2] : null);
                    return "+OK\n";
                }
                case "uuid_setvar_multi": {
                    String[] p = rest.split(BLANKS, 2);
                    for (String pair : (p.length > 1 ? p[1] : "").split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) set(ch, pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    return "+OK\n";
                }
                case "uuid_dump": return dump(ch);
                case "uuid_kill": hangup(ch); return "+OK\n";
                case "uuid_park_sync": enter(ch, "park"); return "+OK\n";
                // FreeSWITCH's uuid_break stops what the channel is playing. Here nothing plays,
                // and current_application is set to break instead.
                case "uuid_break": ch.vars.put(APP, "break"); return "+OK\n";
                case "uuid_transfer": return transfer(ch, a);
                case "uuid_bridge": {
                    Channel other = a.length > 1 ? channels.get(a[1]) : null;
                    if (other == null) return NO_CHANNEL;
                    if (ch.peer != other) {
                        enter(ch, "bridge");
                        enter(other, "bridge");
                        ch.peer = other;
                        other.peer = ch;
                    }
                    return "+OK\n";
                }
                // These give fixed success replies and change no state, where FreeSWITCH would
                // play to or record the call.
                case "uuid_broadcast": return "+OK Message sent\n";
                case "uuid_record": return "+OK Success\n";
                default: return "+OK\n";
            }
        }

        static void set(Channel ch, String name, String value) {
            if (value == null || value.isEmpty()) ch.vars.remove(name);
            else ch.vars.put(name, value);
        }

        /** originate [{var=value,...}]<dial string> &app(args) | <exten> [<dialplan>]  (answer: +OK <uuid>) */
        String originate(String rest) {
            List<String> t = tokens(rest.trim());
            if (t.size() < 2) return "-USAGE: <call url> <exten>|&<application_name>(<app_args>) [<dialplan>]\n";
            String url = t.get(0);
            Map<String, String> vars = new LinkedHashMap<>();
            if (url.startsWith("{")) {
                int end = closingBrace(url);
                vars = parseVars(url.substring(1, end));
                url = url.substring(end + 1);
            }
            String uuid = vars.getOrDefault("origination_uuid", UUID.randomUUID().toString());
            if (channels.containsKey(uuid)) return "-ERR Duplicate UUID " + uuid + "\n";
            Channel ch = new Channel(uuid, url);
            ch.vars.putAll(vars);
            channels.put(uuid, ch);
            String exten = t.get(1);
            if (exten.startsWith("&")) enter(ch, exten.substring(1).split("\\(")[0]);
            else if (t.size() > 2 && t.get(2).equals("inline")) runInline(ch, exten);
            return "+OK " + uuid + "\n";
        }

        /** Splits on blanks that are not inside {...} (the dial string may hold ${distributor a b}). */
        static List<String> tokens(String s) {
            List<String> out = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            int depth = 0;
            for (char c : s.toCharArray()) {
                if (c == '{') depth++;
                if (c == '}' && depth > 0) depth--;
                if ((c == ' ' || c == '\t') && depth == 0) {
                    if (cur.length() > 0) out.add(cur.toString());
                    cur.setLength(0);
                } else cur.append(c);
            }
            if (cur.length() > 0) out.add(cur.toString());
            return out;
        }

        static int closingBrace(String s) {
            for (int i = 0, depth = 0; i < s.length(); i++) {
                if (s.charAt(i) == '{') depth++;
                if (s.charAt(i) == '}' && --depth == 0) return i;
            }
            return s.length() - 1;
        }

        /** var=value pairs separated by commas outside '...'; the quotes are dropped. */
        static Map<String, String> parseVars(String s) {
            Map<String, String> vars = new LinkedHashMap<>();
            List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (char c : s.toCharArray()) {
                if (c == '\'') quoted = !quoted;
                if (c == ',' && !quoted) { parts.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
            parts.add(cur.toString());
            for (String p : parts) {
                int eq = p.indexOf('=');
                if (eq <= 0) continue;
                String v = p.substring(eq + 1);
                if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1);
                vars.put(p.substring(0, eq), v);
            }
            return vars;
        }

        /** uuid_transfer <uuid> [-bleg|-both] <dest> [<dialplan>]; only the inline dialplan is understood. */
        String transfer(Channel ch, String[] a) {
            int i = a.length > 1 && a[1].startsWith("-") ? 2 : 1;
            if (a.length <= i) return "-USAGE: <uuid> [-bleg|-both] <dest-exten> [<dialplan>] [<context>]\n";
            if (a.length > i + 1 && a[i + 1].equals("inline")) runInline(ch, a[i]);
            else enter(ch, null);
            return "+OK\n";
        }

        /** Inline dialplan "app:arg,app:arg,...": set: sets a variable; the last other app is where the channel stays. */
        void runInline(Channel ch, String dialplan) {
            String app = null, arg = "";
            for (String step : dialplan.split("(?<!\\\\),")) {
                String[] nv = step.split(":", 2);
                String a = nv.length > 1 ? nv[1] : "";
                if (nv[0].equals("set")) {
                    int eq = a.indexOf('=');
                    if (eq > 0) set(ch, a.substring(0, eq), a.substring(eq + 1));
                } else {
                    app = nv[0];
                    arg = a;
                }
            }
            if ("conference".equals(app)) join(ch, arg.split("[@+ \t]")[0]);
            else enter(ch, app);
        }

        /** The channel leaves its bridge and conference and runs app (null: none). */
        void enter(Channel ch, String app) {
            unbridge(ch);
            leaveConference(ch);
            if (app == null) ch.vars.remove(APP);
            else ch.vars.put(APP, app);
        }

        void join(Channel ch, String name) {
            enter(ch, "conference");
            Conference conf = conferences.computeIfAbsent(name, n -> new Conference());
            ch.conference = name;
            ch.memberId = conf.nextId++;
            conf.members.put(ch.memberId, ch);
        }

        void leaveConference(Channel ch) {
            if (ch.conference == null) return;
            Conference conf = conferences.get(ch.conference);
            conf.members.remove(ch.memberId);
            if (conf.members.isEmpty()) conferences.remove(ch.conference);
            ch.conference = null;
        }

        /** The partner left: it parks, or hangs up if it has hangup_after_bridge=true and not park_after_bridge=true. */
        void unbridge(Channel ch) {
            Channel p = ch.peer;
            if (p == null) return;
            ch.peer = null;
            p.peer = null;
            if (!"true".equals(p.vars.get("park_after_bridge")) && "true".equals(p.vars.get("hangup_after_bridge"))) hangup(p);
            else p.vars.put(APP, "park");
        }

        void hangup(Channel ch) {
            channels.remove(ch.uuid);
            leaveConference(ch);
            unbridge(ch);
        }

        /**
         * Only Event-Name, Unique-ID, Channel-Name and the channel's variables are written.
         * FreeSWITCH's uuid_dump also carries channel-state and caller-profile headers.
         */
        static String dump(Channel ch) {
            StringBuilder sb = new StringBuilder("Event-Name: CHANNEL_DATA\nUnique-ID: " + ch.uuid
                    + "\nChannel-Name: " + enc(ch.name) + "\n");
            ch.vars.forEach((k, v) -> sb.append("variable_").append(k).append(": ").append(enc(v)).append('\n'));
            return sb.toString();
        }

        static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20"); }

        /** conference list | conference <name> list|kick <id>|recording ...|<other>; conference <uuid> set_vcc_url <url> */
        String conference(String[] a) {
            if (a.length == 0 || a[0].isEmpty()) return "-USAGE: conference <name> <command> [args]\n";
            if (a[0].equals("list")) {
                StringBuilder sb = new StringBuilder();
                conferences.forEach((name, c) -> sb.append("+OK Conference ").append(name).append(" (")
                        .append(c.members.size()).append(" members)\n").append(members(c)));
                return sb.length() == 0 ? "+OK No active conferences.\n" : sb.toString();
            }
            String sub = a.length > 1 ? a[1] : "list";
            if (sub.equals("set_vcc_url") && channels.containsKey(a[0])) {   // custom: the name is the inbound uuid
                set(channels.get(a[0]), "vcc_url", a.length > 2 ? a[2] : null);
                return "+OK\n";
            }
            Conference conf = conferences.get(a[0]);
            if (conf == null) return "-ERR Conference " + a[0] + " not found\n";
            switch (sub) {
                case "list": return members(conf);
                case "kick": {   // the member leaves the conference; its channel stays, with no application
                    Channel m = a.length > 2 && a[2].matches("\\d+") ? conf.members.get(Integer.parseInt(a[2])) : null;
                    if (m == null) return "-ERR Non-Existant ID " + (a.length > 2 ? a[2] : "") + "\n";
                    enter(m, null);
                    return "+OK kicked " + a[2] + "\n";
                }
                // Other subcommands, recording among them, answer +OK and change nothing.
                // FreeSWITCH would carry them out.
                default: return "+OK\n";
            }
        }

        /** FreeSWITCH's list line: id;channel name;uuid;caller id name;caller id number;flags;vol in;vol out;energy */
        static String members(Conference conf) {
            StringBuilder sb = new StringBuilder();
            // The flags, volumes and energy are the same fixed text for every member, where
            // FreeSWITCH reports each member's own.
            for (Channel m : conf.members.values())
                sb.append(m.memberId).append(';').append(m.name).append(';').append(m.uuid).append(';')
                        .append(m.vars.getOrDefault("origination_caller_id_name", "")).append(';')
                        .append(m.vars.getOrDefault("origination_caller_id_number", "")).append(";hear|speak;0;0;300\n");
            return sb.toString();
        }
    }
}
