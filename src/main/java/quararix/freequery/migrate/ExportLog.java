/*
 * Collects diagnostics for a running server into zip archives. A full export writes version text,
 * system properties, the config file, a thread dump, a live-object heap histogram, session and
 * pool details, optional trace data, listener output, saved periodic thread dumps and the log4j
 * file logs. Thread dumps come from a javacore request when the was.install.root property is set,
 * then from the attach API, then from an in-process walk of Thread.getAllStackTraces; heap dumps
 * and histograms use the attach API only. Static state holds one timer that writes a thread dump
 * file at a fixed interval into a lazily resolved folder and prunes files older than three days.
 * Attach work is serialized on the class lock, which the static synchronized methods share.
 */
package quararix.freequery.migrate;

import com.sun.tools.attach.spi.AttachProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.xml.sax.SAXException;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.IExportLogListener;
import quararix.catalogtree.OperationLog;
import quararix.catalogtree.OperationType;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.Framework;
import quararix.repository.IRepository;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.PropertiesUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

import sun.tools.attach.HotSpotVirtualMachine;

public class ExportLog
{
	private final static Logger log = Logger.getLogger(ExportLog.class);

	private static final String THREAD_DUMP_FOLDER_NAME = "threaddump";

	/**
	 * Set on first use by getThreadDumpBaseLogPath to the canonical (or absolute) path of the
	 * threaddump folder under the monitor logs dir, ending in the file separator, and never
	 * recomputed after that.
	 */
	private static String threadDumpBaseLogPath = null;
	/**
	 * Cached folder built from that path the first time getThreamDumpDir runs.
	 */
	private static File threadDumpDir = null;

	/**
	 * Non-null exactly while periodic dumping is scheduled; isThreadDumping reads this.
	 */
	private static Timer threadDumpTimer = null;

	/**
	 * Seconds between dumps for the current schedule, or -1 when stopped.
	 */
	private static int dumpInterval = -1;

	public static synchronized void startThreadDump(int seconds)
	{
		stopThreadDump(); // 先把之前的取消掉

		// A new timer is made on every start, because a cancelled Timer cannot schedule tasks
		// again.
		threadDumpTimer = new Timer("Thread Dump Timer");
		final File dumpDir = getThreamDumpDir();
		// Zero or negative seconds fall back to 600, i.e. ten minutes.
		if (seconds < 1)
		{
			seconds = 10 * 60;
		}
		dumpInterval = seconds;
		// Runs at once (delay 0) and then every seconds*1000 milliseconds; the long literal keeps
		// the product in long arithmetic, e.g. 600 gives 600000.
		threadDumpTimer.schedule(new TimerTask()
		{
			// Day-of-month of the last prune; starting at -1 makes the very first run prune old
			// files.
			private int lastDate = -1;
			private Calendar cal = Calendar.getInstance();

			@Override
			public void run()
			{
				try
				{
					// mkdirs runs again on each tick in case the cached folder was removed.
					dumpDir.mkdirs();
					// Each file is named by the tick's timestamp, which removeThreamDumpOldFile
					// uses to order files by age.
					File file = new File(dumpDir, getFormatDate(new Date()));
					FileOutputStream fos = new FileOutputStream(file);
					new ExportLog().exportThreadDumpInfo(fos);
					fos.close();

					cal.setTime(new Date());
					// Only the day-of-month is compared, so pruning happens on the first tick of
					// each new day.
					if (cal.get(Calendar.DAY_OF_MONTH) != lastDate)
					{
						lastDate = cal.get(Calendar.DAY_OF_MONTH);
						removeThreamDumpOldFile(); // 释放线程调用栈持续输出到文件，需要在每一天结束的时刻删除旧文件防止磁盘被塞满
					}
				}
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}, 0, seconds * 1000l);
	}

	/**
	 * The pattern puts the year first and zero-pads every field, so plain string order of these
	 * names follows time order; underscores stand in for colons, which are not allowed in Windows
	 * file names.
	 */
	private static String getFormatDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(date) + ".txt";
	}

