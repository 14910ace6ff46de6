/*
 * Maps each row of table t_restree to one node of a resource catalog tree, cached read-write in
 * the second-level cache region "POJO". A node points to its parent through column c_pid, and its
 * children are the inverse side of that link. The named queries find roots, search by name, alias
 * or id, and look up nodes by type; ResourceTreeNodeDAO fills their positional "?" parameters in
 * order. Nodes sort by order descending, then by alias (or name), both in the queries' ORDER BY
 * clauses and in compareTo.
 */
package quararix.catalogtree;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.repository.IResourceDate;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_restree")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({	
	// A root is a node whose parentNode is null. Ids matching 'TEMPSSR_%' are left out; in LIKE
	// the underscore matches any single character. getRoots also leaves out the four SELF_* types.
	@NamedQuery(name="ResourceTreeNode.getAllRoots", query="from ResourceTreeNode node where node.parentNode is null and node.id not like 'TEMPSSR_%' order by node.order desc, node.alias, node.name"),
	@NamedQuery(name="ResourceTreeNode.getRoots", query="from ResourceTreeNode node where node.parentNode is null and node.id not like 'TEMPSSR_%' and node.type <> 'SELF_TREENODE' and node.type <> 'SELF_PAGES' and node.type <> 'SELF_PORTAL_PAGE' and node.type <> 'SELF_PORTAL_REF' order by node.order desc, node.alias, node.name"),
	@NamedQuery(name="ResourceTreeNode.getByName", query="from ResourceTreeNode node where node.name = ?"),
	@NamedQuery(name="ResourceTreeNode.searchAllByCondition", query="from ResourceTreeNode node where node.alias like ? or node.name like ? or node.id = ? order by node.type, node.alias, node.name"),
	@NamedQuery(name="ResourceTreeNode.searchByType", query="from ResourceTreeNode node where node.type<>'SYSTEM_TREENODE' and (node.type = 'DEFAULT_TREENODE' or node.type = 'SELF_TREENODE' or node.type = 'SIMPLE_REPORT' or node.type = 'METRIC_REPORT' or node.type = 'URL' or node.type = 'FREE_REPORT' or node.type = 'DashboardMap' or node.type = 'Dashboard' or node.type = 'OLAP_REPORT' or node.type='PAGE') and (node.alias like ? or node.name like ? or node.id = ?)"),
	@NamedQuery(name="ResourceTreeNode.search", query="from ResourceTreeNode node where node.type<>'SYSTEM_TREENODE' and (node.alias like ? or node.name like ? or node.id = ?) order by node.type ,node.alias, node.name "),	
	@NamedQuery(name="ResourceTreeNode.findSameAliasNode", query="from ResourceTreeNode node where node.parentNode =? and node.alias = ? "),
	@NamedQuery(name="ResourceTreeNode.findSameNameOrAliasNode", query="from ResourceTreeNode node where node.parentNode.id =? and (node.name = ? or node.alias= ?)"),
	@NamedQuery(name="ResourceTreeNode.findByType", query="from ResourceTreeNode node where node.type =? order by node.alias, node.name"),
	@NamedQuery(name="ResourceTreeNode.deletePrestoMpp", query="delete from ResourceTreeNode r where r.id like '%SmartbiUnionDB.QuararixCache.QuararixCache%' or r.parentNode.id like '%.QuararixUnionDB.QuararixCache.QuararixCache.%' "),
	@NamedQuery(name="ResourceTreeNode.findByAlias", query="from ResourceTreeNode node where node.name = ? or node.alias = ? order by node.alias, node.name"),
	@NamedQuery(name="ResourceTreeNode.findParamList", query="from ResourceTreeNode node where node.type = 'PARAM' and node.id like 'PARAM%' order by node.alias, node.name")
})
@JSONFields(fields={"id","name","alias","desc","type", "hasChild"})
public class ResourceTreeNode implements IResourceDate,Serializable,Comparable{
	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = 3671980119409254457L;
	
