// 替身：苍穹 kd.bos.schedule.executor.AbstractTask：调度任务，宿主 task 命令如调度器一样调用
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
