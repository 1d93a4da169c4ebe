/*
 * Adds nothing to MainTable; it only types the entries of the linkedTable array.
 */
package zenvizo.port.dao;

public class LinkedTable extends MainTable
{
}
