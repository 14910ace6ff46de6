/*
 * Writes a set of catalog resources into one XML migration package on a stream. Exporters and
 * dependency handlers are registered through static methods into collections shared by every
 * instance, so registration has to happen before export runs. export checks every requested id
 * first, then streams a migrates root holding each resource as written by the accepting exporters,
 * an optional block of tree-node permissions, and a block of uploaded images and screenshots read
 * from the repository database. All output goes out as SAX events on a TransformerHandler, so each
 * start call must be matched by its end call in order.
 */
package quararix.freequery.migrate;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IGetRelyResource;
import quararix.catalogtree.OperationLog;
import quararix.catalogtree.OperationType;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 资源包导出主类
 * 负责将不同模块的资源导出并生成XML格式的资源包
 *
 */
public class ExportResources {

	// 资源导出器列表，用于处理不同类型资源的导出
	private static List<Exporter> exporters = new ArrayList<Exporter>();
	// 依赖资源处理器映射表，用于获取资源的依赖关系
	private static HashMap<String,IGetRelyResource> relyResource = new HashMap<String, IGetRelyResource>();

	/**
	 * 添加资源导出器
	 * @param exporter 资源导出器实现类
	 */
	public static void addExporter(Exporter exporter){
		// The list is static, so an exporter added here is used by every instance, in the order it
		// was added.
		exporters.add(exporter);
	}

	/**
	 * 添加依赖资源处理器
	 * @param key 资源类型标识
	 * @param getrelyResource 依赖资源处理器实现类
	 */
	public static void addRelyResource(String key, IGetRelyResource getrelyResource){
		// A second handler under the same key replaces the first, since HashMap.put overwrites.
		relyResource.put(key, getrelyResource);
	}

	/**
	 * 获取依赖资源处理器映射表
	 * @return 依赖资源处理器映射表
	 */
	public static HashMap<String,IGetRelyResource> getRelyResource(){
		// Returns the registry map itself, so a caller that changes it changes what every other
		// user sees.
		return relyResource;
	}

	/**
	 * 导出资源方法
	 * @param os 输出流
	 * @param idList 要导出的资源ID列表（JSON数组格式字符串）
	 * @param isWithPurview 是否包含权限信息
	 * @throws SAXException SAX异常
	 */
	public void export(OutputStream os, String idList, boolean isWithPurview) throws SAXException {
		// 检查当前用户是否有导出资源的权限
		CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_EXPORTRESOURCE");

		// 解析资源ID列表
		JSONArray array = JSONArray.fromString(idList);
		List<ICatalogElement> list = new ArrayList<>();

		ICatalogTreeModule tree = CatalogTreeModule.getInstance();

		// 验证要导出的资源是否存在且用户有权限访问
		for (int i = 0; i < array.length(); i++) {
			ICatalogElement element = tree.getCatalogElementById(array.getString(i));

			// Ids that resolve to no element are skipped without error; a list of only unknown ids
			// yields a package with just the permission and icon wrapper blocks.
			if (element != null) {
				// 检查用户对资源的读取权限
				if (!tree.isAccessible(array.getString(i), PurviewType.READ)) {
					// The read check runs for every id before the handler is created, so one
					// unreadable resource aborts the export before any XML event is written.
					throw new IllegalArgumentException(StringUtil.getLanguageValue("Afferentparameters") + ":"
							+ array.getString(i) + " " + StringUtil.getLanguageValue("Nopermissions"));
				}
				list.add(element);
			}
		}

		// 创建XML转换处理器
		TransformerHandler handler = XmlUtility.newTransformerHandler(os);
		handler.startDocument();
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "version", "1.0");

		// 开始资源包根元素
		handler.startElement("", "", "migrates",attrs);
		// 遍历要导出的资源列表
		for(ICatalogElement element:list){
			// 导出资源元素
			exportElement(element, handler);
			// 记录操作日志
			String logDetail = StringUtil.getLanguageValue("Resourcename") + ":" + element.getAlias() + ";" + StringUtil.getLanguageValue("ResourceID") + ":" +
					element.getId() + ";" + StringUtil.getLanguageValue("Resourcepath") + ":" + CatalogTreeModule.getInstance().getCatalogElementFullPath(element.getId());
			// One log entry per element, written only after its exporters return; if an exporter
			// throws, that element and all later ones are not logged.
			OperationLog.getInstance().addOperationLog( OperationType.EXPORT, logDetail);
		}

