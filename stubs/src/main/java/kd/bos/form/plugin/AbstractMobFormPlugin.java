// 替身：苍穹 kd.bos.form.plugin.AbstractMobFormPlugin：移动端表单插件
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
