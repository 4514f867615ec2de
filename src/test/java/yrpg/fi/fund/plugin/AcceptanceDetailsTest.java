/*
 * Runs the base, detail data and confirm scripts, then optional follow-up scripts, and checks
 * printed lines together with reloaded bills, details and discounts. Detail and bill-row fields
 * are compared as space-joined getString text.
 */
package yrpg.fi.fund.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.fund.Scripts.assertPrinted;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import yrpg.fi.fund.Scripts;

/** 承兑明细的核销、解除核销、删除校验、贴现和承兑报表，经宿主运行 details/ 下的脚本 */
class AcceptanceDetailsTest {
    /**
     * Base data, detail data and the confirm script form the shared start of every test.
     */
    private static final String BASE = "base.txt", DATA = "details/data.txt", CONFIRM = "details/confirm.txt";
    /**
     * The fields that tie a detail to a bill row: confirmed flag, source bill id, row sequence and
     * bill number.
     */
    private static final String LINK = "yrpg_isconfirm yrpg_sourceid yrpg_seq yrpg_sourceno";

    @Test
    void confirmWritesOffBillRowAndDetails() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM);
        assertPrinted(out, "  yrpg_entryentity[0] seq=1 yrpg_company_e=1 yrpg_bank_e=1 yrpg_billenddate=2030-06-30 yrpg_currency=1"
                + " yrpg_billamount=30000 yrpg_expectrate=0 yrpg_commission=0 yrpg_iswriteoff=0 yrpg_sourceid=1"
                + " yrpg_sourceno=BANKACCEPTANCE000001 yrpg_seq=1 yrpg_acceptanceid=1,2");
        assertPrinted(out, "[success] 操作成功！");
        assertPrinted(out, "[closed] yrpg_acceptancelist");
        // After confirm, the bill row is written off but not discounted, and both details point to
        // bill 1, row 1.
        assertEquals("1 0", values(billRow(), "yrpg_iswriteoff yrpg_isdiscount"));
        assertEquals("1 1 1 BANKACCEPTANCE000001", values(detail(1), LINK));
        assertEquals("1 1 1 BANKACCEPTANCE000001", values(detail(2), LINK));
    }

    @Test
    void unbindReleasesBothDetailsAndBillRow() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/unbind.txt");
        assertPrinted(out, "  yrpg_entryentity[1] seq=2 yrpg_billno=ACCEPTANCEDETAILS000002 yrpg_billamount=20000 yrpg_drawerbankname=工行西城支行");
        assertPrinted(out, "  yrpg_entryentity1[0] seq=1 yrpg_company_e=1 yrpg_bank_e=1 yrpg_billenddate=2030-06-30 yrpg_currency=1"
                + " yrpg_billamount1=30000 yrpg_expectrate=0 yrpg_commission=0 yrpg_sourceid=1 yrpg_seq=1");
        assertPrinted(out, "[success] 操作成功！");
        assertPrinted(out, "[closed] yrpg_unbindacceptance");
        assertEquals("0", billRow().getString("yrpg_iswriteoff"));
        // Unbind clears the link; null fields render as the text null.
        assertEquals("0 null 0 null", values(detail(1), LINK));
        assertEquals("0 null 0 null", values(detail(2), LINK));
    }

    @Test
    void deleteKeepsConfirmedDetail() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/delete.txt");
        assertPrinted(out, "[error] 已核销的票据不允许删除，请先释放承兑关系！");
        assertEquals("1", detail(1).getString("yrpg_isconfirm"));
        // Detail 3 was not among the confirmed details, so the delete script removes it while
        // detail 1 stays.
        assertNull(detail(3));
    }

    @Test
    void discountMarksBillRowAndDetailsDiscounted() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/discount.txt");
        assertPrinted(out, "[tip] 请先填写基本信息字段【合作银行】");
        assertPrinted(out, "[closed] yrpg_discountselect");
        assertPrinted(out, "[done] audit yrpg_acceptancediscount 1 ACCEPTANCEDISCOUNT000001");
        DynamicObject discount = BusinessDataServiceHelper.loadSingle(1L, "yrpg_acceptancediscount");
        assertEquals("1 1 C", values(discount, "yrpg_createorg org billstatus"));
        List<String> rows = discount.getDynamicObjectCollection("yrpg_discountdetails").stream()
                .map(row -> values(row, "yrpg_billno yrpg_seq yrpg_company_e yrpg_billamount yrpg_detailsno yrpg_detailsamount yrpg_discountamount yrpg_discountrate"))
                .collect(Collectors.toList());
        // The discount rate is the discount amount over the detail amount: 9500 / 10000 = 0.95.
        // The second detail has no discount amount and a rate of 0.
        assertEquals(Arrays.asList("BANKACCEPTANCE000001 1 1 30000 ACCEPTANCEDETAILS000001 10000 9500 0.95",
                "BANKACCEPTANCE000001 1 1 30000 ACCEPTANCEDETAILS000002 20000 0 0"), rows);
        assertEquals("1", billRow().getString("yrpg_isdiscount"));
        assertEquals("1", detail(1).getString("yrpg_isdiscount"));
        assertEquals("1", detail(2).getString("yrpg_isdiscount"));
    }

    @Test
    void discountTakesEveryChosenRowOfABillAndLeavesTheRateOfAZeroDetail() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/rows.txt");
        assertEquals(0, out.stream().filter(line -> line.startsWith("[error]")).count(), () -> String.join("\n", out));
        // 4000 / 5000 gives 0.8; the second row has a detail amount of 0, so its rate stays 0
        // although 5000 is discounted.
        assertRow(out, "yrpg_billno=BANKACCEPTANCE000002 yrpg_seq=1 ", "yrpg_detailsamount=5000 yrpg_discountamount=4000 yrpg_discountrate=0.8");
        assertRow(out, "yrpg_billno=BANKACCEPTANCE000002 yrpg_seq=2 ", "yrpg_detailsamount=0 yrpg_discountamount=5000 yrpg_discountrate=0");
    }

    @Test
    void reportJoinsBillRowWithDetailsAndDiscount() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/discount.txt", "details/report.txt");
        // One report row for each detail of the bill row.
        assertPrinted(out, "[report] yrpg_acceptancereport 2 rows");
        assertRow(out, "yrpg_billno=BANKACCEPTANCE000001", "yrpg_detailsno=ACCEPTANCEDETAILS000001",
                "yrpg_detailsamount=10000", "yrpg_discountrate=0.95 yrpg_discountamount=9500");
        assertRow(out, "yrpg_billno=BANKACCEPTANCE000001", "yrpg_detailsno=ACCEPTANCEDETAILS000002",
                "yrpg_detailsamount=20000", "yrpg_discountrate=0 yrpg_discountamount=0");
    }

    @Test
    void confirmAndUnbindRefuseWrongSelections() {
        // mistakes.txt runs before confirm, and a repeat confirm of detail 1 runs after it; the
        // four messages come from these steps.
        List<String> out = Scripts.run(BASE, DATA, "details/mistakes.txt", CONFIRM, "list yrpg_acceptancedetails\nselect 1\ndo confirm");
        assertPrinted(out, "[error] 请选择【机构名称】一致的数据！");
        assertPrinted(out, "[error] 请选择已核销的数据！");
        assertPrinted(out, "[tip] 请选择单条数据进行操作！");
        assertPrinted(out, "[error] 存在已经核销的单据，若需修改请先释放承兑关系！");
    }

    @Test
    void discountSubmitRefusesSameBillRowAndNoDetails() {
        List<String> out = Scripts.run(BASE, DATA, CONFIRM, "details/refuse.txt");
        assertPrinted(out, "[done] submit yrpg_acceptancediscount 1 ACCEPTANCEDISCOUNT000001");
        assertPrinted(out, "[error] 系统中已存在相同【流程编号】+【行项目】的单据，请修改贴现明细！");
        assertPrinted(out, "[error] 请填写贴现明细！");
        // The second discount is refused at submit and stays in status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "yrpg_acceptancediscount").getString("billstatus"));
    }

    private static DynamicObject detail(long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "yrpg_acceptancedetails");
    }

    private static DynamicObject billRow() {
        // First entry row of bill 1, the row the details are confirmed against.
        return BusinessDataServiceHelper.loadSingle(1L, "yrpg_bankacceptance").getDynamicObjectCollection("entryentity").get(0);
    }

    /** 各字段的文本，空格分隔（基础资料为主键） */
    private static String values(DynamicObject data, String keys) {
        // Collectors.joining writes a null field as the text null.
        return Arrays.stream(keys.split(" ")).map(data::getString).collect(Collectors.joining(" "));
    }

    private static void assertRow(List<String> out, String... parts) {
        // One single line must contain every part; the order of the parts within that line does
        // not matter.
        assertTrue(out.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains)), () -> String.join("\n", out));
    }
}
