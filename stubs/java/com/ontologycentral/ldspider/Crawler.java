// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ontologycentral.ldspider.frontier.Frontier;
import com.ontologycentral.ldspider.hooks.error.ErrorHandler;
import com.ontologycentral.ldspider.hooks.fetch.FetchFilterRdfXml;
import com.ontologycentral.ldspider.hooks.links.LinkFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.Callback;

/**
 * Crawls Linked Data breadth-first: fetches each round's URIs as RDF/XML in parallel and hands
 * every statement to the output callback and the link filter.
 */
public class Crawler {
	private static final int TIMEOUT = 5000;
	/** Numbers blank nodes so that their labels are unique across documents. */
	private static final AtomicLong BNODES = new AtomicLong();

	private final int threads;
	private ErrorHandler eh;
	private Callback output;
	private LinkFilter links;
	private FetchFilterRdfXml fetchFilter;

	public Crawler(int threads) {
		this.threads = threads;
	}

	public void setErrorHandler(ErrorHandler eh) {
		this.eh = eh;
	}

	public void setOutputCallback(Callback output) {
		this.output = output;
	}

	public void setLinkFilter(LinkFilter links) {
		this.links = links;
	}

	public void setFetchFilter(FetchFilterRdfXml fetchFilter) {
		this.fetchFilter = fetchFilter;
	}

	/**
	 * Round 0 fetches the frontier's URIs, each further round up to depth those that the link
	 * filter added in the round before; no URI twice and at most maxuris in all.
	 */
	public void evaluateBreadthFirst(Frontier frontier, int depth, int maxuris) {
		Set<URI> seen = new HashSet<URI>();
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			for (int round = 0; round <= depth; round++) {
				List<Future<?>> jobs = new ArrayList<Future<?>>();
				for (final URI u : frontier.poll()) {
					if (seen.size() < maxuris && seen.add(u)) {
						jobs.add(pool.submit(new Runnable() {
							public void run() {
								fetch(u);
							}
						}));
					}
				}
				for (Future<?> job : jobs) {
					job.get();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Crawl interrupted.", e);
		} finally {
			pool.shutdown();
		}
	}

	/** HttpURLConnection follows redirects by default. */
	private void fetch(URI u) {
		try {
			// This stub opens a plain connection and fetches without checking robots.txt, unlike
			// the ldspider crawler, which honours robots.txt before it fetches a URI.
			HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection();
			c.setRequestProperty("Accept", FetchFilterRdfXml.RDFXML);
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + status + ".");
			}
			if (!fetchFilter.fetchOk(u, c.getContentType())) {
				return;
			}
			Model m = ModelFactory.createDefaultModel();
			InputStream in = c.getInputStream();
			try {
				m.read(in, c.getURL().toString());
			} finally {
				in.close();
			}
			Map<RDFNode, Node> bnodes = new HashMap<RDFNode, Node>();
			for (StmtIterator it = m.listStatements(); it.hasNext();) {
				Statement s = it.nextStatement();
				Node[] nx = { nx(s.getSubject(), bnodes), nx(s.getPredicate(), bnodes), nx(s.getObject(), bnodes) };
				output.processStatement(nx);
				links.processStatement(nx);
			}
		} catch (Exception e) {
			eh.handleError(u, e);
		}
	}

	private static Node nx(RDFNode n, Map<RDFNode, Node> bnodes) {
		if (n.isAnon()) {
			Node b = bnodes.get(n);
			if (b == null) {
				b = new BNode("b" + BNODES.incrementAndGet());
				bnodes.put(n, b);
			}
			return b;
		}
		if (n.isURIResource()) {
			return new org.semanticweb.yars.nx.Resource(((Resource) n).getURI());
		}
		Literal l = (Literal) n;
		String lang = "".equals(l.getLanguage()) ? null : l.getLanguage();
		String dt = l.getDatatypeURI();
		return new org.semanticweb.yars.nx.Literal(org.semanticweb.yars.nx.Literal.escapeForNx(l.getLexicalForm()), lang,
				dt == null ? null : new org.semanticweb.yars.nx.Resource(dt));
	}
}
