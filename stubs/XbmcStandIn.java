// A STAND-IN for one XBMC box's JSON-RPC TCP service, not XBMC itself: it answers JSONRPC.Ping
// and GUI.ShowNotification, refuses any other method and any line that is not a JSON object, and
// sends each line typed on its standard input to every connected client as an announcement.
// It writes no log file. Start: java stubs/XbmcStandIn.java [port]   (default 9090, loopback only)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XbmcStandIn {
  static final List<Socket> clients = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("XBMC stand-in listening on " + server.getLocalSocketAddress());
    Thread acceptor = new Thread(() -> {
      while (true) {
        try {
          Socket client = server.accept();
          clients.add(client);
          System.out.println("client connected: " + client.getRemoteSocketAddress());
          new Thread(() -> serve(client)).start();
        }
        catch (IOException x) {
          return;
        }// try/catch
      }// while
    });
    acceptor.start();

    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
      for (Socket client : clients) {
        send(client, line);
      }// for
    }// for
  }

  /** Reads one client's requests, one per line, and answers each with its id. */
  static void serve(Socket client) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
      for (String request = in.readLine(); request != null; request = in.readLine()) {
        String method = field(request, "method");
        Matcher idMatch = Pattern.compile("\"id\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+)").matcher(request);
        String id = idMatch.find() ? idMatch.group(1) : "null";
        String answer;
        // Only the outer braces are checked, so a line such as {x} is answered as a request; a
        // JSON-RPC 2.0 server answers invalid JSON with -32700 Parse error.
        if (!request.startsWith("{") || !request.endsWith("}")) {
          answer = "\"error\":{\"code\":-32700,\"message\":\"Parse error\"}";
          id = "null";
        }
        else if ("JSONRPC.Ping".equals(method)) {
          answer = "\"result\":\"pong\"";
        }
        else if ("GUI.ShowNotification".equals(method)) {
          System.out.println("notification: " + field(request, "title") + ": " + field(request, "message"));
          answer = "\"result\":\"OK\"";
        }
        else {
          answer = "\"error\":{\"code\":-32601,\"message\":\"Method not found\"}";
        }// else
        send(client, "{\"id\":" + id + ",\"jsonrpc\":\"2.0\"," + answer + "}");
        System.out.println("answered " + method + " (id " + id + ")");
      }// for
    }
    catch (IOException x) {
      // the client went away
    }// try/catch
    clients.remove(client);
    System.out.println("client left: " + client.getRemoteSocketAddress());
  }

  /** The text of a string field of the request, as it is written there, or null. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  static void send(Socket client, String text) {
    try {
      OutputStream out = client.getOutputStream();
      synchronized (client) {
        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      }// synchronized
    }
    catch (IOException x) {
      clients.remove(client);
    }// try/catch
  }
}// class XbmcStandIn
