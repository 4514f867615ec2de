// 替身：苍穹 kd.bos.url.UrlService：域名取系统属性 kd.domain.url
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp");
    }
}
