/*
 * Turns epoch milliseconds into readable Date text in the default time zone. One argument is
 * converted once and printed to stderr. With no argument it loops on stdin under a LONG> prompt.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * print date corresponding to long.</br>
 * 
 * interactive or with long in arg.
 */
public class Long2Date
{
   public Long2Date()
   {
   }

   public static void main(String[] args) throws Exception
   {
      if ((args != null) && (args.length>0))
      {
         System.err.println(new java.util.Date(Long.parseLong(args[0])));
         return;
      }
      
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      String line = null;
      System.out.print("LONG> ");
      // The loop stops at end of input or on a line starting with q or Q; a non-numeric line
      // prints its exception and prompts again.
      while (((line = stdin.readLine()) != null) && (!line.startsWith("q")) && (!line.startsWith("Q")))
      {
         try {
            System.out.println(new java.util.Date(Long.parseLong(line)));
         }
         catch (Exception x)
         {
            System.out.println(x);
         }
         
         System.out.print("LONG> ");
      }      
   }
}
