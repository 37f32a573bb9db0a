package zalsaTix.bytecodes;

public final class QueryParser {

    public static QueryModel.Statement parse(String ql, DbTransaction tx) {
        throw new UnsupportedOperationException("issue 5: query language");
    }

    public static QueryModel.Statement bind(Class<?> cls, QueryModel.Statement statement, Object[] args) {
        throw new UnsupportedOperationException("issue 5: query language");
    }
}
