// 替身：苍穹 kd.bos.form.field.BasedataEdit
package kd.bos.form.field;

import cosmic.View;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key, View view) {
        super(key, view);
    }
}
