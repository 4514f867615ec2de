/*
 * Opens a bank account bill after a successful edit operation on the list. The first selected row
 * is shown in a new main tab in edit status, with the bill form given by KEY_BANK_ACCOUNT.
 */
package yrpg.fi.fund.plugin.form;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class BankAccountListPlugin extends AbstractListPlugin implements Plugin {

    /**
     * The form id of the bill that is opened for editing.
     */
    private static final String KEY_BANK_ACCOUNT = "yrpg_fund_account_item";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("edit", operateKey)) {
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (success) {
                IListView view = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = view.getSelectedRows();
                // Only the first selected row is opened and any others are ignored. Nothing opens
                // if the edit failed or no row is selected.
                if (null != selectedRows && selectedRows.size() > 0) {
                    Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setFormId(KEY_BANK_ACCOUNT);
                    billShowParameter.setPkId(primaryKeyValue);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(billShowParameter);
                }
            }
        }
    }
}
