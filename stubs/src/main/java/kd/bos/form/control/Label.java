// 替身：苍穹 kd.bos.form.control.Label：宿主打印 [label]
package kd.bos.form.control;

import cosmic.Host;
import cosmic.View;

public class Label extends Control {

    public Label(String key, View view) {
        super(key, view);
    }

    public void setText(String text) {
        Host.print("[label] " + key + " " + text);
    }
}
