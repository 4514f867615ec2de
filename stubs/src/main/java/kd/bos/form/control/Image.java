// 替身：苍穹 kd.bos.form.control.Image：宿主打印 [image]
package kd.bos.form.control;

import cosmic.Host;
import cosmic.View;

public class Image extends Control {

    public Image(String key, View view) {
        super(key, view);
    }

    public void setUrl(String url) {
        Host.print("[image] " + key + " " + url);
    }
}
