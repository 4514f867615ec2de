/*
 * Runs investment scripts through Scripts.run and checks the printed form output and the loaded
 * records. It covers the investment bill, its mobile form, a data refresh and an allocation form.
 * Its lines helper matches by prefix, so entry lines need their leading spaces in the pattern.
 * invest() loads investment record 1, which assertBanks and the refresh test read after their
 * scripts.
 */
package yrpg.fi.fund.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.fund.Scripts.assertPrinted;
import static yrpg.fi.fund.Scripts.run;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 投资理财单（PC 与移动端）、刷新投资数据、划拨金额：经宿主运行 investment/ 下的脚本 */
class InvestmentTest {
    private static final String BASE = "base.txt";
    private static final String INVEST = "investment/invest.txt";

    @Test
    void enteringAnInvestmentFillsApplicantAndAmountTexts() {
        // Adds a second row and enters minimum yield 2 and upper yield 4 on row 1, a valid pair.
        List<String> out = run(BASE, "investment/enter.txt", "addrow entryentity\nset yrpg_min_expected_yield 2 1\nset yrpg_upper_expected_yield 4 1\nshow");

        // The advconap control is hidden, shown, then hidden again over the run.
        assertEquals(Arrays.asList("[visible] false advconap", "[visible] true advconap", "[visible] false advconap"),
                lines(out, "[visible]"));
        // The first data dump already carries applicant 1 and department 1.
        assertTrue(lines(out, "[data]").get(0).contains(" yrpg_applicant=1 yrpg_apply_depart=1"));
        assertPrinted(out, "[error] 请先选择币种！");
        // The first dump of row 0 shows the deposited amount as 0.
        assertTrue(lines(out, "  entryentity[0]").get(0).contains(" yrpg_amount_deposited=0 "));
        String row = lines(out, "  entryentity[0]").get(1);
        // Each display text is the amount divided by 10000 with two decimals. For example, 100000
        // becomes ¥ 10.00 万元 and the income of 20000 becomes 2.00. The surplus equals the amount,
        // and both yields on row 0 stay 0.
        for (String value : new String[]{"yrpg_amounthide=¥ 10.00 万元", "yrpg_surplusamount=100000",
                "yrpg_incomehide=¥ 2.00 万元", "yrpg_upexpected_revenue_h=¥ 3.00 万元", "yrpg_minexpected_hide=¥ 1.00 万元",
                "yrpg_upper_expected_yield=0 yrpg_min_expected_yield=0"}) {
            // The message includes the row text so a failure shows what was printed.
            assertTrue(row.contains(value), value + " in " + row);
        }
        // Setting an upper yield below the minimum is refused, which leaves row 0's yields at 0.
        assertPrinted(out, "[error] 预期收益率上限不可小于预期收益率下限");
        assertTrue(lines(out, "  entryentity[1]").get(0).contains(" yrpg_upper_expected_yield=4 yrpg_min_expected_yield=2"));
    }

    @Test
    void amountsOfARowWithoutCurrencyAreRefused() {
        // Each amount is set on row 1 before any currency is chosen there.
        List<String> out = run(BASE, "investment/enter.txt", "addrow entryentity", "set yrpg_actual_income 20000 1",
                "set yrpg_up_expected_revenue 30000 1", "set yrpg_min_expected_revenue 10000 1", "show");

        // The count covers every currency refusal printed in the run, including any from
        // enter.txt.
        assertEquals(4, lines(out, "[error] 请先选择币种！").size());
        String row = lines(out, "  entryentity[1]").get(0);
        // All three refused amounts stay at 0 on row 1.
        assertTrue(row.contains(" yrpg_actual_income=0 yrpg_up_expected_revenue=0 yrpg_min_expected_revenue=0 "), row);
        // No display text is filled for row 1: no field named with hide or _h is printed.
        assertTrue(!row.contains("hide") && !row.contains("_h="), row);
    }

    @Test
    void savingAndSubmittingCountsTheBanksAndLinksThePicture() {
        // The expected bank picture path starts with this property's value. Clearing it in finally
        // keeps it from leaking into other tests.
        System.setProperty("kd.domain.url", "https://fund.example.com/ierp");
        try {
            run(BASE, INVEST);
            // After the investment script alone, the status is A and the bank labels and picture
            // are already filled.
            assertBanks("A");
            run(BASE, INVEST, "investment/save.txt");
            // After save.txt, the status is C and the same labels and picture hold.
            assertBanks("C");
        } finally {
            System.clearProperty("kd.domain.url");
        }
    }

