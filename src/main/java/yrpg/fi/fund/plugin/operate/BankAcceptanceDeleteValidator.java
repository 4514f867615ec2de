/*
 * Blocks deletion of any document whose yrpg_isconfirm flag equals "1". It throws on the first
 * such entity, so the whole delete fails. Checks are skipped for every operation key other than
 * delete.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 已核销的票据不能删除
 */
class BankAcceptanceDeleteValidator extends AbstractValidator {
    /**
     * 实现该方法，完成校验规则定义
     */
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (StringUtils.equals("delete", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String isConfirm = dataEntity.getString("yrpg_isconfirm");
                // Any other value, including an empty string, lets the deletion proceed.
                if (StringUtils.equals("1", isConfirm)) {
                    throw new KDBizException("已核销的票据不允许删除，请先释放承兑关系！");
                }
            }
        }
    }
}
