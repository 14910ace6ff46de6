/*
 * Presents a ResourceTreeNode as a catalog element: identity, order and dates come straight from
 * the node, while display flags and image settings are read from the JSON text in the node's
 * extended field, which is parsed again on every call. Permissions are loaded lazily through
 * ResourcePermissionBO and cached in two fields on this object. Each property named in the
 * JSONFields list has a matching getter here.
 */
package quararix.catalogtree;

import java.util.Date;
import java.util.List;

import quararix.net.sf.json.JSONObject;
import quararix.repository.IResourceDate;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@JSONFields(fields = { "id", "name", "alias", "desc", "type", "hasChild",
		"hiddenInBrowse", "order", "extended", "customImage", "customImageId",
		"customImageName", "customMobileImage", "mobileImageId", "mobileImageName", "createdDate", "author",
		"detectChild", "lastModifiedDate" ,"showOnPC","showOnPad","showOnPhone","hidetools" })
public class CatalogElement implements ISecurityResource, ICatalogElement, IResourceDate {

	// Backing node that every read goes through; replacing it with setNode leaves both cached
	// permission objects as they are.
	private ResourceTreeNode node;
	// Effective permissions, filled by the first call to getPermission and reused after that.
	private ResourcePermission permissions;
	// Permissions parsed from the node's permission XML; filled lazily by getAssignedPermission,
	// replaced by getAssignedPermission(true), and read by getAuthor.
	private ResourcePermission assignedPermissions;

	public CatalogElement(ResourceTreeNode node) {
		this.node = node;
	}

	@Override
	public String getAlias() {
		return node.getAlias();
	}

	@Override
	public String getId() {
		return node.getId();
	}

	@Override
	public String getName() {
		return node.getName();
	}

	public String getAssignedPermissionXML() {
		return node.getPermission();
	}

	@Override
	public String getDesc() {
		return node.getDesc();
	}

	@Override
	public String getType() {
		return node.getType();
	}

	// Decides in three steps: a type outside the module's nonChilds set starts as true; a
	// "hasChild" key in extended can then override it; if it is still true and "detectChild" is
	// true, the answer becomes whether any child is referenceable. Example: extended
	// {"hasChild":"true","detectChild":"true"} with two children, neither referenceable, gives
	// false.
	public boolean isHasChild() {
		boolean hasChild = !CatalogTreeModule.getInstance().nonChilds.contains(getType());
		String extended = node.getExtended();
		if (hasChild && !StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			String key = "hasChild";
			if (json.has(key)) {
				// Boolean.valueOf is true only for "true" in any case; any other text turns the
				// flag off.
				hasChild = Boolean.valueOf(json.getString(key));
			}
			key = "detectChild";
			if (hasChild && json.has(key) && Boolean.valueOf(json.getString(key))) {
				List<ResourceTreeNode> childs = node.getChildNodes();
				// Reset before the scan so a node with no children, or none referenceable, reports
				// false.
				hasChild = false;
				if (childs != null && childs.size() > 0) {
					ResourcePermissionBO resPermBO = ResourcePermissionBO.getInstance();
					// a child only counts if the current user may reference it
					for (ResourceTreeNode child : childs) {
						if (resPermBO.accessible(child.getId(), PurviewType.REF)) {
							hasChild = true;
							break;
						}
					}
				}
			}
		}
		return hasChild;
	}

	public boolean isFolder() {
		return CatalogTreeModule.getInstance().folderType.contains(getType());
	}

	public int getOrder() {
		return node.getOrder();
	}

	@Override
	public String getExtended() {
		return node.getExtended();
	}

