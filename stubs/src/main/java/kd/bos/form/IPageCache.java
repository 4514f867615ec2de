// 替身：苍穹 kd.bos.form.IPageCache：页面缓存
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
