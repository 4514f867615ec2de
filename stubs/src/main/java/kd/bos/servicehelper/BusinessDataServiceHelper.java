// 替身：苍穹 kd.bos.servicehelper.BusinessDataServiceHelper：按主键或条件装载数据包，新建数据包
package kd.bos.servicehelper;

import cosmic.Meta;
import cosmic.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * selectFields is ignored in both load overloads, so full data packages come back rather than
     * only the listed fields.
     */
    public static DynamicObject[] load(String formId, String selectFields, QFilter[] filters) {
        return Query.load(formId, filters, null);
    }

    public static DynamicObject[] load(String formId, String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(formId, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String formId) {
        DynamicObject[] objects = Query.load(formId, new QFilter("id", "=", pk).toArray(), null);
        return objects.length > 0 ? objects[0] : null;
    }

    public static DynamicObject loadSingle(String formId, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = Query.load(formId, filters, null);
        return objects.length > 0 ? objects[0] : null;
    }

    public static DynamicObject newDynamicObject(String formId) {
        return new DynamicObject(Meta.form(formId).entity.type());
    }
}
