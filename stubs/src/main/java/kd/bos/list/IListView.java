// 替身：苍穹 kd.bos.list.IListView：列表视图
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {

    ListSelectedRowCollection getSelectedRows();
}
