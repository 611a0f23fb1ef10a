// Stand-in for the host platform's data engine: one row of a data set, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
