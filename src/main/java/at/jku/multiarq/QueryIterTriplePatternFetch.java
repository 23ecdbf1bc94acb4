/*
 * Evaluates one triple pattern against each input binding in parallel. For each binding, a task
 * first makes sure the subject's document is in the query's Cache: either the pattern's own URI
 * subject or the URI bound to its variable subject. It then matches the pattern against the active
 * union graph and pushes each extended binding into the shared deque. TripleMapper does the
 * matching. It substitutes the bound variables into the pattern, runs a graph find with wildcards
 * for the variables that remain, and extends the input binding with each triple's values, dropping
 * triples that conflict with it.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIter;
import com.hp.hpl.jena.util.iterator.ClosableIterator;
import com.hp.hpl.jena.util.iterator.NiceIterator;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryIterTriplePatternFetch extends QueryIterParallelRepeatApply {
	
	private static final Logger log = LoggerFactory.getLogger(QueryIterTriplePatternFetch.class);
	
	public QueryIterTriplePatternFetch(QueryIterator input, final Triple pattern, final ExecutionContext cxt) {
		super(input, cxt, new SubQueryProcessFactory() {
			
			@Override
			public Runnable create(final Binding binding, final DequeQueryIterator deque) {
				return new Runnable() {
					
					// The cache is the one the executor factory put into this context, so every
					// task of the query shares it.
					private Cache c = Cache.getFrom(cxt.getContext());
					
					@Override
					public void run() {
						Node subj = pattern.getSubject();
						
						if (subj.isURI()) {
							fetchIfPossible(subj);
						} else if (subj.isVariable()) {
							// If the variable is unbound or bound to a non-URI, nothing is
							// fetched, and matching still runs against the models already cached.
							Node n = binding.get(Var.alloc(subj));
							
							if (n != null && n.isURI()) {
								fetchIfPossible(n);
							}
						}

						// Matching runs after the fetch, so newly fetched triples are visible
						// through the union graph. The matcher is tracked in a context of its own,
						// as the query's iterator list is not safe for concurrent tasks.
						QueryIter forward = new TripleMapper(binding, pattern, new ExecutionContext(
								cxt.getContext(), cxt.getActiveGraph(), cxt.getDataset(), cxt.getExecutor()));
						
						while (forward.hasNext()) {
							deque.addBinding(forward.nextBinding());
						}
					}
					
					// Fetches only when the URI is not cached yet. Any failure becomes a
					// RuntimeException that fails the task, and so the whole query.
					private void fetchIfPossible(Node uri) {
						Model m = c.getModel(uri.getURI());
						
						if (m == null) {
							try {
								m = c.fetch(new URI(uri.getURI()));
							} catch (URISyntaxException e) {
								throw new RuntimeException("Invalid subject URI - cannot fetch from <" + 
										uri + ">.", e);
							} catch (Throwable e) {
								throw new RuntimeException("Error fetching from <" + 
										uri + ">.", e);
							}
						}		
					}
				};
			}
		});
	}
	
	static class TripleMapper extends QueryIter {
		private Node s;
		private Node p;
		private Node o;
		
		private Binding binding;
		private ClosableIterator<Triple> graphIter;
		/**
		 * One-binding lookahead. null means nothing is buffered.
		 */
		private Binding slot = null;

		TripleMapper(Binding binding, Triple pattern, ExecutionContext cxt) {
			super(cxt);
			s = substitute(pattern.getSubject(), binding);
			p = substitute(pattern.getPredicate(), binding);
			o = substitute(pattern.getObject(), binding);
			this.binding = binding;

			// Variables that are still free become Node.ANY, so the graph find treats them as
			// wildcards.
			Node s2 = tripleNode(s);
			Node p2 = tripleNode(p);
			Node o2 = tripleNode(o);

			Graph graph = cxt.getActiveGraph();
			graphIter = graph.find(s2, p2, o2);
		}

		private Node tripleNode(Node node) {
			if (node.isVariable())
				return Node.ANY;
			return node;
		}

		/**
		 * Variables that the binding leaves unbound are returned unchanged and stay variables.
		 */
		private Node substitute(Node node, Binding binding) {
			if (Var.isVar(node)) {
				Node x = binding.get(Var.alloc(node));
				if (x != null)
					return x;
			}
			return node;
		}

		/**
		 * Returns null when a triple contradicts a repeated variable. Example: pattern ?x :p ?x
		 * with ?x unbound and triple :a :p :b. The subject binds ?x to :a, then the object :b
		 * differs from :a, so the triple is dropped.
		 */
		private Binding mapper(Triple triple) {
			Binding results = new BindingMap(binding);

			if (!insert(s, triple.getSubject(), results))
				return null;
			if (!insert(p, triple.getPredicate(), results))
				return null;
			if (!insert(o, triple.getObject(), results))
				return null;
			return results;
		}

		/**
		 * Constant positions always pass, because the graph find already matched them.
		 */
		private static boolean insert(Node inputNode, Node outputNode,
				Binding results) {
			if (!Var.isVar(inputNode))
				return true;

			Var v = Var.alloc(inputNode);
			Node x = results.get(v);
			if (x != null)
				return outputNode.equals(x);

			results.add(v, outputNode);
			return true;
		}

		/**
		 * Like mapper, but counts the newly added variables and returns the original binding
		 * itself when none were added.
		 */
		private Binding _mapper(Triple triple) {
			Binding results = new BindingMap(binding);
			int z = 0;

			int x = _insert(s, triple.getSubject(), results);
			if (x == -1)
				return null;
			z += x;

			int x1 = _insert(p, triple.getPredicate(), results);
			if (x1 == -1)
				return null;
			z += x1;

			int x2 = _insert(o, triple.getObject(), results);
			if (x2 == -1)
				return null;
			z += x2;

			if (z == 0)
				return binding;

			return results;
		}

		private static int _insert(Node inputNode, Node outputNode,
				Binding results) {
			if (!Var.isVar(inputNode))
				return 0;

			Var v = Var.alloc(inputNode);
			Node x = results.get(v);
			if (x != null)
				return outputNode.equals(x) ? 0 : -1;
			else {
				results.add(v, outputNode);
				return 1;
			}
		}

		@Override
		protected boolean hasNextBinding() {
			if (slot != null)
				return true;

			// Skips triples that mapper rejects until one maps or the graph iterator is exhausted.
			for (; graphIter.hasNext() && slot == null;) {
				Triple t = graphIter.next();
				slot = mapper(t);
			}

			return slot != null;
		}

		@Override
		protected Binding moveToNextBinding() {
			// Maintain invariant.
			hasNextBinding();
			// When nothing remains, slot is still null, so null is returned.
			Binding result = slot;
			slot = null;
			return result;
		}

		@Override
		protected void closeIterator() {
			// Nulling the iterator after closing it makes a repeated close harmless.
			if (graphIter != null)
				NiceIterator.close(graphIter);
			graphIter = null;
		}
	}
	static int countMapper = 0; 
}
