/*
 * Passes bindings from producer threads to a consuming query iterator through a blocking deque.
 * Producers append with addBinding, and the consumer takes bindings from the front. Once
 * subProcFinished has been called, iteration ends as soon as the deque is empty.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIter1;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class DequeQueryIterator extends QueryIter1 {
	
	private final BlockingDeque<Binding> deque;
	private boolean subProcFinished = false;
	
	public DequeQueryIterator(QueryIterator input, ExecutionContext execCxt) {
		super(input, execCxt);
		deque = new LinkedBlockingDeque<Binding>();
	}
	
	public void addBinding(Binding binding) {
		try {
			deque.putLast(binding);
		} catch (InterruptedException e) {
			if (!subProcFinished) {
				throw new RuntimeException("Failed to add binding to deque.", e);
			}
		}
	}
	
	@Override
	protected boolean hasNextBinding() {
		// Stays true while producers may still add bindings, so moveToNextBinding can block in
		// takeFirst until one arrives.
		return !deque.isEmpty() || !subProcFinished;
	}
	
	@Override
	protected Binding moveToNextBinding() {
		try {
			return deque.takeFirst();
		} catch (InterruptedException e) {
			throw new RuntimeException("Failed to take next binding from deque.", e);
		}
	}
	
	public void subProcFinished() {
		subProcFinished = true;
	}

	@Override
	protected void closeSubIterator() {
		
	}
}
