// Stand-in for the host platform's data engine: makes a row meta from names and types.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names.clone(), types.clone());
    }
}
