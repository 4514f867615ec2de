/*
 * Reruns interest figures after a fund rate bill is audited. For each audited bill it checks
 * whether the start month already has a QA current-interest record for the same company and open
 * bank. If so, rerunInMonthlySettle builds a rate-change bill with one entry per day up to month
 * end and sums a daily interest difference. It saves that sum on QE and QH current-interest
 * records and on the change bill, and daily recalculation through RateCalculateUtils then resumes
 * after that month. Otherwise every day from the bill's start up to now is recalculated directly.
 * The private helpers query rate bills, accounts, daily balances and change bills by company and
 * open bank.
 */
package yrpg.fi.fund.plugin.operate;

import com.kingdee.bos.qing.util.DateUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.RateCalculateUtils;

/**
 * Operation plugin whose work happens only in endOperationTransaction, and only for the audit
 * operation; the other methods are helpers for that path.
 */
public class FundRateRerunOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Entity of current-interest records; QA, QE and QH values of yrpg_status are read or written
     * on it.
     */
    private static final String CURRENT_INTEREST = "yrpg_current_interest";
    /**
     * Entity of fund rate bills; rate types A, B, C and D are all queried from it.
     */
    private static final String FUND_RATE = "yrpg_fund_rate";
    /**
     * Entity of daily balance rows; each row has an account, a balance date and a balance.
     */
    private static final String BALANCE_DAY = "yrpg_balance_day_item";
    /**
     * Entity of fund accounts, linked to a company and open bank through yrpg_companycode and
     * yrpg_openbankid.
     */
    private static final String KEY_FUND_ACCOUNT = "yrpg_fund_account_item";

    /**
     * Adds the rate bill fields read in endOperationTransaction, so they are loaded on the data
     * entities; a field left out here would not be available there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yrpg_starttime");
        fieldKeys.add("yrpg_endtime");
        fieldKeys.add("yrpg_ratetype");
        fieldKeys.add("yrpg_company");
        fieldKeys.add("yrpg_openbank");
        fieldKeys.add("yrpg_incrementlimit");
        fieldKeys.add("yrpg_rate");
        fieldKeys.add("yrpg_issuccess");
        fieldKeys.add("creator");
    }

    /**
     * After the transaction, for an audit only, reruns interest for each audited bill and then
     * saves all of them in one batch with yrpg_issuccess set to "1". Company, open bank and start
     * time are dereferenced without checks, so each must be filled on the bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("audit", operationKey)) {
            List<DynamicObject> saveList = new ArrayList<>();
            Date now = new Date();
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject company = dataEntity.getDynamicObject("yrpg_company");
                DynamicObject openBank = dataEntity.getDynamicObject("yrpg_openbank");
                BigDecimal newRate = dataEntity.getBigDecimal("yrpg_rate");
                Date startTime = dataEntity.getDate("yrpg_starttime");
                Date endTime = dataEntity.getDate("yrpg_endtime");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                // Calendar months are zero-based, so one is added to match yrpg_month; a start in
                // the first month of the year gives 1.
                int month = calendar.get(Calendar.MONTH) + 1;
                // 查询该公司、开户行起始年月状态为QA的活期利息记录
                QFilter dateFilter = new QFilter("yrpg_month", "=", month).and("yrpg_year", "=", calendar.get(Calendar.YEAR))
                        .and("yrpg_company.id", "=", company.getPkValue()).and("yrpg_open_bank.id", "=", openBank.getPkValue());
                QFilter statusFilter = new QFilter("yrpg_status", "=", "QA");
                // Only ids are loaded, because the result is used just to test whether any QA
                // record exists for the start month.
                DynamicObject[] load = BusinessDataServiceHelper.load(CURRENT_INTEREST, "id", new QFilter[]{dateFilter, statusFilter});
                // A QA record in the start month sends the bill through the month-settle rerun;
                // without one, only daily recalculation from the start time runs.
                if (load.length > 0) {
                    String rateType = dataEntity.getString("yrpg_ratetype");
                    String billNo = dataEntity.getString("billno");
                    DynamicObject creator = dataEntity.getDynamicObject("creator");
                    BigDecimal incrementLimit = dataEntity.getBigDecimal("yrpg_incrementlimit");
                    // rerunInMonthlySettle returns its loop date after stepping past month end,
                    // which is the first day of the next month at the start time's time of day.
                    // Daily recalculation starts there.
                    Date firstDayInMonth = rerunInMonthlySettle(startTime, company, openBank, rateType, newRate, endTime, incrementLimit, billNo, creator);// 月结
                    // deleteData gets the same range that the loop below then recomputes one day
                    // at a time.
                    RateCalculateUtils.deleteData(firstDayInMonth, now, company, openBank);
                    // Steps one day at a time while the date is before now. The current day is
                    // reached only if its time of day is earlier than the current time.
                    while (firstDayInMonth.before(now)) {
                        RateCalculateUtils.rateCalculate(company, null, openBank, "", firstDayInMonth, this.getClass().getName(), null);
                        calendar.setTime(firstDayInMonth);
                        calendar.add(Calendar.DATE, 1);
                        firstDayInMonth = calendar.getTime();
                    }
                } else {
                    // Same delete-then-recompute pattern as above, but starting at the bill's own
                    // start time, because no month-settle rerun took place.
                    RateCalculateUtils.deleteData(startTime, now, company, openBank);
                    while (startTime.before(now)) {
                        RateCalculateUtils.rateCalculate(company, null, openBank, "", startTime, this.getClass().getName(), null);
                        calendar.setTime(startTime);
                        calendar.add(Calendar.DATE, 1);
                        startTime = calendar.getTime();
                    }
                }
                // The flag is set only on the in-memory entity; it is written by the single save
                // after the loop, so an exception on any bill leaves every flag unsaved.
                dataEntity.set("yrpg_issuccess", "1");
                saveList.add(dataEntity);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds the change bill for the start month and adds one entry per day from startTime until
     * the month's last day. It sums each day's interest difference into diff, then saves QE and QH
     * records and the change bill carrying diff. The returned date is the loop date after it
     * passes 23:59:59 of the last day, the first day of the next month.
     */
    private Date rerunInMonthlySettle(Date startTime, DynamicObject company, DynamicObject openBank, String rateType, BigDecimal newRate, Date endTime, BigDecimal increment, String billNo, DynamicObject creator) {
        List<DynamicObject> saveList = new ArrayList<>();
        Date now = new Date();
        // 公式参数定义
        BigDecimal incrementLimit = BigDecimal.ZERO;
        // Keeps the original start, because startTime itself advances in the loop and the history
        // query below needs the first day.
        Date rateStartTime = startTime;
        Date lastDayInMonth = getLastDayInMonth(startTime);
        BigDecimal diff = BigDecimal.ZERO;
        // 构造月结实体：月结按月存储数据
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        // The change bill is built but not saved until the end of this method, after its totals
        // are known.
        DynamicObject interestRate = newInterestRate(company, openBank, calendar, rateType, newRate, startTime, endTime, increment, now, billNo, creator);
        DynamicObjectCollection interestEntities = interestRate.getDynamicObjectCollection("entryentity");
        // 循环获取每天的日结
        while (startTime.before(lastDayInMonth)) {
            // The entry is added before the B-type skip below, so a skipped day still keeps a row
            // holding only its date and balance.
            DynamicObject interestEntity = interestEntities.addNew();
            interestEntity.set("yrpg_deposit_date", startTime);
            // 获取日余额//设置当日余额
            BigDecimal dailyBalance = queryBalance(company, openBank, startTime);
            interestEntity.set("yrpg_day_balance", dailyBalance);
            // 判断C类的起始 - 结束时间之内有数据的时候跳过
            if (StringUtils.equals("B", rateType)) {
                DynamicObject[] fundRateC = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "C");
                if (fundRateC.length > 0) {
                    calendar.setTime(startTime);
                    calendar.add(Calendar.DATE, 1);
                    startTime = calendar.getTime();
                    continue;
                }
            }
            DynamicObject[] fundRateD = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "D");
            if (fundRateD.length > 0) {
                incrementLimit = fundRateD[0].getBigDecimal("yrpg_incrementlimit");
            } else {
                incrementLimit = BigDecimal.ZERO;
            }
            QFilter companyFilter = new QFilter("yrpg_company.id", "=", company.getPkValue());
            QFilter openBankFilter = new QFilter("yrpg_openbank.id", "=", openBank.getPkValue());
            QFilter timeFilter = new QFilter("yrpg_starttime", "<=", startTime);
            QFilter typeFilter = new QFilter("yrpg_ratetype", "=", rateType);
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            // 上一笔利率（期初）
            BigDecimal lastRate = BigDecimal.ZERO;
            // 查询已生效的利率
            DynamicObject[] fundRates = BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_starttime, yrpg_rate", new QFilter[]{companyFilter, openBankFilter, timeFilter, typeFilter, statusFilter}, "yrpg_starttime desc");
            if (fundRates.length > 1) {
                DynamicObject lastFundRate = fundRates[1];
                lastRate = lastFundRate.getBigDecimal("yrpg_rate");
            }
            // 如果是C类，查询不到上笔C类利率时，获取上笔B类利率
            if (StringUtils.equals("C", rateType) && fundRates.length < 2) {
                typeFilter = new QFilter("yrpg_ratetype", "=", "B");
                fundRates = BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_starttime, yrpg_rate", new QFilter[]{companyFilter, openBankFilter, timeFilter, typeFilter, statusFilter}, "yrpg_starttime desc");
                if (fundRates.length > 0) {
                    DynamicObject lastFundRate = fundRates[0];
                    lastRate = lastFundRate.getBigDecimal("yrpg_rate");
                }
            }
            // 账面利率
            BigDecimal bookRate = getBookRate(company, openBank, startTime);
            BigDecimal rateDiff;
            // 是A类，取差值=A类账面利率-当期利率
            if (!StringUtils.equals("A", rateType)) {
                rateDiff = newRate.subtract(lastRate);
            } else {
                rateDiff = bookRate.subtract(newRate);
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter companyAccountFilter = new QFilter("yrpg_companycode.id", "=", company.getPkValue());
            QFilter openBankAccountFilter = new QFilter("yrpg_openbankid.id", "=", openBank.getPkValue());
            // 查询当前账户
            DynamicObject[] fundAccounts = BusinessDataServiceHelper.load(KEY_FUND_ACCOUNT, "id", new QFilter[]{enableFilter, companyAccountFilter, openBankAccountFilter});
            List<Object> fundAccountIds = Arrays.stream(fundAccounts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // getDayTimeLimit bounds the day, and the balances of enabled accounts within those
            // bounds are summed into amountAtomic.
            Map<String, Date> dayTimeLimit = RateCalculateUtils.getDayTimeLimit(startTime);
            QFilter dateFilter = new QFilter("yrpg_balancedate", ">=", dayTimeLimit.get("start")).and("yrpg_balancedate", "<=", dayTimeLimit.get("end"));
            QFilter accountFilter = new QFilter("yrpg_bankaccountid", "in", fundAccountIds);
            // 查询每日余额明细表
            DynamicObject[] balanceBills = BusinessDataServiceHelper.load(BALANCE_DAY, "yrpg_balance, yrpg_bankaccountid.yrpg_companycode.id, yrpg_bankaccountid.yrpg_openbankid.id", new QFilter[]{dateFilter, accountFilter});
            AtomicReference<BigDecimal> amountAtomic = new AtomicReference<>(BigDecimal.ZERO);
            Arrays.stream(balanceBills).forEach(balanceBill -> amountAtomic.set(amountAtomic.get().add(balanceBill.getBigDecimal("yrpg_balance"))));
            // 本月累计利息差
            BigDecimal dayDiff;
            // D类
            if (StringUtils.equals("D", rateType)) {
                dayDiff = rateDiff.multiply(incrementLimit);
            } // A类
            else if (StringUtils.equals("A", rateType)) {
                // 存在C类或者B类的时候获取日余额
                DynamicObject[] fundRateC = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "C");
                DynamicObject[] fundRateB = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "B");
                if (fundRateC.length > 0 || fundRateB.length > 0) {
                    dayDiff = rateDiff.multiply(amountAtomic.get());
                } else {
                    dayDiff = rateDiff.multiply(incrementLimit);
                }
            } // 其他
            else {
                // The result turns negative when the increment limit exceeds the summed balance,
                // and the day's difference then reduces diff.
                BigDecimal amountWithOutIncrement = amountAtomic.get().subtract(incrementLimit);
                dayDiff = rateDiff.multiply(amountWithOutIncrement);
            }
            // 累加当日利息差
            diff = diff.add(dayDiff);
            // 各类利息默认为零
            BigDecimal endInterest = BigDecimal.ZERO;
            BigDecimal monthInterest = BigDecimal.ZERO;
            BigDecimal otherInterest = BigDecimal.ZERO;
            // rateType must not be null here, since a switch on a null String throws
            // NullPointerException. An A-type bill matches no case, so its three interest parts
            // stay zero.
            switch (rateType) {
                case "D":
                    interestEntity.set("yrpg_day_balance_split", incrementLimit);
                    interestEntity.set("yrpg_special_rate", newRate);
                    // 期末利息差=增量限额 * 利率差
                    endInterest = incrementLimit.multiply(rateDiff);
                    interestEntity.set("yrpg_month_end_interest", endInterest);
                    interestEntity.set("yrpg_expect_interestfl", endInterest);
                    break;
                case "C":
                    // C and B split the entry's daily balance the same way; C writes a special
                    // rate and a month-end interest, while B writes a strike rate and a month
                    // interest.
                    interestEntity.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                    interestEntity.set("yrpg_special_rate", newRate);
                    BigDecimal specialSplit = dailyBalance.subtract(incrementLimit);
                    endInterest = specialSplit.multiply(rateDiff);
                    interestEntity.set("yrpg_month_end_interest", endInterest);
                    break;
                case "B":
                    interestEntity.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                    interestEntity.set("yrpg_strike_rate", newRate);
                    BigDecimal split = dailyBalance.subtract(incrementLimit);
                    monthInterest = split.multiply(rateDiff);
                    interestEntity.set("yrpg_month_interest", monthInterest);
                    break;
            }
            // Overwrites the value set in the D case with the sum of the three parts; for D it is
            // the same number, and for A it is zero.
            interestEntity.set("yrpg_expect_interestfl", monthInterest.add(endInterest).add(otherInterest));
            // 规定利率（期初）
            DynamicObject[] normalRates = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "A");
            BigDecimal normalRate = BigDecimal.ZERO;
            if (normalRates.length > 0) {
                normalRate = normalRates[0].getBigDecimal("yrpg_rate");
            }
            BigDecimal normalRateDiff = newRate.subtract(normalRate);
            interestEntity.set("yrpg_rate_diff", normalRateDiff);
            // 日期+1
            calendar.setTime(startTime);
            calendar.add(Calendar.DATE, 1);
            startTime = calendar.getTime();
        }
        // 保存月结数据
        // 查询组织
        QFilter orgFilter = new QFilter("number", "=", "YRPG");
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id", orgFilter.toArray());
        DynamicObject newInterestQe = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
        if (null != org) {
            newInterestQe.set("org", org);
        }
        // QE takes its year and month from the month's last day, and its deposit date is that same
        // last day at 23:59:59.
        calendar.setTime(lastDayInMonth);
        newInterestQe.set("yrpg_status", "QE");
        newInterestQe.set("yrpg_open_bank", openBank);
        newInterestQe.set("yrpg_company", company);
        // 交易年
        newInterestQe.set("yrpg_year", calendar.get(Calendar.YEAR));
        // 交易月
        newInterestQe.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        // 存款日期
        newInterestQe.set("yrpg_deposit_date", lastDayInMonth);
        // Both the expected and unreceived interest on QE and QH carry diff, the total over all
        // days of the month.
        newInterestQe.set("yrpg_expect_interest", diff);
        newInterestQe.set("yrpg_unreceiveinterest", diff);//月结后未收利息
        newInterestQe.set("yrpg_reference_number", billNo);
        newInterestQe.set("yrpg_sort",9);
        // 编号生成
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQe, null);
        String interestBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, newInterestQe);
        newInterestQe.set("billno", interestBillno);
        newInterestQe.set("billstatus", "C");
        newInterestQe.set("createtime", now);
        saveList.add(newInterestQe);
        // 月初数据
        calendar.add(Calendar.MONTH, 1);
        Date time = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first eight characters of the formatted date are the year, month and trailing dash,
        // so the QH deposit date becomes day 01 of the next month at midnight.
        String openingStr = sdf.format(time).substring(0, 8) + "01 00:00:00";
        Date opening = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", openingStr);
        DynamicObject newInterestQh = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
        if (null != org) {
            newInterestQh.set("org", org);
        }
        newInterestQh.set("yrpg_status", "QH");
        newInterestQh.set("yrpg_open_bank", openBank);
        newInterestQh.set("yrpg_company", company);
        // 交易年
        newInterestQh.set("yrpg_year", calendar.get(Calendar.YEAR));
        // 交易月
        newInterestQh.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        // 存款日期
        newInterestQh.set("yrpg_deposit_date", opening);
        newInterestQh.set("yrpg_expect_interest", diff);
        newInterestQh.set("yrpg_unreceiveinterest", diff);//月结后未收利息
        newInterestQh.set("yrpg_reference_number", billNo);
        newInterestQh.set("yrpg_sort",1);
        // 编号生成
        CodeRuleInfo codeRuleInfoQh = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQh, null);
        String interestQhBillno = CodeRuleServiceHelper.getNumber(codeRuleInfoQh, newInterestQh);
        newInterestQh.set("billno", interestQhBillno);
        newInterestQh.set("billstatus", "C");
        newInterestQh.set("createtime", now);
        saveList.add(newInterestQh);
        // QE and QH are saved together in one call, before the change bill.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // 设置利率变更单的组织
        if (null != org) {
            interestRate.set("org", org);
        }
        // Runs before the change bill is saved below, so the bill being built is not yet among its
        // results. The QE record saved above has its deposit date on the month's last day, which
        // falls inside this range.
        BigDecimal historyInterest = queryExpectInterest(company, openBank, rateStartTime, lastDayInMonth);
        interestRate.set("yrpg_expect_interest", diff);
        interestRate.set("yrpg_history_interest", historyInterest);
        // The difference interest is the new total minus the history figure; a history of 1,500
        // against a diff of 4,000 gives 2,500.
        interestRate.set("yrpg_diff_interest", diff.subtract(historyInterest));
        interestRate.set("entryentity", interestEntities);
        interestRate.set("yrpg_update_status", "S");
        SaveServiceHelper.save(new DynamicObject[]{interestRate});
        // startTime has passed the month's last day here, so the caller's daily recalculation
        // begins on the next month's first day.
        return startTime;
    }

    /**
     * Book rate for a day: the rate of the audited A-type bill whose start and end cover the date,
     * taking the latest start when several overlap, or zero when none covers it.
     */
    private BigDecimal getBookRate(DynamicObject company, DynamicObject openBank, Date date) {
        QFilter companyFilter = new QFilter("yrpg_company", "=", company.getPkValue());
        QFilter openBankFilter = new QFilter("yrpg_openbank", "=", openBank.getPkValue());
        QFilter timeFilter = new QFilter("yrpg_starttime", "<=", date).and("yrpg_endtime", ">=", date);
        QFilter typeFilter = new QFilter("yrpg_ratetype", "=", "A");
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] fundRates = BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_starttime, yrpg_rate", new QFilter[]{companyFilter, openBankFilter, timeFilter, typeFilter, statusFilter}, "yrpg_starttime desc");
        if (fundRates.length > 0) {
            return fundRates[0].getBigDecimal("yrpg_rate");
        }
        return BigDecimal.ZERO;
    }

    // 获取当月最后一天
    private Date getLastDayInMonth(Date date) {
        // The first eight characters of the formatted date keep the year and month; the day
        // becomes the month's actual maximum at 23:59:59, so a 30-day month yields day 30.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String lastDateStr = sdf.format(date).substring(0, 8) + actualMaximum + " 23:59:59";
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", lastDateStr);
    }

    // 查询规定利率、公司、银行、类型、时间
    private static DynamicObject[] queryFundRate(Object companyId, Object openId, Date now, String rateType) {
        // Audited rate bills of the given type whose start-to-end period covers the date, newest
        // created first; callers use only index zero or test for an empty result.
        QFilter companyFilter = new QFilter("yrpg_company", "=", companyId);
        QFilter openIdFilter = new QFilter("yrpg_openbank", "=", openId);
        QFilter startTimeFilter = new QFilter("yrpg_starttime", "<=", now).and("yrpg_endtime", ">=", now);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("yrpg_ratetype", "=", rateType);
        return BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_rate, yrpg_incrementlimit", new QFilter[]{companyFilter, openIdFilter, startTimeFilter, statusFilter, typeFilter}, "createtime desc");
    }

    /**
     * Creates the change bill in memory, numbered through the code rule and already at billstatus
     * C. Year and month come from the calendar, which the caller set to the start time.
     */
    private DynamicObject newInterestRate(DynamicObject company, DynamicObject openBank, Calendar calendar, String rateType, BigDecimal newRate, Date startTime, Date endTime, BigDecimal increment, Date now, String billNo, DynamicObject creator) {
        // 构造利率变更单
        DynamicObject interestRate = BusinessDataServiceHelper.newDynamicObject("yrpg_changes_interestrate");
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("yrpg_changes_interestrate", interestRate, null);
        String interestRateBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, interestRate);
        interestRate.set("billno", interestRateBillno);
        interestRate.set("billstatus", "C");
        interestRate.set("yrpg_company", company);
        interestRate.set("yrpg_open_bank", openBank);
        // 交易年
        interestRate.set("yrpg_year", calendar.get(Calendar.YEAR));
        // 交易月
        interestRate.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        interestRate.set("yrpg_ratetype", rateType);
        interestRate.set("yrpg_rate", newRate);
        interestRate.set("yrpg_start_time", startTime);
        interestRate.set("yrpg_end_time", endTime);
        interestRate.set("yrpg_add_limit", increment);
        interestRate.set("createtime", now);
        interestRate.set("creator", creator);
        interestRate.set("yrpg_approval_number", billNo);
        return interestRate;
    }

    // 查询公司、银行下账户在指定日期的日余额合计
    private BigDecimal queryBalance(DynamicObject company, DynamicObject bank, Date date) {
        // Accounts are matched by company and bank alone, with no enable filter, unlike the
        // per-day account query in rerunInMonthlySettle.
        QFilter companyFilter = new QFilter("yrpg_companycode.id", "=", company.getPkValue());
        QFilter bankFilter = new QFilter("yrpg_openbankid.id", "=", bank.getPkValue());
        DynamicObject[] accounts = BusinessDataServiceHelper.load(KEY_FUND_ACCOUNT, "id", new QFilter[]{companyFilter, bankFilter});
        List<Object> accountIds = Arrays.stream(accounts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter accountFilter = new QFilter("yrpg_bankaccountid.id", "in", accountIds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Eleven characters keep the date and the following space, so the filter spans the whole
        // calendar day from 00:00:00 to 23:59:59.
        String starting = sdf.format(date).substring(0, 11) + "00:00:00";
        String ending = sdf.format(date).substring(0, 11) + "23:59:59";
        Date startTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting);
        Date endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
        QFilter dateFilter = new QFilter("yrpg_balancedate", ">=", startTime).and("yrpg_balancedate", "<=", endTime);
        DynamicObject[] balanceBills = BusinessDataServiceHelper.load(BALANCE_DAY, "yrpg_balance", new QFilter[]{accountFilter, dateFilter});
        AtomicReference<BigDecimal> balance = new AtomicReference<>(BigDecimal.ZERO);
        // A day with no balance rows sums to zero.
        Arrays.stream(balanceBills).forEach(balanceBill -> balance.set(balance.get().add(balanceBill.getBigDecimal("yrpg_balance"))));
        return balance.get();
    }

    // 获取最近一张利率变更单的预计利息，没有时汇总区间内的活期利息
    private BigDecimal queryExpectInterest(DynamicObject company, DynamicObject bank, Date startDate, Date endDate) {
        // Both bounds are widened to whole days: the start date from 00:00:00 and the end date up
        // to 23:59:59.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starting = sdf.format(startDate).substring(0, 11) + "00:00:00";
        String ending = sdf.format(endDate).substring(0, 11) + "23:59:59";
        Date startTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting);
        Date endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
        QFilter companyFilter = new QFilter("yrpg_company.id", "=", company.getPkValue());
        QFilter bankFilter = new QFilter("yrpg_open_bank.id", "=", bank.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // When any audited change bill exists for the company and bank, the newest one's expected
        // interest is returned, whatever its month; the date range is used only when none exists.
        DynamicObject[] details = BusinessDataServiceHelper.load("yrpg_changes_interestrate", "yrpg_expect_interest", new QFilter[]{companyFilter, bankFilter, statusFilter}, "createtime desc");
        if (details.length > 0) {
            return details[0].getBigDecimal("yrpg_expect_interest");
        }
        QFilter startFilter = new QFilter("yrpg_deposit_date", ">=", startTime);
        QFilter endFilter = new QFilter("yrpg_deposit_date", "<=", endTime);
        // Fallback: sums expected interest over current-interest records of any status whose
        // deposit date lies within the widened range, and returns zero when none match.
        DynamicObject[] interests = BusinessDataServiceHelper.load(CURRENT_INTEREST, "yrpg_expect_interest", new QFilter[]{companyFilter, bankFilter, startFilter, endFilter});
        AtomicReference<BigDecimal> interest = new AtomicReference<>(BigDecimal.ZERO);
        Arrays.stream(interests).forEach(interestBill -> interest.set(interest.get().add(interestBill.getBigDecimal("yrpg_expect_interest"))));
        return interest.get();
    }
}
