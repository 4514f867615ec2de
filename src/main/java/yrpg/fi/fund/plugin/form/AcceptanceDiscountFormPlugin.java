/*
 * Form plugin for a discount application bill. On a new bill it fills the applicant's department
 * and the current organization. After a successful selectentry operation it opens the
 * yrpg_discountselect dialog as a modal window, passing the chosen cooperating bank's id. When
 * that dialog closes, it rebuilds the yrpg_discountdetails entry from the returned selection: each
 * returned key names a bank acceptance bill, and its value names a row on that bill. The plugin
 * adds one entry row for every detail record matched to that bill row, combining fields from the
 * bill, the row and the detail. Editing a row's discount amount then recomputes that row's
 * discount rate from its detail amount.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

public class AcceptanceDiscountFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Entity key of the detail records, which are matched to a bank acceptance row through
     * yrpg_sourceid and yrpg_seq.
     */
    private static final String ACCEPTANCE_DETAILS = "yrpg_acceptancedetails";
    /**
     * Entity key of the bank acceptance bills, whose entryentity rows are addressed by the 1-based
     * row number in the dialog's return data.
     */
    private static final String BANK_ACCEPTANCE = "yrpg_bankacceptance";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 申请人所在部门
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        if (null != creator) {
            // The full user record is loaded to read its department entry. Only the first
            // department row is used, so a user with several departments gets the first one
            // listed.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.getPkValue(), "bos_user");
            DynamicObjectCollection dptEntities = user.getDynamicObjectCollection("entryentity");
            // 获取用户所属部门
            if (CollectionUtils.isNotEmpty(dptEntities)) {
                DynamicObject dpt = dptEntities.get(0).getDynamicObject("dpt");
                 this.getModel().setValue("yrpg_createorg",dpt);
            }
        }
        // The organization comes from the request context of the current session, not from the
        // creator, so it can differ from the creator's department.
        long userOrgId = RequestContext.get().getOrgId();
        DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(userOrgId, "bos_org");
        if (null != userOrg) {
            this.getModel().setValue("org",userOrg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 选择操作成功后弹出贴现选择界面
        if (StringUtils.equals("selectentry", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            StringBuilder stringBuilder = new StringBuilder();
            // The flag and the builder collect the names of missing fields so that one tip can
            // list them all. Only the bank field is checked here, so the tip names at most that
            // one field.
            Boolean flag = Boolean.FALSE;
            // 获取合作银行
            DynamicObject bank = (DynamicObject) this.getModel().getValue("yrpg_bank");
            if (null == bank) {
                flag = Boolean.TRUE;
                stringBuilder.append("【合作银行】");
            }
            if (flag) {
                this.getView().showTipNotification("请先填写基本信息字段" + stringBuilder);
                return;
            }
            Map<String, Object> map = new HashMap<>();
            // The bank's primary key reaches the dialog as the custom parameter bank.
            map.put("bank", bank.getPkValue());
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yrpg_discountselect");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParams(map);
            formShowParameter.setCaption("贴现选择");
            // closedCallBack uses the action id select to recognise this dialog's return.
            CloseCallBack closeCallBack = new CloseCallBack(this, "select");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("select", actionId)) {
            // The entry is cleared before the return data is checked. Closing the dialog with
            // nothing selected therefore empties the existing discount details rather than keeping
            // them.
            DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_discountdetails");
            entities.clear();
            // Each key is expected to begin with the acceptance bill id, followed by an
            // underscore. Each value is the 1-based row number. For example, key 1001_x with value
            // 2 selects the second row of bill 1001. A key without an underscore is parsed whole.
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (null == map || map.isEmpty()) {
                return;
            }
            for (String idStr : map.keySet()) {
                String seqStr = map.get(idStr);
                long id = Long.parseLong(idStr.split("_")[0]);
                int seq = Integer.parseInt(seqStr);
                DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(id, BANK_ACCEPTANCE);
                DynamicObjectCollection acceptanceEntities = acceptance.getDynamicObjectCollection("entryentity");
                // seq is 1-based, so seq 2 reads index 1. A seq of 0, or one past the row count,
                // throws.
                DynamicObject acceptanceEntity = acceptanceEntities.get(seq - 1);
                // Detail records link back by the bill id stored as text and by the row number,
                // and both filters must match. A bill row with no detail records adds no entry
                // rows.
                QFilter idFilter = new QFilter("yrpg_sourceid", "=", String.valueOf(id));
                QFilter seqFilter = new QFilter("yrpg_seq", "=", seq);
                DynamicObject[] details = BusinessDataServiceHelper.load(
                        ACCEPTANCE_DETAILS,
                        "billno, yrpg_account, yrpg_billno, yrpg_billtype,"
                        + " yrpg_startinterval, yrpg_endinterval, yrpg_draftdate,"
                        + " yrpg_maturitydate, yrpg_billamount",
                        new QFilter[]{idFilter, seqFilter}
                );
                // Every matching detail gets its own entry row, which repeats the bill and row
                // data and adds that detail's own fields. One acceptance row with three details
                // yields three entry rows.
                for (DynamicObject detail : details) {
                    DynamicObject newEntryRow = entities.addNew();
                    // 新增贴现明细行
                    newEntryRow.set("yrpg_billno", acceptance.getString("billno"));
                    newEntryRow.set("yrpg_seq", seq);
                    newEntryRow.set("yrpg_billname_e", acceptance.getString("yrpg_name"));
                    newEntryRow.set("yrpg_applicant", acceptance.getDynamicObject("creator"));
                    newEntryRow.set("yrpg_applyorg", acceptance.getDynamicObject("yrpg_createorg"));
                    newEntryRow.set("yrpg_createtime", acceptance.getDate("createtime"));
                    newEntryRow.set("yrpg_company_e", acceptanceEntity.getDynamicObject("yrpg_company_e"));
                    newEntryRow.set("yrpg_bank_e", acceptanceEntity.getDynamicObject("yrpg_bank_e"));
                    newEntryRow.set("yrpg_billenddate", acceptanceEntity.getDate("yrpg_billenddate"));
                    newEntryRow.set("yrpg_currency", acceptanceEntity.getDynamicObject("yrpg_currency"));
                    newEntryRow.set("yrpg_billamount", acceptanceEntity.getBigDecimal("yrpg_billamount"));
                    newEntryRow.set("yrpg_billamounthide", acceptanceEntity.getString("yrpg_billamounthide"));
                    newEntryRow.set("yrpg_expectrate", acceptanceEntity.getBigDecimal("yrpg_expectrate"));
                    newEntryRow.set("yrpg_commission", acceptanceEntity.getBigDecimal("yrpg_commission"));
                    newEntryRow.set("yrpg_commissionhide", acceptanceEntity.getString("yrpg_commissionhide"));
                    newEntryRow.set("yrpg_detailsno", detail.getString("billno"));
                    newEntryRow.set("yrpg_account", detail.getString("yrpg_account"));
                    newEntryRow.set("yrpg_detailsbillno", detail.getString("yrpg_billno"));
                    newEntryRow.set("yrpg_billtype", detail.getString("yrpg_billtype"));
                    newEntryRow.set("yrpg_startinterval", detail.getString("yrpg_startinterval"));
                    newEntryRow.set("yrpg_endinterval", detail.getString("yrpg_endinterval"));
                    newEntryRow.set("yrpg_draftdate", detail.getDate("yrpg_draftdate"));
                    newEntryRow.set("yrpg_maturitydate", detail.getDate("yrpg_maturitydate"));
                    newEntryRow.set("yrpg_detailsamount", detail.getBigDecimal("yrpg_billamount"));
                }
            }
            // Setting the collection back through the model and refreshing the grid makes the rows
            // added directly to the data entity appear on screen.
            this.getModel().setValue("yrpg_discountdetails", entities);
            this.getView().updateView("yrpg_discountdetails");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // 贴现金额修改后自动计算折扣率
        if (StringUtils.equals("yrpg_discountamount", name)) {
            // Only the first change is read. The rate is written to that change's row, and the
            // detail amount is read from the same row.
            int rowIndex = changeSet[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            BigDecimal detailsAmount = (BigDecimal) this.getModel().getValue("yrpg_detailsamount", rowIndex);
            // 明细金额为空或为零时无从计算折扣率
            if (null != detailsAmount && detailsAmount.compareTo(BigDecimal.ZERO) != 0) {
                // The rate is the discount amount divided by the detail amount, rounded half up to
                // five decimals. For example, 98,500 over 100,000 gives 0.98500.
                BigDecimal divide = newValue.divide(detailsAmount,5,RoundingMode.HALF_UP);
                this.getModel().setValue("yrpg_discountrate",divide , rowIndex);
            }
        }
    }
}
