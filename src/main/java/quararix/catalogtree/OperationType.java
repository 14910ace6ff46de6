/*
 * Lists the auditable catalog operations. Each constant keeps a language key that is resolved to
 * localized text on every getMsg call, so no constant stores the translated text.
 */
package quararix.catalogtree;

import quararix.util.StringUtil;

public enum OperationType
{
  ADDRESOURCENODE("Addresourcenode"),
  UPDATERESOURCENODE("Updateresourcenode"),
  DELETERESOURCENODE("Deleteresourcenode"),
  SETRESOURCERIGHT("Resourceauthorization"),
  IMPORT("Importresources"),
  EXPORT("Exportresources"),
  EXPORTLOG("Exportlog"),
  DELETELOG("Deletelog"),
  BACKUP("Backuptheknowledgebase"),
  RESTORE("Recoveryknowledgebase"),
  DUPLICATERESOURCE("Copyresources"),
  OLAP_WARNING_STYLE_CREATE("Newalarmformat");

  private final String msgKey;

  /**
   * No constant shown uses this constructor; with it the key is null and getMsg returns null.
   */
  private OperationType()
  {
    msgKey = null;
  }

  private OperationType(String msgKey)
  {
    this.msgKey = msgKey;
  }

  public String getMsg()
  {
    return msgKey == null ? null : StringUtil.getLanguageValue(msgKey);
  }

  /**
   * Joins the constant name with the message, e.g. EXPORT gives "EXPORT:" followed by the
   * localized text for "Exportresources"; the name alone is returned when there is no message.
   */
  public String getDetail()
  {
    String msg = getMsg();
    return name() + (msg == null ? "" : ":" + msg);
  }
}
