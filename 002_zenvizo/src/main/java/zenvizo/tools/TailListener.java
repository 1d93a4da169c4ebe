/*
 * Callback for receiving text lines; Tail implements it and registers itself with its FileTailer.
 */
package zenvizo.tools;

public interface TailListener 
{
  /**
   * Tail's implementation accepts calls from any thread and reposts them to the Swing event
   * thread.
   */
  public void writeLine(String line);
}
