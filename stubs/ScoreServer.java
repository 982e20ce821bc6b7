// Stand-in for the game's online high-score server, which can't be had here. It listens at the
// ProvisionX-Highscore-Url of the JAD it is given, keeps the scores submitted for each game code in
// memory, and answers in the format GameCanvas2.sendScore reads.
// Run: java stubs/ScoreServer.java target/tomjerry.jad
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	// the key that GameCanvas2.sendScore scrambles the request with
	private static final byte[] KEY = "SCORE_KEY_PLACEHOLDER".getBytes();
	// per game code: {name, score}, best first
	private static final Map<String, List<String[]>> tables = new HashMap<>();

	public static void main(String[] args) throws IOException {
		String url = null;
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			if (line.startsWith("ProvisionX-Highscore-Url:")) {
				url = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		URI uri = URI.create(url);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			byte[] answer = answer(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("Score server listening at " + url);
	}

	// mode 1 stores the name and score and answers with its rank, mode 2 with rank -1; both with the top ten
	private static synchronized byte[] answer(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int mode = in.readInt();
		in.readUTF(); // portal code
		List<String[]> table = tables.computeIfAbsent(in.readUTF(), game -> new ArrayList<>());
		int header = body.length - in.available();
		for (int i = header; i < body.length; i++) {
			body[i] ^= KEY[i % KEY.length];
		}
		Map<String, String> fields = new HashMap<>();
		while (in.available() > 0) {
			fields.put(in.readUTF(), in.readUTF());
		}
		int rank = -1;
		if (mode == 1) {
			int score = Integer.parseInt(fields.get("score"));
			rank = 0;
			while (rank < table.size() && Integer.parseInt(table.get(rank)[1]) >= score) {
				rank++;
			}
			table.add(rank++, new String[] { fields.get("playerName"), fields.get("score") });
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(1);
		out.writeInt(rank);
		out.writeUTF("");
		int count = Math.min(10, table.size());
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeUTF(table.get(i)[0]);
			out.writeUTF(table.get(i)[1]);
		}
		return bytes.toByteArray();
	}
}
