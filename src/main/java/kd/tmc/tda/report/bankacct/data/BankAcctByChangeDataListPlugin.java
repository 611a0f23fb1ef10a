/*
 * Counts account openings, closings and changes for each organization and financial institution
 * type within a chosen date range. queryDataSet loads unclosed accounts opened before the query
 * date. filterResultDataSet narrows them by the type configs, turns them into event rows through
 * processDataSet and keeps the events in range. It then pivots and rolls them up over the
 * organization view tree through dealDateRangeSet and adds a grand total row and per-kind totals.
 * getColumns adds one column per configured type under each group, keyed by the same prefix and
 * type code that the pivot produces as field names.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 资金组织开户数量统计-按变化
 */
public class BankAcctByChangeDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final String OPEN_ = "open_";
    private static final String CLOSE_ = "close_";
    private static final String CHANGE_ = "change_";

    /**
     * These columns are filled in by addAbsentFields so the total expressions always find them;
     * indexes 2, 5 and 8 are the per-kind totals, and because total does not end in a digit
     * getSumFields never picks those up.
     */
    private List<String> COUNT_FIELDS = Arrays.asList(new String[]{OPEN_ + 0, OPEN_ + 3, OPEN_ + "total", CLOSE_ + 0, CLOSE_ + 3, CLOSE_ + "total", CHANGE_ + 0, CHANGE_ + 3, CHANGE_ + "total"});
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> queryParam = transQueryParam(reportQueryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParam);
        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);

        DataSet uncloseacctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(),queryParam);
        // Only the columns processDataSet reads are kept, and accounts with no open date or opened
        // on or after the query date are dropped.
        return uncloseacctSet.select(new String[]{"id","org","finorgtype","opendate", "closedate"}).filter("opendate != NULL AND opendate < querydate",dateRangeMap);
    }

    /**
     * Each event row gets a type key such as close_3 for a closing of type 3 and a count of 1;
     * grouping then merges, for example, two type 0 openings of one org on the same day into one
     * row with count 2.
     */
    private DataSet processDataSet(DataSet uncloseacctSet, Map<String, Object> queryParam, Map<String, Object> dateRangeMap) {
        //开户
        DataSet acctOpenSet = uncloseacctSet.copy()
                .select(new String[]{"org","finorgtype", "opendate as opDate"}).addField("1", "count").updateField("finorgtype", "concat('open_', finorgtype)");

        //销户
        DataSet acctCloseSet = uncloseacctSet.copy().filter("closedate != NULL AND closedate < querydate",dateRangeMap)
                .select(new String[]{"org","finorgtype", "closedate as opDate"}).addField("1", "count").updateField("finorgtype", "concat('close_', finorgtype)");

        //变更
        DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(queryParam);
        // The account id is carried out as accountid, so the not null filter keeps only changes
        // whose account is in the given set.
        acctChangeSet = acctChangeSet.leftJoin(uncloseacctSet).on("accountid", "id")
                .select(new String[]{"applydate as opDate"},
                        new String[]{"id as accountid","org", "finorgtype"}).finish()
                .filter("accountid is not null").addField("1", "count").updateField("finorgtype",
                        "concat('change_', finorgtype)").select(new String[]{"org","finorgtype", "opDate", "count"});

        DataSet unionSet = acctOpenSet.union(new DataSet[]{acctCloseSet, acctChangeSet});
        unionSet = unionSet.groupBy(new String[]{"org", "finorgtype", "opDate"}).sum("count").finish();

        return unionSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {

        // 过滤
        RowMeta rowMeta = ds.getRowMeta();
        DataSet[] dataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(ds);
        DataSet uncloseacctSet = dataSets[0].union(BankAcctHelper.getUnBankAcctSet(dataSets));
        // With no accounts left, an empty set with the incoming row meta is returned.
        if (uncloseacctSet.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
        }
        Map<String, Object> queryParamMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParamMap);
        Map<String, Object> customParam = queryParam.getCustomParam();
        String dateRange;
        // The range comes from the custom parameters and falls back to the current month.
        if (EmptyUtil.isNoEmpty(customParam) && EmptyUtil.isNoEmpty(customParam.get("dateRange"))) {
            dateRange = (String) customParam.get("dateRange");
        } else {
            dateRange = BankAcctDateRangeEnum.CURRENT_MONTH.getValue();
        }

        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);
        ds = processDataSet(uncloseacctSet, queryParamMap, dateRangeMap);
        ds = ds.addField("TO_CHAR(opDate,'yyyyMMdd')", "dateSub");
        // Events dated on or after the range start are kept, compared as yyyyMMdd text.
        DataSet[] unionSets = ds.splitByFilter(new String[]{"dateSub >= "+ DateUtils.formatString((Date) dateRangeMap.get(dateRange), "yyyyMMdd")}, false);

        DataSet dataSet = unionSets.length > 0 ? unionSets[0] : null;
        if (dataSet == null || dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
        } else {
            // The org view id selects the tree that dealDateRangeSet joins the counts onto.
            Long orgViewId = ((DynamicObject) queryParamMap.get("orgview")).getLong("id");
            DataSet orgDateSet;

            //处理值
            orgDateSet = dealDateRangeSet(orgViewId, dataSet);
            //补齐列
            orgDateSet = DecisionAnlsHelper.addAbsentFields(orgDateSet, COUNT_FIELDS);

            List<Long> selectedOrgIds;
            // Selected sub-orgs take priority over all orgs; if both are empty no org filter is
            // applied.
            if (EmptyUtil.isNoEmpty(queryParamMap.get("suborgids"))) {
                selectedOrgIds = (List<Long>) queryParamMap.get("suborgids");
            } else {
                selectedOrgIds = (List<Long>)queryParamMap.get("allorgids");
            }
            if (CollectionUtils.isNotEmpty(selectedOrgIds)) {
                orgDateSet = orgDateSet.where("orgid in ids", Collections.singletonMap("ids", selectedOrgIds));
            }

            orgDateSet = orgDateSet.orderBy(new String[]{"sortcode"});
            //计算合计
            List<String> sumFields = getSumFields(orgDateSet);
            // The grand total row is built from the filtered, sorted org rows, so it sums only the
            // orgs shown.
            DataSet allTotalDataSet = DecisionAnlsHelper.addAllTotalDataSet(orgDateSet, sumFields, "mixorgname");
            DataSet unionSet = orgDateSet.union(allTotalDataSet);

            //合计字段
            unionSet = unionSet.updateFields(new String[]{COUNT_FIELDS.get(2), COUNT_FIELDS
                            .get(5), COUNT_FIELDS.get(8)},
                    new String[]{String.join("+", getSubSumFields(unionSet, OPEN_)),
                                String.join("+", getSubSumFields(unionSet, CLOSE_)),
                                String.join("+", getSubSumFields(unionSet, CHANGE_))});
            // The totals are added to the checked fields so removeNoDataTreeDs also treats them as
            // data.
            sumFields.addAll(Arrays.asList(new String[]{COUNT_FIELDS.get(2), COUNT_FIELDS.get(5), COUNT_FIELDS.get(8)}));

            //移除无数据层级
            unionSet = DecisionAnlsHelper.removeNoDataTreeDs(unionSet, sumFields, false);

            return unionSet;
        }
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        List<String> finOrgTypeList = BankAcctHelper.getAmFinOrgTypeConfigs();
        // Types are inserted in reverse at the same index, so they end up ascending; for example,
        // 3 goes in at index 2 and then 0 goes in at 2, leaving 0 before 3.
        finOrgTypeList = finOrgTypeList.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        int index = 2;
        for (String finOrgType : finOrgTypeList) {
            String caption = TdaFinOrgTypeEnum.getName(finOrgType);
            ((ReportColumnGroup) reportColumns.get(1)).getChildren().add(index, createColumn(OPEN_ + finOrgType, caption, false));
            ((ReportColumnGroup) reportColumns.get(2)).getChildren().add(index, createColumn(CHANGE_ + finOrgType, caption, false));
            ((ReportColumnGroup) reportColumns.get(3)).getChildren().add(index, createColumn(CLOSE_ + finOrgType, caption, false));
        }
        return reportColumns;
    }

    /**
     * Counts are shown as integers, and a zero count still shows as 0.
     */
    private ReportColumn createColumn(String fieldKey, String caption, boolean isHide) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("integer");
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setHide(isHide);
        return reportColumn;
    }

    /**
     * 按金融机构类型行转列，并按组织视图逐级汇总
     * @param orgViewId 组织视图
     * @param finalSet 最终的数据结果集
     * @return 按组织层级汇总后的结果集
     */
    private DataSet dealDateRangeSet(Long orgViewId, DataSet finalSet) {
        //先行转列，将每个金融机构类型的数据分别行转列
        finalSet = DecisionAnlsHelper.ChangeRowToColDataSet(finalSet, "finorgtype", "org,opDate", "");

        // After the pivot, every count column ends in a type digit, so this picks them all;
        // grouping by org alone then merges the dates into one row per org.
        List<String> sumFields = getSumFields(finalSet);
        GroupbyDataSet groupBySet = finalSet.groupBy(new String[]{"org"});
        for (String sumField : sumFields) {
            groupBySet = groupBySet.sum(sumField);
        }
        DataSet orgSetGroupBy = groupBySet.finish();

        /*
        根据组织视图，给分录补充组织信息
         */
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The left join starts from the org tree, so every node of the view gets a row even with
        // no events, and sumlevel starts at 0 for the level roll-up.
        DataSet finalTempDs = orgDateSet.leftJoin(orgSetGroupBy).on("rowid", "org")
                .select(new String[]{"orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"},
                        sumFields.toArray(new String[0])).finish()
                .addField("0", "sumlevel");


        // The leaf counts are rolled up level by level through the tree, keyed by org id, name and
        // sort code.
        return DecisionAnlsHelper.getSumDataSetByLevel(finalTempDs, sumFields, "orgid,mixorgname,sortcode");
    }

    private List<String> getSumFields(DataSet ds) {
        // A field counts as a sum field only if its name ends in a digit, as in open_0 or
        // change_3.
        return Arrays.stream(ds.getRowMeta().getFieldNames()).filter(s -> Pattern.matches(".*\\d$", s)).collect(Collectors.toList());
    }

    private List<String> getSubSumFields(DataSet ds, String type) {
        List<String> sumFields = getSumFields(ds);
        // The prefix picks one kind's type columns; for example, open_ gives open_0 and open_3.
        return sumFields.stream().filter(s -> s.startsWith(type)).collect(Collectors.toList());
    }
}
