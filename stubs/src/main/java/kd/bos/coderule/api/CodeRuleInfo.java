// 替身：苍穹 kd.bos.coderule.api.CodeRuleInfo：一个表单的编码规则
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String formId;

    public CodeRuleInfo(String formId) {
        this.formId = formId;
    }

    public String getBizObjectId() {
        return formId;
    }
}
