/*
 * For the edit operation only, throws unless exactly one record is selected, rejecting both an
 * empty and a multiple selection.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

class BankAccountEditValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (StringUtils.equals("edit", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            if (extendedDataEntities.length < 1) {
                throw new KDBizException("请选择一条数据进行修改！");
            }
            if (extendedDataEntities.length > 1) {
                throw new KDBizException("修改操作不支持多选！");
            }
        }
    }
}
