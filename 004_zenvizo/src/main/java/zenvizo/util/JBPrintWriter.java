/*
 * PrintWriter that prefixes println(String) and println(Object) with "[thread-name] ", but only
 * when JB_PRINT_WRITER_PH is "true" and it wraps System.err or System.out.
 */
package zenvizo.util;

import java.io.OutputStream;
import java.io.PrintWriter;

public class JBPrintWriter
extends PrintWriter
{
   boolean syserr;
   
   private static boolean printThread;
   static
   {
      // Read once at class load; later changes to the property have no effect.
      printThread="true".equals(System.getProperty("JB_PRINT_WRITER_PH"));
   }

   public JBPrintWriter(OutputStream out)
   {
      this(out,false);
   }

   public JBPrintWriter(OutputStream out,boolean autoFlush)
   {
      super(out,autoFlush);

      // Identity test, so a stream that merely wraps System.err does not count.
      if (out==System.err || out==System.out)
         syserr=true;

      if ("true".equals(System.getProperty("TRACE_JB_PRINT_WRITER")))
         new Exception("TRACE_JB_PRINT_WRITER").printStackTrace();
   }
   
   @Override
   public void println(String x)
   {
      if (printThread && syserr) print("["+Thread.currentThread().getName()+"] ");
      super.println(x);
   }

   @Override
   public void println(Object x)
   {
      if (printThread && syserr) print("["+Thread.currentThread().getName()+"] ");
      super.println(x);
   }
   
   public boolean isSystemErr()
   {
      return syserr;
   }
}
