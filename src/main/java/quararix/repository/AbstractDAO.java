package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores the entities of one class through the DAO module. Ids that a load did not find are
 * remembered in nullCache and answered without a query, until a save of that id,
 * removeFromNullCache, or a repository restore.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {
	private final IDAOModule daoModule;

	private final Class<T> entityClass;

	protected Set<ID> nullCache = Collections.synchronizedSet(new HashSet<ID>());

	@SuppressWarnings("unchecked")
	public AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		daoModule.registerDAO(this);
	}

	@SuppressWarnings("unchecked")
	public T load(ID id) {
		if (id == null || nullCache.contains(id)) {
			return null;
		}
		T obj = (T) daoModule.load(entityClass.getName(), id);
		if (obj == null) {
			nullCache.add(id);
		}
		return obj;
	}

	public void save(T obj) {
		if (obj instanceof IResourceDate) {
			IResourceDate res = (IResourceDate) obj;
			Date now = new Date();
			if (res.getCreatedDate() == null) {
				res.setCreatedDate(now);
			}
			if (res.getLastModifiedDate() == null) {
				res.setLastModifiedDate(now);
			}
		}
		nullCache.remove(daoModule.save(obj));
	}

	public void update(T obj) {
		if (obj instanceof IResourceDate) {
			((IResourceDate) obj).setLastModifiedDate(new Date());
		}
		daoModule.update(obj);
	}

	public void delete(T obj) {
		daoModule.delete(obj);
	}

	public void deleteById(ID id) {
		T obj = load(id);
		if (obj != null) {
			delete(obj);
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return (List<T>) daoModule.findAll(entityClass);
	}

	@SuppressWarnings("unchecked")
	public List<T> findByNamedQuery(String name, Object[] params) {
		return (List<T>) daoModule.findByNamedQuery(name, params);
	}

	public int executeNamedQuery(String name, Object[] params) {
		return daoModule.executeNamedQuery(name, params);
	}

	/**
	 * Removes the links other resources hold to this one; a resource type's DAO overrides it.
	 */
	public void deleteLinks(String id) {
	}

	/**
	 * Deletes what belongs to the resource of that id; a DAO that cascades overrides it.
	 */
	public void deleteByResourceId(String id) {
	}

	public void removeFromNullCache(ID id) {
		nullCache.remove(id);
	}
}
