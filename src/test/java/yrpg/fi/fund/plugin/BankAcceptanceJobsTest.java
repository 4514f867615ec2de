/*
 * Checks bank acceptance bill scenarios by running scripts with Scripts.run and then inspecting
 * two things: the printed lines, and the records loaded back with BusinessDataServiceHelper. Every
 * test passes BASE and INVEST ahead of its own script. The lines helper keeps each printed line
 * that contains a fragment, so the assertions depend on the exact spacing and field order of the
 * dumps. assertPledge ties submit, unsubmit and repayment of a bill back to the investment rows it
 * draws on. It compares pledged amount, surplus amount and the count of pledge sub-rows.
 */
package yrpg.fi.fund.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.fund.Scripts.assertPrinted;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import yrpg.fi.fund.Scripts;

/** 银行承兑汇票：录入、质押提交与撤销、还款、投资承兑报表，经宿主运行 */
class BankAcceptanceJobsTest {
    private static final String BASE = "base.txt";
    private static final String INVEST = "acceptance/invest.txt";
    private static final String PLEDGE = "acceptance/pledge.txt";
    /**
     * Expected dump of a pledge sub-row: bill BANKACCEPTANCE000001, its row seq 1, using 30000.
     * The four leading spaces put it one level below an entryentity row.
     */
    private static final String SUB_ROW = "    yrpg_subentryentity[0] seq=1 yrpg_acceptancenumber=BANKACCEPTANCE000001 yrpg_seq=1 yrpg_useamount=30000";

