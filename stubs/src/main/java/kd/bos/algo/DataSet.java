// 替身：苍穹 kd.bos.algo.DataSet：内存中的行集，可遍历、复制、分组汇总和左连接
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
    private final List<String> fields;
    private final List<Row> rows;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return new ArrayList<>(rows).iterator();
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public List<String> getFields() {
        return fields;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }
}
