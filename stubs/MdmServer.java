// Stand-in for the MDM server, which is not rebuilt here: on 127.0.0.1 it serves MDMManager's /api,
// prints registration and feedback, and hands each poll the command lines typed since the last.
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MdmServer {
    public static void main(String[] args) throws Exception {
        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String answer = "";
            if (route.startsWith("GET /api/poll/")) {
                List<String> batch = new ArrayList<>();
                commands.drainTo(batch);
                answer = "{\"commands\":[" + String.join(",", batch) + "]}";
            } else {
                System.out.println(route + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("MDM server on http://127.0.0.1:" + args[0] + "/api; type one command per line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) commands.add(line.trim());
        }
    }
}
