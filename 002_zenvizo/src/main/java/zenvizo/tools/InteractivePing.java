package zenvizo.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;

/**
 * It's exactly like the Ping class except after pinging the zenvizo server
 * it waits until it receives a newline on stdin, so that the console
 * stays visible before it closes down.
 */
public class InteractivePing {

	public static void main(String[] args) throws Exception {
		try {
			Ping p = new Ping();
			p.getopts(args);
			// Connection and binding failures are printed as messages. In every case the program
			// waits for ENTER so the console stays open.
			p.isAlive(true);
		}
		catch(ConnectException ce) {
			System.out.println("Zenvizo server is down.");
		}
		catch(NotBoundException ne) {
			System.out.println("Zenvizo server is not bound in this registry.");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Read for a newline
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println();
		System.out.println("Press <ENTER> key to exit.");
		in.readLine();
	}
}
