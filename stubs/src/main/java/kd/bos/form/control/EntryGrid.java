// 替身：苍穹 kd.bos.form.control.EntryGrid：分录表格，选中行来自宿主的 select 命令
package kd.bos.form.control;

import cosmic.View;

public class EntryGrid extends Control {

    public EntryGrid(String key, View view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return view.selectedRows(key);
    }
}
