// 替身：苍穹的元数据服务 —— 从类路径 metadata/*.xml 读出表单、实体、字段、分录、插件、操作和控件
package cosmic;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Meta {
    private static Map<String, Form> forms;

    /** 一个字段：key、类型（text | decimal | integer | date | basedata）、引用的表单、默认值、列名 */
    public static class Field {
        public final String key;
        public final String type;
        public final String ref;
        public final Object def;
        public final String column;

        Field(String key, String type, String ref, String def, String column) {
            this.key = key;
            this.type = type;
            this.ref = ref;
            this.column = column;
            this.def = def;
        }

        /** 把外来的值转换成字段类型的值 */
        public Object convert(Object value) {
            switch (type) {
                case "text":
                    return value == null ? null : String.valueOf(value);
                case "decimal":
                    return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
                case "integer":
                    return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
                case "date":
                    return value == null ? null : new Date(((Date) value).getTime());
                case "basedata":
                    if (value == null || value instanceof DynamicObject) {
                        return value;
                    }
                    long pk = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
                    return pk == 0 ? null : DynamicObject.reference(form(ref).entity.type(), pk);
                default:
                    throw new IllegalStateException("未知字段类型 " + type);
            }
        }
    }

    /** 单据头或分录：字段、下级分录、表名、主键列和上级列 */
    public static class Entity {
        public final String key;
        public final String table;
        public final Entity parent;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public final Map<String, Entity> entries = new LinkedHashMap<>();
        private DynamicObjectType type;

        Entity(String key, String table, Entity parent) {
            this.key = key;
            this.table = table;
            this.parent = parent;
        }

        public DynamicObjectType type() {
            if (type == null) {
                type = new DynamicObjectType(this);
            }
            return type;
        }

        public String pkColumn() {
            return parent == null ? "fid" : parent.parent == null ? "fentryid" : "fdetailid";
        }

        public String parentColumn() {
            return parent == null ? null : parent.pkColumn();
        }

        /** 本实体及下级分录里的字段 */
        public Field findField(String fieldKey) {
            if (fields.containsKey(fieldKey)) {
                return fields.get(fieldKey);
            }
            for (Entity entry : entries.values()) {
                Field field = entry.findField(fieldKey);
                if (field != null) {
                    return field;
                }
            }
            return null;
        }

        /** 字段所在的实体（单据头、分录或子分录） */
        public Entity ownerOf(String fieldKey) {
            if (fields.containsKey(fieldKey)) {
                return this;
            }
            for (Entity entry : entries.values()) {
                Entity owner = entry.ownerOf(fieldKey);
                if (owner != null) {
                    return owner;
                }
            }
            return null;
        }

        public Entity findEntry(String entryKey) {
            for (Entity entry : entries.values()) {
                Entity found = entry.key.equals(entryKey) ? entry : entry.findEntry(entryKey);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /** 一张表单：类别（bill | basedata | dynamic | report）、实体、插件、操作、控件 */
    public static class Form {
        public String id;
        public String kind;
        public Entity entity;
        public String entityOf;
        public final List<String> plugins = new ArrayList<>();
        public final List<String> listPlugins = new ArrayList<>();
        public String reportPlugin;
        public final Map<String, List<String>> operations = new LinkedHashMap<>();
        public final Map<String, String> controls = new LinkedHashMap<>();

        public boolean hasTable() {
            return entity.table != null;
        }
    }

    public static synchronized Map<String, Form> forms() {
        if (forms == null) {
            forms = new LinkedHashMap<>();
            try {
                for (String resource : resources()) {
                    try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource)) {
                        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                        Form form = readForm(root);
                        forms.put(form.id, form);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("元数据读取失败：" + e.getMessage(), e);
            }
            for (Form form : forms.values()) {
                if (form.entityOf != null) {
                    form.entity = forms.get(form.entityOf).entity;
                }
            }
        }
        return forms;
    }

    public static Form form(String formId) {
        Form form = forms().get(formId);
        if (form == null) {
            throw new IllegalArgumentException("未知表单 " + formId);
        }
        return form;
    }

    private static Form readForm(Element root) {
        Form form = new Form();
        form.id = root.getAttribute("id");
        form.kind = root.getAttribute("kind");
        form.entityOf = root.hasAttribute("entity") ? root.getAttribute("entity") : null;
        String table = root.hasAttribute("table") ? root.getAttribute("table") : null;
        form.entity = new Entity(form.id, table, null);
        if ("bill".equals(form.kind)) {
            addSystem(form.entity, "billno", "text", null, null, "fbillno");
            addSystem(form.entity, "billstatus", "text", null, "A", "fbillstatus");
            addSystem(form.entity, "creator", "basedata", "bos_user", null, "fcreatorid");
            addSystem(form.entity, "createtime", "date", null, null, "fcreatetime");
            addSystem(form.entity, "org", "basedata", "bos_org", null, "forgid");
        } else if ("basedata".equals(form.kind)) {
            addSystem(form.entity, "number", "text", null, null, "fnumber");
            addSystem(form.entity, "name", "text", null, null, "fname");
            addSystem(form.entity, "enable", "text", null, "1", "fenable");
            addSystem(form.entity, "creator", "basedata", "bos_user", null, "fcreatorid");
            addSystem(form.entity, "createtime", "date", null, null, "fcreatetime");
        }
        for (Element child : children(root)) {
            switch (child.getTagName()) {
                case "plugin":
                    form.plugins.add(child.getAttribute("class"));
                    break;
                case "listplugin":
                    form.listPlugins.add(child.getAttribute("class"));
                    break;
                case "reportplugin":
                    form.reportPlugin = child.getAttribute("class");
                    break;
                case "operation":
                    List<String> opPlugins = new ArrayList<>();
                    for (Element plugin : children(child)) {
                        opPlugins.add(plugin.getAttribute("class"));
                    }
                    form.operations.put(child.getAttribute("key"), opPlugins);
                    break;
                case "control":
                    form.controls.put(child.getAttribute("key"), child.getAttribute("type"));
                    break;
                default:
                    readMember(form.entity, child);
            }
        }
        return form;
    }

    private static void readMember(Entity entity, Element element) {
        if ("field".equals(element.getTagName())) {
            String key = element.getAttribute("key");
            addSystem(entity, key, element.getAttribute("type"), element.hasAttribute("ref") ? element.getAttribute("ref") : null,
                    element.hasAttribute("default") ? element.getAttribute("default") : null, "fk_" + key);
        } else if ("entry".equals(element.getTagName())) {
            Entity entry = new Entity(element.getAttribute("key"), element.hasAttribute("table") ? element.getAttribute("table") : null, entity);
            addSystem(entry, "seq", "integer", null, null, "fseq");
            entity.entries.put(entry.key, entry);
            for (Element child : children(element)) {
                readMember(entry, child);
            }
        }
    }

    private static void addSystem(Entity entity, String key, String type, String ref, String def, String column) {
        entity.fields.put(key, new Field(key, type, ref, def, column));
    }

    private static List<Element> children(Element element) {
        List<Element> list = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** 类路径上所有 metadata/*.xml（目录或 jar 中） */
    private static List<String> resources() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith("metadata/") && name.endsWith(".xml")) {
                        names.add(name);
                    }
                }
            } else {
                Path dir = Paths.get(url.toURI());
                try (Stream<Path> files = Files.list(dir)) {
                    files.filter(p -> p.toString().endsWith(".xml")).forEach(p -> names.add("metadata/" + p.getFileName()));
                }
            }
        }
        return names;
    }
}
