/*
 * Stand-in for the PC-side program of the remote control; it is not that program. The real one
 * runs on Windows, answers HTTP on port 8080 and NetBIOS on UDP port 137, and commands its PC.
 * This one only prints each command that it receives, so that the app can be run and tested on
 * one machine: it answers the NetBIOS node status query with its name, group and MAC, accepts and
 * closes TCP connections on port 139 as Windows keeps that port open, and answers
 * /api/pcmanager/ requests on port 8080.
 *
 * Run: java stubs/pcservice/PcService.java [--address 127.0.0.1] [--name PC] [--group WORKGROUP]
 *      [--mac 00:11:22:33:44:55] [--schema 1] [--no-http]
 * The ports below 1024 need root.
 */
package pcservice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public final class PcService implements Closeable {
    static final List<String> COMMANDS = Arrays.asList("PowerOff", "SetTimer", "Mute", "VolumeUp",
            "VolumeDown", "BrightnessUp", "BrightnessDown", "PlayPause", "NextTrack", "PreviousTrack");
    static final String PREFIX = "/api/pcmanager/";

    public String name = "PC";
    public String group = "WORKGROUP";
    public String mac = "00:11:22:33:44:55";
    public int schemaVersion = 1;
    public boolean http = true;

    private final String address;
    private final PrintStream out;
    private ServerSocket sessionSocket, httpSocket;
    private DatagramSocket nameSocket;
    private volatile boolean running;

    public PcService(String address, PrintStream out) {
        this.address = address;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList("--address", "--name", "--group", "--mac", "--schema");
        String[] values = {"127.0.0.1", null, null, null, null};
        boolean http = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-http")) http = false;
            else if (options.contains(args[i]) && i + 1 < args.length) values[options.indexOf(args[i])] = args[++i];
            else throw new IllegalArgumentException("Unknown option: " + args[i]);
        }
        PcService service = new PcService(values[0], System.out);
        if (values[1] != null) service.name = values[1];
        if (values[2] != null) service.group = values[2];
        if (values[3] != null) service.mac = values[3];
        if (values[4] != null) service.schemaVersion = Integer.parseInt(values[4]);
        service.http = http;
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));
        System.out.println("PC service stand-in " + service.name + " on " + values[0]);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        running = true;
        sessionSocket = listen(bind, 139);
        nameSocket = new DatagramSocket(new InetSocketAddress(bind, 137));
        if (http) httpSocket = listen(bind, 8080);
        thread(() -> acceptLoop(sessionSocket, false));
        thread(this::nameLoop);
        if (http) thread(() -> acceptLoop(httpSocket, true));
    }

    @Override
    public void close() {
        running = false;
        for (Closeable c : new Closeable[]{sessionSocket, httpSocket, nameSocket}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static ServerSocket listen(InetAddress bind, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(bind, port));
        return socket;
    }

    private static void thread(Runnable body) {
        Thread t = new Thread(body, "PcService");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop(ServerSocket server, boolean serveHttp) {
        while (running) {
            try {
                Socket client = server.accept();
                if (serveHttp) thread(() -> serve(client));
                else client.close();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** Answers each node status query (question type 0x21) as RFC 1002, 4.2.18 lays it out. */
    private void nameLoop() {
        byte[] buffer = new byte[576];
        while (running) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                nameSocket.receive(query);
                // Only node status queries get a reply here; a Windows host on port 137 also
                // answers name queries (question type 0x20) for its own name, which this stub
                // drops without any reply.
                if (query.getLength() < 50 || buffer[46] != 0x00 || buffer[47] != 0x21) continue;
                byte[] reply = nodeStatus(Arrays.copyOf(buffer, 50));
                nameSocket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private byte[] nodeStatus(byte[] query) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(query[0]);                                  // transaction id, echoed
        r.write(query[1]);
        r.write(0x84);                                      // response, authoritative answer
        r.write(0x00);
        r.writeBytes(new byte[]{0, 0, 0, 1, 0, 0, 0, 0});   // no questions, one answer
        r.write(query, 12, 34);                             // the queried name
        r.writeBytes(new byte[]{0, 0x21, 0, 1, 0, 0, 0, 0}); // NBSTAT, IN, TTL 0
        int length = 1 + 3 * 18 + 46;
        r.write(length >> 8);
        r.write(length);
        r.write(3);
        entry(r, name, 0x00, 0x04);                          // unique, active
        entry(r, name, 0x20, 0x04);
        entry(r, group, 0x00, 0x84);                         // group, active
        byte[] statistics = new byte[46];
        String[] octets = mac.split("[:-]");
        for (int i = 0; i < 6; i++) statistics[i] = (byte) Integer.parseInt(octets[i], 16);
        r.writeBytes(statistics);
        return r.toByteArray();
    }

    private static void entry(ByteArrayOutputStream r, String name, int suffix, int flags) {
        byte[] padded = Arrays.copyOf(name.toUpperCase().getBytes(StandardCharsets.US_ASCII), 15);
        for (int i = name.length(); i < 15; i++) padded[i] = ' ';
        r.writeBytes(padded);
        r.write(suffix);
        r.write(flags);
        r.write(0);
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            int contentLength = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(h.substring(15).trim());
            for (int i = 0; i < contentLength; i++) in.read();
            String body = answer(line);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            os.write(bytes);
            os.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * The target is all between the method and the last " HTTP/": the JVM sends spaces in the
     * keys raw, Android sends them as %20.
     */
    private String answer(String requestLine) {
        int methodEnd = requestLine.indexOf(' ');
        int targetEnd = requestLine.lastIndexOf(" HTTP/");
        if (methodEnd < 0 || targetEnd <= methodEnd) return "false";
        String method = requestLine.substring(0, methodEnd);
        String target = decode(requestLine.substring(methodEnd + 1, targetEnd));
        if (!target.startsWith(PREFIX)) return "false";
        String command = target.substring(PREFIX.length());
        if (method.equals("GET") && command.equals("SchemaVersion")) return String.valueOf(schemaVersion);
        if (!method.equals("POST")) return "false";
        if (COMMANDS.contains(command)) {
            out.println(command);
            return "true";
        }
        if (command.startsWith("SendInput/")) {
            out.println("SendInput " + command.substring("SendInput/".length()));
            return "true";
        }
        return "false";
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
