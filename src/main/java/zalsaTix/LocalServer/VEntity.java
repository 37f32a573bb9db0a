/*
 * Mutable record of one table action, with its key, value and length.
 */
package zalsaTix.LocalServer;

public class VEntity<K, V> {

    public String TableName;
    public ActionType ActionType;
    public K Key;
    public V Value;
    public int Length;
}
