import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server (http://scores.example/), run on this machine. The game
 * reaches it through the JVM's HTTP proxy setting, which main points at it. Scores live in
 * memory: the best score of each player id, per game.
 *
 * highscores/getScore.php?gamename=G&page=N answers "count~name~score~..." with up to five
 * entries from offset N, best first; with id=I&score=S it records the score and answers the
 * player's rank. promo/getpromo/fbauth.php?id=I&gameid=G&score=S records a score.
 */
public class ScoreServer implements HttpHandler {
	private final Hashtable games = new Hashtable();
	private HttpServer server;

	/** Starts on the port, 0 for any free one; answers with the port it listens on. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Hashtable query = new Hashtable();
		String raw = exchange.getRequestURI().getRawQuery();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				query.put(pairs[i].substring(0, eq), java.net.URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		try {
			if (path.endsWith("/highscores/getScore.php") && query.get("id") != null) {
				answer = String.valueOf(record((String) query.get("gamename"), query));
			} else if (path.endsWith("/highscores/getScore.php")) {
				answer = page((String) query.get("gamename"), Integer.parseInt((String) query.get("page")));
			} else if (path.endsWith("/promo/getpromo/fbauth.php")) {
				record((String) query.get("gameid"), query);
				answer = "OK";
			}
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = (answer == null ? "bad request" : answer).getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Keeps the player's best score; answers the player's rank. */
	synchronized int record(String game, Hashtable query) {
		Hashtable scores = scores(game);
		String id = (String) query.get("id");
		int score = Integer.parseInt((String) query.get("score"));
		Integer best = (Integer) scores.get(id);
		if (best == null || best.intValue() < score)
			scores.put(id, Integer.valueOf(score));
		return ranked(scores).indexOf(id) + 1;
	}

	synchronized String page(String game, int offset) {
		Hashtable scores = scores(game);
		Vector ids = ranked(scores);
		StringBuffer answer = new StringBuffer().append(ids.size()).append('~');
		for (int i = offset; i < ids.size() && i < offset + 5; i++)
			answer.append(ids.elementAt(i)).append('~').append(scores.get(ids.elementAt(i))).append('~');
		return answer.toString();
	}

	private Hashtable scores(String game) {
		if (game == null)
			throw new IllegalArgumentException("no game");
		Hashtable scores = (Hashtable) games.get(game);
		if (scores == null)
			games.put(game, scores = new Hashtable());
		return scores;
	}

	/** Player ids, best score first; equal scores by id. */
	private static Vector ranked(Hashtable scores) {
		Vector ids = new Vector();
		for (Enumeration e = scores.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			int at = 0;
			int score = ((Integer) scores.get(id)).intValue();
			while (at < ids.size()) {
				int other = ((Integer) scores.get(ids.elementAt(at))).intValue();
				if (other < score || other == score && ((String) ids.elementAt(at)).compareTo(id) > 0)
					break;
				at++;
			}
			ids.insertElementAt(id, at);
		}
		return ids;
	}

	/**
	 * Starts the server on the port of the scores.port setting (8765 unless set), makes it this
	 * JVM's HTTP proxy, then runs the main class named in args, with the rest of args.
	 */
	public static void main(String[] args) throws Exception {
		int port = new ScoreServer().start(Integer.parseInt(System.getProperty("scores.port", "8765")));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.out.println("score server on localhost:" + port);
		if (args.length > 0) {
			String[] rest = new String[args.length - 1];
			System.arraycopy(args, 1, rest, 0, rest.length);
			Method main = Class.forName(args[0]).getMethod("main", new Class[] { String[].class });
			main.invoke(null, new Object[] { rest });
		}
	}
}
