/*
 * Drives the fund interest features end to end. Each test runs base and interest data scripts,
 * plus its own script, through the host. It then checks either the printed lines or the records
 * read back with BusinessDataServiceHelper. Helpers find lines by the last occurrence of a marker,
 * query current-interest rows by status and deposit day, and render fields as key=value text, so
 * one string comparison covers several fields. Every expected date is built from TODAY, so the
 * tests follow the calendar of the day they run.
 */
package yrpg.fi.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.fund.Scripts.assertPrinted;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import cosmic.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 银行账户、利率及其变更申请、每日与月度利息：各项作业经宿主运行（基础资料 + interest/data.txt） */
class InterestJobsTest {
    /**
     * Read once when the class loads; every expected date and month below is derived from it, so
     * all tests share one day.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Starts with a space because it is appended to "[enable] false" or "[enable] true"; the
     * printed line lists the fields whose enabled state changes together.
     */
    private static final String FIELDS = " yrpg_companycode number name yrpg_currency yrpg_accountnature yrpg_openbankid yrpg_bankshortid yrpg_city createorg";

    /**
     * Puts base.txt and interest/data.txt ahead of the test's own parts; Scripts.run loads parts
     * ending in .txt from the classpath and uses the rest as literal script lines.
     */
    private static List<String> run(String... parts) {
        return Scripts.run(Stream.concat(Stream.of("base.txt", "interest/data.txt"), Arrays.stream(parts)).toArray(String[]::new));
    }

    /**
     * Returns the line n places after the last occurrence of the marker, so a marker printed
     * several times resolves to the latest one; a missing marker gives index -1, so n=1 reads the
     * first line.
     */
    private static String after(List<String> out, String line, int n) {
        return out.get(out.lastIndexOf(line) + n);
    }

    /**
     * Midnight of the day in the default time zone, the bound used by the day filter below.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** 活期清单里某状态、某日的行 */
    private static DynamicObject[] interest(String status, LocalDate day) {
        // The deposit date must fall in [day, next day), so any time of that day matches; both the
        // status filter and the range filter apply.
        return BusinessDataServiceHelper.load("yrpg_current_interest", "id", new QFilter[]{new QFilter("yrpg_status", "=", status),
                new QFilter("yrpg_deposit_date", ">=", date(day)).and("yrpg_deposit_date", "<", date(day.plusDays(1)))});
    }

    private static String values(DynamicObject object, String... keys) {
        // Renders each key as key=value through Host.format, the same text the scripts print, so
        // expected strings can be written in that form.
        return Arrays.stream(keys).map(k -> k + "=" + Host.format(object.get(k))).collect(Collectors.joining(" "));
    }

    private static String dayInterest(LocalDate day) {
        // Requires exactly one B row on the day, so a job that saved the same day twice fails
        // here.
        DynamicObject[] rows = interest("B", day);
        assertEquals(1, rows.length);
        return values(rows[0], "yrpg_book_rate", "yrpg_strike_rate", "yrpg_month_interest");
    }

