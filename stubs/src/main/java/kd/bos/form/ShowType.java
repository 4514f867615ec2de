// 替身：苍穹 kd.bos.form.ShowType
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
