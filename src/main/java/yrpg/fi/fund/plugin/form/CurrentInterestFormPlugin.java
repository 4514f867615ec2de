/*
 * Keeps an interest record's required fields and its expected-interest total in step with user
 * edits. When yrpg_status changes, the must-input flags on the record's fields are set for that
 * status, and yrpg_sort is set for statuses H and HS. When the monthly interest, month-end
 * interest or other amount changes, the three are added and the sum is written to
 * yrpg_expect_interest.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 应收利息 表单插件
 */
public class CurrentInterestFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(StringUtils.equals("yrpg_status", name)) {
            //根据状态设置字段必录
            String status = (String)e.getChangeSet()[0].getNewValue();
            BasedataEdit companyEdit=this.getControl("yrpg_company");
            BasedataEdit openBankEdit=this.getControl("yrpg_open_bank");
            DecimalEdit yearEdit=this.getControl("yrpg_year");
            DecimalEdit monthEdit=this.getControl("yrpg_month");
            DateEdit depositDateEdit=this.getControl("yrpg_deposit_date");
            DateEdit interestDateEdit=this.getControl("yrpg_add_interest_date");
            TextEdit remarkEdit=this.getControl("yrpg_remark");

            DecimalEdit expectInterestEdit=this.getControl("yrpg_expect_interest");
            DecimalEdit monthInterestEdit=this.getControl("yrpg_month_interest");
            DecimalEdit endInterestEdit=this.getControl("yrpg_month_end_interest");
            DecimalEdit otherEdit=this.getControl("yrpg_other");
            DecimalEdit unreceiveEdit=this.getControl("yrpg_unreceiveinterest");
            // Status H makes the company, bank, period, date and remark fields required, makes
            // four interest amounts optional and sets yrpg_sort to 6; yrpg_unreceiveinterest keeps
            // whatever required flag it already had.
            if(StringUtils.equals("H",status)){
                companyEdit.setMustInput(Boolean.TRUE);
                openBankEdit.setMustInput(Boolean.TRUE);
                yearEdit.setMustInput(Boolean.TRUE);
                monthEdit.setMustInput(Boolean.TRUE);
                depositDateEdit.setMustInput(Boolean.TRUE);
                interestDateEdit.setMustInput(Boolean.TRUE);
                remarkEdit.setMustInput(Boolean.TRUE);
                expectInterestEdit.setMustInput(Boolean.FALSE);
                monthInterestEdit.setMustInput(Boolean.FALSE);
                endInterestEdit.setMustInput(Boolean.FALSE);
                otherEdit.setMustInput(Boolean.FALSE);
                this.getView().setEnable(Boolean.TRUE,"yrpg_expect_interest","yrpg_unreceiveinterest");
                this.getModel().setValue("yrpg_sort",6);
            }
            else if(StringUtils.equals("HS",status)){
                companyEdit.setMustInput(Boolean.TRUE);
                openBankEdit.setMustInput(Boolean.TRUE);
                yearEdit.setMustInput(Boolean.TRUE);
                monthEdit.setMustInput(Boolean.TRUE);
                depositDateEdit.setMustInput(Boolean.TRUE);
                interestDateEdit.setMustInput(Boolean.TRUE);
                remarkEdit.setMustInput(Boolean.TRUE);

                expectInterestEdit.setMustInput(Boolean.TRUE);
                monthInterestEdit.setMustInput(Boolean.TRUE);
                endInterestEdit.setMustInput(Boolean.TRUE);
                otherEdit.setMustInput(Boolean.TRUE);
                unreceiveEdit.setMustInput(Boolean.FALSE);
                this.getView().setEnable(Boolean.TRUE,"yrpg_expect_interest","yrpg_unreceiveinterest");
                this.getModel().setValue("yrpg_sort",7);
            }
            else{
                // Any other status makes every listed field optional and leaves yrpg_sort as it
                // was.
                companyEdit.setMustInput(Boolean.FALSE);
                openBankEdit.setMustInput(Boolean.FALSE);
                yearEdit.setMustInput(Boolean.FALSE);
                monthEdit.setMustInput(Boolean.FALSE);
                depositDateEdit.setMustInput(Boolean.FALSE);
                interestDateEdit.setMustInput(Boolean.FALSE);
                remarkEdit.setMustInput(Boolean.FALSE);

                expectInterestEdit.setMustInput(Boolean.FALSE);
                monthInterestEdit.setMustInput(Boolean.FALSE);
                endInterestEdit.setMustInput(Boolean.FALSE);
                otherEdit.setMustInput(Boolean.FALSE);
                unreceiveEdit.setMustInput(Boolean.FALSE);
                // All three branches enable the same two fields, so a status change never disables
                // them here.
                this.getView().setEnable(Boolean.TRUE,"yrpg_expect_interest","yrpg_unreceiveinterest");
            }
        }
        else if(StringUtils.equals("yrpg_month_interest", name)||StringUtils.equals("yrpg_month_end_interest", name)||StringUtils.equals("yrpg_other", name)){
            //月度计息	月终结息	其他 等改变时变更 本年预计利息
            BigDecimal monthInterest=(BigDecimal)this.getModel().getValue("yrpg_month_interest");
            BigDecimal endInterest=(BigDecimal)this.getModel().getValue("yrpg_month_end_interest");
            BigDecimal otherInterest=(BigDecimal)this.getModel().getValue("yrpg_other");
            // Example: 100 + 20 + 5 gives 125; each value is added directly, so each of the three
            // fields must hold a number.
            BigDecimal add = monthInterest.add(endInterest).add(otherInterest);
            // yrpg_expect_interest is not one of the three watched fields, so writing it does not
            // trigger this sum again.
            this.getModel().setValue("yrpg_expect_interest",add);
        }
    }

}
