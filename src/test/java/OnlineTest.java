/*
 * Drives the high-score submenu against no server, then a refusing in-process HttpServer, then
 * ScoreServer started in a second JVM. Without a server, and on refusal, the online items show
 * strings[35]. Against ScoreServer the ranking starts empty, and after two other players post,
 * submitting shows the player's rank among them. A second submit shows strings[34] and adds
 * nothing. post plays another phone, encoding its request exactly as ScoreServer decodes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Test;

public class OnlineTest extends GameDriver {
	/**
	 * The child JVM running ScoreServer, destroyed after the class's tests.
	 */
	private static Process server;

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static void startServer() throws Exception {
		// Runs ScoreServer from source with the same JAD, so it listens at the upload URL the game
		// read; inheritIO sends its output to this console.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "target/tomjerry.jad")
				.inheritIO().start();
		URL url = new URL((String) get(game, "uploadUrl"));
		// Polls the port up to 300 times, 50 ms apart (about 15 seconds), returning as soon as a
		// connection succeeds; after 300 failures it returns without error.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
	}

	/** A request as another player's phone sends it; answers the number of scores in the ranking. */
	private static int post(int mode, String name, String score) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(mode);
		out.writeUTF((String) get(game, "portalCode"));
		out.writeUTF((String) get(game, "gameCode"));
		// Mode, portal code and game code stay in clear, because ScoreServer reads them before
		// unscrambling; every byte from this offset on is XORed below.
		int header = body.size();
		out.writeUTF("playerName");
		out.writeUTF(name);
		out.writeUTF("score");
		out.writeUTF(score);
		byte[] data = body.toByteArray();
		byte[] key = "SCORE_KEY_PLACEHOLDER".getBytes();
		// The key index is the absolute offset i, not i - header, matching ScoreServer's own loop.
		for (int i = header; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		HttpURLConnection connection = (HttpURLConnection) new URL((String) get(game, "uploadUrl")).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(data);
		DataInputStream in = new DataInputStream(connection.getInputStream());
		// Skips the time (long), the status (int), the rank (int) and an empty string, leaving the
		// count of ranking entries.
		in.readLong();
		in.readInt();
		in.readInt();
		in.readUTF();
		return in.readInt();
	}

	/** Chooses the item of the high-score menu and waits (in real time, for the upload thread) for its text box. */
	private static String[] open(String item) throws Exception {
		choose(item);
		// The upload runs on its own thread, so ticks are interleaved with real 10 ms sleeps, for
		// up to 500 rounds, until the text box is open.
		for (int i = 0; i < 500 && !(GameCanvas2.state == 15 && game.boxState == 2); i++) {
			tick(1);
			Thread.sleep(10);
		}
		assertEquals(15, GameCanvas2.state);
		// The text is read while the box is open; right soft then returns to the high-score menu.
		String[] text = (String[]) get(game, "wrappedText");
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10 && game.boxState == 2, 30);
		return text;
	}

	/** Answers each request with the next of the given HTTP codes and the status 0, as a server that refuses it. */
	private static HttpServer refusingServer(int... codes) throws Exception {
		URL url = new URL((String) get(game, "uploadUrl"));
		HttpServer refusing = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		// A one-element array lets the handler lambda advance the request counter, which picks the
		// HTTP code for each request in turn.
		int[] request = { 0 };
		refusing.createContext(url.getPath(), exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Twelve zero bytes fill the long time and the int status of the answer format, so the
			// status read is 0.
			byte[] answer = new byte[12];
			exchange.sendResponseHeaders(codes[request[0]++], answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		refusing.start();
		return refusing;
	}

	@Test
	public void highScoresOfferLocalTableOnlineRankingAndSubmitAgainstTheScoreServer() throws Exception {
		toMenu();
		choose("High scores");
		until(() -> game.boxState == 2, 30);
		assertArrayEquals(new String[] { "Local table", "Online ranking", "Submit score" }, menu());
		assertEquals("1. Tom - 1000", open("Local table")[0]);
		// No server runs yet, so the ranking request fails and strings[35] is shown.
		assertEquals(GameMidlet.strings[35], String.join(" ", open("Online ranking")));

		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10 && menu().length == 7 && game.boxState == 2, 30);
		endWithHighScore();
		int score = GameScreen.score;
		enterName("Ann");
		until(() -> GameCanvas2.state == 10, 40, LEFT_SOFT);
		choose("High scores");
		until(() -> menu().length == 3 && game.boxState == 2, 30);
		assertEquals(GameMidlet.strings[35], String.join(" ", open("Submit score")));
		// Answers of 202 and then 200 both carry status 0, so both lookups show strings[35]
		// whatever the HTTP code.
		HttpServer refusing = refusingServer(202, 200);
		assertEquals(GameMidlet.strings[35], String.join(" ", open("Online ranking")));
		assertEquals(GameMidlet.strings[35], String.join(" ", open("Online ranking")));
		refusing.stop(0);

		startServer();
		// With no scores stored, the ranking text is a single empty line.
		assertArrayEquals(new String[] { "" }, open("Online ranking"));
		assertArrayEquals(new String[] { "" }, open("Online ranking"));
		post(1, "Bob", "700");
		post(1, "Cy", "90");
		// ScoreServer inserts best first, so the player's score lands between Bob's 700 and Cy's
		// 90, at rank 2; the box shows the rank, a blank line and then the list.
		assertArrayEquals(new String[] { "Your rank: 2", "", "1. Bob 700", "2. Ann " + score, "3. Cy 90" }, open("Submit score"));
		assertEquals(GameMidlet.strings[34], String.join(" ", open("Submit score")));
		// Mode 2 only reads the table; a count of 3 (Bob, Ann, Cy) shows that the second submit
		// stored nothing.
		assertEquals(3, post(2, "", ""));
	}
}
