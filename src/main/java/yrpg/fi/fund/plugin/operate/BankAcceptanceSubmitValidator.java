/*
 * Checks a bank acceptance bill before submit. It refuses to submit more than one bill at a time
 * and demands a company, issuing bank and bill end date on every entry. When the bill needs a
 * pledge, it totals bill amounts per company and bank pair and compares each total with the summed
 * free room of matching investment entries. Any failure throws and aborts the whole operation.
 */
package yrpg.fi.fund.plugin.operate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.fi.fund.common.utils.AcceptancePledgeUtils;

class BankAcceptanceSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (StringUtils.equals("submit", operateKey)) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            // Throwing, rather than reporting an error on one entity, stops the whole submit.
            if (extendedDataEntities.length > 1) {
                throw new KDBizException("该单据不允许批量提交，请选择一条数据操作！");
            }
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject bankAcceptance = extendedDataEntity.getDataEntity();
                DynamicObjectCollection investEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                for (DynamicObject investEntity : investEntities) {
                    DynamicObject company = investEntity.getDynamicObject("yrpg_company_e");
                    DynamicObject bank = investEntity.getDynamicObject("yrpg_bank_e");
                    Date endDate = investEntity.getDate("yrpg_billenddate");
                    if (null == company) {
                        throw new KDBizException("【公司】不允许为空！");
                    }
                    if (null == bank) {
                        throw new KDBizException("【出票银行】不允许为空！");
                    }
                    if (null == endDate) {
                        throw new KDBizException("【票据到期日】不允许为空！");
                    }
                }
                // The pledge check uses the same query and company/bank matching that
                // BankAcceptanceSubmitOpPlugin.pledgedAmount later relies on.
                if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                    List<Row> rows = AcceptancePledgeUtils.queryInvests(investEntities, this.getClass().getName());
                    Map<String, BigDecimal> distinct = this.distinct(investEntities);
                    for (Map.Entry<String, BigDecimal> entry : distinct.entrySet()) {
                        // Keys built in distinct have the form companyId_bankId, and both parts
                        // are parsed as long ids.
                        String[] keys = entry.getKey().split("_");
                        BigDecimal amount = entry.getValue();
                        DynamicObject company = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[0]), "yrpg_fund_company");
                        DynamicObject bank = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[1]), "yrpg_fund_bank_addr");
                        AtomicReference<BigDecimal> atomicAmount = new AtomicReference<>(BigDecimal.ZERO);
                        // Adds deposited minus pledged over all rows with this company and bank; a
                        // fully pledged row adds zero or less.
                        rows.stream().filter(row -> row.get("fk_yrpg_company").equals(company.getPkValue())
                                && row.get("fk_yrpg_openbank").equals(bank.getPkValue())).forEach(row -> {
                            // 存入金额
                            BigDecimal subtract = row.getBigDecimal("fk_yrpg_amount_deposited")
                                    // 已质押金额
                                    .subtract(row.getBigDecimal("fk_yrpg_pledgedamount"));
                            atomicAmount.set(atomicAmount.get().add(subtract));
                        });
                        // Example: two entries of 60 and 50 for one pair total 110; rows with room
                        // 70 and 30 give 100, so submit is rejected.
                        if (amount.compareTo(atomicAmount.get()) > 0) {
                            throw new KDBizException("【" + company.getString("name") + "】+【"
                                    + bank.getString("name") + "】的票据金额总和超过剩余可质押额度！");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums bill amounts per company and bank id pair, so each pair is checked once against its
     * full demand. Entries missing either reference are left out.
     */
    private Map<String, BigDecimal> distinct(DynamicObjectCollection entities) {
        Map<String, BigDecimal> uniqueElements = new HashMap<>();
        for (DynamicObject acceptEntity : entities) {
            DynamicObject accCompany = acceptEntity.getDynamicObject("yrpg_company_e");
            DynamicObject accBank = acceptEntity.getDynamicObject("yrpg_bank_e");
            BigDecimal billAmount = acceptEntity.getBigDecimal("yrpg_billamount");
            if (null != accCompany && null != accBank) {
                String key = accCompany.getPkValue() + "_" + accBank.getPkValue();
                if (uniqueElements.containsKey(key)) {
                    BigDecimal amount = uniqueElements.get(key);
                    amount = amount.add(billAmount);
                    uniqueElements.put(key, amount);
                } else {
                    uniqueElements.put(key, billAmount);
                }
            }
        }
        return uniqueElements;
    }
}
