// 替身：苍穹的操作服务 —— 操作前后的表单事件、操作插件的四个事件、校验器、必录检查和标准处理（保存、提交、审核、删除……）
package cosmic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Operations {
    private static final List<String> STANDARD = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    /** 界面上点一个按钮：beforeDoOperation（取消或异常即停止）、操作服务、afterDoOperation */
    public static OperationResult invoke(View view, String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("close".equals(operateKey)) {
            Host.close(view);
            return result;
        }
        if ("refresh".equals(operateKey)) {
            view.refresh();
        } else {
            run(view, operateKey, result);
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    private static void run(View view, String operateKey, OperationResult result) {
        Meta.Form form = view.form;
        if (!STANDARD.contains(operateKey) && !form.operations.containsKey(operateKey)) {
            throw new IllegalArgumentException("表单 " + form.id + " 没有操作 " + operateKey);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : form.operations.getOrDefault(operateKey, new ArrayList<>())) {
            plugins.add((AbstractOperationServicePlugIn) Host.instantiate(name));
        }
        DynamicObject[] data = view.list ? selectedData(view) : new DynamicObject[]{view.model.getDataEntity()};
        List<String> statuses = new ArrayList<>();
        for (DynamicObject object : data) {
            statuses.add(form.entity.fields.containsKey("billstatus") ? object.getString("billstatus") : null);
        }
        try {
            Store.begin();
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(validators));
            if (!view.list && ("save".equals(operateKey) || "submit".equals(operateKey))) {
                checkMustInput(view);
            }
            ExtendedDataEntity[] extended = Arrays.stream(data).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setOperateKey(operateKey);
                validator.setDataEntities(extended);
                validator.validate();
            }
            // Only onPreparePropertys, onAddValidators, beginOperationTransaction and
            // endOperationTransaction reach the plugins in this stub, unlike the platform, whose
            // service also raises beforeExecuteOperationTransaction before the transaction and
            // afterExecuteOperationTransaction after it, so plugin code that overrides those two
            // is never called here.
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            data = begin.getDataEntities();
            if (form.hasTable()) {
                standard(form, operateKey, data);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
            Store.end(true);
            if (STANDARD.contains(operateKey)) {
                Host.print("[done] " + operateKey + " " + form.id + describe(data));
            }
        } catch (RuntimeException | SQLException e) {
            Store.end(false);
            for (int i = 0; i < data.length && i < statuses.size(); i++) {
                if (statuses.get(i) != null) {
                    data[i].set("billstatus", statuses.get(i));
                }
            }
            result.setSuccess(false);
            result.setMessage(Host.message(e));
            Host.print("[error] " + result.getMessage());
        }
    }

    private static DynamicObject[] selectedData(View view) {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : view.selected) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), view.form.entity.key);
            if (object != null) {
                data.add(object);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    /** 插件标为必录的字段不能为空（数值为 0 也算空） */
    private static void checkMustInput(View view) {
        for (String key : view.mustInputs) {
            Meta.Entity owner = view.model.owner(key);
            List<Object> values = new ArrayList<>();
            if (owner == null || owner.parent == null) {
                values.add(view.model.getValue(key));
            } else {
                for (int i = 0; i < view.model.getEntryEntity(owner.key).size(); i++) {
                    values.add(view.model.getValue(key, i));
                }
            }
            for (Object value : values) {
                if (value == null || value.toString().trim().isEmpty() || value instanceof Number && Query.same(value, 0)) {
                    throw new KDBizException("请填写必录字段“" + key + "”。");
                }
            }
        }
    }

    private static void standard(Meta.Form form, String operateKey, DynamicObject[] data) {
        switch (operateKey) {
            case "save":
                Store.save(data);
                break;
            case "submit":
                status(form, data, operateKey, "A", "B");
                break;
            case "unsubmit":
                status(form, data, operateKey, "B", "A");
                break;
            case "audit":
                status(form, data, operateKey, "B", "C");
                break;
            case "unaudit":
                status(form, data, operateKey, "C", "B");
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject object : data) {
                    ids.add(object.getPkValue());
                }
                Store.delete(form.entity.key, ids);
                break;
            default:
        }
    }

    /** 提交如保存一样存表单数据；反提交、审核、反审核只改已存单据的状态 */
    private static void status(Meta.Form form, DynamicObject[] data, String operateKey, String from, String to) {
        boolean submit = "submit".equals(operateKey);
        if (form.entity.fields.containsKey("billstatus")) {
            for (DynamicObject object : data) {
                String status = object.getString("billstatus");
                if (!from.equals(status)) {
                    throw new KDBizException("单据状态为 " + status + "，不能执行“" + operateKey + "”。");
                }
                object.set("billstatus", to);
                if (!submit) {
                    DynamicObject stored = BusinessDataServiceHelper.loadSingle(object.getPkValue(), form.entity.key);
                    stored.set("billstatus", to);
                    Store.save(new DynamicObject[]{stored});
                }
            }
        }
        if (submit) {
            Store.save(data);
        }
    }

    private static String describe(DynamicObject[] data) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject object : data) {
            if (((Number) object.getPkValue()).longValue() != 0) {
                Meta.Entity entity = object.getDataEntityType().getEntity();
                String number = entity.fields.containsKey("billno") ? object.getString("billno")
                        : entity.fields.containsKey("number") ? object.getString("number") : null;
                text.append(' ').append(object.getPkValue()).append(number == null ? "" : " " + number);
            }
        }
        return text.toString();
    }
}
