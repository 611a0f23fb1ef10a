package kd.tmc.tda.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.report.ReportFormRunner;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

/** Runs a report form as the start class does, on the sample data and the given extra rows. */
public class FormRun {
    public final List<AbstractReportColumn> columns = new ArrayList<>();
    public final List<Row> rows = new ArrayList<>();
    public String[] fields;

    public FormRun(String form, String... filter) throws Throwable {
        AbstractReportListDataPlugin plugin = ReportFormRunner.createPlugin(form, columns);
        plugin.getColumns(columns);
        DataSet ds = plugin.query(ReportFormRunner.createParam(filter), null);
        fields = ds.getRowMeta().getFieldNames();
        ds.forEach(rows::add);
    }

    public static void load(String... inserts) throws Exception {
        DB.load("stubs/sample.sql");
        for (String insert : inserts) {
            DB.execute(insert, List.of());
        }
    }

    /** The fields' values as "field=value ...". */
    public static String values(Row row, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            Object value = row.get(field);
            text.append(text.length() == 0 ? "" : " ").append(field).append('=')
                    .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
        }
        return text.toString();
    }

    /** The row whose field holds the value; with sumlevel, the one of that level. */
    public Row row(String field, Object value, int sumLevel) {
        return rows.stream().filter(r -> value.equals(r.get(field)) && (r.get("sumlevel") == null
                || ((Number) r.get("sumlevel")).intValue() == sumLevel)).findFirst().orElse(null);
    }
}
