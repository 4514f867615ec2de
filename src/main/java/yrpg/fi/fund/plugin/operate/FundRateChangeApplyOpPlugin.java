/*
 * Turns an audited rate-change application into approved fund rate bills, then rebuilds the
 * interest data those rates affect. On audit, endOperationTransaction copies each entry row into a
 * new yrpg_fund_rate bill and saves the application and the new rates. It passes the saved rates
 * to rerun, which either rebuilds a settled month through rerunInMonthlySettle and then
 * RateCalculateUtils, or calls RateCalculateUtils day by day from the start date. Finally
 * changeEffectiveDate ends the earlier rate of the same kind. The helper queries read approved
 * rate bills and daily balance rows keyed by company and opening bank. The new rates must be saved
 * before rerun runs, because the recalculation reads them back through those queries.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.RateCalculateUtils;

/**
 * Operation service plugin whose writing happens only in endOperationTransaction, and only for the
 * audit operation key; every other operation passes through with just the prepared fields and the
 * added validator.
 */
public class FundRateChangeApplyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Entity keys for the monthly interest records, the rate bills created here, the daily balance
     * rows and the fund accounts; the last two are joined through yrpg_bankaccountid to turn a
     * company and opening bank into summed balances.
     */
    private final static String CURRENT_INTEREST = "yrpg_current_interest";
    private final static String FUND_RATE = "yrpg_fund_rate";
    private final static String BALANCE_DAY = "yrpg_balance_day_item";
    private final static String KEY_FUND_ACCOUNT = "yrpg_fund_account_item";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("creator");
        fieldKeys.add("yrpg_createorg");
        fieldKeys.add("yrpg_company");
        fieldKeys.add("yrpg_bankname");
        fieldKeys.add("yrpg_openbank");
        fieldKeys.add("yrpg_ratetype");
        fieldKeys.add("yrpg_rate");
        fieldKeys.add("yrpg_starttime");
        fieldKeys.add("yrpg_endtime");
        fieldKeys.add("yrpg_incrementlimit");
        fieldKeys.add("createtime");
        fieldKeys.add("billno");
        fieldKeys.add("yrpg_applyreason");
        fieldKeys.add("yrpg_issuccess");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FundRateChangeApplyValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("audit", operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> saveList = new ArrayList<>();
            List<DynamicObject> dataList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryEntity : entryEntities) {
                    DynamicObject fundRate =
                            BusinessDataServiceHelper.newDynamicObject(FUND_RATE);
                    // Status C is the value every rate query in this class filters on, so the new
                    // bill is found at once by queryFundRate, getBookRate and the previous-rate
                    // lookup in rerunInMonthlySettle.
                    fundRate.set("billstatus", "C");
                    fundRate.set("org", dataEntity.getDynamicObject("org"));
                    fundRate.set("creator", dataEntity.getDynamicObject("creator"));
                    fundRate.set("yrpg_createorg", dataEntity.getDynamicObject("yrpg_createorg"));
                    fundRate.set("yrpg_company", entryEntity.getDynamicObject("yrpg_company"));
                    fundRate.set("yrpg_bankname", entryEntity.getDynamicObject("yrpg_bankname"));
                    fundRate.set("yrpg_openbank", entryEntity.getDynamicObject("yrpg_openbank"));
                    fundRate.set("yrpg_ratetype", entryEntity.getString("yrpg_ratetype"));
                    fundRate.set("yrpg_rate", entryEntity.getBigDecimal("yrpg_rate"));
                    fundRate.set("yrpg_starttime", entryEntity.getDate("yrpg_starttime"));
                    fundRate.set("yrpg_endtime", entryEntity.getDate("yrpg_endtime"));
                    fundRate.set("yrpg_incrementlimit", entryEntity.getBigDecimal("yrpg_incrementlimit"));
                    // createtime is copied from the application rather than set to the current
                    // time; getLatestBill compares on it, so the earlier rates it finds are those
                    // created before the application.
                    fundRate.set("createtime", dataEntity.getDate("createtime"));
                    fundRate.set("yrpg_sourcenumber", dataEntity.getString("billno"));
                    fundRate.set("yrpg_applyreason", dataEntity.getString("yrpg_applyreason"));
                    fundRate.set("yrpg_issuccess", "1");
                    //生成编码
                    CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(FUND_RATE, fundRate, null);
                    String billno = CodeRuleServiceHelper.getNumber(codeRuleInfo, fundRate);
                    fundRate.set("billno", billno);
                    saveList.add(fundRate);
                    // The entry row on the application is flagged as well; this change reaches the
                    // database through the save of dataList below.
                    entryEntity.set("yrpg_issuccess", "1");
                }
                dataList.add(dataEntity);
            }
            // Saving the applications persists the entry flags set above; dataList holds every
            // application, including one with no entry rows.
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
            // 先保存新利率，重算时按新利率取数
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

            // 更新利息表
            DynamicObject[] rerun = rerun(saveList.toArray(new DynamicObject[0]));
            changeEffectiveDate(rerun);
        }
    }




    /**
     * 重算,如果有影响
     *
     * @param dataEntities 批量数据
     */
    private DynamicObject[] rerun(DynamicObject[] dataEntities) {
        // Processes each saved rate bill in turn and saves them all once at the end.
        List<DynamicObject> saveList = new ArrayList<>();
        // now is taken once, so every rate in the batch is recalculated up to the same instant.
        Date now = new Date();

        for (DynamicObject dataEntity : dataEntities
        ) {
            DynamicObject company = dataEntity.getDynamicObject("yrpg_company");
            DynamicObject openBank = dataEntity.getDynamicObject("yrpg_openbank");
            BigDecimal newRate = dataEntity.getBigDecimal("yrpg_rate");

            Date startTime = dataEntity.getDate("yrpg_starttime");
            Date endTime = dataEntity.getDate("yrpg_endtime");


            Calendar calendar = Calendar.getInstance();   //获取当前日期
            calendar.setTime(startTime);
            // Calendar months are zero-based, so one is added to match the one-based yrpg_month
            // stored on the interest records.
            int month = calendar.get(Calendar.MONTH) + 1;

            // Matches interest records of the start date's month and year for this company and
            // opening bank; when a QA record exists, the month counts as settled and takes the
            // monthly-settle path.
            QFilter dateFilter = new QFilter("yrpg_month", "=", month).and("yrpg_year", "=", calendar.get(Calendar.YEAR))
                    .and("yrpg_company.id", "=", company.getPkValue()).and("yrpg_open_bank.id", "=", openBank.getPkValue());
            QFilter statusFilter = new QFilter("yrpg_status", "=", "QA");

            // Only ids are loaded, because the only question is whether any matching record
            // exists.
            DynamicObject[] load = BusinessDataServiceHelper.load(CURRENT_INTEREST, "id", new QFilter[]{dateFilter, statusFilter});

            String rateType = dataEntity.getString("yrpg_ratetype");
            String billNo = dataEntity.getString("billno");
            DynamicObject creator = dataEntity.getDynamicObject("creator");

            BigDecimal incrementLimit = dataEntity.getBigDecimal("yrpg_incrementlimit");
            // Settled month: rerunInMonthlySettle rebuilds the start month itself and returns the
            // day after the last day it processed, which is the first day of the next month at the
            // start's time of day. From there, deleteData and rateCalculate are called for each
            // day up to now. Example: a start on the 20th of a 30-day month returns the 1st of the
            // next month.
            if (load.length > 0) {
                // 重新计算每日利息都存在已结息的情况下
                Date firstDayInMonth = rerunInMonthlySettle(startTime, company, openBank, rateType, newRate, endTime, incrementLimit, billNo, creator);
                RateCalculateUtils.deleteData(firstDayInMonth, now, company, openBank);

                // 重新计算到当前日期
                while (firstDayInMonth.before(now)) {
                    RateCalculateUtils.rateCalculate(company, null, openBank, rateType, firstDayInMonth, this.getClass().getName(), dataEntity);
                    calendar.setTime(firstDayInMonth);
                    calendar.add(Calendar.DATE, 1);
                    firstDayInMonth = calendar.getTime();// 获取时间
                }

            } else {
                // Unsettled month: the range from the start date to now goes to deleteData, then
                // rateCalculate is called once per calendar day; a start date later than now makes
                // the loop run zero times.
                RateCalculateUtils.deleteData(startTime, now, company, openBank);
                // 根据影响的每天的利息计算重新算利息
                while (startTime.before(now)) {
                    RateCalculateUtils.rateCalculate(company, null, openBank, rateType, startTime, this.getClass().getName(), dataEntity);
                    calendar.setTime(startTime);
                    calendar.add(Calendar.DATE, 1);
                    // 接近日期的以后日期计算
                    startTime = calendar.getTime();// 获取时间
                }
            }
            // Every processed rate is flagged and saved again, even when no day was recalculated.
            dataEntity.set("yrpg_issuccess", "1");
            saveList.add(dataEntity);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return saveList.toArray(new DynamicObject[0]);
    }

    /**
     * For each new rate, getLatestBill finds the newest earlier approved rate of the same company,
     * opening bank and type. If that rate's end time lies after the far-future date parsed below,
     * its end is moved to the day before the new rate's start. Rates with no earlier bill are
     * skipped, and an empty batch still reaches save with an empty array.
     */
    private void changeEffectiveDate(DynamicObject[] dataEntities) {
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities
        ) {
            DynamicObject latestBill = getLatestBill(dataEntity);
            if(null != latestBill){
                Date endTime = latestBill.getDate("yrpg_endtime");
                // Only end times strictly after this parsed value qualify; an end time equal to it
                // is left unchanged.
                Date defaultDate = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", "9999-12-31 00:00:00");
                if (endTime.after(defaultDate)) {
                    Date startTime = dataEntity.getDate("yrpg_starttime");
                    Date newEndTime = getLastDay(startTime);
                    latestBill.set("yrpg_endtime", newEndTime);
                    saveList.add(latestBill);
                }
            }
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the day before the given date at 23:59:59. The date is moved back one day and
     * formatted, then cut to its first 11 characters (the date plus the space) and given the
     * end-of-day time. Example: a start on the 10th at 08:30 gives the 9th at 23:59:59, and a
     * start on the 1st gives the last day of the previous month.
     */
    private Date getLastDay(Date now) {
        Calendar calendar = Calendar.getInstance();//获取当前日期
        calendar.setTime(now);
        calendar.add(Calendar.DATE, -1);
        Date newEndTime = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String format = sdf.format(newEndTime).substring(0,11) + "23:59:59";
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", format);
    }


    /**
     * 如果月底或当天之间存在结息，则重新生成利息表
     *
     * @param startTime 开始日期
     * @param company   单位
     * @param openBank  开户行
     * @param rateType  利率类型
     * @param newRate   利率百分比
     * @param endTime   失效日期
     * @param increment   增值限额
     */
    private Date rerunInMonthlySettle(Date startTime, DynamicObject company, DynamicObject openBank, String rateType, BigDecimal newRate, Date endTime, BigDecimal increment, String billNo, DynamicObject creator) {
        // Builds a yrpg_changes_interestrate bill with one entry per day from startTime through
        // the end of its month, each holding that day's interest effect of the new rate. It then
        // writes QE and QH records in CURRENT_INTEREST that carry the summed difference. diff
        // accumulates each day's dayDiff, while expectInterest and historyInterest accumulate the
        // new and old amounts from the switch.
        List<DynamicObject> saveList = new ArrayList<>();
        Date now = new Date();
        BigDecimal incrementLimit = BigDecimal.ZERO;
        // lastDayInMonth is 23:59:59 on the month's last day, so the loop below still covers that
        // day whatever time of day startTime carries.
        Date lastDayInMonth = getLastDayInMonth(startTime);
        BigDecimal diff= BigDecimal.ZERO;


        Calendar calendar = Calendar.getInstance();   //获取当前日期
        calendar.setTime(startTime);
        // The header is created here but saved only at the end, after the entries and monthly
        // records are built; calendar holds startTime at this point, so the header takes the
        // start's year and month.
        DynamicObject interestRate = newInterestRate(company, openBank, calendar, rateType, newRate, startTime, endTime, increment, now, billNo, creator);
        DynamicObjectCollection interestEntities = interestRate.getDynamicObjectCollection("entryentity");

        BigDecimal expectInterest = BigDecimal.ZERO;
        BigDecimal historyInterest = BigDecimal.ZERO;
        // Each pass adds one entry and then moves startTime forward one day; calendar is reused
        // for the step, so after the loop it no longer holds the start date.
        while (startTime.before(lastDayInMonth)){
            DynamicObject interestEntity = interestEntities.addNew();
            interestEntity.set("yrpg_deposit_date", startTime);
            BigDecimal dailyBalance = queryBalance(company, openBank, startTime);
            interestEntity.set("yrpg_day_balance", dailyBalance);

            // 执行利率变动时，当日已存在C类利率则不累加
            if (StringUtils.equals("B", rateType)) {
                DynamicObject[] fundRateC = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "C");
                if (fundRateC.length>0){
                    calendar.setTime(startTime);
                    calendar.add(Calendar.DATE, 1);
                    // 接近日期的以后日期计算
                    startTime = calendar.getTime();// 获取时间
                    continue;
                }
            }

            // incrementLimit comes from the most recently created active D rate on that day, or
            // zero, and it is looked up again every day instead of being taken from the
            // application's own limit.
            DynamicObject[] fundRateD = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "D");

            if (fundRateD.length > 0) {
                incrementLimit = fundRateD[0].getBigDecimal("yrpg_incrementlimit");
            } else {
                incrementLimit = BigDecimal.ZERO;
            }
            QFilter companyFilter = new QFilter("yrpg_company.id","=", company.getPkValue());
            QFilter openBankFilter = new QFilter("yrpg_openbank.id", "=", openBank.getPkValue());
            QFilter timeFilter = new QFilter("yrpg_starttime", "<=", startTime);
            QFilter typeFilter = new QFilter("yrpg_ratetype", "=", rateType);
            QFilter statusFilter = new QFilter("billstatus", "=", "C");

            BigDecimal lastRate = BigDecimal.ZERO;

            // Lists approved rates of the same type already started by this day, newest start
            // first. The rate saved in endOperationTransaction matches too, so the second row is
            // read as the previous rate; with a single row, lastRate stays zero.
            DynamicObject[] fundRates = BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_starttime, yrpg_rate", new QFilter[]{companyFilter, openBankFilter, timeFilter, typeFilter, statusFilter}, "yrpg_starttime desc");
            if (fundRates.length > 1) {
                DynamicObject lastFundRate = fundRates[1];
                lastRate = lastFundRate.getBigDecimal("yrpg_rate");
            }
            // For a C change with no earlier C rate, the previous rate falls back to the newest
            // started B rate. Example: C at 2.5 with a B at 2.0 gives lastRate 2.0 and rateDiff
            // 0.5.
            if (StringUtils.equals("C", rateType) && fundRates.length < 2) {
                typeFilter = new QFilter("yrpg_ratetype", "=", "B");
                fundRates = BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_starttime, yrpg_rate", new QFilter[]{companyFilter, openBankFilter, timeFilter, typeFilter, statusFilter}, "yrpg_starttime desc");
                if (fundRates.length > 0) {
                    DynamicObject lastFundRate = fundRates[0];
                    lastRate = lastFundRate.getBigDecimal("yrpg_rate");
                }
            }

            // bookRate is the active type-A rate for the day, taken from the row with the newest
            // start, or zero when none is active.
            BigDecimal bookRate = getBookRate(company, openBank, startTime);

            BigDecimal rateDiff;
            // For B, C and D the difference is the new rate minus the previous one; for an A
            // change it is the book rate minus the new rate.
            if (!StringUtils.equals("A", rateType)) {
                  rateDiff = newRate.subtract(lastRate);
            }else {
                  rateDiff = bookRate.subtract(newRate);

            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter companyAccountFilter = new QFilter("yrpg_companycode.id", "=", company.getPkValue());
            QFilter openBankAccountFilter = new QFilter("yrpg_openbankid.id", "=", openBank.getPkValue());

            // Unlike queryBalance, this balance sum counts only enabled fund accounts, and its day
            // window comes from RateCalculateUtils.getDayTimeLimit under the start and end keys.
            DynamicObject[] fundAccounts = BusinessDataServiceHelper.load(KEY_FUND_ACCOUNT, "id", new QFilter[]{enableFilter, companyAccountFilter, openBankAccountFilter});
            List<Object> fundAccountIds = Arrays.stream(fundAccounts).map(DataEntityBase::getPkValue).collect(Collectors.toList());

            Map<String, Date> dayTimeLimit = RateCalculateUtils.getDayTimeLimit(startTime);

            QFilter dateFilter = new QFilter("yrpg_balancedate", ">=", dayTimeLimit.get("start")).and("yrpg_balancedate", "<=", dayTimeLimit.get("end"));
            QFilter accountFilter = new QFilter("yrpg_bankaccountid", "in", fundAccountIds);

            DynamicObject[] balanceBills = BusinessDataServiceHelper.load(BALANCE_DAY, "yrpg_balance, yrpg_bankaccountid.yrpg_companycode.id, yrpg_bankaccountid.yrpg_openbankid.id", new QFilter[]{dateFilter, accountFilter});
            // An AtomicReference serves as the running total because a lambda may only capture
            // effectively final locals.
            AtomicReference<BigDecimal> amountAtomic = new AtomicReference<>(BigDecimal.ZERO);
            Arrays.stream(balanceBills).forEach((balanceBill) -> {
                amountAtomic.set(amountAtomic.get().add(balanceBill.getBigDecimal("yrpg_balance")));
            });




            BigDecimal dayDiff;
            // dayDiff is the day's change in interest. For D it is the rate difference times the
            // increment limit. For A it is the difference times the whole balance when a B or C
            // rate is active, and times the limit otherwise. Every other type, B and C included,
            // applies it to the balance above the limit. Example: a B change from 1.5 to 2.0 with
            // balance 1000 and limit 200 gives 0.5 × 800 = 400.
            if (StringUtils.equals("D", rateType)) {
                dayDiff = rateDiff.multiply(incrementLimit);
            }else if(StringUtils.equals("A", rateType)){
                DynamicObject[] fundRateC = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "C");
                DynamicObject[] fundRateB = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "B");
                if (fundRateC.length>0 || fundRateB.length>0){
                    dayDiff = rateDiff.multiply(amountAtomic.get());
                }else {
                    dayDiff = rateDiff.multiply(incrementLimit);
                }
            } else {
                BigDecimal amountWithOutIncrement = amountAtomic.get().subtract(incrementLimit);
                dayDiff = rateDiff.multiply(amountWithOutIncrement);
            }

             // diff sums dayDiff over the processed days and becomes the expected and unreceived
             // interest of both monthly records below.
             diff = diff.add(dayDiff);

            // 设置值
            BigDecimal endInterest = BigDecimal.ZERO;
            BigDecimal monthInterest = BigDecimal.ZERO;
            BigDecimal otherInterest = BigDecimal.ZERO;
            // Each type sets just one of the three amounts: endInterest for D and C, monthInterest
            // for B, otherInterest for A. Their sum on the entry therefore equals that type's
            // new-minus-old amount, and an unknown type leaves all three at zero.
            switch (rateType) {
                case "D":
                    // 共用，修改同一个属性
                    interestEntity.set("yrpg_book_rate", bookRate);
                    interestEntity.set("yrpg_day_balance_split", incrementLimit);
                    interestEntity.set("yrpg_special_rate", newRate);

                    // 先赋值给减的预计，再赋值给减的历史，最后相减
                    BigDecimal newAmount = incrementLimit.multiply(newRate.subtract(bookRate));

                    BigDecimal oldAmount = incrementLimit.multiply(lastRate.subtract(bookRate));
                    // Example: limit 200, new rate 2.0, previous 1.5 and book 1.0 give newAmount
                    // 200 and oldAmount 100, so the month-end interest is 100, the same as
                    // rateDiff times the limit.
                    endInterest = newAmount.subtract(oldAmount);

                    expectInterest = expectInterest.add(newAmount);
                    historyInterest = historyInterest.add(oldAmount);

                    interestEntity.set("yrpg_month_end_interest", newAmount.subtract(oldAmount)); // 月底利息= 预计 -历史
                    interestEntity.set("yrpg_expect_interestfl", newAmount.subtract(oldAmount));


                    break;
                case "C":
                    interestEntity.set("yrpg_book_rate", bookRate);
                    // The split is the day balance above the increment limit. It uses dailyBalance
                    // from queryBalance, which counts all accounts, while dayDiff used the
                    // enabled-account sum, so the two bases come from different account sets.
                    interestEntity.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                    interestEntity.set("yrpg_special_rate", newRate);

                    BigDecimal specialSplit = dailyBalance.subtract(incrementLimit);
                    BigDecimal newSpecialAmount = specialSplit.multiply(newRate.subtract(bookRate));
                    BigDecimal oldSpecialAmount = specialSplit.multiply(lastRate.subtract(bookRate));
                    endInterest = newSpecialAmount.subtract(oldSpecialAmount);
                    expectInterest = expectInterest.add(newSpecialAmount);
                    historyInterest = historyInterest.add(oldSpecialAmount);

                    interestEntity.set("yrpg_month_end_interest", newSpecialAmount.subtract(oldSpecialAmount));


                    break;
                case "B":
                    interestEntity.set("yrpg_book_rate", bookRate);
                    interestEntity.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                    interestEntity.set("yrpg_strike_rate", newRate);

                    // 先赋值给减的预计，再赋值给减的历史，最后相减
                    BigDecimal split = dailyBalance.subtract(incrementLimit);
                    // Example: balance 1000, limit 200, new rate 2.0, previous 1.5 and book 1.0
                    // give a split of 800, amounts of 800 and 400, and a month interest of 400.
                    BigDecimal newMonthAmount = split.multiply(newRate.subtract(bookRate));
                    BigDecimal oldMonthAmount = split.multiply(lastRate.subtract(bookRate));
                    monthInterest = newMonthAmount.subtract(oldMonthAmount);
                    expectInterest = expectInterest.add(newMonthAmount);
                    historyInterest = historyInterest.add(oldMonthAmount);

                    interestEntity.set("yrpg_month_interest", newMonthAmount.subtract(oldMonthAmount));
                    break;
                // An A change moves the book rate itself, so its effect is measured on whichever
                // special rates are active. A D rate applies on the limit, and together with it a
                // C rate, or failing that a B rate, applies on the balance above the limit. With
                // no D rate, C is checked before B. Each pair sets the rate's spread over bookRate
                // against its spread over newRate.
                case "A":
                    // 共用，修改同一个属性
                    interestEntity.set("yrpg_book_rate", newRate);
                    BigDecimal expectDayAmount = BigDecimal.ZERO;
                    BigDecimal historyDayAmount = BigDecimal.ZERO;
                    interestEntity.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                    // 然后判断如果存在D 利率
                    DynamicObject[] rateB = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "B");
                    DynamicObject[] rateC = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "C");
                    DynamicObject[] rateD = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "D");

                    // Example: a D rate of 3.0, bookRate 2.0, newRate 1.5 and limit 100 give a
                    // history of 100 and an expected 150, so the day's expected interest rises by
                    // 50.
                    if (rateD.length>0){
                        BigDecimal rateDType = rateD[0].getBigDecimal("yrpg_rate");
                        BigDecimal oldSubDRate = rateDType.subtract(bookRate);
                        BigDecimal amountD = oldSubDRate.multiply(incrementLimit);

                        BigDecimal newSubDRate = rateDType.subtract(newRate);
                        BigDecimal newAmountD = newSubDRate.multiply(incrementLimit);
                        // 预期D
                        expectInterest = expectInterest.add(newAmountD);
                        // 历史D利息
                        historyInterest = historyInterest.add(amountD);
                        
                        expectDayAmount = expectDayAmount.add(newAmountD);
                        historyDayAmount = historyDayAmount.add(amountD);
                        interestEntity.set("yrpg_special_rate", rateDType);


                        if (rateC.length>0){
                            // 有C的情况表示有D，因为A不会修改D和C，所以这里的D也是新的D，这里的C是新C
                            BigDecimal rateCType = rateC[0].getBigDecimal("yrpg_rate");
                            BigDecimal oldSubCRate = rateCType.subtract(bookRate);
                            BigDecimal amountC = oldSubCRate.multiply(dailyBalance.subtract(incrementLimit));

                            BigDecimal newSubCRate = rateCType.subtract(newRate);
                            BigDecimal newAmountC = newSubCRate.multiply(dailyBalance.subtract(incrementLimit));

                            expectInterest = expectInterest.add(newAmountC);
                            historyInterest = historyInterest.add(amountC);

                            expectDayAmount = expectDayAmount.add(newAmountC);
                            historyDayAmount = historyDayAmount.add(amountC);


                            interestEntity.set("yrpg_remark", "当日存在利率类型为：【特殊利率-增值】、【特殊利率】");

                        }else if (rateB.length>0){

                            BigDecimal rateBType = rateB[0].getBigDecimal("yrpg_rate");
                            BigDecimal oldSubBRate = rateBType.subtract(bookRate);
                            BigDecimal amountB = oldSubBRate.multiply(dailyBalance.subtract(incrementLimit));

                            BigDecimal newSubBRate = rateBType.subtract(newRate);
                            BigDecimal newAmountB = newSubBRate.multiply(dailyBalance.subtract(incrementLimit));

                            expectInterest = expectInterest.add(newAmountB);
                            historyInterest = historyInterest.add(amountB);

                            expectDayAmount = expectDayAmount.add(newAmountB);
                            historyDayAmount = historyDayAmount.add(amountB);


                            interestEntity.set("yrpg_remark", "当日存在利率类型为：【特殊利率-增值】、【执行利率】");
                            interestEntity.set("yrpg_strike_rate", rateBType);

                        }
                    }else if (rateC.length>0){
                        BigDecimal rateCType = rateC[0].getBigDecimal("yrpg_rate");
                        BigDecimal oldSubCRate = rateCType.subtract(bookRate);
                        BigDecimal amountC = oldSubCRate.multiply(dailyBalance.subtract(incrementLimit));

                        BigDecimal newSubCRate = rateCType.subtract(newRate);
                        BigDecimal newAmountC = newSubCRate.multiply(dailyBalance.subtract(incrementLimit));

                        expectInterest = expectInterest.add(newAmountC);
                        historyInterest = historyInterest.add(amountC);
                        expectDayAmount = expectDayAmount.add(newAmountC);
                        historyDayAmount = historyDayAmount.add(amountC);
                        interestEntity.set("yrpg_strike_rate", rateCType);
                    }else if (rateB.length>0){
                        BigDecimal rateBType = rateB[0].getBigDecimal("yrpg_rate");
                        BigDecimal oldSubBRate = rateBType.subtract(bookRate);
                        BigDecimal amountB = oldSubBRate.multiply(dailyBalance.subtract(incrementLimit));

                        BigDecimal newSubBRate = rateBType.subtract(newRate);
                        BigDecimal newAmountB = newSubBRate.multiply(dailyBalance.subtract(incrementLimit));

                        expectInterest = expectInterest.add(newAmountB);
                        historyInterest = historyInterest.add(amountB);
                        expectDayAmount = expectDayAmount.add(newAmountB);
                        historyDayAmount = historyDayAmount.add(amountB);

                        interestEntity.set("yrpg_strike_rate", rateBType);
                    }
                    // otherInterest is the day's expected minus historical amount, and zero when
                    // no B, C or D rate is active.
                    otherInterest = expectDayAmount.subtract(historyDayAmount);
                    break;
                default:
                    break;
            }
            // Written for every type; for D this sets the same figure already stored in the case
            // above.
            interestEntity.set("yrpg_expect_interestfl", monthInterest.add(endInterest).add(otherInterest));

            // 利率差
            DynamicObject[] normalRates = queryFundRate(company.getPkValue(), openBank.getPkValue(), startTime, "A");
            // Compared against the most recently created active A rate, or zero when none exists,
            // in which case the stored difference equals newRate.
            BigDecimal normalRate = BigDecimal.ZERO;
            if (normalRates.length > 0) {
                DynamicObject normalFundRate = normalRates[0];
                normalRate = normalFundRate.getBigDecimal("yrpg_rate");
            }
            BigDecimal normalRateDiff = newRate.subtract(normalRate);
            interestEntity.set("yrpg_rate_diff", normalRateDiff);


            calendar.setTime(startTime);
            calendar.add(Calendar.DATE, 1);

            // 接近日期的以后日期计算
            startTime = calendar.getTime();// 获取时间
        }

        // 当前结息

        QFilter orgFilter = new QFilter("number","=","YRPG");
        // The organisation is looked up by a fixed number; when it is not found, the QE, QH and
        // header records are saved without an org.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id", orgFilter.toArray());

        // QE record: the settlement of the start month, dated lastDayInMonth with sort 9 and
        // carrying diff as both expected and unreceived interest.
        DynamicObject newInterestQe = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
        if (null!=org){
            newInterestQe.set("org", org);
        }
        // calendar is reset to the month end because the daily loop moved it past the month.
        calendar.setTime(lastDayInMonth);
        newInterestQe.set("yrpg_status", "QE");
        newInterestQe.set("yrpg_open_bank", openBank);
        newInterestQe.set("yrpg_company", company);
        newInterestQe.set("yrpg_year", calendar.get(Calendar.YEAR));
        newInterestQe.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        newInterestQe.set("yrpg_deposit_date", lastDayInMonth);
        newInterestQe.set("yrpg_expect_interest", diff);
        newInterestQe.set("yrpg_unreceiveinterest", diff);
        newInterestQe.set("yrpg_reference_number", billNo);
        newInterestQe.set("yrpg_sort", 9);


        //生成编码
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQe, null);
        String interestBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, newInterestQe);
        newInterestQe.set("billno", interestBillno);
        newInterestQe.set("billstatus", "C");
        newInterestQe.set("createtime", now);
        saveList.add(newInterestQe);

        // 期间利息
        calendar.add(Calendar.MONTH, 1);
        Date time = calendar.getTime();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Adding a month to the month end and replacing the day with 01 gives midnight on the
        // first day of the next month; substring(0, 8) keeps year, month and dash. A December end
        // rolls into January of the following year, which yrpg_year and yrpg_month then read from
        // calendar.
        String openingStr = sdf.format(time).substring(0, 8) + "01 00:00:00";
        Date opening = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", openingStr);

        // QH record: the opening of the next month with sort 1, carrying the same diff as the QE
        // record.
        DynamicObject newInterestQh = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);
        if (null!=org){
            newInterestQh.set("org", org);
        }
        newInterestQh.set("yrpg_status", "QH");
        newInterestQh.set("yrpg_open_bank", openBank);
        newInterestQh.set("yrpg_company", company);
        newInterestQh.set("yrpg_year", calendar.get(Calendar.YEAR));
        newInterestQh.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        newInterestQh.set("yrpg_deposit_date", opening);
        newInterestQh.set("yrpg_expect_interest", diff);
        newInterestQh.set("yrpg_unreceiveinterest", diff);
        newInterestQh.set("yrpg_reference_number", billNo);
        newInterestQh.set("yrpg_sort", 1);

        //生成编码
        CodeRuleInfo codeRuleInfoQh = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, newInterestQh, null);
        String interestQhBillno = CodeRuleServiceHelper.getNumber(codeRuleInfoQh, newInterestQh);
        newInterestQh.set("billno", interestQhBillno);
        newInterestQh.set("billstatus", "C");
        newInterestQh.set("createtime", now);
        saveList.add(newInterestQh);

        // The two monthly records are saved before the header, whose diff interest is diff minus
        // the accumulated historyInterest.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        if (null!=org){
            interestRate.set("org", org);
        }
        interestRate.set("yrpg_expect_interest", expectInterest);
        interestRate.set("yrpg_history_interest", historyInterest);
        interestRate.set("yrpg_diff_interest", diff.subtract(historyInterest));
        interestRate.set("entryentity", interestEntities);
        interestRate.set("yrpg_update_status", "S");
        SaveServiceHelper.save(new DynamicObject[]{interestRate});

        // startTime has been advanced past the month end, so rerun resumes its daily recalculation
        // from the following day.
        return startTime;
    }


    /**
     * Returns approved rates of one type whose start-end window contains the given instant, newest
     * created first, so callers read index 0 as the rate in force; an empty array means none
     * applies.
     */
    private static DynamicObject[] queryFundRate(Object companyId, Object openId, Date now, String rateType) {
        QFilter companyFilter = new QFilter("yrpg_company", "=", companyId);
        QFilter openIdFilter = new QFilter("yrpg_openbank", "=", openId);
        QFilter startTimeFilter = new QFilter("yrpg_starttime", "<=", now).and("yrpg_endtime", ">=", now);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("yrpg_ratetype", "=", rateType);

        return BusinessDataServiceHelper.load(FUND_RATE, "yrpg_ratetype, yrpg_rate, yrpg_incrementlimit", new QFilter[]{companyFilter, openIdFilter, startTimeFilter, statusFilter, typeFilter}, "createtime desc");
    }

    private BigDecimal queryExpectInterest(DynamicObject company, DynamicObject bank, Date startDate, Date endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starting = sdf.format(startDate).substring(0, 11) + "00:00:00";
        String ending = sdf.format(endDate).substring(0, 11) + "23:59:59";
        Date startTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting);
        Date endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
        QFilter companyFilter = new QFilter("yrpg_company.id","=", company.getPkValue());
        QFilter bankFilter = new QFilter("yrpg_open_bank.id", "=", bank.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] details = BusinessDataServiceHelper.load("yrpg_changes_interestrate", "yrpg_expect_interest", new QFilter[]{companyFilter, bankFilter, statusFilter}, "createtime desc");
        if (details.length>0){
            return details[0].getBigDecimal("yrpg_expect_interest");
        }
        QFilter startFilter = new QFilter("yrpg_deposit_date", ">=", startTime);
        QFilter endFilter = new QFilter("yrpg_deposit_date", "<=", endTime);

        DynamicObject[] interests = BusinessDataServiceHelper.load(CURRENT_INTEREST, "yrpg_expect_interest", new QFilter[]{companyFilter, bankFilter, startFilter, endFilter});
        AtomicReference<BigDecimal> interest = new AtomicReference<>(BigDecimal.ZERO);
        Arrays.stream(interests).forEach(interestBill -> {
            interest.set(interest.get().add(interestBill.getBigDecimal("yrpg_expect_interest")));
        });
        return interest.get();
    }



    /**
     * Builds the month's last day at 23:59:59 from the formatted date: substring(0, 8) keeps year,
     * month and dash, and actualMaximum supplies the day. The maximum is at least 28, so the day
     * always has two digits; any day in a 30-day month gives day 30.
     */
    private Date getLastDayInMonth(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //1.获取Calendar实例
        Calendar cal = Calendar.getInstance();
        //2.设置Calendar时间为指定时间
        cal.setTime(date);
        //3.取本月最后一天对应Calendar(Calendar.DATE)
        int actualMaximum = cal.getActualMaximum(Calendar.DATE);  //Calendar.DAY_OF_MONTH 天
        String lastDateStr = sdf.format(date).substring(0, 8) + actualMaximum + " 23:59:59";
        return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", lastDateStr);
    }

    /**
     * Creates the unsaved yrpg_changes_interestrate header for one rate change; the number is
     * drawn before fields are set, and year and month come from the calendar passed in, which must
     * hold the start date at call time.
     */
    private DynamicObject newInterestRate(DynamicObject company, DynamicObject openBank, Calendar calendar, String rateType, BigDecimal newRate, Date startTime, Date endTime, BigDecimal increment, Date now, String billNo, DynamicObject creator) {

        DynamicObject interestRate = BusinessDataServiceHelper.newDynamicObject("yrpg_changes_interestrate");
        //生成编码
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("yrpg_changes_interestrate", interestRate, null);
        String interestRateBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, interestRate);
        interestRate.set("billno", interestRateBillno);
        interestRate.set("billstatus", "C");
        interestRate.set("yrpg_company", company);
        interestRate.set("yrpg_open_bank", openBank);
        interestRate.set("yrpg_year", calendar.get(Calendar.YEAR));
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

    /**
     * Sums one day's balances, midnight to 23:59:59, over every fund account of the company and
     * opening bank, enabled or not; no balance rows give zero.
     */
    private BigDecimal queryBalance(DynamicObject company, DynamicObject bank, Date date) {
        QFilter companyFilter = new QFilter("yrpg_companycode.id","=", company.getPkValue());
        QFilter bankFilter = new QFilter("yrpg_openbankid.id", "=", bank.getPkValue());
        DynamicObject[] accounts = BusinessDataServiceHelper.load(KEY_FUND_ACCOUNT, "id", new QFilter[]{companyFilter, bankFilter});
        List<Object> accountIds = Arrays.stream(accounts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter accountFilter = new QFilter("yrpg_bankaccountid.id", "in", accountIds);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first 11 characters are the date plus the space, so only the time part is replaced.
        String starting = sdf.format(date).substring(0, 11) + "00:00:00";
        String ending = sdf.format(date).substring(0, 11) + "23:59:59";
        Date startTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting);
        Date endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);

        QFilter dateFilter = new QFilter("yrpg_balancedate", ">=", startTime).and("yrpg_balancedate", "<=", endTime);

        DynamicObject[] balanceBills = BusinessDataServiceHelper.load(BALANCE_DAY, "yrpg_balance", new QFilter[]{accountFilter, dateFilter});

        AtomicReference<BigDecimal> balance = new AtomicReference<>(BigDecimal.ZERO);
        Arrays.stream(balanceBills).forEach(balanceBill -> {
            balance.set(balance.get().add(balanceBill.getBigDecimal("yrpg_balance")));
        });

        return balance.get();
    }

    /**
     * Returns the book rate: the approved type-A rate whose window contains the date, taken from
     * the newest start, or zero if none.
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

    /**
     * Finds the newest approved rate bill of the same type, company and opening bank created
     * before this one, excluding this bill's own id. A null company or bank drops that condition,
     * which widens the match, and the method returns null when nothing matches.
     */
    private DynamicObject getLatestBill(DynamicObject data) {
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
        if (null != createTime) {
            filter.and("createtime", "<", createTime);
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(FUND_RATE, "id, yrpg_endtime", filter.toArray(), "createtime desc");

        if (load.length > 0) {

            return load[0];
        }
        return null;
    }


}
