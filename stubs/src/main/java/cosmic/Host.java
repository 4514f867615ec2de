// 替身：苍穹的客户端 —— 逐行执行脚本命令（如用户的点击和录入），打印用户会看到的内容
package cosmic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Host {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})|(\\S+)");
    private static final Deque<View> STACK = new ArrayDeque<>();
    private static Consumer<String> sink = System.out::println;

    /** 运行脚本文件（或标准输入），一行一条命令 */
    public static void main(String[] args) throws Exception {
        List<String> lines = new ArrayList<>();
        if (args.length == 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            lines = in.lines().collect(Collectors.toList());
        }
        for (String file : args) {
            lines.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        }
        run(lines, System.out::println);
    }

    /** 在新的库上运行一段脚本，返回打印的行 */
    public static List<String> run(String script) {
        List<String> output = new ArrayList<>();
        String[] lines = script.split("\n");
        run(java.util.Arrays.asList(lines), output::add);
        return output;
    }

    public static void run(List<String> lines, Consumer<String> out) {
        sink = out;
        STACK.clear();
        RequestContext.login(0L, 0L);
        Store.open();
        for (String line : lines) {
            String command = line.trim();
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            print("> " + command);
            try {
                execute(tokens(command));
            } catch (Throwable e) {
                print("[error] " + message(e));
            }
        }
    }

    public static void print(String line) {
        sink.accept(line);
    }

    static String message(Throwable e) {
        while (e.getCause() != null && !(e instanceof KDBizException)) {
            e = e.getCause();
        }
        return e instanceof KDBizException || e instanceof IllegalArgumentException ? e.getMessage() : e.toString();
    }

    private static List<String> tokens(String command) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(command);
        while (m.find()) {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return tokens;
    }

    private static void execute(List<String> t) throws Throwable {
        String verb = t.get(0);
        switch (verb) {
            case "login":
                RequestContext.login(Long.parseLong(t.get(1)), Long.parseLong(t.get(2)));
                print("[login] user " + t.get(1) + " org " + t.get(2));
                break;
            case "new":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(t.get(1));
                for (String pair : t.subList(2, t.size())) {
                    String[] kv = pair.split("=", 2);
                    parameter.setCustomParam(kv[0], kv[1].matches("-?\\d+") ? (Object) Long.valueOf(kv[1]) : kv[1]);
                }
                show(parameter, STACK.peek());
                break;
            case "open":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(t.get(1));
                bill.setPkId(Long.valueOf(t.get(2)));
                show(bill, STACK.peek());
                break;
            case "list":
                list(t.get(1));
                break;
            case "set":
                View view = top();
                Meta.Entity owner = view.model.owner(t.get(1));
                Meta.Field field = owner == null ? null : owner.fields.get(t.get(1));
                if (field == null) {
                    throw new IllegalArgumentException("不能录入 " + t.get(1));
                }
                Object value = parse(field.type, t.get(2));
                view.model.setValue(t.get(1), "basedata".equals(field.type) ? field.convert(value) : value, t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "addrow":
                top().model.addRow(t.get(1));
                break;
            case "delrow":
                top().model.deleteRows(t.get(1), rows(t.subList(2, t.size())));
                break;
            case "select":
                select(top(), t.subList(1, t.size()));
                break;
            case "do":
                Operations.invoke(top(), t.get(1));
                break;
            case "click":
                ((Toolbar) top().getControl(t.get(1))).click(t.get(2));
                break;
            case "close":
                Operations.invoke(top(), "close");
                break;
            case "report":
                report(t.get(1), t.subList(2, t.size()));
                break;
            case "task":
                ((AbstractTask) instantiate(t.get(1))).execute(RequestContext.get(), new HashMap<>());
                print("[done] task " + t.get(1));
                break;
            case "show":
                show(top());
                break;
            default:
                throw new IllegalArgumentException("未知命令 " + verb);
        }
    }

    private static View top() {
        if (STACK.isEmpty()) {
            throw new IllegalArgumentException("没有打开的表单");
        }
        return STACK.peek();
    }

    static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("无法创建 " + className + "：" + e, e);
        }
    }

    /** 打开表单：带主键的单据参数装载该数据，否则新建数据（单据：创建人为当前用户、创建时间为现在） */
    static void show(FormShowParameter parameter, View parent) {
        Meta.Form form = Meta.form(parameter.getFormId());
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data;
        if (pk != null) {
            data = BusinessDataServiceHelper.loadSingle(pk, form.entity.key);
            if (data == null) {
                throw new IllegalArgumentException(form.id + " 没有主键为 " + pk + " 的数据");
            }
        } else {
            data = new DynamicObject(form.entity.type());
            if (form.entity.fields.containsKey("creator") && RequestContext.get().getCurrUserId() != 0) {
                data.set("creator", RequestContext.get().getCurrUserId());
                data.set("createtime", new Date());
            }
        }
        View view = new View(form, parameter, parent, false, data);
        STACK.push(view);
        print("[form] " + form.id + (pk == null ? "" : " " + pk));
        EventObject e = new EventObject(view);
        view.fire(p -> p.registerListener(e));
        if (pk == null) {
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.afterBindData(e));
    }

    /** 列表：列表插件的 setFilter 给出排序，打印各行（主键在前） */
    private static void list(String formId) {
        Meta.Form form = Meta.form(formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        View view = new View(form, parameter, STACK.peek(), true, null);
        STACK.push(view);
        print("[form] " + formId + " list");
        view.fire(p -> p.registerListener(new EventObject(view)));
        SetFilterEvent filter = new SetFilterEvent();
        view.fire(p -> ((AbstractListPlugin) p).setFilter(filter));
        for (DynamicObject object : BusinessDataServiceHelper.load(formId, "id", null, filter.getOrderBy())) {
            print("  " + object.getPkValue() + describe(object, form.entity));
        }
    }

    /** 关闭表单：beforeClosed，出栈，再把返回数据交给父表单的关闭回调 */
    static void close(View view) {
        view.fire(p -> p.beforeClosed(new BeforeClosedEvent(view)));
        STACK.remove(view);
        print("[closed] " + view.form.id);
        CloseCallBack callBack = view.parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view.parent, callBack.getActionId(), view.returnData));
        }
    }

    private static void select(View view, List<String> args) {
        if (view.list) {
            view.selected.clear();
            for (String pk : args) {
                view.selected.add(new ListSelectedRow(Long.valueOf(pk)));
            }
        } else {
            view.model.entry(args.get(0));
            view.gridSelections.put(args.get(0), rows(args.subList(1, args.size())));
        }
    }

    private static int[] rows(List<String> args) {
        return args.stream().flatMap(a -> java.util.Arrays.stream(a.split(","))).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    private static void report(String formId, List<String> args) throws Throwable {
        Meta.Form form = Meta.form(formId);
        ReportQueryParam param = new ReportQueryParam();
        for (String pair : args) {
            String[] kv = pair.split("=", 2);
            Meta.Field field = form.entity.fields.get(kv[0].split("\\.")[0]);
            if (field == null) {
                throw new IllegalArgumentException("报表 " + formId + " 没有过滤字段 " + kv[0]);
            }
            param.getFilter().getFilterItems().add(new FilterItemInfo(kv[0], parse(field.type, kv[1])));
        }
        DataSet rows = ((AbstractReportListDataPlugin) instantiate(form.reportPlugin)).query(param, null);
        List<Row> list = new ArrayList<>();
        rows.forEach(list::add);
        print("[report] " + formId + " " + list.size() + " rows");
        for (Row row : list) {
            StringBuilder text = new StringBuilder(" ");
            row.values().forEach((k, v) -> {
                if (v != null && !v.toString().trim().isEmpty()) {
                    text.append(' ').append(k).append('=').append(format(v));
                }
            });
            print(text.toString());
        }
    }

    private static void show(View view) {
        if (view.list) {
            throw new IllegalArgumentException("列表没有数据包，请用 list 查看");
        }
        DynamicObject data = view.model.getDataEntity();
        print("[data] " + view.form.id + " " + data.getPkValue() + describe(data, data.getDataEntityType().getEntity()));
        showEntries(data, data.getDataEntityType().getEntity(), "  ");
    }

    private static void showEntries(DynamicObject data, Meta.Entity entity, String indent) {
        for (Meta.Entity entry : entity.entries.values()) {
            List<DynamicObject> rows = data.getDynamicObjectCollection(entry.key);
            for (int i = 0; i < rows.size(); i++) {
                print(indent + entry.key + "[" + i + "]" + describe(rows.get(i), entry));
                showEntries(rows.get(i), entry, indent + "  ");
            }
        }
    }

    /** 数据包的非空字段：key=value */
    private static String describe(DynamicObject data, Meta.Entity entity) {
        StringBuilder text = new StringBuilder();
        for (Meta.Field field : entity.fields.values()) {
            Object value = data.get(field.key);
            if (value != null && !value.toString().trim().isEmpty() && !field.key.matches("creator|createtime")) {
                text.append(' ').append(field.key).append('=').append(format(value));
            }
        }
        return text.toString();
    }

    public static String format(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        } else if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    /** 脚本里的值：数字、yyyy-MM-dd[ HH:mm:ss]、today、today-3、today+1、month-1（上月一日）、null */
    private static Object parse(String type, String text) throws Exception {
        if ("null".equals(text)) {
            return null;
        }
        switch (type) {
            case "decimal":
                return new BigDecimal(text);
            case "integer":
                return Integer.valueOf(text);
            case "basedata":
                return Long.valueOf(text);
            case "date":
                Matcher relative = Pattern.compile("(today|month)([+-]\\d+)?").matcher(text);
                if (relative.matches()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
                    if ("month".equals(relative.group(1))) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    calendar.add("month".equals(relative.group(1)) ? Calendar.MONTH : Calendar.DATE, relative.group(2) == null ? 0 : Integer.parseInt(relative.group(2)));
                    return calendar.getTime();
                }
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            default:
                return text;
        }
    }
}
