/*
 * Form plugin for a dialog that unbinds acceptance detail records from one bank acceptance row. On
 * creation it reads billnos, sourceId and seq from the custom parameters. It loads the named
 * detail records into yrpg_entryentity, then copies the addressed acceptance row into
 * yrpg_entryentity1, storing the source id and row number alongside. After a successful unbind
 * operation it clears the link fields on the listed detail records and marks the source acceptance
 * row as not written off. It then saves both, shows a success message and closes the form. The
 * write-back steps use only what the creation step placed in the two entries.
 */
package yrpg.fi.fund.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class AcceptanceUnbindFormPlugin extends AbstractFormPlugin implements Plugin {

    private static final String ACCEPTANCE_DETAILS = "yrpg_acceptancedetails";
    private static final String BANK_ACCEPTANCE = "yrpg_bankacceptance";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String,Object> params = formShowParameter.getCustomParams();
        if (null == params) {
            return;
        }
        // 取得明细的单据编号，匹配数据库明细表
        String billnos = String.valueOf(params.get("billnos"));
        // sourceId and seq must be present and numeric. String.valueOf turns a missing value into
        // the text null, which then fails to parse.
        long pkId = Long.parseLong(String.valueOf(params.get("sourceId")));
        int seq = Integer.parseInt(String.valueOf(params.get("seq")));
        // billnos is a comma-separated list; for example, D001,D002 gives two numbers for the in
        // filter. Spaces around the commas are kept as part of each number.
        List<String> billNos = Arrays.stream(billnos.split(",")).collect(Collectors.toList());
        QFilter billNoFilter = new QFilter("billno", "in", billNos);
        DynamicObject[] details = BusinessDataServiceHelper.load(
                ACCEPTANCE_DETAILS,
                "billno, yrpg_billamount, yrpg_maturitydate, yrpg_drawerbankname",
                billNoFilter.toArray());
        // When no detail matches, the details entry stays empty, but the acceptance row is still
        // filled below.
        if (details.length > 0) {
            // 将明细数据填入明细分录
            this.refreshDetailsEntry(details);
        }
        DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(pkId, BANK_ACCEPTANCE);
        // 银票分录数据回填
        this.refreshAcceptanceEntry(acceptance, pkId, seq);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("unbind", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Details are reset and saved before the acceptance rows, and each method saves in its
            // own call.
            this.writeBackDetails();
            this.writeBackAcceptance();
            // 成功提示，并调用代码方式关闭该界面
            this.getView().showSuccessNotification("操作成功！");
            // The close operation runs only after both write-back methods have returned.
            this.getView().invokeOperation("close");
        }
    }

    // 将刚刚取得的明细单据数据显示在界面上
    private void refreshDetailsEntry(DynamicObject[] details) {
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
        for (DynamicObject detail : details) {
            // One entry row is added per loaded record; a bill number with no matching record
            // produces no row.
            DynamicObject newEntryRow = entities.addNew();
            newEntryRow.set("yrpg_billno", detail.getString("billno"));
            newEntryRow.set("yrpg_billamount", detail.getBigDecimal("yrpg_billamount"));
            newEntryRow.set("yrpg_maturitydate", detail.getDate("yrpg_maturitydate"));
            newEntryRow.set("yrpg_drawerbankname", detail.getString("yrpg_drawerbankname"));
        }
        this.getModel().setValue("yrpg_entryentity", entities);
        this.getView().updateView("yrpg_entryentity");
    }

    // 将刚刚取得的银票信息显示在界面上
    private void refreshAcceptanceEntry(DynamicObject data, long pkId, int seq) {
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity1");
        DynamicObjectCollection acceptanceEntities = data.getDynamicObjectCollection("entryentity");
        // seq is 1-based, so seq 1 copies index 0 of the bill's entryentity.
        DynamicObject entryRow = acceptanceEntities.get(seq - 1);
        // 新增数据
        DynamicObject newEntryRow = entities.addNew();
        newEntryRow.set("yrpg_company_e",entryRow.getDynamicObject("yrpg_company_e"));
        newEntryRow.set("yrpg_bank_e", entryRow.getDynamicObject("yrpg_bank_e"));
        newEntryRow.set("yrpg_billenddate", entryRow.getDate("yrpg_billenddate"));
        newEntryRow.set("yrpg_currency", entryRow.getDynamicObject("yrpg_currency"));
        // The acceptance row's amount goes into yrpg_billamount1, which is separate from the
        // yrpg_billamount field of the details entry.
        newEntryRow.set("yrpg_billamount1", entryRow.getBigDecimal("yrpg_billamount"));
        newEntryRow.set("yrpg_expectrate", entryRow.getBigDecimal("yrpg_expectrate"));
        newEntryRow.set("yrpg_commission", entryRow.getBigDecimal("yrpg_commission"));
        // 回写银票时用到来源 id 和行号
        newEntryRow.set("yrpg_sourceid", String.valueOf(pkId));
        newEntryRow.set("yrpg_seq", seq);
        this.getModel().setValue("yrpg_entryentity1", entities);
        this.getView().updateView("yrpg_entryentity1");
    }

    // 回写银票表信息
    private void writeBackAcceptance() {
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity1");
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject data : entities) {
            // The source id and 1-based row number stored by refreshAcceptanceEntry locate the row
            // to reset. yrpg_iswriteoff is set to the string 0.
            long pkId = Long.parseLong(data.getString("yrpg_sourceid"));
            int seq = data.getInt("yrpg_seq");
            DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(pkId, BANK_ACCEPTANCE);
            DynamicObjectCollection acceptanceEntities = acceptance.getDynamicObjectCollection("entryentity");
            // 设置为未核销
            DynamicObject entity = acceptanceEntities.get(seq - 1);
            entity.set("yrpg_iswriteoff", "0");
            saveList.add(acceptance);
        }
        // All touched acceptance bills are saved together in one call after the loop.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
    }

    // 回写明细表信息
    private void writeBackDetails() {
        DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
        // Bill numbers come from the details entry, so the records reset are exactly those shown
        // on the form.
        List<String> billNos = entities.stream().map(entry -> entry.getString("yrpg_billno")).collect(Collectors.toList());
        QFilter billNoFilter = new QFilter("billno", "in", billNos);
        DynamicObject[] details = BusinessDataServiceHelper.load(
                ACCEPTANCE_DETAILS,
                "billno, yrpg_isconfirm, yrpg_sourceid, yrpg_seq, yrpg_sourceno",
                billNoFilter.toArray());
        List<DynamicObject> saveList = new ArrayList<>();
        // 勾兑标识置为否，来源 id、行号 和 来源单号都置为空或 0
        for (DynamicObject detail : details) {
            detail.set("yrpg_isconfirm", "0");
            detail.set("yrpg_sourceid", "");
            detail.set("yrpg_seq", 0);
            detail.set("yrpg_sourceno", "");
            saveList.add(detail);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
    }
}
