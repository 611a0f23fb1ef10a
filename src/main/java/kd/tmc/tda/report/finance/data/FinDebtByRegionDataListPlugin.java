/*
 * Splits finance rows per org into domestic and foreign debt by financing type, plus equity.
 * Domestic rows owed to internal institutions are first separated into their own column.
 * Extensions may rebuild the internal and "other" sets before summing. Each category is summed per
 * org and left-joined onto the set of orgs that have any row. filterResultDataSet then joins the
 * result onto the org tree, computes subtotals, and filters to the requested orgs. It finally
 * appends an offset row from offsetMerge and a grand-total row.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinDebtByRegionDataListPlugin extends AbstractFinDebtDistDataListPlugin{

    private static final String FOREIGN_BANK_DEBT = "foreignbankdebt";
    private static final String FOREIGN_BOND_DEBT = "foreignbonddebt";
    private static final String FOREIGN_ENTER_DEBT = "foreignenterdebt";
    private static final String FOREIGN_OTHER_DEBT = "foreignotherdebt";
    private static final String DOMESTIC_SUBTOTAL = "domesticsubtotal";
    private static final String FOREIGN_SUBTOTAL = "foreignsubtotal";

    /**
     * Summed to form domesticsubtotal, and together with FOREIGN_SUM_FIELD to form totaldebt.
     */
    private static final List<String> DOMESTIC_SUM_FIELD = Arrays.asList(BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, OTHER_DEBT);
    private static final List<String> FOREIGN_SUM_FIELD = Arrays.asList(FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT);
    /**
     * Columns carried through the org join and level summing. The offset columns are included so
     * offsetMerge can sum them later.
     */
    private static final List<String> SUM_FIELD = Arrays.asList(BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, OTHER_DEBT,
            FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT, TOTAL_EQUITY,
            FINORG_OFFSET, ENTER_OFFSET, OTHER_OFFSET, FOREIGN_OTHER_OFFSET, FOREIGN_ENTER_OFFSET, COL_OFFSET_DEBT);
    /**
     * Columns that receive values in the offset row. Each one maps in setMergeFieldValue to
     * offsets listed in SOURCE_MERGE_FIELD, so every lookup finds a value.
     */
    private static final List<String> MERGE_FIELD = Arrays.asList(FINORG_DEBT, ENTER_DEBT, OTHER_DEBT, DOMESTIC_SUBTOTAL,
            FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT, FOREIGN_SUBTOTAL, TOTAL_DEBT, TOTAL_DEBT_WITH_EQUITY);
    private static final List<String> SOURCE_MERGE_FIELD = Arrays.asList(FINORG_OFFSET, ENTER_OFFSET, OTHER_OFFSET, FOREIGN_ENTER_OFFSET, FOREIGN_OTHER_OFFSET, COL_OFFSET_DEBT);
    /**
     * Columns added up in the grand-total row. The offset columns are left out, so the total row
     * carries none.
     */
    private static final List<String> TOTAL_SUM_FIELD = Arrays.asList(BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT,
            OTHER_DEBT, DOMESTIC_SUBTOTAL, FOREIGN_SUBTOTAL, TOTAL_DEBT, TOTAL_EQUITY, TOTAL_DEBT_WITH_EQUITY);

    @Override
    protected DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {
        // Per-org total of coloffset over every row, including equity and foreign rows. This also
        // fixes the org list that the later left joins hang on.
        DataSet dataUnion = allDs.copy().select(new String[]{ORG, COL_OFFSET_DEBT}).groupBy(new String[]{ORG}).sum(COL_OFFSET_DEBT).finish();
        // Index 0 holds non-equity rows and index 1 holds the equity rows that remain.
        DataSet[] splitEquityDataSet = allDs.splitByFilter(new String[]{"isequity = false"}, true);
        // Index 0 holds region 1 rows, used as domestic; index 1 holds the rest, used as foreign.
        DataSet[] splitRegionDataSet = splitEquityDataSet[0].splitByFilter(new String[]{"region = 1"}, true);
        DataSet domesticSet = splitRegionDataSet[0];
        DataSet domesticResSet = domesticSet.copy().select(ORG).groupBy(new String[]{ORG}).finish();
        // This condition is the exact negation of the fifth filter below. A domestic row therefore
        // goes either to its financing-type set or to the internal institution set, never to both.
        String notInFincomStr = " and ((" + SOURCE_TYPE + " <> 1 " + "or "+CREDITORTYPE+" <> 'fincom' or isoutgroup <> 0) and "
                + "(sourcetype <> 0 " + "or isoutgroup <> 0 or "+CREDITORTYPE+" = 'settlecenter'))";
        // Indexes 0 to 3 are bank, bond, enter and other by financetype; index 4 is internal
        // institution. Rows with a financetype outside 0 to 3 that miss the fifth filter are
        // dropped.
        DataSet[] splitDomesticSet = domesticSet.splitByFilter(
                new String[]{FINANCE_TYPE + " = 0 " + notInFincomStr, FINANCE_TYPE + " = 1 " + notInFincomStr,
                        FINANCE_TYPE + " = 2" + notInFincomStr, FINANCE_TYPE + " = 3" + notInFincomStr,
                        "(" + SOURCE_TYPE + " = 1 and "+CREDITORTYPE+" = 'fincom' and isoutgroup = 0) or (" +
                                "sourcetype = 0 and isoutgroup = 0 and "+CREDITORTYPE+" <> 'settlecenter') "}, false);
        DataSet otherDebtSet = splitDomesticSet[3];	// 其他
        DataSet finorgdebtSet = splitDomesticSet[4];	// 内部机构
        // The array order (internal institution, then other) must match how the result is read
        // back at indexes 0 and 1.
        DataSet[] rebuildDataSet = rebuildFinAndLeaseDataSet(new DataSet[]{finorgdebtSet, otherDebtSet});
        finorgdebtSet = rebuildDataSet[0];
        otherDebtSet = rebuildDataSet[1];
        // Bank and bond amounts are plain repayamount sums. Unlike the other categories, they get
        // no row offset added.
        DataSet bankDebtSet = splitDomesticSet[0].groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, BANK_DEBT).finish();
        domesticResSet = domesticResSet.leftJoin(bankDebtSet).on(ORG, ORG).select(new String[]{ORG, BANK_DEBT}).finish();
        DataSet bondDebtSet = splitDomesticSet[1].groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, BOND_DEBT).finish();
        domesticResSet = domesticResSet.leftJoin(bondDebtSet).on(ORG, ORG).select(new String[]{ORG, BANK_DEBT, BOND_DEBT}).finish();


        // The row offset is added into the debt amount, and the column offset is kept separately.
        // For example, repayment 100 with rowoffset -20 gives enterdebt 80, while coloffset 15
        // becomes coloffsetenter 15.
        DataSet enterDebtSet = splitDomesticSet[2].groupBy(new String[]{ORG}).
                sum(REPAY_AMOUNT, ENTER_DEBT).sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, ENTER_OFFSET).finish().
                updateField( ENTER_DEBT,ENTER_DEBT + " + " + ROW_OFFSET_DEBT);
        // Left joins keep every domestic org; an org with no rows in a category gets null there.
        domesticResSet = domesticResSet.leftJoin(enterDebtSet).on(ORG, ORG)
                .select(new String[]{ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, ENTER_OFFSET}).finish();
        otherDebtSet = otherDebtSet.groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, OTHER_DEBT).
                sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, OTHER_OFFSET).finish().
                updateField(OTHER_DEBT,OTHER_DEBT + " + " + ROW_OFFSET_DEBT);
        domesticResSet = domesticResSet.leftJoin(otherDebtSet).on(ORG, ORG)
                .select(new String[]{ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, ENTER_OFFSET, OTHER_DEBT, OTHER_OFFSET}).finish();
        finorgdebtSet = finorgdebtSet.groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, FINORG_DEBT)
                .sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, FINORG_OFFSET).finish().
                updateField(FINORG_DEBT,FINORG_DEBT + " + " + ROW_OFFSET_DEBT);
        domesticResSet = domesticResSet.leftJoin(finorgdebtSet).on(ORG, ORG)
                .select(new String[]{ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, ENTER_OFFSET, OTHER_DEBT, OTHER_OFFSET, FINORG_DEBT, FINORG_OFFSET}).finish();

        // Attaches the domestic columns to every org that has any finance row, including orgs with
        // only foreign or equity rows.
        dataUnion = dataUnion.leftJoin(domesticResSet).on(ORG, ORG)
                .select(new String[]{ORG, BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, OTHER_DEBT, FINORG_OFFSET,
                        ENTER_OFFSET, OTHER_OFFSET, COL_OFFSET_DEBT}).finish();

        // Foreign rows use financetype alone, with no internal-institution split, so all type 2
        // and type 3 rows land in enter and other.
        DataSet foreignSet = splitRegionDataSet[1].select(new String[]{ORG, REPAY_AMOUNT, FINANCE_TYPE, ROW_OFFSET_DEBT, COL_OFFSET_DEBT});
        DataSet foreignResSet = foreignSet.copy().select(ORG).groupBy(new String[]{ORG}).finish();

        DataSet[] splitForeignSet = foreignSet.splitByFilter(
                new String[]{FINANCE_TYPE + " = 0", FINANCE_TYPE + " = 1", FINANCE_TYPE + " = 2", FINANCE_TYPE + " = 3"},false);
        DataSet foreignBankDebtSet = splitForeignSet[0].groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, FOREIGN_BANK_DEBT).finish();
        foreignResSet = foreignResSet.leftJoin(foreignBankDebtSet).on(ORG, ORG).select(new String[]{ORG, FOREIGN_BANK_DEBT}).finish();
        DataSet foreignBondDebtSet = splitForeignSet[1].groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, FOREIGN_BOND_DEBT).finish();
        foreignResSet = foreignResSet.leftJoin(foreignBondDebtSet).on(ORG, ORG).select(new String[]{ORG, FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT}).finish();
        DataSet foreignEnterDebtSet = splitForeignSet[2].groupBy(new String[]{ORG}).
                sum(REPAY_AMOUNT, FOREIGN_ENTER_DEBT).sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, FOREIGN_ENTER_OFFSET).finish().
                updateField(FOREIGN_ENTER_DEBT,FOREIGN_ENTER_DEBT + " + " + ROW_OFFSET_DEBT);
        foreignResSet = foreignResSet.leftJoin(foreignEnterDebtSet).on(ORG, ORG)
                .select(new String[]{ORG, FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_ENTER_OFFSET}).finish();
        DataSet foreignOtherDebtSet = splitForeignSet[3].groupBy(new String[]{ORG}).
                sum(REPAY_AMOUNT, FOREIGN_OTHER_DEBT).sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, FOREIGN_OTHER_OFFSET).finish()
                .updateField(FOREIGN_OTHER_DEBT,FOREIGN_OTHER_DEBT + " + " + ROW_OFFSET_DEBT);
        foreignResSet = foreignResSet.leftJoin(foreignOtherDebtSet).on(ORG, ORG)
                .select(new String[]{ORG, FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT,
                        FOREIGN_ENTER_OFFSET, FOREIGN_OTHER_DEBT, FOREIGN_OTHER_OFFSET}).finish();
        dataUnion = dataUnion.leftJoin(foreignResSet).on(ORG, ORG)
                .select(new String[]{ORG, BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, OTHER_DEBT, FOREIGN_BANK_DEBT,
                        FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT, FOREIGN_OTHER_OFFSET, FINORG_OFFSET, ENTER_OFFSET, OTHER_OFFSET, FOREIGN_ENTER_OFFSET, COL_OFFSET_DEBT}).finish();

        // Equity rows contribute only their repayment sum as totalequity; their offsets appear
        // only in the coloffset total.
        DataSet equitySumSet = splitEquityDataSet[1].groupBy(new String[]{ORG}).sum(REPAY_AMOUNT, TOTAL_EQUITY).finish();
        dataUnion = dataUnion.leftJoin(equitySumSet).on(ORG, ORG).
                select(new String[]{ORG, BANK_DEBT, BOND_DEBT, FINORG_DEBT, ENTER_DEBT, OTHER_DEBT, FOREIGN_BANK_DEBT,
                        FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT, TOTAL_EQUITY, FINORG_OFFSET, ENTER_OFFSET, OTHER_OFFSET, FOREIGN_OTHER_OFFSET, FOREIGN_ENTER_OFFSET, COL_OFFSET_DEBT}).finish();

        return dataUnion;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet financeDataset, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long)paramMap.get("basecurrency");
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Starts from the whole org tree of the view, so orgs with no finance data still get a
        // row.
        DataSet resultSet = orgDataSet.leftJoin(financeDataset).on(ORG, ORG).
                select(ORG_SELECTFIELD.toArray(new String[0]), SUM_FIELD.toArray(new String[0])).finish();
        // Sets listcurrency to the base currency id, so offsetMerge sees a single currency group.
        // It then adds the subtotals as expressions, with totaldebt as domestic plus foreign and
        // totaldebtwithequity as totaldebt plus totalequity.
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode").
                addFields(new String[] {String.valueOf(currencyId),String.join("+", DOMESTIC_SUM_FIELD),String.join("+", FOREIGN_SUM_FIELD)},
                        new String[]{LIST_CURRENCY, DOMESTIC_SUBTOTAL, FOREIGN_SUBTOTAL}).addFields(new String[]{String.join("+", DOMESTIC_SUM_FIELD) +
                         "+" + String.join("+", FOREIGN_SUM_FIELD), String.join("+", DOMESTIC_SUM_FIELD) + "+" + String.join("+", FOREIGN_SUM_FIELD) + "+" + TOTAL_EQUITY
                }, new String[]{TOTAL_DEBT, TOTAL_DEBT_WITH_EQUITY});
        // Limits rows to the chosen sub-orgs when any are given, and otherwise to all org ids in
        // the parameters.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("suborgids")));
        } else {
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("allorgids")));
        }
        // Runs after the org filter, so the offset row sums only the offsets of the orgs that
        // remain.
        DataSet mergeSet = offsetMerge(sumDataSet, SOURCE_MERGE_FIELD, MERGE_FIELD);
        // Sorting first and unioning second places the offset row after all org rows.
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"}).union(mergeSet);

        // The grand total is grouped by listcurrency and covers the org rows and the offset row.
        DataSet totalSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, TOTAL_SUM_FIELD, Collections.singletonList(LIST_CURRENCY), "mixorgname");
        // Exposes mixorgname as orgname and rowid as orgid on every row, including the total rows.
        sumDataSet = sumDataSet.union(totalSet).addFields(new String[]{"mixorgname", "rowid"}, new String[]{ORGNAME, "orgid"});
        return sumDataSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        // The same columns that the grand-total row adds up.
        return new HashSet<>(TOTAL_SUM_FIELD);
    }
    
    /**
     * Hands the internal institution and other sets to registered IFinanceSourceReBuildInterface
     * extensions. The first result is used only when the result list and its first array are both
     * non-empty; otherwise the input array is returned unchanged.
     */
    private DataSet[] rebuildFinAndLeaseDataSet(DataSet[] dataSets) {
    	PluginProxy<IFinanceSourceReBuildInterface> pluginProxy 
    		= PluginProxy.create(IFinanceSourceReBuildInterface.class, "kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface");
    	List<DataSet[]> result = pluginProxy.callReplace(plugin->{
    		return plugin.rebuildDataSet(dataSets);
    	});
    	if(EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))
    			) {
    		return result.get(0);
    	}
    	return dataSets;
    }

}
