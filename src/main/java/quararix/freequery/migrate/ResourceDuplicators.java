/*
 * Copies a catalog resource under a target parent and returns the new id, using pluggable
 * duplicators chosen by their accept check plus cascade duplicators that run after each copy. One
 * shared instance holds both registries, so duplicators must be registered before duplicate or
 * supportsCopy are called, and they are consulted in registration order. duplicate checks that
 * source and target exist, the source is readable, the target is a suitable container and
 * writable. It then hands the element to every accepting duplicator or, for a folder that none
 * accepts, copies the folder and recursively duplicates its children.
 */
package quararix.freequery.migrate;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.CascadeDuplicator;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 资源复制器管理类，用于管理和执行资源复制操作
 */
public class ResourceDuplicators {
	// 单例实例
	private static ResourceDuplicators instance = new ResourceDuplicators();
	/**
	 * Protected rather than private, so subclasses can be created; getInstance always returns the
	 * static instance above.
	 */
	protected ResourceDuplicators(){

	}
	/**
	 * 获取ResourceDuplicators的单例实例
	 * @return ResourceDuplicators实例
	 */
	public static ResourceDuplicators getInstance() {
		return instance;
	}

	// 基础复制器列表
	private List<Duplicator> duplicators = new ArrayList<Duplicator>();
	// 级联复制器列表，用于处理资源依赖关系
	private List<CascadeDuplicator> cascadeDuplicators = new ArrayList<CascadeDuplicator>();

	/**
	 * 添加级联复制器到列表中
	 * @param cascadeDuplicator 级联复制器实现类
	 */
	public void addCascadeDuplicator(CascadeDuplicator cascadeDuplicator){
		this.cascadeDuplicators.add(cascadeDuplicator);
	}


	/**
	 * 获取所有级联复制器列表
	 * @return 级联复制器列表
	 */
	public List<CascadeDuplicator> getCascadeDuplicators(){
		// Returns the list itself, so a caller's changes affect every later duplicate call.
		return this.cascadeDuplicators;
	}

	/**
	 *  添加复制器类到列表中
	 * @param duplicator 复制器实现类
	 */
	public void addDuplicator(Duplicator duplicator){
		// When several duplicators accept a resource, registration order decides which one's id
		// duplicate returns.
		this.duplicators.add(duplicator);
	}

