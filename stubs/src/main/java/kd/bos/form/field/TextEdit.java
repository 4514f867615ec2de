// 替身：苍穹 kd.bos.form.field.TextEdit
package kd.bos.form.field;

import cosmic.View;

public class TextEdit extends FieldEdit {

    public TextEdit(String key, View view) {
        super(key, view);
    }
}
