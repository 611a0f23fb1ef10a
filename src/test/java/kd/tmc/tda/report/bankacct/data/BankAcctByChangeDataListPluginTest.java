/*
 * Runs the account-change count report through FormRun: columns grouped per event by institution
 * type, counts per org at level 0 and with descendants at level 1, the total row, the month
 * default of the date range, and the fields of the result when there are no accounts. Each test
 * reloads the sample data first.
 */
package kd.tmc.tda.report.bankacct.data;

import static kd.tmc.tda.report.FormRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.tmc.tda.report.FormRun;

class BankAcctByChangeDataListPluginTest {

    /**
     * No date range is given, so the current month applies.
     */
    private static final String[] FILTER = {"orgview=1", "org=100", "querydate=2026-12-17"};

    @Test
    void countsOpeningsChangesAndClosingsByOrgAndInstitutionType() throws Throwable {
        FormRun.load();
        FormRun run = new FormRun("tda_bankacctbychange", FILTER);

        // The fixed types 0 and 3 come before the configured type 1, then the total column.
        assertEquals(List.of("open_0", "open_3", "open_1", "open_total"), ((ReportColumnGroup) run.columns.get(1)).getChildren()
                .stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList()));
        // An org's level 0 row counts only its own accounts.
        assertEquals("open_0=1 change_0=0 close_1=1 open_total=1 close_total=1", values(run.row("mixorgname", "华东公司", 0),
                "open_0", "change_0", "close_1", "open_total", "close_total"));
        // the bank of type 2 has no column: its opening counts under 3
        assertEquals("open_3=1 open_total=1", values(run.row("mixorgname", "华南公司", 0), "open_3", "open_total"));
        // The same org's level 1 row adds its descendants, so change_0 rises from 0 to 1.
        assertEquals("open_0=1 change_0=1 close_1=1", values(run.row("mixorgname", "华东公司", 1), "open_0", "change_0", "close_1"));
        assertEquals("open_total=2 change_total=1 close_total=1", values(run.row("mixorgname", "集团", 1),
                "open_total", "change_total", "close_total"));
        // The group org has only a summary row, no level 0 row of its own.
        assertNull(run.row("mixorgname", "集团", 0));
        // The last row is the total, built from the level 0 rows; its counts match the group
        // summary.
        assertEquals("mixorgname=合计 open_total=2 change_total=1 close_total=1", values(run.rows.get(run.rows.size() - 1),
                "mixorgname", "open_total", "change_total", "close_total"));
    }

    @Test
    void dateRangeDefaultsToTheMonthAndNoAccountsGiveAnEmptySet() throws Throwable {
        FormRun.load();
        // Under the month default one org has one opening and no change.
        String month = values(new FormRun("tda_bankacctbychange", FILTER).row("mixorgname", "华南公司", 0), "open_3", "change_3");
        assertEquals("open_3=1 change_3=0", month);
        FormRun quarter = new FormRun("tda_bankacctbychange", "orgview=1", "org=100", "querydate=2026-12-17", "dateRange=quarter");
        // The quarter range widens that to two openings and one change.
        assertEquals("open_3=2 change_3=1", values(quarter.row("mixorgname", "华南公司", 0), "open_3", "change_3"));

        // With every account deleted the result is empty and keeps the raw account fields, not the
        // report columns.
        FormRun.load("DELETE FROM tda_bankacct");
        FormRun none = new FormRun("tda_bankacctbychange", FILTER);
        assertTrue(none.rows.isEmpty());
        assertEquals(List.of("id", "org", "finorgtype", "opendate", "closedate"), List.of(none.fields));
    }
}
