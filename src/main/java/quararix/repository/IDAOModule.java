package quararix.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * The repository: Hibernate entities in one session and transaction per thread, plain JDBC for
 * the rest, backup and restore, and the spreadsheets of functions and hand-made indexes.
 */
public interface IDAOModule {
	void addPOJOClass(Class<?> clazz);

	List<?> findByNamedQuery(String name, Object[] params);

	int executeNamedQuery(String name, Object[] params);

	Object load(String entityName, Serializable id);

	Serializable save(Object obj);

	void update(Object obj);

	void delete(Object obj);

	List<?> findAll(Class<?> clazz);

	void flush();

	org.hibernate.Query createQuery(String hql);

	Map<String, String> getDBVersion();

	Connection getConnection();

	IRepository getRepository();

	void doCommit();

	void doRollback();

	void registerDAO(AbstractDAO<?, ?> dao);

	void backupRepository(OutputStream out, String denyTables) throws IOException;

	void restoreRepository(InputStream in) throws IOException;

	void exportManualIndex(OutputStream out) throws IOException;

	void exportDbFunctions(OutputStream out) throws IOException;

	void importManualIndex(InputStream in) throws IOException;
}
