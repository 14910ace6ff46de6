/*
 * Stand-in for the product's relation pane service, which is not part of this program. Link views
 * and their links do not exist here, so there is no link to clear.
 */
package quararix.relationpane;

import org.apache.log4j.Logger;

import quararix.catalogtree.IRelationPaneServiceForCatalogTree;
import quararix.catalogtree.ResourceTreeNode;

public class RelationPaneService implements IRelationPaneServiceForCatalogTree {
	private static final Logger log = Logger.getLogger(RelationPaneService.class);

	public void activate() {
	}

	public void clearAllLinksExcludingSiblings(ResourceTreeNode node) {
		log.debug("No links to clear for " + node.getId());
	}
}
