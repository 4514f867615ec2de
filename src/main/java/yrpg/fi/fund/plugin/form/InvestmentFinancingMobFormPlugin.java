/*
 * Mobile approval view for investment financing bills, filled entirely in afterBindData. It titles
 * the page with the applicant's name and shows that user's avatar, fetched through
 * UserServiceHelper by primary key. It then picks a status label from billstatus and writes the
 * details label from the apply type and the entry row count. That label also decides whether the
 * arrow icon shows. attachmentInit copies attachments from the bill's attachmentpanel into the
 * mobile attachment control.
 */
package yrpg.fi.fund.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

/***
 * @description   投资理财信息 单据审批移动端
 */
public class InvestmentFinancingMobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    private static final String KEY_BOS_USER = "bos_user";
    /**
     * This is the form id used as the bill key for both getAttachments and upload.
     */
    private static final String INVESTMENT="yrpg_investment_financing";
    private static final Log log = LogFactory.getLog(InvestmentFinancingMobFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject applicant = (DynamicObject) this.getModel().getValue("yrpg_applicant");
        if (null!=applicant){
            Label processNameLabel = this.getControl("yrpg_processname");
            String applicantName=applicant.getString("name");
            processNameLabel.setText(applicantName+"的投资理财流程");

            Image userImage = this.getControl("yrpg_imageap");

            // The applicant is reloaded by primary key from bos_user, and only that record's
            // primary key is passed on for the avatar lookup.
            DynamicObject applyUser = BusinessDataServiceHelper.loadSingle(applicant.getPkValue(),KEY_BOS_USER);
            // 根据申请人设置头像
            if(null!= applyUser){
                String  userImageUrl = getUserImageFullPath((Long) applyUser.getPkValue());
                log.info("userImageUrl:{}",userImageUrl);
                userImage.setUrl(userImageUrl);
            }
        }

        // 审批动态 显示控件
        String billStatus = String.valueOf(this.getModel().getValue("billstatus"));
        // Status "A" or "B" shows label 1 and "C" shows label 2. Any other value leaves both
        // labels as the form defines them.
        if (StringUtils.equals("B",billStatus) || StringUtils.equals("A",billStatus)){
            this.getView().setVisible(Boolean.TRUE,new String[]{"yrpg_labelstatus1"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"yrpg_labelstatus2"});
        }else if (StringUtils.equals("C",billStatus)){
            this.getView().setVisible(Boolean.FALSE,new String[]{"yrpg_labelstatus1"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"yrpg_labelstatus2"});
        }

        // 审批动态 底下的动态箭头图标
        this.getView().setVisible(Boolean.FALSE,new String[]{"yrpg_vectorap"});
        // 明细（）中 数字 写入
        Label detailsLabel = this.getControl("yrpg_details");
        // With no entry rows, the details label keeps its designed text and the arrow stays hidden
        // from the line above.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntities)){
            // Only "1" and "2" are mapped to text; any other value is shown as is. For example,
            // type "1" with 3 rows gives "明细-定期理财 (3)".
            String applyType = String.valueOf(this.getModel().getValue("yrpg_apply_type"));
            if (StringUtils.equals("1",applyType)){
                applyType = "定期理财";
            }else if (StringUtils.equals("2",applyType)){
                applyType = "活期理财";
            }
            detailsLabel.setText("明细-"+applyType+" ("+entryEntities.size()+")");

            // 箭头 图标： 如果明细不止一条 则出现 箭头
            if (entryEntities.size()>1){
                this.getView().setVisible(Boolean.TRUE,new String[]{"yrpg_vectorap"});
            }else {
                this.getView().setVisible(Boolean.FALSE,new String[]{"yrpg_vectorap"});
            }

        }

    }

    /**
     * 获取用户头像的路径
     */
    private static String getUserImageFullPath(Long userId) {
        // The lookup takes a list of ids, so the single id is wrapped. The result is the path for
        // that id, or null when the returned map is empty.
        List<Long> id = new ArrayList<>( 1 );
        id.add( userId );
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath( id, true );
        return userAvatarPath.size()>0?userAvatarPath.get( userId ):null;
    }

    /**
     * 附件初始化方法
     */
    private void attachmentInit(){
        // 1、获取表单的附件列表
        DynamicObject  dataEntity = this.getModel().getDataEntity(true);
        // 第三个参数为控件key！
        List<Map<String, Object>> attachmentPanel = AttachmentServiceHelper.getAttachments(INVESTMENT,
                dataEntity.getPkValue(), "attachmentpanel");
        // The upload runs only when the PC panel has at least one attachment.
        if (null!=attachmentPanel && !attachmentPanel.isEmpty()){
            // 2、上传附件到移动端的附件控件
            AttachmentServiceHelper.upload(INVESTMENT,dataEntity.getPkValue(),"yrpg_attachmentpanelap",attachmentPanel);
        }
    }
}
