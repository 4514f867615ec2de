// 替身：苍穹 kd.bos.context.RequestContext：宿主 login 命令登录的用户和组织
package kd.bos.context;

public class RequestContext {
    /**
     * One context for all threads, zeros until login, unlike the platform's per-request context.
     */
    private static RequestContext current = new RequestContext(0L, 0L);
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void login(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
