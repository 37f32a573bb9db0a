/*
 * Tokenizes the query text in the constructor, then parses it by recursive descent with pos as the
 * cursor over the tokens. Each '?' is numbered in order of appearance through params. statement
 * builds the Statement, and plan chooses the index, the range comparisons, and whether rows are
 * filtered, sorted or walked backwards. parse caches the planned statement per text in the
 * schema's queries map under its lock, and bind copies it per execution with converted arguments.
 * Keywords match case-insensitively, and '|' binds looser than '&'.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Parses and plans `from Table [where Cond] [order by Col [desc] {, Col [desc]}] [limit Skip, Count]`.
 */
public final class QueryParser {

    private static final List<String> OPS = Arrays.asList("==", "!=", "<", "<=", ">", ">=");

    private final String ql;
    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private int params;

    private QueryParser(String ql) {
        this.ql = ql;
        int i = 0;
        // Tokens are runs of identifier characters (names, keywords and digits alike), an operator
        // char followed by '=', or one of the single symbols. Example: "a<=?" gives a, <=, ?. A
        // lone '=' or '!', or a '-', fails.
        while (i < ql.length()) {
            char c = ql.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i = j;
                continue;
            }
            if (Character.isJavaIdentifierPart(c)) {
                while (j < ql.length() && Character.isJavaIdentifierPart(ql.charAt(j))) {
                    j++;
                }
            } else if ("=!<>".indexOf(c) >= 0 && j < ql.length() && ql.charAt(j) == '=') {
                j++;
            } else if ("<>&|(),?".indexOf(c) < 0) {
                fail("bad token '" + c + "' at " + i);
            }
            tokens.add(ql.substring(i, j));
            i = j;
        }
    }

    private <T> T fail(String msg) {
        return Errors.raise(msg + " in query: " + ql);
    }

    private String peek() {
        // Returns "" at the end so accept and equals checks fail quietly instead of indexing past
        // the list.
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            fail("unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        // Case-insensitive, so FROM and Where are accepted; symbols go through the same test.
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            fail(pos < tokens.size() ? "expected '" + word + "' but found '" + peek() + "'"
                    : "unexpected end, expected '" + word + "'");
        }
    }

    private String name() {
        String t = next();
        // Rejects digit runs and symbols; keywords still pass as names.
        if (!Character.isJavaIdentifierStart(t.charAt(0))) {
            fail("expected a name but found '" + t + "'");
        }
        return t;
    }

    /**
     * Overflowing or non-numeric text raises a limit error.
     */
    private long number(String t) {
        try {
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            return fail("bad limit value '" + t + "'");
        }
    }

    /**
     * or collects and-terms, and and collects primaries, so a | b & c parses as a | (b & c).
     */
    private QueryModel.Cond or() {
        return list("|", and());
    }

    private QueryModel.Cond and() {
        return list("&", primary());
    }

    private QueryModel.Cond list(String op, QueryModel.Cond first) {
        // Without the operator the first operand comes back unchanged, so a single comparison
        // stays a leaf.
        if (!peek().equals(op)) {
            return first;
        }
        List<QueryModel.Cond> parts = new ArrayList<QueryModel.Cond>();
        QueryModel.Cond c = first;
        while (true) {
            // (A & B) & C is kept as A & B & C
            if (op.equals(c.op)) {
                parts.addAll(c.parts);
            } else {
                parts.add(c);
            }
            if (!accept(op)) {
                return new QueryModel.Cond(op, null, -1, parts);
            }
            // The next operand is parsed one level down, matching the precedence above.
            c = op.equals("|") ? and() : primary();
        }
    }

    /**
     * Either a parenthesized group or column op '?'; the right side is always a placeholder, never
     * a literal.
     */
    private QueryModel.Cond primary() {
        if (accept("(")) {
            QueryModel.Cond c = or();
            expect(")");
            return c;
        }
        String column = name();
        String op = next();
        if (!OPS.contains(op)) {
            fail("bad operator '" + op + "' after " + column);
        }
        expect("?");
        // The argument index is the placeholder's position in the text. In "a == ? & b < ? limit
        // ?, ?" the args are 0 and 1, then 2 and 3 for skip and count.
        return new QueryModel.Cond(op, column, params++, null);
    }

    private QueryModel.Statement statement(Schema schema) {
        QueryModel.Statement s = new QueryModel.Statement();
        expect("from");
        String table = name();
        // The table is resolved at parse time, so the plan uses that schema's indexes.
        LookupResult lr = schema.lookup(table);
        if (!lr.found) {
            fail("unknown table " + table);
        }
        s.table = (TableInfo) lr.value;
        if (accept("where")) {
            s.where = or();
        }
        if (accept("order")) {
            expect("by");
            List<String> cols = new ArrayList<String>();
            List<Boolean> desc = new ArrayList<Boolean>();
            do {
                cols.add(name());
                // "asc" is optional and means the same as no direction.
                boolean d = accept("desc");
                if (!d) {
                    accept("asc");
                }
                desc.add(d);
            } while (accept(","));
            s.orderBy = cols.toArray(new String[cols.size()]);
            s.desc = new boolean[cols.size()];
            for (int i = 0; i < s.desc.length; i++) {
                s.desc[i] = desc.get(i);
            }
        }
        if (accept("limit")) {
            s.limited = true;
            // A limit needs both skip and count, each a literal or '?'.
            String t = next();
            if (t.equals("?")) {
                s.skipArg = params++;
            } else {
                s.skip = number(t);
            }
            expect(",");
            t = next();
            if (t.equals("?")) {
                s.countArg = params++;
            } else {
                s.count = number(t);
            }
        }
        // Leftover tokens after the clauses fail.
        if (pos < tokens.size()) {
            fail("unexpected '" + peek() + "'");
        }
        s.params = params;
        plan(s);
        return s;
    }

    /**
     * Takes the first index whose leading column has a comparison in the top-level '&' list, else
     * the primary key whole; marks scan and sort.
     */
    private static void plan(QueryModel.Statement s) {
        List<QueryModel.Cond> top = new ArrayList<QueryModel.Cond>();
        // Only a top-level leaf, or the top-level parts of an "&", can narrow. A where with '|' at
        // the top gets no range and a full primary-key walk.
        if (s.where != null && s.where.isLeaf()) {
            top.add(s.where);
        } else if (s.where != null && s.where.op.equals("&")) {
            top.addAll(s.where.parts);
        }
        TableInfo.Index used = null;
        List<QueryModel.Cond> range = new ArrayList<QueryModel.Cond>();
        // Indexes are tried in getIndexes order, and the first with any usable comparison on its
        // leading column wins. range is still empty whenever the loop moves on.
        for (TableInfo.Index index : s.table.getIndexes()) {
            for (QueryModel.Cond c : top) {
                // "!=" can't bound a range, and only the leading index column counts.
                if (c.isLeaf() && !c.op.equals("!=") && c.column.equals(index.columns[0].name)) {
                    range.add(c);
                }
            }
            if (!range.isEmpty()) {
                used = index;
                break;
            }
        }
        // Example: a == ? & b > ? with an index on a gives range [a == ?], one of two top parts,
        // so scan is true. Rows re-checks the whole where whatever scan says.
        s.scan = s.where != null && (used == null || range.size() < top.size());
        if (used == null) {
            used = s.table.getPrimaryKey();
        } else {
            s.rangeColumn = used.columns[0];
        }
        s.indexName = used.name;
        s.range = range.toArray(new QueryModel.Cond[range.size()]);
        // Order is served when orderBy is a prefix of the index columns all in one direction. With
        // index (a, b), order by a desc, b desc walks backwards, while order by a, b desc sorts.
        // No order by counts as served, with no reverse.
        boolean served = s.orderBy.length <= used.columns.length;
        for (int i = 0; served && i < s.orderBy.length; i++) {
            served = s.orderBy[i].equals(used.columns[i].name) && s.desc[i] == s.desc[0];
        }
        s.sort = !served;
        s.reverse = served && s.orderBy.length > 0 && s.desc[0];
    }

    public static QueryModel.Statement parse(String ql, DbTransaction tx) {
        // Keyed by the exact text, so differently spaced texts are planned separately. Parsing
        // happens inside the lock, so concurrent first requests parse once.
        Map<String, Schema.Query> queries = tx.getSchema().queries;
        synchronized (queries) {
            Schema.Query q = queries.get(ql);
            if (q == null) {
                q = new Schema.Query(new QueryParser(ql).statement(tx.getSchema()));
                queries.put(ql, q);
            }
            // Counts every request for the text, the first included. The returned statement is
            // shared and must be bound through bind, not in place.
            q.count++;
            return q.statement;
        }
    }

    /**
     * A new statement carrying the arguments and the class rows are read as; range values are
     * converted to their column's type.
     */
    public static QueryModel.Statement bind(Class<?> cls, QueryModel.Statement statement, Object[] args) {
        // Copied so the cached plan never holds one caller's arguments.
        QueryModel.Statement s = statement.copy();
        s.type = cls;
        // Cloned so conversions below don't write into the caller's array; null means no
        // arguments.
        s.args = args == null ? new Object[0] : args.clone();
        // Extra arguments are ignored. Fewer raise an error: 2 args for 3 params reports missing
        // argument 3 of 3.
        if (s.args.length < s.params) {
            Errors.raise("missing argument " + (s.args.length + 1) + " of " + s.params + " for: " + s);
        }
        // Only range arguments are converted to the column type, for the index scan; the others
        // reach matches as given. rangeColumn is set whenever range is non-empty, since plan sets
        // both from the same index.
        for (QueryModel.Cond c : s.range) {
            s.args[c.arg] = Serializers.convert(s.args[c.arg], s.rangeColumn.type.type);
        }
        // Limit placeholders become long here and replace the literal defaults.
        if (s.skipArg >= 0) {
            s.skip = Serializers.convert(s.args[s.skipArg], Long.class);
        }
        if (s.countArg >= 0) {
            s.count = Serializers.convert(s.args[s.countArg], Long.class);
        }
        // For classes other than maps and Object, every column of the where and the order by must
        // be a property PropertyAccessor knows; otherwise binding fails.
        if (!Map.class.isAssignableFrom(cls) && cls != Object.class) {
            PropertyAccessor pa = PropertyAccessor.of(cls);
            List<String> columns = new ArrayList<String>(Arrays.asList(s.orderBy));
            columns(s.where, columns);
            for (String c : columns) {
                if (pa.typeOf(c) == null) {
                    Errors.raise("unknown column " + c + " of " + cls.getName() + " in: " + s);
                }
            }
        }
        return s;
    }

    /**
     * Collects leaf columns depth-first, duplicates kept.
     */
    private static void columns(QueryModel.Cond c, List<String> out) {
        if (c != null && c.isLeaf()) {
            out.add(c.column);
        } else if (c != null) {
            for (QueryModel.Cond p : c.parts) {
                columns(p, out);
            }
        }
    }
}
