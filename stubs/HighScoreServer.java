// Stand-in for the game's high-score server, which cannot be had: a plain-Java HTTP server (not part of the MIDlet
// jar) that keeps in memory the names and scores CodeEntryScreen sends and answers the table.
// Start it (after mvn package) with: java -cp target/classes HighScoreServer
// It takes its address, the request's coding and the reply's words from the game's own resources /hs.png and
// /ht.png (CodeEntryScreen.strings and stringTable), so it follows whatever they are set to.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HighScoreServer implements HttpHandler {

    private final String[] strings;
    private final String[][] stringTable;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();
    private HttpServer server;

    public HighScoreServer() throws Exception {
        strings = lines("/hs.png");
        String[] t = lines("/ht.png");
        stringTable = new String[t.length][];
        for (int i = 0; i < t.length; i++) {
            stringTable[i] = t[i].split("=", -1);
        }
    }

    private static String[] lines(String resource) throws Exception {
        InputStream in = HighScoreServer.class.getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return new String(out.toByteArray(), "windows-1251").split("\r\n|\r|\n");
    }

    // listens at the host and port of the game's URL (strings[0])
    public void start() throws Exception {
        URI uri = URI.create(strings[0]);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // the request is strings[0] + hex of (text XOR key), key from strings[8].charAt(0), growing by charAt(1) a byte
    // (CodeEntryScreen.encodeHexText); the text is strings[1|2] + "10" + fields split at strings[6]: name after
    // strings[3], score after strings[4]
    public void handle(HttpExchange exchange) {
        String reply;
        try {
            String uri = exchange.getRequestURI().toString();
            String hex = uri.substring(uri.indexOf('=', uri.indexOf('?')) + 1);
            byte[] text = new byte[hex.length() / 2];
            int key = strings[8].charAt(0) - '0';
            for (int i = 0; i < text.length; i++) {
                text[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key);
                key = (byte) (key + strings[8].charAt(1) - '0');
            }
            String name = null;
            int score = -1;
            for (String field : new String(text, "windows-1251").split(java.util.regex.Pattern.quote(strings[6]))) {
                if (field.startsWith(strings[3])) {
                    name = field.substring(strings[3].length());
                } else if (field.startsWith(strings[4])) {
                    score = Integer.parseInt(field.substring(strings[4].length()));
                }
            }
            reply = name == null || score < 0 ? error(1) : name.length() == 0 ? error(0) : stringTable(name, score);
        } catch (Exception e) {
            reply = error(1);
        }
        try {
            byte[] body = reply.getBytes("windows-1251");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    // error form parseReply reads: stringTable[1][1], a space, a code of stringTable[2]
    private String error(int code) {
        return stringTable[1][1] + " " + stringTable[2][code];
    }

    // table form: stringTable[1][0], then one line a name, best score first, "/" between lines, score after "*"
    private synchronized String stringTable(String name, int score) {
        int i = names.indexOf(name);
        if (i >= 0) {
            names.remove(i);
            scores.remove(i);
        }
        for (i = 0; i < scores.size() && scores.get(i) >= score; i++) {
        }
        names.add(i, name);
        scores.add(i, score);
        StringBuilder reply = new StringBuilder(stringTable[1][0]);
        for (i = 0; i < names.size(); i++) {
            reply.append('/').append(i + 1).append(". ").append(names.get(i)).append(" *").append(scores.get(i));
        }
        return reply.toString();
    }

    public static void main(String[] args) throws Exception {
        HighScoreServer server = new HighScoreServer();
        server.start();
        System.out.println("high-score stand-in at " + server.strings[0]);
    }
}
