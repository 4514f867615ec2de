// 替身：苍穹 kd.bos.dataentity.metadata.IDataEntityProperty：事件里的属性（插件只取名字）
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
