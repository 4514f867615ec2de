/*
 * When rate settings are audited, closes the earlier audited setting for the same company, opening
 * bank and rate type. Its end time becomes 23:59:59 on the day before the new setting's start
 * time. onPreparePropertys asks for the fields that the later steps read. onAddValidators
 * registers FundRateStatusValidator. For each audited record, endOperationTransaction calls
 * getLatestBill and getLastDay. It collects every changed earlier setting and writes them all in
 * one save call.
 */
package yrpg.fi.fund.plugin.operate;

import com.kingdee.bos.qing.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 功能说明：利率设置审核处理插件
 */
public class FundRateAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * 利率设置表标识
     */
    private static final String FUND_RATE = "yrpg_fund_rate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are read later by getLatestBill and endOperationTransaction, so they are
        // requested for the operation's data entities here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yrpg_company"); // 公司
        fieldKeys.add("yrpg_openbank"); // 开户行
        fieldKeys.add("yrpg_ratetype"); // 利率类型
        fieldKeys.add("createtime"); // 创建时间
        fieldKeys.add("yrpg_starttime"); // 开始时间
        fieldKeys.add("yrpg_endtime"); // 结束时间
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FundRateStatusValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();

        // Other operation keys still pass through the super call but change no earlier settings.
        if (StringUtils.equals("audit", operationKey)) { // 审核操作
            DynamicObject[] dataEntities = e.getDataEntities();

            List<DynamicObject> saveList = new ArrayList<>(); // 需要更新的上一条利率数据
            for (DynamicObject dataEntity : dataEntities) {
                // A record with no earlier audited setting adds nothing to the list, so its audit
                // leaves other data unchanged.
                DynamicObject latestBill = getLatestBill(dataEntity);
                if (null != latestBill) { // 存在有效历史利率
                    Date startTime = dataEntity.getDate("yrpg_starttime"); // 上一条单据的结束时间为当前单据开始时间的前一天
                    Date newEndTime = getLastDay(startTime);
                    latestBill.set("yrpg_endtime", newEndTime);
                    saveList.add(latestBill);
                }
            }

            // The save call runs once after the loop. It covers all earlier settings found in this
            // batch, and the list may be empty.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据指定单据获取相同公司、相同开户行、相同利率类型且创建时间更早的最新已审核单据
     * @return 最新单据，不存在时返回null
     */
    private DynamicObject getLatestBill(DynamicObject data) {
        // Per the method's doc comment, status C marks audited bills. The current bill is excluded
        // by id so it cannot match itself.
        QFilter filter = new QFilter("billstatus", "=", "C").and("id", "!=", data.getPkValue());
        DynamicObject company = data.getDynamicObject("yrpg_company");
        if (null != company) {
            filter.and("yrpg_company.id", "=", company.getPkValue());
        }
        DynamicObject openBank = data.getDynamicObject("yrpg_openbank");
        if (null != openBank) {
            filter.and("yrpg_openbank.id", "=", openBank.getPkValue());
        }
        String rateType = data.getString("yrpg_ratetype");
        filter.and("yrpg_ratetype", "=", rateType);
        Date createTime = data.getDate("createtime");
        // Without a creation time, no time bound is added, so the newest matching audited bill is
        // picked whatever its age.
        if (null != createTime) {
            filter.and("createtime", "<", createTime);
        }
        // Sorting by creation time, newest first, makes load[0] the latest earlier bill. Loading
        // only id and end time is enough to update and save the end time.
        DynamicObject[] load = BusinessDataServiceHelper.load(FUND_RATE, "id, yrpg_endtime", filter.toArray(), "createtime desc");
        if (load.length > 0) {
            return load[0];
        }
        return null;
    }

    /**
     * 获取指定日期前一天的23:59:59
     * @param now 指定日期
     * @return date
     */
    private Date getLastDay(Date now) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add steps back one calendar day and rolls across month and year boundaries. A
        // start on the 1st of a month moves to the last day of the month before.
        calendar.setTime(now);
        calendar.add(Calendar.DATE, -1);
        Date newEndTime = calendar.getTime(); // 上一天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first 11 characters keep the date and its trailing space, as in yyyy-MM-dd followed
        // by a space. The time is then replaced with 23:59:59, so a start at 08:30 on some day
        // gives 23:59:59 on the day before. Formatting and parsing use the default time zone.
        String format = sdf.format(newEndTime).substring(0, 11) + "23:59:59";
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", format);
    }
}
