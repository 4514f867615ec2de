/*
 * Batch refresh for investment financing data, driven by one toolbar button. registerListener must
 * attach this plugin to yrpg_toolbarap, or itemClick is never called. The yrpg_refreshinvest
 * button loads every yrpg_investment_financing bill and recomputes the surplus of each entry row
 * as deposited minus pledged. It then saves all the bills in one call and shows a success notice.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class UpdateFundDataFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("yrpg_toolbarap");
        toolbar.addItemClickListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("yrpg_refreshinvest",itemKey)){
            List<DynamicObject> saveList = new ArrayList<>();
            // A null filter loads every bill, reading only the entry rows and the three amount
            // fields needed here.
            DynamicObject[] load = BusinessDataServiceHelper.load("yrpg_investment_financing",
                    "entryentity, yrpg_amount_deposited, yrpg_pledgedamount, yrpg_surplusamount"
                    ,null);
            for(DynamicObject invest : load){
                DynamicObjectCollection entities = invest.getDynamicObjectCollection("entryentity");
                for (DynamicObject entity : entities){
                    // 剩余金额 = 投资金额 - 质押金额
                    BigDecimal deposited = entity.getBigDecimal("yrpg_amount_deposited");
                    BigDecimal pledged = entity.getBigDecimal("yrpg_pledgedamount");
                    // For example, a deposit of 1000 and a pledge of 300 give a surplus of 700. A
                    // pledge larger than the deposit gives a negative surplus.
                    entity.set("yrpg_surplusamount",deposited.subtract(pledged));
                }
                // Every loaded bill is saved, including bills with no entry rows.
                saveList.add(invest);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

            this.getView().showSuccessNotification("数据刷新成功！");
        }



    }
}
