// Stand-in for the host platform's data engine: the entry to build a data set from rows.
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
