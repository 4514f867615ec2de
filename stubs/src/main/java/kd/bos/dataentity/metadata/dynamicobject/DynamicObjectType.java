// 替身：苍穹 kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType：一个实体（单据头或分录）的类型，来自元数据
package kd.bos.dataentity.metadata.dynamicobject;

import cosmic.Meta;

public class DynamicObjectType {
    private final Meta.Entity entity;

    public DynamicObjectType(Meta.Entity entity) {
        this.entity = entity;
    }

    /** 单据头为表单标识，分录行为分录标识 */
    public String getName() {
        return entity.key;
    }

    public Meta.Entity getEntity() {
        return entity;
    }
}
