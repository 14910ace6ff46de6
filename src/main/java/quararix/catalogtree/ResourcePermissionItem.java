/*
 * Represents one access grant, made up of an assignee, a permission level, an apply-to scope and a
 * group-descend flag. It can be built empty, copied from any IResourcePermissionItem, or read from
 * a "Permission" element written by ResourcePermission.toXml. Assignees that no longer resolve are
 * kept as Deleted* placeholders carrying the stored id.
 */
package quararix.catalogtree;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;

public class ResourcePermissionItem implements IResourcePermissionItem
{
  private static final Logger log = Logger.getLogger(ResourcePermissionItem.class);
  
  private static final String ATTR_USER = "user";
  private static final String ATTR_ROLE = "role";
  private static final String ATTR_GROUP = "group";
  private static final String ATTR_PERM = "perm";
  private static final String ATTR_DESCEND = "descend";
  private static final String ATTR_GROUP_DESCEND = "group_descend";
  
  private IAssignee assignee;
  private PurviewType purviewType;
  private PermissionApplyToScope permissionApplyToScope;
  /**
   * Defaults to true; only an explicit group_descend attribute on a group grant sets it false.
   */
  private boolean groupDescend = true;
  
  public ResourcePermissionItem()
  {
  }
  
  /**
   * Copies the assignee reference and the enum-like values; no new Assignee is created.
   */
  public ResourcePermissionItem(IResourcePermissionItem perItem)
  {
    this.setAssignee(perItem.getAssignee());
    this.setGroupDescend(perItem.isGroupDescend());
    this.setPermissionApplyToScope(perItem.getPermissionApplyToScope());
    this.setPurviewType(perItem.getPurviewType());
  }
  
  /**
   * Like ResourcePermission, it reads user, role and group in turn, and the last present id
   * decides the assignee.
   */
  public ResourcePermissionItem(Element element)
  {
    String id = element.getAttribute(ATTR_USER);
    if (!StringUtil.isNullOrEmpty(id))
    {
      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getUserById(id));
      // The user lookup returned null, so a DeletedUser keeps the id and the item can be written
      // back unchanged.
      if (getAssignee() == null)
      {
        IUser user = new DeletedUser(id);
        setAssignee(user);
      }
    }

  	id = element.getAttribute(ATTR_ROLE);
    if (!StringUtil.isNullOrEmpty(id))
    {
      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getRoleById(id));
      if (getAssignee() == null)
      {
        IRole role = new DeletedRole(id);
        setAssignee(role);
      }
    }

    id = element.getAttribute(ATTR_GROUP);
    if (!StringUtil.isNullOrEmpty(id))
    {
      // The attribute is only read when the grant targets a group; on other assignees it is
      // ignored.
      String groupDescend = element.getAttribute(ATTR_GROUP_DESCEND);
      if (!StringUtil.isNullOrEmpty(groupDescend))
        this.groupDescend = Boolean.parseBoolean(groupDescend);

      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getGroupById(id));
      if (getAssignee() == null)
      {
        IGroup group = new DeletedGroup(id);
        setAssignee(group);
      }
    }

    // Both attributes are required, since valueOf receives their raw text and must find a matching
    // constant.
    setPurviewType(PurviewType.valueOf(element.getAttribute(ATTR_PERM)));
    setPermissionApplyToScope(PermissionApplyToScope.valueOf(element.getAttribute(ATTR_DESCEND)));
  }

  public PermissionApplyToScope getPermissionApplyToScope()
  {
    return permissionApplyToScope;
  }

  public void setPermissionApplyToScope(PermissionApplyToScope descend)
  {
    this.permissionApplyToScope = descend;
  }

  public PurviewType getPurviewType()
  {
    return purviewType;
  }

  public void setPurviewType(PurviewType permission)
  {
    this.purviewType = permission;
  }

  public boolean isGroupDescend()
  {
    return groupDescend;
  }

  public void setGroupDescend(boolean groupDescend)
  {
    this.groupDescend = groupDescend;
  }

  public IAssignee getAssignee()
  {
    return assignee;
  }

  public void setAssignee(IAssignee assignee)
  {
    this.assignee = assignee;
  }
  
  /**
   * Each overload wraps a non-null entity in a new Assignee; null clears the assignee, and the
   * Element constructor checks for that before using a placeholder.
   */
  public void setAssignee(IUser user)
  {
    if (user == null)
      assignee = null;
    else 
      assignee = new Assignee(user);
  }
  
  public void setAssignee(IRole role)
  {
    if (role == null)
      assignee = null;
    else 
      assignee = new Assignee(role);
  }
  
  public void setAssignee(IGroup group)
  {
    if (group == null)
      assignee = null;
    else 
      assignee = new Assignee(group);
  }
}
