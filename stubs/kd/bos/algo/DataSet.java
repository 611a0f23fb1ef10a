// Stand-in for the host platform's data engine: a data set is a query over the one in-memory H2
// database of kd.bos.db.DB. Each operation returns a new data set whose SQL wraps the old one.
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row> {

    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ITEM = Pattern.compile("(?is)\\s*(.*?)(?:\\s+as\\s+(\\w+))?\\s*");

    final String sql;
    final List<Object> params;
    private RowMeta rowMeta;
    private boolean used;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    /** As in the host, a data set is read once: reuse goes through copy(). */
    private DataSet use() {
        if (used) {
            throw new IllegalStateException("data set read twice without copy(): " + sql);
        }
        used = true;
        return this;
    }

    private DataSet wrap(String select, String where, List<?> whereParams) {
        use();
        List<Object> all = new ArrayList<>(params);
        all.addAll(whereParams);
        return new DataSet("SELECT " + select + " FROM (" + sql + ") t" + where, all);
    }

    private DataSet wrap(String select) {
        return wrap(select, "", Collections.emptyList());
    }

    /** The host's dialect: x != NULL and x = NULL test for null, and a parameter name becomes ?. */
    private static String translate(String expr, Map<String, ?> namedParams, List<Object> bound) {
        expr = expr.replaceAll("(?i)(!=|<>)\\s*NULL\\b", "IS NOT NULL").replaceAll("(?i)=\\s*NULL\\b", "IS NULL");
        Matcher m = TOKEN.matcher(expr);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group();
            if (!namedParams.containsKey(name)) {
                continue;
            }
            Object value = namedParams.get(name);
            String marks = "?";
            if (value instanceof Collection) {
                bound.addAll((Collection<?>) value);
                marks = "(" + String.join(", ", Collections.nCopies(((Collection<?>) value).size(), "?")) + ")";
            } else {
                bound.add(value);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(marks));
        }
        return m.appendTail(out).toString();
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    public DataSet union(DataSet[] others) {
        use();
        List<Object> all = new ArrayList<>(params);
        StringBuilder text = new StringBuilder("(SELECT * FROM (" + sql + ") t)");
        for (DataSet other : others) {
            text.append(" UNION ALL (SELECT * FROM (").append(other.use().sql).append(") t)");
            all.addAll(other.params);
        }
        return new DataSet(text.toString(), all);
    }

    public DataSet copy() {
        return new DataSet(sql, params);
    }

    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    public DataSet filter(String expr, Map<String, ?> namedParams) {
        List<Object> bound = new ArrayList<>();
        String where = " WHERE " + translate(expr, namedParams, bound);
        return wrap("*", where, bound);
    }

    public DataSet where(String expr, Map<String, ?> namedParams) {
        return filter(expr, namedParams);
    }

    public DataSet select(String items) {
        return wrap(items);
    }

    public DataSet select(String[] items) {
        return wrap(String.join(", ", items));
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    public DataSet addFields(String[] exprs, String[] names) {
        StringBuilder items = new StringBuilder("t.*");
        for (int i = 0; i < exprs.length; i++) {
            items.append(", ").append(exprs[i]).append(" AS ").append(names[i]);
        }
        return wrap(items.toString());
    }

    public DataSet addNullField(String name) {
        return addField("NULL", name);
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        List<String> items = new ArrayList<>();
        for (String field : getRowMeta().getFieldNames()) {
            int i = indexOf(names, field);
            items.add(i < 0 ? field : "(" + exprs[i] + ") AS " + field);
        }
        return wrap(String.join(", ", items));
    }

    /** One set per filter with the rows where it holds; with withOther, one more with the rest. */
    public DataSet[] splitByFilter(String[] filters, boolean withOther) {
        use();
        List<DataSet> sets = new ArrayList<>();
        for (String f : filters) {
            sets.add(copy().filter(f));
        }
        if (withOther) {
            sets.add(copy().filter("NOT COALESCE((" + String.join(") OR (", filters) + "), FALSE)"));
        }
        return sets.toArray(new DataSet[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(use(), fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(use(), right.use());
    }

    public DataSet orderBy(String[] fields) {
        return wrap("*", " ORDER BY " + String.join(", ", fields), Collections.emptyList());
    }

    public boolean isEmpty() {
        return query("SELECT 1 FROM (" + sql + ") t LIMIT 1").isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return use().query(sql).iterator();
    }

    private List<Row> query(String text) {
        try (PreparedStatement ps = DB.prepare(text, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n" + text, e);
        }
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            try (PreparedStatement ps = DB.prepare(sql, Collections.emptyList())) {
                ResultSetMetaData md = ps.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                DataType[] types = new DataType[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    types[i] = DataType.of(md.getColumnTypeName(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
                }
                rowMeta = new RowMeta(names, types);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
            }
        }
        return rowMeta;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A left join: on(left, right), then select, then finish. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String on;
        private String items;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on = "l." + leftField + " = r." + rightField;
            return this;
        }

        /** A plain name in an item is a field of its own side. */
        public JoinDataSet select(String[] leftItems, String[] rightItems) {
            items = Arrays.stream(leftItems).map(i -> qualify(i, "l"))
                    .collect(Collectors.joining(", "))
                    + (rightItems.length == 0 ? "" : ", " + Arrays.stream(rightItems).map(i -> qualify(i, "r")).collect(Collectors.joining(", ")));
            return this;
        }

        /** A plain name is the left side's field when the left has it, else the right's. */
        public JoinDataSet select(String[] fields) {
            List<String> leftNames = Arrays.asList(left.getRowMeta().getFieldNames());
            items = Arrays.stream(fields).map(i -> qualify(i, leftNames.stream().anyMatch(i.trim()::equalsIgnoreCase) ? "l" : "r"))
                    .collect(Collectors.joining(", "));
            return this;
        }

        private static String qualify(String item, String side) {
            Matcher m = ITEM.matcher(item);
            m.matches();
            String expr = m.group(1);
            if (!expr.matches("[A-Za-z_]\\w*")) {
                return item;
            }
            return side + "." + expr + " AS " + (m.group(2) == null ? expr : m.group(2));
        }

        public DataSet finish() {
            List<Object> all = new ArrayList<>(left.params);
            all.addAll(right.params);
            return new DataSet("SELECT " + items + " FROM (" + left.sql + ") l LEFT JOIN (" + right.sql + ") r ON " + on, all);
        }
    }
}
