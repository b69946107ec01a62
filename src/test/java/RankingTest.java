/*
 * Points the emulator's HTTP proxy at a loopback HttpServer so ScoreSubmitter's requests reach a
 * local score server, then checks the ranking screen and the parsing of fixed answers. The shared
 * server serves the whole class. answerWith moves the proxy port to a one-shot server with a set
 * body and restores it in finally, so later tests talk to the shared server again. The tests run
 * in name order, and d stops the shared server to see the failure status.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The ranking screen against the score server stand-in on a loopback port, which the emulator's
 * HTTP reaches as its proxy; then ScoreSubmitter's parsing against fixed answers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest
{
	/**
	 * Created on port 0, so the system picks a free port; that port becomes the proxy port.
	 */
	private static HttpServer server;
	/**
	 * Body returned by the answerWith handler; static so the anonymous handler reads the value set
	 * just before the request.
	 */
	private static String fixedAnswer;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		server = ScoreServer.start(0);
		// These JVM properties send URL connections through the loopback server, so the game's own
		// server address needs no change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The phone starts after the proxy is set, so its first request already goes through it.
		Phone.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	private static void waitForConnection() throws Exception
	{
		Phone.waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Polls until connectionStatus leaves 0; the tests then expect 1 after a reply and
				// 2 when no server answers.
				return ScoreSubmitter.connectionStatus != 0;
			}
		}, "the connection");
	}

	@Test
	public void a_theRankingScreenReadsTheTablesAndSendsTheBestScores() throws Exception
	{
		// Best scores for the three tables. The server stores them under the name sent and returns
		// them as row 0 of each table, since this phone's entry is the only one it holds.
		Profile.highScores[0][0] = 1234;
		Profile.highScores[1][0] = 56;
		Profile.highScores[2][0] = 7;
		// Three DOWN presses reach the rankings row of the main menu, which opens as state 6.
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(6);
		waitForConnection();
		assertEquals(1, ScoreSubmitter.connectionStatus);
		assertNotNull(JumpBoy.ms_zPhoneID);

		// sending asks for the name first; a space in it is sent as part of the name
		Phone.press(Phone.LEFT_SOFT);
		Phone.enterName("ana bo");
		waitForConnection();
		// The answer overwrote the tables, so each table's first row holds this phone's name and
		// score.
		assertEquals("ANA BO", HighScores.rankNames[0][0]);
		assertEquals(1234, HighScores.rankScores[0][0]);
		assertEquals(56, HighScores.rankScores[1][0]);
		assertEquals(7, HighScores.rankScores[2][0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	private static void answerWith(String answer) throws Exception
	{
		fixedAnswer = answer;
		HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixed.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				// ISO-8859-1 turns each char of the fixed answer into one byte, so the length is
				// known before the headers are sent.
				byte[] body = fixedAnswer.getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		fixed.start();
		// Only the port changes; http.proxyHost still names the loopback address.
		System.setProperty("http.proxyPort", String.valueOf(fixed.getAddress().getPort()));
		try
		{
			// Called directly on this thread, so the status and tables can be read as soon as it
			// returns.
			ScoreSubmitter.submitScore(false, null, null, null, null);
		}
		finally
		{
			// The finally restores the shared server's port even if the request throws, so later
			// tests are not left pointing at a stopped server.
			fixed.stop(0);
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}

	@Test
	public void b_tablesFillInOrderAndEntriesPastFiveAreSkipped() throws Exception
	{
		// Table 0 gets six entries, and the sixth, F, is dropped, leaving A to E. Each entry reads
		// as name, tag, score, an unchecked field and level, so G's level is 3.
		answerWith("[[[\"A\",\"t\",6,0,1],[\"B\",\"t\",5,0,1],[\"C\",\"t\",4,0,1],[\"D\",\"t\",3,0,1],[\"E\",\"t\",2,0,1],[\"F\",\"t\",1,0,1]],"
			+ "[[\"G\",\"u\",9,0,3]],[]]");
		assertEquals(1, ScoreSubmitter.connectionStatus);
		assertArrayEquals(new String[] { "A", "B", "C", "D", "E" }, HighScores.rankNames[0]);
		assertArrayEquals(new int[] { 6, 5, 4, 3, 2 }, HighScores.rankScores[0]);
		assertEquals("G", HighScores.rankNames[1][0]);
		assertEquals("u", HighScores.rankTags[1][0]);
		assertEquals(3, HighScores.rankLevels[1][0]);
		// An empty third table leaves its first tag at the eight-dash placeholder.
		assertEquals("--------", HighScores.rankTags[2][0]);
	}

	@Test
	public void c_aPhoneWithoutAnIdKeepsTheOneAfterTheTables() throws Exception
	{
		JumpBoy.ms_zPhoneID = null;
		// A bracketed value after the three tables becomes the phone's id when it had none.
		answerWith("[[],[],[]][ab12]");
		assertEquals("ab12", JumpBoy.ms_zPhoneID);
		JumpBoy.ms_zPhoneID = null;
		// Loading part 4 of the store brings the id back, which shows the parse also saved it.
		RecordStorage.loadData(4);
		assertEquals("ab12", JumpBoy.ms_zPhoneID);
	}

	@Test
	public void d_withNoServerTheStatusSaysNoConnection() throws Exception
	{
		// The proxy port still names this stopped server, so the request finds nothing listening.
		server.stop(0);
		// a phone that has never read the rankings
		HighScores.rankTags[0][0] = null;
		ScoreSubmitter.submitScore(false, null, null, null, null);
		assertEquals(2, ScoreSubmitter.connectionStatus);
	}
}
