// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.hooks.error;

import java.net.URI;

/** Receives every failure of a crawl; the crawl goes on after it. */
public interface ErrorHandler {
	void handleError(URI uri, Throwable e);
}
