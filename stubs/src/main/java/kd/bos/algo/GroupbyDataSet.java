// 替身：苍穹 kd.bos.algo.GroupbyDataSet：按字段分组并求和
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cosmic.Query;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(Query.normalize(row.get(field)));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String field : groupFields) {
                    group.put(field, row.get(field));
                }
                for (String field : sumFields) {
                    group.put(field, BigDecimal.ZERO);
                }
                groups.put(key, group);
            }
            for (String field : sumFields) {
                BigDecimal value = row.getBigDecimal(field);
                group.put(field, ((BigDecimal) group.get(field)).add(value == null ? BigDecimal.ZERO : value));
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(sumFields);
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> group : groups.values()) {
            rows.add(new Row(group));
        }
        return new DataSet(fields, rows);
    }
}
