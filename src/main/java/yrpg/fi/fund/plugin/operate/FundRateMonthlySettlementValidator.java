/*
 * Validator added by the monthly settlement operation plugin; it reads the running operation's key
 * and branches only for settlement.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

class FundRateMonthlySettlementValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (StringUtils.equals("settlement", operateKey)) {

        }
    }
}
