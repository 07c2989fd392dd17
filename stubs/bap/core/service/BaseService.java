// Stand-in for the platform's service base: hands its services the DAO and a transaction per method.
package bap.core.service;

import bap.core.dao.BaseDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public abstract class BaseService {
	@Autowired
	protected BaseDao baseDao;
}
