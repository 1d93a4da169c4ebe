/*
 * Prints a text file line by line to standard output, like cat, optionally limited to a range of
 * line numbers and pausing a fixed number of milliseconds after each printed line; getOpts must
 * fill the fields before main opens the file.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Réalise une visualisation progessive d'un fichier (ie comme cat mais en temporisant)
 */
public class Catl {
	String file;
	/**
	 * Bounds are 1-based and inclusive; -1 means no bound.
	 */
	int start = -1;
	int end   = -1;
	int tempo = 0;

	public static final void main(String[] args) throws Exception {
		Catl c = new Catl();
		c.getOpts(args);
		BufferedReader in = new BufferedReader(new FileReader(c.file));
		String line;
		int i = 1;
		while ((line = in.readLine()) != null) {
			if ((c.start == -1) || (i >= c.start)) {
				if ((c.end != -1) && (i > c.end))
					break;
				System.out.println(line);
				if (c.tempo > 0) {
					try {
						Thread t = Thread.currentThread();
						t.sleep(c.tempo);
					}
					catch (Throwable t) {
					}
				}
			}
			i++;
		}
	}
	
	public void getOpts(String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Each option takes the next argument as its value; an option in last position, or an
			// unknown argument, is skipped.
			if ((args[i].equals("-s") || args[i].equals("-start") || args[i].equals("--start")) && i < args.length - 1) {
				start = Integer.parseInt(args[++i]);
				continue;
			}
			if ((args[i].equals("-e") || args[i].equals("-end") || args[i].equals("--end")) && i < args.length - 1) {
				end = Integer.parseInt(args[++i]);
				continue;
			}
			if ((args[i].equals("-t") || args[i].equals("-tempo") || args[i].equals("--tempo")) && i < args.length - 1) {
				tempo = Integer.parseInt(args[++i]);
				continue;
			}
			if ((args[i].equals("-f") || args[i].equals("-file") || args[i].equals("--file")) && i < args.length - 1) {
				file = args[++i];
				continue;
			}
		}
	}
}
