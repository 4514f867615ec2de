// 替身：苍穹 SDK 的 kd.sdk.plugin.Plugin 标记接口
package kd.sdk.plugin;

public interface Plugin {
}
