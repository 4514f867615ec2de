// 替身：苍穹 kd.bos.servicehelper.coderule.CodeRuleServiceHelper：前缀 + 库中保存的流水号
package kd.bos.servicehelper.coderule;

import cosmic.Store;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /**
     * This stub never returns null and ignores data and orgId. The platform returns null when the
     * form has no code rule.
     */
    public static CodeRuleInfo getCodeRule(String formId, DynamicObject data, String orgId) {
        return new CodeRuleInfo(formId);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        return Store.nextNumber(codeRule.getBizObjectId());
    }
}
