/*
 * Blocks submitting a bill while an earlier one for the same company and open bank is still
 * unfinished. On the submit operation, validate builds one query filter per data entity from its
 * id, company, open bank and creation time. It then loads matching yrpg_fund_rate ids and throws
 * if any exist.
 */
package yrpg.fi.fund.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FundRateStatusValidator extends AbstractValidator {

    private static final String FUND_RATE = "yrpg_fund_rate";


    @Override
    public void validate() {

        String operateKey = this.getOperateKey();
        if (StringUtils.equals("submit", operateKey)) {

            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

                DynamicObject data = extendedDataEntity.getDataEntity();
                // Excluding the entity's own id keeps an already saved bill from matching itself;
                // only bills with a status other than C count.
                QFilter filter = new QFilter("billstatus", "!=", "C")
                    .and("id", "!=", data.getPkValue());

                DynamicObject company = data.getDynamicObject("yrpg_company");
                // When company is empty, no company condition is added, so bills of every company
                // are checked; open bank and creation time work the same way.
                if (null != company) {

                    filter.and("yrpg_company.id", "=", company.getPkValue());
                }

                DynamicObject openBank = data.getDynamicObject("yrpg_openbank");
                if (null != openBank) {

                    filter.and("yrpg_openbank.id", "=", openBank.getPkValue());
                }

                Date createTime = data.getDate("createtime");
                if (null != createTime) {

                    filter.and("createtime", "<", createTime);
                }

                DynamicObject[] rates = BusinessDataServiceHelper.load(FUND_RATE, "id", filter.toArray());
                if (rates.length > 0) {

                    // Throwing stops the whole validation at the first conflicting entity, so
                    // later entities in the same batch are not checked.
                    throw new KDBizException("当前单据相同公司、相同开户行下，存在未审核完成的数据，不允许提交！请待前单审批完成后再进行提交。");
                }
            }
        }
    }

}
