/*
 * Runs the final save of an uploaded Attachment in one transaction. Every AbstractAttachBusiness
 * bean in the Spring context gets saveBefore. The attachment is then persisted and its JSON is
 * stored in the Redis hash under Constant.UPLOAD_KEY, keyed by id. Finally every bean gets
 * saveAfter.
 */
package bap.plugins.upload.utils.operation;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 对于保存后最终主要的操作类，例如往redis中添加临时数据，分类其他逻辑
 */
@Service
public class FinalOperationService extends BaseService {

    /**
     * 上传分片完成后，最终操作执行处理业务类
     * @param att 文件对象
     * @return 文件实例
     */
    @Transactional
    public Attachment handle(Attachment att){
        //获取对应的实现类
        Map<String, AbstractAttachBusiness> beanMap = SpringContextHolder.getBeansOfType(AbstractAttachBusiness.class);
        // The attachments returned by the hooks are discarded, so only changes made to att itself
        // take effect; with a null map nothing is saved or cached.
        if(beanMap != null){
            // before处理
            beanMap.forEach((k,v) -> v.saveBefore(att));
            // 保存
            baseDao.save(att);

            // 通用处理逻辑
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(att.getId(), att.toJSONString());
            //临时文件
            RedisUtil.sethash(Constant.UPLOAD_KEY,map);

            // after处理
            beanMap.forEach((k,v) -> v.saveAfter(att));
        }
        return att;
    }
}
