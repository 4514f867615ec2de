/*
 * PC form logic for investment financing bills. When a new bill is created, the applicant is set
 * to the current user and the apply department to that user's first department row. On binding,
 * and again whenever the investment type changes, the advconap panel is shown or hidden. In the
 * entry rows, each amount field has a companion text field; when the amount changes, that text
 * field is filled through AmountString using the row's currency, or cleared when the amount is
 * zero. The pair of expected-yield fields is also checked so that the upper value is not below the
 * lower one.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.AmountString;

/**
 * @description PC端 投资理财信息 表单插件
 */
public class InvestmentFinancingFormPlugin extends AbstractFormPlugin implements Plugin {



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 投资类型为 4 或未填写时 不显示 advconap
        String type = String.valueOf(this.getModel().getValue("yrpg_invest_sort"));
        // String.valueOf turns an empty field into the text "null", so this test shows advconap
        // only when a type is set and it is not "4".
        if (!StringUtils.equals("4",type)&&!StringUtils.equals("null",type)){
            this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
        }else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
        }



    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 当前用户id
        long userId = RequestContext.get().getCurrUserId();
        // 加载当前用户
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
        // 将请求人带入表单
        this.getModel().setValue("yrpg_applicant",user);
        // 请求人所属部门
        DynamicObjectCollection dptEntities = user.getDynamicObjectCollection("entryentity");
        // A user with no department rows leaves the apply department empty. Only the first row is
        // used, even when the user has several.
        if (CollectionUtils.isNotEmpty(dptEntities)){
            DynamicObject dpt = dptEntities.get(0).getDynamicObject("dpt");
            // 赋值到 申请部门
            this.getModel().setValue("yrpg_apply_depart",dpt);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if (StringUtils.equals("yrpg_amount_deposited",name)){
            //  投资金额 : 变动后 剩余金额也跟着变动
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first ChangeData is read, and its row index selects the entry row whose
            // currency and companion fields are used below.
            int rowIndex = changeSet[0].getRowIndex();

            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();

            // The surplus is set to the full deposit. Subtracting the pledged amount happens only
            // in the batch refresh in UpdateFundDataFormPlugin.
            this.getModel().setValue("yrpg_surplusamount",newValue,rowIndex);

            //  自动封装 大写金额
            DynamicObject currency = (DynamicObject)this.getModel().getValue("yrpg_currency",rowIndex);

            // A zero amount clears the text field rather than producing text for zero.
            if (newValue.compareTo(BigDecimal.ZERO) != 0){
                if (null != currency){
                    AmountString amountString = new AmountString(currency,newValue);
                    this.getModel().setValue("yrpg_amounthide",amountString.getAmtStr(),rowIndex);
                }else {
                    // Resetting the amount to zero fires propertyChanged again for the same field.
                    // That second pass also sets the surplus to zero and then takes the zero
                    // branch, which clears yrpg_amounthide.
                    this.getModel().setValue("yrpg_amount_deposited",BigDecimal.ZERO,rowIndex);
                    this.getView().showErrorNotification("请先选择币种！");
                }
            }else {
                this.getModel().setValue("yrpg_amounthide","",rowIndex);
            }


        }else if (StringUtils.equals("yrpg_actual_income",name)){
            // 实际收入 自动封装大写金额
            ChangeData[] changeSet = e.getChangeSet();
            int rowIndex = changeSet[0].getRowIndex();
            // The same pattern as the deposit branch: the companion text field is yrpg_incomehide,
            // and nothing else is derived from the value.
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();

            DynamicObject currency = (DynamicObject)this.getModel().getValue("yrpg_currency",rowIndex);

            if (newValue.compareTo(BigDecimal.ZERO) != 0){
                if (null != currency){
                    AmountString amountString = new AmountString(currency,newValue);
                    this.getModel().setValue("yrpg_incomehide",amountString.getAmtStr(),rowIndex);
                }else {
                    // Zeroing the value re-enters this branch with zero, which clears
                    // yrpg_incomehide.
                    this.getModel().setValue("yrpg_actual_income",BigDecimal.ZERO,rowIndex);
                    this.getView().showErrorNotification("请先选择币种！");
                }
            }else {
                this.getModel().setValue("yrpg_incomehide","",rowIndex);
            }

        }else if (StringUtils.equals("yrpg_up_expected_revenue",name)){
            // 预期收益上限 自动封装大写金额
            ChangeData[] changeSet = e.getChangeSet();
            int rowIndex = changeSet[0].getRowIndex();
            // The same pattern applies, writing to yrpg_upexpected_revenue_h.
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();

            DynamicObject currency = (DynamicObject)this.getModel().getValue("yrpg_currency",rowIndex);

            if (newValue.compareTo(BigDecimal.ZERO) != 0){
                if (null != currency){
                    AmountString amountString = new AmountString(currency,newValue);
                    this.getModel().setValue("yrpg_upexpected_revenue_h",amountString.getAmtStr(),rowIndex);
                }else {
                    this.getModel().setValue("yrpg_up_expected_revenue",BigDecimal.ZERO,rowIndex);
                    this.getView().showErrorNotification("请先选择币种！");
                }
            }else {
                this.getModel().setValue("yrpg_upexpected_revenue_h","",rowIndex);
            }
        }else if (StringUtils.equals("yrpg_min_expected_revenue",name)){
            // 自动封装 预期收益下限 大写金额
            ChangeData[] changeSet = e.getChangeSet();
            int rowIndex = changeSet[0].getRowIndex();
            // The same pattern applies, writing to yrpg_minexpected_hide.
            BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();

            DynamicObject currency = (DynamicObject)this.getModel().getValue("yrpg_currency",rowIndex);

            if (newValue.compareTo(BigDecimal.ZERO) != 0){
                if (null != currency){
                    AmountString amountString = new AmountString(currency,newValue);
                    this.getModel().setValue("yrpg_minexpected_hide",amountString.getAmtStr(),rowIndex);
                }else {
                    this.getModel().setValue("yrpg_min_expected_revenue",BigDecimal.ZERO,rowIndex);
                    this.getView().showErrorNotification("请先选择币种！");
                }
            }else {
                this.getModel().setValue("yrpg_minexpected_hide","",rowIndex);
            }

        }else if (StringUtils.equals("yrpg_invest_sort",name)){
            // 投资类型为 4 或未填写时 不显示 advconap
            ChangeData[] changeSet = e.getChangeSet();
            String type = String.valueOf(changeSet[0].getNewValue()) ;
            // This is the same visibility rule as in afterBindData, tested on the new value
            // because the model may not yet be read here.
            if (StringUtils.equals("4",type)||StringUtils.equals("null",type)){
                this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
            }else {
                this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
            }
            // The panel is refreshed so the visibility change appears without rebinding the form.
            this.getView().updateView("advconap");

        }else if (StringUtils.equals("yrpg_upper_expected_yield",name)
                || StringUtils.equals("yrpg_min_expected_yield",name)
        ){
            // 预期收益上限不可 少于 预期收益下限（上限未填写时先不校验）
            ChangeData[] changeSet = e.getChangeSet();
            int rowIndex = changeSet[0].getRowIndex();

            BigDecimal maxExpect = (BigDecimal) this.getModel().getValue("yrpg_upper_expected_yield",rowIndex);
            BigDecimal minExpect = (BigDecimal) this.getModel().getValue("yrpg_min_expected_yield",rowIndex);

            // An upper value of zero counts as unset and skips the check. For example, upper 5 and
            // lower 8 gives compareTo -1, so both values are zeroed. The re-entry caused by
            // zeroing sees an upper value of zero, so it does not loop.
            if (maxExpect.compareTo(BigDecimal.ZERO) != 0 && maxExpect.compareTo(minExpect) == -1){
                this.getModel().setValue("yrpg_upper_expected_yield",BigDecimal.ZERO,rowIndex);
                this.getModel().setValue("yrpg_min_expected_yield",BigDecimal.ZERO,rowIndex);
                this.getView().showErrorNotification("预期收益率上限不可小于预期收益率下限");
            }
        }

    }


}
