// Stand-in for the update server, which these machines lack. It serves, over HTTP on this
// machine only, the files of a folder (fileversions.dat, main.zip, sprites.zip, raw.zip),
// jar.zip holding the client jar it is given as newclient.jar, and getMD5.php answering that
// jar's MD5. Both are built from the jar as it is at each request.
// Run: java stubs/UpdateServer.java FOLDER CLIENT_JAR [PORT]   (PORT defaults to 8080)
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[0]);
		Path jar = Path.of(args[1]);
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body = null;
			try {
				if (name.equals("jar.zip"))
					body = zip("newclient.jar", Files.readAllBytes(jar));
				else if (name.equals("getMD5.php"))
					body = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar))).getBytes();
				else if (name.matches("[\\w.]+") && Files.isRegularFile(folder.resolve(name)))
					body = Files.readAllBytes(folder.resolve(name));
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("GET /" + name + (body == null ? " 404" : " 200"));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + folder + " and " + jar + " at http://127.0.0.1:" + port + "/");
	}

	private static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
		}
		return bytes.toByteArray();
	}
}
