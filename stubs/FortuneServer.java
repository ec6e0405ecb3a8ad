// Stand-in for the fortune server that NameMatch asks (www.fortune.example), which can't be had here.
// It answers GET /app/suanming/yuanfen.asp?str1=<name1>&str2=<name2>, the names percent-encoded as GBK,
// with a compatibility score computed from the two names, in GB2312, whether the request line holds the
// absolute URL (as through a proxy) or the path.
// Start: java stubs/FortuneServer.java [port]; the app reaches it with http.proxyHost=127.0.0.1 and
// http.proxyPort=<port>.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class FortuneServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/suanming/yuanfen.asp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), Charset.forName("GBK")));
                }
            }
            byte[] body = reply(query.getOrDefault("str1", ""), query.getOrDefault("str2", ""))
                    .getBytes(Charset.forName("GB2312"));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=gb2312");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The reply for two names: key=[the names]score and verdict. */
    public static String reply(String name1, String name2) {
        int hash = (name1 + "|" + name2).hashCode();
        int score = 50 + Math.floorMod(hash, 51);
        String verdict = score >= 90 ? "天作之合" : score >= 75 ? "情投意合" : score >= 60 ? "尚需磨合" : "缘分较浅";
        return "yuanfen=[" + name1 + "和" + name2 + "]缘分指数:" + score + "分，" + verdict;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("Fortune server stand-in on 127.0.0.1:" + port);
    }
}
