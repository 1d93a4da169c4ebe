/*
 * Adds no members and behaves as TomcatConnectionFactory under another class name.
 */
package zenvizo.util;

public class TomcatJCAFactory extends TomcatConnectionFactory {
}
