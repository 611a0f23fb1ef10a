// Stand-in for the host platform's report list plug-in: the report form calls getColumns with the
// form's designed columns, then query, and shows the rows.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
