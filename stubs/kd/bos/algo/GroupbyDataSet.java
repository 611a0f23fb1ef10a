// Stand-in for the host platform's data engine: grouping with sums, as SQL GROUP BY.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add("SUM(" + field + ") AS " + alias);
        return this;
    }

    public DataSet finish() {
        String keys = String.join(", ", fields);
        String items = sums.isEmpty() ? keys : keys + ", " + String.join(", ", sums);
        return new DataSet("SELECT " + items + " FROM (" + source.sql + ") t GROUP BY " + keys, source.params);
    }
}
