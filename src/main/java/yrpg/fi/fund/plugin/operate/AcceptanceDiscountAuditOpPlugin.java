/*
 * On the audit operation, marks each bank acceptance bill line and acceptance detail record named
 * by the discount document's detail rows as discounted. It then saves them in two batches after
 * the loops. Each discount row carries a bill number with a 1-based line number, plus a details
 * number. The bill is loaded by billno and its line picked by position, while the details record
 * is loaded by its own billno. A private helper releases pledged amounts on investment-financing
 * documents for the discounted lines of bills that need pledging, spending each line's face amount
 * across matching investment rows.
 */
package yrpg.fi.fund.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.AcceptancePledgeUtils;

public class AcceptanceDiscountAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Entity numbers used by the loads below: detail record, discount document and bank acceptance
     * bill.
     */
    private static final String ACCEPTANCE_DETAILS = "yrpg_acceptancedetails";
    private static final String ACCEPTANCE_DISCOUNT = "yrpg_acceptancediscount";
    private static final String BANK_ACCEPTANCE = "yrpg_bankacceptance";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Operation keys other than audit pass through without changes.
        if (StringUtils.equals("audit", operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> acceptanceSaveList = new ArrayList<>();
            List<DynamicObject> detailsSaveList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                // The discount document is reloaded by primary key so its discount detail entry
                // rows are available.
                DynamicObject discount = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), ACCEPTANCE_DISCOUNT);
                DynamicObjectCollection discountEntities = discount.getDynamicObjectCollection("yrpg_discountdetails");
                for (DynamicObject discountEntity : discountEntities) {
                    // 更新票据
                    String acceptanceBillNo = discountEntity.getString("yrpg_billno");
                    QFilter acceptanceBillNoFilter = new QFilter("billno", "=", acceptanceBillNo);
                    // Only the entry rows and the flag field are requested, which is enough to set
                    // the flag and save.
                    DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(BANK_ACCEPTANCE, "entryentity, yrpg_isdiscount", acceptanceBillNoFilter.toArray());
                    DynamicObjectCollection acceptanceEntities = acceptance.getDynamicObjectCollection("entryentity");
                    int seq = discountEntity.getInt("yrpg_seq");
                    DynamicObject acceptanceEntity = acceptanceEntities.get(seq - 1);
                    acceptanceEntity.set("yrpg_isdiscount", "1");
                    // Saving waits until both loops finish, so all changes go out in one call per
                    // entity type.
                    acceptanceSaveList.add(acceptance);

                    // 更新票据明细
                    String detailBillNo = discountEntity.getString("yrpg_detailsno");
                    QFilter detailBillNoFilter = new QFilter("billno", "=", detailBillNo);
                    DynamicObject detail = BusinessDataServiceHelper.loadSingle(ACCEPTANCE_DETAILS, "yrpg_isdiscount", detailBillNoFilter.toArray());
                    detail.set("yrpg_isdiscount", "1");
                    detailsSaveList.add(detail);
                }
            }
            // Bills are saved before details.
            SaveServiceHelper.save(acceptanceSaveList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(detailsSaveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 解除质押金额
     *
     * @param dataEntities 数据对应的动态对象集合
     */
    private void subPledgedAmount(DynamicObject[] dataEntities) {
        // Each data entity's primary key is loaded as a bank acceptance bill here, not as a
        // discount document.
        for (DynamicObject dataEntity : dataEntities) {
            // 加载银行承兑汇票
            DynamicObject bankAcceptance = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), BANK_ACCEPTANCE);
            // 仅处理需要质押的票据
            if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                // 承兑汇票明细
                DynamicObjectCollection acceptanceEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                // 筛选出已贴现的明细项
                acceptanceEntities.removeIf(entry -> !StringUtils.equals("1", entry.getString("yrpg_isdiscount")));
                // 查询该票据已质押的投融资
                List<Row> rows = AcceptancePledgeUtils.queryPledgedInvests(bankAcceptance.getString("billno"), acceptanceEntities, this.getClass().getName());
                // 遍历票据明细表，扣减质押金额
                int seq = 1;
                // 按投融资单主键缓存待保存的投融资单，同一投融资单可能被多行引用
                Map<Object, DynamicObject> map = new HashMap<>();
                DynamicObject investment = null;
                for (DynamicObject acceptanceEntity : acceptanceEntities) {
                    // 获取票据上的公司、收票银行
                    DynamicObject company = acceptanceEntity.getDynamicObject("yrpg_company_e");
                    DynamicObject bank = acceptanceEntity.getDynamicObject("yrpg_bank_e");
                    // 票据面值
                    BigDecimal billAmount = acceptanceEntity.getBigDecimal("yrpg_billamount");

                    // 已扣减质押金额的投资明细标识
                    Set<Object> set = new HashSet<>();
                    // 扣减票据质押金额
                    for (Row row : rows) {
                        // 明细的主键是否已被扣减过
                        Object entryId = row.get("fentryid");
                        if (set.contains(entryId)) {
                            continue;
                        }
                        set.add(entryId);
                        // 获取当前行数据依赖列
                        Object companyId = row.get("fk_yrpg_company");
                        Object bankId = row.get("fk_yrpg_openbank");
                        // 过滤掉本票据明细不依赖的行
                        if (!company.getPkValue().equals(companyId) || !bank.getPkValue().equals(bankId)) {
                            continue;
                        }
                        // 获取投融资单
                        Object pkId = row.get("fid");

                        DynamicObject invest = BusinessDataServiceHelper.loadSingle(pkId, "yrpg_investment_financing");
                        // If an earlier row or line already changed this document, the cached copy
                        // is used, so edits accumulate on one object before the save.
                        investment = map.getOrDefault(pkId, invest);
                        DynamicObjectCollection investEntities = investment.getDynamicObjectCollection("entryentity");
                        // fseq is 1-based, like the bill line number above.
                        int rowIndex = row.getInteger("fseq") - 1;
                        DynamicObject investEntity = investEntities.get(rowIndex);
                        DynamicObjectCollection subInvestEntities = investEntity.getDynamicObjectCollection("yrpg_subentryentity");

                        BigDecimal depositedAmount = investEntity.getBigDecimal("yrpg_amount_deposited");
                        // 获取当前已质押金额
                        BigDecimal pledgedAmount = investEntity.getBigDecimal("yrpg_pledgedamount");
                        // 无质押金额跳过
                        if (pledgedAmount.compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        // Free deposit before release. For example, deposited 100 and pledged 30
                        // gives 70.
                        BigDecimal surplusAmount = depositedAmount.subtract(pledgedAmount);

                        // 质押金额不超过票面金额时全部解除
                        if (pledgedAmount.compareTo(billAmount) < 1) {
                            // 更新投融资单
                            investEntity.set("yrpg_pledgedamount", BigDecimal.ZERO);
                            investEntity.set("yrpg_surplusamount", surplusAmount.add(pledgedAmount));

                            // 删除子行
                            int finalSeq = seq;
                            BigDecimal finalPledgedAmount = pledgedAmount;
                            // A sub-row is removed only if it matches this bill's number, this
                            // line's position and a used amount equal to the whole pledge just
                            // released.
                            subInvestEntities.removeIf(entry -> StringUtils.equals(entry.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno"))
                                    && entry.getInt("yrpg_seq") == finalSeq
                                    && entry.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);

                            billAmount = billAmount.subtract(pledgedAmount);
                        } else {
                            // Here the pledge exceeds the face. For example, pledged 80 and face
                            // 50 leaves 30 pledged, and surplus stays at deposited minus 80.
                            investEntity.set("yrpg_pledgedamount", pledgedAmount.subtract(billAmount));
                            investEntity.set("yrpg_surplusamount", surplusAmount);

                            // 删除子行
                            int finalSeq = seq;
                            // In this branch the sub-row must carry a used amount equal to the
                            // remaining face amount.
                            BigDecimal finalPledgedAmount = billAmount;
                            subInvestEntities.removeIf(entry -> StringUtils.equals(entry.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno"))
                                    && entry.getInt("yrpg_seq") == finalSeq
                                    && entry.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);

                            // The result is negative here (50 − 80 = −30), which ends the row loop
                            // just below.
                            billAmount = billAmount.subtract(pledgedAmount);
                        }
                        // The map is updated only for rows that changed a pledge; skipped rows
                        // never enter it.
                        map.put(pkId, investment);
                        // 票据已消耗完，退出循环
                        if (billAmount.compareTo(BigDecimal.ZERO) < 1) {
                            break;
                        }
                    }
                    // Incremented once per filtered line, whether or not any row matched it.
                    seq++;
                }
                // 循环外批量保存
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
        }
    }
}
