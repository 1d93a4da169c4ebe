/*
 * Declares one callback that takes a recipient string and returns an int.
 */
package zenvizo.tools;

public interface EmailAccepter{
  public int acceptRcpt(String rcpt);
}
