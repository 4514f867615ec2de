/*
 * Checks which investment-financing rows AcceptancePledgeUtils returns for an acceptance bill.
 * Saved investments with one entry row share a company and bank with an unsaved bill, whose single
 * row ends in 30 days. Each test varies status, due date, surplus or pledge target. The static
 * save and day helpers are reused by RateCalculateUtilsTest.
 */
package yrpg.fi.fund.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cosmic.Store;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AcceptancePledgeUtilsTest {
    private DynamicObject company;
    private DynamicObject bank;

    @BeforeEach
    void baseData() {
        // Opened before any record is saved in each test.
        Store.open();
        company = save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_company"), "name", "A");
        bank = save(BusinessDataServiceHelper.newDynamicObject("yrpg_fund_bank_addr"), "name", "X");
    }

    @Test
    void queryInvestsFindsAuditedRowsDueAfterTheBillWithSurplus() {
        // Only the first investment qualifies: the others are unaudited (A), due in 10 days
        // (before the bill's 30-day end date), or have no surplus.
        DynamicObject fits = invest("C", day(60), 100000, null);
        invest("A", day(60), 100000, null);
        invest("C", day(10), 100000, null);
        invest("C", day(90), 0, null);

        List<Row> rows = AcceptancePledgeUtils.queryInvests(bill().getDynamicObjectCollection("entryentity"), "test");

        assertEquals(1, rows.size());
        assertEquals(fits.getPkValue(), rows.get(0).get("fid"));
        // compareTo ignores scale, so 100000 and 100000.00 count as equal.
        assertEquals(0, new BigDecimal(100000).compareTo(rows.get(0).getBigDecimal("fk_yrpg_surplusamount")));
    }

    @Test
    void queryPledgedInvestsFindsRowsPledgedToTheBillNumber() {
        // Both investments have 30000 pledged; only the one whose sub-row names B-1 is returned.
        DynamicObject pledged = invest("C", day(60), 70000, "B-1");
        invest("C", day(60), 70000, "B-2");

        List<Row> rows = AcceptancePledgeUtils.queryPledgedInvests("B-1", bill().getDynamicObjectCollection("entryentity"), "test");

        assertEquals(1, rows.size());
        assertEquals(pledged.getPkValue(), rows.get(0).get("fid"));
        assertEquals(rows.stream().map(r -> r.getInteger("fseq")).collect(Collectors.toList()), java.util.Arrays.asList(1));
    }

    /**
     * An unsaved bill with one row whose company and bank match the investments and whose end date
     * is 30 days ahead.
     */
    private DynamicObject bill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_bankacceptance");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("yrpg_company_e", company);
        row.set("yrpg_bank_e", bank);
        row.set("yrpg_billenddate", day(30));
        return bill;
    }

    /**
     * The deposit is fixed at 100000 and the pledged amount is its complement: a surplus of 70000
     * gives 30000 pledged. With a pledge target, one sub-row records the bill number and uses the
     * pledged amount.
     */
    private DynamicObject invest(String status, Date due, int surplus, String pledgedTo) {
        DynamicObject invest = BusinessDataServiceHelper.newDynamicObject("yrpg_investment_financing");
        invest.set("billstatus", status);
        DynamicObject row = invest.getDynamicObjectCollection("entryentity").addNew();
        row.set("yrpg_company", company);
        row.set("yrpg_openbank", bank);
        row.set("yrpg_due_date", due);
        row.set("yrpg_amount_deposited", 100000);
        row.set("yrpg_pledgedamount", 100000 - surplus);
        row.set("yrpg_surplusamount", surplus);
        if (pledgedTo != null) {
            DynamicObject sub = row.getDynamicObjectCollection("yrpg_subentryentity").addNew();
            sub.set("yrpg_acceptancenumber", pledgedTo);
            sub.set("yrpg_seq", 1);
            sub.set("yrpg_useamount", 100000 - surplus);
        }
        return save(invest);
    }

    /**
     * Sets alternating key/value pairs, saves, and returns the same object; an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    static DynamicObject save(DynamicObject object, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Midnight today in the default zone, shifted by offset days; Calendar.add rolls over month
     * and year ends, and equal offsets give equal Dates.
     */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }
}
