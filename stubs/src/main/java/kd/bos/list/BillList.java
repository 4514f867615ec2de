// 替身：苍穹 kd.bos.list.BillList：列表控件 billlistap
package kd.bos.list;

import cosmic.View;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key, View view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }
}