	// Primary key (c_resid); the DAO builds per-user ids such as "SELF_" + userId and "SELFPAGES_"
	// + userId.
	private String id;	
	private String name;
	// Holds the raw alias; getAlias returns the name in its place when this is null.
	private String alias;
	private String desc;
	private String type;
	// A larger order sorts earlier, in compareTo as well as in the queries.
	private int order;
	private Date createdDate;
	private Date lastModifiedDate;
	private String permission;
	// Null for a root node; the root queries select on exactly that.
	private ResourceTreeNode parentNode;
	// Inverse side of parentNode, so only a child's parentNode decides its c_pid column; adding a
	// node to this list alone is not persisted.
	private List<ResourceTreeNode> childNodes;
	private ResourceStatus status;
	// Stored as a CLOB; the setter turns the text "null" into a real null.
	private String extended;
	
	// Returns -1 for any object that is not a ResourceTreeNode; otherwise compares order
	// descending, e.g. this.order 5 vs other 2 gives 2 - 5 = -3, so this node comes first. On
	// equal order, alias (or name) decides via StringUtil.compareTo.
	public int compareTo(Object obj) {
		if(!(obj instanceof ResourceTreeNode)){
			return -1;
		}
		ResourceTreeNode node = (ResourceTreeNode) obj;
		
		int result = node.order - this.order;
        if (result != 0) {
            return result;
        }
        // Also falls back to the name when the alias is empty, which getAlias alone does not do.
        String alias = StringUtil.isNullOrEmpty(this.getAlias())?this.getName():this.getAlias();
        String anotherAlias = StringUtil.isNullOrEmpty(node.getAlias())?node.getName():node.getAlias();
		return StringUtil.compareTo(alias, anotherAlias);
	}
	
	
	// Because @Id sits on a getter, Hibernate reads and writes every mapped field through its
	// getter and setter, not directly.
	@Id
    @Column(name="c_resid")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name="c_resname", nullable=true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name="c_resalias")
	public String getAlias() {
		// Since the mapping reads through this getter, a node saved with a null alias has its name
		// written into c_resalias.
		if(alias == null )
			return this.getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name="c_resdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
		
	@Column(name="c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Column(name = "c_restype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
			this.type = type;
	}

	@Column(name="c_perm")
	@Type(type = "quararix.repository.StringClobType")
	public String getPermission() {
		return permission;
	}
	
	public void setPermission(String permission) {
		this.permission = permission;
	}

	// Lazy: the parent is fetched on first access, which needs an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pid")
	public ResourceTreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ResourceTreeNode parentNode) {
		this.parentNode = parentNode;
	}

	// This @OrderBy gives the same order as compareTo; the collection is also cached in region
	// "POJO".
	@OneToMany(mappedBy = "parentNode", fetch = FetchType.LAZY)
	@OrderBy("order desc, alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="POJO")
	public List<ResourceTreeNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ResourceTreeNode> childNodes) {
		this.childNodes = childNodes;
	}

	@Column(name="c_created")
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Column(name="c_lastmodified")
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	// @Enumerated(STRING) stores the status as the enum constant's name.
	// Renaming a constant breaks rows already stored.
	@Column(name="c_status")
	@Enumerated(EnumType.STRING)
	@Type(type="org.hibernate.type.EnumType"
		,parameters={
			@Parameter(name = "enumClass", value = "quararix.catalogtree.ResourceStatus"),
			@Parameter(name = "type", value = "12")
		})
	public ResourceStatus getStatus() {
		return status;
	}
	public void setStatus(ResourceStatus status) {
		this.status=status;
	}

	@Column(name="c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}
	public void setExtended(String extended) {
		// The check ignores case, so "NULL" and "Null" also become null, including values read
		// from the database through this setter.
		if(extended!=null && extended.equalsIgnoreCase("null")){
			this.extended = null;
		}else{
			this.extended = extended;
		}
		
	}
	
}
