// 替身：苍穹 kd.bos.form.field.DecimalEdit
package kd.bos.form.field;

import cosmic.View;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(String key, View view) {
        super(key, view);
    }
}
