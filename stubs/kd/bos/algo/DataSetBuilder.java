// Stand-in for the host platform's data engine: rows appended in Java become a data set over a
// new table of the in-memory database.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;

public class DataSetBuilder {
    private static int tables;
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        String table = "tda_dataset_" + (++tables);
        String[] names = rowMeta.getFieldNames();
        DataType[] types = rowMeta.getDataTypes();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            columns.add(names[i] + " " + types[i].sqlType);
        }
        DB.execute("CREATE TABLE " + table + " (" + String.join(", ", columns) + ")", Collections.emptyList());
        String insert = "INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(names.length, "?")) + ")";
        for (Object[] row : rows) {
            DB.execute(insert, Arrays.asList(row));
        }
        return new DataSet("SELECT * FROM " + table, Collections.emptyList());
    }
}
