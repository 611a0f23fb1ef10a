// Stand-in for the host platform's data engine: the names and types of a data set's fields.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public DataType[] getDataTypes() {
        return types.clone();
    }

    public Field[] getFields() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }
}
