package si.quasara.fidelity.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the Fidelity hotel system's POS interface: packets of XML between {@code <#!2&>} and
 * {@code <#!3&>} on one TCP connection, each answered with the request's transaction counter. It
 * holds the stays given at its start, answers a room info request by room number or guest
 * identifier with the guest list (an error when no stay matches), and takes bookings, voids and revenue
 * transfers: a header ({@code book}, {@code void}, {@code revenue}) for a known guest, its articles and
 * payments, and the closing {@code BookOK}, {@code VoidOK} or {@code RevenueOK}, on which it prints what it
 * took. A booking for an identifier it does not hold is answered with an error.
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.fidelity.standin.FidelityStandIn <port>
 * <room>=<guest identifier>=<guest name>...}; the organization unit's PMS service address is
 * 127.0.0.1 and this port.
 */
public class FidelityStandIn {

    private static final String START = "<#!2&>";
    private static final String END = "<#!3&>";

    private final Map<String, String[]> stays = new LinkedHashMap<>();
    private final List<String> open = new ArrayList<>();

    public FidelityStandIn(String[] stays) {
        for (String stay : stays) {
            String[] roomIdentifierName = stay.split("=", 3);
            this.stays.put(roomIdentifierName[1], roomIdentifierName);
        }
    }

    private void serve(Socket socket) throws Exception {
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            String packet;
            while ((packet = readPacket(in)) != null) {
                Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                String answer = answer(text(request, "command"), request);
                String response = "<transaction><command>" + (answer.startsWith("<error>") ? "error" : answer.startsWith("<guest>") ? "guestlist" : "OK")
                        + "</command><transaction_counter>" + text(request, "transaction_counter") + "</transaction_counter><terminal_nr>"
                        + text(request, "terminal_nr") + "</terminal_nr>" + answer + "</transaction>";
                out.write((START + response + END).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private synchronized String answer(String command, Element request) {
        switch (command) {
        case "roominfo":
            StringBuilder guests = new StringBuilder();
            for (String[] stay : stays.values()) {
                if (stay[0].equals(text(request, "room_number")) || stay[1].equals(text(request, "identifier"))) {
                    guests.append("<guest><identifier>").append(stay[1]).append("</identifier><room_number>").append(stay[0])
                            .append("</room_number><name>").append(stay[2]).append("</name><arrival>").append(LocalDate.now())
                            .append("T14:00:00</arrival><departure>").append(LocalDate.now().plusDays(1))
                            .append("T10:00:00</departure><vip>0</vip><limit>0</limit></guest>");
                }
            }
            return guests.length() == 0 ? error(3, "Room is not occupied") : guests.toString();
        case "book":
        case "void":
            String identifier = text(request, "identifier");
            if (!identifier.isEmpty() && !stays.containsKey(identifier)) {
                return error(4, "Guest " + identifier + " has no stay");
            }
            open.clear();
            open.add(command + " " + identifier + " " + text(request, "sum"));
            return "<text>" + command + " taken</text>";
        case "revenue":
            open.clear();
            open.add(command + " " + text(request, "date"));
            return "<text>revenue taken</text>";
        case "article":
        case "payment":
            open.add(command + ": " + request.getElementsByTagName(command).item(0).getTextContent().trim().replaceAll("\\s+", " "));
            return "<text>" + command + " taken</text>";
        case "BookOK":
        case "VoidOK":
        case "RevenueOK":
            System.out.println(command + ": " + String.join("; ", open));
            return "<text>" + command + "</text>";
        default:
            return error(1, "Unknown command " + command);
        }
    }

    private static String error(int code, String description) {
        return "<error><error_code>" + code + "</error_code><description>" + description + "</description></error>";
    }

    private static String text(Element element, String name) {
        Node node = element.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String readPacket(InputStream in) throws IOException {
        StringBuilder packet = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            packet.append((char) c);
            if (packet.length() >= END.length() && packet.lastIndexOf(END) == packet.length() - END.length()) {
                String content = new String(packet.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                return content.substring(content.indexOf(START) + START.length(), content.length() - END.length());
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        FidelityStandIn standIn = new FidelityStandIn(java.util.Arrays.copyOfRange(args, 1, args.length));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
            System.out.println("Fidelity stand-in at 127.0.0.1:" + args[0]);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try {
                        standIn.serve(socket);
                    } catch (Exception e) {
                        System.out.println("Connection ended: " + e);
                    }
                }).start();
            }
        }
    }
}
