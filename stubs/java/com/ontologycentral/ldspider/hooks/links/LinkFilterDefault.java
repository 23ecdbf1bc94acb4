// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.hooks.links;

import com.ontologycentral.ldspider.frontier.Frontier;
import com.ontologycentral.ldspider.hooks.error.ErrorHandler;

import java.net.URI;
import java.net.URISyntaxException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;

/** Adds every URI of a statement to the frontier. */
public class LinkFilterDefault implements LinkFilter {
	private final Frontier frontier;
	private ErrorHandler eh;

	public LinkFilterDefault(Frontier frontier) {
		this.frontier = frontier;
	}

	public void setErrorHandler(ErrorHandler eh) {
		this.eh = eh;
	}

	public void processStatement(Node[] nx) {
		for (Node n : nx) {
			if (n instanceof Resource) {
				try {
					frontier.add(new URI(n.toString()));
				} catch (URISyntaxException e) {
					eh.handleError(null, e);
				}
			}
		}
	}
}
