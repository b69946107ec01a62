import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which cannot be had: it runs on this machine, and the
 * emulator's HTTP reaches it as a proxy (the JVM's http.proxyHost and http.proxyPort), so the
 * address in ScoreSubmitter stays as it is. It keeps the entries sent to it in memory, one per
 * phone id, and answers every request with three tables, table N ordered by scoreN, at most num
 * entries each; a phone that sends no id is handed a new one after the tables.
 *
 * Run: java -cp target/jumpboy-stubs.jar ScoreServer [port], 8099 by default.
 */
public class ScoreServer implements HttpHandler
{
	private final Map<String, String[]> entries = new HashMap<String, String[]>();
	private final Random random = new Random();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		start(port);
		System.out.println("score server stand-in on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String id = query.get("id");
		boolean newPhone = id == null;
		if (newPhone)
		{
			id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		}

		StringBuilder answer = new StringBuilder("[");
		synchronized (entries)
		{
			if (query.containsKey("name"))
			{
				entries.put(id, new String[] { query.get("name"), id.length() > 8 ? id.substring(0, 8) : id, number(query.get("score1")), number(query.get("score2")), number(query.get("score3")) });
			}

			int num = Integer.parseInt(number(query.get("num")));
			List<String[]> all = new ArrayList<String[]>(entries.values());
			for (int table = 0; table < 3; table++)
			{
				final int column = 2 + table;
				Collections.sort(all, new Comparator<String[]>()
				{
					public int compare(String[] a, String[] b)
					{
						return Long.compare(Long.parseLong(b[column]), Long.parseLong(a[column]));
					}
				});
				answer.append(table == 0 ? "[" : ",[");
				for (int i = 0; i < Math.min(num, all.size()); i++)
				{
					String[] entry = all.get(i);
					answer.append(i == 0 ? "" : ",").append("[\"").append(entry[0]).append("\",\"").append(entry[1]).append("\",").append(entry[column]).append(",0,0]");
				}
				answer.append("]");
			}
		}

		answer.append("]");
		if (newPhone)
		{
			answer.append("[").append(id).append("]");
		}

		byte[] body = answer.toString().getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The query's parameters, percent-decoded; the phone may end the last one with
	 * ";interface=wifi", which is cut.
	 */
	private static Map<String, String> parse(String query) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					String value = pair.substring(equals + 1);
					int cut = value.indexOf(';');
					values.put(pair.substring(0, equals), URLDecoder.decode(cut < 0 ? value : value.substring(0, cut), "ISO-8859-1"));
				}
			}
		}
		return values;
	}

	/**
	 * The leading digits of a value, 0 when it has none.
	 */
	private static String number(String value)
	{
		int end = 0;
		while (value != null && end < value.length() && Character.isDigit(value.charAt(end)))
		{
			end++;
		}
		return end == 0 ? "0" : value.substring(0, end);
	}
}
