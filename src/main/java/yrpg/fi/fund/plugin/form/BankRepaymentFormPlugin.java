/*
 * Lets a user pick the unrepaid rows of a bank acceptance bill, flag them as repaid, and release
 * the deposit pledged for them on investment-financing records. When the form opens with a pkid
 * parameter, the bill's rows that are not yet repaid are copied into the form's grid. Each copied
 * row carries the bill id, the bill number and its original seq. After a successful confirm, the
 * seq of each selected row locates the matching bill row, which is flagged and saved.
 * subPledgedAmount then reloads the bill and reduces the pledged amounts on records whose company
 * and bank match each repaid row.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.AcceptancePledgeUtils;

/**
 * 银行承兑汇票还款 表单插件
 */
public class BankRepaymentFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom params come from the opener; without pkid nothing is copied and the grid stays
        // empty.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (null != map && map.containsKey("pkid")) {
            Object pkid = map.get("pkid");
            DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(pkid, "yrpg_bankacceptance");
            DynamicObjectCollection entities = acceptance.getDynamicObjectCollection("entryentity");
            // Rows flagged "1" are dropped so only outstanding rows can be chosen; this only
            // changes the loaded copy, which is not saved here.
            entities.removeIf(item -> StringUtils.equals("1", item.getString("yrpg_isrepay")));
            DynamicObjectCollection repayEntities = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("yrpg_entryentity");
            for (DynamicObject entity : entities) {
                DynamicObject repayEntity = repayEntities.addNew();
                repayEntity.set("yrpg_company_e", entity.getDynamicObject("yrpg_company_e"));
                repayEntity.set("yrpg_bank_e", entity.getDynamicObject("yrpg_bank_e"));
                repayEntity.set("yrpg_billenddate", entity.getDate("yrpg_billenddate"));
                repayEntity.set("yrpg_currency", entity.getDynamicObject("yrpg_currency"));
                repayEntity.set("yrpg_billamount", entity.getBigDecimal("yrpg_billamount"));
                repayEntity.set("yrpg_expectrate", entity.getBigDecimal("yrpg_expectrate"));
                repayEntity.set("yrpg_commission", entity.getBigDecimal("yrpg_commission"));
                repayEntity.set("yrpg_iswriteoff", entity.getString("yrpg_iswriteoff"));
                // The bill id is stored on every row because confirm reads it back from the first
                // row to reload the bill.
                repayEntity.set("yrpg_sourceid", pkid);
                repayEntity.set("yrpg_sourceno", acceptance.getString("billno"));
                // The bill row's seq is kept so confirm can find that row again by position: seq 3
                // maps to index 2 of the bill's entryentity.
                repayEntity.set("yrpg_seq", entity.getInt("seq"));
            }
            this.getModel().setValue("yrpg_entryentity", repayEntities);
            this.getView().updateView("yrpg_entryentity");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("confirm", operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                //当前选择行
                EntryGrid entryGrid = this.getControl("yrpg_entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no selection an error is shown and neither the bill nor any deposit
                // changes, although the operation itself has already succeeded.
                if (null == selectRows || selectRows.length < 1) {
                    this.getView().showErrorNotification("请选择数据！");
                    return;
                }
                DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
                List<DynamicObject> list=new ArrayList<>();
                if (entities.size() > 0) {
                    // All rows were copied from one bill, so the first row's source id stands for
                    // every selected row.
                    long sourceId = Long.parseLong(entities.get(0).getString("yrpg_sourceid"));
                    DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(sourceId, "yrpg_bankacceptance");
                    list.add(acceptance);
                    DynamicObjectCollection acceptanceEntities = acceptance.getDynamicObjectCollection("entryentity");
                    for (int selectRow : selectRows) {
                        DynamicObject row = entities.get(selectRow);
                        int seq = row.getInt("yrpg_seq");
                        //获得第seq条数据
                        DynamicObject acceptanceEntity = acceptanceEntities.get(seq - 1);
                        acceptanceEntity.set("yrpg_isrepay", "1");
                    }
                    // The flags must be saved first, because subPledgedAmount reloads the bill and
                    // keeps only rows flagged repaid.
                    SaveServiceHelper.save(new DynamicObject[]{acceptance});
                }
                //扣减保证金金额
                subPledgedAmount(list.toArray(new DynamicObject[0]));
                this.getView().showSuccessNotification("操作成功！");
                // The window closes only on this path; the early return above leaves it open.
                this.getView().invokeOperation("close");//关闭窗口
            }
        }
    }

    /**
     * 扣减保证金金额
     * @param dataEntities 银行承兑汇票
     */
    private void subPledgedAmount(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Reloading picks up the repaid flags just saved instead of the in-memory copy.
            DynamicObject bankAcceptance = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "yrpg_bankacceptance");
            // Bills whose yrpg_needpledge is not "1" are skipped entirely and nothing is saved for
            // them.
            if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                DynamicObjectCollection acceptanceEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                // All repaid rows are kept, including rows repaid earlier; their pledge sub-rows
                // were already removed, so their useAmount sums to zero below and they are passed
                // over.
                acceptanceEntities.removeIf(item -> !StringUtils.equals("1", item.getString("yrpg_isrepay")));
                //查询该承兑汇票已质押的保证金数据
                List<Row> rows = AcceptancePledgeUtils.queryPledgedInvests(bankAcceptance.getString("billno"), acceptanceEntities, this.getClass().getName());
                // Investment records are keyed by fid, so several bill rows that hit the same
                // record build up their changes on one object, which is saved once at the end.
                Map<Object, DynamicObject> map = new HashMap<>();
                DynamicObject investment = null;
                //按已还款分录依次扣减质押金额
                for (DynamicObject acceptanceEntity : acceptanceEntities) {
                    DynamicObject company = acceptanceEntity.getDynamicObject("yrpg_company_e");
                    DynamicObject bank = acceptanceEntity.getDynamicObject("yrpg_bank_e");
                    BigDecimal billAmount = acceptanceEntity.getBigDecimal("yrpg_billamount");
                    // The set is rebuilt for each bill row, so a pledge row is used at most once
                    // per bill row but can still be reached by other bill rows.
                    Set<Object> set=new HashSet<>();
                    for (Row row : rows) {
                        Object entryId = row.get("fentryid");
                        if(set.contains(entryId))continue;
                        set.add(entryId);
                        Object companyId = row.get("fk_yrpg_company");
                        Object bankId = row.get("fk_yrpg_openbank");
                        if (company.getPkValue().equals(companyId) && bank.getPkValue().equals(bankId)) {
                            Object pkId = row.get("fid");
                            investment = BusinessDataServiceHelper.loadSingle(pkId, "yrpg_investment_financing");
                            // A cached copy, when present, replaces the fresh load so that earlier
                            // deductions on the same record are kept.
                            investment = map.getOrDefault(pkId, investment);
                            DynamicObjectCollection investEntities = investment.getDynamicObjectCollection("entryentity");
                            int rowIndex=  row.getInteger("fseq");
                            // fseq is 1-based, so fseq 2 selects index 1 of the record's
                            // entryentity.
                            DynamicObject investEntity = investEntities.get(rowIndex-1);
                            DynamicObjectCollection subInvestEntities = investEntity.getDynamicObjectCollection("yrpg_subentryentity");
                            BigDecimal depositedAmount = investEntity.getBigDecimal("yrpg_amount_deposited");
                            BigDecimal pledgedAmount = investEntity.getBigDecimal("yrpg_pledgedamount");
                            //本单本行在该分录上的质押金额（以前还款时已移除的不再扣减）
                            int finalSeq = acceptanceEntity.getInt("seq");
                            // Sums the sub-rows that carry this bill number and this bill row's
                            // seq; for example, a single sub-row of 60 gives a useAmount of 60.
                            BigDecimal useAmount = subInvestEntities.stream().filter(item -> StringUtils.equals(item.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno")) && item.getInt("yrpg_seq") == finalSeq)
                                    .map(item -> item.getBigDecimal("yrpg_useamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            //继续检查其他数据
                            if (useAmount.compareTo(BigDecimal.ZERO) <= 0) {
                                continue;
                            }
                            // Taken from the values before this deduction.
                            BigDecimal surplusAmount = depositedAmount.subtract(pledgedAmount);
                            //本行质押金额不大于票面金额时扣减本行质押金额并释放为剩余保证金，否则只扣减质押金额；两种情况都移除对应的质押记录
                            if (useAmount.compareTo(billAmount) < 1) {
                                // Worked case: with billAmount 100, useAmount 60, pledged 200 and
                                // deposited 300, pledged becomes 140, surplus becomes 100 + 60 =
                                // 160, and 40 remains to release from later pledge rows.
                                investEntity.set("yrpg_pledgedamount", pledgedAmount.subtract(useAmount));
                                investEntity.set("yrpg_surplusamount", surplusAmount.add(useAmount));
                                BigDecimal finalPledgedAmount = useAmount;
                                // Only sub-rows whose own useamount equals the summed useAmount
                                // are removed, so with a single matching sub-row that row is
                                // dropped.
                                subInvestEntities.removeIf(item -> StringUtils.equals(item.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno")) && item.getInt("yrpg_seq") == finalSeq && item.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);
                                billAmount = billAmount.subtract(useAmount);
                            } else {
                                // Worked case: with billAmount 100, useAmount 150 and pledged 150,
                                // pledged becomes 50, surplus stays at deposited minus 150, and
                                // billAmount becomes 100 - 150 = -50, which ends the loop.
                                investEntity.set("yrpg_pledgedamount", pledgedAmount.subtract(billAmount));
                                investEntity.set("yrpg_surplusamount", surplusAmount);
                                BigDecimal finalPledgedAmount = billAmount;
                                subInvestEntities.removeIf(item -> StringUtils.equals(item.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno")) && item.getInt("yrpg_seq") == finalSeq && item.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);
                                billAmount = billAmount.subtract(pledgedAmount);
                            }
                            map.put(pkId, investment);
                            // Once the bill row's amount is covered (zero or below), its remaining
                            // pledge rows are not examined.
                            if(billAmount.compareTo(BigDecimal.ZERO)<1){
                                break;
                            }
                        }
                    }
                }
                // Saves every investment record touched for this bill in one call; the array is
                // empty when no pledge row matched.
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
        }
    }
}
