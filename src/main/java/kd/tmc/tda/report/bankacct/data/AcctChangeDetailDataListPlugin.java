/*
 * Builds the account change detail list, with one row per account opening, closing or recorded
 * change; each row carries a change type, an operation date and an account count of 1.
 * getColumnItems adds the change date and change type columns to the inherited ones. getDataSet
 * builds the matching rows from the unclosed-account and change-record queries. It keeps only rows
 * inside the chosen date range and then passes them to the inherited updateFields.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class AcctChangeDetailDataListPlugin extends AcctDetailDataListPlugin {

    private static final String ACCTCOUNT = "acctcount";
    private static final String CHANGEDATE = "changedate";
    private static final String CHANGETYPE = "changetype";
    private static final String OP_DATE = "opDate";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columns = super.getColumnItems();
        columns.add(new Object[]{CHANGEDATE, ResManager.loadKDString("变更日期","AcctDetailDataListPlugin_30","tmc-tda-report",new Object[0]), "date",false});
        // The combo values open, close and change are the same literals that getDataSet writes
        // into changetype, so every row shows a caption.
        columns.add(new Object[]{CHANGETYPE, ResManager.loadKDString("变动类型","AcctDetailDataListPlugin_31","tmc-tda-report",new Object[0]), "combofield",false,
                getValueMapItemList("open",ResManager.loadKDString("开户","AcctDetailDataListPlugin_32","tmc-tda-report", new Object[0]),"close",ResManager.loadKDString("销户","AcctDetailDataListPlugin_33","tmc-tda-report",new Object[0]),"change",ResManager.loadKDString("变更","AcctDetailDataListPlugin_34","tmc-tda-report",new Object[0]))});
        return columns;
    }

    @Override
    protected DataSet getDataSet(Map<String,Object> queryParam){
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParam);
        Map<String,Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);
        DataSet uncloseacctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(),queryParam);
        // The account base is the first configured set joined with the set from getUnBankAcctSet.
        DataSet[] dataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(uncloseacctSet);
        uncloseacctSet = dataSets[0].union(BankAcctHelper.getUnBankAcctSet(dataSets));
        // acctSetTemp has no minDate bound, so closings and changes of accounts opened before the
        // range start still appear; copy() leaves uncloseacctSet free for the narrower filter
        // below.
        DataSet acctSetTemp = uncloseacctSet.copy().filter("opendate != NULL AND opendate < querydate",dateRangeMap);
        uncloseacctSet = uncloseacctSet.filter("opendate != NULL AND opendate < querydate AND opendate >= minDate",dateRangeMap);
        // Opening rows come only from accounts opened between minDate and the query date;
        // changedate stays null and opDate is the open date.
        DataSet acctOpenSet = uncloseacctSet.copy().addNullField(CHANGEDATE)
                .addFields(new String[]{"'open'","opendate","1"},new String[]{CHANGETYPE,OP_DATE,ACCTCOUNT});
        DataSet acctCloseSet = acctSetTemp.copy().filter("closedate != NULL AND closedate < querydate",dateRangeMap).addNullField(CHANGEDATE)
                .addFields(new String[]{"'close'","closedate","1"},new String[]{CHANGETYPE,OP_DATE,ACCTCOUNT});

        DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(queryParam);
        // Change records are matched to acctSetTemp by account id; the id is not null filter drops
        // changes whose account is outside that set, and opDate takes the apply date.
        acctChangeSet = acctChangeSet.leftJoin(acctSetTemp).on("accountid", "id")
                .select(new String[]{"applydate as changedate"}, uncloseacctSet.getRowMeta().getFieldNames()).finish()
                .filter("id is not null").addFields(new String[]{"'change'", CHANGEDATE, "1"}, new String[]{CHANGETYPE, OP_DATE, ACCTCOUNT});

        // The change rows are re-selected in the opening set's field order so the three sets line
        // up for the union.
        DataSet unionSet = acctOpenSet.union(new DataSet[]{acctChangeSet.select(acctOpenSet.getRowMeta().getFieldNames()), acctCloseSet});

        // A missing dateRange falls back to the current month; the value is the key used to look
        // up the range start in dateRangeMap.
        String changeType = (String)queryParam.get("dateRange");
        if(EmptyUtil.isEmpty(changeType))
        {
            changeType = BankAcctDateRangeEnum.CURRENT_MONTH.getValue();
        }

        unionSet = unionSet.addField("TO_CHAR(opDate,'yyyyMMdd')", "dateSub");
        // Rows are kept when opDate, as yyyyMMdd text, is on or after the range start; only the
        // first split result is used.
        DataSet[] unionSets = unionSet.splitByFilter(new String[]{"dateSub >= "+ DateUtils.formatString((Date) dateRangeMap.get(changeType), "yyyyMMdd")}, false);

        // A bankinterface value of bi_true becomes true, and any other value, including null,
        // becomes false.
        unionSet = unionSets[0].addFields(new String[] {"org","org_name","case when bankinterface = 'bi_true' then 'true' else 'false' end"}, new String[] {"company","orgname","isbankinterface"});
        return updateFields(unionSet,queryParam);
    }
}
