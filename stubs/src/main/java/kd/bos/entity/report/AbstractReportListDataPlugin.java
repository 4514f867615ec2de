// 替身：苍穹 kd.bos.entity.report.AbstractReportListDataPlugin：报表取数插件
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable;
}
