/*
 * Stand-in for the expansion pack server, which cannot be had. A small HTTP server on this
 * machine that answers the game's two requests from the pack files in one folder:
 *   a POST without "dataid" lists the files found there (status 0, then name and description of each);
 *   a POST with "dataid=NAME" sends the file NAME (status 1, then its bytes), or status 0 when there is none.
 * Every answer starts with 4 bytes the game skips. Start it from the project folder with
 *   java stubs/packserver/PackServer.java [port] [folder]
 * (defaults 8642 and stubs/packserver/packs, the folder the data generator writes expansion1 into).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PackServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File folder = new File(args.length > 1 ? args[1] : "stubs/packserver/packs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("pack server on port " + port + ", packs from " + folder);
    }

    static void answer(HttpExchange exchange, File folder) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = exchange.getRequestBody().read(chunk)) != -1;) {
            request.write(chunk, 0, n);
        }
        String form = new String(request.toByteArray(), "ISO-8859-1");
        String dataId = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("dataid=")) {
                dataId = URLDecoder.decode(pair.substring(7), "ISO-8859-1");
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(0);
        if (dataId == null) {
            File[] files = folder.listFiles(File::isFile);
            if (files == null) {
                files = new File[0];
            }
            Arrays.sort(files);
            out.writeInt(0);
            out.writeInt(files.length);
            for (File f : files) {
                byte[] label = f.getName().getBytes("ISO-8859-1");
                byte[] about = (f.getName() + ", " + f.length() + " bytes").getBytes("ISO-8859-1");
                out.writeInt(label.length);
                out.write(label);
                out.writeInt(about.length);
                out.write(about);
            }
        } else {
            File pack = new File(folder, dataId);
            if (!dataId.contains("/") && !dataId.contains("\\") && pack.isFile()) {
                out.writeInt(1);
                out.write(Files.readAllBytes(pack.toPath()));
            } else {
                out.writeInt(0);
            }
        }
        byte[] reply = body.toByteArray();
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }
}