	/**
	 * 执行资源复制操作
	 * @param toId 目标父资源ID
	 * @param srcId 源资源ID
	 * @param name 新资源名称
	 * @param alias 新资源别名
	 * @param desc 新资源描述
	 * @return 新生成的资源ID
	 */
	public String duplicate(String toId, String srcId, String name, String alias, String desc) {
		String newId = "";
		CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();

		CatalogElement srcElement = catalogTreeModule.getCatalogElementById(srcId);
		// The read check on the source runs before the target is checked for existence, so a
		// missing target is reported only to a caller who may read the source.
		CatalogElement toElement = catalogTreeModule.getCatalogElementById(toId);

		// 检查源资源是否存在
		if (srcElement == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND)
				.setDetail(srcId);

		// 检查用户是否有读取源资源的权限
		catalogTreeModule.assertAccessible(srcId, PurviewType.READ);
		// 检查目标父资源是否存在
		if (toElement == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND)
					.setDetail(toId);

		// 检查目标资源类型是否支持复制
		if (!toElement.getType().equals("JAVA_DATASOURCE")
				&& !toElement.isFolder()
				&& !toElement.getType().equals("BUSINESS_THEMES")
				&& !toElement.getType().equals("CHART_THEME"))
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_TYPE_ERROR)
					.setDetail(toId);
		// 检查用户是否有写入目标资源的权限
		if ( !catalogTreeModule.isAccessible(toId, PurviewType.WRITE) ) {
			// The error detail names the target by alias, falling back to its name when the alias
			// is null or empty.
			String toName = toElement.getAlias();
			if (StringUtil.isNullOrEmpty(toName)) {
				toName = toElement.getName();
			}
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION)
					.setDetail(" "+ StringUtil.getLanguageValue("You") + " " + toName + " "
							+ StringUtil.getLanguageValue("Thereisno") + StringUtil.getLanguageValue("Leftdoublequote") + PurviewType.WRITE.getAlias()
							+ StringUtil.getLanguageValue("Rightdoublequote") +StringUtil.getLanguageValue("Permission"));
		}

		// 处理文件夹资源复制
		if (srcElement.isFolder() ) {
			boolean find = false;
			// 查找是否有专用复制器处理该文件夹
			for ( Duplicator duplicator : duplicators ) {
				// There is no break: every accepting duplicator runs, each followed by all cascade
				// duplicators and a metadata document, and with two accepting, newId is the second
				// one's id.
				if ( duplicator.accept(srcElement) ) {
					newId = duplicator.duplicate(toElement, srcElement, name, alias, desc);
					// 执行级联复制
					for (CascadeDuplicator cascadeDuplicator : cascadeDuplicators){
						cascadeDuplicator.duplicate(toElement, srcElement, newId, name, alias, desc);
					}
					find = true;
					// 添加文档到元数据模块
					CatalogTreeModule.getInstance().getMetadataModule().addDocument(newId);
				}
			}
			// 如果没有专用复制器，使用默认方式复制文件夹
			if ( !find) {
				// The default folder copy gets a fresh UUID. Each child is then copied through
				// duplicate, which repeats every access and type check. A failing child stops the
				// loop and leaves earlier copies in place. A folder cannot be copied into itself or
				// its own descendant, where the copy would be copied again without end.
				for (CatalogElement element : catalogTreeModule.getCatalogElementPath(toId)) {
					if (element.getId().equals(srcId))
						throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_TYPE_ERROR).setDetail(srcId);
				}
				// Unlike the duplicator branch, this copy runs no cascade duplicators and adds no
				// metadata document for the folder itself.
				CatalogElement folder = catalogTreeModule.duplicateCatalogElement(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
				newId = folder.getId();
				for ( CatalogElement child : catalogTreeModule.getAllChildElements(srcId) )  {
					// Each child keeps its own name, alias and description; only its parent
					// changes to the new folder.
					duplicate(folder.getId(), child.getId(), child.getName(), child.getAlias(), child.getDesc());
				}
			}
		} else {
			// 处理非文件夹资源复制
			CatalogElement srcParent = catalogTreeModule.getParentCatalogElement(srcId);
			// A non-folder with no parent is rejected. Then the parent's type must equal the
			// target's or form one of the pairs DEFAULT_TREENODE/SELF_TREENODE or
			// PORTAL_PAGE/SELF_PORTAL_PAGE in either direction; e.g. a resource under a
			// DEFAULT_TREENODE folder may go to a SELF_TREENODE target but not to a
			// BUSINESS_THEMES one.
			if (srcParent == null) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_TYPE_ERROR)
						.setDetail(srcId);
			}

			// 检查父资源和目标资源类型是否匹配
			if (   !srcParent.getType().equals( toElement.getType() ) &&
				 !(srcParent.getType().equals("DEFAULT_TREENODE") && toElement.getType().equals("SELF_TREENODE")) &&
				 !(srcParent.getType().equals("SELF_TREENODE") && toElement.getType().equals("DEFAULT_TREENODE")) &&
				 !(srcParent.getType().equals("PORTAL_PAGE") && toElement.getType().equals("SELF_PORTAL_PAGE")) &&
				 !(srcParent.getType().equals("SELF_PORTAL_PAGE") && toElement.getType().equals("PORTAL_PAGE")))
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_TYPE_ERROR).setDetail(srcId);

			// 使用专用复制器复制资源
			boolean find = false;
			for ( Duplicator duplicator : duplicators ) {
				if ( duplicator.accept(srcElement) ) {
					newId = duplicator.duplicate(toElement, srcElement, name, alias, desc);
					// Offline parameters are copied from the source id to the new id before the
					// cascades run, once per accepting duplicator.
					catalogTreeModule.duplicateOfflineParam(srcId, newId);
					// 执行级联复制
					for (CascadeDuplicator cascadeDuplicator : cascadeDuplicators){
						cascadeDuplicator.duplicate(toElement, srcElement, newId, name, alias, desc);
					}
					find = true;
					// 添加文档到元数据模块
					CatalogTreeModule.getInstance().getMetadataModule().addDocument(newId);
				}
			}
			// 如果没有找到合适的复制器，抛出异常
			if ( !find) {
				// A non-folder must be accepted by a duplicator; there is no default copy as there
				// is for folders.
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_TYPE_ERROR).setDetail(srcId);
			}
		}
		return newId;
	}

	/**
	 * 执行级联复制操作
	 * @param toElement 目标资源
	 * @param srcElement 源资源
	 * @param id 资源ID
	 * @param name 资源名称
	 * @param alias 资源别名
	 * @param desc 资源描述
	 */
	public void doCascadeDuplicator(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias, String desc){
		// Runs only the cascade step, in registration order, for an id the caller created by other
		// means.
		for (CascadeDuplicator cascadeDuplicator : cascadeDuplicators){
			cascadeDuplicator.duplicate(toElement, srcElement, id, name, alias, desc);
		}
	}

	/**
	 * 检查指定资源是否支持复制操作
	 * @param srcId 源资源ID
	 * @return 支持复制返回true，否则返回false
	 */
	public boolean supportsCopy(String srcId) {
		CatalogElement srcElement = CatalogTreeModule.getInstance().getCatalogElementById(srcId);
		if (srcElement == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND)
				.setDetail(srcId);

		// 检查是否有专用复制器支持该资源
		for ( Duplicator duplicator : duplicators ) {
			// Answers only whether some copy path exists: no permission, target or parent-type
			// check from duplicate is applied here.
			if ( duplicator.accept(srcElement) ) {
				return true;
			}
		}
		// 文件夹默认支持复制
		if ( srcElement.isFolder() ) {
			return true;
		}
		return false;
	}
}
