// 替身：苍穹 kd.bos.form.control.Control：表单上的控件
package kd.bos.form.control;

import cosmic.View;

public class Control {
    protected final String key;
    protected final View view;

    public Control(String key, View view) {
        this.key = key;
        this.view = view;
    }
}
