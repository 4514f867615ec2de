// 替身：苍穹 kd.bos.db.DBRoute：替身只有一个库，路由只记名字
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
