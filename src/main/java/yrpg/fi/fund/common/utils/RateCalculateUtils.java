/*
 * Creates and removes daily interest bills built from account balances. rateCalculate totals one
 * day's balances per company and opening bank and reads the rate records in force for each pair.
 * For every pair with a base (type A) rate, it builds up to two bills: one of type D and one of
 * type C or B. All bills are saved in one batch at the end, and a rate record passed in by the
 * caller can stand in for the stored record of the same type. getDayTimeLimit gives the day's
 * bounds, queryFundRate and createNewBill serve rateCalculate, and deleteData removes B, C and D
 * bills over a span of days.
 */
package yrpg.fi.fund.common.utils;

import com.kingdee.bos.qing.util.DateUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RateCalculateUtils {
    /**
     * Entity of per-day balance records that rateCalculate sums.
     */
    private final static String BALANCE_DAY = "yrpg_balance_day_item";
    /**
     * Entity of fund accounts. Only enabled accounts, optionally narrowed to one company and
     * opening bank, feed the balance query.
     */
    private final static String KEY_FUND_ACCOUNT = "yrpg_fund_account_item";
    private final static String BANK_ADDR = "yrpg_fund_bank_addr"; // 基础资料-开户行地址
    private final static String FUND_RATE = "yrpg_fund_rate"; // 基础资料-利息利率维护
    private final static String CURRENT_INTEREST = "yrpg_current_interest"; // 单据-经营账户利息计算单
    private final static String COMPANY = "yrpg_fund_company"; // 基础资料-相关企业信息维护

    /**
     * company and openBank narrow the run when given; otherwise every pair found in the balances
     * is processed. calDate picks the day and falls back to the current time when null. When
     * dataEntity is given, rateType names the kind (D, C or B) it replaces: its yrpg_rate, and for
     * D also its yrpg_incrementlimit, are used instead of the stored record of that type.
     */
    public static void rateCalculate(DynamicObject company, DynamicObject bankName, DynamicObject openBank,
                                     String rateType, Date calDate, String algoKey, DynamicObject dataEntity) {
        Date now = new Date();
        if (null != calDate) {
            now = calDate;
        }
        // 查询下级明细表单据的银行账号
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (null != company) {
            enableFilter.and("yrpg_companycode.id", "=", company.getPkValue());
        }
        if (null != openBank) {
            enableFilter.and("yrpg_openbankid.id", "=", openBank.getPkValue());
        }
        DynamicObject[] fundAccounts = BusinessDataServiceHelper.load(
                KEY_FUND_ACCOUNT,
                "id",
                enableFilter.toArray());

        List<Object> fundAccountIds = Arrays.stream(fundAccounts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 获取余额日报下级明细表单据 开始和结束时间
        Map<String, Date> dayTimeLimit = getDayTimeLimit(now);
        // 设置查询条件
        QFilter dateFilter = new QFilter("yrpg_balancedate", ">=", dayTimeLimit.get("start"))
                .and("yrpg_balancedate", "<=", dayTimeLimit.get("end"));
        // Balances are limited to the accounts found above, so with company or openBank set, only
        // those accounts' rows are summed.
        QFilter accountFilter = new QFilter("yrpg_bankaccountid", "in", fundAccountIds);

        // 获取余额日报下级明细表单据
        DataSet rows = QueryServiceHelper.queryDataSet(
                algoKey,
                BALANCE_DAY,
                "yrpg_balance, yrpg_bankaccountid.yrpg_companycode.id, yrpg_bankaccountid.yrpg_openbankid.id",
                new QFilter[]{dateFilter, accountFilter},
                null);

        // 根据两个关联字段分组，计算余额合计
        DataSet balanceBills =  rows.groupBy(new String[] {
                "yrpg_bankaccountid.yrpg_companycode.id",
                "yrpg_bankaccountid.yrpg_openbankid.id"})
                .sum("yrpg_balance")
                .finish();

        // 判断是否要特殊利率计算利息，查询基础信息-利息利率维护
        // 准备注入DB的数据
        Iterator<Row> iterator = balanceBills.iterator();
        // Bills are collected here and saved together once every grouped row has been handled.
        List<DynamicObject> saveList = new ArrayList<>();
        while (iterator.hasNext()) {
            Row balance = iterator.next();
            Object openId;
            // When a bank or company was passed in, its id is used directly. It equals the grouped
            // value, because the account filter already restricts to it.
            if (null == openBank) {
                openId = balance.get("yrpg_bankaccountid.yrpg_openbankid.id");
            } else {
                openId = openBank.getPkValue();
            }
            Object companyId;
            if (null == company) {
                companyId = balance.get("yrpg_bankaccountid.yrpg_companycode.id");
            } else {
                companyId = company.getPkValue();
            }
            // 每日余额
            BigDecimal dailyBalance = balance.getBigDecimal("yrpg_balance");
            // 特殊利率
            DynamicObject[] fundDRates = queryFundRate(companyId, openId, now ,"D");
            // 特殊利率-起息节点
            DynamicObject[] fundCRates = queryFundRate(companyId, openId, now ,"C");
            // 行内协定下浮利率
            DynamicObject[] fundBRates = queryFundRate(companyId, openId, now ,"B");
            // 正常存款利率 - 基准利率
            DynamicObject[] normalRates = queryFundRate(companyId, openId, now ,"A");

            // Pairs without a base rate get no bill at all. queryFundRate sorts newest first, so
            // element 0 is the latest A record.
            if (normalRates.length > 0) {
                BigDecimal normalRate = normalRates[0].getBigDecimal("yrpg_rate");
                // Only the D step below changes this value, and the C and B bills reuse it, so it
                // is zero when no D bill was built. Example: a D limit of 5,000,000 on an
                // 8,000,000 balance gives a C or B split of 3,000,000.
                BigDecimal incrementLimit = BigDecimal.ZERO;
                // D step: a supplied D record is used as-is once the day is on or after its start
                // time. Before that, a D bill is made only if a stored D record exists, and the
                // supplied record still provides the rate and limit.
                if (null != dataEntity && StringUtils.equals("D", rateType) && !now.before(dataEntity.getDate("yrpg_starttime"))) {
                    DynamicObject fundRate = dataEntity;
                    incrementLimit = fundRate.getBigDecimal("yrpg_incrementlimit");
                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("D", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                } else if (fundDRates.length > 0) {
                    DynamicObject fundRate;
                    if (null != dataEntity && StringUtils.equals("D", rateType)) {
                        fundRate = dataEntity;
                    } else {
                        fundRate = fundDRates[0];
                    }
                    incrementLimit = fundRate.getBigDecimal("yrpg_incrementlimit");
                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("D", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                }

                // C and B are exclusive and checked in this order: supplied C from its start time,
                // stored C, supplied B from its start time, stored B. Example: with rateType B and
                // a stored C record in force, a C bill is built and the supplied B record is
                // ignored.
                if (null != dataEntity && StringUtils.equals("C", rateType) && !now.before(dataEntity.getDate("yrpg_starttime"))) {
                    DynamicObject fundRate = dataEntity;
                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("C", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                } else if (fundCRates.length > 0) {
                    DynamicObject fundRate;
                    if (null != dataEntity && StringUtils.equals("C", rateType)) {
                        fundRate = dataEntity;
                    } else {
                        fundRate = fundCRates[0];
                    }

                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("C", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                } else if (null != dataEntity && StringUtils.equals("B", rateType) && !now.before(dataEntity.getDate("yrpg_starttime"))) {
                    DynamicObject fundRate = dataEntity;
                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("B", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                } else if (fundBRates.length > 0) {
                    DynamicObject fundRate;
                    if (null != dataEntity && StringUtils.equals("B", rateType)) {
                        fundRate = dataEntity;
                    } else {
                        fundRate = fundBRates[0];
                    }

                    BigDecimal rate = fundRate.getBigDecimal("yrpg_rate");

                    DynamicObject currentInterest = createNewBill("B", rate, normalRate, openId, companyId, dailyBalance, incrementLimit, now);
                    saveList.add(currentInterest);
                }
            }
        }
        balanceBills.close();
        rows.close();
        // 保存每日利息计算单
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the first and last second of the given date's day, in the default time zone, under
     * the keys start and end. substring(0, 11) keeps the date and its trailing space, so 14:05:09
     * on a day maps to 00:00:00 and 23:59:59 of that day.
     */
    public static Map<String, Date> getDayTimeLimit(Date date) {
        Map<String, Date> map = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starting = sdf.format(date).substring(0, 11) + "00:00:00";
        String ending = sdf.format(date).substring(0, 11) + "23:59:59";
        map.put("start", DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting));
        map.put("end", DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending));
        return map;
    }

    /**
     * Loads rate records of one type for a company and opening bank whose start and end times
     * enclose now (bounds inclusive) and whose bill status is C. An empty array means none, and
     * callers test for that before reading element 0.
     */
    private static DynamicObject[] queryFundRate(Object companyId, Object openId, Date now ,String rateType) {
        // 判断是否有特殊利息设置
        QFilter companyFilter = new QFilter("yrpg_company", "=", companyId);
        QFilter openIdFilter = new QFilter("yrpg_openbank", "=", openId);
        QFilter startTimeFilter = new QFilter("yrpg_starttime", "<=", now)
                .and("yrpg_endtime", ">=", now);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("yrpg_ratetype", "=", rateType);

        // 按照创建时间倒序，最新的在前
        return BusinessDataServiceHelper.load(
                FUND_RATE,
                "yrpg_ratetype, yrpg_rate, yrpg_incrementlimit",
                new QFilter[] {companyFilter, openIdFilter, startTimeFilter, statusFilter, typeFilter},
                "createtime desc"
        );
    }

    /**
     * Builds an unsaved interest bill for one pair and type. rateDiff is rate minus normalRate. D
     * applies it to incrementLimit, while C and B apply it to dailyBalance minus incrementLimit.
     * The product is stored as month-end interest for D and C or as month interest for B, and the
     * expected interest is the sum.
     */
    private static DynamicObject createNewBill(String rateType, BigDecimal rate, BigDecimal normalRate, Object openId, Object companyId, BigDecimal dailyBalance, BigDecimal incrementLimit, Date now) {
        DynamicObject currentInterest = BusinessDataServiceHelper.newDynamicObject(CURRENT_INTEREST);

        DynamicObject openBank = BusinessDataServiceHelper.loadSingle(openId, BANK_ADDR);
        DynamicObject company = BusinessDataServiceHelper.loadSingle(companyId, COMPANY);
        Calendar calendar = Calendar.getInstance();
        // Year and month are read from this calendar. Calendar.MONTH counts from zero, so the
        // stored month is that value plus one.
        calendar.setTime(now);
        // 利率差额 = 结息节点利率 - 正常存款利率
        BigDecimal rateDiff = rate.subtract(normalRate);
        // 当月结息利息
        BigDecimal monthInterest = BigDecimal.ZERO;
        // 月末利息（协定-节点-场景D）
        BigDecimal endInterest = BigDecimal.ZERO;
        // 应得利息 = 当月结息利息 + 月末利息（协定-节点-场景D）
        BigDecimal otherInterest = BigDecimal.ZERO;

        // 填充单据头
        // 组织策略
        QFilter orgFilter = new QFilter("number", "=", "YRPG");
        // The org is looked up by number YRPG and set only when found.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(
                "bos_org",
                "id",
                orgFilter.toArray()
        );
        if (null != org) {
            // 组织
            currentInterest.set("org", org);
        }
        // 状态
        currentInterest.set("yrpg_status", rateType);
        // 开户行-基础信息+单据头
        currentInterest.set("yrpg_open_bank", openBank);
        // 关联企业-基础信息+单据头
        currentInterest.set("yrpg_company", company);
        // 年份
        currentInterest.set("yrpg_year", calendar.get(Calendar.YEAR));
        // 月份
        currentInterest.set("yrpg_month", calendar.get(Calendar.MONTH) + 1);
        // 数据日期
        currentInterest.set("yrpg_deposit_date", now);
        // 每日余额
        currentInterest.set("yrpg_day_balance", dailyBalance);
        // 基准利率
        currentInterest.set("yrpg_book_rate", normalRate);
        // 利率差值
        currentInterest.set("yrpg_rate_diff", rateDiff);
        // Sort is 5 for D, 4 for C and 3 for B. Any other type leaves the split and interest
        // fields unset and the expected interest at zero.
        switch (rateType) {
            case "D":
                currentInterest.set("yrpg_day_balance_split", incrementLimit);
                currentInterest.set("yrpg_special_rate", rate);
                // Example: a rate of 0.02 against a base of 0.0035 gives a difference of 0.0165,
                // and a limit of 5,000,000 yields 82,500.
                endInterest = incrementLimit.multiply(rateDiff);
                currentInterest.set("yrpg_month_end_interest", endInterest);
                currentInterest.set("yrpg_expect_interest", endInterest);
                currentInterest.set("yrpg_sort", 5);
                break;
            case "C":
                currentInterest.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                currentInterest.set("yrpg_special_rate", rate);
                // 计息本金（每日余额分段）
                BigDecimal specialSplit = dailyBalance.subtract(incrementLimit);
                // Example: an 8,000,000 balance, a 5,000,000 limit and a 0.0165 difference give
                // 3,000,000 × 0.0165 = 49,500. A balance below the limit gives a negative split.
                endInterest = specialSplit.multiply(rateDiff);
                currentInterest.set("yrpg_month_end_interest", endInterest);
                currentInterest.set("yrpg_sort", 4);
                break;
            case "B":
                currentInterest.set("yrpg_day_balance_split", dailyBalance.subtract(incrementLimit));
                currentInterest.set("yrpg_strike_rate", rate);
                BigDecimal split = dailyBalance.subtract(incrementLimit);
                // Same product as C, but stored as month interest, with the rate written to the
                // strike-rate field.
                monthInterest = split.multiply(rateDiff);
                currentInterest.set("yrpg_month_interest", monthInterest);
                currentInterest.set("yrpg_sort", 3);
                break;
        }

        // 应得利息
        currentInterest.set("yrpg_expect_interest", monthInterest.add(endInterest).add(otherInterest));

        // The number comes from the interest bill's coding rule, applied to the bill as filled so
        // far.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(CURRENT_INTEREST, currentInterest, null);
        String interestBillno = CodeRuleServiceHelper.getNumber(codeRuleInfo, currentInterest);//获取编码代码
        currentInterest.set("billno", interestBillno);
        // 单据状态
        currentInterest.set("billstatus", "C");
        // 创建日期
        currentInterest.set("createtime", now);
        return currentInterest;
    }

    /**
     * Deletes interest bills of type B, C or D whose deposit date falls between the start of
     * startDate's day and the end of endDate's day; both dates must be non-null. company and
     * openBank narrow the deletion when given. Bills with any other status are kept.
     */
    public static void deleteData(Date startDate, Date endDate, DynamicObject company, DynamicObject openBank) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starting = sdf.format(startDate).substring(0, 11) + "00:00:00";
        String ending = sdf.format(endDate).substring(0, 11) + "23:59:59";
        Date startTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", starting);
        Date endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
        QFilter timeFilter = new QFilter("yrpg_deposit_date", ">=", startTime).and("yrpg_deposit_date", "<=", endTime);
        QFilter statusFilter = new QFilter("yrpg_status", "=", "B")
                .or("yrpg_status", "=", "C")
                .or("yrpg_status", "=", "D");
        // Always-true base filter, so the optional company and bank conditions can be attached
        // with and.
        QFilter filter = new QFilter("1", "=", 1);
        if (null != company) {
            filter.and("yrpg_company.id", "=", company.getPkValue());
        }
        if (null != openBank) {
            filter.and("yrpg_open_bank.id", "=", openBank.getPkValue());
        }
        DeleteServiceHelper.delete(
                CURRENT_INTEREST,
                new QFilter[] {timeFilter, statusFilter, filter}
        );
    }
}