	//只保留两天的导出临时文件，三天之前的数据视为无效数据清理掉
	public synchronized static void removeThreamDumpOldFile()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int days = 3;
		// Setting a day-of-month below 1 relies on the lenient Calendar rolling back into the
		// previous month, e.g. day 2 minus 3 gives -1, the second-to-last day of the prior month.
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - days);
		String dateStr = getFormatDate(c.getTime());
		File[] files = getThreamDumpDir().listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Lexicographic compare against the name for the same moment three days back; any
				// file in the folder whose name sorts earlier is deleted, whoever made it.
				if (file.getName().compareTo(dateStr) < 0)
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * Seconds of the active schedule, or -1 before any start and after stopThreadDump.
	 */
	public synchronized static int getThreadDumpInterval()
	{
		return dumpInterval;
	}

	public synchronized static void stopThreadDump()
	{
		// With no timer running this only resets the interval.
		dumpInterval = -1;
		if (threadDumpTimer != null)
		{
			threadDumpTimer.cancel();
			threadDumpTimer = null;
		}
	}

	/**
	 * The folder is created on the first call; later calls return the cached object without
	 * checking that it still exists.
	 */
	public synchronized static File getThreamDumpDir()
	{
		if (threadDumpDir == null)
		{
			threadDumpDir = new File(getThreadDumpBaseLogPath());
			threadDumpDir.mkdirs();
		}
		return threadDumpDir;
	}

	public synchronized static boolean isThreadDumping()
	{
		return threadDumpTimer != null;
	}

	private synchronized static String getThreadDumpBaseLogPath()
	{
		if (threadDumpBaseLogPath == null)
		{
			String dir = ServerUtil.getMonitorLogsDir();
			File file = new File(dir, THREAD_DUMP_FOLDER_NAME);
			try
			{
				// Canonical resolution removes relative parts and links; if it fails, the absolute
				// path is used instead.
				threadDumpBaseLogPath = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				threadDumpBaseLogPath = file.getAbsolutePath();
			}
			threadDumpBaseLogPath += System.getProperty("file.separator");
		}
		return threadDumpBaseLogPath;
	}

	/**
	 * Zips each file of the thread dump folder as an entry named by its file name. When the folder
	 * is empty or cannot be listed, nothing at all is written to the stream, not even an empty
	 * archive. Closing the zip closes the caller's stream too.
	 */
	public void exportThreadDumps(OutputStream os) throws IOException
	{
		File threadDumps = getThreamDumpDir();
		if (threadDumps != null)
		{
			File[] fs = threadDumps.listFiles();
			if (fs != null && fs.length != 0)
			{
				ZipOutputStream zos = new ZipOutputStream(os);
				for (File f : fs)
				{
					writeFully(zos, f);
				}
				zos.close();
			}
		}
	}

	public void export(OutputStream oos) throws Exception
	{
		// The one-argument form uses state "1", which also bundles the saved periodic thread
		// dumps.
		export(oos, "1");
	}

	/**
	 * Entries go into one archive in a fixed order; each helper opens and closes its own entry,
	 * and closing the zip at the end closes the caller's stream. Only state "1" adds the saved
	 * periodic dumps, as a nested zip entry. Then the current and rolled files of the first log4j
	 * FileAppender found from the "quararix" logger upward are added, and an operation log entry
	 * is recorded last.
	 */
	public void export(OutputStream oos, String state) throws Exception
	{
		// 执行垃圾回收，以释放一些无效对象，便于分析
		System.gc();

		ZipOutputStream zip = new ZipOutputStream(oos);
		exportVersions(zip);
		exportSystemProperties(zip);
		exportSystemConfig(zip);
		// A failure while dumping threads is logged and leaves ThreadDump.txt short instead of
		// ending the export.
		exportThreadDump(zip);
		// Runtime failures and errors are logged inside exportHeapDump; an IOException still
		// propagates.
		exportHeapDump(zip);
		exportSessionInfos(zip);
		exportPools(zip);
		exportTrace(zip);

		// Every registered listener writes into the same stream and must open and close its own
		// entries.
		for (IExportLogListener listener : CatalogTreeModule.getInstance().getExportLogListeners())
		{
			listener.export(zip);
		}

		// Kept for the ProductName init parameter that names the heap dump log further down.
		ServletContext context = CatalogTreeModule.getInstance().getStateModule().getSession().getServletContext();
		if ("1".equals(state))
		{
			// createTempFile adds a unique middle part, so the nested entry's name differs from
			// one export to the next.
			File tmp = File.createTempFile("ThreadDumps", ".zip");
			tmp.deleteOnExit();
			try (FileOutputStream tmpOut = new FileOutputStream(tmp))
			{
				exportThreadDumps(tmpOut); // 先把线程调用栈导出为文件
			}
			//这里要先把线程调用栈导出为文件，不要直接导出到ZIP文件里面，因为线程调用栈文件比较大，如果此时再向ZIP写入日志等文件，
			//会破坏前面已经写了一半的线程调用栈的ZIP格式
			writeFully(zip, tmp);
			tmp.delete();
		}

		Logger log = Logger.getLogger("quararix");
		boolean find = false;
		// Walks up from the "quararix" logger to its ancestors until one has a FileAppender; only
		// the first FileAppender found is used.
		do
		{
			@SuppressWarnings("unchecked")
			Enumeration<Appender> appEnum = log.getAllAppenders();
			while (appEnum.hasMoreElements())
			{
				Appender appender = appEnum.nextElement();
				if (appender instanceof FileAppender)
				{
					find = true;
					File file = new File(((FileAppender) appender).getFile());
					writeFully(zip, file);
					if (appender instanceof DailyRollingFileAppender)
					{
						// Backups of a daily appender are named by the base file name plus the
						// formatted date pattern; this looks at the ten days before now, one day
						// per step, and adds those that exist.
						SimpleDateFormat format = new SimpleDateFormat(((DailyRollingFileAppender) appender).getDatePattern());
						Calendar cal = Calendar.getInstance();
						for (int i = 0; i < 10; i++)
						{
							cal.add(Calendar.DAY_OF_MONTH, -1);
							file = new File(((FileAppender) appender).getFile() + format.format(cal.getTime()));
							if (file.exists())
							{
								writeFully(zip, file);
							}
						}
					}
					else if (appender instanceof RollingFileAppender)
					{
						RollingFileAppender fileAppender = (RollingFileAppender) appender;
						// Backups of a size-based appender are named name.1 up to name.N, with N
						// the max backup index; writeFully skips any that are missing.
						for (int i = 1; i <= fileAppender.getMaxBackupIndex(); i++)
						{
							file = new File(fileAppender.getFile() + "." + i);
							writeFully(zip, file);
						}
					}

					// Every candidate file sits in the same folder as the appender's file, so the
					// last one tried still gives the log directory.
					File heapDumpLog = new File(file.getParentFile(), context.getInitParameter("ProductName") + "-HeapDump.log");
					if (heapDumpLog.exists())
					{
						long mod = heapDumpLog.lastModified();
						RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
						// The log is included only if written since this JVM started, so a
						// histogram left from an earlier run is not exported; heapDumpToLog is
						// what writes this file.
						if (bean != null && mod >= bean.getStartTime())
						{
							writeFully(zip, heapDumpLog);
						}
					}
					// Only the first FileAppender is used; find being true then ends the do-while.
					break;
				}
			}

			// The root logger's parent is null, which ends the walk when no FileAppender is found.
			log = (Logger) log.getParent();
		} while (!find && log != null);
		zip.close();
		// Recorded only when everything above succeeded, since any exception skips this line.
		OperationLog.getInstance().addOperationLog(OperationType.EXPORTLOG , StringUtil.getLanguageValue("Exportlog"));
	}

	/**
	 * Writes a zip holding only the current file of the first FileAppender found from "quararix"
	 * upward, followed by versions.txt; rolled backups are left out. With no FileAppender in the
	 * chain, nothing is written to the stream.
	 */
	public void exportQuararixLog(OutputStream os) throws IOException
	{
		Logger log = Logger.getLogger("quararix");
		boolean find = false;
		do
		{
			@SuppressWarnings("unchecked")
			Enumeration<Appender> appEnum = log.getAllAppenders();
			while (appEnum.hasMoreElements())
			{
				Appender appender = appEnum.nextElement();
				if (appender instanceof FileAppender)
				{
					find = true;
					File file = new File(((FileAppender) appender).getFile());
					FileInputStream is = new FileInputStream(file);
					ZipOutputStream zip = new ZipOutputStream(os);
					ZipEntry entry = new ZipEntry(file.getName());
					zip.putNextEntry(entry);
					int readed;
					byte[] buff = new byte[4096];
					while ((readed = is.read(buff)) > 0)
					{
						zip.write(buff, 0, readed);
					}
					zip.closeEntry();
					exportVersions(zip);
					zip.close();
					is.close();
					break;
				}
			}

			log = (Logger) log.getParent();
		} while (!find && log != null);
	}

	/**
	 * Runs only when the current request's session has a TraceConfig attribute. TraceServlet is
	 * loaded by name, and its writeRequestList writes straight into the open trace.xml entry; any
	 * reflection failure propagates out of export.
	 */
	private void exportTrace(ZipOutputStream zip) throws Exception
	{
		HttpServletRequest request = CatalogTreeModule.getInstance().getStateModule().getRequest();
		if (request.getSession().getAttribute("TraceConfig") == null)
		{
			return;
		}
		ZipEntry entry = new ZipEntry("trace.xml");
		zip.putNextEntry(entry);
		Class<?> clz = Class.forName("quararix.framework.trace.TraceServlet");
		Object obj = clz.newInstance();
		Method method = clz.getMethod("writeRequestList", HttpServletRequest.class, OutputStream.class);
		method.invoke(obj, request, zip);
		zip.closeEntry();
	}

	/**
	 * pools.txt is always written: either the result of CompositeModule's static getDebugInfo, or
	 * the stack trace of whatever stopped the call, e.g. the class not being present.
	 */
	private void exportPools(ZipOutputStream zip) throws IOException
	{
		String debugInfo = "";
		try
		{
			Class<?> clz = Class.forName("quararix.composite.CompositeModule");
			Method getDebugInfo = clz.getMethod("getDebugInfo");
			debugInfo = (String) getDebugInfo.invoke(null);
		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			debugInfo = sw.toString();
		}
		ZipEntry entry = new ZipEntry("pools.txt");
		zip.putNextEntry(entry);
		zip.write(debugInfo.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/**
	 * Returns null on success, and also when the JVM name yields no pid; otherwise it returns a
	 * message. With histogram true it streams a class histogram ("-all" counts every object,
	 * "-live" only reachable ones) into os, which stays open. Otherwise a binary heap dump goes to
	 * a temp file and is copied into os. The class lock serializes this with the other attach
	 * path.
	 */
	public String heapDump(OutputStream os, boolean histogram, boolean all)
	{
		ServletContext context = CatalogTreeModule.getInstance().getFramework().getServletContext();
		synchronized (ExportLog.class)
		{
			RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
			if (bean != null)
			{
				String name = bean.getName();
				int index = name.indexOf('@');
				// The RuntimeMXBean name is commonly "pid@host"; the part before '@' must parse as
				// an integer, e.g. "4242@srv" gives "4242".
				if (index > 0)
				{
					String pid = name.substring(0, index);
					try
					{
						Integer.parseInt(pid);
					}
					catch (NumberFormatException ex)
					{
						return ex.getClass() + ":" + ex.getMessage();
					}
					try
					{
						// The provider is picked from a substring of os.name, and each class is
						// loaded by name, so only the one for the running OS needs to be present.
						AttachProvider provider = null;
						String osName = System.getProperty("os.name");
						if (osName.toLowerCase().contains("windows"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.WindowsAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("linux"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.LinuxAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("solaris") || osName.toLowerCase().contains("sparc"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.SolarisAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("mac os"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.BsdAttachProvider").newInstance();
						}

						if (provider == null)
						{
							// An unrecognised OS has no attach provider; its name is the failure
							// message.
							return osName;
						}
						HotSpotVirtualMachine machine = (HotSpotVirtualMachine) provider.attachVirtualMachine(pid);
						if (histogram)
						{
							InputStream is = machine.heapHisto(all ? "-all" : "-live");
							int readed;
							byte[] buff = new byte[1024];
							while ((readed = is.read(buff)) > 0)
							{
								os.write(buff, 0, readed);
							}
							is.close();
							machine.detach();
							return null;
						}
						String productName = context.getInitParameter("ProductName");
						// createTempFile followed by delete reserves a unique name but frees the
						// path, because the dump command writes a new file at it.
						File tmp = File.createTempFile(productName + "-heapdump", ".bin");
						tmp.delete();
						// Text that the dump command prints is collected; it is returned as the
						// message only when no dump file appears.
						InputStream is = machine.dumpHeap(tmp.getCanonicalPath(), all ? "-all" : "-live");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int readed;
						byte[] buff = new byte[1024];
						while ((readed = is.read(buff)) > 0)
						{
							baos.write(buff, 0, readed);
						}
						is.close();
						machine.detach();
						String errorMsg = baos.toString();
						if (!tmp.exists())
						{
							return errorMsg;
						}
						FileInputStream fis = new FileInputStream(tmp);
						try
						{
							// The dump is copied, and the finally block deletes the temp file even
							// if copying fails.
							while ((readed = fis.read(buff)) > 0)
							{
								os.write(buff, 0, readed);
							}
						}
						finally
						{
							fis.close();
							tmp.delete();
						}
					}
					catch (Exception ex)
					{
						// Any failure, including missing attach classes, becomes "class:message"
						// instead of an exception.
						return ex.getClass() + ":" + ex.getMessage();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Heap dumps need at least spec 1.6. For "1.8", major 1 and minor 8 give true; for "1.5",
	 * false; a version without a dot, such as "17", is a major version above 1.
	 */
	public boolean canHeapDump()
	{
		String javaSpecificationVersion = System.getProperty("java.specification.version");
		if (javaSpecificationVersion != null)
		{
			int index = javaSpecificationVersion.indexOf('.');
			if (index < 0)
			{
				// A version with no dot that is not numeric throws NumberFormatException to the
				// caller; exportHeapDump logs such runtime failures.
				return Integer.parseInt(javaSpecificationVersion) > 1;
			}
			// A leading dot (index 0) skips both branches and yields false.
			if (index > 0)
			{
				int index2 = javaSpecificationVersion.indexOf('.', index + 1);
				if (index2 < 0)
				{
					index2 = javaSpecificationVersion.length();
				}
				String major = javaSpecificationVersion.substring(0, index);
				String minor = javaSpecificationVersion.substring(index + 1, index2);
				if (Integer.parseInt(major) > 1 || Integer.parseInt(minor) >= 6)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * HeapDump.log gets a live-object histogram, or else the localized failure text plus
	 * heapDump's message in the platform charset. Error and RuntimeException are logged, so a
	 * failed dump does not stop the export.
	 */
	private void exportHeapDump(ZipOutputStream zip) throws IOException
	{
		try
		{
			if (canHeapDump())
			{
				ZipEntry entry = new ZipEntry("HeapDump.log");
				zip.putNextEntry(entry);
				String errorMsg = heapDump(zip, true, false);
				if (errorMsg != null)
				{
					zip.write((StringUtil.getLanguageValue("ToolDebugHeapdumpCreateException") + ":" + errorMsg).getBytes());
				}
				zip.closeEntry();
			}
		}
		catch (Error e)
		{
			Logger.getLogger(getClass()).fatal(e.getMessage(), e);
		}
		catch (RuntimeException e)
		{
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
	}

	/**
	 * Writes an all-objects histogram to ProductName-HeapDump.log beside the file of the first
	 * FileAppender found, or in the working directory when there is none; export picks this file
	 * up when it is newer than JVM start. The message heapDump returns is not written anywhere.
	 */
	public void heapDumpToLog()
	{
		try
		{
			ServletContext context = CatalogTreeModule.getInstance().getFramework().getServletContext();
			String productName = context.getInitParameter("ProductName");
			if (canHeapDump())
			{
				Logger log = Logger.getLogger("quararix");
				boolean find = false;
				do
				{
					@SuppressWarnings("unchecked")
					Enumeration<Appender> appEnum = log.getAllAppenders();
					while (appEnum.hasMoreElements())
					{
						Appender appender = appEnum.nextElement();
						if (appender instanceof FileAppender)
						{
							find = true;
							File file = new File(((FileAppender) appender).getFile());
							FileOutputStream fos = new FileOutputStream(new File(file.getParentFile(), productName + "-HeapDump.log"));
							heapDump(fos, true, true);
							fos.close();
							break;
						}
					}

					log = (Logger) log.getParent();
				} while (!find && log != null);
				if (!find)
				{
					FileOutputStream fos = new FileOutputStream(new File(productName + "-HeapDump.log"));
					heapDump(fos, true, true);
					fos.close();
				}
			}
		}
		catch (IOException e)
		{
			log.error("HeapDump Error:" + e.getMessage(), e);
		}
	}

	/**
	 * The catalog module's exporter fills sessionsInfo.xml; SAXException propagates to export.
	 */
	private void exportSessionInfos(ZipOutputStream zip) throws IOException, SAXException
	{
		ZipEntry entry = new ZipEntry("sessionsInfo.xml");
		zip.putNextEntry(entry);
		CatalogTreeModule.getInstance().getExportSessions().exportSessions(zip);
		zip.closeEntry();
	}

	/**
	 * The finally block closes the entry even after a failure, so the next entry starts on a clean
	 * boundary.
	 */
	private void exportThreadDump(ZipOutputStream zip) throws IOException
	{
		ZipEntry zipEntry = new ZipEntry("ThreadDump.txt");
		zip.putNextEntry(zipEntry);
		try
		{
			exportThreadDumpInfo(zip);
		}
		catch (Error e)
		{
			Logger.getLogger(getClass()).fatal(e.getMessage(), e);
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		finally
		{
			zip.closeEntry();
		}
	}

	/**
	 * A non-null message means the external route failed: the reason is logged as a warning and
	 * the in-process dump is written to the same stream.
	 */
	public void exportThreadDumpInfo(OutputStream out) throws IOException
	{
		String msg = exportThreadDumpByAttach(out);
		if (msg != null)
		{
			Logger.getLogger(getClass()).warn(msg);

			exportThreadDumpByThreadDump(out);
		}
	}

	private void exportThreadDumpByThreadDump(OutputStream out) throws IOException
	{
		try
		{
			Map<Thread, StackTraceElement[]> maps = Thread.getAllStackTraces();
			ThreadMXBean threadMXBean = null;
			try
			{
				threadMXBean = ManagementFactory.getThreadMXBean();
			}
			catch (NoSuchMethodError e)
			{
			}

			PrintWriter pw = new PrintWriter(out);
			Method getLockedMonitors = null;
			Method getLockedSynchronizers = null;
			Method getLockedStackDepth = null;
			Method getThreadInfo = null;
			// Lock details use methods looked up reflectively; a failed lookup leaves that method
			// and every later one in this block null, in the order monitors, synchronizers, stack
			// depth, three-argument getThreadInfo.
			try
			{
				getLockedMonitors = ThreadInfo.class.getMethod("getLockedMonitors");
				getLockedSynchronizers = ThreadInfo.class.getMethod("getLockedSynchronizers");
				getLockedStackDepth = (Class.forName("java.lang.management.MonitorInfo")).getMethod("getLockedStackDepth");
				getThreadInfo = ThreadMXBean.class.getMethod("getThreadInfo", long[].class, boolean.class, boolean.class);
			}
			catch (Exception e)
			{
			}

			for (Map.Entry<Thread, StackTraceElement[]> entry : maps.entrySet())
			{
				Thread t = entry.getKey();
				// Header line: the quoted name, then the state in parentheses, e.g.
				// "main"(RUNNABLE).
				pw.print("\"" + t.getName() + "\"(" + t.getState() + ") ");
				Object lockedMonitors = null;
				Object lockedSynchronizers = null;
				if (threadMXBean != null)
				{
					ThreadInfo info = null;
					try
					{
						// The three-argument getThreadInfo with both flags true also fills locked
						// monitors and synchronizers; the result array has one element for the one
						// id.
						info = (ThreadInfo) Array.get(getThreadInfo.invoke(threadMXBean, new long[] { t.getId() }, true, true), 0);
					}
					catch (Exception e)
					{
					}
					if (info == null)
					{
						// When that call fails, the one-argument form is tried; it carries no lock
						// lists.
						info = threadMXBean.getThreadInfo(t.getId());
					}
					if (info != null)
					{
						String ownerName = info.getLockOwnerName();
						String lockName = info.getLockName();
						if (getLockedMonitors != null)
						{
							try
							{
								lockedMonitors = getLockedMonitors.invoke(info);
								lockedSynchronizers = getLockedSynchronizers.invoke(info);
							}
							catch (Exception e)
							{
							}
						}

						// With a known owner it prints waiting "owner" release lock "lock"; with
						// only a lock name it prints waiting "lock".
						if (ownerName != null)
						{
							pw.print(" waiting \"" + ownerName + "\" release lock \"" + (lockName == null ? "UnknownLock" : lockName) + "\"");
						}
						else if (lockName != null)
						{
							pw.print(" waiting \"" + lockName + "\"");
						}

						if ((t.getState() == Thread.State.BLOCKED || t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING) && threadMXBean.isThreadContentionMonitoringSupported()
								&& threadMXBean.isThreadContentionMonitoringEnabled())
						{
							// Blocked and waited times are -1 when contention monitoring is off,
							// so a negative ms is not printed.
							long ms = t.getState() == Thread.State.BLOCKED ? info.getBlockedTime() : info.getWaitedTime();
							if (ms >= 0)
							{
								pw.print(" for " + ms + "ms");
							}
						}
					}
					pw.println();
				}

				StackTraceElement[] elements = entry.getValue();
				if (elements != null)
				{
					int index = 0;
					// For the thread making the dump, frames above the first quararix.freequery
					// frame are dropped; if no frame matches, printing starts at frame 0.
					if (t == Thread.currentThread())
					{
						for (int i = 0; i < elements.length; i++)
						{
							if (elements[i].getClassName() != null && elements[i].getClassName().startsWith("quararix.freequery"))
							{
								index = i;
								break;
							}
						}
					}
					for (; index < elements.length; index++)
					{
						StackTraceElement element = elements[index];
						pw.println("\tat " + element);
						if (getLockedStackDepth != null)
						{
							try
							{
								for (int z = 0; z < Array.getLength(lockedMonitors); z++)
								{
									Object monitorInfo = Array.get(lockedMonitors, z);
									int depth = (Integer) getLockedStackDepth.invoke(monitorInfo);
									// A monitor's locked depth is the index of the frame that took
									// it, so its "- locked" line follows that frame, as in a
									// jstack listing.
									if (depth == index)
									{
										pw.println("\t - locked <" + monitorInfo + ">");
									}
								}
							}
							catch (Exception e)
							{
							}
						}
					}
					// The synchronizer list follows the frames with blank lines around it; an
					// empty list prints only the heading.
					if (lockedSynchronizers != null)
					{
						pw.println();
						pw.println("\tLocked ownable synchronizers:");
						for (int z = 0; z < Array.getLength(lockedSynchronizers); z++)
						{
							pw.println("\t - " + Array.get(lockedSynchronizers, z));
						}
						pw.println();
					}
				}
			}
			pw.flush();
		}
		catch (SecurityException e)
		{
			// Instead of the dump, the localized text plus the exception goes into the stream as
			// UTF-8.
			out.write((StringUtil.getLanguageValue("JVMbannedtheThreadDump") + ": " + e).getBytes("UTF-8"));
		}
		catch (RuntimeException e)
		{
			out.write((StringUtil.getLanguageValue("ErrorgeneratingThreadDump") + ": " + e).getBytes("UTF-8"));
		}
	}

	/**
	 * Returns null when a dump was written, or when RuntimeMXBean is null; otherwise it returns
	 * the reason for failing.
	 */
	private String exportThreadDumpByAttach(OutputStream out) throws IOException
	{
		synchronized (ExportLog.class)
		{
			// When was.install.root is set, ProcessFactory and Process are reached by reflection
			// to request a javacore file in the working directory; any Throwable falls through to
			// the attach route below.
			if (System.getProperty("was.install.root") != null)
			{
				try
				{
					Class processFactoryClass = Class.forName("com.ibm.ws.process.ProcessFactory");
					Class processClass = Class.forName("com.ibm.ws.process.Process");

					File root = new File(".");
					// Snapshot of the existing javacore.* files, so that the new one can be told
					// apart.
					File[] oldList = root.listFiles(new FileFilter()
					{

						public boolean accept(File pathname)
						{
							return pathname.getName().startsWith("javacore.");
						}
					});
					if (oldList == null)
					{
						oldList = new File[0];
					}

					Method createSelf = processFactoryClass.getMethod("createSelf");
					Method generateJVMDump = processClass.getMethod("generateJVMDump");

					Object process = createSelf.invoke(null);
					generateJVMDump.invoke(process);
					boolean printed = false;
					int count = 0;
					File[] newList = null;
					// Polls up to 300 times with 100 ms sleeps, about 30 seconds; the first name
					// not in the old list is copied into out and then deleted.
					do
					{
						newList = root.listFiles(new FileFilter()
						{
							public boolean accept(File pathname)
							{
								return pathname.getName().startsWith("javacore.");
							}
						});
						if (newList != null)
						{
							for (int i = 0; i < newList.length; i++)
							{
								int found = -1;
								for (int j = 0; j < oldList.length; j++)
								{
									if (newList[i].getName().equals(oldList[j].getName()))
									{
										found = i;
										break;
									}
								}

								if (found < 0)
								{
									FileInputStream in = new FileInputStream(newList[i]);
									byte[] buff = new byte[4096];
									int readed;
									while ((readed = in.read(buff)) > 0)
									{
										out.write(buff, 0, readed);
									}
									in.close();
									newList[i].delete();
									printed = true;
									break;
								}
							}
						}

						if (!printed)
						{
							Thread.sleep(100);
						}
					} while (!printed && ++count < 300);
					// count reaches 300 only on timeout: once printed is true, the short-circuit
					// skips ++count, so success on the 300th try leaves count at 299. On timeout
					// both listings are logged and "Time out" is returned, so the caller falls
					// back.
					if (count >= 300)
					{
						log.warn("OLD List");
						for (File old : oldList)
						{
							log.warn(old.getCanonicalPath());
						}
						log.warn("OLD End");
						log.warn("New List");
						if (newList != null)
						{
							for (File f : newList)
							{
								log.warn(f.getCanonicalPath());
							}
						}
						log.warn("New End");
						return "Time out";
					}
					return null;
				}
				catch (Throwable e)
				{
					// 失败时改用 Attach 方式导出
				}
			}
			RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
			if (bean != null)
			{
				String name = bean.getName();
				int index = name.indexOf('@');
				// A name with no '@' after position 0 is itself returned as the failure message.
				if (index <= 0)
				{
					return bean.getName();
				}
				String pid = name.substring(0, index);
				boolean isNumber = false;
				try
				{
					Integer.parseInt(pid);
					isNumber = true;
				}
				catch (NumberFormatException ex)
				{
					return ex.getClass() + ":" + ex.getMessage();
				}
				if (isNumber)
				{
					try
					{
						AttachProvider provider = null;
						String osName = System.getProperty("os.name");
						if (osName.toLowerCase().contains("windows"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.WindowsAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("linux"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.LinuxAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("solaris") || osName.toLowerCase().contains("sparc"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.SolarisAttachProvider").newInstance();
						}
						else if (osName.toLowerCase().contains("mac os"))
						{
							provider = (AttachProvider) Class.forName("sun.tools.attach.BsdAttachProvider").newInstance();
						}
						else
						{
							return osName;
						}
						HotSpotVirtualMachine machine = (HotSpotVirtualMachine) provider.attachVirtualMachine(pid);
						// The "-l" argument is what jstack -l sends, so the output includes lock
						// ownership along with the stacks.
						InputStream is = machine.remoteDataDump(new Object[] { "-l" });
						byte[] buff = new byte[1024];
						int readed;
						while ((readed = is.read(buff)) > 0)
						{
							out.write(buff, 0, readed);
						}
						is.close();
						machine.detach();
						return null;
					}
					catch (Exception ex)
					{
						return ex.getClass() + ":" + ex.getMessage();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Returns the quararix.* rows of t_systemconfig, one "key<TAB>value" line each ending in CRLF,
	 * or null on SQL error. The connection is left for the caller to close.
	 */
	private String getDBVersion(Connection conn)
	{
		PreparedStatement prep = null;
		ResultSet rs = null;
		StringBuilder buff = new StringBuilder();
		try
		{
			prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
			rs = prep.executeQuery();
			while (rs.next())
			{
				String key = rs.getString(1);
				String value = rs.getString(2);
				if (key.startsWith("quararix."))
				{
					buff.append(key).append('\t').append(value).append("\r\n");
				}
			}
			return buff.toString();
		}
		catch (SQLException e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (prep != null)
				{
					prep.close();
				}
			}
			catch (SQLException e)
			{
			}
		}
	}

	/**
	 * The entry is named by the config name. The file path is the directory stored in the config
	 * properties under a key from CommonUtil, plus "/" plus that name.
	 */
	private void exportSystemConfig(ZipOutputStream zip) throws IOException
	{
		ZipEntry entry = new ZipEntry(ServerUtil.getConfigName());
		zip.putNextEntry(entry);

		String fileName = ConfigHelper.getInstance().getConfigPropFileName();
		PropertiesUtil prop = new PropertiesUtil(fileName);
		ServletContext context = CatalogTreeModule.getInstance().getFramework().getServletContext();
		String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
		String licenseFile = prop.getValue(key) + "/" + ServerUtil.getConfigName();
		File file = new File(licenseFile);
		if (file.exists() && file.canRead())
		{
			InputStream is = new FileInputStream(file);
			byte[] buff = new byte[4096];
			int readed;
			while ((readed = is.read(buff)) > 0)
			{
				zip.write(buff, 0, readed);
			}
			is.close();
			zip.closeEntry();
		}
	}

	private void exportVersions(ZipOutputStream zip) throws IOException
	{
		ZipEntry entry = new ZipEntry("versions.txt");
		zip.putNextEntry(entry);
		StringBuilder buff = getVersionInfo();
		// The text is encoded in the platform default charset.
		zip.write(buff.toString().getBytes());
		zip.closeEntry();
	}

	/**
	 * Starts from the framework's builder and appends CRLF-separated sections: repository
	 * connection details, quararix.* config rows and the index path. A failure in any section is
	 * swallowed and that section is left out or partial.
	 */
	public StringBuilder getVersionInfo() throws IOException
	{
		StringBuilder buff = Framework.getInstance().getVersionInfo();
		try
		{
			IRepository repo = CatalogTreeModule.getInstance().getDaoModule().getRepository();
			IConnectionInfo info = repo == null ? null : repo.getConnectionInfo();
			if (info != null)
			{
				buff.append("\r\n"+StringUtil.getLanguageValue("LeftSquareBracket")+StringUtil.getLanguageValue("KnowledgeBase")+StringUtil.getLanguageValue("RightSquareBracket")+"\r\n");
				buff.append("DBType: ").append(info.getDriverType().name()).append("\r\n");
				buff.append("Driver: ").append(info.getDriver()).append("\r\n");
				buff.append("Url: ").append(info.getUrl()).append("\r\n");
				buff.append("Charset: ").append(info.getDbCharset()).append("\r\n");
				buff.append("MaxConnection: ").append(info.getMaxConnection()).append("\r\n");
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			// A null name asks the pool for its default connection, which is closed here because
			// getDBVersion leaves it open.
			Connection conn = ConnectionPool.getInstance().getConnection((String) null);
			String version = getDBVersion(conn);
			conn.close();
			buff.append("\r\n"+StringUtil.getLanguageValue("Knowledgebaseeachmoduleversion")+"\r\n");
			// A null result from getDBVersion is appended as the text "null".
			buff.append("DBVersion:\r\n").append(version);
		}
		catch (Exception e)
		{
		}
		// The index heading is always appended, even when resolving the path fails.
		buff.append("\r\n"+StringUtil.getLanguageValue("Indexcataloginformation")+"\r\n");
		String indexDirectory = CatalogTreeModule.getInstance().getMetadataModule().getIndexDirectory();
		try
		{
			File indexDirectoryFolder = new File(indexDirectory);
			buff.append("Path:").append(indexDirectoryFolder.getCanonicalPath());
		}
		catch (Exception e)
		{
		}
		return buff;
	}

	private void exportSystemProperties(ZipOutputStream zip) throws IOException
	{
		ServletContext context = CatalogTreeModule.getInstance().getStateModule().getSession().getServletContext();
		String productName = context.getInitParameter("ProductName");
		ZipEntry entry = new ZipEntry(productName + ".SystemProperties.log");
		zip.putNextEntry(entry);
		// Properties.store writes a comment line, a timestamp line, then escaped key=value lines
		// in ISO-8859-1; the zip stays open.
		System.getProperties().store(zip, "");
		zip.closeEntry();
	}

	/**
	 * Silently does nothing for a null zip, a null file or a missing file. The entry is named by
	 * the bare file name and stamped with the file's modification time; the zip is left open for
	 * the caller.
	 */
	public static void writeFully(ZipOutputStream zip, File file) throws IOException
	{
		if (zip == null || file == null || !file.exists())
		{
			return;
		}
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		FileInputStream is = new FileInputStream(file);
		byte[] buff = new byte[4096];
		int readed;
		while ((readed = is.read(buff)) > 0)
		{
			zip.write(buff, 0, readed);
		}
		is.close();
		zip.closeEntry();
	}
}
