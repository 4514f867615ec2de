// 替身：苍穹 kd.bos.form.events.SetFilterEvent：列表取数前设置排序
package kd.bos.form.events;

public class SetFilterEvent {
    private String orderBy;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
