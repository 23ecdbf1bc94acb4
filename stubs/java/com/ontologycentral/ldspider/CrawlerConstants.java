// Stand-in for the ldspider crawler library, which no registry here serves.
package com.ontologycentral.ldspider;

/** Settings shared by the crawler's parts. */
public class CrawlerConstants {
	/** Path suffixes of documents that are never crawled: images, archives, media and the like. */
	public static final String[] BLACKLIST = { ".jpg", ".jpeg", ".png", ".gif", ".svg", ".ico",
			".pdf", ".zip", ".gz", ".tar", ".mp3", ".mp4", ".avi", ".exe" };
}
