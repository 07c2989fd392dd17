package bap.plugins.upload.utils.operation;

import bap.plugins.upload.domain.Attachment;

/**
 * 文件上传保存时进行操作的业务类
 */
public interface AbstractAttachBusiness {

    /**
     * 执行上传保存附件到disk之前的操作
     * @param attachment 附件对象
     * @return 返回一个执行新的附件
     */
    Attachment saveBefore(Attachment attachment);

    /**
     * 执行上传保存附件至DISK之后的操作
     * @param attachment 附件对象
     * @return 返回一个执行之后的附件
     */
    Attachment saveAfter(Attachment attachment);
}
