/*
 * Form plugin for an allocation process bill that keeps yrpg_allocationamount_h in step with
 * yrpg_allocationamount. A nonzero amount is turned into text through AmountString, using the
 * selected currency. A zero amount clears the text. A nonzero amount entered before any currency
 * is chosen is reset to zero, with an error message.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.AmountString;

/*
* 划拨流程
* */
public class AllocationProcessFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (StringUtils.equals("yrpg_allocationamount", name)) {
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
            // 获取币种
            DynamicObject currency = (DynamicObject) this.getModel().getValue("yrpg_currency");
            // A zero amount takes the else branch, so it never needs a currency.
            if (newValue.compareTo(BigDecimal.ZERO) != 0) {
                if (null != currency) {
                    AmountString amountString = new AmountString(currency,newValue);
                    this.getModel().setValue("yrpg_allocationamount_h",amountString.getAmtStr());
                } else {
                    this.getModel().setValue("yrpg_allocationamount", BigDecimal.ZERO);
                    this.getView().showErrorNotification("请先选择币种！");
                }
            } else {
                this.getModel().setValue("yrpg_allocationamount_h","");
            }
        }
    }
}
