// 替身：苍穹 kd.bos.servicehelper.QueryServiceHelper：按实体查询平铺的数据集
package kd.bos.servicehelper;

import cosmic.Query;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String formId, String selectFields, QFilter[] filters, String orderBy) {
        return Query.queryDataSet(formId, selectFields, filters, orderBy);
    }
}
