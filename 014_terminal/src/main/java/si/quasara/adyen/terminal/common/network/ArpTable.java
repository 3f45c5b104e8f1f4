package si.quasara.adyen.terminal.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the system's ARP table (the kernel's table on Linux, "arp -a" elsewhere), which maps the
 * IP addresses of recently reached devices on the local network to their MAC addresses.
 */
public class ArpTable {

	private static final Path LINUX_TABLE = Paths.get("/proc/net/arp");
	private static final Pattern ENTRY = Pattern.compile(
			"(\\d{1,3}(?:\\.\\d{1,3}){3}).*?((?:[0-9a-fA-F]{1,2}[:-]){5}[0-9a-fA-F]{1,2})");

	/**
	 * The IP address of the device with this MAC address, or null when the table has none.
	 */
	public InetAddress findIp(String macAddress) throws IOException {
		Matcher entry = ENTRY.matcher(read());
		while (entry.find()) {
			if (normalize(entry.group(2)).equals(normalize(macAddress))) {
				return InetAddress.getByName(entry.group(1));
			}
		}
		return null;
	}

	/**
	 * The MAC address of the device at this IP address, as the table writes it, or null.
	 */
	public String findMac(InetAddress ipAddress) throws IOException {
		Matcher entry = ENTRY.matcher(read());
		while (entry.find()) {
			if (entry.group(1).equals(ipAddress.getHostAddress()) && !normalize(entry.group(2)).equals("000000000000")) {
				return entry.group(2);
			}
		}
		return null;
	}

	/**
	 * Lower case, with no separators and every byte two digits, so that "0:1b:2c:..." and
	 * "00-1B-2C-..." compare equal.
	 */
	private static String normalize(String macAddress) {
		StringBuilder normalized = new StringBuilder();
		for (String part : macAddress.toLowerCase().split("[:-]")) {
			normalized.append(part.length() == 1 ? "0" + part : part);
		}
		return normalized.toString();
	}

	private String read() throws IOException {
		if (Files.isReadable(LINUX_TABLE)) {
			return new String(Files.readAllBytes(LINUX_TABLE), StandardCharsets.UTF_8);
		}
		Process process = new ProcessBuilder("arp", "-a").redirectErrorStream(true).start();
		try (InputStream in = process.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
