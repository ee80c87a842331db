import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Stand-in for the game's server (/jhxq/RC), on 127.0.0.1 only: map packs, the notice and the forum.
// Usage: java stubs/server/GameServer.java [port] [packs folder] [data folder]
// The data folder holds notice.txt and forum.txt (one message a line: best flag|author|message).
// It reads the request line itself and decodes the percent-encoded query values.
public class GameServer {
    static final List<String[]> messages = new ArrayList<>();
    static File packs;
    static String notice;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8172;
        packs = new File(args.length > 1 ? args[1] : "target/server-paks");
        File data = new File(args.length > 2 ? args[2] : "stubs/server");
        for (String line : Files.readAllLines(new File(data, "forum.txt").toPath()))
            if (line.split("\\|").length == 3)
                messages.add(line.split("\\|"));
        notice = new String(Files.readAllBytes(new File(data, "notice.txt").toPath()), StandardCharsets.UTF_8).trim();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("game server on http://127.0.0.1:" + port + "/jhxq/RC?");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> answer(client)).start();
        }
    }

    static void answer(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
                line.write(b);
            String request = line.toString("UTF-8").trim();
            int end = request.lastIndexOf(" HTTP/");
            String target = request.substring(request.indexOf(' ') + 1, end < 0 ? request.length() : end);
            String query = target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1);
            System.out.println("GET ?" + query);
            int status = 200;
            byte[] body;
            if (!target.startsWith("/jhxq/RC")) {
                status = 404;
                body = new byte[0];
            } else if (query.startsWith("/")) {
                File pack = new File(packs, new File(query).getName());
                status = pack.isFile() ? 200 : 404;
                body = pack.isFile() ? Files.readAllBytes(pack.toPath()) : new byte[0];
            } else if ("getNotify".equals(param(query, "c"))) {
                body = notice.getBytes(StandardCharsets.UTF_8);
            } else if ("sendMSG".equals(param(query, "c"))) {
                synchronized (messages) {
                    messages.add(new String[] { "0", param(query, "uname"), param(query, "msg") });
                }
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else if ("getMSG".equals(param(query, "c"))) {
                body = page("1".equals(param(query, "type")), Integer.parseInt(param(query, "rc")),
                        Integer.parseInt(param(query, "page"))).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 400;
                body = new byte[0];
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // newest first; author line, then message line, all joined with |
    static String page(boolean bestOnly, int perPage, int page) {
        List<String> lines = new ArrayList<>();
        synchronized (messages) {
            int skip = (page - 1) * perPage;
            for (int i = messages.size() - 1; i >= 0 && lines.size() < perPage * 2; i--) {
                String[] message = messages.get(i);
                if (bestOnly && !"1".equals(message[0]))
                    continue;
                if (skip-- > 0)
                    continue;
                lines.add(message[1] + "：");
                lines.add(message[2]);
            }
        }
        return lines.isEmpty() ? "没有更多留言了" : String.join("|", lines);
    }

    static String param(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }
}
