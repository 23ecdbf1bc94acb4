package arq;

import java.util.ArrayList;
import java.util.List;

/** Runs the query command with RDQL as the query syntax. */
public class rdql {

	public static void main(String ... argv) {
		List<String> argList = new ArrayList<String>();
		for (int i = 0; i < argv.length; i++) {
			argList.add(argv[i]);
		}
		// The syntax option goes first, ahead of every user-given argument.
		argList.add(0, "--syntax=rdql");
		argv = argList.toArray(argv);
		query.main(argv);
	}
	
}
