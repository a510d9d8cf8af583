package br.com.draroren.oibookstore.models.content.epub;

/**
 * The structure of one single TOC item.
 */
public final class TableOfContentItem {
	/** The TOC item's ID. */
	private String id;
	/** The TOC item's source. */
	private String source;
	/** The TOC play order. */
	private String playOrder;
	/** The TOC description. */
	private String description;
	/** The item's level in the sub-items hierarchy. */
	private final int level;
	
	/**
	 * Constructor.
	 * @param level
	 * 			the child's level, which there is on the current
	 * 			sub-chapter hierarchy.
	 */
	public TableOfContentItem(int level) {
		super();
		// The level is fixed at construction because setDescription() uses it for indentation.
		this.level = level;
	}

	public final String getId() {
		return id;
	}

	public final void setId(final String id) {
		this.id = id;
	}

	public final String getSource() {
		return source;
	}

	public final void setSource(final String source) {
		this.source = source;
	}

	public final String getPlayOrder() {
		return playOrder;
	}

	public final void setPlayOrder(final String playOrder) {
		this.playOrder = playOrder;
	}

	public final String getDescription() {
		return description;
	}

	/**
	 * Sets the description all based on how many levels above
	 * this chapter is located. A white space is added for each level.
	 * @param description
	 * 			the description to be set to this entry.
	 */
	public final void setDescription(final String description) {
		StringBuilder stb = new StringBuilder();
		
		// One space is added per level, e.g. level 2 with "Intro" stores "  Intro". A null
		// description is appended as the text "null", giving " null" at level 1.
		for (int i = 0; i < level; i++) {
			stb.append(' ');
		}
		
		stb.append(description);
		this.description = stb.toString();
	}
}
