// 替身：苍穹 kd.bos.dataentity.entity.DynamicObject：按元数据取值、赋值（带默认值和类型转换）；
// 基础资料引用只带主键，第一次读其他属性时才从数据库装载
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cosmic.Meta;
import cosmic.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object pk = 0L;
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        Meta.Entity entity = type.getEntity();
        for (Meta.Field field : entity.fields.values()) {
            values.put(field.key, field.convert(field.def));
        }
        for (Meta.Entity entry : entity.entries.values()) {
            values.put(entry.key, new DynamicObjectCollection(entry.type(), this));
        }
    }

    /** 只带主键的基础资料引用 */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.pk = pk;
        ref.lazy = true;
        return ref;
    }

    @Override
    public Object getPkValue() {
        return pk;
    }

    public void setPkValue(Object pk) {
        this.pk = pk;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String key) {
        if ("id".equals(key)) {
            return pk;
        }
        if (lazy) {
            lazy = false;
            Store.fill(this);
        }
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException(type.getName() + " 没有属性 " + key);
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        Meta.Entity entity = type.getEntity();
        if ("id".equals(key)) {
            pk = value;
        } else if (entity.entries.containsKey(key)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
        } else if (entity.fields.containsKey(key)) {
            values.put(key, entity.fields.get(key).convert(value));
        } else {
            throw new IllegalArgumentException(type.getName() + " 没有属性 " + key);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        } else if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** 宿主装载时直接写入的值（已按字段类型转换） */
    public void load(String key, Object value) {
        values.put(key, value);
    }
}
