/*
 * Holds one Schema in a public final field, set once by the constructor and read directly by
 * callers.
 */
package zalsaTix.bytecodes;

/**
 * The schema a transaction reads: the current one, or the one it is building.
 */
public final class SchemaReader {

    public final Schema schema;

    public SchemaReader(Schema schema) {
        this.schema = schema;
    }
}
