// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.frontier;

import com.ontologycentral.ldspider.hooks.error.ErrorHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

/**
 * The URIs waiting to be crawled, without fragments; those whose path ends in a blacklisted suffix
 * are dropped.
 */
public abstract class Frontier {
	private ErrorHandler eh;
	private String[] blacklist = new String[0];

	public void setErrorHandler(ErrorHandler eh) {
		this.eh = eh;
	}

	public void setBlacklist(String[] blacklist) {
		this.blacklist = blacklist;
	}

	public void addAll(Collection<URI> uris) {
		for (URI u : uris) {
			add(u);
		}
	}

	public synchronized void add(URI uri) {
		URI u;
		try {
			u = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
		} catch (URISyntaxException e) {
			eh.handleError(uri, e);
			return;
		}
		String path = u.getPath() == null ? "" : u.getPath().toLowerCase();
		for (String suffix : blacklist) {
			if (path.endsWith(suffix)) {
				return;
			}
		}
		offer(u);
	}

	/** Takes in a URI that passed the blacklist. */
	protected abstract void offer(URI u);

	/** Hands out and removes every waiting URI, in the order they are to be crawled. */
	public abstract List<URI> poll();
}
