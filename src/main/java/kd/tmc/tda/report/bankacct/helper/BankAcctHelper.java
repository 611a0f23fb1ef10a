package kd.tmc.tda.report.bankacct.helper;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Reads the bank accounts, their changes and the institution type settings of the bank-account
 * reports.
 */
public class BankAcctHelper {

    private static final DBRoute ROUTE = DBRoute.of("tmc");
    private static final String FINORGTYPE = "finorgtype";
    private static final String OTHER_TYPE = "3";

    /** querydate, the first day of each date range that holds it, and minDate, the earliest. */
    public static Map<String, Object> getDateRangeMap(java.util.Date queryDate) {
        Map<String, Object> dateRangeMap = new HashMap<>();
        dateRangeMap.put("querydate", queryDate);
        LocalDate day = new Date(queryDate.getTime()).toLocalDate();
        Date minDate = Date.valueOf(day);
        for (BankAcctDateRangeEnum range : BankAcctDateRangeEnum.values()) {
            Date start = Date.valueOf(range.getStart(day));
            dateRangeMap.put(range.getValue(), start);
            minDate = start.before(minDate) ? start : minDate;
        }
        dateRangeMap.put("minDate", minDate);
        return dateRangeMap;
    }

    /** The accounts of the queried orgs: suborgids when given, else allorgids. */
    public static DataSet queryUncloseacct(String algoKey, Map<String, Object> queryParam) {
        Object orgIds = EmptyUtil.isNoEmpty(queryParam.get("suborgids")) ? queryParam.get("suborgids") : queryParam.get("allorgids");
        return DB.queryDataSet(algoKey, ROUTE, "SELECT a.id, a.org, o.name AS org_name, b.finorgtype, a.opendate, a.closedate, "
                        + "a.bankinterface, a.number AS acctnumber, a.name AS acctname, b.name AS bankname FROM tda_bankacct a "
                        + "JOIN tda_org o ON o.id = a.org LEFT JOIN tda_bank b ON b.id = a.bank", new Object[0])
                .filter("org in orgIds", Collections.singletonMap("orgIds", orgIds));
    }

    /** The change records applied before the query date. */
    public static DataSet getAcctChangeSet(Map<String, Object> queryParam) {
        return DB.queryDataSet(BankAcctHelper.class.getName(), ROUTE, "SELECT accountid, applydate FROM tda_acctchange WHERE applydate < ?",
                new Object[]{DecisionAnlsHelper.getQueryDate(queryParam)});
    }

    /** The institution types configured for columns of their own. */
    public static List<String> getAmFinOrgTypeConfigs() {
        List<String> types = new ArrayList<>();
        for (Row row : DB.queryDataSet(BankAcctHelper.class.getName(), ROUTE, "SELECT finorgtype FROM tda_finorgtypeconfig", new Object[0])) {
            types.add(row.getString(FINORGTYPE));
        }
        return types;
    }

    /** [the accounts of type 0, 3 or a configured type, the rest]. */
    public static DataSet[] getAcctSetByFinOrgTypeConfigs(DataSet ds) {
        List<String> types = new ArrayList<>(Arrays.asList("0", OTHER_TYPE));
        types.addAll(getAmFinOrgTypeConfigs());
        Map<String, Object> param = Collections.singletonMap("types", types);
        return new DataSet[]{ds.copy().filter("finorgtype in types", param), ds.filter("finorgtype is null or finorgtype not in types", param)};
    }

    /** The accounts of no column's type, counted under type 3. */
    public static DataSet getUnBankAcctSet(DataSet[] dataSets) {
        return dataSets[1].updateField(FINORGTYPE, "'" + OTHER_TYPE + "'");
    }
}
