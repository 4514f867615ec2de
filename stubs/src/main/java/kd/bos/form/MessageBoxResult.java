// 替身：苍穹 kd.bos.form.MessageBoxResult
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
