// 替身：苍穹 kd.bos.db.DB：插件的原生 SQL 在同一个 H2 库上执行
package kd.bos.db;

import cosmic.Store;
import kd.bos.algo.DataSet;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Store.query(sql.getSql(), sql.getParams());
    }
}
