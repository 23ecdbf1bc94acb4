package query.joins;

/** Settings of the query engine. */
public class QueryEngineConstants {
	/** How many hops a crawl follows from a fetched URI: 1 takes its document and those it links to. */
	public static final int QE_HOPS = 1;
}
