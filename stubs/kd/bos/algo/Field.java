// Stand-in for the host platform's data engine: one field of a row meta.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
