/*
 * Serves repository migration over HTTP. Plain requests export resources, the manual index,
 * database functions, a repository backup or logs into a temp file. Each export stores that file
 * in the session under a generated "FILE_DOWNLOAD_<name>_<uuid>" key and redirects back here with
 * type=download, where downloadFile streams it with optional byte-range support. Multipart uploads
 * drive import, preview, restore and Excel-based imports, and each answers with a small HTML page
 * whose script calls a function on the parent window. A successful request commits and every
 * request rolls back in finally. Any failure becomes a script calling
 * parent.dialog.callbackHandler with a message and a title.
 */
package quararix.freequery.migrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherOutputStream;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ExportDatasourceItem;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.OperationLog;
import quararix.catalogtree.OperationType;
import quararix.catalogtree.PurviewType;
import quararix.index.IndexStatus;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CommonUtil;
import quararix.util.EncryptUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class MigrateServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MigrateServlet.class);
	/**
	 * Static, so it is shared by every instance of the servlet. The restore branch sets it with
	 * compareAndSet and only doRestore's finally clears it, so a second restore fails with
	 * RESTORE_IS_RUNNING until the first one ends.
	 */
	private static final AtomicBoolean isRestoring = new AtomicBoolean(false);
	private Locale locale = null;
	/**
	 * Returns the locale field when it is non-null; otherwise it resolves the locale from each
	 * request through CommonUtil.
	 */
	private Locale getLocale(HttpServletRequest request){
		if(locale == null)
			return CommonUtil.getInstance().getUserLocale(request);
		else
			return locale;
	}
	/**
	 * Handles every HTTP method. It splits first on whether the body is multipart, then on the
	 * "type" value. Any exception from a branch is turned into an HTML callback page, which is
	 * written in finally.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream oos = response.getOutputStream();
		File tmpFile = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		String msg = null;
		String info = null;
		// Starts true so that finally deletes a temp file from an export that failed; each export
		// branch clears it once the session holds the file.
		boolean deleteFile = true;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		Locale locale = getLocale(request);
		// Chosen only by whether the body is multipart, so every upload failure is labelled Import
		// and every other failure Export, including download and getStatus.
		String actionType = isMultipart ? StringUtil.replaceLanguage("${Import}", locale) : StringUtil.replaceLanguage("${Export}", locale);
		try{
			if (!isMultipart) {
				request.setCharacterEncoding("UTF-8");
				String type = request.getParameter("type");
				String denyTables = request.getParameter("denyTables");
				String state = request.getParameter("state");
				// Only ExportLog.export in the zip log branch reads state, so the default "1"
				// matters only there.
				if (StringUtil.isNullOrEmpty(state))
					state = "1";
				denyTables = StringUtil.replaceLTGTHTML(denyTables);
				String idList = request.getParameter("idList");
				idList = StringUtil.replaceLTGTHTML(idList);
				// The buffer size must be set before any content is written; getStatus later
				// relies on resetBuffer to drop whatever is buffered.
				response.setBufferSize(4096);
				// A missing "type" parameter makes this equals call throw NullPointerException,
				// which the catch block reports through the callback page.
				if (type.equals("download")) {
					deleteFile = false;
					String fileName = request.getParameter("filename");
					// Removing the progress record that an export stored means a later getStatus
					// returns a null result.
					request.getSession().removeAttribute("MigrateStatus");
					downloadFile(request, response, oos, fileName);
				}else if (type.equals("getStatus")) {
					// Returns whatever status object is in the session, possibly null, always with
					// retCode "0".
					MigrateStatus status = (MigrateStatus)request.getSession().getAttribute("MigrateStatus");
					JSONObject json=new JSONObject();
					json.put("retCode", "0");
					json.put("result", status);
					String resultStr = json.toString();
					response.setContentType("text/html; charset=UTF-8");
					response.resetBuffer();
					response.getOutputStream().write(resultStr.getBytes("UTF-8"));
				}
				else if(type.equals("export")) {
					String withPurview = request.getParameter("withPurview");
					// Only the exact string "true" enables exporting with purviews; null or "TRUE"
					// does not.
					boolean isWithPurview = "true".equals(withPurview);
					MigrateStatus status = new MigrateStatus();
					status.setMessage(StringUtil.replaceLanguage("${Exporting}", locale));
					// The status is stored before the permission check, so it stays in the session
					// even when the check throws, until a download removes it.
					request.getSession().setAttribute("MigrateStatus", status);
					
					assertCurFunctionAccessible("MANAGE_TOOLKIT_EXPORTRESOURCE");
					tmpFile = File.createTempFile("export", "tmp");
					// deleteOnExit is a fallback for files that the session keeps but no one
					// downloads.
					tmpFile.deleteOnExit();
					fos = new FileOutputStream(tmpFile);
					new ExportResources().export(fos, idList, isWithPurview);
					fos.close();
					// The download branch recovers the file name from this key.
					// "FILE_DOWNLOAD_migrate.xml_<uuid>" loses the prefix and everything after the
					// last underscore, leaving "migrate.xml".
					String id = "FILE_DOWNLOAD_" + "migrate.xml" + "_" + UUIDGenerator.generate();
					request.getSession().setAttribute(id, tmpFile);
					deleteFile = false;
					// The session id is put in the URL path so that the download request lands in
					// the session holding the file, even without a session cookie.
					response.sendRedirect(request.getContextPath() + "/vision/MigrateServlet" + ";jsessionid=" + request.getSession().getId() + "?type=download&filename=" + id);
				} else if(type.equals("exportindex")) {
					assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYBACKUP");
					tmpFile = File.createTempFile("exportindex", "tmp");
					tmpFile.deleteOnExit();
					fos = new FileOutputStream(tmpFile);
					CatalogTreeModule.getInstance().getDaoModule().exportManualIndex(fos);
					fos.close();
					String id = "FILE_DOWNLOAD_" + "manual.xls" + "_" + UUIDGenerator.generate();
					request.getSession().setAttribute(id, tmpFile);
					deleteFile = false;
					response.sendRedirect(request.getContextPath() + "/vision/MigrateServlet" + ";jsessionid=" + request.getSession().getId() + "?type=download&filename=" + id);
				} else if(type.equals("exportdbfunc")) {
					assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION");
					tmpFile = File.createTempFile("exportdbfunc", "tmp");
					tmpFile.deleteOnExit();
					fos = new FileOutputStream(tmpFile);
					CatalogTreeModule.getInstance().getDaoModule().exportDbFunctions(fos);
					fos.close();
					String id = "FILE_DOWNLOAD_" + "db_functions.xls" + "_" + UUIDGenerator.generate();
					request.getSession().setAttribute(id, tmpFile);
					deleteFile = false;
					response.sendRedirect(request.getContextPath() + "/vision/MigrateServlet" + ";jsessionid=" + request.getSession().getId() + "?type=download&filename=" + id);
				} else if (type.equals("backup")) {
					assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYBACKUP");
					tmpFile = File.createTempFile("backup", "tmp");
					tmpFile.deleteOnExit();
					fos = new FileOutputStream(tmpFile);
					// denyTables has already passed through replaceLTGTHTML before it reaches the
					// backup.
					CatalogTreeModule.getInstance().getDaoModule().backupRepository(fos, denyTables);
					fos.close();
					String id = "FILE_DOWNLOAD_" + "backup.zip" + "_" + UUIDGenerator.generate();
					request.getSession().setAttribute(id, tmpFile);
					deleteFile = false;
					response.sendRedirect(request.getContextPath() + "/vision/MigrateServlet" + ";jsessionid=" + request.getSession().getId() + "?type=download&filename=" + id);
					// The operation log is written only if the backup and the redirect completed
					// without an exception.
					OperationLog.getInstance().addOperationLog(OperationType.BACKUP, StringUtil.replaceLanguage("${Backuptheknowledgebase}", locale));
				} else if (type.equals("exportlog") || type.equals("exportQuararixLog")) {
					boolean isExportZip = false;
					IUserManagerModule userModule = CatalogTreeModule.getInstance().getUserManagerModule();
					String funcId = "MANAGE_TOOLKIT_EXPORTSYSTEMLOG";
					
					// "exportlog" requires the permission outright and always yields a zip.
					// "exportQuararixLog" never rejects the request; it yields a zip only when a
					// user is logged in and holds the permission.
					if(type.equals("exportlog")){
						assertCurFunctionAccessible(funcId);
						isExportZip = true;
					}else{
						//有导出系统日志权限时导出zip，否则导出加密的dmp。
						if(userModule.getCurrentUser() != null && userModule.isCurUserFuncTypeAccessible(funcId)){
							isExportZip = true;
						}
					}
					tmpFile = File.createTempFile("exportlog", "tmp");
					tmpFile.deleteOnExit();
					fos = new FileOutputStream(tmpFile);
					String productName = ServerUtil.getProductName();
					String fileName = productName + "-logs";
					if(!StringUtil.isNullOrEmpty(request.getParameter("fileName"))){
						// A caller-supplied name replaces "<product>-logs". "report_2" gives the
						// key "FILE_DOWNLOAD_report_2.zip_<uuid>", and downloadFile cuts at the
						// last underscore to get back "report_2.zip" as long as the generated id
						// contains no underscore.
						fileName = request.getParameter("fileName");
					}
					String fileSuffix = isExportZip ? ".zip" : ".dmp";
					String id = "FILE_DOWNLOAD_" + fileName + fileSuffix + "_" + UUIDGenerator.generate();
					if (isExportZip) {
						new ExportLog().export(fos, state);
					} else {
						// Closing the CipherOutputStream writes the final cipher block and closes
						// fos, so it must happen before the file is handed to the session.
						CipherOutputStream cos = new CipherOutputStream(fos, EncryptUtil.getEncryptCipher());
						new ExportLog().exportQuararixLog(cos);
						cos.close();
					}
					
					request.getSession().setAttribute(id, tmpFile);
					deleteFile = false;
					response.sendRedirect(request.getContextPath() + "/vision/MigrateServlet" + ";jsessionid=" + request.getSession().getId() + "?type=download&filename=" + id);
				} else {
					throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errortype}", locale));
				}
			} else {
				// Every form field is collected in one pass before dispatching, so the order of
				// fields in the upload does not matter.
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				FileItem file = null;
				String type = null;
				// Keys drop their prefix, so a field "ID_abc" is stored under "abc". A duplicate
				// field overwrites the earlier value.
				Map<String, String> pathMap = new HashMap<String, String>();
				Map<String, String> aliasMap = new HashMap<String, String>();
				String strDatasourceConfig = "";
				for(FileItem item : itemList) {
					String fieldName = item.getFieldName();
					if (fieldName.equals("type"))
						type = item.getString();
					else if (fieldName.equals("file"))
						file = item;
					else if (fieldName.startsWith("ID_"))
						pathMap.put(fieldName.substring("ID_".length()), item.getString("UTF-8"));
					else if (fieldName.startsWith("ALIAS_"))
						aliasMap.put(fieldName.substring("ALIAS_".length()), item.getString("UTF-8"));
					else if (fieldName.equals("datasourceConfig"))
						strDatasourceConfig = item.getString("UTF-8");
				}
				// When no "type" field was sent, type is null and this call throws
				// NullPointerException, which is reported as a failure.
				if (type.equals("importReplaceDatasource")) {
					List<ExportDatasourceItem> items = new ImportResources().resolveDatasource(file.getInputStream());
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					// The regex puts a backslash before every backslash and single quote so that
					// the JSON can sit inside the single-quoted JavaScript literals below. For
					// example, it's becomes it\'s and a\b becomes a\\b.
					String json = new JSONArray(items).toString().replaceAll("[\\\\']", "\\\\$0");
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.importReplaceDatasource){");
					out.println("    parent.importReplaceDatasource('" + json + "');");
					out.println("  }else{");
					out.println("    console.log('" + json + "');");
					out.println("  }");
					out.println("</script>");
					out.flush();
				} else if (type.equals("importPre")) {
					// This branch only parses the upload and passes the items to
					// parent.importResources; it makes no importResources call.
					List<ImportResourceItem> items = new ImportResources().parse(file.getInputStream(), strDatasourceConfig, true);
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					String json = new JSONArray(items).toString().replaceAll("[\\\\']", "\\\\$0");
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.importResources){");
					out.println("    parent.importResources('" + json + "');");
					out.println("  }else{");
					out.println("    console.log('" + json + "');");
					out.println("  }");
					out.println("</script>");
					out.flush();
				} else if (type.equals("import")) {
					assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
					long t1 = System.currentTimeMillis();
					// The ID_ and ALIAS_ maps collected above go in with the datasource
					// configuration taken from the same form.
					new ImportResources().importResources(file.getInputStream(), pathMap, aliasMap, strDatasourceConfig);
					long t = System.currentTimeMillis() - t1;
					log.debug("Import time-consuming: " + t + " ms.");
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.dialog && parent.dialog.doImportOK){");
					out.println("    parent.dialog.doImportOK();");
					out.println("  }else if(parent.doImportOK){");
					out.println("    parent.doImportOK();");
					out.println("  }");
					out.println("</script>");
					out.flush();
				} else if(type.equals("restore")){
					// compareAndSet claims the flag atomically. Only the caller that flips it from
					// false to true runs doRestore, and doRestore clears the flag again.
					if(!isRestoring.compareAndSet(false, true)) {
						throw new QuararixException(CatalogTreeErrorCode.RESTORE_IS_RUNNING);
					} else {
						doRestore(file);
					}
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.dialog && parent.dialog.doRestoreDone){");
					out.println("    parent.dialog.doRestoreDone();");
					out.println("  }else if(parent.doRestoreDone){");
					out.println("    parent.doRestoreDone();");
					out.println("  }");
					out.println("</script>");
					out.flush();
				}else if (type.equals("importFunction") ) {
					assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION");
					// The file must be present, and the ".xls" extension check ignores case;
					// otherwise the request fails before any import.
					if (file == null || !file.getName().toLowerCase().endsWith(".xls")) {
						throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errorparameter}", locale));
					}
					// Besides the function permission, this needs WRITE access on the FUNCTIONS
					// catalog element.
					boolean isAccessible = CatalogTreeModule.getInstance().isCatalogElementAccessible("FUNCTIONS", "WRITE");
					if(!isAccessible){
						// The detail set here is appended to the exception message by the catch
						// block, so the user sees which element and which permission were missing.
						throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(StringUtil.replaceLanguage("${No2} ${Databasefunctions}", locale) + " \"" + PurviewType.valueOf("WRITE").getAlias() + "\"" + StringUtil.replaceLanguage("${Permission}", locale));
					}
					Object [] params = {file};
					new ImportResources().importByType(type, params);
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.dialog && parent.dialog.doImportOK){");
					out.println("    parent.dialog.doImportOK();");
					out.println("  }else if(parent.doImportOK){");
					out.println("    parent.doImportOK();");
					out.println("  }");
					out.println("</script>");
					out.flush();
				}else if (type.equals("replaceIndex") ) {
					// Replacing the index uses the repository-restore permission, not a permission
					// of its own.
					assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYRESTORE");
					if (file == null || !file.getName().toLowerCase().endsWith(".xls")) {
						throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errorparameter}", locale));
					}
					Object [] params = {file};
					new ImportResources().importByType(type, params);
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.dialog && parent.dialog.doImportOK){");
					out.println("    parent.dialog.doImportOK();");
					out.println("  }else if(parent.doImportOK){");
					out.println("    parent.doImportOK();");
					out.println("  }");
					out.println("</script>");
					out.flush();
				} else if (type.equals("importUser")) {
					assertCurFunctionAccessible("MANAGE_USERMANAGEMENT_USER_IMPORT");
					if (file == null || !file.getName().toLowerCase().endsWith(".xls")) {
						throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errorparameter}", locale));
					}
					CatalogTreeModule.getInstance().getUserManagerModule().importUserFromExcel(file);
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
					out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
					out.println("<script>");
					out.println("  if(parent.dialog && parent.dialog.doImportOK){");
					out.println("    parent.dialog.doImportOK();");
					out.println("  }else if(parent.doImportOK){");
					out.println("    parent.doImportOK();");
					out.println("  }");
					out.println("</script>");
					out.flush();
				} else {
					throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errortype}", locale));
				}
			}
			// Commit is reached only when no branch threw. The rollback in finally runs on every
			// path, after the commit when there was one.
			CatalogTreeModule.getInstance().getDaoModule().doCommit();
		} catch(Exception e) {
			log.error("Migrate Error", e);
			
			// Clearing Content-Disposition makes the error page render inline instead of being
			// offered as a download.
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			JSONArray args = new JSONArray();
			msg = e.getMessage();
			if(e instanceof QuararixException){
				String detail = ((QuararixException)e).getDetail();
				if(detail != null) msg += (" " + detail);
			}
			// The final text is the action label, the localized "failed" text with a colon, then
			// the exception message and any detail.
			msg = actionType + " " + StringUtil.replaceLanguage("${Failed}${Colon}", locale) + msg;
			String title = actionType + StringUtil.replaceLanguage("${Failed}", locale);
			args.put(msg);
			args.put(title);
			
			StringBuffer sb = new StringBuffer();
			sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
			sb.append("<script>");
			sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
			// The two-element array is spread into callbackHandler's arguments as message then
			// title, with parent.dialog as this.
			sb.append("    parent.dialog.callbackHandler.apply(parent.dialog, " + args.toString() + ");");
			sb.append("  }else{");
			sb.append("    console.log(" + args.toString() + ");");
			sb.append("  }");
			sb.append("</script>");
			info = sb.toString();

		} finally {
			// A failure during cleanup replaces any earlier error page with one built from the
			// cleanup exception.
			try{
				CatalogTreeModule.getInstance().getDaoModule().doRollback();
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
				// Deleted only while deleteFile is still true, that is, when an export failed
				// before its file went into the session.
				if (tmpFile != null && deleteFile) {
					tmpFile.delete();
				}
			}catch(Exception e){
				log.error("Migrate Error", e);
				
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/html; charset=UTF-8");
				JSONArray args = new JSONArray();
				msg = e.getMessage();
				if(e instanceof QuararixException){
					String detail = ((QuararixException)e).getDetail();
					if(detail != null) msg += (" " + detail);
				}
				msg = actionType + " " + StringUtil.replaceLanguage("${Failed}${Colon}", locale) + msg;
				String title = actionType + StringUtil.replaceLanguage("${Failed}", locale);
				args.put(msg);
				args.put(title);
				
				StringBuffer sb = new StringBuffer();
				sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
				sb.append("<script>");
				sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
				sb.append("    parent.dialog.callbackHandler.apply(parent.dialog, " + args.toString() + ");");
				sb.append("  }else{");
				sb.append("    console.log(" + args.toString() + ");");
				sb.append("  }");
				sb.append("</script>");
				info = sb.toString();
			}
			// Success branches have already written their own output, so info is written only
			// after an error.
			if(!StringUtil.isNullOrEmpty(info)){
				oos.write(info.getBytes("UTF-8"));
			}
		}
	}

	private void downloadFile(HttpServletRequest request,
			HttpServletResponse response, ServletOutputStream oos,
			String fileName) throws FileNotFoundException, IOException {
		// A key that is not in the session leaves tmpFile null, and opening the stream then
		// throws, which service reports as a failure.
		File tmpFile = (File) request.getSession().getAttribute(fileName);
		fileName = fileName.substring("FILE_DOWNLOAD_".length(), fileName.lastIndexOf('_'));
		response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
		
		// The MIME type is looked up by the extension including its dot, such as ".zip"; when the
		// container knows none, octet-stream is used.
		String type = request.getSession().getServletContext().getMimeType(fileName.substring(fileName.lastIndexOf('.')));
		if (StringUtil.isNullOrEmpty(type)) {
			type = "application/octet-stream";
		}
		response.setContentType(type);
		FileInputStream fis = new FileInputStream(tmpFile);
		try {
			String range = request.getHeader("Range");
			// from is inclusive and to is exclusive, so a request without a Range header sends the
			// whole file.
			long from = 0, to = tmpFile.length();
			// For a 1000-byte file, "bytes=100-" gives 100..1000, "bytes=100-199" gives 100..200
			// and "bytes=-50" gives 950..1000. Content-Range then reads, for example, "bytes
			// 100-999/1000".
			if(range != null){
				if(range.startsWith("bytes=")){
					int index = range.indexOf('-', "bytes=".length());
					if(index == "bytes=".length()){
						// a suffix range "bytes=-n" asks for the last n bytes
						from = Math.max(0, to - Long.parseLong(range.substring(index + 1)));
					}else{
						from = Integer.parseInt(range.substring("bytes=".length(), index));
						if(index != range.length() - 1){
							// the range end in the header is inclusive, "to" is exclusive
							to = Math.min(to, Integer.parseInt(range.substring(index + 1)) + 1);
						}
					}
				}
				// These headers and the 206 status are set whenever a Range header is present,
				// even one that does not start with "bytes=", in which case the whole file is
				// sent.
				response.setHeader("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + tmpFile.length());
				response.setHeader("Accept-Ranges", "bytes");
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				log.debug("Range=" + range + ";from=" + from + ";to=" + to);
			}
			// The declared length is the number of bytes between from and to, narrowed to an int.
			response.setContentLength(new Long(to - from).intValue());
			byte[] buff = new byte[4096];
			fis.skip(from);
			long count = to - from;
			long total = 0;
			int readed;
			// Reading stops once count bytes have gone out, and the last chunk is trimmed. With
			// count 5000 and full reads, the first 4096 bytes are written whole; the second read
			// brings total to 8192, so 4096 - 3192 = 904 bytes are written.
			while ((readed = fis.read(buff)) > 0) {
				total += readed;
				if(total >= count) {
					oos.write(buff, 0, readed - (new Long(total - count)).intValue());
					break;
				} else {
					oos.write(buff, 0, readed);
				}
			}
		} finally {
			fis.close();
		}
		oos.close();
	}
	
	private void assertCurFunctionAccessible(String name) {
		// Whatever this throws propagates to service, which reports it through the callback page.
		CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible(name);
	}
	
	/**
	 * synchronized on the instance as well as guarded by the static flag. The outer finally clears
	 * the flag even when the permission check fails.
	 */
	private synchronized void doRestore(FileItem file) throws Exception {
		try {
			assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYRESTORE");
			InputStream is = file.getInputStream();
			// For a zip upload, only the first entry is read as the repository stream.
			if (file.getName().toLowerCase().endsWith(".zip")) {
				ZipInputStream zis = new ZipInputStream(is);
				zis.getNextEntry();
				is = zis;
			}
			CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
			// The export-session thread is stopped for the duration of the restore and restarted
			// in the inner finally, whatever the outcome.
			treeModule.getExportSessions().interruptSessionThread();
			try {
			
				treeModule.getDaoModule().restoreRepository(is);

				IndexStatus status = treeModule.getMetadataModule().getIndexStatus();
				// When the index status is EMPTY or AVAILABLE, all indexes are rebuilt as the
				// SERVICE user. The previous user is put back on success and before rethrowing a
				// failure; any other status is only logged.
				if(IndexStatus.EMPTY != status && IndexStatus.AVAILABLE != status){
					log.debug(StringUtil.getLanguageValue("Successfulrecoveryknowledgebase") + StringUtil.getLanguageValue("Exclamation"));
				}else{
					log.debug(StringUtil.getLanguageValue("Successfulrecoveryknowledgebase") + StringUtil.getLanguageValue("Exclamation") + StringUtil.getLanguageValue("Thesystemwillautomaticallyrebuildtheindex") + StringUtil.getLanguageValue("Exclamation"));
					IUser currentUser = treeModule.getUserManagerModule().getCurrentUser();
					IUser serviceUser = treeModule.getUserManagerModule().getUserById("SERVICE");
					treeModule.getStateModule().setCurrentUser(serviceUser);
					try {
						treeModule.getMetadataModule().cleanAndRebuildAllIndex();
					} catch(Exception e) {
						treeModule.getStateModule().setCurrentUser(currentUser);
						throw e;
					}
					treeModule.getStateModule().setCurrentUser(currentUser);
				}
				// After the restore the composite cache is cleared, the operation is logged and
				// the current user is logged out.
				treeModule.getCompositeModule().clearCache();
				OperationLog.getInstance().addOperationLog(OperationType.RESTORE, StringUtil.getLanguageValue("Recoveryknowledgebase"));
				log.debug("doRestore done.");
				treeModule.getUserManagerModule().logout();
			} finally {
				treeModule.getExportSessions().startSessionThread();
			}
		} finally {
			isRestoring.set(false);
		}
	}
}