	// Hidden only when showOnPC is present and equals "false" in any case; empty extended or a
	// missing key means not hidden.
	public boolean isHiddenInBrowse() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return false;
		} else {
			JSONObject json = new JSONObject(extended);
			return json.has("showOnPC") && "false".equalsIgnoreCase(json.getString("showOnPC"));
		}
	}

	// Like the other image getters below, this returns null when extended is null or empty or
	// lacks the key, and otherwise returns the key's text.
	public String getCustomImageName() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("customImageName")) {
				return json.getString("customImageName");
			} else {
				return null;
			}
		}
	}

	public String getCustomImageId() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("customImageId")) {
				return json.getString("customImageId");
			} else {
				return null;
			}
		}
	}

	public String getCustomImage() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("customImage")) {
				return json.getString("customImage");
			} else {
				return null;
			}
		}
	}

	public String getCustomMobileImage() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("customMobileImage")) {
				return json.getString("customMobileImage");
			} else {
				return null;
			}
		}
	}

	public String getMobileImageId() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("mobileImageId")) {
				return json.getString("mobileImageId");
			} else {
				return null;
			}
		}
	}

	public String getMobileImageName() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("mobileImageName")) {
				return json.getString("mobileImageName");
			} else {
				return null;
			}
		}
	}

	// The first parse is cached, so later calls return that same object even if the node's
	// permission XML changes; use getAssignedPermission(true) to re-read it.
	public ResourcePermission getAssignedPermission() {
		if (assignedPermissions == null) {
			assignedPermissions = ResourcePermissionBO.getInstance().parserPermissions(node.getId(), node.getPermission());
		}
		return assignedPermissions;
	}

	// With noCache the XML is re-parsed through the non-caching parser and the result overwrites
	// the cached field, so later plain calls return the fresh value.
	public ResourcePermission getAssignedPermission(boolean noCache) {
		if (noCache) {
			assignedPermissions = ResourcePermissionBO.getInstance().parserPermissionsNoCache(node.getId(), node.getPermission());
			return assignedPermissions;
		} else {
			return getAssignedPermission();
		}
	}

	// Computed from this whole element rather than from the node's XML alone, and computed only
	// once per instance.
	public ResourcePermission getPermission() {
		if (permissions == null) {
			permissions = ResourcePermissionBO.getInstance().calculatePermissions(this);
		}
		return permissions;
	}

	public Date getCreatedDate() {
		return node.getCreatedDate();
	}

	public Date getLastModifiedDate() {
		return node.getLastModifiedDate();
	}

	// Dates are read from the node only; both setters always throw.
	public void setCreatedDate(Date createdDate) {
		throw new UnsupportedOperationException();
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		throw new UnsupportedOperationException();
	}

	public void setNode(ResourceTreeNode node) {
		this.node = node;
	}

	public ResourceTreeNode getNode() {
		return this.node;
	}

	// Writes through to the node, so every JSON-based getter sees the new text on its next call.
	public void setExtended(String extended) {
		node.setExtended(extended);
	}

	// Returns the owner's alias, or the owner's name when the alias is null or empty, and "" when
	// there are no assigned permissions or no owner.
	public String getAuthor() {
		if (null == assignedPermissions) {
			// Fills the cache so the owner can be read from the field below.
			getAssignedPermission();
		}
		if (null != assignedPermissions && null != assignedPermissions.getOwner()) {
			String name = assignedPermissions.getOwner().getAlias();
			if (null == name || name.equals("")) {
				name = assignedPermissions.getOwner().getName();
			}
			return name;
		}
		return "";
	}

	public boolean isDetectChild() {
		String extended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			if (json.has("detectChild")) {
				// Reads the value with getBoolean, unlike the other flags here, which compare text
				// with "true" or "false".
				return json.getBoolean("detectChild");
			}
		}
		return false;
	}
	// Defaults to true when extended is empty or has no showOnPC key; when the key is present,
	// only "true" in any case gives true.
	public boolean isShowOnPC() {
		String extended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			return json.has("showOnPC")&&"true".equalsIgnoreCase(json.getString("showOnPC"))||!json.has("showOnPC");
		}
		return true;
	}
	// Pad, phone and hidetools default to false: each is true only when its key is present and
	// equals "true" in any case.
	public boolean isShowOnPad() {
		String extended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			return json.has("showOnPad")&&"true".equalsIgnoreCase(json.getString("showOnPad"));
		}
		return false;
	}
	public boolean isShowOnPhone() {
		String extended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			return json.has("showOnPhone")&&"true".equalsIgnoreCase(json.getString("showOnPhone"));
		}
		return false;
	}
	public boolean isHidetools() {
		String extended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject json = new JSONObject(extended);
			return json.has("hidetools")&&"true".equalsIgnoreCase(json.getString("hidetools"));
		}
		return false;
	}
}
