// 替身：苍穹 kd.bos.entity.datamodel.events.AfterAddRowEventArgs：新增分录行之后
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(RowDataEntity[] rowDataEntities) {
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
