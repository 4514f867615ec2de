// 替身：苍穹的 ORM 与数据库 —— 在嵌入式 H2 上按元数据建表，读写单据头、分录、子分录，发编码规则号
package cosmic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Store {
    private static Connection connection;
    private static int runs;

    /** 打开数据库（系统属性 kd.db.url，缺省每次一个新的内存库）并按元数据建表 */
    public static synchronized void open() {
        try {
            if (connection != null) {
                connection.close();
            }
            String url = System.getProperty("kd.db.url", "jdbc:h2:mem:cosmic" + (++runs));
            connection = DriverManager.getConnection(url, "sa", "");
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS t_coderule (fformid VARCHAR(100) PRIMARY KEY, flast INT NOT NULL)");
                for (Meta.Form form : Meta.forms().values()) {
                    if (form.entityOf == null && form.hasTable()) {
                        createTables(st, form.entity);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection connection() {
        if (connection == null) {
            open();
        }
        return connection;
    }

    private static void createTables(Statement st, Meta.Entity entity) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + entity.table + " (" + entity.pkColumn() + " BIGINT PRIMARY KEY");
        if (entity.parent != null) {
            ddl.append(", ").append(entity.parentColumn()).append(" BIGINT NOT NULL");
        }
        for (Meta.Field field : entity.fields.values()) {
            ddl.append(", ").append(field.column).append(' ').append(columnType(field.type));
        }
        st.execute(ddl.append(')').toString());
        st.execute("CREATE SEQUENCE IF NOT EXISTS " + entity.table + "_seq");
        for (Meta.Entity entry : entity.entries.values()) {
            createTables(st, entry);
        }
    }

    private static String columnType(String type) {
        switch (type) {
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0 NOT NULL";
            case "integer":
                return "INT DEFAULT 0 NOT NULL";
            case "date":
                return "TIMESTAMP";
            case "basedata":
                return "BIGINT DEFAULT 0 NOT NULL";
            default:
                return "VARCHAR(2000) DEFAULT ' ' NOT NULL";
        }
    }

    /** 读出表单的全部数据（含分录、子分录） */
    public static List<DynamicObject> loadAll(String formId) {
        Meta.Form form = Meta.form(formId);
        Map<Long, DynamicObject> objects = new LinkedHashMap<>();
        try {
            for (Map<String, Object> record : select(form.entity.table, null, null)) {
                DynamicObject object = new DynamicObject(form.entity.type());
                read(object, form.entity, record);
                objects.put((Long) object.getPkValue(), object);
            }
            readEntries(form.entity, objects, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new ArrayList<>(objects.values());
    }

    /** 基础资料引用第一次被读时装载其属性 */
    public static void fill(DynamicObject ref) {
        Meta.Entity entity = ref.getDataEntityType().getEntity();
        try {
            List<Map<String, Object>> records = select(entity.table, entity.pkColumn(), ref.getPkValue());
            if (!records.isEmpty()) {
                read(ref, entity, records.get(0));
                Map<Long, DynamicObject> one = new LinkedHashMap<>();
                one.put((Long) ref.getPkValue(), ref);
                readEntries(entity, one, ref.getPkValue());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void readEntries(Meta.Entity entity, Map<Long, DynamicObject> parents, Object parentId) throws SQLException {
        for (Meta.Entity entry : entity.entries.values()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            List<Map<String, Object>> records = select(entry.table, parentId == null ? null : entry.parentColumn(), parentId);
            records.sort((a, b) -> ((Integer) a.get("FSEQ")).compareTo((Integer) b.get("FSEQ")));
            for (Map<String, Object> record : records) {
                DynamicObject parent = parents.get(((Number) record.get(entry.parentColumn().toUpperCase())).longValue());
                if (parent != null) {
                    DynamicObject row = new DynamicObject(entry.type());
                    read(row, entry, record);
                    parent.getDynamicObjectCollection(entry.key).add(row);
                    rows.put((Long) row.getPkValue(), row);
                }
            }
            if (!entry.entries.isEmpty()) {
                readEntries(entry, rows, null);
            }
        }
    }

    private static List<Map<String, Object>> select(String table, String column, Object value) throws SQLException {
        String sql = "SELECT * FROM " + table + (column == null ? "" : " WHERE " + column + " = ?");
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            if (column != null) {
                ps.setObject(1, value);
            }
            List<Map<String, Object>> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        record.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    list.add(record);
                }
            }
            return list;
        }
    }

    private static void read(DynamicObject object, Meta.Entity entity, Map<String, Object> record) {
        object.setPkValue(((Number) record.get(entity.pkColumn().toUpperCase())).longValue());
        for (Meta.Field field : entity.fields.values()) {
            Object value = record.get(field.column.toUpperCase());
            if ("text".equals(field.type) && value != null && ((String) value).trim().isEmpty()) {
                value = null;
            }
            object.load(field.key, "text".equals(field.type) ? value : field.convert(value));
        }
    }

    /** 保存：新对象取主键（单据编号为空时取编码规则号），单据头合并写入，分录与子分录整体重写 */
    public static void save(DynamicObject[] objects) {
        try {
            for (DynamicObject object : objects) {
                Meta.Entity entity = object.getDataEntityType().getEntity();
                Meta.Form form = Meta.form(entity.key);
                if ("bill".equals(form.kind) && (object.getString("billno") == null || object.getString("billno").trim().isEmpty())) {
                    object.set("billno", nextNumber(form.id));
                }
                write(object, entity, null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void write(DynamicObject object, Meta.Entity entity, Object parentId) throws SQLException {
        if (((Number) object.getPkValue()).longValue() == 0) {
            // New primary keys come from a per-table H2 sequence in this stub, so they are small
            // consecutive numbers, unlike the platform's generated long ids.
            object.setPkValue(nextId(entity.table));
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(entity.pkColumn());
        values.add(object.getPkValue());
        if (parentId != null) {
            columns.add(entity.parentColumn());
            values.add(parentId);
        }
        for (Meta.Field field : entity.fields.values()) {
            columns.add(field.column);
            values.add(columnValue(field, object.get(field.key)));
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < columns.size(); i++) {
            marks.append(", ?");
        }
        update("MERGE INTO " + entity.table + " (" + String.join(", ", columns) + ") KEY (" + entity.pkColumn() + ") VALUES (" + marks + ")", values.toArray());
        for (Meta.Entity entry : entity.entries.values()) {
            deleteRows(entry, object.getPkValue());
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.key);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
                write(rows.get(i), entry, object.getPkValue());
            }
        }
    }

    private static Object columnValue(Meta.Field field, Object value) {
        switch (field.type) {
            case "text":
                return value == null || value.toString().isEmpty() ? " " : value.toString();
            case "date":
                return value == null ? null : new Timestamp(((Date) value).getTime());
            case "basedata":
                return value == null ? 0L : ((DynamicObject) value).getPkValue();
            default:
                return value;
        }
    }

    private static void deleteRows(Meta.Entity entry, Object parentId) throws SQLException {
        for (Meta.Entity sub : entry.entries.values()) {
            update("DELETE FROM " + sub.table + " WHERE " + sub.parentColumn() + " IN (SELECT " + entry.pkColumn() + " FROM "
                    + entry.table + " WHERE " + entry.parentColumn() + " = ?)", parentId);
        }
        update("DELETE FROM " + entry.table + " WHERE " + entry.parentColumn() + " = ?", parentId);
    }

    /** 按主键删除单据（含分录） */
    public static int delete(String formId, List<Object> ids) {
        Meta.Entity entity = Meta.form(formId).entity;
        int count = 0;
        try {
            for (Object id : ids) {
                for (Meta.Entity entry : entity.entries.values()) {
                    deleteRows(entry, id);
                }
                count += update("DELETE FROM " + entity.table + " WHERE fid = ?", id);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return count;
    }

    private static long nextId(String table) throws SQLException {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + table + "_seq")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** 编码规则：表单标识去掉 yrpg_ 前缀的大写 + 6 位流水号，流水号存在库里，不重复 */
    public static synchronized String nextNumber(String formId) {
        try {
            if (update("UPDATE t_coderule SET flast = flast + 1 WHERE fformid = ?", formId) == 0) {
                update("INSERT INTO t_coderule (fformid, flast) VALUES (?, 1)", formId);
            }
            DataSet last = query("SELECT flast FROM t_coderule WHERE fformid = ?", formId);
            // This stub uses one fixed number format for every form, unlike the platform, which
            // builds bill numbers from the coding rule configured for each form.
            String prefix = formId.replaceFirst("^yrpg_", "").toUpperCase();
            return String.format("%s%06d", prefix, last.iterator().next().getInteger("flast"));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** 一次操作一个事务：失败时回滚 */
    public static void begin() throws SQLException {
        connection().setAutoCommit(false);
    }

    public static void end(boolean commit) {
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** 原生 SQL 查询：行的键为小写列名 */
    public static DataSet query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
            }
            List<String> fields = new ArrayList<>();
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    fields.add(md.getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= fields.size(); i++) {
                        Object value = rs.getObject(i);
                        values.put(fields.get(i - 1), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
