// 替身：苍穹 kd.bos.servicehelper.operation.SaveServiceHelper：新增或更新，分录整体重写
package kd.bos.servicehelper.operation;

import cosmic.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }
}
