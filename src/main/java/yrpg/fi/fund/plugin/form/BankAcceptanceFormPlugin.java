/*
 * Drives the bank acceptance bill form: it fills the creating department and business unit on a
 * new bill, formats the amount display fields, and rebuilds the investment pledge entry
 * "yrpg_entryentity" from the acceptance rows in "entryentity". Every rebuild goes through
 * refreshEntry, which acts only when "yrpg_needpledge" is "1". It then calls refreshInvestEntry in
 * "unbind" mode to list investments still available, or in "bind" mode to list those already
 * pledged under this bill number. Rebuilds are triggered by data binding, by the save, unsubmit
 * and submit operations, and by changes to the end date, bank or company fields. Deleting
 * acceptance rows drops their matching investment rows, and the "changed" confirmation callback
 * either clears both entries or puts back an earlier company or bank value held in the page cache.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.AmountString;
import yrpg.fi.fund.common.utils.AcceptancePledgeUtils;

public class BankAcceptanceFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增创建单位
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        if (null != creator) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.getPkValue(), "bos_user");
            DynamicObjectCollection dptEntities = user.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(dptEntities)) {
                DynamicObject dpt = dptEntities.get(0).getDynamicObject("dpt");
                this.getModel().setValue("yrpg_createorg", dpt);
            }
        }

        //业务单元赋值
        long userOrgId = RequestContext.get().getOrgId();
        DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(userOrgId, "bos_org");
        if (null != userOrg) {
            this.getModel().setValue("org", userOrg);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // String.valueOf turns a missing status into the text "null". Only status "A" therefore
        // takes the "unbind" path, and any other status, including a missing one, shows the
        // investments pledged under this bill number.
        String billStatus = String.valueOf(this.getModel().getValue("billstatus"));
        if (StringUtils.equals("A", billStatus)) {
            refreshEntry("unbind");
        } else {
            refreshEntry("bind");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After save or unsubmit the bill can still change, so the available investments are
        // queried again. After submit only the investments pledged to this bill are shown. Any
        // other operation leaves the investment entry as it is.
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("unsubmit", operateKey)) {
            this.refreshEntry("unbind");
        } else if (StringUtils.equals("submit", operateKey)) {
            this.refreshEntry("bind");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        //汇票到期日期变更,重新查询可质押投资
        if (StringUtils.equals("yrpg_billenddate", name)) {
            this.refreshEntry("unbind");
        } else if (StringUtils.equals("yrpg_billamount", name)) {
            //票面金额：极速金额显示
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("yrpg_currency");
            if (newValue.compareTo(BigDecimal.ZERO) != 0) {
                AmountString amountStr = new AmountString(currency, newValue);
                this.getModel().setValue("yrpg_billamounthide", amountStr.getAmtStr(), rowIndex);
            } else {
                this.getModel().setValue("yrpg_billamounthide", "", rowIndex);
            }
        } else if (StringUtils.equals("yrpg_commission", name)) {
            //手续费：极速金额显示
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("yrpg_currency");
            if (newValue.compareTo(BigDecimal.ZERO) != 0) {
                AmountString amountStr = new AmountString(currency, newValue);
                this.getModel().setValue("yrpg_commissionhide", amountStr.getAmtStr(), rowIndex);
            } else {
                this.getModel().setValue("yrpg_commissionhide", "", rowIndex);
            }
        } else if (StringUtils.equals("yrpg_bank_e", name)) {
            //银行名称变更：赋值
            DynamicObject bankRef = (DynamicObject) changeSet[0].getNewValue();
            if (null != bankRef) {
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankRef.getPkValue(), "yrpg_fund_bank_addr");
                DynamicObject bankName = bank.getDynamicObject("yrpg_bankname");
                this.getModel().setValue("yrpg_banknamehide", bankName, changeSet[0].getRowIndex());
                this.refreshEntry("unbind");
            } else {
                this.getModel().setValue("yrpg_banknamehide", null, changeSet[0].getRowIndex());
            }

        } else if (StringUtils.equals("yrpg_company_e", name)) {
            //子公司变更：重新查询可质押投资
            this.refreshEntry("unbind");
        }
    }

    private void refreshEntry(String type) {
        //是否需质押配置
        String needPledge = String.valueOf(this.getModel().getValue("yrpg_needpledge"));
        // The flag is compared in its string form, so only "1" triggers a rebuild. Otherwise the
        // investment entry keeps whatever rows it already has.
        if (StringUtils.equals("1", needPledge)) {
            this.refreshInvestEntry(type);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //字段变更确认
        if (StringUtils.equals("changed", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                entities.clear();
                DynamicObjectCollection investEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
                investEntities.clear();
                this.getModel().setValue("entryentity", entities);
                this.getModel().setValue("yrpg_entryentity", investEntities);
                this.getView().updateView("entryentity");
                this.getView().updateView("yrpg_entryentity");
            } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                long pkId = Long.parseLong(this.getPageCache().get("oldvalue"));
                String name = this.getPageCache().get("name");
                if (StringUtils.equals("yrpg_company", name)) {
                    DynamicObject company = BusinessDataServiceHelper.loadSingle(pkId, "yrpg_fund_company");
                    // The earlier value is written between beginInit and endInit, so putting it
                    // back is not handled as a fresh user edit of the field.
                    this.getModel().beginInit();
                    this.getModel().setValue(name, company);
                    this.getModel().endInit();
                } else if (StringUtils.equals("yrpg_bank", name)) {
                    DynamicObject bank = BusinessDataServiceHelper.loadSingle(pkId, "yrpg_fund_bank_addr");
                    this.getModel().beginInit();
                    this.getModel().setValue(name, bank);
                    this.getModel().endInit();
                }
                // The control named in the cache is refreshed in every case. A name other than
                // "yrpg_company" or "yrpg_bank" restores nothing and only refreshes that control.
                this.getView().updateView(name);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Only deletions from the acceptance entry are handled. The rows are read by index before
        // they are removed, which is why this runs in beforeDeleteRow.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals("entryentity", name)) {
            int[] rowIndexs = e.getRowIndexs();
            DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
            for (int rowIndex : rowIndexs) {
                DynamicObject company = (DynamicObject) this.getModel().getValue("yrpg_company_e", rowIndex);
                DynamicObject bank = (DynamicObject) this.getModel().getValue("yrpg_bank_e", rowIndex);
                // For each deleted row that has both a company and a bank, every investment row
                // whose company and bank primary keys both match is removed. A deleted row missing
                // either reference removes nothing.
                if (null != company && null != bank) {
                    entities.removeIf(entry -> entry.getDynamicObject("yrpg_investcompany").getPkValue().equals(company.getPkValue()) && entry.getDynamicObject("yrpg_investbank").getPkValue().equals(bank.getPkValue()));
                }
            }
            this.getModel().setValue("yrpg_entryentity", entities);
            this.getView().updateView("yrpg_entryentity");
        }
    }

    /**
     * 刷新投资质押分录
     *
     * @param type unbind 未提交，bind 已提交
     */
    private void refreshInvestEntry(String type) {
        // Reads the current acceptance rows and, depending on the mode, queries either the
        // available investments or the ones pledged under "billno". Any mode other than the two
        // recognised ones leaves the list empty, so the entry is simply cleared.
        DynamicObjectCollection acceptEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Row> rows = new ArrayList<>();
        if (StringUtils.equals("unbind", type)) {
            rows = AcceptancePledgeUtils.queryInvests(acceptEntities, this.getClass().getName());
        } else if (StringUtils.equals("bind", type)) {
            rows = AcceptancePledgeUtils.queryPledgedInvests(String.valueOf(this.getModel().getValue("billno")), acceptEntities, this.getClass().getName());
        }
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
        // The entry is cleared before it is rebuilt, so earlier rows, including any edits to them,
        // are replaced on every refresh.
        entities.clear();
        // Rows are kept unique by "fentryid". For query rows with fentryid 10, 10 and 11, only two
        // investment rows are added, and the first row for 10 supplies its values.
        Set<Object> set = new HashSet<>();
        for (Row row : rows) {
            Object entryId = row.get("fentryid");
            if (!set.contains(entryId)) {
                set.add(entryId);
                DynamicObject newEntryRow = entities.addNew();
                newEntryRow.set("yrpg_investno", row.getString("fbillno"));
                // Each reference id is resolved with its own load through queryById. An id of 0
                // leaves that field empty.
                DynamicObject applicant = queryById(row.get("fk_yrpg_applicant"), "bos_user");
                newEntryRow.set("yrpg_investapplicant", applicant);
                newEntryRow.set("yrpg_investapplytype", row.getString("fk_yrpg_apply_type"));
                newEntryRow.set("yrpg_investsort_e", row.getString("fk_yrpg_invest_sort"));
                newEntryRow.set("yrpg_seq", row.getInteger("fseq"));
                DynamicObject investCompany = queryById(row.get("fk_yrpg_company"), "yrpg_fund_company");
                newEntryRow.set("yrpg_investcompany", investCompany);
                DynamicObject investBank = queryById(row.get("fk_yrpg_openbank"), "yrpg_fund_bank_addr");
                newEntryRow.set("yrpg_investbank", investBank);
                newEntryRow.set("yrpg_investproductname", row.getString("fk_yrpg_product_name"));
                DynamicObject currency = queryById(row.get("fk_yrpg_currency"), "bd_currency");
                newEntryRow.set("yrpg_investcurrency", currency);
                newEntryRow.set("yrpg_investdeposited", row.getBigDecimal("fk_yrpg_amount_deposited"));
                newEntryRow.set("yrpg_investdepositdate", row.getDate("fk_yrpg_deposit_date"));
                newEntryRow.set("yrpg_investduedate", row.getDate("fk_yrpg_due_date"));
                newEntryRow.set("yrpg_pledgedamount", row.getBigDecimal("fk_yrpg_pledgedamount"));
                newEntryRow.set("yrpg_remainingamount", row.getBigDecimal("fk_yrpg_surplusamount"));
            }
        }
        this.getModel().setValue("yrpg_entryentity", entities);
        this.getView().updateView("yrpg_entryentity");
    }

    /**
     * Scans the rows of the given entry whose company and bank primary keys match the arguments,
     * and returns the earliest value of the given date field. Because of the <= comparison a tie
     * takes the later row. A null date never replaces a set date, but a null first match is
     * overwritten by the next non-null one. For example, matches dated null, day 5 and day 1 give
     * day 1. The method returns null when nothing matches.
     */
    private Date getEarliestDate(DynamicObject company, DynamicObject bank, String entityKey, String fieldKey) {
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityKey);
        Date date = null;
        if (CollectionUtils.isNotEmpty(entities)) {
            for (DynamicObject entity : entities) {
                DynamicObject companyEntity = entity.getDynamicObject("yrpg_company_e");
                DynamicObject bankEntity = entity.getDynamicObject("yrpg_bank_e");
                if (companyEntity.getPkValue().equals(company.getPkValue()) && bankEntity.getPkValue().equals(bank.getPkValue())) {
                    Date endDate = entity.getDate(fieldKey);
                    if (null == date) {
                        date = endDate;
                    } else if (null != endDate) {
                        if (endDate.compareTo(date) <= 0) {
                            date = endDate;
                        }
                    }
                }
            }
        }
        return date;
    }

    private DynamicObject queryById(Object id, String formId) {
        // The id goes through String.valueOf and is parsed as a long, and 0 is treated as no
        // reference and returns null without a load. A null id becomes "null", and parsing that
        // throws NumberFormatException.
        if (0 == Long.parseLong(String.valueOf(id))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, formId);
    }

    /**
     * 剩余可质押 = 已存入 - 已质押
     */
    private BigDecimal calculatePledgedAmount(BigDecimal deposited, BigDecimal pledgedAmount) {
        // Missing amounts count as zero before the subtraction. Deposited 100 with pledged 30
        // gives 70, and deposited null with pledged 30 gives -30.
        if (null == deposited) {
            deposited = BigDecimal.ZERO;
        }
        if (null == pledgedAmount) {
            pledgedAmount = BigDecimal.ZERO;
        }
        return deposited.subtract(pledgedAmount);
    }
}
