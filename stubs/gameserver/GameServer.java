// Stand-in for the game's own server, which is not rebuilt: HTTPS on 127.0.0.1:443, with the certificate
// for game-server.example in stubs/gameserver.p12. /GetUserCh360Credential.ashx?ac=CODE answers
// user|token (the user worked out from the code, a new token each time), or an error text without |.
// Runs alone as `java stubs/gameserver/GameServer.java` from the project's folder.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	private static final char[] PASSWORD = "gameserver".toCharArray();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("game server stand-in on https://127.0.0.1:443");
	}

	// Starts the server once for this JVM, whichever class loader asks.
	public static synchronized void start() throws Exception {
		if (System.setProperty("gameserver.started", "true") != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream("stubs/gameserver.p12");
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/GetUserCh360Credential.ashx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				String code = query != null && query.startsWith("ac=") ? query.substring(3) : "";
				int status = 200;
				String answer;
				if (code.isEmpty()) {
					status = 400;
					answer = "error: no authorization code";
				} else {
					answer = userOf(code) + "|" + UUID.randomUUID().toString().replace("-", "");
				}
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public static String userOf(String code) {
		return Long.toString(code.hashCode() & 0xffffffffL);
	}
}
