// Stand-in for the platform's Hibernate DAO, with the members the plug-in calls.
package bap.core.dao;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class BaseDao {
	private static final Pattern JDBC_PARAM = Pattern.compile("\\?(?!\\d)");

	@PersistenceContext
	private EntityManager entityManager;

	public Session getSession() {
		return entityManager.unwrap(Session.class);
	}

	public void save(Object entity) {
		getSession().save(entity);
	}

	/** Deletes a detached entity too, such as one read back from Redis. */
	public void delete(Object entity) {
		Session session = getSession();
		session.delete(session.contains(entity) ? entity : session.merge(entity));
	}

	public void delete(Class<?> entityClass, Serializable id) {
		Object entity = getSession().get(entityClass, id);
		if (entity != null) {
			delete(entity);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findByHql(String hql, Object... params) {
		return (List<T>) query(hql, params).list();
	}

	public int execNoResultHql(String hql, Object... params) {
		return query(hql, params).executeUpdate();
	}

	/** Numbers the JDBC-style "?" placeholders, which Hibernate 5.3 and later reject, as ?1, ?2, ... */
	private Query<?> query(String hql, Object... params) {
		Matcher m = JDBC_PARAM.matcher(hql);
		StringBuffer numbered = new StringBuffer();
		for (int i = 1; m.find(); i++) {
			m.appendReplacement(numbered, "?" + i);
		}
		m.appendTail(numbered);
		Query<?> query = getSession().createQuery(numbered.toString());
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}
}