		// 如果需要导出权限信息
		if(isWithPurview){
			// Gets the filtered list, so permissions cover only resources that existed and passed
			// the read check.
			exportPermissions(handler,list);
		}
		// 导出自定义图标
		exportCustomIcons(handler,list);
		// 结束资源包根元素
		handler.endElement("", "", "migrates");
		handler.endDocument();
	}

	/**
	 * 导出单个资源元素
	 * @param element 资源元素
	 * @param handler XML转换处理器
	 * @throws SAXException SAX异常
	 */
	private void exportElement(ICatalogElement element, TransformerHandler handler) throws SAXException {
		// 遍历所有注册的导出器，找到能处理该资源类型的导出器
		for (Exporter exporter : exporters){
			// Every exporter that accepts the element writes output, not just the first, so two
			// accepting exporters give two entries; an element no exporter accepts is left out of
			// the package.
			if (exporter.accept(element)){
				// 调用导出器导出资源
				exporter.export(element, handler);
			}
		}
	}

	/**
	 * 导出权限信息
	 * @param handler XML转换处理器
	 * @param elems 要导出权限的资源列表
	 * @throws SAXException SAX异常
	 */
	private void exportPermissions(TransformerHandler handler, List<ICatalogElement> elems) throws SAXException {
		// 创建权限元素属性
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", "PERMISSIONS");
		XmlUtility.addAttribute(attrs, "type", "PERMISSIONS");
		XmlUtility.addAttribute(attrs, "path", "");
		XmlUtility.addAttribute(attrs, "path2", "");
		XmlUtility.addAttribute(attrs, "name", StringUtil.getLanguageValue("Resourcespermission"));
		XmlUtility.addAttribute(attrs, "alias", StringUtil.getLanguageValue("Resourcespermission"));

		// 开始权限元素
		handler.startElement("", "", "PERMISSIONS", attrs);
		// One blacklist serves all selected roots, so a node under two selected elements, e.g. a
		// folder and one of its children both chosen, is written once.
		Set<String> blacklist = new HashSet<String>();
		// 遍历资源树，导出每个资源的权限信息
		for (ICatalogElement elem : elems){
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(elem.getId());
			// Each selected element starts the walk with 0; the recursion passes 1 for children.
			this.exportPermission(handler, node, 0, blacklist);
		}
		// 结束权限元素
		handler.endElement("", "", "PERMISSIONS");
	}

	/**
	 * 递归导出权限信息
	 * @param handler XML转换处理器
	 * @param node 资源树节点
	 * @param dir 遍历方向（0:当前节点导出，1:递归导出子节点）
	 * @param blacklist 黑名单集合，用于避免重复导出
	 * @throws SAXException SAX异常
	 */
	private void exportPermission(TransformerHandler handler, ResourceTreeNode node, int dir, Set<String> blacklist) throws SAXException {
		// 检查节点是否存在且不在黑名单中
		if ( node == null || blacklist.contains(node.getId())){
			// A node is blacklisted before its children are visited, so this check also stops a
			// cycle in parent-child links from recursing forever.
			return;
		}
		// 跳过特定类型的节点
		if (StringUtil.equals(node.getType(), CatalogElementType.DEFAULT_TREENODE.name())
				|| StringUtil.equals(node.getType(), CatalogElementType.SELF_TREENODE.name())
				|| StringUtil.equals(node.getType(), CatalogElementType.DATASOURCES.name())
				|| StringUtil.equals(node.getType(), CatalogElementType.BUSINESS_THEMES.name())
				|| StringUtil.equals(node.getType(), CatalogElementType.PARAMS.name())
				|| StringUtil.equals(node.getType(), CatalogElementType.USER_PROPERTIES.name())){
			// Returning before the recursion means no descendant of a node of these types is
			// reached through it.
			return;
		}

		// 获取父节点信息
		ResourceTreeNode pnode = node.getParentNode();

		// 创建权限元素属性
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", node.getId());
		// A node with no parent gets an empty pid.
		XmlUtility.addAttribute(attrs, "pid", (pnode == null ? "" : pnode.getId()));

		// 开始权限元素
		handler.startElement("", "", "perm", attrs);
		handler.startCDATA();
		// 添加权限字符串
		char[] perm = (node.getPermission() == null ? "" : node.getPermission()).toCharArray();
		// A null permission is written as an empty CDATA section, so the perm element is still
		// emitted.
		handler.characters(perm, 0, perm.length);

		// 结束CDATA部分
		handler.endCDATA();
		// 结束权限元素
		handler.endElement("", "", "perm");
		// 将当前节点添加到黑名单，避免重复导出
		blacklist.add(node.getId());
		// 如果需要递归导出子节点
		if ( dir > -1){
			// Both call sites pass 0 or 1, so this branch runs on every call and the whole subtree
			// below a kept node is walked.
			List<ResourceTreeNode> childs = node.getChildNodes();
			if ( childs != null){
				for (ResourceTreeNode child : childs){
					this.exportPermission(handler, child, 1, blacklist);
				}
			}
		}
	}

	/**
	 * 导出自定义图标
	 * @param handler XML转换处理器
	 * @param elems 要导出图标的资源列表
	 * @throws SAXException SAX异常
	 */
	private void exportCustomIcons(TransformerHandler handler, List<ICatalogElement> elems) throws SAXException {
		// 创建自定义图标元素属性
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", "CUSTOM_ICONS");
		XmlUtility.addAttribute(attrs, "type", "CUSTOM_ICONS");
		XmlUtility.addAttribute(attrs, "path", "");
		XmlUtility.addAttribute(attrs, "path2", "");
		XmlUtility.addAttribute(attrs, "name", StringUtil.getLanguageValue("Customicon"));
		XmlUtility.addAttribute(attrs, "alias", StringUtil.getLanguageValue("Customicon"));

		// 开始自定义图标元素
		handler.startElement("", "", "CUSTOM_ICONS", attrs);

		// 获取数据库连接
		Connection conn = null;
		// One repository connection is opened here and shared by every exportIcons call; failing
		// to obtain it is rethrown as GET_CONNECTION_FAIL.
		try {
			try {
				conn = DbUtil.getRepoConnection();
			} catch (Exception e) {
				throw new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, e);
			}

			// 遍历资源，导出每个资源的自定义图标
			for (ICatalogElement elem : elems){
				this.exportIcons(conn, elem, handler);
			}
		} finally {
			// Only the connection is closed here, since exportIcons closes its own statements and
			// result sets. If an element fails, the CUSTOM_ICONS end tag is never written.
			DbUtil.closeDBObject(null, null, conn);
		}

		// 结束自定义图标元素
		handler.endElement("", "", "CUSTOM_ICONS");
	}

	/**
	 * 导出单个资源的自定义图标
	 * @param conn 数据库连接
	 * @param elem 资源元素
	 * @param handler XML转换处理器
	 * @throws SAXException SAX异常
	 */
	private void exportIcons(Connection conn, ICatalogElement elem, TransformerHandler handler) throws SAXException {
		List<String> uploadImageIds = new ArrayList<>();
		// 从资源扩展信息中获取图标ID
		String extended = elem.getExtended();
		// Only non-empty customImageId and mobileImageId values are kept, so the list holds zero,
		// one or two ids.
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			String customImageId = json.optString("customImageId");
			String mobileImageId = json.optString("mobileImageId");
			if (!StringUtil.isNullOrEmpty(customImageId)) {
				uploadImageIds.add(customImageId);
			}
			if (!StringUtil.isNullOrEmpty(mobileImageId)) {
				uploadImageIds.add(mobileImageId);
			}
		}

		// 创建数据库升级任务辅助类，用于安全获取数据库字段值
		UpgradeTask helper = new UpgradeTask() {

			// Both overrides are stubs; the object serves only to call nullSafeGet on the
			// c_content column below.
			@Override
			public boolean doUpgrade(Connection conn, DBType type) {
				return false;
			}

			@Override
			public String getNewVersion() {
				return null;
			}

		};
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;

		try {
			// 如果有上传图片，导出上传图片信息
			if (uploadImageIds.size() > 0) {
				StringBuilder buf = new StringBuilder();
				buf.append(
						"SELECT c_id,c_name,c_content,c_resid,c_created,c_lastmodified,c_image_mark FROM t_upload_image");
				// Adds one placeholder per id joined by or, e.g. two ids give "... where c_id=? or
				// c_id=?", then binds them from index 1 in list order.
				for (int i = 0; i < uploadImageIds.size(); i++) {
					if (i == 0) {
						buf.append(" where ");
					} else {
						buf.append(" or ");
					}
					buf.append("c_id=?");
				}
				sql = buf.toString();
				prep = conn.prepareStatement(sql);
				for (int i = 0; i < uploadImageIds.size(); i++) {
					prep.setString(i + 1, uploadImageIds.get(i));
				}
				rs = prep.executeQuery();
				while (rs.next()) {
					String id = rs.getString(1);
					String name = rs.getString(2);
					// A null content value is later written as empty CDATA.
					String content = helper.nullSafeGet(rs, 3);
					String resId = rs.getString(4);
					Timestamp created = rs.getTimestamp(5);
					Timestamp lastModified = rs.getTimestamp(6);
					String imageMark = rs.getString(7);

					// 创建上传图片元素属性
					AttributesImpl attrs = new AttributesImpl();
					XmlUtility.addAttribute(attrs, "id", id);
					XmlUtility.addAttribute(attrs, "name", name);
					// Null text columns become empty attributes; the two timestamps are written
					// with Timestamp.toString.
					XmlUtility.addAttribute(attrs, "resId", resId == null ? "":resId);
					XmlUtility.addAttribute(attrs, "imageMark", imageMark == null ? "" : imageMark);
					XmlUtility.addAttribute(attrs, "createdDate", created.toString());
					XmlUtility.addAttribute(attrs, "lastModifiedDate", lastModified.toString());

					// 开始上传图片元素
					handler.startElement("", "", "uploadImage",attrs);
					handler.startElement("", "", "content",new AttributesImpl());
					handler.startCDATA();
					// 添加图片内容
					char[] buff = content == null ? new char[0] : content.toCharArray();
					handler.characters(buff, 0, buff.length);

					// 结束CDATA和元素
					handler.endCDATA();
					handler.endElement("", "", "content");

					// 结束上传图片元素
					handler.endElement("", "", "uploadImage");
				}
				// Closing and nulling here frees the variables for the screenshot query and keeps
				// the finally block from closing these twice.
				rs.close();
				rs = null;

				prep.close();
				prep = null;
			}

			// 导出截图信息
			sql = "SELECT c_id,c_name,c_content,c_created,c_lastmodified,c_autogen FROM t_screenshot where c_pageid=?";
			// Screenshots are queried for every element, with or without image ids, matching the
			// element id against c_pageid.
			prep = conn.prepareStatement(sql);
			prep.setString(1, elem.getId());
			rs = prep.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String content = helper.nullSafeGet(rs, 3);
				Timestamp created = rs.getTimestamp(4);
				Timestamp lastModified = rs.getTimestamp(5);
				int autoGen = rs.getInt(6);

				// 创建截图元素属性
				AttributesImpl attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "id", id);
				XmlUtility.addAttribute(attrs, "name", name);
				XmlUtility.addAttribute(attrs, "pageId", elem.getId());
				XmlUtility.addAttribute(attrs, "createdDate", created.toString());
				XmlUtility.addAttribute(attrs, "lastModifiedDate", lastModified.toString());
				XmlUtility.addAttribute(attrs, "autoGen", Integer.toString(autoGen));

				// 开始截图元素
				handler.startElement("", "", "screenShot",attrs);
				handler.startElement("", "", "content",new AttributesImpl());
				handler.startCDATA();
				// 添加截图内容
				char[] buff = content == null ? new char[0] : content.toCharArray();
				handler.characters(buff, 0, buff.length);

				// 结束CDATA和元素
				handler.endCDATA();
				handler.endElement("", "", "content");

				// 结束截图元素
				handler.endElement("", "", "screenShot");
			}
			rs.close();
			rs = null;

			prep.close();
			prep = null;
		} catch (Exception e) {
			// Any failure in this block, including SAX errors from the handler, is rethrown as
			// SQL_ERROR.
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			// Null is passed for the connection because exportCustomIcons owns it and closes it
			// after all elements.
			DbUtil.closeDBObject(rs,prep,null);
		}
	}

}
