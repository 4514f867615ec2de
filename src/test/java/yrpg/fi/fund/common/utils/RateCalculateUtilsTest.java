/*
 * Calls RateCalculateUtils directly against a store seeded before each test. The seed holds an
 * organisation, one company, one bank, one account with 1,000,000 today, and audited A and B rates
 * open from the first day of last month. Two tests check the daily interest row written by
 * rateCalculate, and one checks which rows deleteData removes.
 */
package yrpg.fi.fund.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.fund.common.utils.AcceptancePledgeUtilsTest.day;
import static yrpg.fi.fund.common.utils.AcceptancePledgeUtilsTest.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.qing.util.DateUtils;

import cosmic.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RateCalculateUtilsTest {
    private DynamicObject company;
    private DynamicObject bank;

    @BeforeEach
    void baseData() {
        Store.open();
        save(BusinessDataServiceHelper.newDynamicObject("bos_org"), "number", "YRPG");
        company = save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_company"), "name", "A");
        bank = save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_bank_addr"), "name", "X");
        // The account links the company and the bank; its balance of 1,000,000 today is the base
        // the expected interest figures follow.
        DynamicObject account = save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_account_item"),
                "number", "6222", "yrpg_companycode", company, "yrpg_openbankid", bank);
        save(BusinessDataServiceHelper.newDynamicObject("yrpg_balance_day_item"),
                "yrpg_balancedate", day(0), "yrpg_bankaccountid", account, "yrpg_balance", 1000000);
        // With A at 0.35 and B at 0.5, the saved row shows a book rate of 0.35 and a strike rate
        // of 0.5.
        rate("A", "0.35");
        rate("B", "0.5");
    }

    @Test
    void rateCalculateSavesTheDaysInterestOfTheBRate() {
        // Null company, bank and rate, with an empty type and today's date.
        RateCalculateUtils.rateCalculate(null, null, null, "", day(0), "test", null);

        DynamicObject[] rows = BusinessDataServiceHelper.load("yrpg_current_interest", "id", null);
        assertEquals(1, rows.length);
        DynamicObject row = rows[0];
        assertEquals("B", row.getString("yrpg_status"));
        assertEquals(company.getPkValue(), row.getDynamicObject("yrpg_company").getPkValue());
        assertEquals(bank.getPkValue(), row.getDynamicObject("yrpg_open_bank").getPkValue());
        assertEquals(0, new BigDecimal(1000000).compareTo(row.getBigDecimal("yrpg_day_balance")));
        assertEquals(0, new BigDecimal("0.35").compareTo(row.getBigDecimal("yrpg_book_rate")));
        assertEquals(0, new BigDecimal("0.5").compareTo(row.getBigDecimal("yrpg_strike_rate")));
        // 1,000,000 × (0.5 − 0.35) = 150,000, the same value as the expected interest.
        assertEquals(0, new BigDecimal(150000).compareTo(row.getBigDecimal("yrpg_month_interest")));
        assertEquals(0, new BigDecimal(150000).compareTo(row.getBigDecimal("yrpg_expect_interest")));
        assertEquals(3, row.getInt("yrpg_sort"));
        assertTrue(row.getString("billno").startsWith("CURRENT_INTEREST"));
        assertEquals("C", row.getString("billstatus"));
    }

    @Test
    void rateCalculateWithoutADateTakesTodayAndTheGivenRate() {
        DynamicObject newRate = BusinessDataServiceHelper.newDynamicObject("yrpg_fund_rate");
        newRate.set("yrpg_rate", new BigDecimal("0.6"));
        newRate.set("yrpg_starttime", day(0));

        // No date is given; the new rate of 0.6 from today takes B's place: 1,000,000 × (0.6 −
        // 0.35) = 250,000.
        RateCalculateUtils.rateCalculate(company, null, bank, "B", null, "test", newRate);

        DynamicObject[] rows = BusinessDataServiceHelper.load("yrpg_current_interest", "id", null);
        assertEquals(1, rows.length);
        assertEquals(0, new BigDecimal(250000).compareTo(rows[0].getBigDecimal("yrpg_month_interest")));
    }

    @Test
    void deleteDataRemovesTheDaysDailyRowsOnly() {
        interest("B", day(0));
        interest("D", day(0));
        interest("QA", day(0));
        interest("B", day(-1));

        // Same start and end day, with null company and bank.
        RateCalculateUtils.deleteData(day(0), day(0), null, null);

        // The fourth argument orders by deposit date, so yesterday's row comes first; equals
        // compares exact instants, which works because day() always returns midnight.
        List<String> left = Arrays.stream(BusinessDataServiceHelper.load("yrpg_current_interest", "id", null, "yrpg_deposit_date"))
                .map(r -> r.getString("yrpg_status") + "@" + r.getDate("yrpg_deposit_date").equals(day(0)))
                .collect(Collectors.toList());
        // Today's B and D rows are removed, while QA today and B yesterday stay.
        assertEquals(Arrays.asList("B@false", "QA@true"), left);
    }

    private void interest(String status, Date date) {
        save(BusinessDataServiceHelper.newDynamicObject("yrpg_current_interest"),
                "yrpg_status", status, "yrpg_deposit_date", date, "yrpg_company", company, "yrpg_open_bank", bank);
    }

    private void rate(String type, String rate) {
        // Steps back one month before setting day 1; on the 31st the month step clamps to the
        // shorter month's last day, and day 1 then gives the first of last month either way.
        Calendar firstOfLastMonth = Calendar.getInstance();
        firstOfLastMonth.setTime(day(0));
        firstOfLastMonth.add(Calendar.MONTH, -1);
        firstOfLastMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Saved as audited (C) with an end of 9999-12-31 23:59:59, so the rate covers every day
        // from the first of last month.
        save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_rate"), "billstatus", "C", "createtime", new Date(),
                "yrpg_company", company, "yrpg_openbank", bank, "yrpg_ratetype", type, "yrpg_rate", new BigDecimal(rate),
                "yrpg_starttime", firstOfLastMonth.getTime(), "yrpg_endtime", DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", "9999-12-31 23:59:59"));
    }
}
