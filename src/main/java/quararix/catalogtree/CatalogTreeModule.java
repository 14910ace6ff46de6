/*
 * Manages the resource catalog tree as a singleton web-service module: ResourceTreeNode rows are
 * loaded and saved through ResourceTreeNodeDAO and handed to callers wrapped as CatalogElement
 * objects. Reads go through per-request caches kept as request attributes (CATALOGELEMENT_MAP,
 * CATALOGELEMENT_PARENT_MAP, CATALOGELEMENT_CHILDREN_MAP). Results are filtered by permission in
 * filterCatalogs and isAccessibleInternal, which ask an optional externally configured
 * authorization class first and fall back to ResourcePermissionBO. Writes (create, move, update,
 * delete, permission changes) check WRITE, DELETE or GRANT, keep the parent's child list in step
 * with the child, refresh metadata documents, write operation logs and notify registered
 * ICatalogTreeListener instances. Collaborators arrive through setters; activate must run before
 * any call that reads config, and afterStartup then loads the configured listener.
 */
package quararix.catalogtree;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.jfree.util.Log;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.auth.IResourcePermissionAuthorization;
import quararix.composite.ICompositeModule;
import quararix.config.ISystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IFrameworkListener;
import quararix.framework.IShutdownHook;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.migrate.ExportLog;
import quararix.freequery.migrate.ExportResources;
import quararix.freequery.migrate.ImportResources;
import quararix.freequery.migrate.MigrateStatus;
import quararix.freequery.migrate.ResourceDuplicators;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.repository.IEditableResource;
import quararix.repository.IOperationLogModule;
import quararix.repository.IResource;
import quararix.state.IStateModule;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * Published as the CatalogService web service and also plugged into the framework lifecycle
 * through activate, afterStartup and shutdown; all state lives in the one instance below, so it is
 * shared by every request and thread.
 */
