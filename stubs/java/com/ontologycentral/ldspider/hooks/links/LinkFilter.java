// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.hooks.links;

import com.ontologycentral.ldspider.hooks.error.ErrorHandler;

import org.semanticweb.yars.nx.Node;

/** Sees every statement crawled and picks the links to follow from it. */
public interface LinkFilter {
	void setErrorHandler(ErrorHandler eh);

	void processStatement(Node[] nx);
}
