package at.jku.multiarq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Serves documents on 127.0.0.1 for tests and counts the requests for each path. */
public class TestWeb {
	/**
	 * Maps a path without its leading slash to a pair of content type and body.
	 */
	private final Map<String, String[]> docs = new ConcurrentHashMap<String, String[]>();
	/**
	 * Every request is counted here, including those answered with 404.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	private final HttpServer server;

	public TestWeb() throws IOException {
		// Port 0 lets the system choose a free port; uri reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		// Dropping the leading "/" makes keys match registered paths such as "a.rdf"; the query
		// and fragment are not part of getPath.
		String path = ex.getRequestURI().getPath().substring(1);
		hits.merge(path, 1, Integer::sum);
		String[] doc = docs.get(path);
		byte[] body = doc == null ? new byte[0] : doc[1].getBytes("UTF-8");
		if (doc != null) {
			ex.getResponseHeaders().set("Content-Type", doc[0]);
		}
		// A length of -1 tells HttpServer that no body follows, as for any 404.
		ex.sendResponseHeaders(doc == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Serves an RDF/XML document holding the given descriptions. */
	public void rdf(String path, String type, String descriptions) {
		// The wrapper declares the rdf, rdfs and foaf prefixes; the descriptions are inserted
		// unchecked, so malformed XML can be served.
		docs.put(path, new String[] { type, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
				+ descriptions + "</rdf:RDF>" });
	}

	/** Serves an RDF/XML document that describes its "#me". */
	public void person(String path, String about) {
		// '#me' resolves against the document's URL, so the subject is the served URI plus "#me".
		rdf(path, "application/rdf+xml", "<rdf:Description rdf:about='#me'>" + about + "</rdf:Description>");
	}

	public String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public int hits(String path) {
		// Gives 0 for a path never requested.
		return hits.containsKey(path) ? hits.get(path) : 0;
	}

	public void stop() {
		server.stop(0);
	}
}