@WebService(serviceName = "CatalogService", targetNamespace = "http://quararix/CatalogService")
public class CatalogTreeModule implements ICatalogTreeWebService,
		ICatalogTreeModule, IFrameworkAware, IFrameworkListener,
		IShutdownHook {
	
	/**
	 * Returns the instance created by the static initializer. Many methods call
	 * getInstance().getStateModule() rather than this, so request state is always read through
	 * that shared instance.
	 */
	public static CatalogTreeModule getInstance() {
		return catalogTreeModule;
	}

	protected CatalogTreeModule() {
	}

	/**
	 * Eagerly built single instance; the protected constructor leaves getInstance as the normal
	 * way in.
	 */
	private static CatalogTreeModule catalogTreeModule = new CatalogTreeModule();

	/**
	 * Resource type to DAO for the resource a tree node stands for. Deletion calls deleteLinks and
	 * deleteById on it, and updateCatalogNode copies name, alias and desc onto its object.
	 * Registering a type again replaces the earlier DAO.
	 */
	private Map<String, AbstractDAO> daoMaps = new HashMap<String, AbstractDAO>();

	/**
	 * Resource type to the DAOs whose deleteByResourceId runs when a node of that type is deleted;
	 * the key "ALL_TYPE" lists DAOs run for every type.
	 */
	private Map<String, List<? extends AbstractDAO>> cascadeDeleteDaoMaps = new HashMap<String, List<? extends AbstractDAO>>();

	private IDAOModule daoModule;

	private ISecurityModule securityModule;

	public ISecurityModule getSecurityModule() {
		return securityModule;
	}
	public void setSecurityModule(ISecurityModule securityModule) {
		this.securityModule = securityModule;
	}	
	
	private IStateModule stateModule;

	private IUserManagerModule userManagerModule;

	/**
	 * Created and filled in activate; null until then, so getAuth and
	 * loadConfigCatalogTreeListener need activate to have run.
	 */
	private CatalogTreeConfiguration config;

	private IFramework framework;

	private IOperationLogModule logModule;

	private IMetadataModule metadataModule;

	private ICompositeModule compositeModule;

	/**
	 * Last id set built by getNodeIdSet or getAllLeafNodeId, read by isContainsNodeId; it lives on
	 * the singleton, so the most recent caller's set is what every caller sees, and it is null
	 * until one of those methods has run.
	 */
	private HashSet<String> nodeIdSet;

	/**
	 * Rows collected by getCompleteTreeById through getTreeNodeById; reassigned on each
	 * getCompleteTreeById call and held on the shared instance.
	 */
	private ArrayList<List> nodeList;
	
	private ISystemConfigService systemConfigService;
	
	/**
	 * Set both by setExportSessions and by registerExporter(IExportSessions).
	 */
	private IExportSessions exportSessions;

	private IRelationPaneServiceForCatalogTree relationPaneService;

	private IMacroService macroService;

	public IMacroService getMacroService() {
		return macroService;
	}

	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}
	
	public IRelationPaneServiceForCatalogTree getRelationPaneService() {
		return relationPaneService;
	}

	public void setRelationPaneService(IRelationPaneServiceForCatalogTree relationPaneService) {
		this.relationPaneService = relationPaneService;
	}

	/**
	 * Types registered as having no browsable children. Deletion does not recurse into them unless
	 * the type is also a folder type, initChildren stops descending at them, and getNodesAndParent
	 * skips nodes whose parent has such a type.
	 */
	Set<String> nonChilds = new HashSet<String>();
	
	/**
	 * Folder types. They override nonChilds during deletion, and in changeChildrenOrders the first
	 * folder met shifts that and all earlier entries up by 10000.
	 */
	Set<String> folderType = new HashSet<String>();
	
	/**
	 * For these types, a caller holding WRITE may delete without DELETE permission; see
	 * deleteCatalogElementWithTable.
	 */
	private final Set<String> DEL_PERMISSION_IGNORE_TYPES = new HashSet<String>(Arrays
	        .asList("BUSINESS_VIEW_FIELD",
	                "BUSINESS_ATTRIBUTE",
	                "JAVA_QUERY_DEFINE_FIELD",
	                "SMARTBIX_DATASET_FIELD"));
	

	public void registerDAO(String type, AbstractDAO dao) {
		daoMaps.put(type, dao);
	}

	/**
	 * Appends rather than replaces, so one type can have several cascade DAOs; the same DAO
	 * registered twice runs twice.
	 */
	public void registerCascadeDeleteDAO(String type, AbstractDAO dao) {
		List daos = cascadeDeleteDaoMaps.get(type);
		if(daos == null) {
			daos = new ArrayList();
			cascadeDeleteDaoMaps.put(type, daos);
		}
		daos.add(dao);
	}

	/**
	 * Delegates to the shared ResourceDuplicators registry.
	 */
	public List<CascadeDuplicator> getCascadeDuplicators() {
		return ResourceDuplicators.getInstance().getCascadeDuplicators();
	}

	/**
	 * Marks a type as childless for the deletion, descendant-caching and search rules described at
	 * nonChilds.
	 */
	public void registerNonChildElementType(String type) {
		nonChilds.add(type);
	}
	
	/**
	 * Marks a type as a folder for the deletion and ordering rules described at folderType.
	 */
	public void registerFolderType(String type) {
		folderType.add(type);
	}

	/**
	 * Either argument may be null, so a caller can register only an importer or only an exporter;
	 * the two go to separate static registries.
	 */
	public void registerExporter(Importer importer, Exporter exporter) {
		if(exporter != null) {
			ExportResources.addExporter(exporter);
		}
		if(importer != null) {
			ImportResources.addImporter(importer);
		}
	}
	
	/**
	 * Stores the dependency resolver under key in the export registry.
	 */
	public void registerGetRelyResource(String key, IGetRelyResource getRelyResource) {
		ExportResources.addRelyResource(key, getRelyResource);
	}

	/**
	 * Lists the roots from the named query "ResourceTreeNode.getRoots", appends the current user's
	 * own space node, and filters the whole list by REF permission.
	 */
	public List<CatalogElement> getRootElements() {
		List<ResourceTreeNode> roots = (List<ResourceTreeNode>) daoModule.findByNamedQuery("ResourceTreeNode.getRoots", new Object[0]);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		int defaultNodeIndex = 10000;
		int publicPagesIndex = 10000;
		if (roots != null) {
			int index = -1;
			for (ResourceTreeNode rootNode: roots) {
				index ++;
				result.add(new CatalogElement(rootNode));
                if (rootNode.getId().equals("DEFAULT_TREENODE")) {
                    defaultNodeIndex = index;
                } else if (rootNode.getId().equals("PUBLIC_PAGES")) {
                    publicPagesIndex = index;
                }
			}
		}
		
		// The personal space is the node with id "SELF_" + user id; when it is missing it is
		// created here, so this read can write a new root node.
		String userId = stateModule.getCurrentUser().getId();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().getSelfNode(userId);
		if (node != null) {
			CatalogElement self = new CatalogElement(node);
			result.add(self);
		} else {
			CatalogElement self = createSelfTreeNode(getStateModule().getCurrentUser().getId());
			result.add(self);
		}
		
        
		// The personal node goes through the same REF filter as the shared roots.
		result = filterCatalogs(result, PurviewType.REF);

		return result;
	}
	
	/**
	 * Builds and saves a root node (no parent) with id and name "SELF_" + userId, an alias from
	 * the "${Myspace}" language key in the request's locale, type SELF_TREENODE and owner
	 * permission for the current user. It bypasses createChild, so no duplicate-name check runs
	 * and no metadata document is added; listeners are still notified.
	 */
	private CatalogElement createSelfTreeNode(String userId) {
		HttpServletRequest request = getInstance().getStateModule().getRequest();
		Locale locale = CommonUtil.getInstance().getUserLocale(request);
		String alias = StringUtil.replaceLanguage("${Myspace}",locale);
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId("SELF_"+userId);
		node.setName("SELF_"+userId);
		node.setAlias(alias);
		node.setDesc(alias);
		node.setType("SELF_TREENODE");
		node.setPermission(ResourcePermissionBO.getInstance().createOwnerPermissionXml());
		node.setCreatedDate(new Date());
		ResourceTreeNodeDAO.getInstance().save(node);
		
		CatalogElement element = new CatalogElement(node);
		this.notifyCatalogElementCreated(element);
		return element;
	}

	/**
	 * Registers ResourceTreeNode with the DAO module, the two tree-node folder types and one
	 * CatalogTreeMigrator as both importer and exporter. It then fills config from the
	 * "catalogtree" child element of the framework configuration and gives it the servlet context.
	 */
	public void activate() {
		daoModule.addPOJOClass(ResourceTreeNode.class);
		registerFolderType(CatalogElementType.DEFAULT_TREENODE.name());
		registerFolderType(CatalogElementType.SELF_TREENODE.name());
		CatalogTreeMigrator migrator = new CatalogTreeMigrator();
		registerExporter(migrator, migrator);
		config = new CatalogTreeConfiguration();
		Element element = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(),"catalogtree");
		XmlUtility.loadObject(element, config);
		config.setServletContext(framework.getServletContext());
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * Reports that any type can have children; the type argument is not consulted.
	 */
	public boolean isHasChild(String type) {
		return true;
	}

	/**
	 * Children visible with REF permission.
	 */
	public List<CatalogElement> getChildElements(String parentId) {
		return getChildElementsWithPurviewType(parentId, PurviewType.REF.getName());
	}

	/**
	 * Children visible with READ permission.
	 */
	public List<CatalogElement> getChildElementsWithPurviewTypeRead(String parentId) {
		return getChildElementsWithPurviewType(parentId, PurviewType.READ.getName());
	}

	/**
	 * Flattens the subtree under parentId: every descendant of type parentType is replaced by its
	 * own children, recursively, and other elements are kept. Example: children F (type T) and R;
	 * F holds R2 and G (type T); G holds R3; with parentType T and children listed in that order
	 * the result is [R2, R3, R].
	 */
	public List<CatalogElement> getAllElementsByParentId(String parentId,
			String parentType) {
		List<CatalogElement> elements = getChildElements(parentId);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (CatalogElement element : elements) {
			result = this.iterationElements(result, element, parentType);
		}
		return result;
	}
	
	/**
	 * Appends to and returns the same result list, so the reassignments in the loop only pass that
	 * list along.
	 */
	private List<CatalogElement> iterationElements(List<CatalogElement> result, CatalogElement catalogElement, String parentType) {
		String elementType = catalogElement.getType();
		String elementId = catalogElement.getId();
		if (parentType.equals(elementType)) {
			List<CatalogElement> childElements = this.getChildElements(elementId);
			for (CatalogElement element : childElements) {
				String childEleType = element.getType();
				if (parentType.equals(childEleType)) {
					result = this.iterationElements(result, element, parentType);
				} else {
					result.add(element);
				}
			}
		} else {
			result.add(catalogElement);
		}
		return result;
	}
	
	/**
	 * Keeps the input order and silently drops ids that do not exist or are not REF-visible, so
	 * the result can be shorter than the input.
	 */
	public List<CatalogElement> getCatalogElementsByIds(List<String> elementIds) {
		List<CatalogElement> list = new ArrayList<CatalogElement>();
		for(String id : elementIds){
			CatalogElement element = getCatalogElementById(id);
			if(element != null){
				list.add(element);
			}
		}
		return list;
	}

	/**
	 * Loads the node without a permission check (request-cached), creates the current user's
	 * personal node when the id is "SELF_" + that user's id and it is still missing, and otherwise
	 * returns null for a missing id. The five ids listed below are returned without a permission
	 * check; any other needs REF on the node itself, with the external check ignoring ancestors.
	 */
	public CatalogElement getCatalogElementById(String elementId) {	
		CatalogElement result = getCatalogElementByIdIgnorePurview(elementId);
        if(result==null){
        	// Ids shorter than five characters cannot carry the "SELF_" prefix, and this guard
        	// also keeps substring(0, 5) in range.
        	if(StringUtil.isNullOrEmpty(elementId) || elementId.length()<5){
        		return null;
        	}
        	String userId = getStateModule().getCurrentUser().getId();
        	if(elementId.substring(0, 5).equals("SELF_")&&elementId.substring(5).equals(userId)){
        		result = createSelfTreeNode(userId);
        	}else{
        		return null;
        	}
		}
        // These fixed ids are returned without any REF check.
        if(	elementId.equals("I2c94902b1636998d011636f11d770081")||
        	elementId.equals("SYSTEM资源审核查询") || 
        	elementId.equals("SYSTEM资源审核查询报表") || 
        	elementId.equals("I2c94902b163282dd0116328ec4d90037") ||
        	elementId.equals("I2c94902b1637b197011637b5e69a0016")
        ) {
        	return result;
        } else {
	        if (isAccessibleIgnoreParent(elementId, PurviewType.REF)) {
	        	return result;
	        }
	        else {
	        	return null;
	        }
        }
	}
	
	/**
	 * Looks up the id in the request-scoped CATALOGELEMENT_MAP and loads and caches it on a miss.
	 * Repeated calls in one request return the same CatalogElement object. A missing node is not
	 * cached, so each miss reaches the DAO again; entries are dropped by removeCache and during
	 * deletion.
	 */
	public CatalogElement getCatalogElementByIdIgnorePurview(String elementId) {
		if (StringUtil.isNullOrEmpty(elementId)) return null;
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		CatalogElement result = catalogElementMap.get(elementId);
		if (result == null) {
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(elementId);
			if(node == null) return null;
			result = new CatalogElement(node);
			catalogElementMap.put(elementId, result);
		}
		return result;
	}
	
	/**
	 * Same request-cached lookup as getCatalogElementByIdIgnorePurview, with no permission check;
	 * setAssignedPermissionWithoutCheck uses it.
	 */
	public CatalogElement getResourceNodeById(String elementId) {
		if (StringUtil.isNullOrEmpty(elementId)) return null;
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		CatalogElement result = catalogElementMap.get(elementId);
		if (result == null) {
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(elementId);
			if(node == null) return null;
			result = new CatalogElement(node);
			catalogElementMap.put(elementId, result);
		}
		return result;
	}

	/**
	 * An empty parentId returns the filtered roots and ignores type. A missing "SELF_" parent
	 * triggers getRootElements, which creates the current user's node, and is loaded again;
	 * another user's missing node still throws. A missing "CALC_FIELDS" gives an empty list.
	 * SYSTEM_TREENODE children and children waiting for import are left out, and the rest are
	 * filtered by the purview named in type.
	 */
	public List<CatalogElement> getChildElementsWithPurviewType(String parentId, String type) {
		if (StringUtil.isNullOrEmpty(parentId)) {
			return getRootElements();
		}
		ResourceTreeNode node = ResourceTreeNodeDAO
		.getInstance().load(parentId);
		if (node == null) {
			if(parentId!=null && parentId.startsWith("SELF_")){
				getRootElements();
				node = ResourceTreeNodeDAO.getInstance().load(parentId);
				if (node == null){
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentId);
				}
			}else{
				if(parentId.equals("CALC_FIELDS")){
					return new ArrayList<CatalogElement>();	
				}
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentId);
			}
		}
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> childs = node.getChildNodes();
		if (childs != null) {
			for (ResourceTreeNode child : childs) {
				if (!child.getType().equals("SYSTEM_TREENODE") && !ResourceStatus.IMPORTWAITING.equals(child.getStatus())) {
					result.add(new CatalogElement(child));
				}
			}
		}
		return filterCatalogs(result, PurviewType.valueOf(type));
	}
	
	/**
	 * Returns every node except SYSTEM_TREENODE with no permission filter, and overwrites the
	 * request cache entry for each one with a fresh element.
	 */
	public List<CatalogElement> getAllElements() {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> elements = ResourceTreeNodeDAO.getInstance().findAll();
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		for (ResourceTreeNode element : elements) {
			if (!element.getType().equals("SYSTEM_TREENODE")) {
				CatalogElement e = new CatalogElement(element);
				result.add(e);
				catalogElementMap.put(element.getId(), e);
			}
		}
		return result;
	}

	/**
	 * Kept for older callers; same as getCatalogElementById.
	 */
	@Deprecated
	public CatalogElement getElementById(String elementId) {
		return getCatalogElementById(elementId);
	}

	/**
	 * The REF check runs first. An unknown id therefore reports NO_PERMISSION rather than
	 * not-found, because isAccessibleInternal returns false when no node exists.
	 */
	public CatalogElement getElementByIdAssertAccessible(String elementId) {
		if(!isAccessibleIgnoreParent(elementId, PurviewType.REF)) {
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(
					StringUtil.getLanguageValue("You") + " " + elementId + " "
							+ StringUtil.getLanguageValue("Thereisno") + StringUtil.getLanguageValue("Leftdoublequote") + PurviewType.REF.getAlias()
							+ StringUtil.getLanguageValue("Rightdoublequote") + StringUtil.getLanguageValue("Permission"));
		} else {
			return getCatalogElementById(elementId);
		}
	}

	/**
	 * Creates the node with order 0 and empty extended data.
	 */
	public CatalogElement createResourceNode(String parentNodeId,
			IResource res, String type) {
		return createResourceNode(parentNodeId, res, type, 0);
	}

	/**
	 * Creates the node with empty extended data.
	 */
	public CatalogElement createResourceNode(String parentNodeId,
			IResource res, String type, int order) {
		return createResourceNode(parentNodeId,res,type,order,"");
	}

	/**
	 * WRITE is checked on the parent only when one is given; a null parent makes a root with no
	 * check. The tree node takes the resource's id, which is what lets deletion remove the
	 * resource with dao.deleteById(id). No operation log is written here, unlike the
	 * folder-creation methods.
	 */
	public CatalogElement createResourceNode(String parentNodeId,
			IResource res, String type, int order, String extended) {
		if (parentNodeId != null) {
			assertAccessible(parentNodeId, PurviewType.WRITE);
		}

		ResourceTreeNode treeNode = new ResourceTreeNode();
		treeNode.setId(res.getId());
		treeNode.setName(res.getName());
		treeNode.setAlias(res.getAlias());
		treeNode.setDesc(res.getDesc());
		treeNode.setType(type);
		treeNode.setOrder(order);
		treeNode.setExtended(extended);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		CatalogElement element = createChild(parentNodeId, treeNode);
		notifyCatalogElementCreated(element);

		return element;
	}

	/**
	 * Serializes all node creation on the singleton's monitor; the inner block re-enters the same
	 * lock. The alias defaults to the name, and the creation date is always set to now, replacing
	 * any date the caller set. A null parentId saves a root with no duplicate check. Otherwise the
	 * parent must exist, and a name or alias clash among its children throws before anything is
	 * saved.
	 */
	public CatalogElement createChild(String parentId, ResourceTreeNode treeNode) {
		synchronized (this) {
			synchronized (this)
			{
				if (treeNode == null)
					throw new QuararixException(
							CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
				if (StringUtil.isNullOrEmpty(treeNode.getAlias())) {
					treeNode.setAlias(treeNode.getName());
				}
				treeNode.setCreatedDate(new Date());
				
				if (parentId == null) {
					treeNode.setParentNode(null);
					ResourceTreeNodeDAO.getInstance().save(treeNode);
				} else {
					ResourceTreeNode node = ResourceTreeNodeDAO
							.getInstance().load(parentId);
					if (node == null)
						throw new QuararixException(
								CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND)
								.setDetail(parentId);
					// Runs before the save, so a clash leaves nothing written.
					this.checkDuplicateName(node,treeNode.getName(),treeNode.getAlias());
					treeNode.setParentNode(node);
					ResourceTreeNodeDAO.getInstance().save(treeNode);
					// A parent that has never had children may hold a null list.
					if (node.getChildNodes() == null) {
						node.setChildNodes(new ArrayList<ResourceTreeNode>());
					}
					// Also appended to the parent's in-memory list and the parent updated, so
					// later reads of node.getChildNodes() in this session include the new child.
					node.getChildNodes().add(treeNode);

					ResourceTreeNodeDAO.getInstance().update(node);
				}
				// Indexes the new node in the metadata module.
				metadataModule.addDocument(treeNode.getId());
				return new CatalogElement(treeNode);
			}
		}
	}

	/**
	 * Loads the parent by id; an unknown id throws CATALOG_ELEMENT_NOT_FOUND from the overload
	 * below.
	 */
	public void checkDuplicateName(String id,String name,String alias ) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		checkDuplicateName(node,name,alias);
	}

	/**
	 * Returns the clashing sibling, or null, without throwing on a clash.
	 */
	public CatalogElement checkDuplicateCatalogElement(String id,String name,String alias ) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		return checkDuplicateCatalogElement(node,name,alias);
	}

	/**
	 * Compares against every child of node, unfiltered, or against the request children map when
	 * one exists. A name match is checked before an alias match; the alias defaults to name, so a
	 * new node with an empty alias clashes with any sibling whose alias equals its name. The
	 * message shows name, path and type when the caller can see the clashing sibling, and only its
	 * id otherwise.
	 */
	protected void checkDuplicateName(ResourceTreeNode node,String name,String alias) {
		if (node == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		
		if (StringUtil.isNullOrEmpty(alias)) {
			alias = name;
		}
		
		for (CatalogElement child:getAllChildren(node.getId())) {
			String resourceType = child.getType();
			if (child.getName().equals(name)) {
				if(isAccessibleIgnoreParent(child.getId(), PurviewType.REF)) {
					Locale locale = CommonUtil.getInstance().getUserLocale(this.getStateModule().getRequest());
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
							"\r\n\t" + StringUtil.replaceLanguage("${Name}${Colon}",locale) + name
							+ "\r\n\t" + StringUtil.replaceLanguage("${Path}${Colon}",locale) + this.getCatalogElementFullPath(child.getId())
							+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}",locale) + resourceType
						);
				} else {
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER_NO_PERMISSION).setDetail(child.getId() + "[" + child.getAlias() + "]");						
				}
			} else {
				if (alias != null && alias.equals(child.getAlias()) ) {
					if(isAccessibleIgnoreParent(child.getId(), PurviewType.REF)) {
						Locale locale = CommonUtil.getInstance().getUserLocale(this.getStateModule().getRequest());
						throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
								"\r\n\t" + StringUtil.replaceLanguage("${Alias}${Colon}",locale) + alias
								+ "\r\n\t" + StringUtil.replaceLanguage("${Path}${Colon}",locale) + this.getCatalogElementFullPath(child.getId())
								+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}",locale) + resourceType
							);
					} else {
						throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER_NO_PERMISSION).setDetail(child.getId());						
					}
				}
			}
		}
	}

	/**
	 * Same name and alias rules as checkDuplicateName, but returns the first clashing child with
	 * no permission check, or null when there is none.
	 */
	protected CatalogElement checkDuplicateCatalogElement(ResourceTreeNode node,String name,String alias) {
		if (node == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		
		if (StringUtil.isNullOrEmpty(alias)) {
			alias = name;
		}
		
		for (CatalogElement child:getAllChildren(node.getId())) {
			if (child.getName().equals(name) || alias.equals(child.getAlias())) {
				return child;
			}
		}
		
		return null;
	}

	/**
	 * An unknown id passes silently. For an existing node the external authorization is asked with
	 * the full ancestor path.
	 */
	public void assertAccessible(String id, PurviewType purview) {
		
		String operateType = purview.getName();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		if (node != null) {
			// external authorization: 1 allows, 2 denies, anything else falls back to the built-in check
			int result = getResourcePermissionByAuth(node, operateType,false);
			if(result==1) return;
			if(result==2)
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(
					StringUtil.getLanguageValue("You") + " " + node.getName() + " "
							+ StringUtil.getLanguageValue("Thereisno") + StringUtil.getLanguageValue("Leftdoublequote") +purview.getAlias()
							+ StringUtil.getLanguageValue("Rightdoublequote") + StringUtil.getLanguageValue("Permission"));
			
			// Neither allow nor deny came back, so ResourcePermissionBO makes the final check.
			ResourcePermissionBO.getInstance().assertAccessible(id, purview);
		}
	}


	/**
	 * Requires WRITE; a missing node is ignored, since assertAccessible also passes for it.
	 */
	public void changeOrder(String id,int order) {
		assertAccessible(id,PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		if (node != null) {
			node.setOrder(order);
			ResourceTreeNodeDAO.getInstance().update(node);
			this.notifyCatalogElementUpdated(getCatalogElementById(id));
		}
	}

	/**
	 * Same as deleteCatalogElementWithTable with listeners told to include tables.
	 */
	public void deleteCatalogElement(String id) {
		deleteCatalogElementWithTable(id, true);
	}

	/**
	 * Deletes the node and its visible subtree. Example: a BUSINESS_ATTRIBUTE node whose caller
	 * has WRITE skips the DELETE check; any other type, or a caller without WRITE, needs DELETE.
	 * On a runtime failure the nodes collected so far are passed to the DAO cache cleanup and the
	 * exception is rethrown.
	 */
	public void deleteCatalogElementWithTable(String id, boolean containTable) {
		try {
			CatalogElement catalog = getCatalogElementById(id);
			if (catalog == null)
				throw new QuararixException(
						CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND)
						.setDetail(id);

	        if(!DEL_PERMISSION_IGNORE_TYPES.contains(catalog.getType()) ||
	                !this.isAccessible(id, PurviewType.WRITE)) {
	            this.assertAccessible(id, PurviewType.DELETE);
	        }

			// Resets the per-thread list so the cleanup in the catch block sees only this call's
			// nodes.
			deletedNodes.set(new ArrayList<ResourceTreeNode>());
			// Fills the request caches with the subtree, so the recursive getCatalogElementById
			// calls hit memory.
			this.initDescendants(id);
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
			// A datasource, or a child of one, sets a request flag and has its links removed
			// through the DAO registered for DATASOURCE, which must therefore exist.
			if ("DATASOURCE".equals(node.getType()) || (node.getParentNode() != null && "DATASOURCE".equals(node.getParentNode().getType()))) {
				getStateModule().setRequestAttribute("DELETING_DATASOURCE_NODE", Boolean.TRUE);
				daoMaps.get("DATASOURCE").deleteLinks(node.getId());
			}
			if("LINK_VIEW".equals(node.getType())){
				relationPaneService.clearAllLinksExcludingSiblings(node);
			}
			Map<String, String> deletedData = new HashMap<String, String>();
			
			// For these types the child deletions are not logged individually (childlogenabled
			// false); the node itself is always logged.
			if(!"DATASOURCE".equals(node.getType()) 
			&& !"TEMPTABLEWORKSPACE".equals(node.getType()) 
			&& !"SCHEMA".equals(node.getType()) 
			&& !"BASETABLE_REF".equals(node.getType()) 
			&& !"LINK_VIEWS".equals(node.getType())
			&& !"LINK_VIEW".equals(node.getType())
			&& !"BASETABLE".equals(node.getType()) 
			&& !"FIELD".equals(node.getType()) 
			&& !"BASEVIEW_REF".equals(node.getType()) 
			&& !"BASEVIEW".equals(node.getType())
			&& !"BASEPROCEDURE".equals(node.getType())
			&& !"PROC_FIELD".equals(node.getType()) 
			&& !"CALC_FIELDS".equals(node.getType()) 
			&& !"CALC_FIELD".equals(node.getType()) 
			&& !"FILTERS".equals(node.getType()) 
			&& !"FILTER".equals(node.getType())
			&& !"BUSINESS_THEME".equals(node.getType())
			&& !"BUSINESS_OBJECT".equals(node.getType())
			&& !"BUSINESS_ATTRIBUTE".equals(node.getType())
			) {
				this.deleteCatalogElementIntern(id, true, true, deletedData);
			} else {
				this.deleteCatalogElementIntern(id, true, false, deletedData);
			}

			if(!"BUSINESS_THEME".equals(node.getType())
			&& !"BUSINESS_OBJECT".equals(node.getType())
			&& !"BUSINESS_ATTRIBUTE".equals(node.getType())) {
				// Pushes pending writes to the database before the metadata documents are removed;
				// skipped for the three business types.
				this.daoModule.flush();
			}

			// Removes metadata documents for every id collected during the recursion, in one
			// batch.
			this.metadataModule.deleteDocumentsWithType(deletedData);
			if (containTable) {
				// Exceptions from the delete-with-table listeners are discarded, so the deletion
				// already done stands.
				try {
					this.notifyCatalogElementDeleteWithTable(catalog, true);
				}catch (Exception e) {
					
				}
			}
		} catch (RuntimeException ex) {
			// Hands the nodes recorded so far to ResourceTreeNodeDAO.removeNullObjectFromCache and
			// rethrows the original exception.
			ResourceTreeNodeDAO.getInstance().removeNullObjectFromCache(deletedNodes.get());
			throw ex;
		}
	}

	/**
	 * No permission check on the node itself, but the recursion still asserts DELETE on each
	 * child. Nothing is logged, no flush runs, no delete-with-table listeners are called, and an
	 * id that is missing or not REF-visible returns quietly.
	 */
	public void deleteCatalogElementWithoutCheck(String id) {
		if (this.getCatalogElementById(id) == null) return;
		deletedNodes.set(new ArrayList<ResourceTreeNode>());
		Map<String, String> deletedData = new HashMap<String, String>();
		deleteCatalogElementIntern(id, false, false, deletedData);
		metadataModule.deleteDocumentsWithType(deletedData);
	}

	/**
	 * Drops the id from the parent and element request caches and from the DAO's null-object
	 * cache; the children map is left untouched.
	 */
	public void removeCache(String id) {
		Map<String, CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) getStateModule().getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
		if (catalogElementParentMap != null) {
			catalogElementParentMap.remove(id);
		}
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap != null) {
			catalogElementMap.remove(id);
		}
		ResourceTreeNodeDAO.getInstance().removeFromNullCache(id);
	}

	/**
	 * Per-thread list of nodes removed in the current delete; the public entry points must set it
	 * before deleteCatalogElementIntern runs, since that method calls get().add.
	 */
	private ThreadLocal<List<ResourceTreeNode>> deletedNodes = new ThreadLocal<List<ResourceTreeNode>>();

	/**
	 * Order per node: record it, notify deleting, apply the audit guard, detach it from the
	 * parent, recurse into children, log, clear the permission cache, delete the row, notify
	 * deleted, drop it from the request cache, collect offline-parameter and macro ids, run the
	 * cascade DAOs, then the type's own DAO. deletedData maps each removed id to this node's type
	 * for the metadata cleanup.
	 */
	private void deleteCatalogElementIntern(String id, boolean logEnabled,boolean childlogenabled, Map<String, String> deletedData) {
		// Goes through the REF-checked lookup, so a node the caller cannot see is reported as not
		// found.
		CatalogElement catalog = getCatalogElementById(id);
		if (catalog == null) {
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					id);
		}
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		
		if (node != null) {
			deletedNodes.get().add(node);
			
			notifyCatalogElementDeleting(catalog);
			
			String type = node.getType();
			// Throws while resource auditing is on and the node is waiting for review; the
			// deleting listeners have already been notified at that point.
			assertAuditing(node);
			ResourceTreeNode parent = node.getParentNode();
			if (parent != null) {
				parent.getChildNodes().remove(node);
				ResourceTreeNodeDAO.getInstance().update(parent);
			}

			// Recurses unless the type is registered as childless, and folder types recurse even
			// when they are.
			if(!nonChilds.contains(node.getType())||folderType.contains(node.getType())) {
				// getAllChildElements filters by REF, so only children the caller can see are
				// visited, each needing DELETE.
				for (CatalogElement childElement : getAllChildElements(node.getId())) {
					assertAccessible(childElement.getId(), PurviewType.DELETE);
					// Child logging is logEnabled && childlogenabled: a call with (true, false)
					// logs only the top node, and (true, true) logs every level.
					deleteCatalogElementIntern(childElement.getId(),logEnabled&& childlogenabled,childlogenabled,deletedData);	
					// A datasource id with exactly two dot-separated parts, such as "DS.x", also
					// removes "DS.QuararixUnionDB.x". The check sits inside the child loop, so it
					// runs only when the datasource has at least one visible child.
					if("DATASOURCE".equals(node.getType()) && node.getId().split("\\.").length==2){
						ResourceTreeNode unionDBNode = ResourceTreeNodeDAO.getInstance().load("DS.QuararixUnionDB."+node.getId().split("\\.")[1]);
						if(unionDBNode!=null){
							assertAccessible(unionDBNode.getId(), PurviewType.DELETE);
							deleteCatalogElementIntern(unionDBNode.getId(), logEnabled&& childlogenabled,childlogenabled,deletedData);
						}
					}
				}
			}
			if(logEnabled){
				OperationLog.getInstance().addDelResourceOperationLog(OperationType.DELETERESOURCENODE, node);
			}

			ResourcePermissionBO.getInstance().clearAssignedPermissionsCache(node.getId());
			ResourceTreeNodeDAO.getInstance().delete(node);
			this.notifyCatalogElementDeleted(catalog);
			
			Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
			if (catalogElementMap != null) {
				catalogElementMap.remove(id);
			}
			
			JSONArray jsonParams = JSONArray.fromArray(new String[]{id});
			// Asks the remote OfflineModule for this resource's page parameter settings; each
			// returned "id" is queued for metadata removal under this node's type.
			ArrayList<Object> objParams = (ArrayList<Object>)RMIModule.getInstance().getService("OfflineModule").execute("getPageParamSetting", jsonParams);
			if (objParams != null && objParams.size() > 0) {
				JSONArray arrayParams = JSONArray.fromArray(objParams.toArray());
				for (int i = 0; i < arrayParams.length(); i++) {
					deletedData.put(arrayParams.getJSONObject(i).getString("id"), type);
				}
			}	
			
			// The outline type set is fetched once per request and kept as a request attribute.
			Set<String> s = (Set<String>) stateModule.getRequestAttribute("MACROSERVICE_OUTLINETYPE");
			if (s == null) {
				s = macroService.getOutlineTypes();
				stateModule.setRequestAttribute("MACROSERVICE_OUTLINETYPE", s);
			}
			// For outline types, the ids of the macro modules attached to the resource are queued
			// for metadata removal as well.
			if (s.contains(catalog.getType())) {
				List<? extends IMacroModule> listMacro=macroService.getMacroModulesByResId(id);
				for(IMacroModule imm:listMacro){
					deletedData.put(imm.getId(), type);
				}
			}
			
			// Looked up before the cascades run; the order is type-specific cascades, then
			// "ALL_TYPE" cascades, then the type's own DAO.
			AbstractDAO dao = daoMaps.get(node.getType());
			List<? extends AbstractDAO> cascadeDeleteDaos = cascadeDeleteDaoMaps.get(node.getType());
			if(cascadeDeleteDaos != null) {
				for(AbstractDAO cascadeDeleteDao:cascadeDeleteDaos) {
					if(cascadeDeleteDao != null)
					   cascadeDeleteDao.deleteByResourceId(id);
				}
			}
			cascadeDeleteDaos = cascadeDeleteDaoMaps.get("ALL_TYPE");
			if(cascadeDeleteDaos != null) {
				for(AbstractDAO cascadeDeleteDao:cascadeDeleteDaos) {
					if(cascadeDeleteDao != null)
						cascadeDeleteDao.deleteByResourceId(id);
				}
			}
			if (dao != null) {
				daoMaps.get(node.getType()).deleteLinks(node.getId());
				dao.deleteById(id);
			}
			
			// The node's own id is recorded last, after its descendants.
			deletedData.put(id, type);
		}
		
	}


	/**
	 * Dereferences the lookup directly, so the id must exist and be REF-visible.
	 */
	public IResourcePermission getAssignedPermissions(String id) {
		return getCatalogElementById(id).getAssignedPermission();
	}

	public IResourcePermission getAssignedPermissionsNoCache(String id) {
		return getCatalogElementById(id).getAssignedPermission(true);
	}
	
	/**
	 * Delegates the grantable purview calculation to ResourcePermissionBO.
	 */
	public Collection<String> getCurrentUserGrantablePurviewTypes(String id) {
		return ResourcePermissionBO.getInstance().getCurrentUserGrantablePurviewTypes(id);
	}

	/**
	 * Returns an empty list when the node's own permission is explicitly not inherited; otherwise
	 * ResourcePermissionBO collects the items coming from ancestors.
	 */
	public List<ResourcePermissionItem> getInheritedPermissions(String id) {
		CatalogElement catalog = getCatalogElementById(id);
		if (catalog == null)
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					id);
		if (catalog.getAssignedPermission() != null && (!catalog.getAssignedPermission().isInherited()))
		    return new ArrayList<ResourcePermissionItem>();
		
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		ResourcePermissionBO.getInstance().inheritePermission(catalog, result);
		return result;
	}
	
	/**
	 * Keeps inherited items whose assignee id equals roleId; the match is on id only, whatever the
	 * assignee type.
	 */
	public List<ResourcePermissionItem> getInheritedPermissionsByRole(String nodeId, String roleId) {
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		List<ResourcePermissionItem> items = getInheritedPermissions(nodeId);
		if (items != null) {
			for(ResourcePermissionItem item : items) {
				IAssignee assignee = item.getAssignee();
				if (assignee != null && assignee.getId().equals(roleId)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * First REF-visible child with exactly this name, or null.
	 */
	public CatalogElement getChildElementByName(String parentNodeId, String name) {
		for(CatalogElement child : getChildElements(parentNodeId)) {
			String childName = child.getName();
			if (childName != null && childName.equals(name)) 
				return child;
		}
		return null;
	}
	
	/**
	 * First REF-visible child of this type, in child-list order.
	 */
	public CatalogElement getChildElementByType(String parentNodeId, String type) {
		for(CatalogElement child : getChildElements(parentNodeId)) {
			if(child.getType().equals(type)){
				return child;
			}
		}
		return null;
	}

	/**
	 * A null or empty types array gives an empty list, not every child.
	 */
	public List<CatalogElement> getChildElementsByTypes(String parentNodeId, String[] types) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if(types!=null&&types.length>0){
			List<String> asList = Arrays.asList(types);			
			List<CatalogElement> childElements = getChildElements(parentNodeId);
			for(CatalogElement child : childElements) {
				if(asList.contains(child.getType())){
					result.add(child);
				}
			}
		}
		return result;
	}

	/**
	 * Any sibling with the same name, or with an alias equal to alias (defaulting to name),
	 * returns true whether or not the caller can see it. The id must exist.
	 */
	public boolean hasDuplicateName(String id, String name, String alias) {
		if (StringUtil.isNullOrEmpty(alias)) {
			alias = name;
		}

		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		for (CatalogElement child:getAllChildren(node.getId())) {
			if (child.getName().equals(name) || alias.equals(child.getAlias())) {
				if(isAccessibleIgnoreParent(child.getId(), PurviewType.REF)) {
					return true;
				} else {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Takes the node itself and checks its siblings, skipping its own entry. An unknown id returns
	 * false; the node must have a parent.
	 */
	public boolean hasDuplicateNameExceptOne(String id, String name, String alias) {
		if (StringUtil.isNullOrEmpty(alias)) {
			alias = name;
		}

		ResourceTreeNode childNode = ResourceTreeNodeDAO.getInstance().load(id);
		if(null == childNode) {
			return false;
		} 
		ResourceTreeNode node = childNode.getParentNode();
		for (CatalogElement child:getAllChildren(node.getId())) {
			if (!child.getId().equals(id) && 
				(child.getName().equals(name) || alias.equals(child.getAlias()))
			) {
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The external authorization sees the whole ancestor path here.
	 */
	public boolean isAccessible(String id, PurviewType type) {
		return isAccessibleInternal(id, type, false);
	}
	
	/**
	 * Requires GRANT. Items whose assignee no longer resolves are dropped, and items without an
	 * assignee are kept with none. The inherited flag changes only when the caller has OWNER. The
	 * final list passes through mergeNotGrantable, is stored unmodifiable, logged, cached, written
	 * back as XML and announced.
	 */
	public void setAssignedPermissions(String id, boolean inherited, List<? extends IResourcePermissionItem> permissionItems) {
		assertAccessible(id, PurviewType.GRANT);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);

		if (node != null) {
			ResourcePermission perm = ResourcePermissionBO.getInstance().parserPermissions(node.getId(), node.getPermission());
			if(this.isAccessible(id, PurviewType.OWNER)){
				perm.setInherited(inherited);
			}
			
			List<ResourcePermissionItem> permItems = new ArrayList<ResourcePermissionItem>();
			for(IResourcePermissionItem item : permissionItems) {
				ResourcePermissionItem permItem = new ResourcePermissionItem();
				if (item.getAssignee() != null) {
					// buildAssignee returns null for a user, role or group that no longer exists.
					IAssignee assignee = buildAssignee(item.getAssignee().getId(), item.getAssignee().getType());
					if (assignee == null) {
						continue;
					} 
					permItem.setAssignee(assignee);
				}	
				permItem.setGroupDescend(item.isGroupDescend());
				permItem.setPermissionApplyToScope(item.getPermissionApplyToScope());
				permItem.setPurviewType(item.getPurviewType());
				permItems.add(permItem);
			}
			// Combines the requested items with the stored permission through ResourcePermissionBO
			// before saving.
			permItems = ResourcePermissionBO.getInstance().
			mergeNotGrantable(id,perm, permItems);
			perm.setPermissions(Collections.unmodifiableList(permItems));
			
			OperationLog.getInstance().addResourcePermissionOperationLog(node, perm.getPermissionItems());

			String xml = perm.toXml();
			
			// The cache is refreshed before the node is saved, so checks later in this request use
			// the new items.
			ResourcePermissionBO.getInstance().updateAssignedPermissionsCache(node.getId(), perm);
			
			node.setPermission(xml);
			ResourceTreeNodeDAO.getInstance().update(node);
			this.notifyCatalogElementUpdated(getCatalogElementById(id));
		}
	}

	
	/**
	 * Does nothing for a null node or an empty alias. Any other node under the same parent with
	 * this alias throws. Only aliases are compared here, not names.
	 */
	private void checkNodeAlias(ResourceTreeNode node, String alias) {
		if(node == null || StringUtil.isNullOrEmpty(alias)) {
			return;
		}
		List<ResourceTreeNode> nodes = ResourceTreeNodeDAO.getInstance().getSameAliasNodes(node.getParentNode(), alias);
		for(ResourceTreeNode tempNode : nodes) {
			if(!tempNode.getId().equals(node.getId())) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
			}
		}
	}

	/**
	 * Requires WRITE. Applies the keys present in jsonNodeConfig and either merges its "extended"
	 * object or replaces extended with wholeExtended. It counts real changes, and only when
	 * something changed does it save, log, copy name, alias and desc onto the backing resource and
	 * notify. The metadata document is refreshed whenever the node exists and some input was
	 * given.
	 */
	public void updateCatalogNode(String id, String jsonNodeConfig, String wholeExtended) {
		assertAccessible(id,PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		boolean isNoConfig = StringUtil.isNullOrEmpty(jsonNodeConfig);
		boolean isNoWholeExtended = StringUtil.isNullOrEmpty(wholeExtended);
		// With both inputs empty, nothing is read or written.
		if (node != null && (!isNoConfig || !isNoWholeExtended)) {
			int changeCount = 0;
			int exChangeCount = 0;
			JSONObject jsonNode = (isNoConfig ? new JSONObject() : new JSONObject(jsonNodeConfig));
			String key = "type";
			String type = node.getType();
			// A changed type also decides which DAO's resource gets renamed below.
			if (jsonNode.has(key) && !type.equals(jsonNode.getString(key))) {
				type = jsonNode.getString(key);
				node.setType(type);
				changeCount++;
			}
			key = "name";
			String name = node.getName();
			if (jsonNode.has(key) && !jsonNode.getString(key).equals(name)) {
				name = jsonNode.getString(key);
				node.setName(name);
				changeCount++;
			}
			key = "alias";
			String alias = node.getAlias();
			if (jsonNode.has(key) && !jsonNode.getString(key).equals(alias)) {
				alias = jsonNode.getString(key);
				boolean checkedAlias = false;
				// A caller that already checked the alias sets checkedAlias to true to skip the
				// sibling alias check.
				if(jsonNode.has("checkedAlias")) {
					checkedAlias = jsonNode.getBoolean("checkedAlias");
				}
				if(!checkedAlias) {
					checkNodeAlias(node, alias);
				}
				node.setAlias(alias);
				changeCount++;
			}
			key = "desc";
			String desc = node.getDesc();
			if (jsonNode.has(key) && !jsonNode.getString(key).equals(desc)) {
				desc = jsonNode.getString(key);
				node.setDesc(desc);
				changeCount++;
			}
			key = "createdDate";
			if (jsonNode.has(key)) {
				Date createdDate = node.getCreatedDate();
				String v = jsonNode.getString(key);
				// The value must match "yyyy-MM-dd HH:mm:ss"; a parse failure is rethrown as
				// UNKOWN_ERROR.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date d = format.parse(v);
					if (createdDate == null || (!d.equals(createdDate))) {
						node.setCreatedDate(d);
						changeCount++;
					}
				} catch (ParseException e) {
					throw new QuararixException(
							CommonErrorCode.UNKOWN_ERROR,e);
				}
			}
			key = "lastModifiedDate";
			// Only the presence of "lastModifiedDate" counts, forcing a save; its value is not
			// read.
			if (jsonNode.has(key)) {
				changeCount++;
			}
			
			String extended = node.getExtended();
			// Merge mode. Example: stored {"a":"1","b":"2"} with incoming {"b":"2","c":"3"} counts
			// one change and stores {"a":"1","b":"2","c":"3"}.
			if(isNoWholeExtended) { 
				key = "extended";
				JSONObject extObj = (StringUtil.isNullOrEmpty(extended) ? new JSONObject() : new JSONObject(extended));
				if(jsonNode.has(key)) {
					String extStr = jsonNode.getString(key);
					if(!StringUtil.isNullOrEmpty(extStr)) {
						JSONObject newExObj = new JSONObject(extStr);
						for(Iterator it = newExObj.keys();it.hasNext();) {
							String k = (String)it.next();
							if(extObj.has(k) && extObj.get(k).equals(newExObj.get(k))) {
								continue;
							}
							extObj.put(k, newExObj.get(k));
							exChangeCount++;
						}
					}
				}
				key = "deletedExtKeys";
				if(jsonNode.has(key)) {
					// A comma-separated key list such as "customImage,hasChild". Absent keys are
					// skipped, but the presence of the key counts as one change even when nothing
					// is removed.
					String[] ks = jsonNode.getString(key).split(",");
					for(String k : ks) {
						if(!extObj.has(k)) {
							continue;
						}
						extObj.remove(k);
					}
					exChangeCount++;
				}
				if(exChangeCount > 0) {
					extended = extObj.toString();
					node.setExtended(extended);
					changeCount++;
				}
			} else {
				// A whole replacement always counts as a change, even when the text is the same.
				node.setExtended(wholeExtended);
				changeCount++;
			}
			// OLAP_PARAM nodes never keep extended data; it is cleared after the steps above.
			if ("OLAP_PARAM".equals(node.getType()) && !StringUtil.isNullOrEmpty(node.getExtended())) {
				node.setExtended(null);
				changeCount++;
			}
			
			if (changeCount > 0) {
				ResourceTreeNodeDAO.getInstance().update(node);
				OperationLog.getInstance().addOperationLog(OperationType.UPDATERESOURCENODE, node);
				// Name, alias and desc hold the new values where given and the stored ones
				// otherwise, so the resource always receives the node's current three values.
				AbstractDAO dao = daoMaps.get(node.getType());
				if (dao != null) {
					IEditableResource res = null;
					Object obj = dao.load(id);
					if (obj instanceof IEditableResource) {
						res = (IEditableResource) obj;
						res.setName(name);
						res.setAlias(alias);
						res.setDesc(desc);
						dao.update(res);
						// A TEMPTABLE object with the same id also receives the new alias.
						AbstractDAO tempDao =  daoMaps.get("TEMPTABLE");
						if (tempDao !=null) {
							IEditableResource tempRes = null;
							Object tempObj = tempDao.load(id);
							if (tempObj != null) {
								tempRes = (IEditableResource) tempObj;
								tempRes.setAlias(alias);
								tempDao.update(tempRes);
							}
						}
					} 
				}
				this.notifyCatalogElementUpdated(getCatalogElementById(id));
			}

			metadataModule.addDocument(id);
		}
	}

	/**
	 * Sends only alias and desc through updateCatalogNode.
	 */
	@Deprecated
	public void updateCatalogElement(String id, String alias, String desc) {
		JSONObject obj = new JSONObject();
		obj.put("alias", alias);
		obj.put("desc", desc);
		updateCatalogNode(id, obj.toString(), null);
	}

	/**
	 * Merges hiddenInBrowse, as the string "true" or "false", into the extended data along with
	 * alias and desc.
	 */
	@Deprecated
	public void updateCatalogElementEx(String id, String alias, String desc,boolean hiddenInBrowse){	
		JSONObject extObj = new JSONObject();
		extObj.put("hiddenInBrowse", String.valueOf(hiddenInBrowse));
		JSONObject obj = new JSONObject();
		obj.put("alias", alias);
		obj.put("desc", desc);
		obj.put("extended", extObj.toString());
		updateCatalogNode(id, obj.toString(), null);
	}
	
	/**
	 * Sends only name and alias through updateCatalogNode.
	 */
	@Deprecated
	public void updateCatalogElementNameAndAlias(String id,String name,String alias) {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("alias", alias);
		updateCatalogNode(id, obj.toString(), null);
	}
	
	/**
	 * An empty image removes the customImage key, and any other value sets it.
	 */
	@Deprecated
	public void updateCatalogElementImage(String id,String image) {
		JSONObject obj = new JSONObject();
		if(StringUtil.isNullOrEmpty(image)) {
			obj.put("deletedExtKeys", "customImage");
		} else {
			JSONObject extObj = new JSONObject();
			extObj.put("customImage", image);
			obj.put("extended", extObj.toString());
		}
		updateCatalogNode(id, obj.toString(), null);
	}
	
	/**
	 * Builds one merge request. Example: empty image and hasChild false give deletedExtKeys
	 * "customImage,hasChild" after the trailing comma is trimmed, plus hiddenInBrowse in extended.
	 */
	@Deprecated
	public void updateCatalogElementExOther(String id, String alias,
			String desc, boolean hiddenInBrowse, String image, boolean hasChild) {
		JSONObject obj = new JSONObject();
		JSONObject extObj = new JSONObject();
		StringBuilder deleteKeys = new StringBuilder();
		if(StringUtil.isNullOrEmpty(image)){
			deleteKeys.append("customImage,");
		} else {
			extObj.put("customImage", image);
		}
		if(!hasChild) {
			deleteKeys.append("hasChild,");
		} else {
			extObj.put("hasChild", String.valueOf(hasChild));
		}
		extObj.put("hiddenInBrowse", String.valueOf(hiddenInBrowse));
		if(deleteKeys.length() > 0) {
			deleteKeys.deleteCharAt(deleteKeys.length() - 1);
			obj.put("deletedExtKeys", deleteKeys.toString());
		}
		obj.put("alias", alias);
		obj.put("desc", desc);
		obj.put("extended", extObj.toString());
		updateCatalogNode(id, obj.toString(), null);
	}

	/**
	 * Changes the type through updateCatalogNode, with the same WRITE check and notification.
	 */
	@Deprecated
	public void updateCatalogElementType(String id,String type) {
		JSONObject obj = new JSONObject();
		obj.put("type", type);
		updateCatalogNode(id, obj.toString(), null);
	}
	
	/**
	 * Updates alias and desc and replaces the whole extended string.
	 */
	@Deprecated
	public void updateCatalogElementProperty(String id, String alias, String desc, String extended) {
		JSONObject obj = new JSONObject();
		obj.put("alias", alias);
		obj.put("desc", desc);
		updateCatalogNode(id, obj.toString(), extended);
	}
	
	/**
	 * Passing an empty extended string changes nothing.
	 */
	@Deprecated
	public void updateCatalogElementExtended(String id, String extended) {
		updateCatalogNode(id, null, extended);
	}

	/**
	 * Has no body; the permission update helpers call it after saving.
	 */
	public void clearCache() {
	}

	/**
	 * Requires WRITE on the parent. An empty type inherits the parent's type. The folder gets a
	 * new UUID, owner permission, order 10000 and extended {"hiddenInBrowse":"true|false"}; it is
	 * logged and listeners receive a fresh element.
	 */
	@Deprecated
	public CatalogElement createFolder(String parentNodeId, String name,
			String alias, String desc, String type, boolean hiddenInBrowse) {
		assertAccessible(parentNodeId,PurviewType.WRITE);
		String nodeType;
		if (StringUtil.isNullOrEmpty(type)) {
			ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(parentNodeId);
			nodeType = parentNode.getType();
		}else{
			nodeType = type;
		}
		String extended = "{\"hiddenInBrowse\":\"" + String.valueOf(hiddenInBrowse)+"\"}";
		ResourceTreeNode treeNode = new ResourceTreeNode();
		treeNode.setId(UUIDGenerator.generate());
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(nodeType);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setOrder(10000);
		treeNode.setExtended(extended);
		createChild(parentNodeId,
				treeNode);
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDRESOURCENODE, treeNode);
		CatalogElement element1 = new CatalogElement(treeNode);
		notifyCatalogElementCreated(element1);
		return element1;
	}
	
	/**
	 * No permission check here; createChild still enforces duplicate names. With an empty type the
	 * parent's type is used, except that PUBLIC_PAGES and SELF_PAGES parents give PAGE. Example:
	 * hiddenInBrowse false and customImg "img.png" give {"hiddenInBrowse":"false",
	 * "customImage":"img.png"}.
	 */
	public CatalogElement createFolderElement(String parentNodeId, String name,
			String alias, String desc, String type, boolean hiddenInBrowse, String customImg) {
		String nodeType;
		if (StringUtil.isNullOrEmpty(type)) {
			ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(parentNodeId);
			nodeType = parentNode.getType();
			if("PUBLIC_PAGES".equals(nodeType) || "SELF_PAGES".equals(nodeType)) {
				nodeType = "PAGE";
			}
		}else{
			nodeType = type;
		}
		String extended = "{\"hiddenInBrowse\":\"" + String.valueOf(hiddenInBrowse)+"\"";
		if (!StringUtil.isNullOrEmpty(customImg)) {
			extended += ", \"customImage\":\"" + customImg +"\"";
		}
		extended = extended + "}";
		
		ResourceTreeNode treeNode = new ResourceTreeNode();
		treeNode.setId(UUIDGenerator.generate());
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(nodeType);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setOrder(10000);
		treeNode.setExtended(extended);
		createChild(parentNodeId,
				treeNode);
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDRESOURCENODE, treeNode);
		CatalogElement element1 = new CatalogElement(treeNode);
		notifyCatalogElementCreated(element1);
		return element1;
	}
	
	/**
	 * Same as the folder creators above but with a caller-chosen id and no permission check.
	 */
	public CatalogElement createFolderById(String parentNodeId,String folderId, String folderName,
			String folderAlias, String folderDesc, String type,
			boolean hiddenInBrowse) {
		String nodeType;
		if (StringUtil.isNullOrEmpty(type)) {
			ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(parentNodeId);
			nodeType = parentNode.getType();
		}else{
			nodeType = type;
		}
		String extended = "{\"hiddenInBrowse\":\"" + String.valueOf(hiddenInBrowse)+"\"}";
		ResourceTreeNode treeNode = new ResourceTreeNode();
		treeNode.setId(folderId);
		treeNode.setName(folderName);
		treeNode.setAlias(folderAlias);
		treeNode.setDesc(folderDesc);
		treeNode.setType(nodeType);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setOrder(10000);
		treeNode.setExtended(extended);
		createChild(parentNodeId,
				treeNode);
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDRESOURCENODE, treeNode);
		CatalogElement element1 = new CatalogElement(treeNode);
		notifyCatalogElementCreated(element1);
		return element1;
	}	

	/**
	 * An empty parentId returns the filtered roots. When initDescendantsByQuery has built the
	 * children map in this request, the answer comes only from that map, and an unknown parent
	 * yields an empty list. Otherwise every child is returned unfiltered, including system and
	 * import-waiting ones, and the parent must exist.
	 */
	public List<CatalogElement> getAllChildren(String parentId) {
		if (StringUtil.isNullOrEmpty(parentId)) {
			return getRootElements();
		}
		Map<String,List<CatalogElement>> catalogElementChildrenMap = (Map<String,List<CatalogElement>>) getStateModule().getRequestAttribute("CATALOGELEMENT_CHILDREN_MAP");
		if (catalogElementChildrenMap  != null) {
			List<CatalogElement> children = catalogElementChildrenMap.get(parentId);
			if (children != null) {
				return children;
			}
			return new ArrayList<CatalogElement>();
		} else {
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(parentId);
			List<CatalogElement> result = new ArrayList<CatalogElement>();
			if (node.getChildNodes() != null) {
				for (ResourceTreeNode child : node.getChildNodes()) {
					result.add(new CatalogElement(child));
				}
			}
	
			return result;
		}
		
	}

	/**
	 * Marks "no parent" in the parent cache, since a null from get cannot tell a root from an id
	 * that is not cached.
	 */
	private static final CatalogElement NULL = new CatalogElement(null);

	/**
	 * Uses the parent cache only when initDescendants or initDescendantsByQuery created it in this
	 * request; the parent element itself always goes into CATALOGELEMENT_MAP. An unknown id throws
	 * CATALOG_ELEMENT_NOT_FOUND. No permission check is applied.
	 */
	public CatalogElement getParentCatalogElement(String id) {
		CatalogElement result = null;
		Map<String, CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
		if (catalogElementParentMap != null) {
			result = catalogElementParentMap.get(id);
			if (result != null) {
				if (result == NULL) {
					return null;
				}
				return result;
			}
		}
		CatalogElement catalog = getCatalogElementByIdIgnorePurview(id);
		ResourceTreeNode node = (catalog == null ? null : catalog.getNode());
		if (node == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}

		// Reading the alias makes a failing parent reference throw here; on any exception the node
		// is reloaded from the DAO and its parent read again.
		try {
			node = node.getParentNode();
			if (node != null) {
				node.getAlias();
			}
		} catch (Exception e) {
			node = ResourceTreeNodeDAO.getInstance().load(id);
			node = node.getParentNode();
		}
		
		if (node == null) {
			if (catalogElementParentMap != null) {
				catalogElementParentMap.put(id, NULL);
			}
			return null;
		}
		
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		try {
			result = catalogElementMap.get(node.getId());
		} catch (Exception e) {
		}
		if (result == null) {
			result = new CatalogElement(node);
			catalogElementMap.put(node.getId(), result);
		}

		if (catalogElementParentMap != null) {
			catalogElementParentMap.put(id, result);
		}
		return result;
	}

	/**
	 * A node with no status reports ResourceStatus.NULL rather than null.
	 */
	public ResourceStatus getResourceTreeNodeStatus(String id) {
		ResourceTreeNode node = ResourceTreeNodeDAO
				.getInstance().load(id);
		if (node == null) {
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					id);
		}
		ResourceStatus rs = node.getStatus();
		if (rs == null)
			rs = ResourceStatus.NULL;
		return rs;
	}

	/**
	 * No permission check; the node must exist.
	 */
	public void updateResourceTreeNodeStatus(String id, ResourceStatus status) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		if (node == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}
		node.setStatus(status);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/**
	 * Returns "F" when the node is already under toDir and "S" after a move; every other refusal
	 * throws. Both ends must be REF-visible. Drag listeners are asked in registration order; the
	 * first answer of 0 or 1 decides, and any other answer defers to checkCanDrag.
	 */
	public String moveCatalogElement(final String id, String toDir) {
		CatalogElement catalog = getCatalogElementById(id);
		if (catalog == null)
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					id);

		CatalogElement target = getCatalogElementById(toDir);
		if (target == null)
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					toDir);

		
		ResourceTreeNode currParentNode = catalog.getNode().getParentNode();
		ResourceTreeNode destParentNode = target.getNode();
		// A root source has no parent, so it never takes this early return.
		if(currParentNode != null && currParentNode.getId().equals(destParentNode.getId())) {
			return "F";
		}
		// a drag listener may decide: 0 forbids, 1 allows, otherwise the built-in rules apply
		int dragFlag = -1;
		for (IDragListener dragListener : dragListeners) {
			int flag = dragListener.canDrag(catalog, target);
			if(flag == 0 || flag == 1) {
				dragFlag = flag;
				break;
			}
		}
		// 0 always refuses, 1 always allows, and anything else needs checkCanDrag to pass.
		if(dragFlag != 0 && (dragFlag == 1 || checkCanDrag(id, toDir))) {
			String originalParent = catalog.getNode().getParentNode() == null ? null : catalog.getNode().getParentNode().getId();
			this.checkDuplicateName(toDir,catalog.getName(),catalog.getAlias());

			String parentId = toDir;
			CatalogElement parentel = null;
			// Walks up from toDir; meeting id means the target is the node itself or one of its
			// descendants. Example: moving A into grandchild C visits C, then B, then A, and
			// throws.
			while (parentId != null) {
				if (parentId.equals(id)) {
					throw new QuararixException(
							CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD);
				}
				parentel = getParentCatalogElement(parentId);
				if (parentel != null)
					parentId = parentel.getId();
				else
					parentId = null;

			}

			// WRITE is needed on both the moved node and the new parent.
			assertAccessible(id, PurviewType.WRITE);
			assertAccessible(toDir, PurviewType.WRITE);

			ResourceTreeNode srcNode = ResourceTreeNodeDAO.getInstance().load(id);
			ResourceTreeNode destNode = ResourceTreeNodeDAO.getInstance().load(toDir);
			// Moving a personal tree node under a shared tree node converts it and its personal
			// sub-nodes into shared nodes below.
			boolean isSelfToDefault = CatalogElementType.SELF_TREENODE.name().equals(srcNode.getType()) &&
					CatalogElementType.DEFAULT_TREENODE.name().equals(destNode.getType())?true:false;
			// The node is removed from the old parent's list before the new parent link is saved,
			// so neither list holds it twice.
			if (srcNode.getParentNode() != null) {
				srcNode.getParentNode().getChildNodes().remove(srcNode);
				ResourceTreeNodeDAO.getInstance().update(srcNode.getParentNode());
			}

			srcNode.setParentNode(destNode);
			ResourceTreeNodeDAO.getInstance().update(srcNode);

			if (destNode.getChildNodes() == null) {
				destNode.setChildNodes(new ArrayList<ResourceTreeNode>());
			}
			destNode.getChildNodes().add(srcNode);

			ResourceTreeNodeDAO.getInstance().update(destNode);
			if(isSelfToDefault) {
				changeSelfNode2DefaultNode(srcNode);
			}
			notifyCatalogElementMoved(id,originalParent,toDir);

			// Re-indexes the moved node and its REF-visible descendants.
			Set<String> ids = new HashSet<String>();
			getChildrenId(ids, id);
			metadataModule.addDocuments(ids);
			return "S";
		}else{
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TYPE_ERROR).setDetail("id:"+id+" toDir:"+toDir);
		}
	}
	
	/**
	 * Adds id, then recurses through REF-visible children only.
	 */
	private void getChildrenId(Set<String> ids,String id){
		ids.add(id);
		for(CatalogElement elem : getChildElements(id)){
			getChildrenId(ids, elem.getId());
		}
	}
	
	/**
	 * Converts nested SELF_TREENODE children first, then the node itself, to DEFAULT_TREENODE,
	 * saving and notifying each; it descends only through SELF_TREENODE children.
	 */
	private void changeSelfNode2DefaultNode(ResourceTreeNode targetNode) throws QuararixException{
		List<ResourceTreeNode> nodes = targetNode.getChildNodes();
		if (nodes != null) {
			for (ResourceTreeNode node : nodes) {
				if (CatalogElementType.SELF_TREENODE.name().equals(node.getType())) {
					changeSelfNode2DefaultNode(node);
				}				
			}
		}
		targetNode.setType(CatalogElementType.DEFAULT_TREENODE.name());
		ResourceTreeNodeDAO.getInstance().update(targetNode);
		this.notifyCatalogElementUpdated(getCatalogElementById(targetNode.getId()));
	}
	
	/**
	 * Decides whether type rules allow src under dest. Example: CALC_FIELD may go only into
	 * CALC_FIELDS, PAGE into pages or tree nodes, and a report type between shared and personal
	 * tree nodes or into a node of its current parent's type.
	 */
	private boolean checkCanDrag(String id, String toDir)
	{
		ResourceTreeNode src = ResourceTreeNodeDAO.getInstance().load(id);
		ResourceTreeNode dest = ResourceTreeNodeDAO.getInstance().load(toDir);
		// Under a DATASET_TREENODE the move is allowed when the source's parent has that type; the
		// source must have a parent.
		if(dest.getType().equals("DATASET_TREENODE"))
		{
			ResourceTreeNode parent = ResourceTreeNodeDAO.getInstance().load(src.getParentNode().getId());
			if(parent!=null&&parent.getType().equals(dest.getType()))
				return true;
		}
		// True when id is a suffix of the literal, for example equal to it, and the destination
		// type ends with "DATASOURCES".
		if(("DS.SYSTEM知识库").endsWith(id) && dest.getType().endsWith("DATASOURCES"))
		{
			return true;
		}
		// A destination type outside this list refuses every source.
		if(!dest.getType().equals("CALC_FIELDS")&&
				!dest.getType().equals("PARAMS")&&
				!dest.getType().equals("FILTERS")&&
				!dest.getType().equals("BUSINESS_THEMES")&&
				!dest.getType().equals("JUMPRULES")&&
				!dest.getType().equals("MACROS") &&
				!dest.getType().equals("TRANSFORMRULES")&&
				!dest.getType().equals("DEFAULT_TREENODE")&&
				!dest.getType().equals("SELF_TREENODE")&&
				!dest.getType().equals("USER_PROPERTIES")&&
				!dest.getType().equals("PUBLIC_PAGES")&&
				!dest.getType().equals("SELF_PAGES")&&
				!dest.getType().equals("PAGE")&&
				!dest.getType().equals("PAGE_INTERACTS")&&
				!dest.getType().equals("PAGE_INTERACT")&&
				!dest.getType().equals("TASKS")&&
				!dest.getType().equals("SCHEDULES")&&
				!dest.getType().equals("AP_WARNING_STYLE_SETTTING")&&
				!dest.getType().equals("CUBECUSTOMMEMBERS")&&
				!dest.getType().equals("CUBENAMEDSETS")&&
				!dest.getType().equals("RESOURCE_PACKS")&& 
				!dest.getType().equals("MACRO_PACKAGE")&&
				!dest.getType().equals("ORDERRULES")&& 
				!dest.getType().equals("PUBLISH_THEMES")&& 
				!dest.getType().equals("DATASOURCES") &&
				!dest.getType().equals("BUSINESSVIEWS")&& 
				!dest.getType().equals("MDXTEMPLATES")&&		
				!dest.getType().equals("DAQ_VALUE_LIST_SETTINGS")&&
				!dest.getType().equals("MASKINGRULES")
			)
			return false;
		
		String type = src.getType();
		if(type.equals("DATASOURCES") ||
				type.equals("DATASOURCE") ||
				type.equals("JAVA_DATASOURCE")||
				type.equals("UNIONDATASOURCE") ||
				type.equals("SCRIPTDATASOURCE") ||
				type.equals("METRICDATASOURCE") ||
				type.equals("OLAP_DATASOURCE") ){
			return dest.getType().equals("DATASOURCES");
		}
		
		else if(type.equals("USER_PROPERTY") || type.equals("USER_PROPERTIES")){
			return dest.getType().equals("USER_PROPERTIES");
		}else if(type.equals("PARAM") || type.equals("OLAP_PARAM")){
			return dest.getType().equals("PARAMS");
		}else if(type.equals("CALC_FIELD"))
		{
			return dest.getType().equals("CALC_FIELDS");
		}else if(type.equals("FILTER"))
		{
			return dest.getType().equals("FILTERS");
		}else if (type.equals("CUSTOMMEMBER"))
		{
			return dest.getType().equals("CUBECUSTOMMEMBERS");
		}
		else if(type.equals("NAMEDSET"))
		{
			return dest.getType().equals("CUBENAMEDSETS");
		}
		else if(type.equals("BUSINESS_THEME"))
		{
			return dest.getType().equals("BUSINESS_THEMES");
		}else if(type.equals("SELF_TREENODE")){
			return dest.getType().equals("SELF_TREENODE") || dest.getType().equals("DEFAULT_TREENODE");
		}
		else if(type.equals("CALC_FIELDS")||
				type.equals("PARAMS")||
				type.equals("FILTERS")||
				type.equals("BUSINESS_THEMES")||
				type.equals("JUMPRULES")||
				type.equals("MACROS")||
				type.equals("TRANSFORMRULES")||
				type.equals("TASKS")||
				type.equals("SCHEDULES")||
				type.equals("CUBECUSTOMMEMBERS")||
				type.equals("CUBENAMEDSETS") ||
				type.equals("DEFAULT_TREENODE")||
				type.equals("AP_WARNING_STYLE_SETTTING") ||
				type.equals("ORDERRULES")||
				type.equals("MASKINGRULES")
		){
			// Container types may only nest inside a container of the same type.
			return dest.getType().equals(type);
		}else if(type.equals("JUMPRULE")){
			return dest.getType().equals("JUMPRULES");
		}else if(type.equals("MACRO")){
			return dest.getType().equals("MACROS");
		}else if(type.equals("TRANSFORMRULE")){
			return dest.getType().equals("TRANSFORMRULES");
		}else if(type.equals("MASKINGRULE")){
			return dest.getType().equals("MASKINGRULES");
		}else if(type.equals("BUSINESS_VIEW") ||
				type.equals("TEXT_BUSINESS_VIEW") ||
				type.equals("JAVA_BUSINESS_VIEW") || 
				type.equals("SIMPLE_REPORT") ||
				type.equals("PROC_BUSINESS_VIEW") ||
				type.equals("URL") ||
				type.equals("BI3OLAP_REPORT") ||
				type.equals("METRIC_REPORT") ||
				type.equals("FREE_REPORT") ||
				type.equals("DashboardMap") ||
				type.equals("Dashboard") ||
				type.equals("RAWSQL_BUSINESS_VIEW") ||
				type.equals("OLAP_REPORT") ||
				type.equals("FILE_RESOURCE")||
				type.equals("SPREADSHEET_REPORT") ||
				type.equals("OFFICE_REPORT") ||
				type.equals("OLAP_DATASET")
		) {
			// A report in a personal tree node may move into a shared tree node; from either kind
			// of tree node it may go to either kind; otherwise only into a node with its current
			// parent's type.
			if(src.getParentNode() != null) {
				if(src.getParentNode().getType().equals("SELF_TREENODE") && dest.getType().equals("DEFAULT_TREENODE")) 
					return true;
			}
			if(src.getParentNode() != null) {
				if(src.getParentNode().getType().equals("DEFAULT_TREENODE") 
						|| src.getParentNode().getType().equals("SELF_TREENODE")) {
					return (dest.getType().equals("DEFAULT_TREENODE") || dest.getType().equals("SELF_TREENODE"));
				}else {
					return (src.getParentNode()!=null && src.getParentNode().getType().equals(dest.getType()));
				}
				
			}
			return false;
		}
		else if(type.equals("PAGE")){
			return dest.getType().equals("PAGE") || dest.getType().equals("PUBLIC_PAGES")||
			dest.getType().equals("SELF_PAGES") || dest.getType().equals("DEFAULT_TREENODE") ||
			dest.getType().equals("SELF_TREENODE");
			
		}else if(type.equals("PAGE_INTERACT")){  
			return dest.getType().equals("PAGE_INTERACTS");
		}else if(type.equals("PAGE_INTERACTS") && !id.equals("PAGE_INTERACTS") ){
			return dest.getType().equals("PAGE_INTERACTS");
		}else if(type.equals("TASK")){
			return dest.getType().equals("TASKS");
		}else if(type.equals("SCHEDULE")){
			return dest.getType().equals("SCHEDULES");
		}else if(type.equals("OLAP_WARNING_STYLE")){
			return dest.getType().equals("AP_WARNING_STYLE_SETTTING");
		}else if(type.equals("RESOURCE_PACKS")||
				 type.equals("RESOURCE_PACK")){
			return dest.getType().equals("RESOURCE_PACKS");
		}else if(type.equals("MACRO_PACKAGE")||
				 type.equals("MACRO_LIBRARY")){
			return dest.getType().equals("MACRO_PACKAGE");
		}else if(type.equals("ORDERRULE")){
			return dest.getType().equals("ORDERRULES");
		}else if(type.equals("PUBLISH_THEME")){
			// Publish themes may move only into sub-folders, not directly under the node with id
			// "PUBLISH_THEMES".
			return dest.getType().equals("PUBLISH_THEMES") && !"PUBLISH_THEMES".equals(dest.getId());
		}else if(type.equals("BUSINESSVIEWS")){
			return dest.getType().equals("BUSINESSVIEWS");
		}else if(type.equals("MDXTEMPLATES")){
			return dest.getType().equals("MDXTEMPLATES");
		}else if(type.equals("DAQ_VALUE_LIST_SETTINGS")){
			return dest.getType().equals("DAQ_VALUE_LIST_SETTINGS");
		}else {
			return false;
		}
	}

	/**
	 * Requires WRITE; any type string is accepted without checking it against the drag or deletion
	 * rules.
	 */
	public void changeCatalogElementType(String id,String newType){
		assertAccessible(id,PurviewType.WRITE);
		
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		if (node != null) {
			node.setType(newType);
			ResourceTreeNodeDAO.getInstance().update(node);
			
			metadataModule.addDocument(id);
			this.notifyCatalogElementUpdated(getCatalogElementById(id));
		}
	}

	/**
	 * Joins aliases, or names where an alias is empty, from root to node with a backslash.
	 * Example: "Public", "Sales" and a node named "r1" with no alias give Public\Sales\r1. A
	 * missing or invisible node gives "".
	 */
	public String getCatalogElementFullPath(String resId){
		List<CatalogElement> elementPathList = this.getCatalogElementPath(resId);
		if(elementPathList != null){
			StringBuilder buff = new StringBuilder();
			for(CatalogElement element : elementPathList){
				String alias = element.getAlias();
				if (StringUtil.isNullOrEmpty(alias)) {
					alias = element.getName();
				}
				buff.append(alias).append('\\');
			}
			if(buff.length() > 0){
				buff.setLength(buff.length() - 1);
			}
			return buff.toString();
		}
		return "";
	}
	
	/**
	 * An empty id gets a new UUID. No permission check and no operation log; createChild still
	 * checks duplicate names.
	 */
	public CatalogElement createCatalogElement(String parentId,String id,String name,String alias,String desc,int order,String type){
		ResourceTreeNode treeNode = new ResourceTreeNode();
		if(StringUtil.isNullOrEmpty(id)){
			treeNode.setId(UUIDGenerator.generate());
		}else{
			treeNode.setId(id);
		}
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(type);
		treeNode.setOrder(order);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		CatalogElement element = createChild(parentId,treeNode);
		notifyCatalogElementCreated(element);
		return element;
	}
	
	/**
	 * Only a null id gets a UUID; an empty string is used as given. The created date set here is
	 * replaced by createChild's own timestamp.
	 */
	public CatalogElement createCatalogElementEntirely(String parentId,String id,String name,String alias,String desc,int order,String type, String extended){
		ResourceTreeNode treeNode = new ResourceTreeNode();
		if(id == null){
			treeNode.setId(UUIDGenerator.generate());
		}else{
			treeNode.setId(id);
		}
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(type);
		treeNode.setOrder(order);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setExtended(extended);
		
		Calendar calendar = Calendar.getInstance();
		Date createdDate = calendar.getTime();
		treeNode.setCreatedDate(createdDate);
		
		CatalogElement element = createChild(parentId, treeNode);
		notifyCatalogElementCreated(element);
		return element;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}
	
	/**
	 * One fixed id is always accessible; type must be a name PurviewType.valueOf accepts.
	 */
	public boolean isCatalogElementAccessible(String id,String type){
		if ("I2c94ea9f259a5abd01259a6bf8240065".equals(id)) {
			return true;
		}
		return isAccessibleInternal(id, PurviewType.valueOf(type), false);
	}

	/**
	 * Root-first list of elements. Null when the node is missing, not REF-visible or its lookup
	 * throws. Ancestors come from getParentCatalogElement and are not permission-checked.
	 */
	public List<CatalogElement> getCatalogElementPath(String nodeId) {
		LinkedList<CatalogElement> result = new LinkedList<CatalogElement>();
		CatalogElement node;
		
		try {
			node = getCatalogElementById(nodeId);
		} catch (Exception e) {
			return null;
		}

		if (node == null) {
			return null;
		}
		for (; node != null; node = getParentCatalogElement(node.getId())) {
			result.addFirst(node);
		}
		return result;
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public CatalogTreeConfiguration getConfig() {
		return config;
	}

	/**
	 * A null ownerId does nothing. Requires OWNER. An owner that cannot be resolved leaves the
	 * stored owner unchanged, but the permission XML is still written back and listeners are
	 * notified.
	 */
	public void setOwner(final String nodeId, final String ownerId,
			final AssigneeType ownerType) {
		if(ownerId == null) return;
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					nodeId);

		ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.OWNER);
		
		Assignee assignee = buildAssignee(ownerId, ownerType);
        if(null != assignee){
            catalog.getPermission().setOwner(assignee);
        }
        String xml = catalog.getPermission().toXml();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		node.setPermission(xml);
		ResourcePermission perm = ResourcePermissionBO.getInstance().parserPermissions(nodeId, node.getPermission());
		perm.setOwner(assignee);
		ResourceTreeNodeDAO.getInstance().update(node);
		this.notifyCatalogElementUpdated(catalog);
	}

	/**
	 * Null when the user, role or group is not found; a null type fails in the switch with a
	 * NullPointerException.
	 */
	private Assignee buildAssignee(final String id, final AssigneeType type){
	    Assignee assignee = null;
	    switch(type) {
            case GROUP:
            {
                IGroup group = userManagerModule.getGroupById(id);
                if(null != group){
                    assignee = new Assignee(group);
                }
                break;
            }
            case ROLE:
            {
                IRole role = userManagerModule.getRoleById(id);
                if(null != role){
                    assignee = new Assignee(role);
                }
                break;
            }
            case USER:
            {
                IUser user = userManagerModule.getUserById(id);
                if(null != user){
                    assignee = new Assignee(user);
                }
                break;
            }
	    }
	    return assignee;
	}

	/**
	 * All nodes with this exact name from a named query, with no permission filter.
	 */
	public List<CatalogElement> getCatalogElementByName(final String name) {
		List<ResourceTreeNode> res = (List<ResourceTreeNode>) this.daoModule
				.findByNamedQuery("ResourceTreeNode.getByName", new Object[]{name});
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (res != null) {
			for (ResourceTreeNode node : res) {
				result.add(new CatalogElement(node));
			}
		}
		return result;
	}

	/**
	 * A cached element is returned without checking that it is a child of parentNodeId or that the
	 * caller may see it; otherwise only REF-visible children are searched.
	 */
	public ICatalogElement getChildElementById(final String parentNodeId,
			String id) {
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap != null) {
			ICatalogElement result = catalogElementMap.get(id);
			if (result != null) {
				return result;
			}
		}
		for (CatalogElement child : getChildElements(parentNodeId)) {
			if (child.getId().equals(id))
				return child;
		}
		return null;
	}

	/**
	 * Delegates to PurviewTypeComparator.
	 */
	public List<String> getPurviewTypes(String type) {
		return PurviewTypeComparator.getInstance().getAvailablePurviewTypes(type);
	}

	public List<List<String>> getPurviewTypeOrders(String type)
	{
		return PurviewTypeComparator.getInstance().getPurviewTypeOrdersList(type);
	}
	
	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public ICompositeModule getCompositeModule() {
		return compositeModule;
	}

	public void setCompositeModule(ICompositeModule compositeModule) {
		this.compositeModule = compositeModule;
	}

	/**
	 * Requires WRITE. Walks childrenId from last to first and gives order size - i, so the first
	 * id ends highest. Once a folder type other than COMBINED_QUERY is met, it and every earlier
	 * id get 10000 more. Example: [F, A, B] with F a folder gives B=1, A=2, F=10003. Ids that are
	 * not children are skipped.
	 */
	public void changeChildrenOrders(String parentId, List<String> childrenId) {
		CatalogElement catalog = getCatalogElementById(parentId);
		if (catalog == null)
			throw new QuararixException(
					CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(
					parentId);

		ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.WRITE);
		ResourceTreeNode parentNode = ResourceTreeNodeDAO
				.getInstance().load(parentId);
		List<ResourceTreeNode> childNodes = new ArrayList<ResourceTreeNode>();
		List<CatalogElement> childElement = new ArrayList<CatalogElement>();
		int size = childrenId.size();
		boolean foundFirstFolder = false;
		for (int i = size - 1; i >= 0; i--) {
			for (CatalogElement child : getAllChildren(parentId)) {
				if (child.getId().equals(childrenId.get(i))) {
					ResourceTreeNode node = ResourceTreeNodeDAO
							.getInstance().load(childrenId.get(i));
					childNodes.add(node);
					childElement.add(child);
					if (!foundFirstFolder
							&& !"COMBINED_QUERY".equals(node.getType())
							&& folderType.contains(node.getType())) {
						foundFirstFolder = true;
					}
					if (foundFirstFolder) {
						node.setOrder(size - i + 10000);
					} else {
						node.setOrder(size - i);
					}
					ResourceTreeNodeDAO.getInstance().update(node);
				}
			}
		}
		// The loaded parent's list becomes the matched nodes in reverse childrenId order.
		parentNode.setChildNodes(childNodes);
		this.notifyCatalogElementUpdated(catalog);
	}
	
	/**
	 * Each call uses a fresh ImportResources instance.
	 */
	public ImportResourceItem parseImportItem(String id,String type,String path,String path2,String name,String alias,String customImage,Element element){
		return new ImportResources().parseImportItem(id, type,path,path2,name,alias,customImage,element);
	}
	
	public ImportResourceItem parseImportItemWithSeltId(String id,String type,String path,String path2,String name,String alias,String customImage,Element element,boolean selfId){
		return new ImportResources().parseImportItem(id, type,path,path2,name,alias,customImage,element,selfId);
	}

	/**
	 * A null or blank name throws. Matches are dropped for the management tool node, for fixed ids
	 * whose feature license is missing, and for nodes the caller cannot see with REF; the rest are
	 * filtered by purviewType.
	 */
	public List<ICatalogSearchResult> searchCatalogTree(String name, String purviewType) {
		if(name == null)throw new QuararixException(
				CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY);
		name = name.trim();
		if(name.length() == 0)throw new QuararixException(CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY);
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().search(name);
		List<CatalogElement> children = new ArrayList<CatalogElement>();
		for(ResourceTreeNode node : nodeList) {
			String id = node.getId();
			if("MANAGEMENT_TOOL".equals(id)) {
				continue;
			}
			if(!getUserManagerModule().hasLicense("SessionManager")) {
				if("I2c94ea9f2567c7ec012567ef00b40046".equals(id)
						|| "I2c94ea9f252e434c01252e5650430024".equals(id)
						) {
						continue;
				}
			}
			if(!getUserManagerModule().hasLicense("UserManager")) {
				if("I2c94ea86298cbe6c01298cfd9ba900fa".equals(id)
						|| "I2c94ea86296db80801296dd20f12005a".equals(id)
						|| "I2c94ea86298cbe6c01298ccfd6ed0039".equals(id)
						|| "I2c94ea86296db80801296e0be950015a".equals(id)
						) {
						continue;
				}
			}
			if(!getUserManagerModule().hasLicense("Weinxin")) {
				if("I402882ee015870b470b49ced015870f418500237".equals(id)
						|| "I402882ee015870b470b49ced015870ec52290134".equals(id)
						) {
						continue;
				}
			}
			CatalogElement catalog = getCatalogElementById(node.getId());
			if(catalog != null) {
				children.add(catalog);
			}
		}
		
		List<CatalogElement> accessible = filterCatalogs(children, PurviewType.valueOf(purviewType));
		List<ICatalogSearchResult> result = new ArrayList<ICatalogSearchResult>();
		for(CatalogElement catalog:accessible){
			result.add(new CatalogSearchResult(catalog));
		}
		return result;
	}

	/**
	 * A negative limit means unlimited. The limit counts candidates before permission filtering,
	 * so fewer paths may come back. Import-waiting nodes and nodes under childless types are
	 * skipped, and paths rooted in another user's personal space are dropped. When the limit is
	 * reached an empty list is appended as a marker. Example: limit 2 with five matches stops
	 * after two candidates and appends the marker.
	 */
	public List<List<CatalogElement>> getNodesAndParent(String condition,String purview,int limit){
		List<List<CatalogElement>> result = new ArrayList<List<CatalogElement>>();
		int count =0;
		if(limit<0)limit = Integer.MAX_VALUE;
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchAllByCondition(condition);
		List<CatalogElement> elemList = new ArrayList<CatalogElement>();
		for(ResourceTreeNode node : nodeList) {
			if(ResourceStatus.IMPORTWAITING.equals(node.getStatus()))continue;
			ResourceTreeNode pnode = node.getParentNode();
			try {
				// A parent that cannot be loaded is logged and its node skipped.
				if(pnode!=null&&nonChilds.contains(pnode.getType())) continue;
			} catch(ObjectNotFoundException e) {
				Log.error(e);
				continue;
			}

			elemList.add(new CatalogElement(node));
			if(++ count >= limit) {
				break;
			}
		}
		
		List<CatalogElement> filterelems = filterCatalogs(elemList, PurviewType.valueOf(purview));

		for(CatalogElement elem:filterelems){
			List<CatalogElement> catalogList = getCatalogElementPath(elem.getId());
			if(catalogList != null && catalogList.size()!=0) {
				CatalogElement root = catalogList.get(0);
				if((root.getType().equals("SELF_TREENODE") && !root.getId().startsWith("SELF_"+stateModule.getCurrentUser().getId()))
					|| root.getType().equals("SELF_PAGES") && !root.getId().startsWith("SELFPAGES_"+stateModule.getCurrentUser().getId()))
				{
					continue;
				}
				result.add(catalogList);
			}
		}
		if(count >= limit) {
			result.add(new ArrayList<CatalogElement>());
		}
		return result;
	}
	
	/**
	 * Same as getNodesAndParent, except that a parent of type INSIGHT does not exclude its
	 * children, and parent load errors are not caught.
	 */
	public List<List<CatalogElement>> getNodesAndParentEx(String condition,String purview,int limit){
		List<List<CatalogElement>> result = new ArrayList<List<CatalogElement>>();
		int count =0;
		if(limit<0)limit = Integer.MAX_VALUE;
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchAllByCondition(condition);
		List<CatalogElement> elemList = new ArrayList<CatalogElement>();
		for(ResourceTreeNode node : nodeList) {
			if(ResourceStatus.IMPORTWAITING.equals(node.getStatus()))continue;
			ResourceTreeNode pnode = node.getParentNode();
			if(pnode!=null && !pnode.getType().equals("INSIGHT") &&(nonChilds.contains(pnode.getType()))) continue;

			elemList.add(new CatalogElement(node));
			if(++ count >= limit) {
				break;
			}
		}
		
		List<CatalogElement> filterelems = filterCatalogs(elemList, PurviewType.valueOf(purview));

		for(CatalogElement elem:filterelems){
			List<CatalogElement> catalogList = getCatalogElementPath(elem.getId());
			if(catalogList != null && catalogList.size()!=0) {
				CatalogElement root = catalogList.get(0);
				if((root.getType().equals("SELF_TREENODE") && !root.getId().startsWith("SELF_"+stateModule.getCurrentUser().getId()))
					|| root.getType().equals("SELF_PAGES") && !root.getId().startsWith("SELFPAGES_"+stateModule.getCurrentUser().getId()))
				{
					continue;
				}
				result.add(catalogList);
			}
		}
		if(count >= limit) {
			result.add(new ArrayList<CatalogElement>());
		}
		return result;
	}

	/**
	 * Collects each match of searchByType together with all its ancestors; matches that are
	 * missing or not REF-visible add nothing. The set is stored for isContainsNodeId, and the list
	 * follows HashSet order, which is unspecified.
	 */
	public List<String> getNodeIdSet(String condition) {

		HashSet<String> nodeIdSet = new HashSet<String>();
		
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchByType(condition);		
		for (ResourceTreeNode node : nodeList) {
			
			List<CatalogElement> catalogList = getCatalogElementPath(node.getId());
			if(catalogList != null) {
				for(CatalogElement cat : catalogList){					
					nodeIdSet.add(cat.getId());
				}
			}
		}
		
		this.nodeIdSet = nodeIdSet;
		List<String> list = new ArrayList<String>();
		Iterator<String> it = nodeIdSet.iterator();
		while (it.hasNext()) {			
			list.add(it.next());
		}
				
		return list;
	}

	/**
	 * Ids of every node matching the condition, with no permission filter.
	 */
	public List<String> getNodeIdListByContion(String condition) {
		List<String> list = new ArrayList<String>();
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchByType(condition);
		Iterator<ResourceTreeNode> it = nodeList.iterator();
		while(it.hasNext()){
			list.add(it.next().getId());
		}
		return list;
	}
	
	/**
	 * Reads the set left by the last getNodeIdSet or getAllLeafNodeId call.
	 */
	public boolean isContainsNodeId(String id) {
		return nodeIdSet.contains(id);
	}

	/**
	 * A node with no REF-visible children counts as a leaf, so a childless parentId returns
	 * itself.
	 */
	private void collectLeafNodeIds(String parentId, HashSet<String> nodeIdSet) {

		List<CatalogElement> list = this.getChildElements(parentId);
		if (list.size() == 0) {
			nodeIdSet.add(parentId);
			return;
		} 
		
		for (CatalogElement childCatalogElement : list) {

			this.collectLeafNodeIds(childCatalogElement.getId(), nodeIdSet);
		}
	}
	
	/**
	 * Stores the leaf set for isContainsNodeId as well as returning it.
	 */
	public List<String> getAllLeafNodeId(String parentId){
		
		HashSet<String> nodeIdSet = new HashSet<String>();

		this.collectLeafNodeIds(parentId, nodeIdSet);
		this.nodeIdSet = nodeIdSet;

		List<String> list = new ArrayList<String>();		
		Iterator<String> it = nodeIdSet.iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}

		return list;
	}
	
	/**
	 * Union of the path ids of every input node; each node must exist and be visible, since a null
	 * path is not handled.
	 */
	public String[] getAllNeedCheckNode(List<String> nodeList) {
		HashSet<String> hs = new HashSet<String>();
		for (int i = 0; i < nodeList.size(); i++) {

			String nodeId = nodeList.get(i);
			List<CatalogElement> list = this.getCatalogElementPath(nodeId);

			for (int j = 0; j < list.size(); j++) {

				hs.add(list.get(j).getId());
			}
		}

		return hs.toArray(new String[hs.size()]);
	}
	/**
	 * Resets the shared nodeList and fills it in pre-order.
	 */
	public ArrayList<List> getCompleteTreeById(String id) {
		nodeList = new ArrayList<List>();
		this.getTreeNodeById(id);
		return nodeList;
	}

	/**
	 * One row per node: index 0 id, 1 name, 2 alias, 3 desc, 4 type, 5 hasChild, 6 hiddenInBrowse,
	 * then the ids of its REF-visible children; then each child is visited. The node must be
	 * visible.
	 */
	public void getTreeNodeById(String id) {
		List<String> node = new ArrayList<String>();
		ICatalogElement catalogElement = getCatalogElementById(id);
		node.add(catalogElement.getId());
		node.add(catalogElement.getName());
		node.add(catalogElement.getAlias());
		node.add(catalogElement.getDesc());
		node.add(catalogElement.getType());
		node.add(String.valueOf(catalogElement.isHasChild()));
		node.add(String.valueOf(catalogElement.isHiddenInBrowse()));
		List<CatalogElement> listCE = this.getAllChildElements(id);
		Iterator<CatalogElement> it = listCE.iterator();
		while (it.hasNext()) {
			node.add(it.next().getId());
		}
		nodeList.add(node);
		if (this.getAllChildElements(id).size() == 0) {
			return;
		}
		for (CatalogElement ce : listCE) {
			this.getTreeNodeById(ce.getId());
		}
	}
	
	/**
	 * True for any PUBLIC_PAGES node, or for the id "SELFPAGES_" + current user id; the node must
	 * be visible.
	 */
	public boolean isSelfPagesRoot(String nodeId) {
		if(getCatalogElementById(nodeId).getType().equals("PUBLIC_PAGES"))
			return true;
		String userId = stateModule.getCurrentUser().getId();
		return nodeId.equals("SELFPAGES_"+userId);
	}
	
	/**
	 * Checks only the type of the root of the node's path; an unknown or invisible node gives
	 * false.
	 */
	public boolean isPublicPage(String nodeId) {
		boolean result = false;
		List<CatalogElement> list = this.getCatalogElementPath(nodeId);
		if (list == null) {
			return result;
		}
		CatalogElement ce = list.get(0);
		if(ce.getType().equals("PUBLIC_PAGES")){
			return true;
		}
		return result;
	}
	
	/**
	 * Null when the element is missing or not REF-visible.
	 */
	public ICatalogSearchResult getSearchResultByElementId(String elementId){
		ICatalogElement catalogElement = this.getCatalogElementById(elementId);
		if(catalogElement == null){
			return null;
		}
		return new CatalogSearchResult(catalogElement);
	}
	
	/**
	 * Result layout: [datasource element, procedure element, list of the procedure's children, the
	 * "PARAMS" element or null]. REF is asserted on the datasource.
	 */
	public List getBusinessViewCatalogTreeByProcedureId(String dsId, String procId){
		List result = new ArrayList();
		
		CatalogElement dsElement = getCatalogElementById(dsId);
		if(dsElement == null){
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DATASOURCE_NOT_EXIST).setDetail(dsId);
		}
		ResourcePermissionBO.getInstance().assertAccessible(dsElement, PurviewType.REF);
		result.add(dsElement);
		CatalogElement procElement = getCatalogElementById(procId);
		if(procElement == null){
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_PROC_NOT_EXIST).setDetail(procId);
		}
		result.add(procElement);
		
		result.add(this.getChildElements(procElement.getId()));
		result.add(getCatalogElementById("PARAMS"));
		return result;
	}
	
	/**
	 * Delegates to the DAO module.
	 */
	public Map<String,String> getDBVersion(){
		return daoModule.getDBVersion();
	}
	
	
	/**
	 * Reads at most the first 100 bytes of version.txt in the platform charset. A missing resource
	 * or an empty file (read returns -1, and the String constructor then throws) gives the
	 * localized fallback.
	 */
	public String getJarBuildDate() {
		try {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			return new String(bs, 0, len);
		} catch (Exception e) {
			return StringUtil.getLanguageValue("Mayisthedevelopmentversion");
		}
	}
	
	public List<CatalogElement> getOperableChildElements(String nodeID) {
		return getOperableChildElementsWithPurviewType(nodeID, PurviewType.REF.getName());
	}
	
	/**
	 * Removes business, text and procedure views when the current user lacks the matching function
	 * type.
	 */
	public List<CatalogElement> getOperableChildElementsWithPurviewType(String nodeID, String type) {
		List<CatalogElement> children = getChildElementsWithPurviewType(nodeID, type);
		List<CatalogElement> result = new ArrayList<CatalogElement>(children);
		boolean noBusiViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("BIZVIEWMANAGER"); 
		boolean noTextViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("TEXTQUERY"); 
		boolean noProcViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("PROCQUERY"); 
		
		for (Iterator<CatalogElement> it = result.iterator(); it.hasNext(); ) {
			CatalogElement item = it.next();
			if ("BUSINESS_VIEW".equals(item.getType()) && noBusiViewFunc) {
				it.remove();
			} else if ("TEXT_BUSINESS_VIEW".equals(item.getType()) && noTextViewFunc) {
				it.remove();
			} else if ("PROC_BUSINESS_VIEW".equals(item.getType()) && noProcViewFunc) {
				it.remove();
			}
		}
		
		return result;
	}
	
	/**
	 * Throws only when the config service is set, RESOURCES_AUDIT is "true" in any case, and the
	 * node is WAITING or IMPORTWAITING.
	 */
	public void assertAuditing(ResourceTreeNode node) {
		if (node == null || systemConfigService == null) {
			return;
		}
		String resourcesAudit = systemConfigService.getValue("RESOURCES_AUDIT");
		if (!"true".equalsIgnoreCase(resourcesAudit)) {
			return;
		}

		ResourceStatus nodeStatus = node.getStatus();
		if (!(ResourceStatus.WAITING.equals(nodeStatus) || ResourceStatus.IMPORTWAITING.equals(nodeStatus))) {
			return;
		}
		throw new QuararixException(CatalogTreeErrorCode.CATALOG_CANNOT_DELETE_WHEN_AUDITING).setDetail(node.getId());
	}

	public IExportSessions getExportSessions() {
		return exportSessions;
	}

	public void setExportSessions(IExportSessions exportSessions) {
		this.exportSessions = exportSessions;
	}

	public List<CatalogElement> getAllChildElements(String parentId) {
		return getAllChildElementsWithPurviewType(parentId, PurviewType.REF.getName());
	}

	/**
	 * Unlike getChildElementsWithPurviewType, system and import-waiting children are kept and a
	 * missing parent is not handled.
	 */
	public List<CatalogElement> getAllChildElementsWithPurviewType(String parentId, String type) {
		if (StringUtil.isNullOrEmpty(parentId)) {
			return getRootElements();
		}

		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(parentId);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (node.getChildNodes() != null) {
			for (ResourceTreeNode child : node.getChildNodes()) {
				result.add(new CatalogElement(child));
			}
		}

		return filterCatalogs(result, PurviewType.valueOf(type));
	}

	/**
	 * Only directly assigned items, matched by assignee id.
	 */
	public List<IResourcePermissionItem> getAssignedPermissionItemsByRole(String roleId, String nodeId){
	    CatalogElement catalog = getCatalogElementById(nodeId);
        if (catalog == null){
            throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
        }
        List<IResourcePermissionItem> ret = new ArrayList<IResourcePermissionItem>();
        if(catalog.getAssignedPermission() == null) return ret;
        for(ResourcePermissionItem assignedItem : catalog.getAssignedPermission().getPermissionItems()){
	        if(assignedItem.getAssignee() != null && assignedItem.getAssignee().getId().equals(roleId)){
	            ret.add(assignedItem);
	        }
	    }
	    return ret;
	}

	/**
	 * The node must exist and be REF-visible.
	 */
	public boolean canInherited(String nodeId) {
		IResourcePermission rp = getAssignedPermissions(nodeId);
		return rp.isInherited();
	}

	/**
	 * Resolves the role, stamps it on every item, requires GRANT, replaces that role's items on
	 * the node and logs.
	 */
	public void setAssignedPermission(String nodeId, String roleId, List<ResourcePermissionItem> permissionItems) {
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);

        IRole role = userManagerModule.getRoleById(roleId);
        if(role == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_SECURITY_ROLE_DELETED);
        
        for(ResourcePermissionItem item : permissionItems) {
        	item.setAssignee(role);
        }
        
        ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.GRANT);
        updateAssignedPermissionItems(catalog, permissionItems);
        
        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
        OperationLog.getInstance().addResourcePermissionOperationLog(node, permissionItems);
    }

	/**
	 * Sets one role item and the inherited flag after a GRANT check; the inherited flag is applied
	 * without the owner rule used in setAssignedPermissions.
	 */
	public void setAssignedPermission2(final String nodeId,final String roleId, final boolean inherited,
			final ResourcePermissionItem permissionItem) {
	    
	    CatalogElement catalog = getCatalogElementById(nodeId);
        if (catalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);

        permissionItem.setAssignee(userManagerModule.getRoleById(roleId));
        
        if(permissionItem.getAssignee() == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_SECURITY_ROLE_DELETED);
        
        ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.GRANT);
        updateAssignedPermissionItem(catalog, permissionItem, inherited);
        
        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
        OperationLog.getInstance().addResourcePermissionOperationLog(node, permissionItem);
	}

    /**
     * Copies only purview type and scope from each item. No GRANT or REF check follows, because
     * setAssignedPermissionWithoutCheck uses getResourceNodeById.
     */
    public void assignPermissionsToRole(String nodeId, String roleId, List<? extends IResourcePermissionItem> permissionItems) {
        List<ResourcePermissionItem> permissions = new ArrayList<ResourcePermissionItem>();
        for(IResourcePermissionItem item : permissionItems) {
        	ResourcePermissionItem permItem = new ResourcePermissionItem();
        	permItem.setPurviewType(item.getPurviewType());
        	permItem.setPermissionApplyToScope(item.getPermissionApplyToScope());
        	permissions.add(permItem);
       }
        setAssignedPermissionWithoutCheck(nodeId, roleId, permissions);
    }
    
    private void setAssignedPermissionWithoutCheck(String nodeId, String roleId, List<ResourcePermissionItem> permissionItems) {
    	CatalogElement catalog = getResourceNodeById(nodeId);
        if (catalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);

        IRole role = userManagerModule.getRoleById(roleId);
        if(role == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_SECURITY_ROLE_DELETED);
        
        for(ResourcePermissionItem item : permissionItems) {
        	item.setAssignee(role);
        }
        updateAssignedPermissionItems(catalog, permissionItems);
        
        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
        OperationLog.getInstance().addResourcePermissionOperationLog(node, permissionItems);
    }

    /**
     * Changes the element's cached permission object in place, writes its XML to a freshly loaded
     * node, reattaches that node to the element, saves and refreshes ResourcePermissionBO's cache.
     */
    private void updateAssignedPermissionItems(CatalogElement catalog, List<ResourcePermissionItem> permissionItems){
	    ResourcePermission perm = catalog.getAssignedPermission();
	    perm.setPermissionsByRole(permissionItems);
	    
	    ResourceTreeNode node = (ResourceTreeNode)daoModule.load(ResourceTreeNode.class.getName(), catalog.getId());
	    node.setPermission(perm.toXml());
	    catalog.setNode(node);
	    daoModule.update(node);
	    ResourcePermissionBO.getInstance().updateAssignedPermissionsCache(node.getId(),perm);
	    clearCache();
	}

	/**
	 * Single-item version: also sets the inherited flag, then writes and saves the XML the same
	 * way.
	 */
	private void updateAssignedPermissionItem(CatalogElement catalog, ResourcePermissionItem permissionItem, boolean inherited){
	    ResourcePermission perm = catalog.getAssignedPermission();
	    
	    perm.setPermissionByRole(permissionItem);
	    perm.setInherited(inherited);
	    
	    ResourceTreeNode node = (ResourceTreeNode)daoModule.load(ResourceTreeNode.class.getName(), catalog.getId());
	    node.setPermission(perm.toXml());
	    
	    catalog.setNode(node);
	    daoModule.update(node);
	    clearCache();
    }

    /**
     * Sorts in place using the sibling orders of the first resource's parent: a higher order comes
     * first, and missing or equal orders fall back to ascending alias, or name when the alias is
     * null. Example: orders A=3 and B=1 put A before B. An empty list, or a first resource with no
     * node or parent, is returned unsorted.
     */
    public <T extends IResource> List<T> orderResource(List<T> resources) {
    	if(resources==null||resources.size()<1)return resources;
        IResource res = resources.get(0);
        ResourceTreeNode node = (ResourceTreeNode)daoModule.load(ResourceTreeNode.class.getName(), res.getId());
        if(node == null) return resources;
        ResourceTreeNode parent = node.getParentNode();
        if(parent == null) return resources;

        final Map<String,Integer> orders = new HashMap<String,Integer>();
        for(ResourceTreeNode child : parent.getChildNodes()){
            orders.put(child.getId(), child.getOrder());
        }

        Collections.sort(resources, new Comparator<T>(){
                public int compare(T o1,T o2){
                	Integer i1 = orders.get(o1.getId());
                    Integer i2 = orders.get(o2.getId());
                    if(i1 != null && i2 != null){
                        int ret = i2-i1;
                        if(ret != 0) return ret;
                    }
                    String a1 = o1.getAlias();
                    if(a1==null) a1 = o1.getName();
                    String a2 = o2.getAlias();
                    if(a2==null) a2 = o2.getName();
                    return a1.compareTo(a2);
                }
        });
        return resources;
    }
    
	/**
	 * Replaces any existing item for this user with one new item, keeps every other item, and goes
	 * through setAssignedPermissions, so GRANT is required and inherited applies only for owners.
	 */
	@Override
	public void setAssignedPermissionByUser(String resId,String userId, String type, boolean inherited, String permissionDescendType) {
		ResourcePermissionItem newPermissionItem = new ResourcePermissionItem();
		newPermissionItem.setPurviewType(PurviewType.valueOf(type));
		IUser user = userManagerModule.getUserById(userId);
		newPermissionItem.setAssignee(user);
		newPermissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));
		
		List<IResourcePermissionItem> permissionItems = new ArrayList<IResourcePermissionItem>();
		IResourcePermission permission = getAssignedPermissions(resId);
		List<? extends IResourcePermissionItem> oldItems = permission.getPermissionItems();
		for(IResourcePermissionItem item : oldItems){
			IAssignee assignee = item.getAssignee();
			if(assignee != null && assignee.getId().equals(userId)) {
				continue;
			}
			permissionItems.add(item);
		}
		
		permissionItems.add(newPermissionItem);
		
		setAssignedPermissions(resId, inherited, permissionItems);
	}
	
	/**
	 * Builds the role item and hands it to setAssignedPermission2.
	 */
	@Override
	public void setAssignedPermissionByRole(String resId,String roleId, String type, boolean inherited, String permissionDescendType) {
		ResourcePermissionItem permissionItem = new ResourcePermissionItem();
		permissionItem.setPurviewType(PurviewType.valueOf(type));
		IRole role = userManagerModule.getRoleById(roleId);
		permissionItem.setAssignee(role);
		permissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));
		setAssignedPermission2(resId, roleId, inherited, permissionItem );
	}
	
	/**
	 * Same replacement as the user variant, keyed by group id and carrying the group-descend flag.
	 */
	@Override
	public void setAssignedPermissionByGroup(String resId,String groupId, String type, boolean inherited, String permissionDescendType, boolean isGroupDescend) {
		ResourcePermissionItem newPermissionItem = new ResourcePermissionItem();
		newPermissionItem.setPurviewType(PurviewType.valueOf(type));
		IGroup group = userManagerModule.getGroupById(groupId);
		newPermissionItem.setAssignee(group);
		newPermissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));
		newPermissionItem.setGroupDescend(isGroupDescend);
		
		List<IResourcePermissionItem> permissionItems = new ArrayList<IResourcePermissionItem>();
		IResourcePermission permission = getAssignedPermissions(resId);
		List<? extends IResourcePermissionItem> oldItems = permission.getPermissionItems();
		for(IResourcePermissionItem item : oldItems){
			IAssignee assignee = item.getAssignee();
			if(assignee != null && assignee.getId().equals(groupId)) {
				continue;
			}
			permissionItems.add(item);
		}
		
		permissionItems.add(newPermissionItem);
		
		setAssignedPermissions(resId, inherited, permissionItems);
	}

	/**
	 * Optional external authorization, built lazily from the class named in config; stays null
	 * when none is configured.
	 */
	private IResourcePermissionAuthorization auth;
	
	/**
	 * Loads the class through the class loader held in the static field "classLoader" of
	 * quararix.repository.DAOModule and configures it with the servlet context. On failure auth is
	 * reset to null before AUTH_INIT_FAIL is thrown, so the next call tries again.
	 */
	private IResourcePermissionAuthorization getAuth() {
		if (auth == null && !StringUtil.isNullOrEmpty(config.getResourcePermissionAuthorization())) {
			try {
				ClassLoader classloader = (ClassLoader) Class.forName("quararix.repository.DAOModule")
						.getDeclaredField("classLoader").get(null);
				auth = (IResourcePermissionAuthorization)classloader.loadClass(config.getResourcePermissionAuthorization()).newInstance();
				if(auth != null && !auth.equals("")) {
					auth.config((ServletContext) config.getServletContext());
				}
			} catch (Exception e) {
				auth = null;
				throw new QuararixException(CatalogTreeErrorCode.AUTH_INIT_FAIL, e);
			} 
		}
		return auth;
	}
	
	/**
	 * Returns 3 when there is no authorizer or it does not validate this element; otherwise its
	 * answer (1 allow, 2 deny). The user name is replaced by the state module's original user name
	 * when that is set and differs. The element alone, or its root-first path, is passed.
	 */
	private int getResourcePermissionByAuth(ResourceTreeNode node, String type, boolean ignoreParent) {
		IResourcePermissionAuthorization auth = this.getAuth();
		// 3: no external decision, use the built-in permission check
		if (auth == null) {
			return 3;
		}
		ICatalogElement element = new CatalogElement(node);
		if (!auth.shallValidate(element)) { 
			return 3;
		}
		
		IUser currentUser = userManagerModule.getCurrentUser();
		String username = "";
		if (currentUser != null) {
			username = currentUser.getName();
		}
		
		String originalNameOfCurrentUser = stateModule.getOriginalNameOfCurrentUser();
		if (!StringUtil.isNullOrEmpty(originalNameOfCurrentUser) && !username.equals(originalNameOfCurrentUser)) {
			username = originalNameOfCurrentUser;
		}
		
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		if (ignoreParent) {
			result.add(element);
		} else {
			List<CatalogElement> elementPathList = this.getCatalogElementPathIgnorePurview(node.getId());
			if(elementPathList != null){
				for (CatalogElement e : elementPathList) {
					result.add(e);
				}
			}
		}
		
		return auth.isAccessible(username, type, result);
	}

	/**
	 * Same root-first path as getCatalogElementPath but with no permission check on the node
	 * itself.
	 */
	private List<CatalogElement> getCatalogElementPathIgnorePurview(String nodeId) {
		LinkedList<CatalogElement> result = new LinkedList<CatalogElement>();
		CatalogElement node;
		
		try {
			node = getCatalogElementByIdIgnorePurview(nodeId);
		} catch (Exception e) {
			return null;
		}

		if (node == null) {
			return null;
		}
		for (; node != null; node = getParentCatalogElement(node.getId())) {
			result.addFirst(node);
		}
		return result;
	}

	/**
	 * Empty parentId uses the "ResourceTreeNode.getAllRoots" query, not getRoots. System nodes are
	 * skipped, import-waiting nodes are kept, and an unknown parent throws.
	 */
	public List<CatalogElement> getAllChildrenIgnorePurview(String parentId) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		
		
		List<ResourceTreeNode> nodeList = null;
		if (StringUtil.isNullOrEmpty(parentId)) {
			nodeList = (List<ResourceTreeNode>) daoModule.findByNamedQuery("ResourceTreeNode.getAllRoots", new Object[0]);
		} else {
			ResourceTreeNode pnode = ResourceTreeNodeDAO.getInstance().load(parentId);
			if (pnode == null) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentId);
			}
			nodeList = pnode.getChildNodes();
		}
		
		if (nodeList != null) {
			for (ResourceTreeNode node : nodeList) {
				if (!"SYSTEM_TREENODE".equals(node.getType())) {
					result.add(new CatalogElement(node));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each node of the type needs REF on itself; ancestors are ignored by the external check.
	 */
	public List<? extends ICatalogElement> getCatalogElementByType(String type) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().findByType(type);
		for (ResourceTreeNode node : nodeList) {
			if (isAccessibleIgnoreParent(node.getId(), PurviewType.REF)) {
				result.add(new CatalogElement(node));
			}
		}
		return result;
	}
	
	/**
	 * Concatenates per type, so a repeated type repeats its elements.
	 */
	public List<? extends ICatalogElement> getCatalogElementByTypes(List<String> types) {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		for (String type : types) {
			result.addAll(this.getCatalogElementByType(type));
		}
		return result;
	}
	
	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}
	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}
	
	public void addDocument(String resId) {
		metadataModule.addDocument(resId); 
	}
	
	public void deleteDocument(String resId) {
		metadataModule.deleteDocument(resId); 
	}

	/**
	 * Caches the admin flag, creates the parent map (which turns on parent caching in
	 * getParentCatalogElement for the rest of the request), and puts the node and every
	 * REF-visible descendant into CATALOGELEMENT_MAP. The node must be visible, since a null
	 * element is passed on.
	 */
	public void initDescendants(String id) {
		Boolean isAdmin = (Boolean)getInstance().getStateModule().getRequestAttribute("CURRENT_USER_ISADMIN");
		if(isAdmin == null) {
			IUser currentUser = getInstance().getStateModule().getCurrentUser();
			if(getInstance().getUserManagerModule().isAdmin(currentUser.getId())) {
				isAdmin = Boolean.TRUE;
				getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			} else {
				isAdmin = Boolean.FALSE;
				getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			}
		}
		Map<String, CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) getStateModule().getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
		if (catalogElementParentMap == null) {
			catalogElementParentMap = new HashMap<String, CatalogElement>();
			getStateModule().setRequestAttribute("CATALOGELEMENT_PARENT_MAP", catalogElementParentMap);
		}
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		CatalogElement catalogElement = getCatalogElementById(id);
		catalogElementMap.put(id, catalogElement);
		initChildren(catalogElementParentMap, catalogElementMap, catalogElement);
	}
	
	/**
	 * Children of childless types are cached, but their own descendants are not loaded.
	 */
	private void initChildren(Map<String, CatalogElement> catalogElementParentMap, Map<String, CatalogElement> catalogElementMap, CatalogElement catalogElement) {
		List<CatalogElement> children = getChildElementsWithPurviewType(catalogElement.getId(), PurviewType.REF.getName());
		for (CatalogElement child : children) {
			catalogElementMap.put(child.getId(),child);
			if(!nonChilds.contains(child.getType()))
				initChildren(catalogElementParentMap, catalogElementMap, child);
		}
	}
	
	/**
	 * Contributes nothing to the session dump.
	 */
	public void dumpSessionInfos(ZipOutputStream zip) {
	}
	/**
	 * Sets the same field as setExportSessions.
	 */
	public void registerExporter(IExportSessions exportSessions) {
		this.exportSessions = exportSessions;
	}

	/**
	 * Loads the configured listener, resets the permission cache and removes old thread-dump files
	 * through ExportLog.
	 */
	public void afterStartup() {
		loadConfigCatalogTreeListener();
		ResourcePermissionBO.getInstance().resetCache();
		
		ExportLog.removeThreamDumpOldFile();
	}
	
	

	public void shutdown() {
	}
	
	/**
	 * Null when no migration status is stored in the session.
	 */
	public MigrateStatus getMigrateStatus(){
		return (MigrateStatus) getStateModule().getSessionAttribute("MigrateStatus");
	}
	
	/**
	 * The argument must be a CatalogElement; null when it has no parent or the parent is not
	 * REF-visible.
	 */
	public ICatalogElement getParentElement(ICatalogElement element) {
		CatalogElement catalogElement = (CatalogElement)element;
		ResourceTreeNode parentNode = catalogElement.getNode().getParentNode();
		if(parentNode != null){
			return this.getElementById(parentNode.getId());
		}
		return null;
	}
	
	/**
	 * No permission or cycle check. The node must have a parent and the new parent must already
	 * hold a child list.
	 */
	public void changeParentElement(String id, String parentId) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(parentId);
		node.getParentNode().getChildNodes().remove(node);
		ResourceTreeNodeDAO.getInstance().update(node.getParentNode());
		node.setParentNode(parentNode);
		ResourceTreeNodeDAO.getInstance().update(node);
		parentNode.getChildNodes().add(node);
		ResourceTreeNodeDAO.getInstance().update(parentNode);
		this.notifyCatalogElementUpdated(getCatalogElementById(id));
	}
	
	/**
	 * Called in registration order by the notify methods.
	 */
	private List<ICatalogTreeListener> catalogTreeListeners = new ArrayList<ICatalogTreeListener>();
	
	public void addCatalogTreeListener(ICatalogTreeListener listener) {
		catalogTreeListeners.add(listener);
	}
	
	/**
	 * Asked in registration order by moveCatalogElement.
	 */
	private List<IDragListener> dragListeners = new ArrayList<IDragListener>();
	public void addDragListener(IDragListener listener) {
		dragListeners.add(listener);
	}
	
	public void removeDragListener(IDragListener listener) {
		dragListeners.remove(listener);
	}
	
	/**
	 * Each match must be REF-visible and also pass the requested purview.
	 */
	public List<ICatalogSearchResult> serchCatalogElementByAlias(String alias, String purview) {
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchByAlias(alias);
		List<CatalogElement> children = new ArrayList<CatalogElement>();
		for (ResourceTreeNode node : nodeList) {
			CatalogElement catalog = getCatalogElementById(node.getId());
			if (catalog != null) {
				children.add(catalog);
			}
		}
		List<CatalogElement> filterelems = filterCatalogs(children, PurviewType.valueOf(purview));

		List<ICatalogSearchResult> result = new ArrayList<ICatalogSearchResult>();
		for (CatalogElement catalog : filterelems) {
			result.add(new CatalogSearchResult(catalog));
		}
		return result;
	}
	
	/**
	 * Same as serchCatalogElementByAlias but matched with searchAllByCondition.
	 */
	public List<ICatalogSearchResult> searchCatalogElementLikeAlias(String alias, String purview) {
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchAllByCondition(alias);
		List<CatalogElement> children = new ArrayList<CatalogElement>();
		for (ResourceTreeNode node : nodeList) {
			CatalogElement catalog = getCatalogElementById(node.getId());
			if (catalog != null) {
				children.add(catalog);
			}
		}
		List<CatalogElement> filterelems = filterCatalogs(children, PurviewType.valueOf(purview));
		
		List<ICatalogSearchResult> result = new ArrayList<ICatalogSearchResult>();
		for (CatalogElement catalog : filterelems) {
			result.add(new CatalogSearchResult(catalog));
		}
		return result;
	}
	
	public boolean supportsCopy(String srcId) {
		return ResourceDuplicators.getInstance().supportsCopy(srcId);
	}
	
	/**
	 * The duplicator creates the copy and returns its id. The source's extended data is then
	 * written onto the copy in full, which requires WRITE on it, and the copy is logged with
	 * source id, name, alias and both paths.
	 */
	public String copyAndPaste(String toId, String srcId, String name, String alias, String desc) {
		String newId = ResourceDuplicators.getInstance().duplicate(toId, srcId, name, alias, desc);
		ResourceTreeNode srcNode = ResourceTreeNodeDAO.getInstance().load(srcId);
		ResourceTreeNode toNode = ResourceTreeNodeDAO.getInstance().load(toId);
		// Loads the new element into the request cache; the returned value is not used.
		getCatalogElementById(newId);
		if(srcNode.getExtended() != null) {
			updateCatalogNode(newId, null, srcNode.getExtended());
		}
		String detail = StringUtil.getLanguageValue("ResourceID") + ":" + srcNode.getId() + ";" + StringUtil.getLanguageValue("Resourcename")
				+ ":" + srcNode.getName() + ";" + StringUtil.getLanguageValue("Resourcesaliases") + ":"
				+ srcNode.getAlias() + ";" + StringUtil.getLanguageValue("Resourcepath") + ":"
				+ getCatalogElementFullPath(srcNode.getId()) + "   " + StringUtil.getLanguageValue("Copyto") + " "
				+ getCatalogElementFullPath(toNode.getId());
		OperationLog.getInstance().addOperationLog(OperationType.DUPLICATERESOURCE, detail);
		return newId;
	}
	
	public void registerDuplicator(Duplicator duplicator) {
		ResourceDuplicators.getInstance().addDuplicator(duplicator);
	}
	
	public void registerCascadeDuplicator(CascadeDuplicator cascadeDuplicator){
		ResourceDuplicators.getInstance().addCascadeDuplicator(cascadeDuplicator);
	}
	
	public AbstractDAO getDAO(String type){
		return daoMaps.get(type);
	}
	
	/**
	 * Requires WRITE on the target. Ownership is reset to the caller when the target is personal
	 * space, or a PAGE whose nearest non-PAGE ancestor is SELF_PAGES. Example: PAGE under PAGE
	 * under SELF_PAGES walks up two levels and resets. The clone starts with no children, and
	 * createChild checks names.
	 */
	public CatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias, String desc) {
		assertAccessible(toElement.getId(), PurviewType.WRITE);
		ResourceTreeNode newNode = Duplicator.cloneProperties(((CatalogElement) srcElement).getNode(), id, name, alias, desc);
		boolean needResetOwner = toElement.getType().equals("SELF_TREENODE") || toElement.getType().equals("SELF_PAGES");
		if(!needResetOwner && toElement.getType().equals("PAGE")) {
		    ICatalogElement toParent = toElement;
            while(toParent != null && toParent.getType().equals("PAGE")) {
                toParent = getParentCatalogElement(toParent.getId());
            }
            if(toParent != null && toParent.getType().equals("SELF_PAGES")) {
                needResetOwner = true;
            }
		}
		if(needResetOwner) {
			newNode.setPermission(ResourcePermissionBO.getInstance().createOwnerPermissionXml());
		}
		newNode.setChildNodes(null);
		return createChild(toElement.getId(), newNode);
	}
	
	/**
	 * Duplicates each REF-visible child of the source into toElement through the registered
	 * duplicators.
	 */
	public void duplicateChildElements(ICatalogElement toElement, ICatalogElement srcElement) {
		for (CatalogElement child : this.getAllChildElements(srcElement.getId())) {
			ResourceDuplicators.getInstance().duplicate(toElement.getId(), child.getId(), child.getName(), child.getAlias(), child.getDesc());
		}
	}
	
	/**
	 * Calls the remote OfflineModule through the framework's "rmi" module with the source and new
	 * ids.
	 */
	public void duplicateOfflineParam(String srcId, String newId) {
		JSONArray jsonParams = JSONArray.fromArray(new String[]{srcId,newId});
		((RMIModule)(this.framework.getModule("rmi"))).getService("OfflineModule").execute("duplicateOfflineParam", jsonParams);
	}
	
	/**
	 * A listener class with no implementation of the method raises AbstractMethodError, which is
	 * ignored; any other exception propagates and the remaining listeners are not called. The
	 * other notify methods below follow the same rule.
	 */
	public void notifyCatalogElementDeleting(ICatalogElement catalog) {
		for (ICatalogTreeListener l : catalogTreeListeners) {
			try{
				l.onCatalogElementDeleting(catalog);
			} catch (AbstractMethodError e){
				
			}
		}	
	}
	
	public void notifyCatalogElementDeleted(ICatalogElement catalog) {
		for (ICatalogTreeListener l : catalogTreeListeners) {
			try{
				l.onCatalogElementDeleted(catalog);
			} catch (AbstractMethodError e){
				
			}
		}	
	}
	
	public void notifyCatalogElementUpdated(ICatalogElement catalog) {
		for (ICatalogTreeListener l : catalogTreeListeners) {
			try{
				l.onCatalogElementUpdated(catalog);
			} catch (AbstractMethodError e){
				
			}
		}
	}
	
	public void notifyCatalogElementCreated(ICatalogElement catalog) {
		for (ICatalogTreeListener l : catalogTreeListeners) {
			try{
				l.onCatalogElementCreated(catalog);
			} catch (AbstractMethodError e){
				
			}
		}
	}
	
	public void notifyCatalogElementMoved(String id, String originalParent, String toDir) {
		for(ICatalogTreeListener listener :  catalogTreeListeners) {
			try{
			    listener.onCatalogElementMoved(id, originalParent, toDir);
			} catch (AbstractMethodError e){
				
			}
		}
	}
	
	public void notifyCatalogElementDeleteWithTable(ICatalogElement node, boolean containTable) {
		for(ICatalogTreeListener listener :  catalogTreeListeners) {
			try{
				listener.onCatalogElementDeleteWithTable(node, containTable);
			} catch (AbstractMethodError e){
				
			}
		}
	}
	
	/**
	 * Loads the configured class with the DAOModule class loader, or Class.forName when that
	 * loader is null. An object that is not a listener is ignored, and any failure throws
	 * CATALOG_TREE_LISTENER_INIT_FAIL.
	 */
	private void loadConfigCatalogTreeListener() {
		String configListenerClass = config.getCatalogTreeListener();
		if(!StringUtil.isNullOrEmpty(configListenerClass)) {
			try {
				ClassLoader classloader = 
					(ClassLoader) Class.forName("quararix.repository.DAOModule").getDeclaredField("classLoader").get(null);
		        Class Clazz = classloader==null ? Class.forName(configListenerClass) : classloader.loadClass(configListenerClass);
		        Object obj = Clazz.newInstance(); 
		        if(obj instanceof ICatalogTreeListener) {
		        	this.addCatalogTreeListener((ICatalogTreeListener)obj);
		        }
			} catch(Exception e) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_TREE_LISTENER_INIT_FAIL, e).setDetail(configListenerClass);
			}
		}
	}
	/**
	 * elemTypes is a JSON array string such as ["PAGE"]; an empty array keeps every child, and a
	 * type listed twice adds matching children twice.
	 */
	public List<CatalogElement> getChildElementsWithPurviewAndType(String parentId, String purviewType, String elemTypes) {
		JSONArray types = JSONArray.fromString(elemTypes);
		int len = types.length();
		
		List<CatalogElement> list = getChildElementsWithPurviewType(parentId, purviewType);
		List<CatalogElement> rs = new ArrayList<CatalogElement>();
		for(CatalogElement c : list){
			if(len == 0){
				rs.add(c);
			}else{
				for(int i=0; i<len; i++){
					String t = types.getString(i);
					if(t.equals(c.getType())){
						rs.add(c);
					}
				}
			}	
		}
		return rs;
	}
	
	/**
	 * Kept here and returned to callers; nothing in this class calls these listeners.
	 */
	private List<IExportLogListener> exportLogListeners = new ArrayList<IExportLogListener>();
	public void addExportLogListener(IExportLogListener listener) {
		exportLogListeners.add(listener);
	}
	
	public List<IExportLogListener> getExportLogListeners() {
		return exportLogListeners;
	}
	
	/**
	 * Reads every row of t_restree straight from the "res" connection pool, with no permission
	 * filter or ordering. Errors while closing the result set or statement are ignored, query
	 * errors become SQL_ERROR, and connection errors become GET_CONNECTION_FAIL.
	 */
	public List<JSONObject> getTree(){
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			Connection conn = ConnectionPool.getInstance().getConnection("res");
			PreparedStatement prep = null;
			ResultSet rs = null;
			try{
				prep = conn.prepareStatement("select c_resid, c_pid, c_order, c_resalias,c_resname,c_restype,c_resdesc from t_restree");
				rs = prep.executeQuery();
				while(rs.next()){
					JSONObject jsObj = new JSONObject();
					jsObj.put("id",rs.getString(1));
					jsObj.put("pid",rs.getString(2));
					jsObj.put("order",rs.getInt(3));
					jsObj.put("alias",rs.getString(4));
					jsObj.put("name", rs.getString(5));
					jsObj.put("type", rs.getString(6));
					jsObj.put("desc", rs.getString(7));
					
					list.add(jsObj);
				}
			}catch (SQLException e) {
				throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e1) {
				}
				try {
					if (prep != null) {
						prep.close();
					}
				} catch (SQLException e1) {
				}
				conn.close();
			}
		} catch (SQLException e2) {
			throw new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, e2);
		}
		return list;
	}
	
	/**
	 * Requires WRITE; saves the node without changing any field, then notifies and re-indexes.
	 */
	public void updateCatalogElementLastModifiedDate(String id) {
		assertAccessible(id,PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO
		.getInstance().load(id);
		
		ResourceTreeNodeDAO.getInstance().update(node);
		this.notifyCatalogElementUpdated(getCatalogElementById(id));
		metadataModule.addDocument(id);
	}

	/**
	 * Without an authorizer, ResourcePermissionBO filters. With one, each element needs the
	 * purview on itself, ancestors ignored, and a new list is returned.
	 */
	private List<CatalogElement> filterCatalogs(List<CatalogElement> children, PurviewType type) {
		IResourcePermissionAuthorization auth = getAuth();
		if (auth == null) {
			return ResourcePermissionBO.getInstance().filterCatalogs(children, type);
		}
		List<CatalogElement> result = new ArrayList<CatalogElement>(children);
		Iterator<CatalogElement> it = result.iterator();
		while (it.hasNext()) {
			CatalogElement item = it.next();
			if (!isAccessibleIgnoreParent(item.getId(), type)) {
				it.remove();
			}
		}
		return result;
	}

    /**
     * Skips ids that are missing or not REF-visible. When the parent's type is
     * OLAP_DATASET_REF_RES, the grandparent and its children are reported instead.
     */
    @Override
    public List<ICatalogElementInfo> getCatalogElementInfos(List<String> ids) {
        List<ICatalogElementInfo> result = new ArrayList<ICatalogElementInfo>();
        for(String id : ids) {
            ICatalogElement element = getCatalogElementById(id);
            if(element == null) continue;

            ICatalogElement parentElement = getParentElement(element);
            if(null != parentElement && parentElement.getType() != null
                    && parentElement.getType().equals("OLAP_DATASET_REF_RES")) {
                element = getParentElement(parentElement);
                id = element.getId();
            }
            List<CatalogElement> children = this.getChildElements(id);
            result.add(new ICatalogElementInfo(element, children));
        }
        return result;
    }

	/**
	 * The external authorizer sees only the node, not its ancestors.
	 */
	private boolean isAccessibleIgnoreParent(String id , PurviewType type){
		return isAccessibleInternal(id, type, true); 
	}

	/**
	 * An unknown node is never accessible; otherwise the external answer decides, and
	 * ResourcePermissionBO decides when there is none.
	 */
	private boolean isAccessibleInternal(String id , PurviewType type, boolean ignoreParentByAuth){
		String operateType = type.getName();
		CatalogElement catalog = getCatalogElementByIdIgnorePurview(id);
        ResourceTreeNode node = (catalog == null ? null : catalog.getNode());
        
        if(node!=null){
        	int result = getResourcePermissionByAuth(node, operateType,ignoreParentByAuth);
			if(result==1) return true;
			if(result == 2) return false;
			return ResourcePermissionBO.getInstance().accessible(id, type);
        }else{
        	return false;
        }
	}

	/**
	 * Requires REF. Returns true when a user named "public" already holds a direct or inherited
	 * item. Otherwise it grants that user REF on this node only, which needs GRANT; it passes
	 * inherited false, which setAssignedPermissions applies only for owners. Returns false when no
	 * such user exists.
	 */
	public boolean shareCatalogTreeElement(String id) {
		assertAccessible(id,PurviewType.REF);
		IResourcePermission permissions = getAssignedPermissions(id);
		boolean foundPublic = false;
		for(IResourcePermissionItem permission : permissions.getPermissionItems()){
			IAssignee assignee = permission.getAssignee();
			if(assignee == null || assignee.getType() != AssigneeType.USER)
				continue;
			IUser user = userManagerModule.getUserById(assignee.getId());
			if(user != null && user.getName().equals("public")){
				foundPublic = true;
				break;
			}
		}
		if(foundPublic)
			return true;
		List<ResourcePermissionItem> inheritedList = getInheritedPermissions(id);
		for(ResourcePermissionItem inheritedPermissions : inheritedList){
			IAssignee assignee = inheritedPermissions.getAssignee();
			if(assignee == null || assignee.getType() != AssigneeType.USER)
				continue;
			IUser user = userManagerModule.getUserById(assignee.getId());
			if(user != null && user.getName().equals("public")){
				foundPublic = true;
				break;
			}
		}
		if(foundPublic)
			return true;
		IUser user = userManagerModule.getUserByName("public");
		if(user == null){
			return false;
		}
		setAssignedPermissionByUser(id, user.getId(),
				PurviewType.REF.getName(), false, PermissionApplyToScope.FILE_ONLY.name());
		return true;
	}

	/**
	 * An existing node is updated in place and keeps its parent, with no log or notification. A
	 * new one is created under parent, or as a root when parent is null, then logged and
	 * announced.
	 */
	public void importFolder(ImportResourceItem item, ICatalogElement parent) {
		String parId = "";
		ResourceTreeNode treeNode = ResourceTreeNodeDAO.getInstance().load(item.getId());
		boolean exists = true;
		if (treeNode == null) {
			exists = false;
			treeNode = new ResourceTreeNode();
			treeNode.setId(item.getId());
		}
		Element element = item.getElement();
		treeNode.setName(item.getName());
		treeNode.setAlias(item.getAlias());
		treeNode.setDesc(element.getAttribute("desc"));
		treeNode.setType(element.getAttribute("type"));
		// Even an existing node gets owner permission for the importing user, replacing its stored
		// permissions.
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setExtended(element.getAttribute("extended"));
		
		if(exists) {
			ResourceTreeNodeDAO.getInstance().update(treeNode);
		} else {
			parId = parent == null ? null : parent.getId();
			getInstance().createChild(parId, treeNode);
			OperationLog.getInstance().addOperationLog(OperationType.ADDRESOURCENODE, treeNode);
			CatalogElement elements = new CatalogElement(treeNode);
			notifyCatalogElementCreated(elements);
		}
	
	}

    /**
     * Delegates to the shared ResourceDuplicators registry.
     */
    public void doCascadeDuplicator(ICatalogElement toElement,
            ICatalogElement srcElement, String id, String name, String alias,
            String desc) {
            ResourceDuplicators.getInstance().doCascadeDuplicator(toElement, srcElement, id, name, alias, desc);
    }
    
    /**
     * Works like initDescendants but loads the subtree one level per HQL query and also fills
     * CATALOGELEMENT_CHILDREN_MAP, after which getAllChildren answers from memory for the rest of
     * the request. Returns the element map.
     */
    public Map<String, ICatalogElement> initDescendantsByQuery(String id) {
		Boolean isAdmin = (Boolean)getInstance().getStateModule().getRequestAttribute("CURRENT_USER_ISADMIN");
		if(isAdmin == null) {
			IUser currentUser = getInstance().getStateModule().getCurrentUser();
			if(getInstance().getUserManagerModule().isAdmin(currentUser.getId())) {
				isAdmin = Boolean.TRUE;
				getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			} else {
				isAdmin = Boolean.FALSE;
				getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			}
		}
		Map<String, CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) getStateModule().getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
		if (catalogElementParentMap == null) {
			catalogElementParentMap = new HashMap<String, CatalogElement>();
			getStateModule().setRequestAttribute("CATALOGELEMENT_PARENT_MAP", catalogElementParentMap);
		}
		Map<String, List<CatalogElement>> catalogElementChildrenMap = (Map<String, List<CatalogElement>>) getStateModule().getRequestAttribute("CATALOGELEMENT_CHILDREN_MAP");
		if (catalogElementChildrenMap == null) {
			catalogElementChildrenMap = new HashMap<String, List<CatalogElement>>();
			getStateModule().setRequestAttribute("CATALOGELEMENT_CHILDREN_MAP", catalogElementChildrenMap);
		}
		Map<String, ICatalogElement> catalogElementMap = (Map<String, ICatalogElement>) getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, ICatalogElement>();
			getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
		}
		CatalogElement catalogElement = getCatalogElementById(id);
		catalogElementMap.put(id, catalogElement);
		initChildrenByQuery(catalogElementParentMap, catalogElementMap, catalogElement, catalogElementChildrenMap, 1);
		return catalogElementMap;
	}
    
    /**
     * Level deep=1 queries node.parentNode.id = ?, deep=2 queries node.parentNode.parentNode.id =
     * ?, and so on, always against the starting element. It stops when a level keeps no rows. Each
     * kept node is filed under its own parent id. Because matching goes by ancestor, nodes below a
     * skipped system or import-waiting node still appear if they themselves qualify.
     */
    private void initChildrenByQuery(Map<String, CatalogElement> catalogElementParentMap, Map<String, ICatalogElement> catalogElementMap, CatalogElement catalogElement, Map<String, List<CatalogElement>> catalogElementChildrenMap, int deep) {
		StringBuffer sb = new StringBuffer();
		sb.append("from ResourceTreeNode node where node");
		for(int i=0; i<deep ; i++){
			sb.append(".parentNode");
		}
		sb.append(".id = ?");    	
		String hql= sb.toString();
		Query query = daoModule.createQuery(hql);
		query.setString(0, catalogElement.getId());
		List<ResourceTreeNode> childs = query.list();
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (childs != null) {
			for (ResourceTreeNode child : childs) {
				if (!child.getType().equals("SYSTEM_TREENODE") && !ResourceStatus.IMPORTWAITING.equals(child.getStatus())) {
					CatalogElement elem = new CatalogElement(child);
					result.add(elem);
					catalogElementMap.put(child.getId(), elem);
					String parentId = child.getParentNode().getId();
					List<CatalogElement> children = catalogElementChildrenMap.get(parentId);
					if (children == null) {
						children = new ArrayList<CatalogElement>();
						catalogElementChildrenMap.put(parentId, children);
					}
					children.add(elem);
				}
			}
		}
		filterCatalogs(result, PurviewType.REF);
		if(result.size() > 0){
			initChildrenByQuery(catalogElementParentMap, catalogElementMap, catalogElement, catalogElementChildrenMap, deep + 1);
		}
	}

	/**
	 * Parameter nodes from the DAO, unfiltered.
	 */
	public List<CatalogElement> getParamElements() {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> paramNodes = ResourceTreeNodeDAO.getInstance().findParamList();
		for (ResourceTreeNode resourceTreeNode : paramNodes) {
			result.add(new CatalogElement(resourceTreeNode));
		}
		return result;
	}

	/**
	 * Owner name, or null when the node is missing, not REF-visible or has no owner.
	 */
	public String getOwnerUser(String id) {
		CatalogElement element = getInstance().getCatalogElementById(id);
		if (element != null) {
			IAssignee owner = element.getAssignedPermission().getOwner();
			if (owner != null) {
				return owner.getName();
			}
		}
		return null;
	}

}
