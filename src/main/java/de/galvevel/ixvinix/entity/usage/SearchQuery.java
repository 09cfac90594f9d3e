package de.galvevel.ixvinix.entity.usage;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Text search options; caseSensitive defaults to false. Text of only whitespace counts as empty,
 * and isEmpty is not serialized.
 */
public class SearchQuery {

	private String searchText;
	private boolean caseSensitive;

	public String getSearchText() {
		return searchText;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** True when there is no text to search for. */
	@JsonIgnore
	public boolean isEmpty() {
		return searchText == null || searchText.isBlank();
	}
}
