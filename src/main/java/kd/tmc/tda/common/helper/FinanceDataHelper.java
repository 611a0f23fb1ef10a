package kd.tmc.tda.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the finance rows of the debt reports.
 */
public class FinanceDataHelper {

    /**
     * The finance rows of the orgs started on or before the query date, the amounts in the chosen
     * currency at the latest rate on or before the query date.
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long currencyId, Long orgViewId, Long orgId) {
        String rate = "CASE WHEN f.currency = ? THEN 1 ELSE (SELECT x.rate FROM tda_exrate x WHERE x.fromcurrency = f.currency "
                + "AND x.tocurrency = ? AND x.effectdate <= ? ORDER BY x.effectdate DESC LIMIT 1) END";
        return DB.queryDataSet(algoKey, DBRoute.of("tmc"), "SELECT f.*, " + rate + " AS rate FROM tda_finance f WHERE f.startintdate <= ?",
                        new Object[]{currencyId, currencyId, queryDate, queryDate})
                .filter("org in orgIds", Collections.singletonMap("orgIds", orgIds))
                .updateFields(new String[]{"repayamount", "rowoffset", "coloffset"}, new String[]{"repayamount * rate", "rowoffset * rate", "coloffset * rate"});
    }
}
