/*
 * Links attachments to a field of an entity record in two places at once: one AttachRow database
 * row per attachment, and one Redis hash field per entity field. The hash sits under
 * Constant.PROJECT_KEY and its field key is "className_fieldName_entityId". That Redis value is an
 * AttachRow JSON whose attachmentId holds every linked id joined with commas. Lookups read only
 * Redis, resolving each id against the attachment metadata under Constant.UPLOAD_KEY, while saves
 * and deletes change both the database and Redis.
 */
package bap.plugins.upload.service;

import bap.core.service.BaseService;
import bap.plugins.upload.domain.AttachRow;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class AttachRowService extends BaseService {

	/**
	 * 保存实体和附件的关系
	 * 
	 * @param entityClass
	 * @param filedName
	 * @param entityId
	 * @param attachIdArr
	 */
	public void saveAttachRelation(Class<?> entityClass, String filedName, String entityId, String[] attachIdArr) {
		// A null id array saves nothing.
		if (attachIdArr != null) {
			Optional<String[]> optional = Optional.of(attachIdArr);
			optional.ifPresent(arr -> {
				// Each id gets its own database row, and the same Redis field is rewritten once
				// per id. For ["a","b"] the field ends up as row b's JSON with attachmentId "a,b".
				Arrays.asList(arr).stream().forEach(id -> {
					AttachRow arc = new AttachRow();
					arc.setAttachmentId(id);
					arc.setClassName(entityClass.getName());
					arc.setFiledName(filedName);
					arc.setRecordId(entityId);

					baseDao.save(arc);

					// 保存到redis中去
					HashMap<String, String> map = new HashMap<>();
					// 该字段的所有附件id以","连接存在同一个field中
					JSONObject row = (JSONObject) JSON.toJSON(arc);
					// The cached row carries every id from this call, not only the current row's
					// id.
					row.put("attachmentId", String.join(",", arr));
					map.put(entityClass.getName() + "_" + filedName + "_" + entityId, row.toJSONString());
					RedisUtil.sethash(Constant.PROJECT_KEY, map);
				});
			});
		}
	}

	/**
	 * 根据聚类名称，所使用的字段名，以及聚类所存放的id获取附件
	 * 
	 * @param className
	 * @param filedName 
	 * @param entityId
	 * @return
	 */
	public List<Attachment> getAttachmentList(String className, String filedName, String entityId) {
		// 从redis中获取
		String json = RedisUtil.gethash(Constant.PROJECT_KEY, className + "_" + filedName + "_" + entityId);
		List<Attachment> acs = new ArrayList<>();

		// A missing Redis field parses to null, so the method returns an empty list.
		AttachRow parseObject = JSON.parseObject(json, AttachRow.class);

		if(!ObjectUtils.isEmpty(parseObject)) {
			
			String attachmentId = parseObject.getAttachmentId();

			// 如果不为空
			if (StringUtil.isNotBlank(attachmentId)) {

				// "a,b" is split into "a" and "b" and each is looked up in order; ids with no
				// metadata under UPLOAD_KEY are skipped without error.
				String[] split = attachmentId.split(",");
				for (String attachmentid : split) {
					// 从redis中获取附件
					String attachmentJson = RedisUtil.gethash(Constant.UPLOAD_KEY, attachmentid);
					Attachment attachment = JSON.parseObject(attachmentJson, Attachment.class);
					if (attachment != null) {
						acs.add(attachment);
					}
				}

			}
		}
		
		return acs;
	}

	// 测试方法
	public static void main(String[] args) {

		AttachRow parseObject = JSON.parseObject("", AttachRow.class);
		System.out.println(parseObject);
	}

	/**
	 * 根据聚类名称，所使用的字段名，以及聚类所存放的id获取附件
	 * 
	 * @param entityClass
	 * @param filedName
	 * @param entityId
	 * @return 附件list
	 */
	public List<Attachment> getAttachmentList(Class<?> entityClass, String filedName, String entityId) {
		// Uses the fully qualified class name, matching the key that saveAttachRelation builds
		// with getName().
		return getAttachmentList(entityClass.getName(), filedName, entityId);
	}

	/**
	 * 删除附件和实体之间的关系
	 * 
	 * @param attachIdArr
	 */
	protected void deleteAttachmentRow(String[] attachIdArr) {
		// A null array makes Optional.of throw NullPointerException.
		Optional.of(attachIdArr).ifPresent(arr -> {
			Arrays.asList(arr).forEach(id -> {
				// 同时从redis中该字段的附件id里去掉它
				List<AttachRow> ars = baseDao.findByHql("from AttachRow ar where ar.attachmentId = ?", id);
				ars.forEach(ar -> {
					String field = ar.getClassName() + "_" + ar.getFiledName() + "_" + ar.getRecordId();
					JSONObject row = JSON.parseObject(RedisUtil.gethash(Constant.PROJECT_KEY, field));
					if (row != null) {
						// Removes the first matching id from the cached list, e.g. "a,b,c" minus
						// "b" becomes "a,c", and writes the list back.
						List<String> ids = new ArrayList<>(Arrays.asList(row.getString("attachmentId").split(",")));
						ids.remove(id);
						row.put("attachmentId", String.join(",", ids));
						HashMap<String, String> map = new HashMap<>();
						map.put(field, row.toJSONString());
						RedisUtil.sethash(Constant.PROJECT_KEY, map);
					}
				});
				// The relation rows are deleted only after every cached list has been updated,
				// since the query above needs them.
				String deleteHQL = "delete AttachRow ar where ar.attachmentId = ?";
				baseDao.execNoResultHql(deleteHQL, id);
			});
		});
	}

	/***
	 * 
	 * @param entityIdArr
	 * @param clazz
	 * @param filedName
	 * @param isDelAttach true表示同时删除附件
	 */
	public void deleteAttachmentRow(String[] entityIdArr, Class<?> clazz, String filedName, boolean isDelAttach) {
		Optional.of(entityIdArr).ifPresent(arr -> {
			Arrays.asList(arr).forEach(id -> {
				String hql = "from AttachRow ar where ar.recordId=? and ar.className=? and ar.filedName=?";
				// Finds every relation row for this entity id, class and field.
				List<AttachRow> ars = baseDao.findByHql(hql, id, clazz.getName(), filedName);
				ars.forEach(ar -> {
					if (isDelAttach) {
						// With isDelAttach set, the Attachment database record itself is also
						// removed by id.
						baseDao.execNoResultHql("delete from Attachment where id=?", ar.getAttachmentId());
					}
					// The whole Redis field for the entity field is dropped, so the cached list is
					// cleared rather than trimmed.
					RedisUtil.delhash(Constant.PROJECT_KEY, clazz.getName() + "_" + filedName + "_" + id);
					baseDao.delete(ar);
				});
			});
		});

	}

	public void updateAttachmentRow(Class<?> clazz, String filedName, String entityId, String[] attachIdArr) {
		// 先删除
		String deleteHQL = "delete AttachRow ar where ar.className=? and ar.recordId = ? and ar.filedName=? ";
		// Replacing a link set clears the database rows and the Redis field first, then saves the
		// new ids. A null array leaves the field with no attachments.
		baseDao.execNoResultHql(deleteHQL, clazz.getName(), entityId, filedName);
		RedisUtil.delhash(Constant.PROJECT_KEY, clazz.getName() + "_" + filedName + "_" + entityId);

		if (attachIdArr != null) {
			Optional.of(attachIdArr).ifPresent(arr -> {
				saveAttachRelation(clazz, filedName, entityId, attachIdArr);
			});
		}
	}

}
