// Stand-in for the host platform's report form, and the start class: loads a data script, reads
// the form's layout from the resources, creates the plug-in the form names, calls getColumns
// with the form's columns and query, and prints the columns and then every row.
// Arguments: FORM DATA.sql key=value ...
package kd.bos.report;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

public class ReportFormRunner {

    public static void main(String[] args) throws Throwable {
        DB.load(args[1]);
        List<AbstractReportColumn> columns = new ArrayList<>();
        AbstractReportListDataPlugin plugin = createPlugin(args[0], columns);
        printColumns(plugin.getColumns(columns), "");
        DataSet ds = plugin.query(createParam(Arrays.copyOfRange(args, 2, args.length)), null);
        String[] names = ds.getRowMeta().getFieldNames();
        System.out.println(String.join("\t", names));
        for (Row row : ds) {
            System.out.println(Arrays.stream(names).map(n -> text(row.get(n))).collect(Collectors.joining("\t")));
        }
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value == null ? "" : value.toString();
    }

    /** The plug-in the form's layout names; its designed columns go into columns. */
    public static AbstractReportListDataPlugin createPlugin(String form, List<AbstractReportColumn> columns) throws Exception {
        String plugin = null;
        ReportColumnGroup group = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ReportFormRunner.class.getResourceAsStream("/forms/" + form + ".form"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split(" ", 3);
                if ("plugin".equals(words[0])) {
                    plugin = words[1];
                } else if ("group".equals(words[0])) {
                    group = new ReportColumnGroup();
                    group.setCaption(new LocaleString(words[1]));
                    columns.add(group);
                } else if ("column".equals(words[0])) {
                    ReportColumn column = new ReportColumn();
                    column.setFieldKey(words[1]);
                    column.setCaption(new LocaleString(words[2]));
                    (line.startsWith(" ") ? group.getChildren() : columns).add(column);
                }
            }
        }
        return (AbstractReportListDataPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
    }

    /** The filter from key=value pairs; dateRange goes into customParam. */
    public static ReportQueryParam createParam(String... pairs) {
        ReportQueryParam param = new ReportQueryParam();
        for (String pair : pairs) {
            String key = pair.substring(0, pair.indexOf('='));
            String text = pair.substring(pair.indexOf('=') + 1);
            Object value = text;
            if ("orgview".equals(key) || "org".equals(key)) {
                DynamicObject object = new DynamicObject();
                object.set("id", Long.valueOf(text));
                value = object;
            } else if ("basecurrency".equals(key)) {
                value = Long.valueOf(text);
            } else if ("querydate".equals(key)) {
                value = Date.valueOf(text);
            } else if ("suborgids".equals(key)) {
                value = Arrays.stream(text.split(",")).map(Long::valueOf).collect(Collectors.toList());
            } else if ("dateRange".equals(key)) {
                param.getCustomParam().put(key, text);
                continue;
            }
            param.getFilter().addFilterItem(key, value);
        }
        return param;
    }

    private static void printColumns(List<AbstractReportColumn> columns, String indent) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                System.out.println(indent + "[" + column.getCaption() + "]");
                printColumns(((ReportColumnGroup) column).getChildren(), indent + "  ");
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            System.out.println(indent + reportColumn.getFieldKey() + " " + column.getCaption()
                    + (reportColumn.isHide() ? " (hidden)" : "")
                    + (column instanceof ComboReportColumn ? " " + ((ComboReportColumn) column).getComboItems().stream()
                    .map(i -> i.getValue() + "=" + i.getName()).collect(Collectors.joining(", ")) : ""));
        }
    }
}
