/*
 * Immutable lookup outcome; found tells a missing entry apart from one whose value is null.
 */
package zalsaTix.bytecodes;

public final class LookupResult {

    public final boolean found;
    public final Object value;

    public LookupResult(boolean found, Object value) {
        this.found = found;
        this.value = value;
    }
}
