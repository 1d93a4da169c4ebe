/*
 * Stand-in for sun.rmi.rmic.Main of JDK 8 (the RMI stub compiler, which JDK 17 no longer has, and
 * which no served package replaces: since JDK 5 RMI makes its stubs at run time). It generates
 * nothing: compile() says that rmic is not available and fails.
 */
package sun.rmi.rmic;

import java.io.OutputStream;
import java.io.PrintStream;

public class Main {
  OutputStream out;
  String program;

  public Main(OutputStream out, String program) {
    this.out = out;
    this.program = program;
  }

  public boolean compile(String[] argv) {
    new PrintStream(out, true).println(program + "rmic: not available in this runtime (RMI stubs are made at run time)");
    return false;
  }
}
