/*
 * Popup for choosing a recalculation date together with a company and a bank account. The date
 * picker allows values from the first day of the previous month at 00:00:00 up to the current
 * moment. On close, the date, company and bank values are returned to the parent in a map under
 * the keys date, company and bank.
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
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @description 重算弹窗插件
 */
public class RerunSelectFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 可选日期范围 : 上个月第一天 至 当前时间
        DateEdit dateEdit = this.getControl("yrpg_datefield");
        Date now = new Date();
        // Both limits come from the same "now", so the allowed range always spans the whole
        // previous month plus the current month so far.
        dateEdit.setMaxDate(now);
        dateEdit.setMinDate(getLastMonthFirstDay(now));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭弹窗时 将数据返回父页面
        Map<String,Object> map = new HashMap<>();
        // 日期字段信息
        Date date = (Date) this.getModel().getValue("yrpg_datefield");
        // The keys date, company and bank are the ones the parent reads. Unset fields are returned
        // as null.
        map.put("date",date);

        // 公司信息
        DynamicObject company = (DynamicObject) this.getModel().getValue("yrpg_company");
        map.put("company",company);

        DynamicObject bank = (DynamicObject) this.getModel().getValue("yrpg_openbank");
        map.put("bank",bank);


        this.getView().returnDataToParent(map);
    }

    /**
     * 获取上个月的第一天
     * @param now 当前系统时间
     */
    private Date getLastMonthFirstDay(Date now){
        //  example 若当前为2023-05-15 results is 2023-04-01
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MONTH, -1);//月份减一
        Date newEndTime =calendar.getTime();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // substring(0,8) keeps "yyyy-MM-" and the day is replaced with "01". Because of that, the
        // clamping done by Calendar.add never affects the result.
        String format = sdf.format(newEndTime).substring(0,8)+"01 00:00:00";
        // 字符串转日期
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss",format);
    }


}
