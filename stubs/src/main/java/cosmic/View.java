// 替身：苍穹的表单视图和列表视图 —— 持有插件、模型、控件、选中行，把界面变化打印出来
package cosmic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class View implements IFormView, IListView, IPageCache {
    final Meta.Form form;
    final FormShowParameter parameter;
    final View parent;
    final boolean list;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Model model;
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    final Map<String, int[]> gridSelections = new HashMap<>();
    final Set<String> mustInputs = new LinkedHashSet<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    Object returnData;

    View(Meta.Form form, FormShowParameter parameter, View parent, boolean list, DynamicObject data) {
        this.form = form;
        this.parameter = parameter;
        this.parent = parent;
        this.list = list;
        this.model = data == null ? null : new Model(this, data);
        for (String name : list ? form.listPlugins : form.plugins) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Host.instantiate(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** 重新从数据库装载并绑定 */
    void refresh() {
        DynamicObject data = model.getDataEntity();
        if (form.hasTable() && ((Number) data.getPkValue()).longValue() != 0) {
            model.setData(BusinessDataServiceHelper.loadSingle(data.getPkValue(), form.entity.key));
            fire(p -> p.afterBindData(new java.util.EventObject(this)));
        }
    }

    public int[] selectedRows(String entryKey) {
        return gridSelections.getOrDefault(entryKey, new int[0]);
    }

    public void mustInput(String key, boolean mustInput) {
        if (mustInput) {
            mustInputs.add(key);
        } else {
            mustInputs.remove(key);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        if (list && "billlistap".equals(key)) {
            return new BillList(key, this);
        }
        String type = form.controls.get(key);
        if ("label".equals(type)) {
            return new Label(key, this);
        } else if ("image".equals(type)) {
            return new Image(key, this);
        } else if ("toolbar".equals(type)) {
            return new Toolbar(key, this);
        } else if (form.entity.findEntry(key) != null) {
            return new EntryGrid(key, this);
        }
        Meta.Field field = form.entity.findField(key);
        if (field == null) {
            // Unknown keys throw here, whereas the platform's getControl returns null for a key
            // that has no control.
            throw new IllegalArgumentException("表单 " + form.id + " 没有控件 " + key);
        }
        switch (field.type) {
            case "basedata":
                return new BasedataEdit(key, this);
            case "date":
                return new DateEdit(key, this);
            case "decimal":
            case "integer":
                return new DecimalEdit(key, this);
            default:
                return new TextEdit(key, this);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.show(parameter, this);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("[success] " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("[tip] " + message);
    }

    /**
     * Does nothing in this stub, whereas the platform pushes the model's current value for the key
     * to the client control.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Operations.invoke(this, operateKey);
    }

    /**
     * Only prints the keys, so no control is actually enabled or disabled as it would be on the
     * platform.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        Host.print("[enable] " + enable + " " + String.join(" ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Host.print("[enable] " + enable + " row " + rowIndex + " " + String.join(" ", keys));
    }

    /**
     * Only prints the keys, so no control is actually shown or hidden as it would be on the
     * platform.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        Host.print("[visible] " + visible + " " + String.join(" ", keys));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }
}
