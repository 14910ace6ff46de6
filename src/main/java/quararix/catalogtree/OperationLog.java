/*
 * Builds readable audit entries for catalog tree actions and passes them to the log module taken
 * from CatalogTreeModule. Each entry point turns a node, permission items or a ready detail string
 * into a "label:value;" detail string, with labels localized through StringUtil.getLanguageValue.
 * The string then goes through the type-and-detail addOperationLog, which checks whether this
 * operation type is logged and adds the current user and session before writing.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.IOperationLogModule;
import quararix.state.IStateModule;
import quararix.util.StringUtil;

public class OperationLog
{
  /**
   * Created eagerly when the class loads; the private constructor means getInstance is the only
   * way to reach it.
   */
  private static OperationLog operationLog = new OperationLog();

  private OperationLog()
  {
  }

  public static OperationLog getInstance()
  {
    return operationLog;
  }

  /**
   * Looks up the log module each time, so the state and log modules from CatalogTreeModule must be
   * ready before the first call.
   */
  public void addOperationLog(OperationType type, String detail)
  {
    IOperationLogModule opLogModule = CatalogTreeModule.getInstance().getLogModule();
    // The enum constant name, such as "SETRESOURCERIGHT", is the key checked, so user and session
    // are read only for types that are logged.
    if (opLogModule.isWirteLog(type.name()))
    {
      IStateModule stateModule = CatalogTreeModule.getInstance().getStateModule();
      String userName = stateModule.getCurrentUser().getName();
      String userAlias = stateModule.getCurrentUser().getAlias();
      String sessionId = stateModule.getSession().getId();
      // The stored message is the localized text from getMsg; the detail string is stored as
      // passed.
      opLogModule.addOperationLog(userName, userAlias, type.getMsg(), detail, sessionId);
    }
  }

  public void addOperationLog(OperationType type, ResourceTreeNode node)
  {
    addOperationLog(type, getNodeDetail(node));
  }

  /**
   * Same entry as addOperationLog with a node, under whatever type the caller passes.
   */
  public void addDelResourceOperationLog(OperationType type, ResourceTreeNode node)
  {
      addOperationLog(type, node);
  }

  /**
   * Starts from the node detail, then adds one block per non-null item, e.g. "<assignee type
   * label>:<type>;<object label>ID:<id>;<inheritance label>:true;<scope label>:<scope>;<level
   * label>:<alias>;", and always logs it as SETRESOURCERIGHT.
   */
  public void addResourcePermissionOperationLog(ResourceTreeNode node, List<? extends IResourcePermissionItem> items)
  {
    StringBuilder buff = new StringBuilder();
    // For a null node getNodeDetail returns null, which StringBuilder appends as the text "null".
    buff.append(getNodeDetail(node));
    boolean hasItem = false;
    if (items != null && items.size() > 0)
    {
      for (IResourcePermissionItem item : items)
      {
        // Null entries add nothing, and they do not count toward hasItem.
        if (item == null)
          continue;
        if (!hasItem)
          hasItem = true;
        IAssignee assignee = item.getAssignee();
        PermissionApplyToScope pats = item.getPermissionApplyToScope();
        // A missing scope or purview type is appended as the text "null".
        String applyToScope = pats == null ? null : pats.toString();
        PurviewType pt = item.getPurviewType();
        String purviewType = pt == null ? null : pt.getAlias();
        boolean descend = item.isGroupDescend();
        if (assignee != null)
        {
          String assigneeType = getAssigneeTypeText(assignee.getType());
          buff.append(StringUtil.getLanguageValue("Authorizationobjecttype")+":").append(assigneeType).append(";");
          buff.append(StringUtil.getLanguageValue("Object")+"ID:").append(assignee.getId()).append(";");
        }
        buff.append(StringUtil.getLanguageValue("Groupinheritance")+":").append(descend).append(";");
        buff.append(StringUtil.getLanguageValue("Applyscope")+":").append(applyToScope).append(";");
        buff.append(StringUtil.getLanguageValue("Authoritylevel")+":").append(purviewType).append(";");
      }
    }
    // Reached for a null list, an empty list or a list holding only nulls, so the entry still
    // states that no authorization was set.
    if (!hasItem)
      buff.append(StringUtil.getLanguageValue("Withoutanyauthorization")+";");
    getInstance().addOperationLog(OperationType.SETRESOURCERIGHT, buff.toString());
  }

  public void addResourcePermissionOperationLog(ResourceTreeNode node, IResourcePermissionItem item)
  {
    // Wraps the item in a list; a null item gives a one-element list that is skipped, so the entry
    // gets the no-authorization text.
    List<IResourcePermissionItem> items = new ArrayList<IResourcePermissionItem>();
    items.add(item);
    addResourcePermissionOperationLog(node, items);
  }

  /**
   * Any type other than USER, GROUP or ROLE, including null, gets the localized "Unknown" label.
   */
  private String getAssigneeTypeText(AssigneeType type)
  {
    if (type == AssigneeType.USER)
      return StringUtil.getLanguageValue("User");
    else if (type == AssigneeType.GROUP)
      return StringUtil.getLanguageValue("Group");
    else if (type == AssigneeType.ROLE)
      return StringUtil.getLanguageValue("Role");
    return StringUtil.getLanguageValue("Unknown");
  }

  private String getNodeDetail(ResourceTreeNode node)
  {
    if (node != null)
    {
      StringBuilder buff = new StringBuilder();
      // The full path comes from the catalog module by node id, not from the node object.
      String path = CatalogTreeModule.getInstance().getCatalogElementFullPath(node.getId());
      buff.append(StringUtil.getLanguageValue("ResourceID")+":").append(node.getId()).append(";");
      buff.append(StringUtil.getLanguageValue("Resourcename")+":").append(node.getName()).append(";");
      buff.append(StringUtil.getLanguageValue("Resourcesaliases")+":").append(node.getAlias()).append(";");
      buff.append(StringUtil.getLanguageValue("Resourcepath")+":").append(path).append(";");
      return buff.toString();
    }
    // A null node yields null, not an empty string.
    return null;
  }
}
