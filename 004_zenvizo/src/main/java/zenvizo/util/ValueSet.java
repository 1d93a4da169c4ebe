/*
 * Plain mutable pair of an int value and an int position.
 */
package zenvizo.util;

class ValueSet{
    public int value;
    public int pos;
}
