/*
 * Handles the month-end work for current-deposit interest records in a list view. The settlement,
 * unsettlement and rerun operations each open a modal form once the operation finishes. When that
 * form closes, closedCallBack reads the returned map of date, company and bank and sends it to the
 * matching private method. Settlement writes a QA record on the month's last day and a QB record
 * on the next month's first day for each company and bank pair. Unsettlement deletes that pair of
 * records, and rerun clears and recalculates a day through RateCalculateUtils. The action id given
 * to each CloseCallBack must equal the string that closedCallBack compares against.
 */
package yrpg.fi.fund.plugin.form;

import com.kingdee.bos.qing.util.DateUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.RateCalculateUtils;

/**
 * 活期清单列表插件
 */
public class CurrentInterestListPlugin extends AbstractListPlugin implements Plugin {

    /**
     * Entity that every query, new record and delete in this class works on.
     */
    private static final String CURRENT_INTEREST = "yrpg_current_interest";

    /**
     * Base-data entities that monthlySettlement loads so the new QA and QB records reference a
     * full bank and company object rather than a bare id.
     */
    private static final String BANK_ADDR = "yrpg_fund_bank_addr";
    private static final String COMPANY = "yrpg_fund_company";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each branch uses its operate key as the callback action id, so closedCallBack can route
        // the closed form back to the right handler; settlement and unsettlement open the same
        // form and differ only in the "type" custom parameter.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("settlement", operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yrpg_monthlysettle");
            formShowParameter.setCustomParam("type", "settlement");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "settlement");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        } else if (StringUtils.equals("unsettlement", operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yrpg_monthlysettle");
            formShowParameter.setCustomParam("type", "unsettlement");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "unsettlement");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        } else if (StringUtils.equals("rerun", operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yrpg_rerunselect");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rerun");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("settlement", actionId)) {
            // A null company or bank in the returned map means no restriction on that dimension;
            // monthlySettlement then settles every matching pair.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            //弹窗取消时没有返回数据
            Object date = null == map ? null : map.get("date");
            if (null != date) {
                monthlySettlement((Date) date, map.get("company"), map.get("bank"));
            }
        } else if (StringUtils.equals("unsettlement", actionId)) {
            // unsettlement checks the map for null itself, because a cancelled dialog returns no
            // data.
            unsettlement((Map<String, Object>) closedCallBackEvent.getReturnData());
        } else if (StringUtils.equals("rerun", actionId)) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            Object returnDate = null == map ? null : map.get("date");
            if (null != returnDate) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) returnDate);
                //月份
                int month = calendar.get(Calendar.MONTH) + 1;
                // Calendar.MONTH is zero-based, so a date in March yields 2 and is stored as 3.
                // Settled months are found by the year and month fields, not by deposit date.
                QFilter dateFilter = new QFilter("yrpg_month", "=", month).and("yrpg_year", "=", calendar.get(Calendar.YEAR));
                if (null != map.get("company")) {
                    dateFilter.and("yrpg_company.id", "=", ((DynamicObject) map.get("company")).getPkValue());
                }
                if (null != map.get("bank")) {
                    dateFilter.and("yrpg_open_bank.id", "=", ((DynamicObject) map.get("bank")).getPkValue());
                }
                QFilter statusFilter = new QFilter("yrpg_status", "=", "QA");
                // Any QA record for the month blocks the rerun. When no company or bank was
                // chosen, a QA for any pair in that month is enough to block it.
                DynamicObject[] load = BusinessDataServiceHelper.load(CURRENT_INTEREST, "id", new QFilter[]{dateFilter, statusFilter});
                if (load.length > 0) {
                    //说明已有月结计提数据
                    getView().showErrorNotification("已月结的月份不允许进行补跑！");
                    return;
                }
                //进行补跑操作
                rerun(map);
            }
        }
    }

    private DynamicObjectCollection sortListData(DynamicObjectCollection listData) {
        Object parent = listData.getParent();
        DynamicObjectType type = listData.getDynamicObjectType();
        //将已审核的数据放前面，未审核的数据放后面
        List<DynamicObject> notAuditList = listData.stream().filter(bill -> !StringUtils.equals("C", bill.getString("billstatus"))).collect(Collectors.toList());
        // Records whose billstatus is "C" form the audited group and are sorted; every other
        // record keeps its incoming order and is appended after them.
        List<DynamicObject> auditList = listData.stream().filter(bill -> StringUtils.equals("C", bill.getString("billstatus"))).collect(Collectors.toList());
        //对已审核数据进行进一步排序 首先按照银行排序，然后按照公司排序，然后按照起息日期排序，然后根据类型排序
        List<DynamicObject> sortList =
                auditList.stream().sorted(Comparator.comparingInt(bill -> bill.getInt("yrpg_sort")))
                        .sorted(Comparator.comparing(bill -> bill.getDate("yrpg_deposit_date"), Date::compareTo))
                        .sorted(Comparator.comparingLong(bill -> (Long) bill.getDynamicObject("yrpg_company").getPkValue()))
                        .sorted(Comparator.comparingLong(bill -> (Long) bill.getDynamicObject("yrpg_open_bank").getPkValue())).collect(Collectors.toList());
        // Each sorted call is stable, so the last comparator becomes the primary key: bank id,
        // then company id, then deposit date, then yrpg_sort. This is the same key order that
        // setFilter gives the list query.
        sortList.addAll(notAuditList);
        // The rebuilt collection reuses the type and parent of the input so it can stand in for
        // the original list data.
        return new DynamicObjectCollection(type, parent, sortList);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts the list by bank, company and deposit date, then by yrpg_sort. yrpg_sort only
        // separates records that share a date, such as the QA record (8) and the QB record (2)
        // written by settlement.
        e.setOrderBy("yrpg_open_bank,yrpg_company,yrpg_deposit_date,yrpg_sort");
    }

    /**
     * 月结操作
     */
    private void monthlySettlement(Date date, Object returnCompany, Object returnBank) {
        // A single timestamp becomes the createtime of every record saved in this run.
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first 8 characters of the formatted date keep "yyyy-" plus the month and the dash.
        // For a chosen day 15 in a 30-day month, the bounds become day 01 at 00:00:00 and day 30
        // at 23:59:59.
        String firstDateStr = sdf.format(date).substring(0, 8) + "01 00:00:00";
        Date firstDate = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", firstDateStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // getActualMaximum is always 28 to 31, so the day needs no zero padding.
        String lastDateStr = sdf.format(date).substring(0, 8) + actualMaximum + " 23:59:59";
        Date lastDate = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", lastDateStr);
        //查询日期范围内的数据
        QFilter dateFilter = new QFilter("yrpg_deposit_date", ">=", firstDate).and("yrpg_deposit_date", "<=", lastDate);
        QFilter deleteFilter = new QFilter("yrpg_delete_status", "!=", "D");
        // An always-true base filter, so the optional company and bank conditions can be and-ed on
        // without a null check on the filter itself.
        QFilter companyAndBankFilter = new QFilter("1", "=", 1);
        if (null != returnCompany) {
            companyAndBankFilter.and("yrpg_company.id", "=", ((DynamicObject) returnCompany).getPkValue());
        }
        if (null != returnBank) {
            companyAndBankFilter.and("yrpg_open_bank.id", "=", ((DynamicObject) returnBank).getPkValue());
        }
        // Reads every record in the month that is not marked "D", whatever its yrpg_status.
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), CURRENT_INTEREST, "yrpg_company.id, yrpg_open_bank.id, yrpg_status, yrpg_expect_interest, yrpg_unreceiveinterest, yrpg_actual_interest", new QFilter[]{dateFilter, deleteFilter, companyAndBankFilter}, null);
        //按照银行、公司分类汇总数据
        DataSet groupByRows = rows.groupBy(new String[]{"yrpg_company.id", "yrpg_open_bank.id"}).sum("yrpg_expect_interest").sum("yrpg_unreceiveinterest").sum("yrpg_actual_interest").finish();
        //对清单数据进行遍历
        Iterator<Row> iterator = groupByRows.iterator();
        List<DynamicObject> saveList = new ArrayList<>();
        while (iterator.hasNext()) {
            Row interest = iterator.next();
            BigDecimal amount = BigDecimal.ZERO;
            //查询该公司、银行当月已月结的数据
            QFilter settlementFilter = new QFilter("yrpg_status", "=", "QA");
            QFilter companyFilter = new QFilter("yrpg_company.id", "=", interest.get("yrpg_company.id"));
            QFilter openBankFilter = new QFilter("yrpg_open_bank.id", "=", interest.get("yrpg_open_bank.id"));
            // A pair that already has a QA record in this month is skipped. Settling again only
            // fills in pairs that were not yet settled; try-with-resources closes the check query.
            try (DataSet settledRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), CURRENT_INTEREST, "yrpg_company.id, yrpg_open_bank.id, yrpg_status, yrpg_expect_interest, yrpg_unreceiveinterest, yrpg_actual_interest", new QFilter[]{dateFilter, deleteFilter, settlementFilter, companyFilter, openBankFilter}, null)) {
                //如果已月结的数据中查询的到，则跳过
                if (null != settledRows && !settledRows.isEmpty()) {
                    continue;
                }
            }
            // Reset on every pass because the calendar is moved forward one month further down;
            // without this, the second pair would be dated a month later.
            calendar.setTime(date);
            // The difference is expected minus actual interest: expected 120.50 and actual 100.00
            // gives 20.50. The summed unreceived interest is read but not used here.
            amount = amount.add(interest.getBigDecimal("yrpg_expect_interest"));
            amount = amount.subtract(interest.getBigDecimal("yrpg_actual_interest"));
            //加载基础数据
            DynamicObject openBank = BusinessDataServiceHelper.loadSingle(interest.get("yrpg_open_bank.id"), BANK_ADDR);
            DynamicObject company = BusinessDataServiceHelper.loadSingle(interest.get("yrpg_company.id"), COMPANY);
            //创建QA的dy
            DynamicObject newInterestQa = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
            newInterestQa.set("yrpg_status", "QA");
            newInterestQa.set("yrpg_open_bank", openBank);
            newInterestQa.set("yrpg_company", company);
            //设置年月
            newInterestQa.set("yrpg_year", calendar.get(Calendar.YEAR));
            newInterestQa.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
            newInterestQa.set("yrpg_deposit_date", lastDate);
            //差额应计提等于当月应计提减去实际收息
            newInterestQa.set("yrpg_unreceiveinterest", amount);
            newInterestQa.set("yrpg_expect_interest", interest.getBigDecimal("yrpg_expect_interest"));
            newInterestQa.set("yrpg_actual_interest", interest.getBigDecimal("yrpg_actual_interest"));
            newInterestQa.set("yrpg_sort", 8);
            //自动生成一个编码
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQa, null);
            String interestBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, newInterestQa);
            newInterestQa.set("billno", interestBillno);
            //状态通过
            newInterestQa.set("billstatus", "C");
            newInterestQa.set("createtime", now);
            saveList.add(newInterestQa);
            //下个月初
            calendar.add(Calendar.MONTH, 1);
            Date time = calendar.getTime();
            String openingStr = sdf.format(time).substring(0, 8) + "01 00:00:00";
            Date opening = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", openingStr);
            //创建QB的dy
            DynamicObject newInterestQb = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
            newInterestQb.set("yrpg_status", "QB");
            newInterestQb.set("yrpg_open_bank", openBank);
            newInterestQb.set("yrpg_company", company);
            //年月为下个月
            newInterestQb.set("yrpg_year", calendar.get(Calendar.YEAR));
            newInterestQb.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
            newInterestQb.set("yrpg_deposit_date", opening);
            // The QB record carries the same difference forward as the next month's opening
            // amount.
            newInterestQb.set("yrpg_unreceiveinterest", amount);
            newInterestQb.set("yrpg_expect_interest", interest.getBigDecimal("yrpg_expect_interest"));
            newInterestQb.set("yrpg_actual_interest", interest.getBigDecimal("yrpg_actual_interest"));
            newInterestQb.set("yrpg_sort", 2);
            //自动生成一个编码
            CodeRuleInfo codeRuleInfoQb = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQb, null);
            String interestQbBillno = CodeRuleServiceHelper.getNumber(codeRuleInfoQb, newInterestQb);
            newInterestQb.set("billno", interestQbBillno);
            //状态通过
            newInterestQb.set("billstatus", "C");
            newInterestQb.set("createtime", now);
            saveList.add(newInterestQb);
        }
        // Both datasets are closed once iteration ends. All new records are then saved in one
        // call, which gets an empty array when no pair needed settling.
        groupByRows.close();
        rows.close();
        //保存数据
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    private void rerun(Map<String, Object> map) {
        Date date = (Date) map.get("date");
        DynamicObject company = (DynamicObject) map.get("company");
        // The chosen date is passed as both start and end of the clearing step, and the clearing
        // runs before the recalculation for the same company and bank.
        DynamicObject bank = (DynamicObject) map.get("bank");
        //清理数据
        RateCalculateUtils.deleteData(date, date, company, bank);
        //重新计算
        RateCalculateUtils.rateCalculate(company, null, bank, "", date, this.getClass().getName(), null);
    }

    /**
     * 反月结操作
     */
    private void unsettlement(Map<String, Object> map) {
        //弹窗取消时没有返回数据
        if (null == map) {
            // A cancelled dialog returns null, and nothing is done.
            return;
        }
        //选择年月
        Date date = (Date) map.get("date");
        //公司
        DynamicObject company = (DynamicObject) map.get("company");
        if (null == date || null == company) {
            return;
        }
        //银行账户
        DynamicObject bank = (DynamicObject) map.get("bank");
        //限制银行账户必填
        if (null == bank) {
            // Unlike settlement, unsettlement needs date, company and bank all present, so it
            // always works on exactly one company and bank pair.
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //计算当前选择日期的月初
        String firstDateStr = sdf.format(date).substring(0, 8) + "01 00:00:00";
        Date firstDate = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", firstDateStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        //计算当前选择日期的所在月的最后一天
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String lastDateStr = sdf.format(date).substring(0, 8) + actualMaximum + " 23:59:59";
        Date lastDate = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", lastDateStr);
        //查询日期范围内已月结的数据
        QFilter dateFilter = new QFilter("yrpg_deposit_date", ">=", firstDate).and("yrpg_deposit_date", "<=", lastDate);
        QFilter deleteFilter = new QFilter("yrpg_delete_status", "!=", "D");
        //查询QA
        QFilter settlementFilter = new QFilter("yrpg_status", "=", "QA");
        QFilter companyFilter = new QFilter("yrpg_company.id", "=", company.getPkValue());
        QFilter openBankFilter = new QFilter("yrpg_open_bank.id", "=", bank.getPkValue());
        // At least one QA record must exist for the pair in the chosen month; otherwise an error
        // is shown and nothing is deleted.
        try (DataSet settledRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), CURRENT_INTEREST, "yrpg_company.id, yrpg_open_bank.id, yrpg_status, yrpg_expect_interest, yrpg_unreceiveinterest, yrpg_actual_interest", new QFilter[]{dateFilter, deleteFilter, settlementFilter, companyFilter, openBankFilter}, null)) {
            if (null == settledRows || settledRows.isEmpty()) {
                //说明当前月份没有月结数据，不允许反月结操作
                getView().showErrorNotification("当前选择范围内的数据未进行月结！");
                return;
            }
        }
        //查询日期范围内的数据，如果生成了QE类型数据，则不允许删除月结
        QFilter diffFilter = new QFilter("yrpg_status", "=", "QE");
        // Any QE record for the pair in the month blocks unsettlement, even though QA exists.
        try (DataSet diffRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), CURRENT_INTEREST, "yrpg_company.id, yrpg_open_bank.id, yrpg_status, yrpg_expect_interest, yrpg_unreceiveinterest, yrpg_actual_interest", new QFilter[]{dateFilter, deleteFilter, diffFilter, companyFilter, openBankFilter}, null)) {
            if (null != diffRows && !diffRows.isEmpty()) {
                //说明已产生月结差额
                getView().showErrorNotification("当前选择范围内的数据已产生月结后差额，不允许进行反月结操作！");
                return;
            }
        }
        //删除QA
        QFilter statusFilter = new QFilter("yrpg_status", "=", "QA");
        // The deposit date must equal lastDate exactly. This works because monthlySettlement
        // builds lastDate from the same string pattern and stores it on the QA record.
        QFilter depositDateFilter = new QFilter("yrpg_deposit_date", "=", lastDate);
        // The QA record is removed before the QB record; neither delete checks how many rows were
        // affected.
        DeleteServiceHelper.delete(CURRENT_INTEREST, new QFilter[]{statusFilter, depositDateFilter, companyFilter, openBankFilter, deleteFilter});
        //删除QB
        statusFilter = new QFilter("yrpg_status", "=", "QB");
        //进行月份加一的操作
        calendar.add(Calendar.MONTH, 1);
        //获取下个月的月初
        Date time = calendar.getTime();
        // Mirrors the QB date from settlement: the first day of the following month at 00:00:00,
        // rolling into the next year after December.
        String openingStr = sdf.format(time).substring(0, 8) + "01 00:00:00";
        Date opening = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", openingStr);
        depositDateFilter = new QFilter("yrpg_deposit_date", "=", opening);
        // The success message follows both deletes whatever they removed.
        DeleteServiceHelper.delete(CURRENT_INTEREST, new QFilter[]{statusFilter, depositDateFilter, companyFilter, openBankFilter, deleteFilter});
        //提示删除成功
        getView().showSuccessNotification("反月结操作成功！");
    }

}
