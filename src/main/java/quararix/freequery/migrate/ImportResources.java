/*
 * Imports catalog resources from an exported XML package into the resource tree, and previews such
 * a package. A parse pass turns each direct child of the root into an ImportResourceItem whose
 * remark describes any ID or name conflict with the current tree; data source and schema
 * references can first be rewritten as plain text. importResources then sorts the items by a fixed
 * type order and drops those without a target path. It checks write access, creates missing
 * folders, resolves conflicts and passes each item to every registered Importer that accepts it.
 * The permission and custom icon items are applied only after all other items. resolveDatasource
 * separately scans the package text with regular expressions to list the data sources and schemas
 * it references.
 */
package quararix.freequery.migrate;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ExportDatasourceItem;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.catalogtree.OperationLog;
import quararix.catalogtree.OperationType;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourcePermissionBO;
import quararix.catalogtree.ResourceStatus;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.catalogtree.migrate.IImportResources;
import quararix.metadata.IMetadataModule;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeTask;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class ImportResources implements IImportResources {
	private static final Logger LOG = Logger.getLogger(ImportResources.class);
	/**
	 * Shared by every instance and filled only through addImporter. Each loop over it runs in
	 * registration order, so an item accepted by several importers is imported by each of them.
	 */
	private static List<Importer> importers = new ArrayList<Importer>();
	
	/**
	 * IDs for which importResource skips changeOrder, even when the element carries an order
	 * attribute.
	 */
	private static final Set<String> rootIds = new HashSet<String>(Arrays.asList(new String[] {
			"DEFAULT_TREENODE",
			"DATA_MANAGEMENT",
			"PUBLISH_THEMES",
			"ADVANCED_SECURITY",
			"SCHEDULETASK",
			"SECURITY_MANAGER",
			"MANAGEMENT_TOOL"}));
	
	/**
	 * Parses with no data source rewrite and with removeExtended false; the function permission
	 * check happens in parse(Document, boolean).
	 */
	public List<ImportResourceItem> parse(InputStream is) {
		Document doc = XmlUtility.parse(is);
		return parse(doc, false);
	}
	
	/**
	 * Detaches the first PERMISSIONS and first CUSTOM_ICONS elements, then walks the remaining
	 * root children in document order. Each element becomes an item with a conflict remark, except
	 * MACRO and JUMPRULE elements and elements absorbed as extensions. The two detached elements
	 * are appended as the last items, without any conflict check.
	 */
	@Override
	public List<ImportResourceItem> parse(Document doc, boolean removeExtended) {
		// 只有具备功能权限MANAGE_TOOLKIT_IMPORTRESOURCE“导入管理资源”的用户才可以导入资源
		CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
		
		List<ImportResourceItem> result = new ArrayList<ImportResourceItem>();

		Element docElem = doc.getDocumentElement();
		
		Node permNode = null;
		// getElementsByTagName searches all descendants, but removeChild on the root raises a
		// DOMException unless the match is a direct child of the root. Such elements must
		// therefore sit directly under the root.
		NodeList permNodes = docElem.getElementsByTagName("PERMISSIONS");
		if (permNodes != null && permNodes.getLength() > 0) {
			permNode = permNodes.item(0);
			docElem.removeChild(permNode);
		}
		
		Node iconNode = null;
		NodeList iconNodes = docElem.getElementsByTagName("CUSTOM_ICONS");
		if (iconNodes != null && iconNodes.getLength() > 0) {
			iconNode = iconNodes.item(0);
			docElem.removeChild(iconNode);
		}
		
		int index = 0;
		// Counts every child node, including text and comment nodes, after the two removals above;
		// it is used only for the progress log.
		int count = docElem.getChildNodes().getLength();
		
		Node node = docElem.getFirstChild();
		
		while(node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// 一个单据节点
				Element elem = (Element)node;
				String name = elem.getAttribute("name");
				String alias = elem.getAttribute("alias");
				String path = elem.getAttribute("path");
				String path2 = elem.getAttribute("path2");
				
				LOG.debug("Parsing element: " + (StringUtil.isNullOrEmpty(alias) ? name : alias) + ", " + (++index) + " / " + count);
				
				String dsId = "";
				// The DOM getAttribute returns an empty string for a missing attribute, so dsId
				// stays empty for types not listed here and for elements without the attribute.
				String type = elem.getNodeName();
				if (type.equals("PROC_BUSINESS_VIEW")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("TEXT_BUSINESS_VIEW")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("BUSINESS_VIEW")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("BUSINESS_THEME")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("PARAM")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("CALC_FIELD")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("USER_PROPERTY")) {
					dsId = elem.getAttribute("dsID");
				} else if (type.equals("TRANSFORMRULE")) {
					dsId = elem.getAttribute("dataSource");
				} else if (type.equals("MACRO") || type.equals("JUMPRULE")) {
					// do not import macro & jump rule
					node = node.getNextSibling();
					// The sibling pointer is advanced just above because continue skips the
					// advance at the end of the loop; without it the loop would revisit the same
					// element forever.
					continue;
				}
				
				boolean extended = false;
				String id = elem.getAttribute("id");
				// When an importer's extend type map knows this element name, the element yields
				// no item of its own. Every earlier item with the same id takes this element name
				// as its type instead. An extension that precedes its base element, or has no
				// matching id, is dropped entirely.
				if (removeExtended) {
					for (Importer importer : importers) {
						String extendType = importer.getExtendTypeMap().get(elem.getNodeName());
						if (extendType != null) {
							extended = true;
							for (int z = result.size() - 1; z >= 0; z--) {
								ImportResourceItem item = result.get(z);
								if (item.getId().equals(id)) {
									item.setType(elem.getNodeName());
								}
							}
						}
					}
				}
				
				if(extended==false){
					// Passing true means a stored node with the same id marks the item as existing
					// even when its path differs.
					ImportResourceItem item = parseImportItem(id, elem.getNodeName(), path, path2, name, alias, elem.getAttribute("customImage"), elem, true);
					
					item.setDatasource(dsId);
				
					result.add(item);
				}
			} else {
				LOG.debug("Parsing node: " + (++index) + " / " + count);
			}
			
			node = node.getNextSibling();
		}
		
		// importResources recognises this item only by its id attribute being "PERMISSIONS", not
		// by the element name; the same applies to "CUSTOM_ICONS" below.
		if (permNode != null) {
			Element permElem = (Element)permNode;
			
			ImportResourceItem item = new ImportResourceItem(permElem, permElem.getAttribute("id"), 
					permElem.getAttribute("type"), permElem.getAttribute("path"), permElem.getAttribute("path2"), 
					permElem.getAttribute("name"), permElem.getAttribute("alias"), permElem.getAttribute("customImage"));
			item.setElement(permElem);
			item.setRemark(null);
			
			result.add(item);
		}
		
		if (iconNode != null) {
			Element iconElem = (Element)iconNode;
			
			ImportResourceItem item = new ImportResourceItem(iconElem, iconElem.getAttribute("id"), 
					iconElem.getAttribute("type"), iconElem.getAttribute("path"), iconElem.getAttribute("path2"), 
					iconElem.getAttribute("name"), iconElem.getAttribute("alias"), iconElem.getAttribute("customImage"));
			item.setElement(iconElem);
			item.setRemark(null);
			
			result.add(item);
		}
		
		LOG.debug("Parse doc done.");
		return result;
	}
	
	/**
	 * Without a config this only parses. With one, the DATASOURCE children are detached so the
	 * text replacement cannot touch them. The rest is serialised, rewritten by replaceDatasource
	 * and reparsed, and the DATASOURCE nodes are then appended back at the end of the root. Any
	 * failure is rethrown as UNKOWN_ERROR.
	 */
	@Override
	public List<ImportResourceItem> parse(InputStream is,String datasourceConfig, boolean removeExtended) {
		// 只有具备功能权限MANAGE_TOOLKIT_IMPORTRESOURCE“导入管理资源”的用户才可以导入资源
		CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
		
		LOG.debug("Parsing doc...");
		Document doc = XmlUtility.parse(is);
		
		if (!StringUtil.isNullOrEmpty(datasourceConfig)) {
			try {
				LOG.debug("Parsing datasource config.");
				// Only direct children of the root named DATASOURCE are set aside; nested ones are
				// rewritten with the rest of the text.
				List<Node> tempRemoveNodes = getDatasourceNodes(doc);
				for (Node node : tempRemoveNodes) {
					doc.getDocumentElement().removeChild(node);
				}
				String xml = getDocumentXmlString(doc);
				xml = replaceDatasource(xml, datasourceConfig);
				doc = XmlUtility.parse(xml);
				for (Node node : tempRemoveNodes) {
					// The detached nodes still belong to the old Document, and the DOM rejects
					// appending a node from another document, so they are imported first.
					Node temp = doc.importNode(node, true);
					doc.getDocumentElement().appendChild(temp);
				}
			} catch (Exception ex) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex);
			}
		}
		return this.parse(doc, removeExtended);		
	}
	
	public ImportResourceItem parseImportItem(String id, String type, String path, String path2, String name, String alias,
			String customImage, Element element){
		return parseImportItem(id, type, path, path2, name, alias, customImage, element, false);
	}
	
	/**
	 * Sets the exists flag and builds the remark. The remark stays null when there is no conflict;
	 * otherwise it holds seven fields joined by "||": header, id, name, alias, path, type and
	 * message. Its ${...} placeholders are resolved in the request user's locale.
	 */
	public ImportResourceItem parseImportItem(String id, String type, String path, String path2, String name, String alias,
			String customImage, Element element,boolean selfIdConflict){
		ImportResourceItem item = new ImportResourceItem(element, id, type, path, path2, name, alias, customImage);
		
		item.setElement(element);
		
		ResourceTreeNode resNode = ResourceTreeNodeDAO.getInstance().load(item.getId());
		ResourceTreeNode tempNode;
		// resPath lists the stored node's ancestors from the root down, using each alias or, when
		// the alias is empty, the name.
		String resPath = "";
		String tempAlias = "";
		String leafPath = "";
		// Example: a stored node with alias "Sales" under "Reports" under "Root" gives resPath
		// "Root/Reports/" and leafPath "Root/Reports/Sales/". The node's own alias has no name
		// fallback.
		if (resNode != null) {
			tempNode = resNode.getParentNode();
			while (tempNode != null) {
				tempAlias = tempNode.getAlias();
				if (StringUtil.isNullOrEmpty(tempAlias))
					tempAlias = tempNode.getName();
				resPath = tempAlias + "/" + resPath;
				
				tempNode = tempNode.getParentNode();
			}
			leafPath = resPath + resNode.getAlias() + "/";
		}
		
		// A leaf path equal to either exported path means the same resource is already in place.
		// Otherwise checkExists matches by names along the path.
		if (leafPath.equals(path) || leafPath.equals(path2))
			item.setExists(true);
		else {
			checkExists(item);
			if (selfIdConflict && resNode != null) {
				item.setExists(true);
			}
		}
		
		String info = null;
		String header = null;
		String tailer = null;
		
		// The remark is either built directly inside the waiting-status branch below or built from
		// checkElement after the branches.
		StringBuilder sb = new StringBuilder();
		
		ResourceStatus resStatus;
		CatalogElement checkElement = null;
		
		// An item marked existing by name alone but with no stored node under its id falls to the
		// else branch and gets only the name conflict check.
		if (item.isExists() && resNode != null) {
			resStatus = CatalogTreeModule.getInstance().getResourceTreeNodeStatus(resNode.getId());
			// Nodes still waiting for review always block the import. The remark is built here
			// from the stored node and its parent path, and checkElement stays null, so the later
			// block does not overwrite it.
			if (!resStatus.equals(ResourceStatus.IMPORTWAITING) && !resStatus.equals(ResourceStatus.WAITING)) {
				// 资源ID在系统中已存在
				checkElement = CatalogTreeModule.getInstance().getCatalogElementById(resNode.getId());
				
				// A stored node with no matching catalog element leaves the remark null.
				if (checkElement != null) {
					if(checkElement.getType().equals(item.getType())){
						if(checkElement.getName().equals(item.getName())){
							// Even with the same id, type and name, a different element at the
							// target path that shares the name or alias still blocks the import.
							// The message tells a shared name apart from a shared alias.
							CatalogElement tempElement = this.checkNameConflict(item);
							if(tempElement==null){
								header = "${OverwriteImported}";
								tailer ="${OverwriteImportedDetail}";
							}else{
								header = "${Donotallowimport}";
								String tempId = tempElement.getId();
								if(tempElement.getName().equals(item.getName())){
									tailer = "${ImportIDconflict},${ImportStillwithothernode}["+tempId+"]${ImportRealNameConflict},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportConflictsolvedbymodifypathincovered}";
								}else{
									tailer = "${ImportIDconflict},${ImportStillwithothernode}["+tempId+"]${ImportAliasConflict},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportConflictsolvedbyModifyAliascovered}";
								}
							}
						}else{
							header = "${Donotallowimport}";
							tailer = "${ImportIDconflict},${ImportRealNameConflict},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportNotSelecttheresource}";
						}
					}else{
						header = "${Donotallowimport}";
						tailer = "${ImportIDconflict},${ImportTypeDiff},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportNotSelecttheresource}";
					}
				}
			} else {
				header = "${Donotallowimport}";
				// 资源ID在系统中已存在，但对应的资源处于待审核状态中
				tailer = "${ImportIDconflict},${Correspondingresourcesarewaitingfortheaudit},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportNotSelecttheresource}";
				
				sb.append(header).append("||");
				sb.append(resNode.getId()).append("||");
				sb.append(resNode.getName()).append("||");
				sb.append(resNode.getAlias()).append("||");
				sb.append(resPath).append("||");
				sb.append(resNode.getType()).append("||");
				
				sb.append(tailer);
				info = sb.toString();
			}
		} else {
			// The item is new, or its id has no stored node, so only a name or alias clash under
			// the target path can block it.
			checkElement = this.checkNameConflict(item);
			
			if (checkElement != null) {
				// 名字冲突
				header = "${Donotallowimport}";
				if (checkElement.getName().equals(item.getName())) {
					// 同路径下同名的资源
					tailer = "${ImportRealNameConflict},${Donotallowimport}.\n\n${Handlerecommend}${Colon}${ImportConflictsolvedbymodifypath}";
				} else {
					CatalogTreeModule tree = CatalogTreeModule.getInstance();
					// String.split drops trailing empty strings, so "A/B/" gives two segments. If
					// the conflicting element's path list has three entries, nodeLevel is 2 and
					// the message carries no ${Path} prefix.
					int nodeLevel = tree.getCatalogElementPath(checkElement.getId()).size()-1;
					String pathTemp[] = item.getPath().split("/");
					if(nodeLevel!=pathTemp.length){
						tailer = "${Path}${ImportAliasConflict},${Donotallowimport}."
								+ "\n\n${Handlerecommend}${Colon}${ImportConflictsolvedbymodifyalias}";
					}else{
						//除来自同类问题的路径问题
						tailer = "${ImportAliasConflict},${Donotallowimport}."
								+ "\n\n${Handlerecommend}${Colon}${ImportConflictsolvedbymodifyalias}";
					}
				}
			}
		}
		
		// Fills the seven-field remark from the conflicting element, with its parent path written
		// using aliases.
		if (checkElement != null) {
			sb.append(header).append("||");
			sb.append(checkElement.getId()).append("||");
			sb.append(checkElement.getName()).append("||");
			sb.append(checkElement.getAlias()).append("||");
			sb.append(getElementPath(checkElement, true)).append("||");
			sb.append(checkElement.getType()).append("||");
			
			sb.append(tailer);
			info = sb.toString();
		}
		
		// Remarks use the locale of the current request's user; the import log uses the configured
		// system locale instead.
		Locale locale = CommonUtil.getInstance().getUserLocale(CatalogTreeModule.getInstance().getStateModule().getRequest());
		if(info!=null)info = StringUtil.replaceLanguage(info, locale);
		item.setRemark(info);
		return item;
	}
	
	/**
	 * USER_PROPERTY items are compared against every node of that type in the repository. Other
	 * types are compared only against the children of the folder reached by following the path
	 * names from the roots. A path segment that matches no name means the folder does not exist
	 * yet, which is reported as no conflict.
	 */
	private CatalogElement checkNameConflict(ImportResourceItem item) {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		
		if(item.getType().equals("USER_PROPERTY")){
			return this.checkNameConflictByType(item);
		}else{
			String[] paths = item.getPath().split("/");
			List<CatalogElement> list = tree.getRootElements();
			CatalogElement parent = null;
			for (int i = 0; i < paths.length; i++){
				boolean found = false;
				
				for (CatalogElement element : list) {
					if (element.getName().equals(paths[i])) {
						found = true;
						list = tree.getAllChildren(element.getId());
						parent = element;
						break;
					}
				}
				
				if (found == false) {
					// 路径冲突了，但不算名字冲突呢
					return null;
				}
			}
			// Reached only when the path has no segments; for example, "/" splits to an empty
			// array.
			if (parent == null)
				return null;
			
			// Either an equal name or an equal alias counts as a clash, unless the element is the
			// item itself (same id).
			for (CatalogElement element : tree.getAllChildren(parent.getId())) {
				if (element.getName().equals(item.getName()) || element.getAlias().equals(item.getAlias())) {
					// 如果名称或别名一样，则视为名字冲突，除非是自己
					if (!element.getId().equals(item.getId()))
						return element;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the first node of the same type with an equal name or alias and a different id,
	 * wrapped as a CatalogElement.
	 */
	private CatalogElement checkNameConflictByType(ImportResourceItem item) {
		//根据资源类型来获取所有元素
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().findByType(item.getType());
		for(ResourceTreeNode node : nodeList){
			if (node.getName().equals(item.getName()) || node.getAlias().equals(item.getAlias())) {
				// 如果名称或别名一样，则视为名字冲突，除非是自己
				if (!node.getId().equals(item.getId()))
					return new CatalogElement(node);
			}
		}
		return null;
	}
	
	/**
	 * Walks the parents upward and prepends each one, so a path reads from the root down with a
	 * trailing slash and excludes the element itself. For example, an element under "Root" and
	 * then "Reports" gives "Root/Reports/".
	 */
	private String getElementPath(CatalogElement element, boolean useAlias) {
		if (element == null)
			return null;
		
		String path = "";
		
		CatalogElement tmp = CatalogTreeModule.getInstance().getParentCatalogElement(element.getId());
		while (tmp != null) {
			String str = "";
			
			if (useAlias) {
				str = tmp.getAlias();
				if (StringUtil.isNullOrEmpty(str))
					str = tmp.getName();
			} else
				str = tmp.getName();
			
			path = str + "/" + path;
			tmp = CatalogTreeModule.getInstance().getParentCatalogElement(tmp.getId());
		}
		
		return path;
	}
	
	/**
	 * A stable bucket sort. Each item goes to the bucket of its type's position in the list, and
	 * items within a bucket keep their parse order. Types are matched exactly, including case.
	 */
	private List<ImportResourceItem> sort(List<ImportResourceItem> items) {
		String[] orders = new String[] {
				"DATASOURCES",
				"DATASOURCE",
				"OLAP_DATASOURCE",
				"METRICDATASOURCE",
				"UNIONDATASOURCE",
				"SCRIPTDATASOURCE",
				"DEFAULT_TREENODE",
				"RESOURCE_PACKS",
				"MACRO_PACKAGE",
				"BUSINESS_THEMES",
				"ADVANCED_SECURITY",
				"OLAP_DATASET",
				"PARAMS",
				"TRANSFORMRULES",
				"AP_WARNING_STYLE_SETTTING",
				"PAGE_LAYOUTS",
				"PAGE_THEMES",
				"CHART_COLORS_SETTING",
				"MAP_INTERVALCOLORS",
				"MAPAREA_MANAGE",
				"USER_PROPERTIES",
				"SCHEDULETASK",
				"TASKS",
				"SCHEDULES",
				"PUBLIC_PAGES",
				"SELF_PAGES",
				"LINK_VIEWS",
				"CALC_FIELDS",
				"FILTERS",
				"BUSINESSVIEWS",
				"JAVA_DATASOURCE",
				"CALC_FIELD",
				"PARAM",
				"OLAP_PARAM",
				"BUSINESS_THEME",
				"BUSINESS_VIEW",
				"TEXT_BUSINESS_VIEW",
				"PROC_BUSINESS_VIEW",
				"RAWSQL_BUSINESS_VIEW",
				"JAVA_BUSINESS_VIEW",

				"SIMPLE_REPORT",
				"OLAP_REPORT",
				"METRIC_REPORT",
				"FREE_REPORT",
				"Dashboard",
				"DashboardMap",
				"PAGE_INTERACT",
				"__OTHERS__",
		};
		
		List<String> orderList = Arrays.asList(orders);
		
		final int len = orders.length;
		
		List<ArrayList<ImportResourceItem>> lists = new ArrayList<ArrayList<ImportResourceItem>>();
		for (int i = 0; i < len; i++) {
			lists.add(new ArrayList<ImportResourceItem>());
		}
		
		for (ImportResourceItem item : items) {
			String type = item.getType();
			// Unlisted types share the last bucket. Example: types SIMPLE_REPORT, DATASOURCE and
			// an unlisted X come out as DATASOURCE, SIMPLE_REPORT, X.
			int index = orderList.indexOf(type);
			if (index == -1) {
				index = len - 1;
			}
			lists.get(index).add(item);
		}
		
		List<ImportResourceItem> result = new ArrayList<ImportResourceItem>();
		for (int i = 0; i < lists.size(); i++) {
			result.addAll(lists.get(i));
		}
		
		return result;
	}
	
	/**
	 * Exists means every path segment matches an element name level by level and the final folder
	 * holds a child with the item's name. Aliases are ignored, and the first missing segment gives
	 * false.
	 */
	private void checkExists(ImportResourceItem item) {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		
		List<CatalogElement> list = tree.getRootElements();
		String[] paths = item.getPath().split("/");
		for (String path : paths) {
			boolean found = false;
			
			for (CatalogElement element : list) {
				if (element.getName().equals(path)) {
					found = true;
					list = tree.getAllChildren(element.getId());
					break;
				}
			}
			
			if (!found) {
				item.setExists(false);
				return;
			}
		}
		
		for (CatalogElement element : list) {
			if (element.getName().equals(item.getName())) {
				item.setExists(true);
				return;
			}
		}
		
		item.setExists(false);
	}
	
	/**
	 * Parses with the optional data source rewrite and sorts the items. It keeps only items whose
	 * id has a target path, checks write access for all kept items, then imports them in sorted
	 * order. Permissions and icons are applied after the last item.
	 */
	@Override
	public void importResources(InputStream is, Map<String, String> pathMap, Map<String, String> aliasMap,String datasourceConfig) {
		// 只有具备功能权限MANAGE_TOOLKIT_IMPORTRESOURCE“导入管理资源”的用户才可以导入资源
		CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
		
		LOG.debug("XML document being parsed.");
		List<ImportResourceItem> items = parse(is, datasourceConfig, false);
		
		LOG.debug("Resource items being sorted.");
		items = sort(items);
		
		Iterator<ImportResourceItem> it = items.iterator();
		while (it.hasNext()) {
			ImportResourceItem element = it.next();
			// The path lookup trims the id but the alias lookup does not, so the two map keys must
			// be written accordingly. A missing alias sets the alias to null.
			String path = pathMap.get(element.getId().trim());
			String alias = aliasMap.get(element.getId());
			// The PERMISSIONS and CUSTOM_ICONS items also need entries in pathMap, or they are
			// dropped here and never applied.
			if (path == null) {
				// 没有文件夹路径的资源，就视为不导入
				it.remove();
				continue;
			} else {
				element.setPath(path);
				element.setAlias(alias);
				
				assertPermission(element);
			}
		}
		
		// Every kept item has already passed assertPermission, so a missing write right aborts the
		// call before anything is written.
		IMetadataModule metaModule = CatalogTreeModule.getInstance().getMetadataModule();
		metaModule.beginAddCache();
		try {
			// 导入时不清除连接池
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("NOT_CLEAR_POOL", true);
			// beginImport runs once per importer before any item is imported, and endImport runs
			// after the permissions and icons are applied.
			for (Importer importer : importers) {
				importer.beginImport();
			}
			
			ImportResourceItem permItem = null;
			ImportResourceItem iconItem = null;
			
			int count = items.size();
			int index = 0;
			
			for (ImportResourceItem item : items) {
				LOG.debug("Importing: " + item.getAlias() + ", " + (++index) + " / " + count);
				// These two items are only recorded here. The permissions need the nodes created
				// by all the other imports, and the icons are written separately through JDBC.
				if ("PERMISSIONS".equals(item.getId())) {
					// 等所有的资源全部导入完成后才处理权限问题
					permItem = item;
				} else if ("CUSTOM_ICONS".equals(item.getId())) {
					iconItem = item;
				} else {
					// 执行导入
					importResource(item);
				}
				
				// A log entry is written for every item, including the two held-back ones, which
				// are applied only later.
				Locale locale = CommonConfiguration.getInstance().getLocale();
				String logDetail = "${Resourcename}${Colon}" + item.getAlias() + "${Semicolon}${Resources}ID${Colon}"+ item.getId() + "${Semicolon}${Path}${Colon}"
				+ CatalogTreeModule.getInstance().getCatalogElementFullPath(item.getId());
				logDetail = StringUtil.replaceLanguage(logDetail, locale);
				OperationLog.getInstance().addOperationLog(OperationType.IMPORT, logDetail);
				
				//针对GBase数据库，每导入一个资源就提交会话，释放锁资源
				DBType databaseType = DAOModule.getInstance().getRepository().getDatabaseType();
				if (databaseType == DBType.GBASE8T ||
						databaseType == DBType.GBASE8S_V84) {
					DAOModule.getInstance().doCommit();
				}
			}
			
			LOG.debug("Permissions being processed.");
			// Both calls remove their own item from the list before walking it.
			importPermissions(permItem, items);
			importCustomIcons(iconItem, items);
			// If any earlier step throws, endImport is skipped; the finally block still clears the
			// pool flag and closes the cache bracket.
			for (Importer importer : importers) {
				importer.endImport();
			}
		} finally {
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("NOT_CLEAR_POOL", null);
			metaModule.endAddCache();
			LOG.debug("Import resources done.");
		}
	}

	/* (non-Javadoc)
	 * @see quararix.catalogtree.migrate.IImportResources#importByType(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void importByType(String type, Object[] params) {
		// Every importer receives the call, whatever the type; each decides for itself whether to
		// act.
		for(Importer importer:importers) {
			importer.importByType(type, params);
		}
	}

	/**
	 * Requires WRITE access on the element that will be touched. This is the existing child with
	 * the item's name when the whole path exists, otherwise the deepest existing folder on the
	 * path. An empty path is not checked.
	 */
	private void assertPermission(ImportResourceItem item) {
		if (StringUtil.isNullOrEmpty(item.getPath()))
			return;
		Locale locale = CommonUtil.getInstance().getUserLocale(CatalogTreeModule.getInstance().getStateModule().getRequest());
		
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		
		String[] paths = item.getPath().split("/");
		String[] paths2 = item.getPath2().split("/");
		// Alias segments are used only when they align one-to-one with the name segments.
		if (paths2.length != paths.length) {
			paths2 = paths;
		}
		
		List<CatalogElement> list = tree.getRootElements();
		CatalogElement parent = null;
		String path;
		for (int i = 0; i < paths.length; i++) {
			path = paths[i];
			boolean found = false;
			
			for (CatalogElement element : list) {
				if (element.getName().equals(path)) {
					found = true;
					list = tree.getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
			
			// The alias fallback applies only while no folder has matched yet, so in practice only
			// at the root level.
			if (parent == null) {
				for (CatalogElement element : list) {
					if (element.getAlias().equals(paths2[i])) {
						found = true;
						list = tree.getAllChildren(element.getId());
						parent = element;
						break;
					}
				}
			}
			
			// Raised when the first segment matches no root by name or alias; nothing has been
			// written at this point.
			if (parent == null) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(StringUtil.replaceLanguage("${Node} \"" + 
				(item.getAlias() == null ? item.getName() : item.getAlias()) + "\" ${Root} \"" + paths[0] + "\" ${Doesnotexist}", locale));
			}
			
			// Example: path "A/B/" with A present and B missing needs write access on A, where B
			// would be created.
			if (!found) {
				ResourcePermissionBO.getInstance().assertAccessible(parent, PurviewType.WRITE);
				
				return;
			}
		}
		
		// With the full path present, an existing child of the same name is the element that will
		// be overwritten, so access is checked on it.
		for (CatalogElement element : list) {
			if (element.getName().equals(item.getName())) {
				ResourcePermissionBO.getInstance().assertAccessible(element, PurviewType.WRITE);
				
				return;
			}
		}
		
		ResourcePermissionBO.getInstance().assertAccessible(parent, PurviewType.WRITE);
	}
	
	/**
	 * Follows the path by name, or by alias when no name matches, and creates each missing folder.
	 * It returns the deepest folder, which becomes the parent for the import. Example: path
	 * "A/B/", path2 "A/Bee/", with only A present, creates folder B with alias "Bee" under A and
	 * returns it.
	 */
	@Override
	public CatalogElement mkdirs(ImportResourceItem item) {
		
		if (StringUtil.isNullOrEmpty(item.getPath()))
			return null;
		
		String path;
		String path2;
		String[] paths = item.getPath().split("/");
		String[] paths2 = item.getPath2().split("/");
		if (paths2.length != paths.length) {
			paths2 = paths;
		}
		
		List<CatalogElement> list = CatalogTreeModule.getInstance().getRootElements();
		CatalogElement parent = null;
		
		for (int i = 0; i < paths.length; i++) {
			boolean found = false;
			
			path = paths[i];
			path2 = paths2[i];
			
			for (CatalogElement element : list) {
				if (element.getName().equals(path)) {
					found = true;
					list = CatalogTreeModule.getInstance().getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
			
			// Created folders take their alias from path2, so a later import with the same path2
			// finds them by alias.
			if (!found) {
				for (CatalogElement element : list) {
					if (element.getAlias().equals(path2)) {
						found = true;
						list = CatalogTreeModule.getInstance().getAllChildren(element.getId());
						parent = element;
						break;
					}
				}
			}
			
			// Each new folder becomes the parent of the next segment, and its child list is reread
			// so deeper segments are searched inside it.
			if (!found) {
				String resType = null;
				parent = CatalogTreeModule.getInstance().createFolder(parent.getId(), path, paths2[i], "", resType, false);
				list = CatalogTreeModule.getInstance().getAllChildren(parent.getId());
			}
		}
		
		return parent;
	}

	/**
	 * The target folder is created once, then every accepting importer imports into it. The order
	 * and extended attributes are applied after each import, once the element exists under its
	 * imported id.
	 */
	private void importResource(ImportResourceItem item) {
		CatalogElement parent = mkdirs(item);
		
		for (Importer importer : importers) {
			if (importer.accept(item)) {
				// Types listed in the importer's extend type map skip the conflict handling before
				// the import.
				if(!importer.getExtendTypeMap().containsKey(item.getType())){
					this.handleConflict(item, parent, false);
				}
				
				importer.importResource(item, parent);
				
				if (item.getElement().hasAttribute("order")) {
					if(!rootIds.contains(item.getId())){//树根节点不校验导入ID，因为直接操作的是树的节点，目录树的根才是带ID的元素
						// A non-numeric order attribute throws NumberFormatException, which aborts
						// the whole import loop.
						int order = Integer.parseInt(item.getElement().getAttribute("order"));
						CatalogTreeModule.getInstance().changeOrder(item.getId(), order);
					}
				}
				//针对导入的文件夹设置不扩展显示
				if (item.getElement().hasAttribute("extended")) {
					// The update is applied only when the element exists under the item's id after
					// the import.
					CatalogElement element = CatalogTreeModule.getInstance().getCatalogElementById(item.getId());
					if (element != null) {
						CatalogTreeModule.getInstance().updateCatalogElementExtended(item.getId(), item.getElement().getAttribute("extended"));
					}
				}
				
			}
		}
	}
	
	/**
	 * The first pass clears a sibling that blocks the target folder by name or alias. The second
	 * pass deals with an existing node holding the item's id: of the same type, it is moved into
	 * the target folder; of a different type, it is deleted. With absolute false, as every call
	 * here passes, a sibling with the item's own id is kept for the importer to replace.
	 */
	private void handleConflict(ImportResourceItem item, CatalogElement parent, boolean absolute) {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		
		// 处理可能的名字冲突问题，相同路径下的同名资源及相同路径下的同别名资源
		// 以及原路径中已经有同ID的了
		String pid = parent == null ? null : parent.getId();
		// A null pid asks for the children at root level.
		List<CatalogElement> elements = tree.getAllChildren(pid);
		for (CatalogElement element : elements) {
			boolean isSameName = element.getName().equals(item.getName());
			boolean isSameAlias = element.getAlias() != null && element.getAlias().equals(item.getAlias());
			boolean isSameId = item.getId().equals(element.getId());
			// Only the first clashing sibling is handled, because of the break below.
			if (isSameName || isSameAlias) {
				if(absolute || !isSameId){
					//情况1，完全覆盖或别名名称校验没有ID冲突时，直接删除
					tree.deleteCatalogElement(element.getId());
				}
				//其他情况属ID的冲突非覆盖操作不予处理,留待后续ID冲突进行替换
				break;
			}
		}
		
		// Without a stored node under the item's id there is nothing more to resolve.
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(item.getId());
		
		if (node == null) return;
		
		//ID冲突处理
		if(!absolute && node.getType().equals(item.getType())){
			//情况2，非完全覆盖且资源类型相同
			CatalogElement tempElement = tree.getCatalogElementById(node.getId());
			if(tempElement == null) return;

			String tempId = tempElement.getId();
			String tempAlias = tempElement.getAlias();
			CatalogElement tempParent = tree.getParentCatalogElement(tempId);
			// If the existing element already sits under the target folder, it is left in place.
			if(pid != null && !pid.equals(tempParent.getId())){
				//情况4，ID冲突资源的父资源 与 导入路径的父资源 不一致
				
				for (CatalogElement element : elements) {
					// This uses the sibling list read before the deletion above. A sibling sharing
					// the moving element's alias forces the element to take a generated alias, so
					// the move does not create an alias clash.
					if (element.getAlias() != null && element.getAlias().equals(tempAlias)) {
						//情况5，导入路径的父资源下，可能存在已有别名一致的资源冲突
						//情况下存在别名冲突，先修改别名，再移动
						String newAlais = UUIDGenerator.generate();
						String desc = tempElement.getDesc();
						tree.updateCatalogElement(tempElement.getId(), newAlais, desc);
						break;
					}
				}
				tree.moveCatalogElement(tempId, pid);//移动资源
				return;
			}
		}else{
			// Also reached when absolute is true; the node holding the id is deleted before the
			// importer recreates it.
			tree.deleteCatalogElement(node.getId());
		}
	}
	/**
	 * 数据源及模式替换
	 */
	private String replaceDatasource(String xml, String config) {
		// The config is a list of entries separated by ";", each
		// "oldDsId,oldSchema,newDsId,newSchema". Entries without four fields are ignored, and the
		// fourth field may itself contain commas because the split stops at four. All replacements
		// are plain text over the whole document.
		String[] entries = config.split(";");
		entries = sortBy(entries);
		Locale locale = CommonUtil.getInstance().getUserLocale(CatalogTreeModule.getInstance().getStateModule().getRequest());
		for (int i = 0; i < entries.length; i++) {
			// Two passes run over the same sorted entries. Schemas are replaced first, because
			// their patterns still contain the old data source name that the second pass rewrites.
			String[] fields = entries[i].split(",", 4);
			if (fields.length == 4) {
				String datasource = fields[0];
				String schema = fields[1];
				
				// An empty schema or either "no schema" placeholder literal stands for the text
				// "null" as it appears in qualified names.
				if (StringUtil.isNullOrEmpty(schema) || "<无>".equals(schema) || StringUtil.replaceLanguage("<${No2}>",locale).equals(schema)) {
					schema = "null";
				}
				
				String newDatasource = datasource;
				String newSchema = schema;
				// With an empty target data source, both the data source and the schema stay the
				// same, so this pass changes nothing for the entry.
				if (!StringUtil.isNullOrEmpty(fields[2])) {
					newDatasource = fields[2];
					if (!StringUtil.isNullOrEmpty(fields[3]) && !"<无>".equals(fields[3])&& !StringUtil.replaceLanguage("<${No2}>",locale).equals(fields[3])) {
						newSchema = fields[3];
					} else {
						newSchema = "null";
					}
				}
				
				String datasourceName = this.getDatasourceNameFromDatasourceId(fields[0]);
				String newDatasourceName = this.getDatasourceNameFromDatasourceId(newDatasource);
				//模式替换
				xml = xml.replace("." + datasourceName + "." + schema + ".", "." + newDatasourceName + "." + newSchema + ".");
				xml = xml.replace("schema=" + schema, "schema=" + newSchema); 
			}
		}
		
		// For the same entry, this pass turns "DS.sales" into "DS.crm", ".sales." into ".crm." and
		// "/sales/" into "/crm/".
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].split(",", 4);
			if (fields.length == 4) {
				String datasource = fields[0];
				
				String newDatasource = datasource;
				if (!StringUtil.isNullOrEmpty(fields[2])) {
					newDatasource = fields[2];
				}
				
				String datasourceName = this.getDatasourceNameFromDatasourceId(fields[0]);
				String newDatasourceName = this.getDatasourceNameFromDatasourceId(newDatasource);
				
				//数据源替换
				xml = xml.replace(datasource, newDatasource);
				xml = xml.replace("." + datasourceName + ".", "." + newDatasourceName + ".");
				xml = xml.replace("/" + datasourceName + "/", "/" + newDatasourceName + "/");
			}
		}
		
		return xml;
	}
	
	/**
	 * 数组进行排序
	 * **/
	private String[] sortBy(String[] arr) {
		// Returns a copy sorted by decreasing length of the first field; a null or empty array is
		// returned as given.
		if (arr == null || arr.length == 0) {
			return arr;
		}
		List<String> list = new ArrayList<String>();
		for (String value : arr) {
			list.add(value);
		}
		/*
		 * 数据源ID包含另一个数据源ID的配置项排在前面，
		 * 避免较短的ID先被替换而破坏较长的ID：较长的ID排在前面。
		 * */
		Comparator<String> c = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1 != null && o2 != null) {
					String[] o1s = o1.split(",", 4);
					String[] o2s = o2.split(",", 4);
					String ds1 = o1s[0];
					String ds2 = o2s[0];
					// Example: with entries for "DS.a" and "DS.ab", the "DS.ab" entry comes first;
					// otherwise replacing "DS.a" would turn every "DS.ab" into the new id followed
					// by "b". Collections.sort is stable, so entries of equal length keep their
					// config order.
					return ds2.length() - ds1.length();
				}
				return 0;
			}
		};
		Collections.sort(list, c);
		String[] array = new String[list.size()];
		list.toArray(array);// 将list的元素数组赋值给array
		return array;
	}
	
	/**
	 * Example: "DS.sales" gives "sales" and "DS.a.b" gives "a.b". Without a dot, indexOf returns
	 * -1 and the whole id comes back.
	 */
	private String getDatasourceNameFromDatasourceId(String datasourceId) {
		int index = datasourceId.indexOf('.');
		
		return datasourceId.substring(index + 1);
	}
	
	/**
	 * Registrations are not deduplicated, so adding the same importer twice makes it run twice.
	 */
	public static void addImporter(Importer importer) {
		importers.add(importer);
	}
	
	/**
	 * Only direct children of the root are collected.
	 */
	private List<Node> getDatasourceNodes(Document doc) {
		List<Node> nodes = new ArrayList<Node>();
		
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("DATASOURCE"))
				nodes.add(node);
		}
		
		return nodes;
	}
	
	/**
	 * 文档转指定格式的xml
	 * @param doc
	 * @return
	 */
	private String getDocumentXmlString(Document doc) {
		return XmlUtility.save(doc);
	}

	// 获取资源的数据源ID
	@Override
	public List<ExportDatasourceItem> resolveDatasource(InputStream is) {
		// The parsed document is serialised back to text so the regular expressions see the
		// attribute values as well.
		ArrayList<ExportDatasourceItem> items = new ArrayList<ExportDatasourceItem>();
		
		LOG.debug("Parsing doc...");
		Document doc = XmlUtility.parse(is);
		LOG.debug("Parsing doc to xml string.");
		String xml = getDocumentXmlString(doc);
		
		resolveDatasourceFromTextContent(items, xml);
		LOG.debug("Parse doc done.");
		return items;
	}

	/**
	 * 正则表达式解析数据源
	 * @param items
	 * @param xml
	 */
	private void resolveDatasourceFromTextContent(ArrayList<ExportDatasourceItem> items, String xml) {
		// ids holds every matched reference and every data source id already collected, so each is
		// processed once. Each data source gets one item, with its schemas merged.
		LOG.debug("Resolving DS from text...");
		Set<String> ids = new HashSet<String>();
		String id=null;
		// Matches a prefix followed by two or more dot segments, each free of quotes, dots,
		// commas, semicolons and carets. For example, "TAB.sales.dbo.orders" matches as a whole.
		String regex = "((TAB|FIELD|PROC|PROCPARAM|PROCFIELD|CALCFIELD|PARAM|TRANSFORMRULE|INSIGHT_OUPUT_FIELD)(\\.[^\".,;^]+){2,})";
		String insightRegex = "((INSIGHT_OUPUT_FIELD)(\\.[^\".,;^]+){2,})";
		Pattern pattern = Pattern.compile(regex);
		Pattern insightRegexPattern = Pattern.compile(insightRegex);
        Matcher matcher = pattern.matcher(xml);
        Set<String> dsSet = new HashSet<String>();
        while(matcher.find()) {
        	id=matcher.group(1);
        	Matcher insightMatcher = insightRegexPattern.matcher(id);
        	// INSIGHT_OUPUT_FIELD references are matched so their text is consumed, but they
        	// contribute no data source.
        	if (insightMatcher.matches()) continue;
    		if (!ids.add(id)) { //去除重复的ID
    			continue;
    		}
    		if (id.startsWith("FIELD")) {
    			String[] parts = id.split("\\.");
    			// Example: "FIELD.sales.dbo" has three parts and is skipped.
    			if (parts.length < 4) continue;//FIELD系列至少有4段
    		}
    		
    		// "^PROC" also matches PROCPARAM and PROCFIELD ids, so those carry a schema too;
    		// CALCFIELD, PARAM and TRANSFORMRULE ids do not.
    		boolean withschema = Pattern.compile("^TAB|^FIELD|^PROC|^PROCFIELD").matcher(id).find();
    		ExportDatasourceItem dsItem = getDatasourceItemByResID(id, withschema);
    		// The regex guarantees at least three dot-separated parts, so the item here is never
    		// null. Adding its data source id makes the quoted "DS." scan below skip that source.
    		ids.add(dsItem.getDsId());
    		if (dsSet.add(dsItem.getDsId()))
    			LOG.debug("Amalgamating DS item: " + dsItem.getDsId());
    		this.amalgamateExportDatasourceItem(items, dsItem);
        }
        // Picks up quoted values that start with "DS." and contain no whitespace, quote or
        // backslash; these are listed without schemas.
        regex = "\"(DS\\.[^\\s\"\\\\]+?)\"";
        pattern = Pattern.compile(regex);
		matcher = pattern.matcher(xml);
		while(matcher.find()) {
			id=matcher.group(1);
			if (!ids.add(id)) continue;
			ExportDatasourceItem dsItem = new ExportDatasourceItem(id, null);
			LOG.debug("Amalgamating DS item: " + dsItem.getDsId());
			this.amalgamateExportDatasourceItem(items, dsItem);
		}
		LOG.debug("Resolve DS from text done.");
	}
	
	/**
	 * 根据资源ID获取数据源
	 * @param resID
	 * @return
	 */
	private ExportDatasourceItem getDatasourceItemByResID(String resID, boolean withschema) {
		// The data source id is "DS." plus the second part, and the schema is the third part, or
		// the third and fourth parts for longer TAB and FIELD ids. Fewer than three parts gives
		// null.
		String dsId = "";
		String schema = "";
		Locale locale = CommonUtil.getInstance().getUserLocale(CatalogTreeModule.getInstance().getStateModule().getRequest());
		String[] parts = resID.split("\\.");
		if (parts.length >= 3) {	
			dsId = "DS." + parts[1];
		} else
			return null;
		
		ExportDatasourceItem item = new ExportDatasourceItem();
		item.setDsId(dsId);		
		if (withschema) {
			schema = parts[2];
			// && binds tighter than ||, so this reads as (TAB with at least five parts) or (FIELD
			// with at least six parts not ending in defaultparameter). Example:
			// "TAB.sales.db.dbo.orders" gives "DS.sales" with schema "db.dbo", while
			// "TAB.sales.dbo.orders" gives schema "dbo".
			if (parts.length >= 5 && ("TAB".equals(parts[0])) ||
					(parts.length >= 6 && "FIELD".equals(parts[0]) && !"defaultparameter".equals(parts[parts.length-1]))) {
				schema = parts[2] + "." + parts[3];
			}
			// An empty schema or the literal "null" is shown as the localised "no schema"
			// placeholder.
			if (StringUtil.isNullOrEmpty(schema) || "null".equals(schema))
				schema = StringUtil.replaceLanguage("<${No2}>", locale);
			item.getSchemas().add(schema);
		}
		return item;
	}
	
	/**
	 * 合并导出的数据源
	 * @param items
	 * @param datasourceItem
	 */
	private void amalgamateExportDatasourceItem(ArrayList<ExportDatasourceItem> items, ExportDatasourceItem datasourceItem) {
		// Ignores null items, items without an id and ids with the prefix tested below. For an id
		// already listed, the new schemas are added to the existing item without duplicates;
		// otherwise the item is appended.
		if(datasourceItem == null) {
			return;
		}
		
		if(datasourceItem.getDsId() == null || datasourceItem.getDsId().startsWith("DS.QuararixUnionDB")) {
			return;
		}
		
		boolean isExistItem = false;
		for(ExportDatasourceItem item :items) {
			if (item.getDsId().equals(datasourceItem.getDsId())) {
				isExistItem = true;
				for(String dsSchema :datasourceItem.getSchemas()){
					if(!item.getSchemas().contains(dsSchema)){
						item.getSchemas().add(dsSchema);
					}
				}
				break;
			}
		}
		
		if(!isExistItem) {
			items.add(datasourceItem);
		}
	}
	
	/**
	 * Permission elements are keyed by their id attribute, and a later duplicate id replaces an
	 * earlier one. For each imported node, the permissions are applied to the node and its
	 * subtree. When the node sits at the requested path, they are also applied up its ancestor
	 * chain.
	 */
	private void importPermissions(ImportResourceItem permItem, List<ImportResourceItem> items) {
		if (permItem == null)
			return;
		
		Map<String, Element> elems = new HashMap<String, Element>();

		Element parent = permItem.getElement();
		// This searches all descendants of the PERMISSIONS element, not only its direct children.
		NodeList nodes = parent.getElementsByTagName("perm");
		if(nodes == null || nodes.getLength()<1){
			return;
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Element elem = (Element)nodes.item(i);
			String key = elem.getAttribute("id");
			elems.put(key, elem);
		}
		
		// This changes the caller's list, so the icon step that follows never sees the permission
		// item.
		items.remove(permItem);
		for (ImportResourceItem item : items) {
			String id = item.getId();
			
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
			if (node == null)
				continue;
			
			// Both sides are name paths with a trailing slash, for example "A/B/", so the path in
			// pathMap must use names rather than aliases for this to match.
			if (getNodePath(node).equals(item.getPath())) {
				Element elem = null;
				elem = elems.get(node.getId());
				if (elem != null)
					updateParentPermission(node.getParentNode(), elem.getAttribute("pid"), elems);
			}
			
			// Items without a permission entry of their own are skipped, along with their whole
			// subtree.
			updatePermission(node, elems);
		}
	}

	/**
	 * Climbs the node's parents together with the chain of pid attributes. It stops at the root,
	 * at an empty pid or at a pid with no permission element.
	 */
	private void updateParentPermission(ResourceTreeNode node, String permId,
			Map<String, Element> permElems) {
		Element elem = (node == null || StringUtil.isNullOrEmpty(permId)) ? null : permElems.get(permId);
		if (elem == null)
			return;
		
		String perm = XmlUtility.getTextContent(elem);
		node.setPermission(perm);		
		ResourceTreeNodeDAO.getInstance().update(node);
		
		updateParentPermission(node.getParentNode(), elem.getAttribute("pid"), permElems);
	}

	/**
	 * Recursion stops at any node without a permission element, so its descendants are not visited
	 * even if they have entries.
	 */
	private void updatePermission(ResourceTreeNode node, Map<String, Element> permElems) {
		Element elem;
		elem = node == null ? null : permElems.get(node.getId());
		if (elem == null)
			return;
		
		String perm = XmlUtility.getTextContent(elem);
		node.setPermission(perm);		
		ResourceTreeNodeDAO.getInstance().update(node);
		
		List<ResourceTreeNode> childs = node.getChildNodes();
		if (childs != null) {
			for (ResourceTreeNode child : childs) {
				updatePermission(child, permElems);
			}
		}
	}

	/**
	 * Collects the ancestors from the root down and joins their names, each followed by "/"; the
	 * node's own name is not included.
	 */
	private String getNodePath(ResourceTreeNode node) {
		CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
		
		LinkedList<ICatalogElement> result = new LinkedList<ICatalogElement>();
		ICatalogElement parent = treeModule.getParentCatalogElement(node.getId());
		while (parent != null) {
			result.addFirst(parent);
			parent = treeModule.getParentCatalogElement(parent.getId());
		}
		
		StringBuilder buff = new StringBuilder();
		for (ICatalogElement p : result) {
			buff.append(p.getName()).append('/');
		}
		
		return buff.toString();
	}
	
	/**
	 * The icons are written through a raw connection from the DAO module rather than through an
	 * importer; failing to get one raises GET_CONNECTION_FAIL.
	 */
	private void importCustomIcons(ImportResourceItem iconItem, List<ImportResourceItem> items) {
		if (iconItem == null){
			return;
		}
		
		items.remove(iconItem);
		
		Element parent = iconItem.getElement();
		
		Connection conn = null;
		try {
			conn = CatalogTreeModule.getInstance().getDaoModule().getConnection();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, e);
		}
		importIcons(conn, parent);
	}
	
	/**
	 * Upserts every uploadImage and screenShot entry by its id. The first SQLException stops the
	 * remaining entries and is rethrown as SQL_ERROR.
	 */
	private void importIcons(Connection conn, Element parent) {
		if (parent == null || conn == null)
			return;
		
		List<Node> uploadImages = XmlUtility.getChildNodesByTagName(parent, "uploadImage");
		List<Node> screenShots = XmlUtility.getChildNodesByTagName(parent, "screenShot");
		
		DBType dbType = CatalogTreeModule.getInstance().getDaoModule().getRepository().getDatabaseType();
		
		try {
			// 导入上传的图片
			if (uploadImages != null) {
				for (Node node : uploadImages) {
					Element elem = (Element)node;
					String id = elem.getAttribute("id");
					String name = elem.getAttribute("name");
					String resId = elem.getAttribute("resId");
					String imageMark = elem.getAttribute("imageMark");
					String createdDate = elem.getAttribute("createdDate");
					String lastModifiedDate = elem.getAttribute("lastModifiedDate");
					Element contentElem = XmlUtility.getChildElementByTagName(elem, "content");
					
					String content = contentElem == null ? null : XmlUtility.getTextContent(contentElem);
					
					Timestamp created = null;
					try {
						// Timestamp.valueOf accepts only the JDBC escape format yyyy-[m]m-[d]d
						// hh:mm:ss[.f...]; an empty or other value leaves the date null.
						created = Timestamp.valueOf(createdDate);
					} catch (Exception e) {
					}
					
					Timestamp lastModified = null;
					try {
						lastModified = Timestamp.valueOf(lastModifiedDate);
					} catch (Exception e) {
					}
					
					importUploadImage(conn, dbType, id, name, resId, imageMark, created, lastModified, content);
				}
			}
			
			// 导入自动生成的截图
			if (screenShots != null) {
				for (Node node : screenShots) {
					Element elem = (Element)node;
					String id = elem.getAttribute("id");
					String name = elem.getAttribute("name");
					String pageId = elem.getAttribute("pageId");
					int autoGen = 0;
					try {
						// A missing or non-numeric autoGen attribute stores 0.
						autoGen = Integer.parseInt(elem.getAttribute("autoGen"));
					} catch (NumberFormatException ex) {
					}
					String createdDate = elem.getAttribute("createdDate");
					String lastModifiedDate = elem.getAttribute("lastModifiedDate");
					Element contentElem = XmlUtility.getChildElementByTagName(elem, "content");
					
					String content = contentElem == null ? null : XmlUtility.getTextContent(contentElem);
					
					Timestamp created = null;
					try {
						created = Timestamp.valueOf(createdDate);
					} catch (Exception e) {
					}
					
					Timestamp lastModified = null;
					try {
						lastModified = Timestamp.valueOf(lastModifiedDate);
					} catch (Exception e) {
					}
					
					importScreenShot(conn, dbType, id, name, pageId, autoGen, created, lastModified, content);
				}
			}
		} catch (SQLException e) {
			// Entries written before the failure stay written.
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	/**
	 * Checks t_upload_image for the id, then runs an update or an insert with the same seven
	 * bindings.
	 */
	private void importUploadImage(Connection conn, DBType dbType, String id, String name, String resId, String imageMark,
			Timestamp createdDate, Timestamp lastModifiedDate, String content) throws SQLException {
		boolean exists = false;
		
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		
		// 第一步：检查是否已经存在
		UpgradeTask helper = new UpgradeTask(){
			@Override
			public boolean doUpgrade(Connection conn, DBType type) {return false;}

			@Override
			public String getNewVersion() {return null;}};
		try {
			sql = "select * from t_upload_image where c_id=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, id);
			rs = prep.executeQuery();
			if (rs.next()) {
				exists = true;
			}
			rs.close();
			rs = null;
			
			// Each handle is set to null once closed, so the finally block receives only the
			// handles that an exception left open.
			prep.close();
			prep = null;

			// 第二步：插入或更新图片信息
			if (exists) {
				// Both statements list c_id last and the other columns in the same order, so one
				// set of bindings serves both.
				sql = "update t_upload_image set c_name=?,c_content=?,c_resid=?,c_created=?,c_lastmodified=?,c_image_mark=? where c_id=?";
			} else {
				sql = "insert into t_upload_image(c_name,c_content,c_resid,c_created,c_lastmodified,c_image_mark,c_id) values (?,?,?,?,?,?,?)";
			}
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, name);
			// The content is bound through UpgradeTask.nullSafeSet with the repository's database
			// type; the anonymous helper exists only for this call.
			helper.nullSafeSet(dbType, prep, content, 2);
			prep.setString(3, resId);
			prep.setTimestamp(4, createdDate);
			prep.setTimestamp(5, lastModifiedDate);
			prep.setString(6, imageMark);
			prep.setString(7, id);
			prep.executeUpdate();
			
			prep.close();
			prep = null;
		} finally {
			DbUtil.closeDBObject(rs, prep, null);
		}
	}

	/**
	 * The same select-then-update-or-insert pattern as importUploadImage, applied to t_screenshot
	 * with the page id and the autoGen flag.
	 */
	private void importScreenShot(Connection conn, DBType dbType, String id,
			String name, String pageId, int autoGen, Timestamp createdDate,
			Timestamp lastModifiedDate, String content) throws SQLException {
		boolean exists = false;
		
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		
		// 第一步：检查是否已经存在
		UpgradeTask helper = new UpgradeTask(){
			@Override
			public boolean doUpgrade(Connection conn, DBType type) {return false;}

			@Override
			public String getNewVersion() {return null;}};
		try {
			sql = "select * from t_screenshot where c_id=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, id);
			rs = prep.executeQuery();
			if (rs.next()) {
				exists = true;
			}
			rs.close();
			rs = null;
			
			prep.close();
			prep = null;

			// 第二步：插入或更新截图信息
			if (exists) {
				sql = "update t_screenshot set c_name=?,c_content=?,c_pageid=?,c_created=?,c_lastmodified=?,c_autogen=? where c_id=?";
			} else {
				sql = "insert into t_screenshot(c_name,c_content,c_pageid,c_created,c_lastmodified,c_autogen,c_id) values (?,?,?,?,?,?,?)";
			}
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, name);
			helper.nullSafeSet(dbType, prep, content, 2);
			prep.setString(3, pageId);
			prep.setTimestamp(4, createdDate);
			prep.setTimestamp(5, lastModifiedDate);
			prep.setInt(6, autoGen);
			prep.setString(7, id);
			prep.executeUpdate();
			
			prep.close();
			prep = null;
		} finally {
			DbUtil.closeDBObject(rs, prep, null);
		}
		return;
	}
}
