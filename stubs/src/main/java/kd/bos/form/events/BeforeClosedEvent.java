// 替身：苍穹 kd.bos.form.events.BeforeClosedEvent：表单关闭前
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
