// 替身：苍穹 kd.bos.algo.DataSet：内存中的行集，可遍历、复制、分组汇总和左连接；关闭后不可再读
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Row> rows;
    private boolean closed;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet 已关闭");
        }
        // Copies the rows on each call, so this stub lets one DataSet be iterated many times,
        // unlike Cosmic, where one pass uses it up.
        return new ArrayList<>(rows).iterator();
    }

    public DataSet copy() {
        if (closed) {
            throw new IllegalStateException("DataSet 已关闭");
        }
        return new DataSet(fields, new ArrayList<>(rows));
    }

    @Override
    public void close() {
        closed = true;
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
