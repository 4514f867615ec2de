/*
 * On submit, checks one demand-rate change application row by row and throws at the first failed
 * rule. It first refuses a batch of more than one bill. For each entry row it refuses a company
 * and bank pair already used earlier in the bill, and it requires a start time. It refuses the row
 * if another bill in status B has the same company and bank. It refuses a start time earlier than
 * any other bill's row with the same company, bank and rate type. Rate type D also needs a nonzero
 * increment limit. Queries read the application tables directly through the fi database route,
 * with bound parameters.
 */
package yrpg.fi.fund.plugin.operate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
 * 功能说明：活期利率变更申请提交校验插件
 */
class FundRateChangeApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (StringUtils.equals("submit", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = getDataEntities();
            // A single bill is required. A batch of two or more fails before any row is examined.
            if (extendedDataEntities.length > 1) {
                throw new KDBizException("该单据不允许批量提交，请选择一条数据操作！");
            }

            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
                // Each key joins company id and bank id with an underscore; the stored value is
                // never read. Two rows with company 1 and bank 5 both give the key 1_5, so the
                // second row fails even if its rate type differs.
                Map<Object, Object> map = new HashMap<Object, Object>();
                for (DynamicObject entryEntity : entryEntities) {
                    DynamicObject company = entryEntity.getDynamicObject("yrpg_company");
                    Object companyId = company.getPkValue();
                    DynamicObject bank = entryEntity.getDynamicObject("yrpg_openbank");
                    Object bankId = bank.getPkValue();
                    if (map.containsKey(companyId + "_" + bankId)) {
                        throw new KDBizException("【公司】+【开户行】校验失败：相同公司及开户行仅允许申请变更一种利率！");
                    }
                    map.put(companyId + "_" + bankId, bankId);

                    String rateType = entryEntity.getString("yrpg_ratetype");
                    Date startTime = entryEntity.getDate("yrpg_starttime");
                    if (null == startTime) {
                        throw new KDBizException("请填写【开始时间】！");
                    }

                    // The bill's own id is excluded from both queries, so its saved rows never
                    // conflict with themselves.
                    Object id = dataEntity.getPkValue();
                    SqlBuilder submitBuilder = new SqlBuilder();
                    submitBuilder.append("SELECT tk_yrpg_ratechangeentry.fid, tk_yrpg_ratechangeapply.fbillno FROM tk_yrpg_ratechangeentry " +
                            "LEFT JOIN tk_yrpg_ratechangeapply ON tk_yrpg_ratechangeentry.fid = tk_yrpg_ratechangeapply.fid WHERE");

                    // 校验在途申请
                    submitBuilder.append("tk_yrpg_ratechangeentry.fk_yrpg_company = ? AND tk_yrpg_ratechangeentry.fk_yrpg_openbank = ? " +
                            "AND tk_yrpg_ratechangeapply.fbillstatus = 'B' AND tk_yrpg_ratechangeapply.fid != ?", new Object[]{companyId, bankId, id});
                    // Per the preceding comment, status B marks in-progress applications. The
                    // query joins the entry table to the header table to reach that status and the
                    // bill number.
                    try (DataSet rows1 = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), submitBuilder)) {
                        if (!rows1.isEmpty()) {
                            // The loop throws on its first row and reports that bill's number, so
                            // at most one conflicting bill is named.
                            for (Row row : rows1) {
                                throw new KDBizException("相同【公司】+【开户行】下有在途的活期利率变更申请（流程编号：" + row.getString("fbillno") + "），" +
                                        "不允许提交新的申请！");
                            }
                        }
                    }

                    // 校验开始时间
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("SELECT fk_yrpg_starttime FROM tk_yrpg_ratechangeentry WHERE");
                    // No status condition is applied here, so rows from other bills of any status
                    // take part in the comparison.
                    sqlBuilder.append("fk_yrpg_company = ? AND fk_yrpg_openbank = ? AND fk_yrpg_ratetype = ? AND fid != ?", new Object[]{companyId, bankId, rateType, id});
                    try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                        if (!rows.isEmpty()) {
                            for (Row row : rows) { // 开始时间
                                Date date = row.getDate("fk_yrpg_starttime");
                                // Only a strictly later stored start fails, so an equal start
                                // passes. Against a stored start on day 10, a new start on day 10
                                // passes and day 9 fails.
                                if (date.after(startTime)) {
                                    throw new KDBizException("【开始日期】校验失败：新增单据的【开始日期】必须在历史单据相同公司、相同开户行、相同利率类型的【开始日期】之后或相等！");
                                }
                            }
                        }
                    }

                    // 校验增值余额额度
                    if (StringUtils.equals("D", rateType)) {
                        // Per the error message, rate type D is the special increment rate.
                        BigDecimal incrementLimit = entryEntity.getBigDecimal("yrpg_incrementlimit");
                        // compareTo ignores scale, so 0.00 is treated as zero as well as 0.
                        if (BigDecimal.ZERO.compareTo(incrementLimit) == 0) {
                            throw new KDBizException("【利率类型】为“特殊利率-增值”时，【增值余额额度】不可为零！");
                        }
                    }
                }
            }
        }
    }
}
