// 替身：苍穹 kd.bos.servicehelper.user.UserServiceHelper：头像地址 = 域名 + 图片下载路径 + 用户的图片字段
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class UserServiceHelper {

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            String picture = user == null ? null : user.getString("picturefield");
            if (picture != null) {
                paths.put(userId, (fullPath ? UrlService.getDomainContextUrl() : "") + "/attachment/downloadImage/" + picture);
            }
        }
        return paths;
    }
}
