/*
 * Single shared data-access object for ResourceTreeNode, created eagerly when the class loads,
 * using the DAO module of CatalogTreeModule. Each finder runs one of the entity's named queries
 * with its positional parameters in order. The search methods wrap the input in "%" for the LIKE
 * filters on alias and name, but compare the id exactly.
 */
package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;

public class ResourceTreeNodeDAO extends AbstractDAO<ResourceTreeNode, String>{
	/**
	 * Built during class initialization, so CatalogTreeModule.getInstance() must already work at
	 * that point.
	 */
	private static ResourceTreeNodeDAO instance=new ResourceTreeNodeDAO();
	public static ResourceTreeNodeDAO getInstance()
	{
		return instance;
	}
	ResourceTreeNodeDAO()
	{
		super(CatalogTreeModule.getInstance().getDaoModule());
	}

	public ResourceTreeNode getSelfNode(String userId) {
		return this.load("SELF_" + userId);
	}

	public ResourceTreeNode getSelfPagesNode(String userId) {
		return this.load("SELFPAGES_" + userId);
	}
	public List<ResourceTreeNode> search(String name) {
		// "sales" becomes "%sales%" for alias and name but stays "sales" for the id; a null name
		// becomes "%null%".
		return findByNamedQuery("ResourceTreeNode.search", new Object[]{"%"+name+"%","%"+name+"%",name});
	}
	public List<ResourceTreeNode> searchByType(String name) {
		return findByNamedQuery("ResourceTreeNode.searchByType", new Object[]{"%"+name+"%","%"+name+"%",name});
	}
	
	public List<ResourceTreeNode> searchAllByCondition(String condition){
		return findByNamedQuery("ResourceTreeNode.searchAllByCondition", new Object[]{"%"+condition+"%","%"+condition+"%",condition});
	}

	public List<ResourceTreeNode> getSameAliasNodes(ResourceTreeNode parentNode, String alias) {
		// Compares the parent entity itself, while getSameNameOrAliasNodes compares the parent's
		// id string.
		return findByNamedQuery("ResourceTreeNode.findSameAliasNode", new Object[]{parentNode,alias});
	}
	public List<ResourceTreeNode> getSameNameOrAliasNodes(String pId,String name,String alias) {
		return findByNamedQuery("ResourceTreeNode.findSameNameOrAliasNode", new Object[]{pId,name,alias});
	}
	
	public List<ResourceTreeNode> findByType(String type) {
		return findByNamedQuery("ResourceTreeNode.findByType", new Object[]{type});
	}
	
	public List<ResourceTreeNode> searchByAlias(String name) {
		return findByNamedQuery("ResourceTreeNode.findByAlias", new Object[]{name,name});
	}
	
	public void deletePrestoMpp(){
		executeNamedQuery("ResourceTreeNode.deletePrestoMpp", new Object[]{});
	}
	public List<ResourceTreeNode> findParamList() {
		return findByNamedQuery("ResourceTreeNode.findParamList", new Object[0]);
	}
	
	/**
	 * 从空对象缓存中移除这些节点的ID，使其之后能从数据库重新加载
	 */
	public void removeNullObjectFromCache(List<ResourceTreeNode> objList)
	{
		// Skips silently when the inherited nullCache or the list is null; otherwise removes each
		// node's id as a key.
		if(nullCache != null && objList != null) {
			for(ResourceTreeNode obj : objList) {
				String key = obj.getId();
				nullCache.remove(key);
			}
		}
	}
}
