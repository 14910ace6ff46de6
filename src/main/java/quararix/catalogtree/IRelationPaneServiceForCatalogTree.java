/*
 * Declares one module operation that takes a resource tree node.
 */
package quararix.catalogtree;

import quararix.framework.IModule;

/**
 * 目录树对关联面板服务的依赖接口
 */
public interface IRelationPaneServiceForCatalogTree extends IModule{
    void clearAllLinksExcludingSiblings(ResourceTreeNode node);
}
