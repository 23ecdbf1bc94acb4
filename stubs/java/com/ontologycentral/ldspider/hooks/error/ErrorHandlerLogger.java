// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.hooks.error;

import java.io.PrintStream;
import java.net.URI;

import org.semanticweb.yars.nx.parser.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each failure through SLF4J with the URI it happened on. */
public class ErrorHandlerLogger implements ErrorHandler {
	private static final Logger log = LoggerFactory.getLogger(ErrorHandlerLogger.class);

	/** Callers pass null for both; this stand-in logs through SLF4J only and keeps neither. */
	public ErrorHandlerLogger(PrintStream out, Callback redirects) {
	}

	public void handleError(URI uri, Throwable e) {
		log.error("Crawling <" + uri + "> failed: " + e);
	}
}
