// 替身：苍穹 kd.bos.servicehelper.operation.DeleteServiceHelper：删除满足条件的数据
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import cosmic.Query;
import cosmic.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String formId, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : Query.load(formId, filters, null)) {
            ids.add(object.getPkValue());
        }
        return Store.delete(formId, ids);
    }
}
