// Stand-in for the school's Lectio site (stubs/, see README): a small server that builds the pages
// the app reads from lectio-site.txt beside it. The app's URLs stay as they are; the JVM's
// http.proxyHost and http.proxyPort point them at this server, which gets them as proxied requests.
package com.elrovo.lectio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves HTML pages built from tab-separated rows that are read once in start, where the first
 * field names the row kind and the second names the school; lines starting with # and blank lines
 * are skipped, and a literal backslash-n becomes a newline. Every request goes through handle. The
 * school list needs no school, while the schedule-choice page and the week page answer only when
 * the path's school has a skole row whose third field equals the lecafdeling parameter. A week
 * page gives five day headers, then the day notes, one empty container, then the lessons. An
 * unknown path, a failed check or a RuntimeException while building the page gives a 404 page.
 */
public class LectioSite {

	private static final String[] DAYS = {"Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag"};

	private final List<String[]> rows = new ArrayList<>();
	private HttpServer server;

	/**
	 * Starts the site on a loopback port (0 takes a free one) and points this JVM's HTTP at it.
	 */
	public static LectioSite start(int port) throws IOException {
		LectioSite site = new LectioSite();
		for (String line : Files.readAllLines(Paths.get("stubs/site/lectio-site.txt"))) {
			if (!line.startsWith("#") && !line.isBlank())
				site.rows.add(line.replace("\\n", "\n").split("\t"));
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		site.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		site.server.createContext("/", site::handle);
		site.server.start();
		System.setProperty("http.proxyHost", loopback.getHostAddress());
		System.setProperty("http.proxyPort", "" + site.server.getAddress().getPort());
		return site;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LectioSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Lectio stand-in on http.proxyPort " + site.server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		// /lectio/login_list.aspx or /lectio/{school}/{page}
		String[] path = uri.getPath().split("/");
		String[] school = path.length == 4 && path[1].equals("lectio") ? row("skole", path[2], null) : null;
		String page = null;
		try {
			if (uri.getPath().equals("/lectio/login_list.aspx")) {
				page = schools();
			} else if (school != null && school[2].equals(query.getOrDefault("lecafdeling", ""))) {
				if (path[3].equals("FindSkemaAdv.aspx"))
					page = schedules(path[2]);
				else if (path[3].equals("SkemaNy.aspx"))
					page = week(path[2], query);
			}
		} catch (RuntimeException e) {
			page = null;
		}
		byte[] body = (page == null ? "<html><body>Siden findes ikke</body></html>" : page)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The first row of this kind for this school with this id; a school's own row needs no id. */
	private String[] row(String kind, String school, String id) {
		for (String[] r : rows)
			if (r[0].equals(kind) && r[1].equals(school) && (kind.equals("skole") || r[2].equals(id)))
				return r;
		return null;
	}

	private String schools() {
		StringBuilder html = new StringBuilder("<html><body>");
		for (String[] r : rows)
			if (r[0].equals("skole"))
				html.append("<a href=\"/lectio/").append(r[1]).append("/default.aspx?lecafdeling=")
						.append(r[2]).append("\">").append(escape(r[3])).append("</a>");
		return html.append("</body></html>").toString();
	}

	/** Blocks 1, 2, 3 and 6 hold the pupils, teachers, classes and rooms, as the site lays them out. */
	private String schedules(String school) {
		String[][] blocks = {{}, {"elev", "E"}, {"laerer", "T"}, {"klasse", "HS"}, {}, {}, {"lokale", "RO"}};
		StringBuilder html = new StringBuilder("<html><body>");
		for (String[] block : blocks) {
			html.append("<div class=\"islandinnerContent\"><select>");
			for (String[] r : rows)
				if (block.length > 0 && r[0].equals(block[0]) && r[1].equals(school))
					html.append("<option value=\"").append(block[1]).append(r[2]).append("\">")
							.append(escape(r[3])).append("</option>");
			html.append("</select></div>");
		}
		return html.append("</body></html>").toString();
	}

	/** The week WWYYYY (ISO 8601) of one schedule: day notes, one more container, then lessons. */
	private String week(String school, Map<String, String> query) {
		String type = query.get("type");
		String id = query.containsKey("elevid") ? query.get("elevid") : query.containsKey("laererid")
				? query.get("laererid") : query.containsKey("klasseid") ? query.get("klasseid") : query.get("id");
		String kind = type.equals("stamklasse") ? "klasse" : type;
		if (row(kind, school, id) == null)
			return null;
		String code = query.get("week");
		int weekNo = Integer.parseInt(code.substring(0, 2));
		int year = Integer.parseInt(code.substring(2));
		LocalDate monday = LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNo)
				.with(DayOfWeek.MONDAY);
		if (monday.get(IsoFields.WEEK_BASED_YEAR) != year || monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) != weekNo)
			return null;

		StringBuilder html = new StringBuilder("<html><body><div class=\"s2weekHeader\">Uge ")
				.append(weekNo).append(" - ").append(year).append("</div>");
		for (int day = 1; day <= 5; day++) {
			LocalDate date = monday.plusDays(day - 1);
			html.append("<div class=\"s2dayHeader\">").append(DAYS[day - 1]).append(" (")
					.append(date.getDayOfMonth()).append("/").append(date.getMonthValue()).append(")</div>");
		}
		for (int day = 1; day <= 5; day++) {
			html.append("<div class=\"s2skemabrikcontainer\">");
			for (String[] r : rows)
				if (isOf(r, "dagsnote", school, type, id, day))
					html.append("<span>").append(escape(r[5])).append("</span>");
			html.append("</div>");
		}
		html.append("<div class=\"s2skemabrikcontainer\"></div>");
		for (int day = 1; day <= 5; day++) {
			html.append("<div class=\"s2skemabrikcontainer\">");
			for (String[] r : rows)
				if (isOf(r, "time", school, type, id, day)) {
					String title = r[5] + " til " + r[6] + "\nHold: " + r[7] + "\nLærer: " + r[8]
							+ "\nLokale: " + r[9] + (r.length > 11 ? "\nNote:\n" + r[11] : "");
					String state = r[10].equals("normal") ? "" : " s2" + r[10];
					html.append("<a class=\"s2skemabrik").append(state).append("\" title=\"")
							.append(escape(title)).append("\">").append(escape(r[7])).append("</a>");
				}
			html.append("</div>");
		}
		return html.append("</body></html>").toString();
	}

	private static boolean isOf(String[] r, String kind, String school, String type, String id, int day) {
		return r[0].equals(kind) && r[1].equals(school) && r[2].equals(type) && r[3].equals(id)
				&& r[4].equals("" + day);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;");
	}
}
