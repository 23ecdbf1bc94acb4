/*
 * Runs SPARQL basic graph patterns through the threaded executor against documents that are served
 * once for the whole class. Each query uses an empty dataset, so results come only from documents
 * the engine fetches for URI subjects. The cases are link following, pattern order, a blank-node
 * subject, repeated variables, reuse of fetches, large binding sets, a failing fetch and an empty
 * intermediate result.
 */
package at.jku.multiarq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.main.QC;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
	private static TestWeb web;

	@BeforeClass
	public static void serve() throws Exception {
		// This sets the factory on the global ARQ context, so it applies to every query the JVM
		// runs after this call.
		QC.setFactory(ARQ.getContext(), OpThreadedExecutor.getFactory());
		web = new TestWeb();
		// Dan is a blank node whose name sits in alice's own document, while broken.rdf holds
		// malformed XML.
		web.person("alice.rdf", "<foaf:knows rdf:resource='bob.rdf#me'/><foaf:knows rdf:resource='carol.rdf#me'/>"
				+ "<foaf:knows rdf:resource='broken.rdf#me'/><foaf:knows rdf:parseType='Resource'><foaf:name>Dan</foaf:name></foaf:knows>");
		// Friends' names lie one hop beyond their own documents, so only their own fetch finds them.
		web.person("bob.rdf", "<rdfs:seeAlso rdf:resource='bob-name.rdf'/>");
		web.rdf("bob-name.rdf", "application/rdf+xml", "<rdf:Description rdf:about='bob.rdf#me'><foaf:name>Bob</foaf:name></rdf:Description>");
		web.person("carol.rdf", "<rdfs:seeAlso rdf:resource='carol-name.rdf'/>");
		web.rdf("carol-name.rdf", "application/rdf+xml", "<rdf:Description rdf:about='carol.rdf#me'><foaf:name>Carol</foaf:name></rdf:Description>");
		// The unclosed element makes this document fail to parse; the expected [Bob, Carol, Dan]
		// shows the failure costs no other rows.
		web.person("broken.rdf", "<foaf:name>Broken");
		// A query on this document, whose link contains a space, is expected to fail.
		web.person("spaced.rdf", "<foaf:knows rdf:resource='dave smith.rdf#me'/>");
		StringBuilder nicks = new StringBuilder();
		// 400 distinct nicks give 400 bindings of ?v, all fed into the next pattern.
		for (int i = 0; i < 400; i++) {
			nicks.append("<foaf:nick>n" + i + "</foaf:nick>");
		}
		web.person("crowd.rdf", nicks.toString());
		// #me knows itself, while #you knows #me, so "?v foaf:knows ?v" matches only #me.
		web.rdf("self.rdf", "application/rdf+xml", "<rdf:Description rdf:about='#me'><foaf:knows rdf:resource='#me'/></rdf:Description>"
				+ "<rdf:Description rdf:about='#you'><foaf:knows rdf:resource='#me'/></rdf:Description>");
	}

	@AfterClass
	public static void stop() {
		web.stop();
	}

	private static Set<String> select(String where) {
		QueryExecution qe = QueryExecutionFactory.create("PREFIX foaf: <http://xmlns.com/foaf/0.1/> SELECT DISTINCT ?v WHERE { "
				+ where.replace("<", "<" + web.uri("")) + " }", DatasetFactory.create());
		Set<String> values = new TreeSet<String>();
		for (ResultSet rs = qe.execSelect(); rs.hasNext();) {
			values.add(rs.nextSolution().get("v").toString().replace(web.uri(""), ""));
		}
		qe.close();
		return values;
	}

	@Test
	public void everyFriendsRowComesBackEveryTime() {
		// All five runs must give the same three names.
		for (int i = 0; i < 5; i++) {
			assertEquals("[Bob, Carol, Dan]", select("<alice.rdf#me> foaf:knows ?f . ?f foaf:name ?v").toString());
		}
	}

	@Test
	public void uriSubjectsRunFirst() {
		// The variable-subject pattern comes first here, yet the rows must match the other order:
		// the engine has to run alice's pattern first to get subjects for ?f.
		assertEquals("[Bob, Carol, Dan]", select("?f foaf:name ?v . <alice.rdf#me> foaf:knows ?f").toString());
	}

	@Test
	public void bnodeSubjectIsRefused() {
		BasicPattern bgp = new BasicPattern();
		// A blank-node subject cannot be fetched, so execute must throw before it uses the null
		// input or the null context parts.
		bgp.add(new Triple(Node.createAnon(), Node.createURI("http://xmlns.com/foaf/0.1/name"), Node.createVariable("v")));
		try {
			new ThreadedStageGenerator().execute(bgp, null, new ExecutionContext(ARQ.getContext(), null, null, null));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot process triple pattern with bnode subject"));
		}
	}

	@Test
	public void repeatedVariableMatchesTheSameNode() {
		assertEquals("[self.rdf#me]", select("<self.rdf#me> foaf:knows ?f . ?v foaf:knows ?v").toString());
	}

	@Test
	public void subjectFetchedOnceIsReused() {
		// Counted as a difference because other tests in the class may already have requested
		// self.rdf from the shared server.
		int before = web.hits("self.rdf");
		select("<self.rdf#me> foaf:knows ?v . <self.rdf#me> foaf:knows ?g");
		assertEquals(1, web.hits("self.rdf") - before);
	}

	@Test
	public void manyBindingsAreMatchedAtOnce() {
		for (int i = 0; i < 5; i++) {
			assertEquals(400, select("<crowd.rdf#me> foaf:nick ?v . ?x foaf:nick ?v").size());
		}
	}

	@Test
	public void failedFetchFailsTheQuery() {
		try {
			select("<spaced.rdf#me> foaf:knows ?v");
			fail();
		} catch (RuntimeException e) {
			// The engine wraps the fetch failure, so the check is made on the cause's message.
			assertTrue(e.getMessage(), e.getCause().getMessage().startsWith("Error fetching from"));
		}
	}

	/**
	 * foaf:nothing binds no ?f, so the second pattern gets no input; the timeout turns a hang into
	 * a failure.
	 */
	@Test(timeout = 10000)
	public void noInputBindingsGiveNoRows() {
		assertEquals("[]", select("<alice.rdf#me> foaf:nothing ?f . ?f foaf:name ?v").toString());
	}
}
