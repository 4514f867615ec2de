// 替身：苍穹 kd.bos.algo.Row：数据集的一行，按字段名取值
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("数据集没有字段 " + field);
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Map<String, Object> values() {
        return values;
    }
}
