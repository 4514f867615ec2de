// 替身：苍穹 kd.bos.form.field.DateEdit：宿主打印 [mindate] / [maxdate]
package kd.bos.form.field;

import java.util.Date;

import cosmic.Host;
import cosmic.View;

public class DateEdit extends FieldEdit {

    public DateEdit(String key, View view) {
        super(key, view);
    }

    /**
     * This stub only prints the bound. The platform also limits which dates the date field lets
     * the user pick.
     */
    public void setMinDate(Date date) {
        Host.print("[mindate] " + key + " " + Host.format(date));
    }

    public void setMaxDate(Date date) {
        Host.print("[maxdate] " + key + " " + Host.format(date));
    }
}
