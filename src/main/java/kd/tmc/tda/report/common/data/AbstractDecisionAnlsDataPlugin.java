/*
 * Template for the decision-analysis report plug-ins: query runs the subclass's queryDataSet, then
 * the filterResultDataSet hook, then divides the fields listed by getAmountFields by the amount
 * unit. transQueryParam builds the parameter map shared by subclasses and needs org view and org
 * filter values. getSumDataSetByLevel passes straight through to the helper that adds the level
 * summary rows.
 */
package kd.tmc.tda.report.common.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Base of the decision-analysis report plug-ins: queryDataSet, then filterResultDataSet, then the
 * amount columns divided by the amount unit chosen on the filter.
 */
public abstract class AbstractDecisionAnlsDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // transQueryParam runs again here for the unit, so the org lookup repeats on each query.
        DataSet ds = filterResultDataSet(queryDataSet(queryParam), queryParam);
        Object unit = transQueryParam(queryParam).get("currencyunit");
        // Only amount fields that are present in the result are scaled, matched by exact name.
        String[] amountFields = Arrays.stream(ds.getRowMeta().getFieldNames()).filter(getAmountFields()::contains).toArray(String[]::new);
        // compareTo treats "1" and "1.00" alike, so a unit of one leaves the set unchanged; a unit
        // that is not a number throws from the BigDecimal constructor.
        if (EmptyUtil.isEmpty(unit) || amountFields.length == 0 || new BigDecimal(unit.toString()).compareTo(BigDecimal.ONE) == 0) {
            return ds;
        }
        // toPlainString keeps the divisor out of exponent form, e.g. 1E+1 becomes "10", so an
        // amount of 720 becomes 720 / 10 = 72.
        String divisor = new BigDecimal(unit.toString()).toPlainString();
        return ds.updateFields(amountFields, Arrays.stream(amountFields).map(f -> f + " / " + divisor).toArray(String[]::new));
    }

    protected abstract DataSet queryDataSet(ReportQueryParam queryParam);

    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        return ds;
    }

    protected Set<String> getAmountFields() {
        return Collections.emptySet();
    }

    /**
     * Every filter item by its key, every custom param, and allorgids: the chosen org and all orgs
     * below it in the chosen org view.
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        // Filter items go in first and custom params after, so a custom param overrides a filter
        // item of the same key.
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        paramMap.putAll(queryParam.getCustomParam());
        // Both values must be set; a missing org view or org throws NullPointerException at
        // getLong.
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        DynamicObject org = (DynamicObject) paramMap.get("org");
        paramMap.put("allorgids", TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgView.getLong("id"),
                Collections.singletonList(org.getLong("id")), true));
        return paramMap;
    }

    /**
     * Delegates to the helper, which puts a sumlevel 1 summary row before each row that has
     * children.
     */
    protected DataSet getSumDataSetByLevel(DataSet ds, List<String> sumFields, String groupFields) {
        return DecisionAnlsHelper.getSumDataSetByLevel(ds, sumFields, groupFields);
    }
}
