package zalsaTix.bytecodes;

public final class Queries {

    public static <V> RecordIterable<V> select(DbTransaction tx, QueryModel.Statement statement, long timeout,
            boolean exact) {
        throw new UnsupportedOperationException("issue 5: query language");
    }
}
