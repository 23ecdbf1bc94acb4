/*
 * Runs the rdql command line against a small served web and checks both the printed table and the
 * log. Alice's document links to bob, who has a name, and to gone.rdf, which the server answers
 * with 404. Stdout is swapped for a buffer and an appender is put on the log4j root logger, so
 * both outputs can be read once main returns.
 */
package arq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.jku.multiarq.TestWeb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class RdqlTest {

	@Test
	public void printsTheRowsFoundInFetchedDocuments() throws Exception {
		TestWeb web = new TestWeb();
		// gone.rdf is never registered, so TestWeb answers 404; the query must still print bob's
		// row.
		web.person("alice.rdf", "<foaf:knows rdf:resource='bob.rdf#me'/><foaf:knows rdf:resource='gone.rdf#me'/>");
		web.person("bob.rdf", "<foaf:name>Bob</foaf:name>");
		// The data file stays empty, so every triple has to come from fetching.
		File data = File.createTempFile("data", ".nt");
		File query = File.createTempFile("knows", ".rdql");
		data.deleteOnExit();
		query.deleteOnExit();
		Files.write(query.toPath(), ("SELECT ?f, ?n WHERE (<" + web.uri("alice.rdf#me") + ">, foaf:knows, ?f), "
				+ "(?f, foaf:name, ?n) USING foaf FOR <http://xmlns.com/foaf/0.1/>").getBytes("UTF-8"));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// The finally block restores System.out and removes the appender even if main throws, so
		// later output in the same JVM is not caught in this buffer.
		try {
			rdql.main("--data=" + data, "--query=" + query);
		} finally {
			System.setOut(stdout);
			Logger.getRootLogger().removeAppender(appender);
			web.stop();
		}

		String table = out.toString("UTF-8");
		assertTrue(table, table.contains("| <" + web.uri("bob.rdf#me") + "> | \"Bob\" |"));
		// With one matching row the table must have exactly 5 lines, so no row for gone.rdf may be
		// printed.
		assertEquals(table, 5, table.split("\n").length);
		// The logged URI has no "#me" because Frontier.add strips fragments before a document is
		// fetched.
		assertTrue(log.toString(), log.toString().contains("<" + web.uri("gone.rdf") + "> failed"));
	}
}
