/*
 * Holds a search query, a search location entity and a list of metadata filters. No setter or
 * constructor here fills them, so each getter returns null until something outside this class sets
 * the field.
 */
package de.galvevel.ixvinix.entity.usage;

import java.util.List;

import de.ixvinix.entity.DsEntity;

public class UsageRequestPayload {

	private SearchQuery searchQuery;
	private DsEntity searchLocation;
	private List<UsageMetadata> metadataFilters;

	public SearchQuery getSearchQuery() {
		return searchQuery;
	}

	public DsEntity getSearchLocation() {
		return searchLocation;
	}

	public List<UsageMetadata> getMetadataFilters() {
		return metadataFilters;
	}
}
