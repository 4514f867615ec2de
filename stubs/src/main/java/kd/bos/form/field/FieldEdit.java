// 替身：苍穹 kd.bos.form.field.FieldEdit：字段控件，必录标记由宿主在保存、提交时检查
package kd.bos.form.field;

import cosmic.Host;
import cosmic.View;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, View view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        view.mustInput(key, mustInput);
        Host.print("[mustinput] " + mustInput + " " + key);
    }
}
