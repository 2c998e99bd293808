package com.rallerel.butsaty.pcremotecontrol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A class that encapsulates the networking logic for assembling
 * and decoding NetBIOS queries.
 */
public class NetBiosQuery {

    /**
     * Shared receive buffer; receivePacket reuses it, so only the first getLength() bytes of each
     * packet are valid.
     */
    private byte[] buffer = new byte[1024];
    private DatagramSocket socket = null;
    private String address;

    public NetBiosQuery(String address) throws SocketException {

        this.address = address;
        this.socket = new DatagramSocket();
        // receive() gives up after 1000 ms with a SocketTimeoutException, which query passes on as
        // an IOException.
        socket.setSoTimeout(1000);
    }

    /**
     * Cuts a space-padded fixed-width name at its first double space, so single inner spaces stay:
     * "MY PC   " gives "MY PC". Names of length 0 or 1 come back untouched.
     */
    private String cleanName(String name) {

        String result = name;
        int idx = name.indexOf("  ");
        if (name.length() > 1) {
            result = name.trim();
        }

        // idx is taken from the untrimmed name, so the cut is measured on the raw padding.
        if (idx > 1) {
            result = name.substring(0, idx).trim();
        }

        return result;
    }

    /**
     * This method sends the given query packet to the NetBIOS name
     * service port of the target address.
     *
     * @return the sent packet
     * @throws IOException if the query could not be sent to the end point
     */
    private final DatagramPacket sendPacket(byte[] buffer)
            throws IOException {

        // The address is resolved again on every send; 137 is the NetBIOS name service port.
        DatagramPacket packet =
                new DatagramPacket(buffer, buffer.length, InetAddress.getByName(address), 137);

        socket.send(packet);

        return packet;
    }

    /**
     * This method parses the node status response into the node name,
     * the group name and the MAC address.
     *
     * @return the parsed node information
     */
    private final LanNodeInfo parseResponse(byte[] response) {

        // Byte 56 holds the number of 18-byte name entries, which start at byte 57.
        int nameCount = response[56];
        int startAddress = 56;
        // The MAC address follows the 18-byte name entries
        int addressIndex = nameCount * 18 + startAddress;

        String bytes;
        // Six hex pairs plus five colons make the 17 characters reserved here.
        StringBuffer buffer = new StringBuffer(17);

        int prefix = 1;
        int suffix = 7;
        for (int pos = addressIndex + prefix; pos < (addressIndex + suffix); pos++) {
            int val = 0xff & response[pos];
            bytes = Integer.toHexString(val);
            if (bytes.length() < 2)
                buffer.append(0);
            buffer.append(bytes.toUpperCase());
            if (pos < addressIndex + suffix - 1)
                buffer.append(':');
        }
        String rawNodeName = new String(response, 57, 18);
        // The group name is taken from the third name entry, 57 + 36 = 93; with fewer entries there
        // is none.
        String rawGroup = nameCount > 2 ? new String(response, 57 + 18 + 18, 18) : "";

        return new LanNodeInfo(address, cleanName(rawNodeName), cleanName(rawGroup), buffer.toString());
    }

    /**
     * This method receives the response packet from the target
     * end.
     *
     * @return the response packet
     * @throws IOException if no response was received from the end point.
     */
    private final DatagramPacket receivePacket() throws IOException {

        DatagramPacket packet =
                new DatagramPacket(buffer, buffer.length);

        socket.receive(packet);

        return packet;
    }

    private byte[] buildNameQuery() {

        // 50 bytes: a 12-byte header, a length byte, a 32-byte encoded name (bytes 13 to 44), a
        // terminator and 4 bytes of type and class.
        byte[] buffer = new byte[50];

        buffer[0] = 0x00;        // Transaction ID
        buffer[1] = 0x00;        // ..
        buffer[2] = 0x00;        // Flags
        buffer[3] = 0x10;        // ..
        buffer[4] = 0x00;        // Question Count
        buffer[5] = 0x01;        // ..
        buffer[6] = 0x00;        // Answer Record Count
        buffer[7] = 0x00;        // ..
        buffer[8] = 0x00;        // Name Service Resource Count
        buffer[9] = 0x00;        // ..
        buffer[10] = 0x00;       // Additional Resource Count
        buffer[11] = 0x00;       // ..
        buffer[12] = 0x20;       // Name Length
        buffer[13] = 0x43;       // Name
        buffer[14] = 0x4B;       // ..
        /**
         * Fill the NetBIOS name
         */
        for (int i = 15; i < 45; i++)
            buffer[i] = 0x41;
        buffer[45] = 0x00;       // Name Terminator
        buffer[46] = 0x00;       // Question Type
        buffer[47] = 0x21;       // ..
        buffer[48] = 0x00;       // Question Class
        buffer[49] = 0x01;       // ..

        return buffer;
    }

    private boolean hasAddressEntry(byte[] response, int length) {

        if (length < 57 || length > response.length) {
            return false;
        }

        // The byte is signed, so counts of 128 or more read as negative and are rejected here.
        int nameCount = response[56];
        if (nameCount < 0) {
            return false;
        }

        // Ensures the last MAC byte, addressIndex + 6, lies inside the received length: 3 entries
        // need 54 + 56 + 7 = 117 bytes.
        return nameCount * 18 + 56 + 7 <= length;
    }

    private final void closeSocket() {

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final LanNodeInfo query() throws IOException {

        try {
            sendPacket(buildNameQuery());

            DatagramPacket packet = receivePacket();

            if (!hasAddressEntry(packet.getData(), packet.getLength())) {
                throw new IOException("Incomplete NetBIOS node status response");
            }

            return parseResponse(packet.getData());
        } finally {
            // The socket is closed whether the query succeeds or fails, so one instance serves one
            // query.
            closeSocket();
        }
    }
}
