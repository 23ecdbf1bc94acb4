/*
 * Holds every model fetched during one query execution. Each model is stored in a dataset as a
 * named model under its source URI, and its graph is added to a union graph that pattern matching
 * reads. fetch crawls linked data from a URI, turns each crawled node into a Jena node, builds a
 * model from the triples and caches it through addModel. putInto and getFrom attach a cache to an
 * ARQ context and read it back under one symbol. fetch, addModel and getModel synchronize on the
 * cache, so concurrent fetches run one after another.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.n3.turtle.parser.ParseException;
import com.hp.hpl.jena.n3.turtle.parser.TurtleParser;
import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.ontologycentral.ldspider.Crawler;
import com.ontologycentral.ldspider.CrawlerConstants;
import com.ontologycentral.ldspider.frontier.Frontier;
import com.ontologycentral.ldspider.frontier.RankedFrontier;
import com.ontologycentral.ldspider.hooks.error.ErrorHandler;
import com.ontologycentral.ldspider.hooks.error.ErrorHandlerLogger;
import com.ontologycentral.ldspider.hooks.fetch.FetchFilterRdfXml;
import com.ontologycentral.ldspider.hooks.links.LinkFilter;
import com.ontologycentral.ldspider.hooks.links.LinkFilterDefault;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.util.CallbackSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import query.joins.QueryEngineConstants;

public class Cache {
	private static final Logger log = LoggerFactory.getLogger(Cache.class);
	
	/**
	 * Context key under which putInto stores the cache and getFrom reads it back.
	 */
	private static final Symbol CACHE = Symbol.create("CACHE");
	/**
	 * Number of threads the shared crawler is built with.
	 */
	private static final int THREADS = 10;
	
	private final DataSource cache = DatasetFactory.create();
	/**
	 * A find over the union iterates a snapshot of its graphs, so a model added meanwhile by
	 * another fetch does not break it.
	 */
	private final MultiUnion union = new MultiUnion() {
		{
			m_subGraphs = new CopyOnWriteArrayList<Graph>();
		}
	};
	private final Crawler crawler = new Crawler(THREADS);
	/**
	 * One parser for every conversion, so a blank node label maps to the same node each time.
	 */
	private final TurtleParser parser = new TurtleParser(new StringReader(""));

	public static void putInto(Cache c, Context cxt) {
		cxt.set(CACHE, c);
	}
	
	public static Cache getFrom(Context cxt) {
		return (Cache) cxt.get(CACHE);
	}
	
	public synchronized void addModel(String src, Model m) {
		if (log.isDebugEnabled()) {
			log.debug("Caching model from <" + src + "> (" + m.size() + " triples).");			
		}
		cache.addNamedModel(src, m);
		union.addGraph(m.getGraph());
	}
	
	/**
	 * Callers treat a null result as "not yet fetched" and call fetch next.
	 */
	public synchronized Model getModel(String src) {
		Model m = cache.getNamedModel(src);
		if (log.isDebugEnabled() && m != null) {
			log.debug("Reusing cached model from <" + src + ">.");			
		}
		return m;
	}
	
	/**
	 * The live union is returned, so a model cached after this call is still visible through a
	 * graph obtained earlier.
	 */
	public Graph getGraphView() {
		return union;
	}
	
	/**
	 * Crawls breadth-first from the URI up to QE_HOPS hops, collects all triples found into a new
	 * model, and caches it under the URI's string form. One fetch at a time uses the shared crawler.
	 */
	public synchronized Model fetch(URI uri) {
        Model m  = ModelFactory.createDefaultModel();

		List<URI> seed = new ArrayList<URI>();
		seed.add(uri);
		
		
		ErrorHandler eh = new ErrorHandlerLogger(null, null);
		CallbackSet cbs = new CallbackSet();
		
		// A new frontier for each fetch keeps the seeds and discovered links of earlier fetches
		// out of this crawl.
		Frontier frontier = new RankedFrontier();
		
		frontier.setErrorHandler(eh);
		frontier.setBlacklist(CrawlerConstants.BLACKLIST);
		frontier.addAll(seed);
		
		crawler.setErrorHandler(eh);
		crawler.setOutputCallback(cbs);
		
		LinkFilter links = new LinkFilterDefault(frontier);
		links.setErrorHandler(eh);
		crawler.setLinkFilter(links);
		
		FetchFilterRdfXml ffrdf = new FetchFilterRdfXml();
		ffrdf.setErrorHandler(eh);
		crawler.setFetchFilter(ffrdf);
		
		// The hop limit comes from QueryEngineConstants.QE_HOPS.
		crawler.evaluateBreadthFirst(frontier, QueryEngineConstants.QE_HOPS, Integer.MAX_VALUE);
				
		// Each collected node array holds subject, predicate and object at indexes 0 to 2.
		for (Node[] nx: cbs.getSet()) {
            m.getGraph().add(new Triple(yars2jena(nx[0]), yars2jena(nx[1]), yars2jena(nx[2])));
		}

		// The key is the URI's string form, which is the same string getModel is later queried
		// with.
		addModel(uri.toString(), m);
		
		return m;
	}
	
	/**
	 * Prints the node as N3, points the shared parser at that text and parses one graph term. A
	 * ParseException becomes a RuntimeException. Only fetch calls this, and fetch holds the cache
	 * lock, so the parser is never used by two threads at once.
	 */
	private com.hp.hpl.jena.graph.Node yars2jena(Node n) {
		try {
			parser.ReInit(new StringReader(n.toN3()));
			return parser.GraphTerm();
		} catch (ParseException e) {
			throw new RuntimeException("Failed to convert YARS node to Jena node: " + n + ".", e);
		}
	}
}
