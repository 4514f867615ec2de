// 替身：苍穹 kd.bos.form.control.events.ItemClickListener
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
