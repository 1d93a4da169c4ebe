/*
 * Stand-in for sun.tools.javac.Main of JDK 8 (the old javac entry point, which JDK 17 no longer
 * has): the called members only, handing the compilation on to the JDK's own compiler
 * (javax.tools.ToolProvider.getSystemJavaCompiler()) with the same options, messages going to the
 * given stream.
 */
package sun.tools.javac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main {
  OutputStream out;
  String program;

  public Main(OutputStream out, String program) {
    this.out = out;
    this.program = program;
  }

  public boolean compile(String[] argv) {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null) {
      new java.io.PrintStream(out, true).println(program + "javac: no Java compiler in this runtime");
      return false;
    }
    // One write of the whole output, so that a filter of the stream (tools.WarningOutputStream) sees
    // whole lines.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    boolean ok = compiler.run(null, buf, buf, argv) == 0;
    try {
      buf.writeTo(out);
    } catch (IOException e) {
      return false;
    }
    return ok;
  }
}
