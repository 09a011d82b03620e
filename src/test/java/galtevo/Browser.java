package galtevo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One browser session against the app that Jetty serves during the integration tests: it keeps
 * its session cookie and shows each answer's redirect instead of following it.
 */
class Browser {
	private static final String BASE = "http://localhost:8080/";
	private URL current;
	private String cookie;
	int status;
	String location;

	String get(String url) throws IOException {
		return send(url, null);
	}

	String post(String url, String form) throws IOException {
		return send(url, form);
	}

	private String send(String url, String form) throws IOException {
		current = new URL(current == null ? new URL(BASE) : current, url);
		HttpURLConnection c = (HttpURLConnection) current.openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		String set = c.getHeaderField("Set-Cookie");
		if (set != null && set.startsWith("JSESSIONID="))
			cookie = set.substring(0, set.indexOf(';'));
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * The text and password fields of a page with the values it shows, as a browser posts them.
	 */
	static Map<String, String> fields(String page) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"(?:text|password)\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		return fields;
	}

	static String query(Map<String, String> fields) throws IOException {
		StringBuilder q = new StringBuilder();
		for (Map.Entry<String, String> f : fields.entrySet())
			q.append(q.length() > 0 ? "&" : "").append(f.getKey()).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
		return q.toString();
	}

	/**
	 * A first page's query for index.jsp: the page, the task and the blades, each a name and its
	 * MP's address.
	 */
	static String firstPage(String page, String task, String operation, String media, String blades[][]) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put("CurrentPage", page);
		q.put("MPTask", task);
		q.put("Operation", operation);
		q.put("Media", media);
		q.put("MPCount", Integer.toString(blades.length));
		for (int i = 0; i < blades.length; i++) {
			q.put("MPName" + i, blades[i][0]);
			q.put("MPIP" + i, blades[i][1]);
		}
		return "index.jsp?" + query(q);
	}
}
