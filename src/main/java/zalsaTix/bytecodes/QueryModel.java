package zalsaTix.bytecodes;

/**
 * A parsed query. Filled in by the query issue.
 */
public final class QueryModel {

    public static final class Statement {

        public String indexName;
        public boolean scan;
        public boolean sort;
    }
}
