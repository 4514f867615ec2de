// 替身：苍穹 kd.bos.dataentity.entity.DataEntityBase
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