    @Test
    void mobileViewShowsProcessStatusAndDetails() {
        List<String> out = run(BASE, INVEST, "investment/mobile.txt");

        String mob = "[form] yrpg_investment_financing_mob 1";
        // The mobile form header must be printed at least twice: lines before its last occurrence
        // belong to the first opening and the rest to the reopening. With only one header, open
        // would be empty.
        int audited = out.lastIndexOf(mob);
        List<String> open = out.subList(out.indexOf(mob), audited);
        assertPrinted(open, "[label] yrpg_processname 张三的投资理财流程");
        assertPrinted(open, "[image] yrpg_imageap http://localhost:8080/ierp/attachment/downloadImage/user/zhangsan.png");
        // During the first opening, status label 1 is shown, label 2 is hidden, and yrpg_vectorap
        // is hidden then shown.
        assertEquals(Arrays.asList("[visible] true yrpg_labelstatus1", "[visible] false yrpg_labelstatus2",
                "[visible] false yrpg_vectorap", "[visible] true yrpg_vectorap"), lines(open, "[visible]"));
        // The details label shows 2 rows on first opening and 1 after the reopening.
        assertPrinted(open, "[label] yrpg_details 明细-定期理财 (2)");
        List<String> after = out.subList(audited, out.size());
        // After reopening, the status labels swap and yrpg_vectorap stays hidden.
        assertEquals(Arrays.asList("[visible] false yrpg_labelstatus1", "[visible] true yrpg_labelstatus2",
                "[visible] false yrpg_vectorap", "[visible] false yrpg_vectorap"), lines(after, "[visible]"));
        assertPrinted(after, "[label] yrpg_details 明细-定期理财 (1)");
    }

    @Test
    void refreshingFundDataSetsSurplusToDepositedLessPledged() {
        List<String> out = run(BASE, INVEST, "investment/refresh.txt");

        assertPrinted(out, "[success] 数据刷新成功！");
        DynamicObjectCollection rows = invest().getDynamicObjectCollection("entryentity");
        // After the refresh, row 0's surplus is 100000 and row 1's is 30000. compareTo ignores
        // scale.
        assertEquals(0, rows.get(0).getBigDecimal("yrpg_surplusamount").compareTo(new java.math.BigDecimal(100000)));
        assertEquals(0, rows.get(1).getBigDecimal("yrpg_surplusamount").compareTo(new java.math.BigDecimal(30000)));
    }

    @Test
    void allocationAmountNeedsACurrencyAndShowsTenThousands() {
        List<String> out = run(BASE, "investment/allocation.txt");

        assertPrinted(out, "[error] 请先选择币种！");
        // The allocation form stays unsaved (primary key 0). With no currency the amount stays 0.
        // With currency 1, 50000 shows as ¥ 5.00 万元 (50000 / 10000). Setting the amount back to 0
        // drops the display text.
        assertEquals(Arrays.asList(
                "[data] yrpg_allocationprocess 0 billstatus=A yrpg_allocationamount=0",
                "[data] yrpg_allocationprocess 0 billstatus=A yrpg_currency=1 yrpg_allocationamount=50000 yrpg_allocationamount_h=¥ 5.00 万元",
                "[data] yrpg_allocationprocess 0 billstatus=A yrpg_currency=1 yrpg_allocationamount=0"), lines(out, "[data]"));
    }

    private static void assertBanks(String status) {
        DynamicObject invest = invest();
        assertEquals(status, invest.getString("billstatus"));
        DynamicObjectCollection rows = invest.getDynamicObjectCollection("entryentity");
        // Bank labels follow row order: row 0 gets 银行1 and row 1 gets 银行2.
        assertEquals("银行1", rows.get(0).getString("yrpg_count"));
        assertEquals("银行2", rows.get(1).getString("yrpg_count"));
        assertEquals("https://fund.example.com/ierp/attachment/downloadImage/bank/icbc.png", rows.get(0).getString("yrpg_bankpicture"));
    }

    private static DynamicObject invest() {
        return BusinessDataServiceHelper.loadSingle(1L, "yrpg_investment_financing");
    }

    private static List<String> lines(List<String> out, String prefix) {
        // Prefix match, unlike the contains match in the bank acceptance tests.
        return out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
