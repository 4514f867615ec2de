/*
 * Popup that collects the inputs for reversing a month-end settlement: a cutoff date, a company
 * and a bank account. The date picker is capped at the same day of the previous month, 23:59:59.
 * When the caller passes the custom parameter type = "unsettlement", the date is fixed at that cap
 * and disabled, the label text changes, and company and bank become required. On close, the three
 * values go back to the parent in a map under the keys date, company and bank.
 */
package yrpg.fi.fund.plugin.form;

import com.kingdee.bos.qing.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @description 反月结 设置截止日期 弹窗
 */
public class MonthlySettlementFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 最大日期 : 上个月同一天的 23:59:59
        DateEdit dateEdit = this.getControl("yrpg_datefield");
        Date now = new Date();
        dateEdit.setMaxDate(getLastDay(now));

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        // 标识类型为 unsettlement 时：锁定截止日期，公司和银行账户必填
        if (StringUtils.equals("unsettlement",type)){
            // The value equals the cap set in afterBindData, so the locked date is the latest one
            // the picker allows.
            this.getModel().setValue("yrpg_datefield",getLastDay(new Date()));
            this.getView().setEnable(Boolean.FALSE,new String[]{"yrpg_datefield"});

            // label 的值修改
            Label label = this.getControl("yrpg_labelap");
            label.setText("请填写反月结信息");

            // The company and bank requirement applies only in this mode. Otherwise both fields
            // keep their designed settings.
            this.getView().setVisible(Boolean.FALSE,new String[]{"yrpg_labelap1"});
            // 使 两个控件 必填
            BasedataEdit companyEdit = this.getControl("yrpg_company");
            companyEdit.setMustInput(Boolean.TRUE);

            BasedataEdit bankEdit = this.getControl("yrpg_openbank");
            bankEdit.setMustInput(Boolean.TRUE);


        }



    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The map is built on every close and may hold nulls. The parent reads the values by these
        // exact keys.
        Map<String,Object> map = new HashMap<>();

        // 截止日期
        Date date = (Date) this.getModel().getValue("yrpg_datefield");
        map.put("date",date);

        // 公司
        DynamicObject company = (DynamicObject) this.getModel().getValue("yrpg_company");
        map.put("company",company);

        //银行账户
        DynamicObject bank = (DynamicObject) this.getModel().getValue("yrpg_openbank");
        map.put("bank",bank);

        this.getView().returnDataToParent(map);
    }

    /**
     * 获取上个月同一天的 23:59:59
     */
    private Date getLastDay(Date now){
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(now);
        // Calendar clamps the day to the shorter month, so the 31st of March gives the last day of
        // February.
        calendar.add(Calendar.MONTH, -1);//月份减一
        Date newEndTime =calendar.getTime();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // substring(0,11) keeps "yyyy-MM-dd " including its trailing space, so the result reads
        // "yyyy-MM-dd 23:59:59".
        String format = sdf.format(newEndTime).substring(0,11)+"23:59:59";
        // 字符串转日期
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss",format);
    }
}
