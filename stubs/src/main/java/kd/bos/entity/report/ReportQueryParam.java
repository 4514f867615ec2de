// 替身：苍穹 kd.bos.entity.report.ReportQueryParam：报表查询参数
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