    @Test
    void enteringABillFillsAmountsBankNameAndPledgeableInvestments() {
        List<String> out = Scripts.run(BASE, INVEST, "acceptance/entry.txt");
        List<String> rows = lines(out, "  entryentity[0]");
        // The first dump of bill row 0 must show the amount and commission as display texts in
        // units of 万 with two decimals. The trailing space checks that the value ends there.
        assertTrue(rows.get(0).contains("yrpg_billamounthide=¥ 123.46 万元 ") && rows.get(0).contains("yrpg_commissionhide=¥ 0.05 万元 "));
        // In the second dump, the bank name text is 1 and no commission text is printed, which
        // means it is empty at that point, since empty fields are left out of the dump.
        assertTrue(rows.get(1).contains("yrpg_banknamehide=1 ") && !rows.get(1).contains("yrpg_commissionhide"));
        List<String> pledges = lines(out, "yrpg_entryentity[");
        // Exactly one investment row is offered for pledging on the bill.
        assertEquals(1, pledges.size());
        assertTrue(pledges.get(0).contains("yrpg_investno=INVESTMENT_FINANCING000001 "));
        // The run must end with the data dump of bill 1, so the bill was saved with primary key 1.
        assertTrue(out.get(out.size() - 1).startsWith("[data] yrpg_bankacceptance 1 "));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "yrpg_bankacceptance");
        // Both the creating org and the main org of the saved bill must reference org 1.
        assertEquals(1L, bill.getDynamicObject("yrpg_createorg").getPkValue());
        assertEquals(1L, bill.getDynamicObject("org").getPkValue());
    }

    @Test
    void submitPledgesTheInvestmentAndUnsubmitReleasesIt() {
        // After the pledge script, investment 1 is dumped while pledged, then bill 1 is reopened
        // and unsubmitted in a second script.
        List<String> out = Scripts.run(BASE, INVEST, PLEDGE, "open yrpg_investment_financing 1\nshow\nclose",
                "open yrpg_bankacceptance 1\ndo unsubmit");
        // Before unsubmit the bill prints status B; after it, the loaded bill is back at A.
        assertTrue(lines(out, "[data] yrpg_bankacceptance 1 ").get(0).contains("billstatus=B "));
        // While pledged, investment 1 shows 30000 pledged and 70000 remaining, which adds up to
        // its 100000.
        assertTrue(lines(out, "  yrpg_entryentity[0]").get(0).endsWith("yrpg_pledgedamount=30000 yrpg_remainingamount=70000"));
        // The second line containing entryentity[0] carries the investment row's pledged 30000 and
        // surplus 70000.
        assertTrue(lines(out, "  entryentity[0]").get(1).contains("yrpg_pledgedamount=30000 yrpg_surplusamount=70000 "));
        assertPrinted(out, SUB_ROW);
        assertPrinted(out, "[done] unsubmit yrpg_bankacceptance 1 BANKACCEPTANCE000001");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "yrpg_bankacceptance").getString("billstatus"));
        // After unsubmit, investment 1 is fully released: 0 pledged, 100000 surplus, no sub-rows.
        assertPledge(1, 0, 100000, 0);
    }

    @Test
    void repaymentMarksTheRowRepaidAndReleasesItsPledge() {
        // The repayment form is opened from the bill list for bill 1 and dumped, then one of its
        // rows is confirmed.
        String repay = "list yrpg_bankacceptance\nselect 1\ndo repayment\nshow\n";
        List<String> out = Scripts.run(BASE, INVEST, "acceptance/repay.txt", repay + "select yrpg_entryentity 1\ndo confirm",
                repay + "select yrpg_entryentity 0\ndo confirm");
        // The 10000 line appears once and the 30000 line twice. The first form lists both rows and
        // repays grid row 1 (seq 2). The second form lists only the seq 1 row, which it repays as
        // grid row 0.
        assertEquals(1, lines(out, "yrpg_billamount=10000 yrpg_expectrate=0 yrpg_commission=0 yrpg_iswriteoff=0 yrpg_sourceid=1 yrpg_sourceno=BANKACCEPTANCE000001 yrpg_seq=2").size());
        assertEquals(2, lines(out, "yrpg_billamount=30000 yrpg_expectrate=0 yrpg_commission=0 yrpg_iswriteoff=0 yrpg_sourceid=1 yrpg_sourceno=BANKACCEPTANCE000001 yrpg_seq=1").size());
        assertPrinted(out, "[success] 操作成功！");
        assertPrinted(out, "[closed] yrpg_repayment");
        // Every row of bill 1 must end flagged as repaid with "1".
        BusinessDataServiceHelper.loadSingle(1L, "yrpg_bankacceptance").getDynamicObjectCollection("entryentity")
                .forEach(row -> assertEquals("1", row.getString("yrpg_isrepay")));
        // Both investments the rows drew on are released: 1 back to 100000, 4 back to 20000.
        assertPledge(1, 0, 100000, 0);
        assertPledge(4, 0, 20000, 0);
    }

    @Test
    void unsubmitAndRepaymentReleaseOnlyTheRowsOwnPledge() {
        // The script ends with the amount command open, so each use appends its own amount.
        String bill = "new yrpg_bankacceptance\nset yrpg_needpledge 1\naddrow entryentity\nset yrpg_company_e 1\nset yrpg_bank_e 1\n"
                + "set yrpg_billenddate 2030-01-05\nset yrpg_billamount ";
        // 汇票1 9 万分在投资3（8 万）和投资1（1 万）上，汇票2 的 2 万也在投资1 上；撤销汇票1
        Scripts.run(BASE, INVEST, bill + "90000\ndo submit\nclose", bill + "20000\ndo submit\nclose", "open yrpg_bankacceptance 1\ndo unsubmit");
        // Investment 1 keeps bill 2's 20000: 20000 pledged, 80000 surplus, one sub-row. Investment
        // 3 keeps nothing.
        assertPledge(1, 20000, 80000, 1);
        assertPledge(3, 0, 80000, 0);
        // 两行都质押在投资3 上，分两次还款
        String repay = "list yrpg_bankacceptance\nselect 1\ndo repayment\nselect yrpg_entryentity 0\ndo confirm";
        // The trailing 1 on each set targets the bill's second row, so the bill carries 30000 on
        // row 0 and 10000 on row 1. Each of the two repayments then confirms grid row 0 of its
        // form.
        Scripts.run(BASE, INVEST, bill + "30000\naddrow entryentity\nset yrpg_company_e 1 1\nset yrpg_bank_e 1 1\n"
                + "set yrpg_billenddate 2030-01-05 1\nset yrpg_billamount 10000 1\ndo submit\nclose", repay, repay);
        // After both repayments, investment 3 ends with nothing pledged and no sub-rows.
        assertPledge(3, 0, 80000, 0);
    }

    @Test
    void reportJoinsInvestmentRowsOfTheCompanyToTheirPledgedBills() {
        // The same report is queried twice, filtered first by company 1 and then by company 2.
        List<String> out = Scripts.run(BASE, INVEST, PLEDGE, "report yrpg_investacceptreport yrpg_company_f.id=1",
                "report yrpg_investacceptreport yrpg_company_f.id=2");
        assertPrinted(out, "[report] yrpg_investacceptreport 2 rows");
        String row = lines(out, "yrpg_billno=INVESTMENT_FINANCING000001 ").get(0);
        // The pledged investment row is joined to bill row seq 1, its due date and its 30000.
        assertTrue(row.contains("yrpg_accepnumber=BANKACCEPTANCE000001 ") && row.contains("yrpg_accepseq=1 yrpg_billenddate=2030-01-31 yrpg_billamount=30000 "));
        // Investment 3 has no pledge, and its line ends with its surplus of 80000.
        assertTrue(lines(out, "yrpg_billno=INVESTMENT_FINANCING000003 ").get(0).endsWith("yrpg_surplusamount=80000"));
        assertPrinted(out, "[report] yrpg_investacceptreport 1 rows");
        // The last report, for company 2, yields the single row of investment 4.
        assertTrue(out.get(out.size() - 1).contains("yrpg_billno=INVESTMENT_FINANCING000004 "));
    }

    @Test
    void refusals() {
        // Scenario: a pledged bill row of 200000 is saved and submitted. A second row without a
        // due date is submitted. Repayment is tried with two bills selected, then with none chosen
        // in the form.
        List<String> out = Scripts.run(BASE, INVEST, PLEDGE, "new yrpg_bankacceptance\nset yrpg_needpledge 1\naddrow entryentity",
                "set yrpg_company_e 1\nset yrpg_bank_e 1\nset yrpg_billamount 200000\nset yrpg_billenddate 2030-01-31\ndo save\ndo submit",
                "addrow entryentity\nset yrpg_company_e 1 1\nset yrpg_bank_e 1 1\ndo submit\nclose",
                "list yrpg_bankacceptance\nselect 1 2\ndo repayment\nselect 1\ndo repayment\ndo confirm");
        // 200000 exceeds the quota the company's investments can still back, since 30000 of
        // investment 1 is already pledged.
        assertPrinted(out, "[error] 【甲公司】+【工行西城支行】的票据金额总和超过剩余可质押额度！");
        assertPrinted(out, "[error] 【票据到期日】不允许为空！");
        // Bill 2 stays at status A because its submits were refused.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "yrpg_bankacceptance").getString("billstatus"));
        // Selecting bills 1 and 2 for repayment is refused, so only the second attempt opens a
        // repayment form.
        assertPrinted(out, "[error] 该操作不允许多选，请选择一条开例数据进行还款！");
        assertEquals(1, lines(out, "[form] yrpg_repayment").size());
        // Confirming with no row selected in the repayment form is refused.
        assertPrinted(out, "[error] 请选择数据！");
        // Investment 1 is unchanged from the pledge script: 30000 pledged, 70000 left, one
        // sub-row.
        assertPledge(1, 30000, 70000, 1);
    }

    /**
     * Matches anywhere in the line, not only at the start.
     */
    private static List<String> lines(List<String> out, String part) {
        return out.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
    }

    /** 投资理财单的分录：已质押、剩余可质押、质押子分录数 */
    private static void assertPledge(long id, int pledged, int surplus, int subRows) {
        // Only the first entry row of the investment is checked.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "yrpg_investment_financing").getDynamicObjectCollection("entryentity").get(0);
        // compareTo ignores scale, so a stored 30000.00 still equals 30000.
        assertEquals(0, row.getBigDecimal("yrpg_pledgedamount").compareTo(new BigDecimal(pledged)));
        assertEquals(0, row.getBigDecimal("yrpg_surplusamount").compareTo(new BigDecimal(surplus)));
        assertEquals(subRows, row.getDynamicObjectCollection("yrpg_subentryentity").size());
    }
}
