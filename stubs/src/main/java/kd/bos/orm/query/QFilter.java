// 替身：苍穹 kd.bos.orm.query.QFilter：属性路径 + 比较符 + 值，and/or 依次串接；"1" = 1 恒真
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import cosmic.Query;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 本条件及串接条件用到的属性路径 */
    public void properties(List<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).properties(paths);
        }
    }

    /** 按路径取值的函数上求值 */
    public boolean test(Function<String, Object> values) {
        boolean result = compare(property.matches("\\d+") ? Integer.valueOf(property) : values.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return Query.same(actual, value);
            case "!=":
                return !Query.same(actual, value);
            case "in":
                for (Object item : (Collection<?>) value) {
                    if (Query.same(actual, item)) {
                        return true;
                    }
                }
                return false;
            // Any operator other than =, !=, in, <, <= and > lands here and is tested as >=, so
            // operators such as like or is null do not behave as they do in the platform QFilter.
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = Query.compare(actual, value);
                return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
        }
    }
}
