/*
 * Runs the repository for the whole program from one shared instance. Modules add entity classes
 * and every DAO registers itself; the first entity call then builds the session factory from the
 * connection settings. Entity calls, getConnection and the two exports share the calling thread's
 * session and transaction, so their work ends together through doCommit or doRollback. Upgrade,
 * backup and restore instead take a connection named res from ConnectionPool and manage it
 * themselves.
 */
package quararix.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.h2.tools.RunScript;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.IShutdownHook;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * The repository on H2 through Hibernate. Each thread has one session and one transaction, begun
 * on first use and ended by doCommit or doRollback; the request filter closes what is left. The
 * session factory is built on first use, once every module has added its entity classes.
 */
public class DAOModule implements IDAOModule, IShutdownHook {
	private static final Logger log = Logger.getLogger(DAOModule.class);

	/**
	 * Loads the plug-in classes named in the configuration and the upgrade tasks.
	 */
	public static ClassLoader classLoader = DAOModule.class.getClassLoader();

	private static DAOModule instance = new DAOModule();

	public static DAOModule getInstance() {
		return instance;
	}

	/**
	 * Hibernate reads these settings only when the session factory is built, while repository's
	 * connection info reads url and maxConnection at each call. The default url is an H2 file
	 * relative to the working directory.
	 */
	private String url = "jdbc:h2:./data/repository";
	private String user = "sa";
	private String password = "";
	private int maxConnection = 10;

	/**
	 * Filled before the factory exists; addPOJOClass refuses more afterwards, because a built
	 * factory's mappings are fixed.
	 */
	private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
	/**
	 * Every AbstractDAO adds itself from its constructor; the list is guarded by this object's
	 * lock in registerDAO and restoreRepository.
	 */
	private final List<AbstractDAO<?, ?>> daos = new ArrayList<AbstractDAO<?, ?>>();
	private SessionFactory sessionFactory;
	/**
	 * One session per thread, kept across commits; only doRollback removes it.
	 */
	private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();

	private final IRepository repository = new IRepository() {
		public DBType getDatabaseType() {
			return DBType.H2;
		}

		public IConnectionInfo getConnectionInfo() {
			return new IConnectionInfo() {
				public DBType getDriverType() {
					return DBType.H2;
				}

				public String getDriver() {
					return "org.h2.Driver";
				}

				public String getUrl() {
					return url;
				}

				public String getDbCharset() {
					return "UTF-8";
				}

				public int getMaxConnection() {
					return maxConnection;
				}
			};
		}
	};

	protected DAOModule() {
	}

