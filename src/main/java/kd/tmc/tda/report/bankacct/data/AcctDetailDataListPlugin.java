/*
 * Base of the account detail lists: query hands the filter to queryDataSet, which turns it into a
 * parameter map and passes it to the subclass's getDataSet. The same getColumnItems list drives
 * both getColumns, which builds the report columns, and updateFields, which picks and orders the
 * row fields, so columns and fields stay aligned when a subclass appends items to the inherited
 * list instead of building columns itself. An item with a fifth element becomes a combo column,
 * whose items getValueMapItemList can build from value, name pairs.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;

/**
 * Base of the account detail lists: the columns come from getColumnItems, each item
 * {key, caption, type, hide} and, for a combo column, its items as a fifth element.
 */
public abstract class AcctDetailDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Called by the base query before the result filter and the amount-unit scaling; the map it
     * passes holds the filter items, the custom params and allorgids.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        return getDataSet(transQueryParam(queryParam));
    }

    protected abstract DataSet getDataSet(Map<String, Object> queryParam);

    /**
     * A new list is built on each call, so a subclass can take super's list and append its own
     * items after these eight.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> columns = new ArrayList<>();
        // Same caption as orgname, but the fourth element true hides this column, so only orgname
        // shows while company stays a field of the row set.
        columns.add(new Object[]{"company", ResManager.loadKDString("资金组织","AcctDetailDataListPlugin_0","tmc-tda-report",new Object[0]), "text", true});
        columns.add(new Object[]{"orgname", ResManager.loadKDString("资金组织","AcctDetailDataListPlugin_0","tmc-tda-report",new Object[0]), "text", false});
        columns.add(new Object[]{"acctnumber", ResManager.loadKDString("银行账号","AcctDetailDataListPlugin_1","tmc-tda-report",new Object[0]), "text", false});
        columns.add(new Object[]{"acctname", ResManager.loadKDString("账户名称","AcctDetailDataListPlugin_2","tmc-tda-report",new Object[0]), "text", false});
        columns.add(new Object[]{"bankname", ResManager.loadKDString("开户行","AcctDetailDataListPlugin_3","tmc-tda-report",new Object[0]), "text", false});
        columns.add(new Object[]{"opendate", ResManager.loadKDString("开户日期","AcctDetailDataListPlugin_4","tmc-tda-report",new Object[0]), "date", false});
        columns.add(new Object[]{"closedate", ResManager.loadKDString("销户日期","AcctDetailDataListPlugin_5","tmc-tda-report",new Object[0]), "date", false});
        columns.add(new Object[]{"isbankinterface", ResManager.loadKDString("银企直联","AcctDetailDataListPlugin_6","tmc-tda-report",new Object[0]), "text", false});
        return columns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        // Item layout: index 0 field key, 1 caption, 2 field type, 3 Boolean hide flag; an item
        // that breaks it fails at the casts below.
        for (Object[] item : getColumnItems()) {
            // More than four elements selects a combo column, e.g. the change type column in the
            // tests, which carries three combo items.
            ReportColumn column = item.length > 4 ? new ComboReportColumn() : new ReportColumn();
            if (item.length > 4) {
                ((ComboReportColumn) column).setComboItems((List<ValueMapItem>) item[4]);
            }
            column.setFieldKey((String) item[0]);
            column.setCaption(new LocaleString((String) item[1]));
            column.setFieldType((String) item[2]);
            column.setHide((Boolean) item[3]);
            // Appended after any columns already in the passed list, in the order of
            // getColumnItems.
            reportColumns.add(column);
        }
        return reportColumns;
    }

    /** Combo items from value, name pairs. */
    protected List<ValueMapItem> getValueMapItemList(String... valueNames) {
        List<ValueMapItem> items = new ArrayList<>();
        // Pairs are read while a name follows the value, so with ("a", "A", "b") only a→A is added
        // and the trailing "b" is dropped.
        for (int i = 0; i + 1 < valueNames.length; i += 2) {
            items.add(new ValueMapItem(valueNames[i], new LocaleString(valueNames[i + 1])));
        }
        return items;
    }

    /** The rows with the column keys, in column order. */
    protected DataSet updateFields(DataSet ds, Map<String, Object> queryParam) {
        // Keeps only the column keys, in column order, so the returned fields match getColumns one
        // to one, as the detail test checks.
        return ds.select(getColumnItems().stream().map(item -> (String) item[0]).toArray(String[]::new));
    }
}
