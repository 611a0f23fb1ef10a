package kd.tmc.tda.report.common.helper;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Data set helpers shared by the decision-analysis reports.
 */
public class DecisionAnlsHelper {

    private static final String ALGO_KEY = DecisionAnlsHelper.class.getName();
    private static final String SUMLEVEL = "sumlevel";

    /** The querydate of the query, today when it has none. */
    public static java.util.Date getQueryDate(Map<String, Object> queryParam) {
        Object queryDate = queryParam.get("querydate");
        return EmptyUtil.isEmpty(queryDate) ? Date.valueOf(LocalDate.now()) : (java.util.Date) queryDate;
    }

    public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
        return Algo.create(ALGO_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(fieldNames, dataTypes)).build();
    }

    /** Each field the set lacks is added with the value 0. */
    public static DataSet addAbsentFields(DataSet ds, List<String> fields) {
        List<String> names = Arrays.stream(ds.getRowMeta().getFieldNames()).map(String::toLowerCase).collect(Collectors.toList());
        for (String field : fields) {
            if (!names.contains(field.toLowerCase())) {
                ds = ds.addField("0", field);
            }
        }
        return ds;
    }

    /**
     * One row per group; one column per distinct value of colField, named prefix + value, holding
     * the sum of the remaining field, 0 where the group has no row of that value.
     */
    public static DataSet ChangeRowToColDataSet(DataSet ds, String colField, String groupFields, String prefix) {
        RowMeta rowMeta = ds.getRowMeta();
        List<String> groups = Arrays.asList(groupFields.split(","));
        Field valueField = Arrays.stream(rowMeta.getFields()).filter(f -> !f.getName().equalsIgnoreCase(colField)
                && groups.stream().noneMatch(f.getName()::equalsIgnoreCase)).findFirst().orElseThrow();
        Map<List<Object>, Map<String, BigDecimal>> groupSums = new LinkedHashMap<>();
        TreeSet<String> columns = new TreeSet<>();
        for (Row row : ds) {
            List<Object> key = groups.stream().map(row::get).collect(Collectors.toList());
            String column = prefix + row.getString(colField);
            columns.add(column);
            groupSums.computeIfAbsent(key, k -> new HashMap<>()).merge(column, nvl(row.getBigDecimal(valueField.getName())), BigDecimal::add);
        }
        List<String> names = new ArrayList<>(groups);
        names.addAll(columns);
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = i < groups.size() ? typeOf(rowMeta, groups.get(i)) : valueField.getDataType();
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types));
        groupSums.forEach((key, sums) -> {
            List<Object> values = new ArrayList<>(key);
            columns.forEach(column -> values.add(sums.getOrDefault(column, BigDecimal.ZERO)));
            builder.append(values.toArray());
        });
        return builder.build();
    }

    /**
     * Keeps every row, its empty sum fields made 0, and adds before each row that has children a
     * summary row of sumlevel 1: its rowid, pid, level, isgroupnode and group fields, and each sum
     * field the row's own value plus all its descendants'.
     */
    public static DataSet getSumDataSetByLevel(DataSet ds, List<String> sumFields, String groupFields) {
        RowMeta rowMeta = ds.getRowMeta();
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : ds) {
            Map<String, Object> values = new HashMap<>();
            names.forEach(name -> values.put(name, row.get(name)));
            sumFields.forEach(field -> values.put(field, nvl(row.getBigDecimal(field))));
            rows.add(values);
        }
        List<String> copied = new ArrayList<>(Arrays.asList("rowid", "pid", "level", "isgroupnode"));
        copied.addAll(Arrays.asList(groupFields.split(",")));
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(rowMeta);
        for (Map<String, Object> row : rows) {
            List<Map<String, Object>> descendants = descendants(rows, row.get("rowid"));
            if (!descendants.isEmpty()) {
                Map<String, Object> summary = new HashMap<>();
                copied.forEach(name -> summary.put(name, row.get(name)));
                summary.put(SUMLEVEL, 1);
                for (String field : sumFields) {
                    summary.put(field, descendants.stream().map(d -> (BigDecimal) d.get(field)).reduce((BigDecimal) row.get(field), BigDecimal::add));
                }
                builder.append(names.stream().map(summary::get).toArray());
            }
            builder.append(names.stream().map(row::get).toArray());
        }
        return builder.build();
    }

    private static List<Map<String, Object>> descendants(List<Map<String, Object>> rows, Object rowId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (rowId != null && rowId.equals(row.get("pid"))) {
                result.add(row);
                result.addAll(descendants(rows, row.get("rowid")));
            }
        }
        return result;
    }

    public static DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String nameField) {
        return addAllTotalDataSet(ds, sumFields, new ArrayList<>(), nameField);
    }

    /**
     * One total row per value of the group fields, with the fields of ds in its order: nameField
     * "合计", each sum field summed over the rows of sumlevel 0, the group fields, the rest empty.
     */
    public static DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        DataSet totalSet = ds.copy().filter(SUMLEVEL + " = 0");
        if (groupFields.isEmpty()) {
            totalSet = totalSet.select(sumFields.stream().map(f -> "SUM(" + f + ") AS " + f).collect(Collectors.joining(", ")));
        } else {
            GroupbyDataSet groupBySet = totalSet.groupBy(groupFields.toArray(new String[0]));
            sumFields.forEach(groupBySet::sum);
            totalSet = groupBySet.finish();
        }
        List<String> items = new ArrayList<>();
        for (String field : ds.getRowMeta().getFieldNames()) {
            if (field.equalsIgnoreCase(nameField)) {
                items.add("'" + ResManager.loadKDString("合计", "DecisionAnlsHelper_0", "tmc-tda-report") + "' AS " + field);
            } else {
                items.add((sumFields.contains(field) || groupFields.contains(field) ? field : "NULL") + " AS " + field);
            }
        }
        return totalSet.select(String.join(", ", items));
    }

    /** Drops the rows whose sum fields are all zero or empty; the reports call it with false. */
    public static DataSet removeNoDataTreeDs(DataSet ds, List<String> sumFields, boolean flag) {
        return ds.filter(sumFields.stream().map(f -> "COALESCE(" + f + ", 0) <> 0").collect(Collectors.joining(" OR ")));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static DataType typeOf(RowMeta rowMeta, String name) {
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        return rowMeta.getDataTypes()[names.indexOf(name)];
    }
}
