/*
 * Evaluates a basic graph pattern as a chain of QueryIterTriplePatternFetch iterators, one per
 * triple, each fed by the one before it. Triples with a URI subject come before the others, so
 * constant-subject documents are fetched and matched before variable subjects are resolved.
 * Blank-node subjects are rejected.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.main.StageGenerator;
import com.hp.hpl.jena.util.iterator.NiceIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadedStageGenerator implements StageGenerator {
		
	private static final Logger log = LoggerFactory.getLogger(ThreadedStageGenerator.class);

	public ThreadedStageGenerator() {
		
	}
	
	@Override
	public QueryIterator execute(BasicPattern pattern, QueryIterator input,
			ExecutionContext execCxt) {
		Iterator<Triple> it = createOrderedTripleIterator(pattern);
		QueryIterator qIter = input;
		
		while (it.hasNext()) {
			Triple triple = it.next();
			// Each constructor runs all of its tasks immediately, so building the chain evaluates
			// the whole pattern before returning.
			qIter = new QueryIterTriplePatternFetch(qIter, triple, execCxt);
		}
		
		return qIter;
	}
	
	private Iterator<Triple> createOrderedTripleIterator(BasicPattern pattern) {
		List<Triple> uriSubject = new ArrayList<Triple>();
		List<Triple> varSubject = new ArrayList<Triple>();
		
		Iterator<Triple> it = pattern.iterator();
		
		while (it.hasNext()) {
			Triple t = it.next();
			Node subj = t.getSubject();
			
			if (subj.isURI()) {
				uriSubject.add(t);
			} else if (subj.isBlank()) {
				throw new RuntimeException("Cannot process triple pattern with bnode subject: " + t);
			} else {
				// Variable subjects, and any subject that is neither a URI nor a blank node, go
				// into the later group.
				varSubject.add(t);
			}
		}
		
		// URI-subject triples come first, then the rest, and input order is kept within each
		// group.
		return new NiceIterator<Triple>().
				andThen(uriSubject.iterator()).andThen(varSubject.iterator());
	}
}
