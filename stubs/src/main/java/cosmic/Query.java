// 替身：苍穹 ORM 的查询 —— 按属性路径（含分录、子分录和基础资料的下级属性）过滤、取列、排序
package cosmic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Query {

    /** 满足条件的单据（任一分录行满足即可），按 orderBy 排序 */
    public static DynamicObject[] load(String formId, QFilter[] filters, String orderBy) {
        Meta.Entity entity = Meta.form(formId).entity;
        List<String> paths = paths(filters, null, orderBy);
        List<DynamicObject[]> matched = new ArrayList<>();
        // This stub checks filters in memory against every stored object of the form, using
        // compare for every test, unlike the platform's ORM, which turns QFilter conditions into
        // SQL run by the database.
        for (DynamicObject object : Store.loadAll(formId)) {
            for (DynamicObject[] flat : flatten(object, chain(entity, paths))) {
                if (test(filters, flat)) {
                    matched.add(new DynamicObject[]{object});
                    break;
                }
            }
        }
        sort(matched, orderBy);
        return matched.stream().map(flat -> flat[0]).toArray(DynamicObject[]::new);
    }

    /** 平铺到所选字段所在的分录层（左连接），每行的键为别名或所写路径，基础资料取其主键 */
    public static DataSet queryDataSet(String formId, String selectFields, QFilter[] filters, String orderBy) {
        Meta.Entity entity = Meta.form(formId).entity;
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            select.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        List<String> paths = paths(filters, new ArrayList<>(select.values()), orderBy);
        List<Meta.Entity> chain = chain(entity, paths);
        List<DynamicObject[]> matched = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(formId)) {
            for (DynamicObject[] flat : flatten(object, chain)) {
                if (test(filters, flat)) {
                    matched.add(flat);
                }
            }
        }
        sort(matched, orderBy);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject[] flat : matched) {
            Map<String, Object> values = new LinkedHashMap<>();
            select.forEach((key, path) -> values.put(key, value(flat, path)));
            rows.add(new Row(values));
        }
        return new DataSet(new ArrayList<>(select.keySet()), rows);
    }

    private static List<String> paths(QFilter[] filters, List<String> select, String orderBy) {
        List<String> paths = select == null ? new ArrayList<>() : select;
        if (filters != null) {
            for (QFilter filter : filters) {
                filter.properties(paths);
            }
        }
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                paths.add(item.trim().split("\\s+")[0]);
            }
        }
        return paths;
    }

    /** 路径用到的最深的分录链：[单据头, 分录, 子分录] */
    private static List<Meta.Entity> chain(Meta.Entity entity, List<String> paths) {
        List<Meta.Entity> longest = new ArrayList<>(Arrays.asList(entity));
        for (String path : paths) {
            List<Meta.Entity> chain = new ArrayList<>(Arrays.asList(entity));
            for (String segment : path.split("\\.")) {
                Meta.Entity last = chain.get(chain.size() - 1);
                if (!last.entries.containsKey(segment)) {
                    break;
                }
                chain.add(last.entries.get(segment));
            }
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    private static List<DynamicObject[]> flatten(DynamicObject object, List<Meta.Entity> chain) {
        List<DynamicObject[]> result = new ArrayList<>();
        DynamicObject[] first = new DynamicObject[chain.size()];
        first[0] = object;
        result.add(first);
        for (int level = 1; level < chain.size(); level++) {
            List<DynamicObject[]> next = new ArrayList<>();
            for (DynamicObject[] flat : result) {
                DynamicObjectCollection rows = flat[level - 1] == null ? null : flat[level - 1].getDynamicObjectCollection(chain.get(level).key);
                if (rows == null || rows.isEmpty()) {
                    next.add(flat);
                }
                for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
                    DynamicObject[] copy = flat.clone();
                    copy[level] = row;
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }

    private static boolean test(QFilter[] filters, DynamicObject[] flat) {
        if (filters != null) {
            Function<String, Object> values = path -> value(flat, path);
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 沿路径取值：分录名进入平铺行的该层，id 取主键，基础资料继续取其属性，最后的基础资料给主键 */
    static Object value(DynamicObject[] flat, String path) {
        Object current = flat[0];
        int level = 0;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject object = (DynamicObject) current;
            if (object.getDataEntityType().getEntity().entries.containsKey(segment) && level + 1 < flat.length) {
                current = flat[++level];
            } else {
                current = object.get(segment);
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static void sort(List<DynamicObject[]> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject[]> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject[]> next = (a, b) -> compare(value(a, parts[0]), value(b, parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** 比较用的值：数值统一为 BigDecimal，日期为毫秒，基础资料为主键 */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0 && (a == null) == (b == null);
    }

    public static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof String && ((String) y).trim().matches("-?\\d+(\\.\\d+)?")) {
            y = new BigDecimal(((String) y).trim());
        } else if (y instanceof BigDecimal && x instanceof String && ((String) x).trim().matches("-?\\d+(\\.\\d+)?")) {
            x = new BigDecimal(((String) x).trim());
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        if (x instanceof Long && y instanceof Long) {
            return ((Long) x).compareTo((Long) y);
        }
        return x.toString().compareTo(y.toString());
    }
}
