/*
 * Runs the debt-by-region report through FormRun: debt per finance type split into domestic and
 * foreign with subtotals, level summaries, a negative offset row and a total row, the finance
 * extension point, narrowing to sub-orgs, and conversion at the rate of the query date with the
 * amount unit. Each test reloads the sample data first.
 */
package kd.tmc.tda.report.finance.data;

import static kd.tmc.tda.report.FormRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface;
import kd.tmc.tda.report.FormRun;

class FinDebtByRegionDataListPluginTest {

    /**
     * basecurrency selects the currency the finance amounts are converted into.
     */
    private static final String[] FILTER = {"orgview=1", "org=100", "querydate=2026-12-17", "basecurrency=1"};

    /** Registered as a Java service for the tests; while enabled, swaps the internal and other debt sets. */
    public static class SwapSources implements IFinanceSourceReBuildInterface {
        /**
         * Static because the framework creates the service instance; the test sets it and must
         * reset it in finally so later tests see the original sets.
         */
        static boolean enabled;

        @Override
        public DataSet[] rebuildDataSet(DataSet[] dataSets) {
            // Returning null leaves the sets as read, which the first test relies on.
            return enabled ? new DataSet[]{dataSets[1], dataSets[0]} : null;
        }
    }

    @Test
    void distributesDebtByRegionAndFinanceType() throws Throwable {
        FormRun.load();
        FormRun run = new FormRun("tda_findebtbyregion", FILTER);

        // The domestic subtotal is 1000 + 500 + 400 + 250 + 200 = 2350.
        assertEquals("bankdebt=1000 bonddebt=500 finorgdebt=400 enterdebt=250 otherdebt=200 domesticsubtotal=2350",
                values(run.row("mixorgname", "华东公司", 0), "bankdebt", "bonddebt", "finorgdebt", "enterdebt", "otherdebt", "domesticsubtotal"));
        // The foreign subtotal is 700 + 90 + 75 + 60 = 925, and adding equity 250 gives 1175.
        assertEquals("foreignbankdebt=700 foreignbonddebt=90 foreignenterdebt=75 foreignotherdebt=60 foreignsubtotal=925 totalequity=250 totaldebtwithequity=1175",
                values(run.row("mixorgname", "华南公司", 0), "foreignbankdebt", "foreignbonddebt", "foreignenterdebt", "foreignotherdebt",
                        "foreignsubtotal", "totalequity", "totaldebtwithequity"));
        assertEquals("bankdebt=1150 totaldebt=3425", values(run.row("mixorgname", "集团", 1), "bankdebt", "totaldebt"));
        // The offset row holds negative amounts that reduce the totals.
        assertEquals("finorgdebt=-40 enterdebt=-20 domesticsubtotal=-70 totaldebt=-78", values(run.row("mixorgname", "合并抵消", 0),
                "finorgdebt", "enterdebt", "domesticsubtotal", "totaldebt"));
        // Total debt 3347 equals the group summary 3425 plus the offset row's -78.
        assertEquals("mixorgname=合计 finorgdebt=360 totaldebt=3347", values(run.rows.get(run.rows.size() - 1), "mixorgname", "finorgdebt", "totaldebt"));
    }

    @Test
    void extensionReplacesInternalAndOtherDebt() throws Throwable {
        FormRun.load();
        // Set before the run and reset in finally, whatever the assertion does.
        SwapSources.enabled = true;
        try {
            FormRun run = new FormRun("tda_findebtbyregion", FILTER);
            // Internal and other debt trade places: 400 and 200 become 200 and 400.
            assertEquals("finorgdebt=200 otherdebt=400", values(run.row("mixorgname", "华东公司", 0), "finorgdebt", "otherdebt"));
        } finally {
            SwapSources.enabled = false;
        }
    }

    @Test
    void narrowsToSubOrgsAndConvertsAtTheRateOfTheQueryDate() throws Throwable {
        FormRun.load();
        // suborgids takes precedence over allorgids, so only that org, the offset row and the
        // total remain, with no group summary.
        FormRun sub = new FormRun("tda_findebtbyregion", "orgview=1", "org=100", "querydate=2026-12-17", "basecurrency=1", "suborgids=102");
        assertEquals(List.of("华南公司", "合并抵消", "合计"), sub.rows.stream().map(r -> r.getString("mixorgname")).collect(Collectors.toList()));

        // With unit 10 the result is 72, so the converted amount is 720 rather than 700, showing a
        // rate that takes effect on the later query date.
        FormRun later = new FormRun("tda_findebtbyregion", "orgview=1", "org=100", "querydate=2026-12-18", "basecurrency=1", "currencyunit=10");
        assertEquals("foreignbankdebt=72", values(later.row("mixorgname", "华南公司", 0), "foreignbankdebt"));
    }
}
