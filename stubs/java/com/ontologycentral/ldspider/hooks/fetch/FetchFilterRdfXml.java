// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.hooks.fetch;

import com.ontologycentral.ldspider.hooks.error.ErrorHandler;

import java.net.URI;

/** Keeps only responses whose content type is RDF/XML. */
public class FetchFilterRdfXml {
	public static final String RDFXML = "application/rdf+xml";

	private ErrorHandler eh;

	public void setErrorHandler(ErrorHandler eh) {
		this.eh = eh;
	}

	/** Reports a rejected content type to the error handler. */
	public boolean fetchOk(URI uri, String contentType) {
		String type = contentType == null ? "" : contentType.split(";")[0].trim();
		if (type.equalsIgnoreCase(RDFXML)) {
			return true;
		}
		eh.handleError(uri, new IllegalStateException("Content type " + contentType + " is not " + RDFXML + "."));
		return false;
	}
}
