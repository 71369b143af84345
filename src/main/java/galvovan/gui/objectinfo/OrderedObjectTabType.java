package galvovan.gui.objectinfo;

/**
 * 
 *	Store the information about a tab. 
 * 
 *
 */
public class OrderedObjectTabType {
	
	/**
	 * Each constant carries the resource bundle key used to look up its tab's label, so a changed
	 * key string must still exist in the bundle.
	 */
	public enum TabType {
		Title("InfoPanel.title"),
		Documents("InfoPanel.documents"),
		Relationships("InfoPanel.relations"),
		Participates("InfoPanel.participatesIn"),
		Permissions("InfoPanel.permissions"),
		Properties("InfoPanel.properties"),
		Revision("InfoPanel.revision"),
		Descriptions("InfoPanel.descriptions"),
		Lists("InfoPanel.customRelations");
		
        TabType(String resourceBundleKey) {
            this.resourceBundleKey = resourceBundleKey;
        }

        private String resourceBundleKey;
        
        /**
         * Get the resource bundle key for the tab
         * @return
         */
        public String getResourceBundleKey(){
        	return resourceBundleKey;
        	
        }
	}
	/**
	 * Is the tab visible
	 */
	private boolean visible;
	/**
	 * Position in window
	 */
	private int order;
	/**
	 * Type of tab
	 */
	private TabType type;
	
	/**
	 * Nothing checks the values: type may be null, and order may be negative or shared with
	 * another tab.
	 */
	public OrderedObjectTabType(TabType type, boolean visible, int order) {
		this.visible = visible;
		this.order = order;
		this.type = type;
	}
	
	/**
	 * order of the tab
	 * @return
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * Type of the tab
	 * @return
	 */
	public TabType getType() {
		return type;
	}
	
	/**
	 * Is the tab visible
	 * @return
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * set the order of the tab
	 * @param order
	 */
	public void setOrder(int order) {
		this.order = order;
	}
	
	/**
	 * set the type of the tab
	 * @param type
	 */
	public void setType(TabType type) {
		this.type = type;
	}
	
	/**
	 * set visibility of the tab
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
}
