// 替身：苍穹 kd.bos.servicehelper.AttachmentServiceHelper：按表单、主键、附件面板保存附件列表（内存中）
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        return ATTACHMENTS.getOrDefault(formId + "/" + pk + "/" + panelKey, new ArrayList<>());
    }

    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        ATTACHMENTS.computeIfAbsent(formId + "/" + pk + "/" + panelKey, k -> new ArrayList<>()).addAll(attachments);
    }
}
