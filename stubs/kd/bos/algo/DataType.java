// Stand-in for the host platform's data engine: a field type, held as the H2 column type.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType IntegerType = new DataType("INTEGER");
    public static final DataType BooleanType = new DataType("BOOLEAN");
    public static final DataType StringType = new DataType("CHARACTER VARYING");

    final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    static DataType of(String typeName, int precision, int scale) {
        if ("NUMERIC".equals(typeName) || "DECIMAL".equals(typeName)) {
            return new DataType("NUMERIC(" + precision + "," + scale + ")");
        }
        return "NULL".equals(typeName) ? StringType : new DataType(typeName);
    }
}
