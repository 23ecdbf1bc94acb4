/*
 * For each input binding, runs a task built by the factory on a thread pool. The tasks push their
 * result bindings into a shared DequeQueryIterator, which this iterator then reads. The
 * constructor drains the input, submits every task, waits for all of them, rethrows any task
 * failure and only then marks the deque finished, so construction blocks until all the work is
 * done. Null or empty input marks the deque finished at once, and the iterator yields nothing.
 */
package at.jku.multiarq;

import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIter1;
import com.hp.hpl.jena.sparql.util.ALog;
import com.hp.hpl.jena.sparql.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryIterParallelRepeatApply extends QueryIter1 {

	private static final Logger log = LoggerFactory.getLogger(QueryIterParallelRepeatApply.class);

	int count = 0;
	private final DequeQueryIterator deque;
	private final ExecutorService execService;

	public QueryIterParallelRepeatApply(QueryIterator input,
			ExecutionContext context, SubQueryProcessFactory factory) {
		super(input, context);

		deque = new DequeQueryIterator(input, context);
		// A cached pool starts threads as needed, so all tasks submitted for the input can run
		// concurrently.
		execService = Executors.newCachedThreadPool();

		if (input == null) {
			ALog.fatal(this, "[QueryIterParallelRepeatApply] Repeated application to null input iterator");
			deque.subProcFinished();
			return;
		}

		if (!input.hasNext()) {
			getInput().close();
			deque.subProcFinished();
			return;
		}

		List<Future<?>> results = new ArrayList<Future<?>>();
		while (input.hasNext()) {
			Binding binding = input.next();
			
			Runnable task = factory.create(binding, deque);
			results.add(execService.submit(task));
		}
		
		// shutdown lets the submitted tasks finish, and the wait has practically no time limit.
		execService.shutdown();
		try {
			execService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			// A failed task fails the query, so its binding's results are not silently missing.
			for (Future<?> result : results) {
				// Futures are checked in submission order, so the failure reported is that of the
				// earliest failing binding in input order.
				result.get();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while waiting for " +
					"termination of sub query processes.", e);
		} catch (ExecutionException e) {
			throw new RuntimeException("Sub query process failed.", e.getCause());
		}
		
		// Every task has finished by this point, so the deque ends as soon as it is drained and
		// never blocks the reader.
		deque.subProcFinished();
	}

	@Override
	protected boolean hasNextBinding() {
		if (isFinished())
			return false;

		return deque.hasNext();
	}

	@Override
	protected Binding moveToNextBinding() {
		if (!hasNextBinding())
			throw new NoSuchElementException(Utils.className(this)
					+ ".next()/finished");

		return deque.nextBinding();
	}

	@Override
	protected void closeSubIterator() {
		// Closing this iterator closes the shared deque as well.
		if (deque != null)
			deque.close();
	}

	public interface SubQueryProcessFactory {
		Runnable create(Binding binding, DequeQueryIterator deque);
	}
}
