// 替身：苍穹 kd.bos.form.control.Toolbar：宿主 click 命令把点击交给登记的监听
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import cosmic.View;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key, View view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void click(String itemKey) {
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