	public void shutdown() {
		if (sessionFactory != null) {
			sessionFactory.close();
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public synchronized void addPOJOClass(Class<?> clazz) {
		// Every module must therefore add its classes before the first repository call.
		if (sessionFactory != null) {
			throw new IllegalStateException("The session factory is built already: " + clazz.getName());
		}
		pojoClasses.add(clazz);
	}

	public synchronized void registerDAO(AbstractDAO<?, ?> dao) {
		daos.add(dao);
	}

	/**
	 * Synchronized so concurrent first calls build a single factory.
	 */
	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
			cfg.setProperty("hibernate.connection.url", url);
			cfg.setProperty("hibernate.connection.username", user);
			cfg.setProperty("hibernate.connection.password", password);
			cfg.setProperty("hibernate.connection.pool_size", String.valueOf(maxConnection));
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
			for (Class<?> clazz : pojoClasses) {
				cfg.addAnnotatedClass(clazz);
			}
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * This thread's session, with a transaction begun.
	 */
	private Session getSession() {
		Session session = sessions.get();
		if (session == null) {
			session = getSessionFactory().openSession();
			sessions.set(session);
		}
		// After a commit the same session is reused and a new transaction starts here, so every
		// call runs inside some transaction.
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
		}
		return session;
	}

	public void doCommit() {
		Session session = sessions.get();
		// Nothing to do when this thread has done no repository work or has already committed.
		if (session != null && session.getTransaction().isActive()) {
			try {
				session.getTransaction().commit();
			} catch (RuntimeException e) {
				// A failed commit also closes the session, so the thread's next call starts a
				// fresh one; the error still reaches the caller.
				doRollback();
				throw e;
			}
		}
	}

	/**
	 * Rolls back what was not committed and closes this thread's session.
	 */
	public void doRollback() {
		Session session = sessions.get();
		if (session != null) {
			// Removed before closing, so even if rollback or close throws, the thread never reuses
			// this session.
			sessions.remove();
			try {
				Transaction tx = session.getTransaction();
				if (tx.isActive()) {
					tx.rollback();
				}
			} finally {
				session.close();
			}
		}
	}

	public List<?> findByNamedQuery(String name, Object[] params) {
		return setParameters(getSession().getNamedQuery(name), params).list();
	}

	public int executeNamedQuery(String name, Object[] params) {
		return setParameters(getSession().getNamedQuery(name), params).executeUpdate();
	}

	private Query<?> setParameters(Query<?> query, Object[] params) {
		// Binds params[i] at position i, so the first element goes to position 0; a null array
		// binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}

	public Object load(String entityName, Serializable id) {
		return getSession().get(entityName, id);
	}

	public Serializable save(Object obj) {
		return getSession().save(obj);
	}

	public void update(Object obj) {
		getSession().update(obj);
	}

	public void delete(Object obj) {
		getSession().delete(obj);
	}

	public List<?> findAll(Class<?> clazz) {
		return getSession().createQuery("from " + clazz.getName()).list();
	}

	public void flush() {
		getSession().flush();
	}

	/**
	 * Hibernate's newer query type extends this older interface, so the session's query is
	 * returned as it is.
	 */
	public org.hibernate.Query createQuery(String hql) {
		return getSession().createQuery(hql);
	}

	/**
	 * The connection of this thread's transaction; it stays open until the transaction ends.
	 */
	public Connection getConnection() {
		// Asking for it also begins the thread's transaction, so JDBC work through it ends with
		// doCommit or doRollback.
		return getSession().doReturningWork(conn -> conn);
	}

	public IRepository getRepository() {
		return repository;
	}

	public Map<String, String> getDBVersion() {
		Map<String, String> result = new HashMap<String, String>();
		// The statement and result set are closed here but not the connection, which belongs to
		// the session; upgradeModule stores each module's package name with its version in this
		// table.
		try (PreparedStatement prep = getConnection().prepareStatement("select c_key, c_value from t_systemconfig");
				ResultSet rs = prep.executeQuery()) {
			while (rs.next()) {
				result.put(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
		return result;
	}

	/**
	 * Brings the repository to the newest version of every module that has an upgrade chain: the
	 * package of the module's class holding upgrade.UpgradeTask_New. Each step runs in its own
	 * transaction with the storing of its new version; a step that fails ends that module's chain.
	 */
	public void upgrade(Collection<?> modules) {
		Connection conn = null;
		try {
			// A pool connection outside the Hibernate session, with manual commits so each step
			// and its version row commit together.
			conn = ConnectionPool.getInstance().getConnection("res");
			conn.setAutoCommit(false);
			// Created and committed on its own, so every module's chain can record versions in it.
			if (!UpgradeHelper.isTableExists(conn, "t_systemconfig")) {
				try (Statement stat = conn.createStatement()) {
					stat.executeUpdate(UpgradeHelper.getCreateSQL(DBType.H2, "t_systemconfig", new String[] { "c_key", "c_value" },
							new ValueType[] { ValueType.STRING, ValueType.STRING }, new boolean[] { false, true }, new String[] { "c_key" }));
				}
				conn.commit();
			}
			for (Object module : modules) {
				// A module is keyed by the package of its class; two modules in one package share
				// one chain, and the second pass starts from where the first stopped.
				upgradeModule(conn, module.getClass().getPackage().getName());
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			DbUtil.closeDBObject(null, null, conn);
		}
	}

	private void upgradeModule(Connection conn, String module) throws SQLException {
		// No row means the module was never upgraded, so its chain starts at UpgradeTask_New.
		String version = null;
		try (PreparedStatement prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?")) {
			prep.setString(1, module);
			try (ResultSet rs = prep.executeQuery()) {
				if (rs.next()) {
					version = rs.getString(1);
				}
			}
		}
		while (true) {
			// Example: module quararix.index at version 2.1 loads
			// quararix.index.upgrade.UpgradeTask_2_1; if that task's new version is 2.2, the next
			// pass loads UpgradeTask_2_2, and the chain ends when no class has the next name.
			String taskName = module + ".upgrade.UpgradeTask_" + (version == null ? "New" : version.replace('.', '_'));
			UpgradeTask task;
			try {
				// The task needs an accessible no-argument constructor. A missing class is the
				// normal end of a chain; any other reflection failure stops the whole upgrade.
				task = (UpgradeTask) classLoader.loadClass(taskName).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				return;
			} catch (ReflectiveOperationException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(taskName);
			}
			// A step reporting failure has its uncommitted changes rolled back and ends only this
			// module's chain; upgrade goes on with the next module.
			if (!task.doUpgrade(conn, DBType.H2)) {
				conn.rollback();
				log.error("Upgrade module '" + module + "' to " + task.getNewVersion() + " fail.");
				return;
			}
			// Both statements take the value first and the key second, so the same two bindings
			// serve the first step's insert and later steps' update.
			String sql = version == null ? "insert into t_systemconfig (c_value, c_key) values (?, ?)" : "update t_systemconfig set c_value = ? where c_key = ?";
			try (PreparedStatement prep = conn.prepareStatement(sql)) {
				prep.setString(1, task.getNewVersion());
				prep.setString(2, module);
				prep.executeUpdate();
			}
			conn.commit();
			log.info("Upgraded module '" + module + "' to " + task.getNewVersion());
			version = task.getNewVersion();
		}
	}

	/**
	 * A zip whose first entry, repository.sql, is an H2 script that drops and recreates every
	 * table but those in the comma list denyTables, with their rows.
	 */
	public void backupRepository(OutputStream out, String denyTables) throws IOException {
		// Case-insensitive, since H2 stores unquoted names in upper case; e.g. denyTables " t_log
		// , t_audit " leaves out T_LOG and T_AUDIT.
		Set<String> deny = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if (!StringUtil.isNullOrEmpty(denyTables)) {
			for (String table : StringUtil.split(denyTables, ",")) {
				deny.add(table.trim());
			}
		}
		// Only finished, not closed, so the caller's stream stays open.
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("repository.sql"));
		// Never closed, since that would close the zip and the caller's stream; it is flushed
		// before the entry closes.
		Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
		try (Connection conn = ConnectionPool.getInstance().getConnection("res")) {
			StringBuilder tables = new StringBuilder();
			for (String table : getTables(conn.getMetaData())) {
				if (!deny.contains(table)) {
					// Names come quoted from the metadata, so their exact case reaches SCRIPT.
					tables.append(tables.length() == 0 ? "" : ", ").append('"').append(table).append('"');
				}
			}
			// When every table is denied, no script runs and repository.sql is empty.
			if (tables.length() > 0) {
				// H2's SCRIPT returns one statement per row; NOPASSWORDS and NOSETTINGS leave out
				// user passwords and database settings, and DROP puts a drop before each create.
				try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery("SCRIPT NOPASSWORDS NOSETTINGS DROP TABLE " + tables)) {
					while (rs.next()) {
						writer.write(rs.getString(1));
						writer.write('\n');
					}
				}
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
		writer.flush();
		zip.closeEntry();
		zip.finish();
	}

	/**
	 * Runs a backup's script, which replaces the tables it holds. This thread's session is closed
	 * first, and afterwards no cache keeps an answer from before.
	 */
	public void restoreRepository(InputStream in) throws IOException {
		// This leaves no open transaction of this thread overlapping the script; sessions of other
		// threads are not touched.
		doRollback();
		try (Connection conn = ConnectionPool.getInstance().getConnection("res")) {
			RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			// In finally, so caches are cleared even when the script fails part way after
			// replacing some tables; the lock is the one registerDAO takes.
			synchronized (this) {
				for (AbstractDAO<?, ?> dao : daos) {
					dao.nullCache.clear();
				}
			}
			CacheBuilderFactory.createCacheBuilder().clearAll();
		}
	}

	private List<String> getTables(DatabaseMetaData meta) throws SQLException {
		List<String> result = new ArrayList<String>();
		// Tables of every schema, named as the database stores them, in the order the driver
		// returns.
		try (ResultSet rs = meta.getTables(null, null, null, new String[] { "TABLE" })) {
			while (rs.next()) {
				result.add(rs.getString("TABLE_NAME"));
			}
		}
		return result;
	}

	/**
	 * db_functions.xls: a header row, then id, name, alias, description and category (the parent's
	 * id) of each FUNCTION node.
	 */
	public void exportDbFunctions(OutputStream out) throws IOException {
		Workbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("functions");
		addRow(sheet, "id", "name", "alias", "description", "category");
		// Runs on the thread's transaction connection, so it also sees this thread's uncommitted
		// changes.
		try (PreparedStatement prep = getConnection().prepareStatement(
				"select c_resid, c_resname, c_resalias, c_resdesc, c_pid from t_restree where c_restype = ? order by c_pid, c_resname")) {
			prep.setString(1, "FUNCTION");
			try (ResultSet rs = prep.executeQuery()) {
				while (rs.next()) {
					addRow(sheet, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
				}
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
		book.write(out);
		book.close();
	}

	/**
	 * manual.xls: a header row, then table, index, column and position of each column of the
	 * indexes on the t_ tables that are not a primary key.
	 */
	public void exportManualIndex(OutputStream out) throws IOException {
		Workbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("indexes");
		addRow(sheet, "table", "index", "column", "position");
		try {
			// Each index gives one row per column, in the order getManualIndexes collects them.
			for (Map.Entry<String, List<String[]>> index : getManualIndexes(getConnection().getMetaData()).entrySet()) {
				for (String[] column : index.getValue()) {
					addRow(sheet, column);
				}
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
		book.write(out);
		book.close();
	}

	/**
	 * Creates each index of a manual.xls sheet that the repository lacks. Table and column names
	 * are taken from the repository's own, so a name that does not exist leaves its index out.
	 */
	public void importManualIndex(InputStream in) throws IOException {
		Workbook book = new HSSFWorkbook(in);
		Map<String, List<String[]>> wanted = new LinkedHashMap<String, List<String[]>>();
		// Reads only the first sheet; row 0 is the header, and rows with no index name are
		// skipped. The position column is not read, so an index's columns keep the order of their
		// rows.
		for (Row row : book.getSheetAt(0)) {
			if (row.getRowNum() > 0 && row.getCell(1) != null) {
				String[] column = { row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue(), row.getCell(2).getStringCellValue() };
				// Grouped under upper-cased table and index, so rows differing only in case form
				// one index; e.g. t_res/idx_a/c_1 and T_RES/IDX_A/c_2 give one index over both
				// columns.
				wanted.computeIfAbsent(column[0].toUpperCase() + "." + column[1].toUpperCase(), key -> new ArrayList<String[]>()).add(column);
			}
		}
		book.close();
		try {
			Connection conn = getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			List<String> tables = getTables(meta);
			Set<String> existing = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (String table : tables) {
				// Existing names are kept as table.index and compared without case, matching the
				// keys built above.
				try (ResultSet rs = meta.getIndexInfo(null, null, table, false, false)) {
					while (rs.next()) {
						existing.add(table + "." + rs.getString("INDEX_NAME"));
					}
				}
			}
			for (Map.Entry<String, List<String[]>> index : wanted.entrySet()) {
				String[] first = index.getValue().get(0);
				String table = findName(tables, first[0]);
				// The index name goes unquoted into SQL, so only a plain identifier passes; idx
				// res or idx-a is skipped.
				if (table == null || existing.contains(index.getKey()) || !first[1].matches("[A-Za-z_][A-Za-z0-9_]*")) {
					continue;
				}
				List<String> tableColumns = new ArrayList<String>();
				try (ResultSet rs = meta.getColumns(null, null, table, null)) {
					while (rs.next()) {
						tableColumns.add(rs.getString("COLUMN_NAME"));
					}
				}
				StringBuilder columns = new StringBuilder();
				for (String[] column : index.getValue()) {
					String name = findName(tableColumns, column[2]);
					// One unknown column drops the whole index rather than creating it over fewer
					// columns.
					if (name == null) {
						columns = null;
						break;
					}
					columns.append(columns.length() == 0 ? "" : ", ").append('"').append(name).append('"');
				}
				if (columns != null) {
					try (Statement stat = conn.createStatement()) {
						// Example: idx_a on t_res over c_1 and c_2 runs create index idx_a on
						// "T_RES" ("C_1", "C_2"), with names as the repository spells them.
						stat.executeUpdate("create index " + first[1] + " on \"" + table + "\" (" + columns + ")");
					}
				}
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	/**
	 * Returns the list's own spelling of the first case-insensitive match, or null if none.
	 */
	private static String findName(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The indexes of the t_ tables that are not the primary key's, by table and index name, each
	 * with its columns as rows of table, index, column and position. The primary key's index is
	 * the unique one over exactly the key's columns.
	 */
	private Map<String, List<String[]>> getManualIndexes(DatabaseMetaData meta) throws SQLException {
		Map<String, List<String[]>> result = new LinkedHashMap<String, List<String[]>>();
		for (String table : getTables(meta)) {
			if (!table.toLowerCase().startsWith("t_")) {
				continue;
			}
			// Sorted sets, so comparing them with an index's columns ignores column order.
			Set<String> keyColumns = new TreeSet<String>();
			try (ResultSet rs = meta.getPrimaryKeys(null, null, table)) {
				while (rs.next()) {
					keyColumns.add(rs.getString("COLUMN_NAME"));
				}
			}
			Map<String, List<String[]>> indexes = new LinkedHashMap<String, List<String[]>>();
			Set<String> unique = new TreeSet<String>();
			try (ResultSet rs = meta.getIndexInfo(null, null, table, false, false)) {
				while (rs.next()) {
					// Rows without an index name, such as table statistics some drivers report,
					// belong to no index.
					if (rs.getString("INDEX_NAME") == null) {
						continue;
					}
					String index = rs.getString("INDEX_NAME");
					if (!rs.getBoolean("NON_UNIQUE")) {
						unique.add(index);
					}
					indexes.computeIfAbsent(index, key -> new ArrayList<String[]>())
							.add(new String[] { table, index, rs.getString("COLUMN_NAME"), String.valueOf(rs.getShort("ORDINAL_POSITION")) });
				}
			}
			for (Map.Entry<String, List<String[]>> index : indexes.entrySet()) {
				Set<String> columns = new TreeSet<String>();
				for (String[] column : index.getValue()) {
					columns.add(column[2]);
				}
				// Example: with key C_ID, a unique index on C_ID is the key's and is left out; a
				// unique index on C_ID and C_X, or a non-unique one on C_ID, is kept.
				if (!(unique.contains(index.getKey()) && columns.equals(keyColumns))) {
					result.put(table + "." + index.getKey(), index.getValue());
				}
			}
		}
		return result;
	}

	private static void addRow(Sheet sheet, String... values) {
		// Rows are only added here, without gaps, so the physical row count is the next free
		// index: the header at 0, then 1, 2 and so on.
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}
}
