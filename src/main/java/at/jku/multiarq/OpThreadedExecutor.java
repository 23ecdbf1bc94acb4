/*
 * Supplies a factory whose executors each get a fresh Cache. The cache's union graph becomes the
 * active graph, the cache is stored in the context, and basic graph patterns are handed to
 * ThreadedStageGenerator.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.main.OpExecutor;
import com.hp.hpl.jena.sparql.engine.main.OpExecutorFactory;
import com.hp.hpl.jena.sparql.engine.main.StageBuilder;

@SuppressWarnings("deprecation")
public class OpThreadedExecutor extends OpExecutor {
	
	private static final OpExecutorFactory factory = new OpExecutorFactory() {
		
		@Override
		public OpExecutor create(ExecutionContext execCxt) {
			Cache c = new Cache();
			// Wrapping the context with the union view makes every triple pattern match against
			// the fetched models.
			ExecutionContext inner = new ExecutionContext(execCxt, c.getGraphView());
			Cache.putInto(c, inner.getContext());
			StageBuilder.setGenerator(inner.getContext(), new ThreadedStageGenerator());
			return new OpThreadedExecutor(inner);
		}
	};
	
	public static OpExecutorFactory getFactory() {
		return factory;
	}
	
	public OpThreadedExecutor(ExecutionContext cxt) {
		super(cxt);
	}
}
