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
	private final Map<String, String[]> docs = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	private final HttpServer server;

	public TestWeb() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		hits.merge(path, 1, Integer::sum);
		String[] doc = docs.get(path);
		byte[] body = doc == null ? new byte[0] : doc[1].getBytes("UTF-8");
		if (doc != null) {
			ex.getResponseHeaders().set("Content-Type", doc[0]);
		}
		ex.sendResponseHeaders(doc == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Serves an RDF/XML document whose body is the given description of "#me". */
	public void person(String path, String type, String about) {
		docs.put(path, new String[] { type, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:foaf='http://xmlns.com/foaf/0.1/'><rdf:Description rdf:about='#me'>" + about
				+ "</rdf:Description></rdf:RDF>" });
	}

	public void person(String path, String about) {
		person(path, "application/rdf+xml", about);
	}

	public String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public int hits(String path) {
		return hits.containsKey(path) ? hits.get(path) : 0;
	}

	public void stop() {
		server.stop(0);
	}
}
