/*
 * Controls the bank account form. After binding, the "yrpg_isedit" flag locks or unlocks the
 * account's identifying fields. A successful edit or save reloads the form with the refresh
 * operation. Choosing an opening bank copies its bank name into the short bank name field.
 */
package yrpg.fi.fund.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class BankAccountFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String isEdit = String.valueOf(this.getModel().getValue("yrpg_isedit"));
        // "0" disables the nine listed fields and "1" enables them. Any other value, including a
        // missing flag (which becomes "null"), leaves them in whatever state the form already has.
        if (StringUtils.equals("0", isEdit)) {
            this.getView().setEnable(false, "yrpg_companycode", "number", "name", "yrpg_currency", "yrpg_accountnature", "yrpg_openbankid", "yrpg_bankshortid", "yrpg_city", "createorg");
        } else if (StringUtils.equals("1", isEdit)) {
            this.getView().setEnable(true, "yrpg_companycode", "number", "name", "yrpg_currency", "yrpg_accountnature", "yrpg_openbankid", "yrpg_bankshortid", "yrpg_city", "createorg");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The refresh operation is excluded at the top. The refresh started below comes back
        // through this method with key "refresh" and stops here instead of starting another
        // refresh. The reload also runs afterBindData again, so the lock state follows the saved
        // flag.
        if (!StringUtils.equals("refresh", operateKey)) {
            if (StringUtils.equals("edit", operateKey)) {
                boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if (success) {
                    this.getView().invokeOperation("refresh");
                }
            } else if (StringUtils.equals("save", operateKey)) {
                boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if (success) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals("yrpg_openbankid", name)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (null != newValue) {
                // The short name is taken from the chosen bank's "yrpg_bankname" reference. A bank
                // without a name leaves the old short name in place, and clearing the bank clears
                // the short name.
                DynamicObject bankName = newValue.getDynamicObject("yrpg_bankname");
                if (null != bankName) {
                    this.getModel().setValue("yrpg_bankshortid", bankName);
                }
            } else {
                this.getModel().setValue("yrpg_bankshortid", null);
            }
        }
    }
}
