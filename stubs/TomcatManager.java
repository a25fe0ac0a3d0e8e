// Stand-in for Tomcat's manager application, which the loader drives over HTTP;
// it is not Tomcat and runs no web application. It keeps, in memory, the
// applications installed through it and answers the manager paths the loader
// calls: install, remove, list, start, stop and reload. It listens on
// 127.0.0.1:8080 and takes the manager user, password and realm from the
// loader's settings (tomcatAdmin, tomcatPassword, tomcatRealm).
// Run: java stubs/TomcatManager.java target/classes/conf/server.properties

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class TomcatManager implements HttpHandler {

    String authorization;
    String realm;
    Map apps = new TreeMap(); // "/APP" -> { state, dir }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        config.load(new FileInputStream(args[0]));
        TomcatManager manager = new TomcatManager();
        String user = config.getProperty("tomcatAdmin") + ":" + config.getProperty("tomcatPassword");
        manager.authorization = "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1"));
        manager.realm = config.getProperty("tomcatRealm");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/manager/", manager);
        server.start();
        System.out.println("Tomcat manager stand-in listening on 127.0.0.1:8080");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            answer(exchange, 401, "Unauthorized");
            return;
        }
        String action = exchange.getRequestURI().getPath().substring("/manager/".length());
        Map query = new HashMap();
        String raw = exchange.getRequestURI().getRawQuery();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                query.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        String path = (String) query.get("path");
        String[] app = path == null ? null : (String[]) apps.get(path);
        if (action.equals("list")) {
            String list = "OK - Listed applications\n";
            for (Iterator i = apps.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                String[] entry = (String[]) apps.get(name);
                // Entries are written as path:state:dir with no session count, unlike Tomcat's
                // manager, whose list lines are path:state:sessions:docbase.
                list = list + name + ":" + entry[0] + ":" + entry[1] + "\n";
            }
            answer(exchange, 200, list);
        } else if (action.equals("install")) {
            String war = (String) query.get("war");
            if (path == null || !path.startsWith("/") || app != null || war == null || !war.startsWith("file:")
                    || !new File(war.substring(5)).isDirectory()) {
                // This stub installs only from an existing directory given as a file: URL. It
                // reports its failures with HTTP 400 or 404, while Tomcat's text manager sends
                // FAIL messages in the body with status 200.
                answer(exchange, 400, "FAIL - Cannot install " + path);
            } else {
                apps.put(path, new String[] { "running", war.substring(5) });
                answer(exchange, 200, "OK - Installed application at context path " + path);
            }
        } else if (app == null) {
            answer(exchange, 404, "FAIL - No context exists for path " + path);
        } else if (action.equals("remove")) {
            apps.remove(path);
            answer(exchange, 200, "OK - Removed application at context path " + path);
        } else if (action.equals("start") || action.equals("reload")) {
            app[0] = "running";
            answer(exchange, 200, "OK - " + action + " application at context path " + path);
        } else if (action.equals("stop")) {
            app[0] = "stopped";
            answer(exchange, 200, "OK - Stopped application at context path " + path);
        } else {
            answer(exchange, 404, "Unknown command " + action);
        }
    }

    void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
