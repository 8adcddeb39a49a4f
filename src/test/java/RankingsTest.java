/*
 * Checks the rankings screen, 16, and score submission against a ScoreServer on a free local port,
 * which the JVM reaches as its HTTP proxy. Seven players, p1 to p7, are seeded with scores 100 to
 * 700, so p7 leads. Tests run in name order: paging through five entries at a time, then
 * submitting 250, then stopping the server to show the error states. Because the server is static
 * and stopped in the last test, these tests depend on that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rankings and score submission against the score server stand-in on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingsTest {
	static ScoreServer server = new ScoreServer();

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		// Port 0 lets the server pick any free port; start returns the one it chose.
		System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
		// seven players, as the README puts scores in
		for (int i = 1; i <= 7; i++) {
			// Through the proxy setting, each request to scores.example reaches the local server,
			// which records the score because the query has an id.
			InputStream in = new URL("http://scores.example/highscores/getScore.php?gamename=fruithunt&id=p" + i
					+ "&score=" + i * 100).openStream();
			in.close();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static void awaitPage(final FruitHuntCanvas game, final String first) {
		assertTrue(first, Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				// rankState 0 together with the expected leader on the page shows that the page
				// has loaded.
				return game.rankState == 0 && first.equals(game.globalNames[0]);
			}
		}));
	}

	@Test
	public void aRankingsPageByFive() {
		FruitHuntCanvas game = Emulator.toMainMenu(false);
		MenusTest.choose(game, 2, 2);
		assertEquals(16, game.painter.SCREEN);
		awaitPage(game, "p7");
		assertEquals(7, game.totalRanks);
		// The first page holds p7 to p3, so the fifth score is 300.
		assertEquals("300", game.globalScores[4]);
		// a rank reply with an empty body, as the game keeps it
		game.rankValue = new String(new byte[0]);
		game.painter.drawHighScores(Image.createImage(640, 360).getGraphics());
		// The tap at (330, 270) asks for the next page, which starts at offset 5 and holds only p2
		// and p1, leaving slot 2 empty.
		game.pointerPressed(330, 270);
		awaitPage(game, "p2");
		assertEquals("", game.globalNames[2]);
		game.pointerPressed(330, 270);
		assertEquals("no page after the last", 1, game.painter.rankPage);
		// Dragging 60 px downward goes back to the first page.
		game.pointerPressed(300, 100);
		game.pointerDragged(300, 160);
		awaitPage(game, "p7");
		MenusTest.back(game, 16, 2);
	}

	@Test
	public void bSubmittedScoreShowsOnItsRankingsPage() {
		final FruitHuntCanvas game = Emulator.canvas();
		game.score = 250;
		game.painter.SCREEN = 18;
		assertTrue(Emulator.tapToLeave(game, 30, 330, 18));
		assertEquals(16, game.painter.SCREEN);
		// 250 ranks sixth behind 700, 600, 500, 400, and 300, so it lands on page 1, the second
		// five entries, which the player's own id leads.
		assertEquals("6", game.rankValue);
		assertEquals(1, game.painter.rankPage);
		awaitPage(game, game.imei);
		assertTrue(Emulator.messages.toString().indexOf("fbauth.php?id=" + game.imei + "&gameid=fruithunt&score=250") > 0);
		MenusTest.back(game, 16, 2);
	}

	@Test
	public void cWithTheServerDownRankingsShowTheErrorAndSubmitLeadsToRankError() {
		server.stop();
		FruitHuntCanvas game = Emulator.toMainMenu(false);
		MenusTest.choose(game, 2, 2);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				// rankState 1 is the state the failed fetch leaves.
				return Emulator.canvas().rankState == 1;
			}
		}));
		MenusTest.back(game, 16, 2);
		game.painter.SCREEN = 18;
		assertTrue(Emulator.tapToLeave(game, 30, 330, 18));
		// Submitting with the server down ends on screen 19, where back goes to the main menu.
		assertTrue(Emulator.awaitScreen(game, 19));
		MenusTest.back(game, 19, 2);
	}
}
