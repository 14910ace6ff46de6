/*
 * Holds a resource's access settings, namely an owner, an inherited flag and a list of
 * per-assignee items, and round-trips them through a "Permissions" XML document. The Element
 * constructor reads what toXml writes, and it builds each child item through
 * ResourcePermissionItem's Element constructor. The two setPermission...ByRole methods replace
 * every item of one assignee with new ones, and they treat a NONE level as removal.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ResourcePermission implements IResourcePermission
{
  private static final Logger log = Logger.getLogger(ResourcePermission.class);

  private static final String ATTR_USER = "user";
  private static final String ATTR_ROLE = "role";
  private static final String ATTR_GROUP = "group";
  private static final String ATTR_INHERITED = "inherited";
  private static final String ATTR_GROUP_DESCEND = "group_descend";

  private static final String TAG_PERMS = "Permissions";
  private static final String ATTR_VERSION = "version";
  private static final String VERSION = "1.0";

  private static final String TAG_PERM = "Permission";
  private static final String ATTR_PERM = "perm";
  private static final String ATTR_DESCEND = "descend";

  private List<ResourcePermissionItem> permissions;
  private boolean inherited;
  private IAssignee owner;

  public ResourcePermission()
  {
  }

  /**
   * Reads user, role and group in that order; each present id replaces the owner set before it, so
   * a group attribute wins when several are given.
   */
  public ResourcePermission(Element element)
  {
    // Boolean.valueOf gives true only for "true", ignoring case; a missing attribute reads as
    // false.
    setInherited(Boolean.valueOf(element.getAttribute(ATTR_INHERITED)));

    String id = element.getAttribute(ATTR_USER);
    if (!StringUtil.isNullOrEmpty(id))
    {
      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getUserById(id));
      // An id the user manager no longer resolves becomes a DeletedUser placeholder, so the owner
      // id survives the round trip.
      if (getOwner() == null)
      {
        IUser user = new DeletedUser(id);
        setAssignee(user);
      }
    }

  	id = element.getAttribute(ATTR_ROLE);
    if (!StringUtil.isNullOrEmpty(id))
    {
      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getRoleById(id));
      if (getOwner() == null)
      {
        IRole role = new DeletedRole(id);
        setAssignee(role);
      }
    }

    id = element.getAttribute(ATTR_GROUP);
    if (!StringUtil.isNullOrEmpty(id))
    {
      setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getGroupById(id));
      if (getOwner() == null)
      {
        IGroup group = new DeletedGroup(id);
        setAssignee(group);
      }
    }

    List<ResourcePermissionItem> perms = new ArrayList<ResourcePermissionItem>();
    // Only element children become items; text and whitespace nodes between them are skipped.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        perms.add(new ResourcePermissionItem((Element)node));
      }
    }
    // The list from parsing is unmodifiable; the ByRole setters build a new list instead of
    // changing it.
    setPermissions(Collections.unmodifiableList(perms));
  }

  /**
   * Copies the inherited flag and the owner reference only; the permissions list stays null until
   * set.
   */
  public ResourcePermission(ResourcePermission resourcePermissions)
  {
    this.inherited = resourcePermissions.inherited;
    this.owner = resourcePermissions.owner;
  }

  public boolean isInherited()
  {
    return inherited;
  }

  public void setInherited(boolean inherited)
  {
    this.inherited = inherited;
  }

  public List<ResourcePermissionItem> getPermissionItems()
  {
    return permissions;
  }

  public void setPermissions(List<ResourcePermissionItem> permissions)
  {
    this.permissions = permissions;
  }
  /**
   * Drops every existing item whose assignee id equals the new item's, then appends the new one
   * unless its level is NONE. For example [A:READ, B:WRITE] with A:NONE becomes [B:WRITE]. The new
   * item needs a non-null assignee and level.
   */
  public void setPermissionByRole(ResourcePermissionItem permission)
  {
    List<ResourcePermissionItem> ps = new ArrayList<ResourcePermissionItem>();
    if(permissions!=null)
    for (ResourcePermissionItem perm : permissions)
    {
      IAssignee assignee = perm.getAssignee();
      if (assignee != null){
        if (assignee.getId().equals(permission.getAssignee().getId()))
          continue;
      }
       
      ps.add(perm);
    }
    if(!permission.getPurviewType().equals(PurviewType.NONE))
    ps.add(permission);
    permissions = ps;
  }
  /**
   * Only the first item's assignee id chooses which existing items are removed, and every incoming
   * non-NONE item is appended. An empty list removes nothing and leaves a copy. The current
   * permissions must be non-null, because they are iterated directly.
   */
  public void setPermissionsByRole(List<ResourcePermissionItem> permissions)
  {
    String roleId = null;
    if (permissions.size() > 0)
    {
      roleId = permissions.get(0).getAssignee().getId();
    }
    List<ResourcePermissionItem> ps = new ArrayList<ResourcePermissionItem>();
    for (ResourcePermissionItem perm : this.permissions)
    {
      IAssignee assignee = perm.getAssignee();
      if (assignee != null)
        if (assignee.getId().equals(roleId))
          continue;
      ps.add(perm);
    }
    for (ResourcePermissionItem item : permissions)
    {
      if(!item.getPurviewType().equals(PurviewType.NONE))
        ps.add(item);
    }
    this.permissions = ps;
  }

  /**
   * Writes the root with version "1.0", an owner attribute named after the owner type, and the
   * inherited flag, then one Permission child per item in list order.
   */
  public String toXml()
  {
    Document doc = XmlUtility.newDocument();
    Element root = doc.createElement(TAG_PERMS);
    root.setAttribute(ATTR_VERSION, VERSION);
    doc.appendChild(root);
    
    if(owner != null)
    {
      switch(owner.getType())
      {
      case GROUP:
        root.setAttribute(ATTR_GROUP, owner.getId());
        break;
      case ROLE:
        root.setAttribute(ATTR_ROLE, owner.getId());
        break;
      case USER:
        root.setAttribute(ATTR_USER, owner.getId());
      default:
        break;
      }
    }
    root.setAttribute(ATTR_INHERITED, Boolean.toString(inherited));
    if (permissions != null)
    {
      for (ResourcePermissionItem perm : permissions)
      {
        Element element = doc.createElement(TAG_PERM);
        root.appendChild(element);
        IAssignee assignee = perm.getAssignee();
        if (assignee != null)
        {
          switch(assignee.getType())
          {
          case GROUP:
            element.setAttribute(ATTR_GROUP, assignee.getId());
            break;
          case ROLE:
            element.setAttribute(ATTR_ROLE, assignee.getId());
            break;
          case USER:
            element.setAttribute(ATTR_USER, assignee.getId());
          default:
            break;
          }
        }
        PurviewType pt = perm.getPurviewType();
        // An item with no level is written as NONE.
        if (pt == null)
        {
          pt = PurviewType.NONE;
        }
        element.setAttribute(ATTR_PERM, pt.getName());
        // Each item needs a scope, because its name() becomes the descend attribute.
        element.setAttribute(ATTR_DESCEND, perm.getPermissionApplyToScope().name());
        // group_descend is written only when false, because the reader defaults to true when it is
        // missing.
        if (!perm.isGroupDescend())
        {
          element.setAttribute(ATTR_GROUP_DESCEND, "false");
        }
      }
    }

    return XmlUtility.save(doc);
  }

  public IAssignee getOwner()
  {
    return owner;
  }

  public void setOwner(IAssignee assignee)
  {
    this.owner = assignee;
  }
  
  /**
   * These overloads wrap the entity in a new Assignee, and null clears the owner; the Element
   * constructor relies on this to detect ids that did not resolve.
   */
  public void setAssignee(IUser user)
  {
    if (user == null)
      owner = null;
    else 
      owner = new Assignee(user);
  }
  
  public void setAssignee(IRole role)
  {
    if (role == null)
      owner = null;
    else 
      owner = new Assignee(role);
  }
  
  public void setAssignee(IGroup group)
  {
    if (group == null)
      owner = null;
    else 
      owner = new Assignee(group);
  }
}
