/*
 * Checks what Cache.fetch puts into its model. a.rdf links to b.rdf, an image and an HTML page,
 * and b.rdf links on to c.rdf. The expected names are A and B only, so c.rdf, two hops away, is
 * not merged. The image is never requested, and the page is requested once but served as
 * text/html.
 */
package at.jku.multiarq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Statement;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class CacheTest {

	@Test
	public void fetchCachesTheDocumentAndThoseItLinksToButNoMore() throws Exception {
		TestWeb web = new TestWeb();
		web.person("a.rdf", "<foaf:name>A</foaf:name><foaf:knows rdf:resource='b.rdf#me'/>"
				+ "<foaf:knows rdf:resource='pic.png'/><foaf:knows rdf:resource='page.html'/>");
		web.person("b.rdf", "<foaf:name>B</foaf:name><foaf:knows rdf:resource='c.rdf#me'/>");
		web.person("c.rdf", "<foaf:name>C</foaf:name>");
		web.person("pic.png", "<foaf:name>Pic</foaf:name>");
		web.rdf("page.html", "text/html", "<rdf:Description rdf:about='#me'><foaf:name>Page</foaf:name></rdf:Description>");
		try {
			Cache cache = new Cache();
			Model m = cache.fetch(new URI(web.uri("a.rdf#me")));

			// The returned model must be the same object the cache keeps under the URI with its
			// fragment.
			assertSame(m, cache.getModel(web.uri("a.rdf#me")));
			Property name = m.createProperty("http://xmlns.com/foaf/0.1/name");
			Set<String> names = new TreeSet<String>();
			// The null subject and object match anything, so this collects every foaf:name, and
			// the TreeSet sorts them for comparison.
			for (Statement s : m.listStatements(null, name, (String) null).toList()) {
				names.add(s.getString());
			}
			assertEquals("[A, B]", names.toString());
			assertEquals(0, web.hits("pic.png"));
			// The page is fetched, but FetchFilterRdfXml rejects its text/html type, so "Page"
			// never enters the model.
			assertEquals(1, web.hits("page.html"));
		} finally {
			web.stop();
		}
	}
}
