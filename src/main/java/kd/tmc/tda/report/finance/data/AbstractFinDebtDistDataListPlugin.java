/*
 * Builds the data for a finance debt distribution report. queryDataSet reads the org view, root
 * org and base currency from the query parameters and expands the root into its subordinate org
 * ids. It fetches finance rows for that date and currency, keeps only the columns subclasses need,
 * and passes them to getFinanceQueryDataset for per-org reshaping. offsetMerge then lets a
 * subclass append one offset row to its report. It sums the offset columns of the detail rows and
 * writes each total as a constant into the matching debt column through setMergeFieldValue.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractFinDebtDistDataListPlugin extends AbstractDecisionAnlsDataPlugin {

	protected static final String ORG = "org";
	protected static final String ORGNAME = "orgname";
	protected static final String LIST_CURRENCY = "listcurrency";
	protected static final String REPAY_AMOUNT = "repayamount";
	protected static final String SOURCE_TYPE = "sourcetype";
    protected static final String FINANCE_TYPE = "financetype";
    protected static final String BANK_DEBT = "bankdebt";
    protected static final String BOND_DEBT = "bonddebt";
    protected static final String ENTER_DEBT = "enterdebt";
    protected static final String OTHER_DEBT = "otherdebt";
    private static final String FOREIGN_ENTER_DEBT = "foreignenterdebt";
    private static final String FOREIGN_OTHER_DEBT = "foreignotherdebt";

	protected static final String FINORG_DEBT = "finorgdebt";
    protected static final String SETTLE_DEBT = "settledebt";
    protected static final String LEASE_DEBT = "leasedebt";
    protected static final String TOTAL_DEBT = "totaldebt";
    protected static final String TOTAL_EQUITY = "totalequity";
    protected static final String TOTAL_DEBT_WITH_EQUITY = "totaldebtwithequity";
    
	protected static final String ROW_OFFSET_DEBT = "rowoffset";
	protected static final String COL_OFFSET_DEBT = "coloffset";

    public static final String CREDITORTYPE = "creditortype";
    /**
     * Names of the per-category offset totals that setMergeFieldValue reads. A subclass must
     * produce and sum these columns before they can be looked up.
     */
    protected static final String FINORG_OFFSET = "coloffsetfinorg";
    protected static final String SETTLE_OFFSET = "coloffsetsettle";
    protected static final String LEASE_OFFSET = "coloffsetlease";
	protected static final String ENTER_OFFSET = "coloffsetenter";
    protected static final String OTHER_OFFSET = "coloffsetother";
    protected static final String FOREIGN_ENTER_OFFSET = "coloffsetforeignenter";
    protected static final String FOREIGN_OTHER_OFFSET = "coloffsetforeignother";
    protected static final String CNY_OFFSET = "coloffsetcny";
    protected static final String HKD_OFFSET = "coloffsethkd";
    protected static final String USD_OFFSET = "coloffsetusd";
    protected static final String ISOUTGROUP = "isoutgroup";
    
    /**
     * Org tree columns for the report. The literal "0 as sumlevel" gives every row level 0, and
     * offsetMerge sums only rows with sumlevel 0.
     */
    protected static final List<String> ORG_SELECTFIELD = Arrays.asList(ORG, "rowid", "mixorgname", "pid", "isgroupnode", "level", "0  as sumlevel", "sortcode");

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject)paramMap.get(ORG)).getLong("id");
        Long currencyId = (Long)paramMap.get("basecurrency");
        // The ids from this call, not the single selected org, bound which finance rows are
        // fetched.
        List<Long> orgIdSet = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // getFinanceQueryDataset can only use the columns kept here, such as org, financetype,
        // sourcetype, repayamount, the two offset columns, isequity, region, isoutgroup and
        // creditortype.
        DataSet allDs = FinanceDataHelper.getFinanceDataSet(getClass().getName(), orgIdSet, queryDate, currencyId, orgViewId, orgId)
                .select(new String[]{ORG, FINANCE_TYPE, SOURCE_TYPE, REPAY_AMOUNT, ROW_OFFSET_DEBT, COL_OFFSET_DEBT, "isequity", "region", "currency", ISOUTGROUP, CREDITORTYPE, "startintdate", "creditor"});
        // Subclasses receive the raw finance rows and the parsed parameter map, and decide how
        // rows become report columns.
        return getFinanceQueryDataset(allDs, paramMap);
    }

    /**
     * 对指定集合中的数据根据表头进行抵销合并
     *
     * @param bizSet    业务数据
     * @param mergeFields  需要抵消的字段
     * @param sumFields    需要发总的字段
     * @return result 结果集
     */
	protected DataSet offsetMerge(DataSet bizSet, List<String> mergeFields, List<String> sumFields) {
        // Works on a copy because bizSet is still read afterwards: its row meta here, and its rows
        // by the caller.
        DataSet dsTemp = bizSet.copy();
        // Groups the level-0 rows by list currency. When every row carries the same currency, as
        // the region subclass sets up, this yields one group and therefore one offset row.
        GroupbyDataSet merTemp = dsTemp.filter("sumlevel = 0").groupBy(new String[]{LIST_CURRENCY});
        for (String mergeField : mergeFields) {
            merTemp.sum(mergeField);
        }
        DataSet mergeSet = merTemp.finish();
        // Iterates a copy because mergeSet itself is the source of the final select.
        Iterator<Row> rowIterator = mergeSet.copy().iterator();
        Map<String, BigDecimal> mergeFieldMap = new HashMap<>(8);
        // If there are several currency groups, later rows overwrite the map entries. The
        // constants written below therefore come from the last group.
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            for (String mergeField : mergeFields) {
                // 汇总值为空时按零处理
                mergeFieldMap.put(mergeField, EmptyUtil.isNoEmpty(row.getBigDecimal(mergeField)) ? row.getBigDecimal(mergeField) : BigDecimal.ZERO);
            }
        }
        // Builds a select list that mirrors bizSet's columns in order, so the offset row has the
        // same column layout as the rows it is unioned with.
        List<String> selectFields = new LinkedList<>();
        Field[] fields = bizSet.getRowMeta().getFields();
        for (Field field : fields) {
            if ("mixorgname".equals(field.getName())) {
                // The org name slot gets the localized label as a quoted string literal, under the
                // name orgname.
                selectFields.add(getLoadKDString() + " as " + ORGNAME);
            } else if ("sumlevel".equals(field.getName())) {
                selectFields.add("0 as " + field.getName());
            }
            else if (LIST_CURRENCY.equals(field.getName())) {
                selectFields.add(field.getName());
            }
            else {
                // Only columns listed in sumFields get an offset value. Every other column, such
                // as ids and bank or bond amounts, is NULL in the offset row.
                if (sumFields.contains(field.getName())) {
                    setMergeFieldValue(mergeFieldMap, selectFields, field.getName());
                } else {
                    selectFields.add("NULL as " + field.getName());
                }
            }
        }
        // Every selected value is a literal or listcurrency, so each output row holds the same
        // offset figures.
        return mergeSet.select(String.join(",", selectFields));
	}

    /**
     * The resource text includes single quotes, so it can be placed directly into a select
     * expression as a string constant.
     */
    private static String getLoadKDString() {
        return ResManager.loadKDString("'合并抵消'", "AbstractFinDebtDistDataListPlugin_0", "tmc-tda-report", new Object[0]);
	}

	/**
	 * Receives the finance rows with the columns chosen in queryDataSet and returns one row per
	 * org for the subclass's report.
	 */
	protected abstract DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap);

    /**
     * Writes the summed offset as a plain-string literal for one debt column. Subtotal columns add
     * their parts; for example, domesticsubtotal with enter 10, other 5 and finorg 3 becomes "18
     * as domesticsubtotal". The offset column looked up must have been among the mergeFields
     * passed to offsetMerge; otherwise the map returns null.
     */
    private void setMergeFieldValue(Map<String, BigDecimal> mergeFieldMap, List<String> selectFields, String fieldName) {
        switch (fieldName){
            case FINORG_DEBT:
                selectFields.add(mergeFieldMap.get(FINORG_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case SETTLE_DEBT:
                selectFields.add(mergeFieldMap.get(SETTLE_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case LEASE_DEBT:
                selectFields.add(mergeFieldMap.get(LEASE_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "ingroupenterdebt":
            case ENTER_DEBT:
                selectFields.add(mergeFieldMap.get(ENTER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case FOREIGN_ENTER_DEBT:
                selectFields.add(mergeFieldMap.get(FOREIGN_ENTER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "foreignsubtotal":
                selectFields.add(mergeFieldMap.get(FOREIGN_ENTER_OFFSET).add(mergeFieldMap.get(FOREIGN_OTHER_OFFSET)).toPlainString() + " as " + fieldName);
                break;
            case "totaldebtcny":
            case "ingroupdebtcny":
                selectFields.add(mergeFieldMap.get(CNY_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "totaldebthkd":
            case "ingroupdebthkd":
                selectFields.add(mergeFieldMap.get(HKD_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "totaldebtusd":
            case "ingroupdebtusd":
                selectFields.add(mergeFieldMap.get(USD_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case OTHER_DEBT:
            case "ingroupdebtother":
            case "totaldebtother":
                selectFields.add(mergeFieldMap.get(OTHER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case FOREIGN_OTHER_DEBT:
                selectFields.add(mergeFieldMap.get(FOREIGN_OTHER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "domesticsubtotal":
                selectFields.add(mergeFieldMap.get(ENTER_OFFSET).add(mergeFieldMap.get(OTHER_OFFSET)).add(mergeFieldMap.get(FINORG_OFFSET)).toPlainString() + " as " + fieldName);
                break;
            // Any other listed column, such as totaldebt, takes the summed coloffset, which is the
            // offset across all categories.
            default:
                selectFields.add(mergeFieldMap.get(COL_OFFSET_DEBT).toPlainString() + " as " + fieldName);
        }
	}
}
