import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the tracking server, which can't be had: a small TCP server on 127.0.0.1 that reads
 * the Traccar lines of the app. "$PGID,id*CS" logs a device in; "$TRCCR,..." with a right checksum
 * is printed field by field and answered with "OK1\r\n"; a line with a wrong checksum gets no OK1.
 *
 * Run: java stubs/TrackingServer.java PORT
 */
public class TrackingServer {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		String deviceId = "?";
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			for (String line; (line = in.readLine()) != null;) {
				int star = line.lastIndexOf('*');
				if (!line.startsWith("$") || star < 0 || !checksum(line.substring(1, star)).equalsIgnoreCase(line.substring(star + 1))) {
					System.out.println("bad checksum: " + line);
					continue;
				}
				String[] f = line.substring(1, star).split(",", -1);
				if (f[0].equals("PGID")) {
					deviceId = f[1];
					System.out.println("login id=" + deviceId);
				} else if (f[0].equals("TRCCR") && f.length >= 9) {
					String t = f[1];
					System.out.println("position id=" + deviceId
							+ " time=" + t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8)
							+ " " + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14) + "." + t.substring(14)
							+ " lat=" + f[3] + " lon=" + f[4] + " speed=" + f[5] + "kn course=" + f[6] + " altitude=" + f[7] + " battery=" + f[8]);
					out.write("OK1\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} else {
					System.out.println("unknown: " + line);
				}
			}
		} catch (Exception e) {
			System.out.println("connection closed: " + e.getMessage());
		}
	}

	static String checksum(String text) {
		int sum = 0;
		for (char c : text.toCharArray()) {
			sum ^= c;
		}
		return String.format("%02X", sum);
	}
}
