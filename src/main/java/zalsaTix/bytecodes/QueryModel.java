/*
 * Holds the parsed form of a query: Cond trees for the where clause and a Statement with the
 * table, order, limit and the plan fields that QueryParser.plan fills in. Statements from parse
 * are shared through the schema's query cache, so bind works on a copy before setting type and
 * args. copy shares the where tree and the orderBy, desc and range arrays rather than cloning
 * them, so a change to one would show in every copy.
 */
package zalsaTix.bytecodes;

import java.util.List;

/**
 * A parsed query: its table, condition tree, order and limit, the plan chosen for it, and, once
 * bound, its arguments and the class its rows are read as.
 */
public final class QueryModel {

    /**
     * A condition: a comparison (op is one of == != < <= > >=, arg the index of its '?'), or the
     * parts of an '&' or '|' (op is "&" or "|").
     */
    public static final class Cond {

        public final String op;
        public final String column;
        /**
         * As the parser builds them, inner nodes have a null column and arg -1.
         */
        public final int arg;
        public final List<Cond> parts;

        Cond(String op, String column, int arg, List<Cond> parts) {
            this.op = op;
            this.column = column;
            this.arg = arg;
            this.parts = parts;
        }

        /**
         * A null parts list is what marks a comparison; inner nodes always carry a list.
         */
        boolean isLeaf() {
            return parts == null;
        }

        @Override
        public String toString() {
            if (isLeaf()) {
                return column + " " + op + " ?";
            }
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < parts.size(); i++) {
                sb.append(i == 0 ? "" : " " + op + " ").append(parts.get(i));
            }
            return sb.append(')').toString();
        }
    }

    public static final class Statement {

        /**
         * The index the plan scans (the primary key's when none serves).
         */
        public String indexName;
        /**
         * Rows are filtered beyond the index range.
         */
        public boolean scan;
        /**
         * Rows are sorted in memory.
         */
        public boolean sort;

        public TableInfo table;
        public Cond where;
        /**
         * Empty by default, so loops over the order run zero times when there is no order by.
         * desc[i] belongs to orderBy[i].
         */
        public String[] orderBy = new String[0];
        public boolean[] desc = new boolean[0];
        /**
         * Limit's skip and count as literals, or the index of their '?' (else -1); count -1 is no limit.
         */
        boolean limited;
        long skip;
        long count = -1;
        int skipArg = -1;
        int countArg = -1;
        /**
         * The number of '?' in the text.
         */
        public int params;
        /**
         * The column the index range is on, the comparisons that bound it, and whether the index is
         * walked backwards.
         */
        TableInfo.Column rangeColumn;
        Cond[] range = new Cond[0];
        boolean reverse;

        /**
         * Set by bind only.
         */
        public Class<?> type;
        public Object[] args;

        /**
         * Leaves type and args unset for bind to fill.
         */
        Statement copy() {
            Statement s = new Statement();
            s.indexName = indexName;
            s.scan = scan;
            s.sort = sort;
            s.table = table;
            s.where = where;
            s.orderBy = orderBy;
            s.desc = desc;
            s.limited = limited;
            s.skip = skip;
            s.count = count;
            s.skipArg = skipArg;
            s.countArg = countArg;
            s.params = params;
            s.rangeColumn = rangeColumn;
            s.range = range;
            s.reverse = reverse;
            return s;
        }

        @Override
        public String toString() {
            // Rebuilds query text for error messages. A limit value that comes from an argument
            // prints as '?' even after binding.
            StringBuilder sb = new StringBuilder("from ").append(table.name);
            if (where != null) {
                sb.append(" where ").append(where);
            }
            for (int i = 0; i < orderBy.length; i++) {
                sb.append(i == 0 ? " order by " : ", ").append(orderBy[i]).append(desc[i] ? " desc" : "");
            }
            if (limited) {
                sb.append(" limit ").append(skipArg < 0 ? String.valueOf(skip) : "?").append(", ")
                        .append(countArg < 0 ? String.valueOf(count) : "?");
            }
            return sb.toString();
        }
    }
}
