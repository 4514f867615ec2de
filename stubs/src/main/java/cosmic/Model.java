// 替身：苍穹的表单数据模型 —— 取值赋值（分录按当前行）、值真正变化时触发 propertyChanged、增删分录行
package cosmic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model implements IDataModel {
    private final View view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    private Meta.Entity header() {
        return data.getDataEntityType().getEntity();
    }

    /** 字段所在的实体；分录标识返回 null；未知的键报错 */
    Meta.Entity owner(String key) {
        Meta.Entity owner = header().ownerOf(key);
        if (owner == null && header().findEntry(key) == null) {
            throw new IllegalArgumentException("表单 " + view.form.id + " 没有字段 " + key);
        }
        return owner;
    }

    Meta.Entity entry(String entryKey) {
        Meta.Entity entry = header().findEntry(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("表单 " + view.form.id + " 没有分录 " + entryKey);
        }
        return entry;
    }

    private DynamicObjectCollection rows(Meta.Entity entry) {
        if (entry.parent == header()) {
            return data.getDynamicObjectCollection(entry.key);
        }
        DynamicObject parentRow = target(entry.parent, -1);
        return parentRow == null ? new DynamicObjectCollection(entry.type(), null) : parentRow.getDynamicObjectCollection(entry.key);
    }

    private int index(Meta.Entity owner, int rowIndex) {
        return owner == header() ? 0 : rowIndex >= 0 ? rowIndex : currentRows.getOrDefault(owner.key, 0);
    }

    private DynamicObject target(Meta.Entity owner, int rowIndex) {
        if (owner == header()) {
            return data;
        }
        DynamicObjectCollection rows = rows(owner);
        int index = index(owner, rowIndex);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        Meta.Entity owner = owner(key);
        if (owner == null) {
            return rows(entry(key));
        }
        DynamicObject target = target(owner, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        Meta.Entity owner = owner(key);
        if (owner == null) {
            DynamicObjectCollection rows = rows(entry(key));
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        if (owner != header() && rowIndex >= 0) {
            currentRows.put(owner.key, rowIndex);
        }
        DynamicObject target = target(owner, rowIndex);
        if (target == null) {
            throw new IllegalArgumentException("分录 " + owner.key + " 没有第 " + index(owner, rowIndex) + " 行");
        }
        Object oldValue = target.get(key);
        Object newValue = owner.fields.get(key).convert(value);
        if (Query.same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        if (init == 0) {
            ChangeData change = new ChangeData(index(owner, rowIndex), newValue);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(() -> key, new ChangeData[]{change})));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored and the whole data package always comes back, whereas
     * the platform may leave entry rows out when it is false.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entry(entryKey));
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    /** 新增一行，成为该分录的当前行 */
    void addRow(String entryKey) {
        Meta.Entity entry = entry(entryKey);
        DynamicObjectCollection rows = rows(entry);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(new RowDataEntity[]{new RowDataEntity(index, row)})));
    }

    void deleteRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entry(entryKey));
        view.fire(p -> p.beforeDeleteRow(new BeforeDeleteRowEventArgs(() -> entryKey, rowIndexes)));
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        currentRows.put(entryKey, 0);
    }
}
