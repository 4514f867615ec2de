// 替身：苍穹 kd.bos.algo.JoinDataSet：左连接，on 的字段对全部相等时连接，select 取两边的字段
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cosmic.Query;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> pairs = new ArrayList<>();
    private String[] selectFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        pairs.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.selectFields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row l : left) {
            List<Row> matches = new ArrayList<>();
            for (Row r : right) {
                boolean same = true;
                for (String[] pair : pairs) {
                    same = same && Query.same(l.get(pair[0]), r.get(pair[1]));
                }
                if (same) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row r : matches) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : selectFields) {
                    boolean onLeft = left.getFields().contains(field);
                    values.put(field, onLeft ? l.get(field) : r == null ? null : r.get(field));
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(new ArrayList<>(Arrays.asList(selectFields)), rows);
    }
}
