/*
 * After a submit or unsubmit operation, moves the bill amounts of a bank acceptance bill into or
 * out of the pledged amounts of investment-financing entries that have the same company and
 * opening bank. onPreparePropertys loads the fields that the validator registered in
 * onAddValidators reads, and that validator checks pledge capacity before submit.
 * endOperationTransaction then sends submit to pledgedAmount and unsubmit to subPledgedAmount.
 * Only bills whose yrpg_needpledge is "1" are processed. Each pledge adds a sub-entry row tagged
 * with the acceptance billno and entry sequence, and unsubmit looks up those same tags to release
 * the amounts. Touched investment bills are cached by id and saved once per acceptance bill.
 */
package yrpg.fi.fund.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.AcceptancePledgeUtils;

public class BankAcceptanceSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    //  投资融资单
    private static final String INVESTMENT = "yrpg_investment_financing";

    /**
     * Adds the entry fields that BankAcceptanceSubmitValidator reads (company, bank, end date,
     * bill amount) and the needpledge flag, so they are loaded on the entities passed to
     * validation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yrpg_billamount");
        fieldKeys.add("yrpg_remainingamount");
        fieldKeys.add("yrpg_company_e");
        fieldKeys.add("yrpg_bank_e");
        fieldKeys.add("yrpg_billenddate");
        fieldKeys.add("yrpg_needpledge");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BankAcceptanceSubmitValidator());
    }

    /**
     * Only the operation keys submit and unsubmit change pledged amounts; any other key passes
     * through with no effect.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals("submit", operationKey)) {
            pledgedAmount(dataEntities);
        } else if (StringUtils.equals("unsubmit", operationKey)) {
            subPledgedAmount(dataEntities);
        }
    }

    /***
     * 1、筛选带出银行承兑汇票>出票银行=投资融资单>被投资账号的开户银行=被投资账号的开户银行；发生额>剩余可质押金额；
     * 2、按（公司+出票银行）汇总带带出的剩余可质押金额：  对应的带出待质押承兑汇票额度<=汇总的剩余可质押金额；
     * 将出票金额累加到已质押金额，反算剩余可质押金额。质押好后单子提交
     * @param dataEntities dataEntities
     */
    private void pledgedAmount(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Reloads the complete acceptance bill so its entries and billno are present, whatever
            // fields the operation itself loaded.
            DynamicObject bankAcceptance = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "yrpg_bankacceptance");
            if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                DynamicObjectCollection acceptanceEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                // Each returned row is one candidate investment entry, exposing its bill id fid,
                // its 1-based fseq and its company and opening bank ids. The row order decides
                // which entries are consumed first.
                List<Row> rows = AcceptancePledgeUtils.queryInvests(acceptanceEntities, this.getClass().getName());
                // 1-based position of the current acceptance entry, raised once per entry. It is
                // written into every sub-row so that unsubmit can tell which acceptance line a
                // pledge came from.
                int seq = 1;
                // Keeps investment bills keyed by fid, so that several acceptance entries drawing
                // on the same bill all change one in-memory copy, which is saved once at the end.
                Map<Object, DynamicObject> map = new HashMap<>();
                DynamicObject investment = null;
                for (DynamicObject entity : acceptanceEntities) {
                    DynamicObject company = entity.getDynamicObject("yrpg_company_e");
                    DynamicObject bank = entity.getDynamicObject("yrpg_bank_e");
                    BigDecimal billAmount = entity.getBigDecimal("yrpg_billamount");
                    for (Row row : rows) {
                        Object companyId = row.get("fk_yrpg_company");
                        Object bankId = row.get("fk_yrpg_openbank");
                        // The ids are compared with equals, so the row values must be of the same
                        // boxed type as the primary keys to match.
                        if (company.getPkValue().equals(companyId) && bank.getPkValue().equals(bankId)) {
                            Object pkId = row.get("fid");
                            DynamicObject invest = BusinessDataServiceHelper.loadSingle(pkId, INVESTMENT);
                            // A fresh load happens on every match, but getOrDefault hands back the
                            // cached copy when this bill was already changed, so earlier
                            // increments are not overwritten.
                            investment = map.getOrDefault(pkId, invest);
                            DynamicObjectCollection investEntities = investment.getDynamicObjectCollection("entryentity");
                            // 分录对应的行号
                            int rowIndex = row.getInteger("fseq") - 1;
                            // Converts fseq to a 0-based index into the entry collection, relying
                            // on the collection order following fseq.
                            DynamicObject investEntity = investEntities.get(rowIndex);
                            DynamicObjectCollection subInvestEntities = investEntity.getDynamicObjectCollection("yrpg_subentryentity");
                            // 存入金额
                            BigDecimal depositedAmount = investEntity.getBigDecimal("yrpg_amount_deposited");
                            // 已质押金额
                            BigDecimal pledgedAmount = investEntity.getBigDecimal("yrpg_pledgedamount");
                            // An entry whose pledged amount already reaches its deposit has no
                            // room left; it is skipped with no sub-row.
                            if (depositedAmount.compareTo(pledgedAmount) <= 0) {
                                continue;
                            }
                            // Room still free on this investment entry.
                            BigDecimal surplusAmount = depositedAmount.subtract(pledgedAmount);
                            // The free room is at most the remaining bill amount, so the entry is
                            // filled completely. Example: bill 150, deposit 100, pledged 30 gives
                            // surplus 70; pledged becomes 100, surplus 0, a sub-row records 70,
                            // and 80 is carried on to the next matching row.
                            if (surplusAmount.compareTo(billAmount) < 1) {
                                pledgedAmount = depositedAmount;
                                investEntity.set("yrpg_pledgedamount", pledgedAmount);
                                investEntity.set("yrpg_surplusamount", BigDecimal.ZERO);
                                DynamicObject subInvestEntity = subInvestEntities.addNew();
                                subInvestEntity.set("yrpg_acceptancenumber", bankAcceptance.getString("billno"));
                                subInvestEntity.set("yrpg_seq", seq);
                                subInvestEntity.set("yrpg_useamount", surplusAmount);
                                billAmount = billAmount.subtract(surplusAmount);
                            } else {
                                // The rest of the bill fits in this entry. Continuing the example,
                                // 80 against deposit 200 and pledged 0 gives pledged 80, surplus
                                // 120 and a sub-row of 80. Since surplus exceeds billAmount here,
                                // the subtraction below leaves billAmount negative, which ends the
                                // row loop.
                                pledgedAmount = pledgedAmount.add(billAmount);
                                investEntity.set("yrpg_pledgedamount", pledgedAmount);
                                investEntity.set("yrpg_surplusamount", depositedAmount.subtract(pledgedAmount));
                                DynamicObject subInvestEntity = subInvestEntities.addNew();
                                subInvestEntity.set("yrpg_acceptancenumber", bankAcceptance.getString("billno"));
                                subInvestEntity.set("yrpg_seq", seq);
                                subInvestEntity.set("yrpg_useamount", billAmount);
                                billAmount = billAmount.subtract(surplusAmount);
                            }
                            map.put(pkId, investment);
                            // Stops once the bill amount is covered. If the matching rows run out
                            // first, the rest of this entry stays unpledged; the validator's
                            // capacity check runs before this point.
                            if (billAmount.compareTo(BigDecimal.ZERO) < 1) {
                                break;
                            }
                        }
                    }
                    // Incremented whether or not any row matched, so seq always equals the entry's
                    // position in the acceptance bill.
                    seq ++;
                }
                // Saves every investment bill touched for this acceptance bill; if nothing
                // matched, the array is empty.
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Reverses pledgedAmount for unsubmitted acceptance bills. For each acceptance entry it finds
     * the sub-rows it created, by billno and seq, lowers pledged and raises surplus on the
     * investment entry by the released amount, and deletes those sub-rows.
     */
    private void subPledgedAmount(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject bankAcceptance = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "yrpg_bankacceptance");
            if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                DynamicObjectCollection acceptanceEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                // Rows are limited to investment entries that carry pledges for this acceptance
                // billno.
                List<Row> rows = AcceptancePledgeUtils.queryPledgedInvests(bankAcceptance.getString("billno"), acceptanceEntities, this.getClass().getName());
                int seq = 1;
                Map<Object, DynamicObject> map = new HashMap<>();
                DynamicObject investment = null;
                for (DynamicObject entity : acceptanceEntities) {
                    DynamicObject company = entity.getDynamicObject("yrpg_company_e");
                    DynamicObject bank = entity.getDynamicObject("yrpg_bank_e");
                    BigDecimal billAmount = entity.getBigDecimal("yrpg_billamount");
                    // Created anew for each acceptance entry, so a repeated fentryid in the rows
                    // is handled only once per acceptance entry and its pledge is not released
                    // twice.
                    Set<Object> set = new HashSet<>();
                    for (Row row : rows) {
                        Object entryId = row.get("fentryid");
                        if (set.contains(entryId)) {
                            continue;
                        }
                        set.add(entryId);
                        Object companyId = row.get("fk_yrpg_company");
                        Object bankId = row.get("fk_yrpg_openbank");
                        if (company.getPkValue().equals(companyId) && bank.getPkValue().equals(bankId)) {
                            Object pkId = row.get("fid");
                            DynamicObject invest = BusinessDataServiceHelper.loadSingle(pkId, INVESTMENT);
                            investment = map.getOrDefault(pkId, invest);
                            DynamicObjectCollection investEntities = investment.getDynamicObjectCollection("entryentity");
                            // 分录对应的行号
                            int rowIndex = row.getInteger("fseq") - 1;
                            DynamicObject investEntity = investEntities.get(rowIndex);
                            DynamicObjectCollection subInvestEntities = investEntity.getDynamicObjectCollection("yrpg_subentryentity");
                            // 存入金额
                            BigDecimal depositedAmount = investEntity.getBigDecimal("yrpg_amount_deposited");
                            // 已质押金额
                            BigDecimal pledgedAmount = investEntity.getBigDecimal("yrpg_pledgedamount");
                            // 本单本行在该分录上的质押金额
                            int finalSeq = seq;
                            // Adds up every sub-row written for this billno and acceptance line;
                            // zero means this investment entry holds nothing from that line.
                            BigDecimal useAmount = subInvestEntities.stream().filter(subEntity -> StringUtils.equals(subEntity.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno"))
                                    && subEntity.getInt("yrpg_seq") == finalSeq).map(subEntity -> subEntity.getBigDecimal("yrpg_useamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (useAmount.compareTo(BigDecimal.ZERO) <= 0) {
                                continue;
                            }
                            // Current free room, which grows by the amount released below.
                            BigDecimal surplusAmount = depositedAmount.subtract(pledgedAmount);
                            // When the recorded use is at most the remaining bill amount, all of
                            // it is released. Example: deposit 100, pledged 100, use 70, bill 150
                            // gives pledged 30, surplus 70, and bill 80 still to release. Only
                            // sub-rows whose own amount equals the summed use are removed.
                            if (useAmount.compareTo(billAmount) < 1) {
                                investEntity.set("yrpg_pledgedamount", pledgedAmount.subtract(useAmount));
                                investEntity.set("yrpg_surplusamount", surplusAmount.add(useAmount));
                                BigDecimal finalPledgedAmount = useAmount;
                                subInvestEntities.removeIf(subEntity -> StringUtils.equals(subEntity.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno"))
                                && subEntity.getInt("yrpg_seq") == finalSeq && subEntity.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);
                                billAmount = billAmount.subtract(useAmount);
                            } else {
                                // Only the remaining bill amount is released here, and only
                                // sub-rows whose amount equals that figure are removed.
                                investEntity.set("yrpg_pledgedamount", pledgedAmount.subtract(billAmount));
                                investEntity.set("yrpg_surplusamount", surplusAmount.add(billAmount));
                                BigDecimal finalPledgedAmount = billAmount;
                                subInvestEntities.removeIf(subEntity -> StringUtils.equals(subEntity.getString("yrpg_acceptancenumber"), bankAcceptance.getString("billno"))
                                        && subEntity.getInt("yrpg_seq") == finalSeq && subEntity.getBigDecimal("yrpg_useamount").compareTo(finalPledgedAmount) == 0);
                                billAmount = billAmount.subtract(pledgedAmount);
                            }
                            // Caches the changed bill under its id, as in pledgedAmount, for the
                            // single save at the end.
                            map.put(pkId, investment);
                            if (billAmount.compareTo(BigDecimal.ZERO) < 1) {
                                break;
                            }
                        }
                    }
                    seq ++;
                }
                SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            }
        }
    }

    // TODO:此方法废除，请勿使用
    /***
     * 将出票金额依次累加到各投资融资分录的已质押金额，超出存入金额的差额顺延到下一条分录
     * @param dataEntities dataEntities
     * @param type type add 已质押+金额 sub:已质押-金额
     */
    private void calculatePledgedAmount(DynamicObject[] dataEntities, String type) {
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject bankAcceptance = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "yrpg_bankacceptance");
            if (StringUtils.equals("1", bankAcceptance.getString("yrpg_needpledge"))) {
                DynamicObjectCollection acceptanceEntities = bankAcceptance.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection investEntities = bankAcceptance.getDynamicObjectCollection("yrpg_entryentity");
                List<BigDecimal> billAmounts = acceptanceEntities.stream().map(acceptEntity ->
                        acceptEntity.getBigDecimal("yrpg_billamount")).collect(Collectors.toList());
                // 循环使用
                BigDecimal diff = BigDecimal.ZERO;
                int pointer = 0;
                boolean flag = Boolean.FALSE;
                for (DynamicObject investEntity : investEntities) {
                    // 存入金额
                    BigDecimal deposited = investEntity.getBigDecimal("yrpg_investdeposited");
                    // 已质押金额
                    BigDecimal pledgedAmount = investEntity.getBigDecimal("yrpg_pledgedamount");
                    boolean hasRemaining = Boolean.FALSE;
                    for (int i = pointer; i < billAmounts.size(); i++) {
                        BigDecimal billAmount;
                        if (flag) {
                            billAmount = diff;
                        } else {
                            billAmount = billAmounts.get(i);
                        }
                        diff = BigDecimal.ZERO;
                        if (addBillAmount(pledgedAmount, billAmount).compareTo(deposited) <= 0) {
                            pledgedAmount = pledgedAmount.add(billAmount);
                        } else {
                            pointer = i;
                            // 在循环投资融资单时，可能会出现跟下一张单子的存入金额累加到已质押金额后>存入金额的情况，这时候需要取差额作为下一张单子的备用金额
                            // 这种情况后续的累加应该是在备用金额上进行，
                            diff = addBillAmount(pledgedAmount, billAmount).subtract(deposited);
                            hasRemaining = flag = Boolean.TRUE;
                            break;
                        }
                    }
                    if (!hasRemaining) {
                        DynamicObject invest = setPledgedAmount(investEntity, pledgedAmount, type);
                        saveList.add(invest);
                        break;
                    } else {
                        DynamicObject invest = setPledgedAmount(investEntity, deposited, type);
                        saveList.add(invest);
                    }
                }
            }
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    private BigDecimal addBillAmount(BigDecimal pledgedAmount, BigDecimal billAmount) {
        return pledgedAmount.add(billAmount);
    }

    private DynamicObject setPledgedAmount(DynamicObject entity, BigDecimal pledgedAmount, String type) {
        String investNo = entity.getString("yrpg_investno");
        int seq = entity.getInt("yrpg_seq");
        QFilter investNoFilter = new QFilter("billno", "=", investNo);
        DynamicObject invest = BusinessDataServiceHelper.loadSingle(INVESTMENT, "entryentity, yrpg_pledgedamount", investNoFilter.toArray());
        DynamicObjectCollection investEntities = invest.getDynamicObjectCollection("entryentity");
        DynamicObject investEntity = investEntities.get(seq - 1);
        if (StringUtils.equals("add", type)) {
            investEntity.set("yrpg_pledgedamount", pledgedAmount);
        } else if (StringUtils.equals("sub", type)) {
            BigDecimal amount = investEntity.getBigDecimal("yrpg_pledgedamount");
            investEntity.set("yrpg_pledgedamount", amount.subtract(pledgedAmount));
        }
        return invest;
    }
}
