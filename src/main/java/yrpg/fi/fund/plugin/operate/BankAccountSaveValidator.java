/*
 * On save, rejects any bank account whose account number is already used by another account record
 * with the same company and the same opening bank. The query matches on company and bank only when
 * the record has them set; when either is empty, that field places no limit on the search. The
 * first duplicate found throws an exception and stops the whole save.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能说明：银行账户保存校验插件
 */
class BankAccountSaveValidator extends AbstractValidator {

    /**
     * 银行账户表标识
     */
    private static final String KEY_BANK_ACCOUNT = "yrpg_fund_account_item";

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Only the save operation is checked; records under any other operation key pass
        // unchecked.
        if (StringUtils.equals("save", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject data = extendedDataEntity.getDataEntity();

                // 校验【公司】+【开户行】+【银行账户号码】组合在系统内是否重复
                QFilter filter = new QFilter("id", "!=", data.getPkValue());
                DynamicObject company = data.getDynamicObject("yrpg_companycode");
                // An empty company adds no company condition, so the number is compared against
                // accounts of every company.
                if (null != company) {
                    filter.and(new QFilter("yrpg_companycode.id", "=", company.getPkValue()));
                }
                DynamicObject openBank = data.getDynamicObject("yrpg_openbankid");
                if (null != openBank) {
                    filter.and(new QFilter("yrpg_openbankid.id", "=", openBank.getPkValue()));
                }
                String accountNumber = data.getString("number");
                filter.and(new QFilter("number", "=", accountNumber));

                // Only the id is loaded because any single match is enough to fail.
                DynamicObject[] load = BusinessDataServiceHelper.load(KEY_BANK_ACCOUNT, "id", filter.toArray());
                if (load.length > 0) {
                    throw new KDBizException("【公司+开户行+银行账户号码】组合校验未通过，系统内已存在重复数据，请修改后重新提交！");
                }
            }
        }
    }
}
