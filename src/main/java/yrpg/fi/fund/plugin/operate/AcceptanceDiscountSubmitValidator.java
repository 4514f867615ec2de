/*
 * Rejects a submit when the discount document has no discount detail rows, or when any row's bill
 * number and line number already appear on a discount entry whose header status is not 'A'. Each
 * row runs its own query on the fi route. The first failure throws, which stops checking for all
 * remaining rows and entities.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 提交校验 单据中的信息不能与已提交的单据中信息有重复
 */
class AcceptanceDiscountSubmitValidator extends AbstractValidator {
    /**
     * 实现该方法，完成校验规则定义
     */
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // This validator is also registered alongside the delete validator, so operation keys
        // other than submit pass without checks.
        if (StringUtils.equals("submit", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 获取贴现明细分录
                DynamicObjectCollection discountDetails = dataEntity.getDynamicObjectCollection("yrpg_discountdetails");
                if (null == discountDetails || discountDetails.isEmpty()) {
                    throw new KDBizException("请填写贴现明细！");
                }
                for (DynamicObject discountDetail : discountDetails) {
                    // 查询已提交表单中是否有相同信息"承兑汇票号+行项目"
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // The join to the header table supplies fbillstatus for the filter in the
                    // second fragment.
                    sqlBuilder.append("SELECT tk_yrpg_acceptancedis_e.fentryid FROM tk_yrpg_acceptancedis_e LEFT JOIN tk_yrpg_acceptancediscoun ON tk_yrpg_acceptancedis_e.fid = tk_yrpg_acceptancediscoun.fid WHERE", new Object[0]);
                    sqlBuilder.append("fk_yrpg_billno = ? AND fk_yrpg_seq = ? AND fbillstatus != 'A'",
                            new Object[]{discountDetail.getString("yrpg_billno"), discountDetail.getInt("yrpg_seq")});

                    // try-with-resources closes the DataSet even when the exception below is
                    // thrown.
                    try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                        if (null != rows && !rows.isEmpty()) {
                            throw new KDBizException("系统中已存在相同【流程编号】+【行项目】的单据，请修改贴现明细！");
                        }
                    }
                }
            }
        }
    }
}
