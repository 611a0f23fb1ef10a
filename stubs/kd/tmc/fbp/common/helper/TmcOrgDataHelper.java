// Stand-in for the treasury base module's org view helper: reads the org view's structure from
// the database.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TmcOrgDataHelper {

    private static List<Row> getViewRows(Long orgViewId) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("TmcOrgDataHelper", DBRoute.of("sys"), "SELECT s.org, s.parent, o.name, s.sortcode FROM tda_orgview s "
                + "JOIN tda_org o ON o.id = s.org WHERE s.viewid = ? ORDER BY s.sortcode", new Object[]{orgViewId}).forEach(rows::add);
        return rows;
    }

    /** One row per org of the view; a parent's sortcode sorts before its children's. */
    public static DataSet getOrgDateSet(Long orgViewId) {
        List<Row> rows = getViewRows(orgViewId);
        Map<Long, Integer> levels = new HashMap<>();
        DataSetBuilder builder = Algo.create("TmcOrgDataHelper").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[]{"org", "orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                        DataType.BooleanType, DataType.IntegerType, DataType.StringType, DataType.StringType}));
        for (Row row : rows) {
            Long org = row.getLong("org");
            Long parent = row.getLong("parent");
            int level = levels.getOrDefault(parent, 0) + 1;
            levels.put(org, level);
            boolean isGroupNode = rows.stream().anyMatch(r -> org.equals(r.getLong("parent")));
            builder.append(new Object[]{org, org, org, parent, isGroupNode, level, row.getString("name"), row.getString("sortcode")});
        }
        return builder.build();
    }

    /** The given orgs and every org below them in the view. */
    public static List<Long> getAllSubordinateOrgsForCache(Long orgViewId, List<Long> orgIds, boolean includeSelf) {
        List<Row> rows = getViewRows(orgViewId);
        List<Long> result = new ArrayList<>(orgIds);
        for (int i = 0; i < result.size(); i++) {
            Long parent = result.get(i);
            rows.stream().filter(r -> parent.equals(r.getLong("parent"))).forEach(r -> result.add(r.getLong("org")));
        }
        if (!includeSelf) {
            result.removeAll(orgIds);
        }
        return result;
    }
}
