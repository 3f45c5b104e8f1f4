package si.quasara.vecer.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.Endpoint;

/**
 * Stands in for the Vecer loyalty (zvestoba) SOAP service: it knows the member cards given at its
 * start, answers a card check with code 1 for a member's card and 8 for any other, and takes the
 * purchases of a shop (its Vecer id) as the loyalty XML, keeping each record of a member's card and
 * answering code 1 with the number of records it has taken, or 8 when a record's card is no
 * member's. Its WSDL is at its address with ?WSDL.
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.vecer.standin.ZvestobaStandIn <port> <card>...}
 * and the program with {@code -Dvecer.zvestoba.url=http://127.0.0.1:<port>/Zvestoba.asmx}.
 */
@WebService(serviceName = "Zvestoba", portName = "ZvestobaSoap", name = "ZvestobaSoap", targetNamespace = ZvestobaStandIn.NAMESPACE)
public class ZvestobaStandIn {

    static final String NAMESPACE = "http://tempuri.org/";
    private static final Pattern CARD_ELEMENT = Pattern.compile("<(?:\\w+:)?[Kk]artica>\\s*([^<]*?)\\s*<");

    private final Set<String> members;
    private final List<String> records = new ArrayList<>();

    public ZvestobaStandIn(Set<String> members) {
        this.members = members;
    }

    /** The service's answer: a code and its description. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OdgovorModel {
        @XmlElement(name = "Sifra")
        public int sifra;
        @XmlElement(name = "Opis")
        public String opis;

        public OdgovorModel() {
        }

        OdgovorModel(int sifra, String opis) {
            this.sifra = sifra;
            this.opis = opis;
        }
    }

    @WebMethod(operationName = "PreveriStKartice", action = NAMESPACE + "PreveriStKartice")
    @WebResult(name = "PreveriStKarticeResult", targetNamespace = NAMESPACE)
    public OdgovorModel preveriStKartice(@WebParam(name = "stKartice", targetNamespace = NAMESPACE) String stKartice) {
        boolean member = members.contains(stKartice);
        System.out.println("Card " + stKartice + (member ? " is a member's" : " is unknown"));
        return member ? new OdgovorModel(1, "OK") : new OdgovorModel(8, "Kartica ne obstaja");
    }

    @WebMethod(operationName = "KupciTockeVecerXML", action = NAMESPACE + "KupciTockeVecerXML")
    @WebResult(name = "KupciTockeVecerXMLResult", targetNamespace = NAMESPACE)
    public synchronized OdgovorModel kupciTockeVecerXML(@WebParam(name = "id", targetNamespace = NAMESPACE) String id,
            @WebParam(name = "xml", targetNamespace = NAMESPACE) String xml) {
        System.out.println("Purchases of shop " + id + ":\n" + xml);
        if (id == null || id.isEmpty()) {
            return new OdgovorModel(2, "Manjka id");
        }
        Matcher card = CARD_ELEMENT.matcher(xml == null ? "" : xml);
        List<String> taken = new ArrayList<>();
        while (card.find()) {
            if (!members.contains(card.group(1))) {
                return new OdgovorModel(8, "Kartica ne obstaja: " + card.group(1));
            }
            taken.add(id + " " + card.group(1));
        }
        if (taken.isEmpty()) {
            return new OdgovorModel(3, "Ni zapisov");
        }
        records.addAll(taken);
        return new OdgovorModel(1, "Prejeto zapisov: " + records.size());
    }

    public static void main(String[] args) {
        String address = "http://127.0.0.1:" + args[0] + "/Zvestoba.asmx";
        Endpoint.publish(address, new ZvestobaStandIn(new HashSet<>(Arrays.asList(args).subList(1, args.length))));
        System.out.println("Vecer zvestoba stand-in at " + address + "; start the program with -Dvecer.zvestoba.url=" + address);
    }
}
