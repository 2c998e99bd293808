/*
 * Runs NetBiosQuery against UDP port 137 on loopback addresses. Once a PcService answers, and the
 * parsed node must carry the queried ip together with the service's name, group and MAC. Once a
 * bare socket answers with a reply that announces three names but ends early, and the query must
 * fail with an IOException whose message is checked exactly.
 */
package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;
import java.io.PrintStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import pcservice.PcService;

public class NetBiosQueryTest {

    @Test
    public void queryReadsTheNameTheGroupAndTheMac() throws Exception {
        // Output goes to a null stream, since only the query's parsed result is checked.
        try (PcService pc = new PcService("127.0.0.7", new PrintStream(OutputStream.nullOutputStream()))) {
            pc.name = "OFFICE-PC";
            pc.group = "HOME";
            pc.mac = "0A:1B:2C:3D:4E:5F";
            pc.start();
            LanNodeInfo node = new NetBiosQuery("127.0.0.7").query();
            assertEquals("127.0.0.7", node.ip);
            assertEquals("OFFICE-PC", node.name);
            assertEquals("HOME", node.group);
            assertEquals("0A:1B:2C:3D:4E:5F", node.mac);
        }
    }

    @Test
    public void aReplyCutShortOfTheMacIsRefused() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.8"), 137))) {
            // An array so that the responder lambda can hand back the port the query came from.
            int[] queryPort = new int[1];
            new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[64], 64);
                    responder.receive(query);
                    queryPort[0] = query.getPort();
                    // The count byte at offset 56 comes after 12 header bytes, the 34-byte name, 8
                    // bytes of type, class and TTL and the 2-byte length; three 18-byte names
                    // would end at 111, far past these 80 bytes and before any MAC bytes.
                    byte[] reply = new byte[80];
                    reply[56] = 3;   // three names announced, 54 bytes, but fewer sent
                    responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }).start();
            // The query runs on this thread while the responder thread answers it once.
            IOException refused = assertThrows(IOException.class, () -> new NetBiosQuery("127.0.0.8").query());
            assertEquals("Incomplete NetBIOS node status response", refused.getMessage());
            new DatagramSocket(queryPort[0]).close();   // the query's socket is closed, so its port is free
        }
    }
}
