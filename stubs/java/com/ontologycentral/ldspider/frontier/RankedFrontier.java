// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider.frontier;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands out the URIs added most often first. */
public class RankedFrontier extends Frontier {
	private final Map<URI, Integer> counts = new HashMap<URI, Integer>();

	@Override
	protected void offer(URI u) {
		Integer n = counts.get(u);
		counts.put(u, n == null ? 1 : n + 1);
	}

	@Override
	public synchronized List<URI> poll() {
		List<URI> uris = new ArrayList<URI>(counts.keySet());
		Collections.sort(uris, new Comparator<URI>() {
			public int compare(URI a, URI b) {
				return counts.get(b) - counts.get(a);
			}
		});
		counts.clear();
		return uris;
	}
}
