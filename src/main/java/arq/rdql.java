/*
 * Puts an RDQL syntax flag in front of the given arguments, installs the threaded fetching
 * executor factory in the global ARQ context, then runs the query command with the new argument
 * array.
 */
package arq;

import at.jku.multiarq.OpThreadedExecutor;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.sparql.engine.main.QC;

import java.util.ArrayList;
import java.util.List;

/** Runs the query command with RDQL as the query syntax. */
public class rdql {

	public static void main(String ... argv) {
		List<String> argList = new ArrayList<String>();
		for (int i = 0; i < argv.length; i++) {
			argList.add(argv[i]);
		}
		argList.add(0, "--syntax=rdql");
		argv = argList.toArray(argv);
		QC.setFactory(ARQ.getContext(), OpThreadedExecutor.getFactory());
		query.main(argv);
	}
	
}
