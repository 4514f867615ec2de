/*
 * Handles the repayment operation on the bank acceptance list. Before the operation runs, more
 * than one selected row is rejected. After it runs, the repayment form "yrpg_repayment" opens as a
 * modal dialog, with the selected primary key passed as the custom parameter "pkid".
 */
package yrpg.fi.fund.plugin.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class BankAcceptanceListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("repayment", operateKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // More than one selected row cancels the operation and shows the message through the
            // thrown exception. Zero selected rows pass this check, and afterDoOperation then
            // opens nothing because it has no keys to loop over.
            if (primaryKeyValues.length > 1) {
                args.setCancel(true);
                throw new KDBizException("该操作不允许多选，请选择一条开例数据进行还款！");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("repayment", operateKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // One modal form opens per selected key, which after the check above means at most
            // one. The operation result is not checked, so the form opens whether or not the
            // operation succeeded.
            for (Object pkValue : primaryKeyValues) {
                Map<String, Object> map = new HashMap<>();
                map.put("pkid", pkValue);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("yrpg_repayment");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParams(map);
                this.getView().showForm(formShowParameter);
            }
        }
    }
}
