/*
 * Runs the account change detail list through FormRun and checks its columns, that the row fields
 * match the column keys, and which open, change and close events fall in the chosen date range.
 * Each test reloads the sample data first, some with extra rows, so earlier tests leave no trace.
 */
package kd.tmc.tda.report.bankacct.data;

import static kd.tmc.tda.report.FormRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.tmc.tda.report.FormRun;

class AcctChangeDetailDataListPluginTest {

    /**
     * Rows are turned into sorted strings so the assertions do not depend on the order the report
     * returns them in.
     */
    private static List<String> events(FormRun run) {
        return run.rows.stream().map(r -> values(r, "acctnumber", "changetype", "changedate")).sorted().collect(Collectors.toList());
    }

    @Test
    void listsEachEventOfTheRange() throws Throwable {
        FormRun.load();
        FormRun run = new FormRun("tda_acctchangedetail", "orgview=1", "org=100", "querydate=2026-12-17");

        // The eight base columns come first, then the two the change list appends.
        assertEquals(List.of("company", "orgname", "acctnumber", "acctname", "bankname", "opendate", "closedate",
                "isbankinterface", "changedate", "changetype"), run.columns.stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList()));
        // The change type column is a combo column with three items, one per event kind seen
        // below.
        assertEquals(3, ((ComboReportColumn) run.columns.get(9)).getComboItems().size());
        // The row fields equal the column keys in order, as updateFields in the base class
        // ensures.
        assertEquals(List.of(run.fields), run.columns.stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList()));
        // With no date range the current month applies; openings and closings carry no change
        // date, only the change event has one.
        assertEquals(List.of("acctnumber=6222001 changetype=open changedate=null", "acctnumber=6222004 changetype=change changedate=2026-12-08",
                "acctnumber=7701003 changetype=open changedate=null", "acctnumber=8801002 changetype=close changedate=null"), events(run));
        assertEquals("orgname=华东公司 isbankinterface=true", values(run.row("acctnumber", "6222001", 0), "orgname", "isbankinterface"));
    }

    @Test
    void keepsEventsFromTheRangeStartOn() throws Throwable {
        // Adds an account opened on the first day of the query month and a change applied the day
        // before that month starts.
        FormRun.load("INSERT INTO tda_bankacct VALUES (7, 111, 1, '6222007', '边界户', DATE '2026-12-01', NULL, NULL)",
                "INSERT INTO tda_acctchange VALUES (3, 4, DATE '2026-11-30')");
        // no dateRange: the month from 2026-12-01 on
        List<String> month = events(new FormRun("tda_acctchangedetail", "orgview=1", "org=100", "querydate=2026-12-17"));
        // The opening on the month's first day is kept, so the range start is inclusive, while the
        // change from the day before stays out.
        assertEquals(5, month.size());
        assertEquals("acctnumber=6222007 changetype=open changedate=null", month.get(2));

        List<String> quarter = events(new FormRun("tda_acctchangedetail", "orgview=1", "org=100", "querydate=2026-12-17", "dateRange=quarter"));
        // The quarter range reaches back far enough to take in the extra change, giving eight
        // events.
        assertEquals(8, quarter.size());
        assertEquals("acctnumber=6222004 changetype=change changedate=2026-11-30", quarter.get(1));
    }
}
