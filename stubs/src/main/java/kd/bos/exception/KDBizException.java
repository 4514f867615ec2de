// 替身：苍穹 kd.bos.exception.KDBizException：业务异常，宿主把它显示为错误提示
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
