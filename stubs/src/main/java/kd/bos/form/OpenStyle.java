// 替身：苍穹 kd.bos.form.OpenStyle：打开方式
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    /**
     * The show type is stored but never read, since there is no getter. The platform opens the
     * form according to this show type.
     */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