    @Test
    void bankAccountIsLockedOnSaveAndOpenedByEdit() {
        // account.txt saves account 2 and later opens it with edit; the printed lines show the
        // listed fields locked after save and unlocked in the edit form.
        List<String> out = run("interest/account.txt");
        assertPrinted(out, "[data] yrpg_fund_account_item 0 number=6222002 name=甲公司一般户 enable=1 yrpg_companycode=1 yrpg_openbankid=1 yrpg_bankshortid=1");
        assertEquals("[enable] false" + FIELDS, after(out, "[done] save yrpg_fund_account_item 2 6222002", 1));
        // The printed record shows yrpg_isedit=0, while the stored value read at the end of the
        // test is 1.
        assertPrinted(out, "  2 number=6222002 name=甲公司一般户 enable=1 yrpg_companycode=1 yrpg_openbankid=1 yrpg_bankshortid=1 yrpg_isedit=0");
        assertEquals("[enable] true" + FIELDS, after(out, "[form] yrpg_fund_account_item 2", 1));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(2L, "yrpg_fund_account_item").getString("yrpg_isedit"));
    }

    @Test
    void manualInterestMustInputAndExpectedInterest() {
        // Calls Scripts.run directly, so interest/data.txt is not loaded for this test.
        List<String> out = Scripts.run("base.txt", "interest/current.txt");
        for (String key : "yrpg_company yrpg_open_bank yrpg_year yrpg_month yrpg_deposit_date yrpg_add_interest_date yrpg_remark".split(" ")) {
            assertPrinted(out, "[mustinput] true " + key);
        }
        assertPrinted(out, "[error] 请填写必录字段“yrpg_company”。");
        String data = after(out, "> show", 1);
        // Spaces on both sides make each match a whole field, so a longer value or a longer key
        // with the same start cannot match.
        assertTrue(data.contains(" yrpg_expect_interest=155 ") && data.contains(" yrpg_sort=6 "), data);
    }

    @Test
    void dailyTaskSavesTodaysInterestOnce() {
        run("interest/task.txt");
        // Today's figures here and in the rate tests keep month_interest / (strike − book) at
        // 1,000,000: 150000/0.15, 250000/0.25 and 200000/0.2.
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.5 yrpg_month_interest=150000", dayInterest(TODAY));
    }

    @Test
    void rateFormAndAuditOfANewRate() {
        List<String> out = run("interest/rate.txt");
        // The earliest start date is the first day of last month; on the 15th of any month it is
        // the 1st of the month before.
        assertPrinted(out, "[mindate] yrpg_starttime " + TODAY.withDayOfMonth(1).minusMonths(1));
        assertEquals("[visible] false yrpg_incrementlimit", after(out, "[form] yrpg_fund_rate", 1));
        // Setting type D prints one other line before the mustinput line; type A then hides the
        // limit again.
        assertEquals("[mustinput] true yrpg_incrementlimit", after(out, "> set yrpg_ratetype D", 2));
        assertEquals("[visible] false yrpg_incrementlimit", after(out, "> set yrpg_ratetype A", 1));
        assertPrinted(out, "[data] yrpg_fund_rate 0 billstatus=A org=1 yrpg_createorg=1 yrpg_openbank=1 yrpg_bankname=1 yrpg_ratetype=A yrpg_rate=0 yrpg_incrementlimit=0 yrpg_issuccess=0");
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(3L, "yrpg_fund_rate").getDynamicObject("org").getPkValue());
        // After the script, rate 2 ends at 23:59:59 the day before yesterday, and the rows for
        // yesterday and today both use strike 0.6; yesterday's ratio is 750000/0.25 = 3,000,000.
        assertEquals(TODAY.minusDays(2) + " 23:59:59", Host.format(BusinessDataServiceHelper.loadSingle(2L, "yrpg_fund_rate").get("yrpg_endtime")));
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.6 yrpg_month_interest=750000", dayInterest(TODAY.minusDays(1)));
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.6 yrpg_month_interest=250000", dayInterest(TODAY));
    }

    @Test
    void rateChangeRequestAuditMakesARate() {
        List<String> out = run("interest/request.txt");
        assertEquals("[enable] false row 0 yrpg_incrementlimit", after(out, "> addrow entryentity", 1));
        assertEquals("[enable] true row 0 yrpg_incrementlimit", after(out, "> set yrpg_ratetype D", 1));
        // Last day of the current month at end of day, the default end shown for the D row.
        String monthEnd = TODAY.withDayOfMonth(TODAY.lengthOfMonth()) + " 23:59:59";
        assertPrinted(out, "  entryentity[0] seq=1 yrpg_ratetype=D yrpg_rate=0 yrpg_endtime=" + monthEnd + " yrpg_incrementlimit=0 yrpg_issuccess=0");
        assertPrinted(out, "  entryentity[0] seq=1 yrpg_openbank=1 yrpg_bankname=1 yrpg_ratetype=A yrpg_rate=0 yrpg_endtime=9999-12-31 23:59:59 yrpg_incrementlimit=0 yrpg_issuccess=0");
        // After audit, the request's printed data ends with yrpg_issuccess=1.
        assertTrue(after(out, "> show", 2).endsWith(" yrpg_issuccess=1"));
        // The generated rate carries the request's number as its source number, and exactly one
        // such rate must exist.
        DynamicObject[] rates = BusinessDataServiceHelper.load("yrpg_fund_rate", "id", new QFilter("yrpg_sourcenumber", "=", "RATECHANGEAPPLY000001").toArray());
        assertEquals(1, rates.length);
        assertEquals("billstatus=C yrpg_ratetype=B yrpg_rate=0.55", values(rates[0], "billstatus", "yrpg_ratetype", "yrpg_rate"));
        // 600000/0.2 and 200000/0.2 give the same day ratios of 3,000,000 and 1,000,000 seen with
        // the other rates.
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.55 yrpg_month_interest=600000", dayInterest(TODAY.minusDays(1)));
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.55 yrpg_month_interest=200000", dayInterest(TODAY));
    }

    @Test
    void monthlySettlementAddsQaAndQbOnce() {
        List<String> out = run("interest/settle.txt");
        // The latest selectable settlement date is the same day last month at 23:59:59.
        assertPrinted(out, "[maxdate] yrpg_datefield " + TODAY.minusMonths(1) + " 23:59:59");
        LocalDate first = TODAY.withDayOfMonth(1);
        // QA is dated the last day of last month and QB the first day of this month; unreceived
        // interest equals expected minus actual, 300000 − 0.
        DynamicObject[] qa = interest("QA", first.minusDays(1));
        assertEquals(1, qa.length);
        assertEquals("yrpg_expect_interest=300000 yrpg_actual_interest=0 yrpg_unreceiveinterest=300000",
                values(qa[0], "yrpg_expect_interest", "yrpg_actual_interest", "yrpg_unreceiveinterest"));
        assertEquals(1, interest("QB", first).length);
        List<String> statuses = new ArrayList<>();
        // Only lines after the last list command count, and of those only record lines, which the
        // list prints with two leading spaces.
        for (String line : out.subList(out.lastIndexOf("> list yrpg_current_interest"), out.size())) {
            if (line.startsWith("  ")) {
                // Captures the word after yrpg_status=; a line that does not match is kept whole,
                // so the list comparison would then show the full line.
                statuses.add(line.replaceAll(".* yrpg_status=(\\w+) .*", "$1"));
            }
        }
        assertEquals(Arrays.asList("B", "QA", "QB", "B"), statuses);
    }

    @Test
    void unsettlementDeletesQaAndQb() {
        // Settlement runs first so that the unsettle script has QA and QB rows to delete.
        List<String> out = run("interest/settle.txt", "interest/unsettle.txt");
        assertEquals("[enable] false yrpg_datefield", after(out, "[form] yrpg_monthlysettle", 1));
        assertPrinted(out, "[data] yrpg_monthlysettle 0 yrpg_datefield=" + TODAY.minusMonths(1) + " 23:59:59");
        assertPrinted(out, "[label] yrpg_labelap 请填写反月结信息");
        assertPrinted(out, "[mustinput] true yrpg_company");
        assertPrinted(out, "[mustinput] true yrpg_openbank");
        assertPrinted(out, "[success] 反月结操作成功！");
        // The two counts are summed, so one assertion proves that neither row is left.
        assertEquals(0, interest("QA", TODAY.withDayOfMonth(1).minusDays(1)).length + interest("QB", TODAY.withDayOfMonth(1)).length);
    }

    @Test
    void rerunComputesTheChosenDay() {
        List<String> out = run("interest/rerun.txt");
        assertPrinted(out, "[mindate] yrpg_datefield " + TODAY.withDayOfMonth(1).minusMonths(1));
        // The max date is today followed by a time part, hence startsWith with a trailing space.
        assertTrue(after(out, "[form] yrpg_rerunselect", 1).startsWith("[maxdate] yrpg_datefield " + TODAY + " "));
        // Rerun recomputes yesterday at strike 0.5: 450000/0.15 is again 3,000,000.
        assertEquals("yrpg_book_rate=0.35 yrpg_strike_rate=0.5 yrpg_month_interest=450000", dayInterest(TODAY.minusDays(1)));
    }

    @Test
    void recomputeForOneCompanyLeavesTheOtherCompaniesRows() {
        List<String> out = run("interest/companies.txt");
        List<String> yesterdayRows = new ArrayList<>();
        for (String line : out) {
            // Each opening of the list starts a new empty group; yesterday's rows that follow it
            // are appended to that group as company=month_interest.
            if (line.equals("[form] yrpg_current_interest list")) {
                yesterdayRows.add("");
            } else if (line.contains(" yrpg_deposit_date=" + TODAY.minusDays(1) + " ")) {
                // Expects yrpg_company to be printed before yrpg_month_interest; a yesterday row
                // before any list header would index -1 and throw.
                String row = line.replaceAll(".* yrpg_company=(\\d+) .* yrpg_month_interest=(\\d+) .*", "$1=$2");
                yesterdayRows.set(yesterdayRows.size() - 1, (yesterdayRows.get(yesterdayRows.size() - 1) + " " + row).trim());
            }
        }
        // 乙公司利率审核后、补跑甲公司、甲公司变更申请审核、乙公司新利率审核、不选公司补跑
        assertEquals(Arrays.asList("2=200000", "1=450000 2=200000", "1=600000 2=200000", "1=600000 2=300000", "1=600000 2=300000"), yesterdayRows);
    }

    /** 甲公司上月已月结后审核上月起的新利率（利率维护、变更申请各一次）：D 利率到上月三日止，三日、十日余额 150 万、100 万 */
    @Test
    void rateOfASettledMonthRecordsTheDifferenceForItsOwnCompanyAndMonth() {
        // The first day of last month; third is its third day, used as a balance date, as the end
        // of the D rate and as the start of company 1's B rate.
        LocalDate first = TODAY.withDayOfMonth(1).minusMonths(1);
        String third = first.plusDays(2).toString();
        // Setup saves balances of 1,500,000 on the third and 1,000,000 on the tenth for account 1,
        // plus an audited D rate of 0.8 with increment limit 500000 for company 1 that ends on the
        // third.
        String setup = balance(third, 1500000) + balance(first.plusDays(9).toString(), 1000000)
                + "new yrpg_fund_rate\nset yrpg_company 1\nset yrpg_openbank 1\nset yrpg_ratetype D\nset yrpg_rate 0.8\nset yrpg_incrementlimit 500000\n"
                + "set yrpg_starttime month-1\nset yrpg_endtime " + third + " 23:59:59\ndo save\ndo submit\ndo audit\nclose\n";
        // Company 2 gets B 0.5 for the whole range and company 1 gets B 0.6 from the third; both
        // are open-ended and each is audited separately.
        String rates = "new yrpg_fund_rate\n" + rateFields(2, "month-1", "0.5") + "set yrpg_endtime 9999-12-31 23:59:59\ndo save\ndo submit\ndo audit\nclose\n"
                + "new yrpg_fund_rate\n" + rateFields(1, third, "0.6") + "set yrpg_endtime 9999-12-31 23:59:59\ndo save\ndo submit\ndo audit\nclose";
        // The same two rates as two rows of one change request, submitted and audited together.
        String request = "new yrpg_ratechangeapply\naddrow entryentity\n" + rateFields(1, third, "0.6")
                + "addrow entryentity\n" + rateFields(2, "month-1", "0.5") + "do submit\ndo audit\nclose";
        // Both paths run settlement before the audit, so the new rates reach back into an already
        // settled month, and both must give the same results.
        for (String audit : Arrays.asList(rates, request)) {
            run(setup, "interest/settle.txt", audit);
            // Only company 1's settled month yields a QE row, with expected interest 200000.
            DynamicObject[] qe = BusinessDataServiceHelper.load("yrpg_current_interest", "id", new QFilter("yrpg_status", "=", "QE").toArray());
            assertEquals(1, qe.length);
            assertEquals("yrpg_company=1 yrpg_year=" + first.getYear() + " yrpg_month=" + first.getMonthValue() + " yrpg_expect_interest=200000",
                    values(qe[0], "yrpg_company", "yrpg_year", "yrpg_month", "yrpg_expect_interest"));
            // The QH row belongs to the current month, although the difference concerns last
            // month.
            DynamicObject qh = BusinessDataServiceHelper.load("yrpg_current_interest", "id", new QFilter("yrpg_status", "=", "QH").toArray())[0];
            assertEquals("yrpg_year=" + TODAY.getYear() + " yrpg_month=" + TODAY.getMonthValue(), values(qh, "yrpg_year", "yrpg_month"));
            DynamicObject[] changes = BusinessDataServiceHelper.load("yrpg_changes_interestrate", "id", null);
            assertEquals(1, changes.length);
            assertEquals("yrpg_company=1 yrpg_year=" + first.getYear() + " yrpg_month=" + first.getMonthValue(), values(changes[0], "yrpg_company", "yrpg_year", "yrpg_month"));
            // Zero rows are dropped; the two remaining differences of 100000 add up to the QE
            // row's 200000.
            assertEquals(Arrays.asList("100000", "100000"), changes[0].getDynamicObjectCollection("entryentity").stream()
                    .map(row -> Host.format(row.get("yrpg_expect_interestfl"))).filter(v -> !"0".equals(v)).collect(Collectors.toList()));
        }
    }

    /**
     * Script lines that save one day balance on account 1; the trailing newline lets parts be
     * concatenated directly.
     */
    private static String balance(String day, int amount) {
        return "new yrpg_balance_day_item\nset yrpg_balancedate " + day + "\nset yrpg_bankaccountid 1\nset yrpg_balance " + amount + "\ndo save\nclose\n";
    }

    /**
     * Uses the same number for company and open bank, always with type B; the caller adds the end
     * time and the operations.
     */
    private static String rateFields(int company, String start, String rate) {
        return "set yrpg_company " + company + "\nset yrpg_openbank " + company + "\nset yrpg_ratetype B\nset yrpg_rate " + rate + "\nset yrpg_starttime " + start + "\n";
    }

    @Test
    void accountRefusals() {
        // Saves account 6222001 for company 1 and bank 1 first, then runs account.txt, then
        // selects records 1 and 2 together and asks for edit.
        List<String> out = run("new yrpg_fund_account_item\nset number 6222001\nset yrpg_companycode 1\nset yrpg_openbankid 1\ndo save\nclose",
                "interest/account.txt", "close\nselect 1 2\ndo edit");
        assertPrinted(out, "[error] 【公司+开户行+银行账户号码】组合校验未通过，系统内已存在重复数据，请修改后重新提交！");
        assertPrinted(out, "[error] 修改操作不支持多选！");
        // Neither refusal stores a record, so two accounts remain.
        assertEquals(2, BusinessDataServiceHelper.load("yrpg_fund_account_item", "id", null).length);
    }

    @Test
    void rateRefusals() {
        // The first rate starts before the earliest allowed date and is refused on save; the
        // second is submitted for the same company and bank while another rate is still unaudited.
        List<String> out = run("new yrpg_fund_rate\nset yrpg_starttime month-2\nshow\nset yrpg_company 1\nset yrpg_openbank 1\ndo save\nclose",
                "new yrpg_fund_rate\nset yrpg_company 1\nset yrpg_openbank 1\ndo submit");
        assertPrinted(out, "[error] 开始日期不能早于上一自然月的第一天，请修改！");
        assertPrinted(out, "[data] yrpg_fund_rate 0 billstatus=A org=1 yrpg_createorg=1 yrpg_rate=0 yrpg_incrementlimit=0 yrpg_issuccess=0");
        assertPrinted(out, "[error] 当前单据相同公司、相同开户行下，存在未审核完成的数据，不允许提交！请待前单审批完成后再进行提交。");
        assertEquals(3, BusinessDataServiceHelper.load("yrpg_fund_rate", "id", null).length);
    }

    @Test
    void changeRequestSubmitRefusals() {
        String row = "addrow entryentity\nset yrpg_company 1\nset yrpg_openbank 1\nset yrpg_ratetype B\nset yrpg_starttime today\n";
        // The same row with open bank 2, so a request mixing both forms still repeats one
        // company-and-bank pair.
        String otherBank = row.replace("yrpg_openbank 1", "yrpg_openbank 2");
        // Steps: rows bank 1, bank 2, bank 1 are submitted; two bank 1 rows are submitted; one row
        // is deleted and the start time cleared; type D with a zero limit, then type B, are
        // submitted as RATECHANGEAPPLY000001; a new request for the same pair follows.
        List<String> out = run("new yrpg_ratechangeapply\n" + row + otherBank + row + "do submit\nclose",
                "new yrpg_ratechangeapply\n" + row + row + "do submit\ndelrow entryentity 1\nset yrpg_starttime null\ndo submit",
                "set yrpg_starttime today\nset yrpg_ratetype D\ndo submit\nset yrpg_ratetype B\ndo submit\nnew yrpg_ratechangeapply\n" + row + "do submit");
        assertEquals(2, out.stream().filter("[error] 【公司】+【开户行】校验失败：相同公司及开户行仅允许申请变更一种利率！"::equals).count());
        assertPrinted(out, "[error] 请填写【开始时间】！");
        assertPrinted(out, "[error] 【利率类型】为“特殊利率-增值”时，【增值余额额度】不可为零！");
        assertPrinted(out, "[done] submit yrpg_ratechangeapply 1 RATECHANGEAPPLY000001");
        assertPrinted(out, "[error] 相同【公司】+【开户行】下有在途的活期利率变更申请（流程编号：RATECHANGEAPPLY000001），不允许提交新的申请！");
    }

    @Test
    void settlementRefusals() {
        // The first part asks to unsettle company 1 and bank 1 before any settlement; the second
        // settles last month and then tries to rerun it; the third reruns that month for company 2
        // and bank 2, so the rerun refusal must appear only once.
        List<String> out = run("list yrpg_current_interest\ndo unsettlement\nset yrpg_company 1\nset yrpg_openbank 1\nclose",
                "do settlement\nset yrpg_datefield month-1\nclose\ndo rerun\nset yrpg_datefield month-1\nclose",
                "do rerun\nset yrpg_datefield month-1\nset yrpg_company 2\nset yrpg_openbank 2\nclose");
        assertPrinted(out, "[error] 当前选择范围内的数据未进行月结！");
        assertEquals(1, out.stream().filter("[error] 已月结的月份不允许进行补跑！"::equals).count());
        // Exactly one B row on the first day of last month remains after these runs.
        assertEquals(1, interest("B", TODAY.withDayOfMonth(1).minusMonths(1)).length);
    }
}
