/*
 * Searches stored usage text in the database and returns the matches grouped by the entity that
 * holds them, each group with a slash-separated path, and separately lists usage metadata.
 * readUsage picks a search scope from the type of the search location, builds SQL from getBaseSql,
 * a scope clause and ORDER_BY, and binds parameters in the same order their placeholders were
 * appended. Each result row goes through mapUsage, which folds rows into UsageGroups keyed by
 * DsEntity. fillPaths then resolves every group's path over one pooled connection, with a cache
 * that all path lookups of one request share. readUsageMetadata reads metadata rows and, when
 * filtered by entity type, recurses into the child entity types.
 */
package de.galvevel.ixvinix.service.usage;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.DsEntity;
import de.ixvinix.entity.DsEntityType;
import de.galvevel.ixvinix.entity.usage.SearchQuery;
import de.galvevel.ixvinix.entity.usage.Usage;
import de.galvevel.ixvinix.entity.usage.UsageGroup;
import de.galvevel.ixvinix.entity.usage.UsageMetadata;
import de.galvevel.ixvinix.entity.usage.UsageMetadataRequestPayload;
import de.galvevel.ixvinix.entity.usage.UsageRequestPayload;
import de.galvevel.ixvinix.entity.usage.UsageResponsePayload;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * USAGE SEARCH SERVICE
 */
@Service
public class UsageService {
	/**
	 * Every search query starts from this text, and getBaseSql always appends the WHERE clause
	 * after it. mapUsage reads these columns by name, so renaming a column here also means
	 * changing mapUsage.
	 */
	private static final String USAGE_SEARCH_BASE_SQL =
			  "SELECT distinct location\n"
					  + "     , field\n"
					  + "     , element_name\n"
					  + "     , location_key1\n"
					  + "     , location_type\n"
					  + "     , location_key2\n"
					  + "     , location_key3\n"
					  + "     , parent_id\n"
					  + "     , parent_type\n"
					  + "     , ixvinix_usage\n"
					  + "  FROM vw_ixvinix_usage\n";

	/**
	 * Appended last by every search. mapUsage keeps groups in insertion order, so groups come out
	 * in the order of each entity's first row under this sort.
	 */
	private static final String ORDER_BY = " ORDER BY location, location_key1, location_type, location_key2, location_key3, field\n";
	/**
	 * Both placeholders take the same parent folder id; only the sheetAsParent path of
	 * readUsageSubtree binds the second one. The first half returns child folders and the second
	 * returns diagram groups in the folder that have at least one action row, so a group without
	 * actions is never collected. Both halves name their column parent_id, and UNION ALL keeps
	 * repeats between them.
	 */
	private static final String FIND_TRANSACTION_SUBFOLDER_SQL =
			"\t\t\t\t SELECT DISTINCT sqts_diagram_folder_id parent_id\n"
					+ "\t\t\t\t FROM vv_sqts_diagram_folder fo\n"
					+ "\t\t\t\t WHERE fo.sqts_parent_diagram_folder_id = ?\n"
					+ "\t\t\t\t UNION ALL\n"
					+ "\t\t\t\t SELECT DISTINCT grp.sqts_diagram_group_id parent_id\n"
					+ "\t\t\t\t FROM vv_sqts_diagram_group grp\n"
					+ "\t\t\t\t JOIN vv_sqts_action act ON grp.sqts_diagram_group_id = act.sqts_diagram_group_id\n"
					+ "\t\t\t\t WHERE grp.sqts_diagram_folder_id = ?\n";
	/**
	 * One placeholder for the parent folder id, so it is used with sheetAsParent false.
	 */
	private static final String FIND_ARTIFACT_SUBFOLDER_SQL = "\t\t\t\tSELECT folder_id\n"
			+ "\t\t\t\t  FROM vv_ixvinix_folder\n"
			+ "\t\t\t\t WHERE folder_parent_folder_id = ?\n";
	/**
	 * One placeholder for the parent batch folder id, so it is used with sheetAsParent false.
	 */
	private static final String FIND_BATCH_SUBFOLDER_SQL = "\t\t\t\tSELECT DISTINCT sqts_batch_folder_id\n"
			+ "\t\t\t\t  FROM vv_sqts_batch_folder\n"
			+ "\t\t\t\t WHERE sqts_parent_batch_folder_id = ?\n";
	/**
	 * The single placeholder takes the abbreviation of the entity type whose child metadata is
	 * wanted.
	 */
	public static final String SELECT_USAGE_METADATA_WITH_ENTITY_TYPE = "\t\tSELECT DISTINCT\n"
			+ "\t\t    location\n"
			+ "\t\t  , field\n"
			+ "\t\t  , entity_type\n"
			+ "\t\t  , parent_entity_type\n"
			+ "\t\t FROM vw_ixvinix_usage_metadata\n"
			+ "   WHERE parent_entity_type = ?\n"
			+ "ORDER BY location, field\n";
	/**
	 * Has no placeholder, so getUsageMetadata binds nothing when no entity type is given.
	 */
	public static final String SELECT_USAGE_METADATA = "\t\t\t\t\tSELECT DISTINCT\n"
			+ "\t\t\t\t\t    location\n"
			+ "\t\t\t\t\t  , field\n"
			+ "\t\t\t\t\t  , entity_type\n"
			+ "\t\t\t\t\t  , parent_entity_type\n"
			+ "\t\t   FROM vw_ixvinix_usage_metadata\n"
			+ "   ORDER BY location, field\n";

	/**
	 * The presence of an entity type in the payload decides both the SQL and whether
	 * getUsageMetadata recurses. Result order is the order rows were first added to the set, and
	 * rows equal to an earlier one are dropped by the set.
	 */
	public static ServerResponse readUsageMetadata (ServerRequest serverRequest) throws SQLException, IOException {
		UsageMetadataRequestPayload payload = serverRequest.getPayload(UsageMetadataRequestPayload.class);
		DsEntityType dsEntityType = payload.getDsEntityType();

		String sql;
		if (dsEntityType != null) {
			sql = SELECT_USAGE_METADATA_WITH_ENTITY_TYPE;
		} else {
			sql = SELECT_USAGE_METADATA;
		}

		// One set is passed down through every recursion level, so all levels add to the same
		// result.
		Set<UsageMetadata> metadataSet = new LinkedHashSet<>();
		getUsageMetadata (sql, dsEntityType, metadataSet);

		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());
		serverResponse.setPayloadByObject(new ArrayList<>(metadataSet));
		return serverResponse;
	}

	/**
	 * The recursive call sits inside the row loop, so a child type's rows are added right after
	 * the row that named it, giving depth-first order. Each level opens its own pooled connection
	 * while the caller's is still open.
	 */
	private static void getUsageMetadata (String sql, DsEntityType dsEntityType, Set<UsageMetadata> metadataSet) throws SQLException {
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
				// Only the filtered SQL has a placeholder, so binding it for the unfiltered SQL
				// would fail.
				if (dsEntityType != null)
					preparedStatement.setString(1, String.valueOf(dsEntityType.abbreviation()));

				ResultSet resultSet = preparedStatement.executeQuery ();
				while (resultSet.next()) {
					UsageMetadata usageMetadata = new UsageMetadata(
							resultSet.getString("location")
							, resultSet.getString("field")
							, resultSet.getString("entity_type")
							, resultSet.getString("parent_entity_type")
					);
					metadataSet.add(usageMetadata);
					String parentEntityType = usageMetadata.getParentEntityType ();
					String entityType = usageMetadata.getEntityType ();
					// Recursion follows child entity types down the metadata tree; a row whose
					// parent and child types are equal would call itself forever. Longer cycles
					// through several types are not caught here.
					// Only a search by entity type recurses: the search without one has read every row.
					if (
							dsEntityType != null
							&& parentEntityType != null
							&& !parentEntityType.equals(entityType) // prevent infinite recursion
					) {
						// The row's child type becomes the next parent filter: a row with parent
						// type A and entity type B leads to a query for rows whose
						// parent_entity_type is B.
						getUsageMetadata(sql, DsEntityType.fromAbbreviation(entityType), metadataSet);
					}
				}
			}
		}
	}

	/**
	 * Placeholder order is fixed: the search text is always placeholder 1, then two per metadata
	 * filter. With two filters this yields "... LIKE ? AND ((location = ? AND field = ?) OR
	 * (location = ? AND field = ?))", placeholders 1 to 5, so a caller's own parameters start at
	 * 6. The search query must be non-null; readUsage only reaches here when it is.
	 */
	private static String getBaseSql (UsageRequestPayload payload) {
		StringBuilder sb = new StringBuilder(USAGE_SEARCH_BASE_SQL);
		sb.append(" WHERE ");

		if (payload.getSearchQuery().isCaseSensitive()) {
			sb.append("ixvinix_usage LIKE ?");
		}
		else {
			// Upper-casing both the column and the pattern makes the LIKE match ignore case.
			sb.append("UPPER(ixvinix_usage) LIKE UPPER(?)");
		}

		// A null or empty list adds no clause; every caller's binding loop tests the same
		// condition, so the placeholder and parameter counts stay equal.
		if (payload.getMetadataFilters() != null && !payload.getMetadataFilters().isEmpty()) {
			sb.append (" AND (");
			for (int i = 0; i < payload.getMetadataFilters().size(); i++) {
				if (i > 0) {
					sb.append (" OR ");
				}
				sb.append ("(location = ? AND field = ?)");
			}
			sb.append (")");
		}

		return sb.toString();
	}
	private static String getOrderBy () {
		return ORDER_BY;
	}

	/**
	 * A null search location throws IllegalArgumentException before anything else. A null or empty
	 * query still returns a response, with an empty group list. Otherwise the location's type
	 * selects one search; CONNECTION runs three and merges them through the set.
	 */
	public static ServerResponse readUsage (ServerRequest serverRequest) throws SQLException, IOException {
		UsageRequestPayload payload = serverRequest.getPayload(UsageRequestPayload.class);
		SearchQuery searchQuery = payload.getSearchQuery();
		DsEntity searchLocation = payload.getSearchLocation();

		if (searchLocation == null) {
			throw new IllegalArgumentException("Search location is null");
		}

		Set<UsageGroup> usages = new LinkedHashSet<>();
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());

		if (searchQuery != null && !searchQuery.isEmpty()) {
			// The same key is the root for every subtree search below; readUsageSubtree treats it
			// as a folder id only when it is above 1, otherwise it restricts by parent type alone.
			Long rootId = searchLocation.getLocationKey1();

			DsEntityType entityType = searchLocation.getDsEntityType();
			if (entityType == DsEntityType.CONNECTION) {
				// Handle DsEntity.CONNECTION
				usages.addAll(readUsageSubtree(payload, rootId, FIND_ARTIFACT_SUBFOLDER_SQL, DsEntityType.ARTIFACT_FOLDER));
				usages.addAll(readUsageSubtree(payload, rootId, true, FIND_TRANSACTION_SUBFOLDER_SQL, DsEntityType.FOLDER, DsEntityType.SHEET));
				usages.addAll(readUsageSubtree(payload, rootId, FIND_BATCH_SUBFOLDER_SQL, DsEntityType.BATCH_FOLDER));
			} else if (entityType == DsEntityType.ARTIFACT_FOLDER) {
				// Handle DsEntity.ARTIFACT_FOLDER
				usages.addAll(readUsageSubtree(payload, rootId, FIND_ARTIFACT_SUBFOLDER_SQL, entityType));
			} else if (entityType == DsEntityType.FOLDER) {
				// Handle DsEntity.FOLDER
				usages.addAll(readUsageSubtree(payload, rootId, true, FIND_TRANSACTION_SUBFOLDER_SQL, DsEntityType.FOLDER, DsEntityType.SHEET));
			} else if (entityType == DsEntityType.SHEET) {
				// Handle DsEntity.SHEET
				usages.addAll(readSheetUsage(payload, searchLocation));
			} else if (entityType == DsEntityType.BATCH_FOLDER) {
				// Handle DsEntity.BATCH_FOLDER
				usages.addAll(readUsageSubtree(payload, rootId, FIND_BATCH_SUBFOLDER_SQL, entityType));
			} else if (entityType == DsEntityType.PROJECT_FOLDER) {
				// Handle DsEntity.PROJECT_FOLDER
				usages.addAll(readProjectUsage(payload, rootId));
			} else {
				// Default case - search all usages
				usages.addAll(readUsageAll(payload));
			}
		}
		// Paths are filled after all searches are merged, so each group is looked up once, however
		// many searches found it.
		UsageResponsePayload responsePayload = new UsageResponsePayload(new ArrayList<>(usages));
		fillPaths (responsePayload.getUsageGroups());
		serverResponse.setPayloadByObject(responsePayload);
		return serverResponse;
	}

	/**
	 * Restricts matches to rows whose parent is the sheet itself. Bind order follows the SQL:
	 * search text, filter pairs, then parent type and parent id; with no filters these are
	 * placeholders 1, 2 and 3.
	 */
	private static List<UsageGroup> readSheetUsage (UsageRequestPayload payload, DsEntity location) throws SQLException {
		SearchQuery searchQuery = payload.getSearchQuery();
		Map<DsEntity, UsageGroup> map = new LinkedHashMap<>();
		Long locationKey1 = location.getLocationKey1();

		String sql = getBaseSql(payload) + " AND parent_type = ? AND parent_id = ?" + getOrderBy();
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
			int paramIndex = 1;
			//set the search text placeholder
			preparedStatement.setString(paramIndex++, "%" + searchQuery.getSearchText() + "%");
			// Add metadata filters after setting the ixvinix_usage parameter
			if (payload.getMetadataFilters() != null && !payload.getMetadataFilters().isEmpty()) {
				for (UsageMetadata filter : payload.getMetadataFilters()) {
					preparedStatement.setString(paramIndex++, filter.getLocation());
					preparedStatement.setString(paramIndex++, filter.getField());
				}
			}
			preparedStatement.setObject (paramIndex++, location.getDsEntityType().abbreviation ());
			// setLong takes a primitive, so the location's first key must be non-null here.
			preparedStatement.setLong (paramIndex, locationKey1);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					mapUsage(resultSet, map);
				}
			}
		}
		return new ArrayList<>(map.values());
	}

	/**
	 * Restricts to rows whose location type is one of the three literal codes, and also to one
	 * project when projectId is non-null; a null id searches rows of those types in every project.
	 * The id placeholder is appended last, so it is bound last, only when present.
	 */
	private static List<UsageGroup> readProjectUsage (UsageRequestPayload payload, Long projectId) throws SQLException {
		SearchQuery searchQuery = payload.getSearchQuery();
		Map<DsEntity, UsageGroup> map = new LinkedHashMap<>();

		StringBuilder sb = new StringBuilder(getBaseSql(payload));
		sb.append(" AND location_type IN ('P', 'J', 'p')");
		if (projectId != null) {
			sb.append(" AND location_key1 = ?");
		}
		sb.append(getOrderBy());

		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement preparedStatement = conn.prepareStatement(sb.toString())) {
			int paramIndex = 1;
			//set the search text placeholder
			preparedStatement.setString(paramIndex++, "%" + searchQuery.getSearchText() + "%");
			// Add metadata filters after setting the ixvinix_usage parameter
			if (payload.getMetadataFilters() != null && !payload.getMetadataFilters().isEmpty()) {
				for (UsageMetadata filter : payload.getMetadataFilters()) {
					preparedStatement.setString(paramIndex++, filter.getLocation());
					preparedStatement.setString(paramIndex++, filter.getField());
				}
			}
			if (projectId != null) {
				preparedStatement.setLong (paramIndex, projectId);
			}
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					mapUsage(resultSet, map);
				}
			}
		}
		return new ArrayList<>(map.values());
	}

	/**
	 * Passes sheetAsParent false, matching subfolder SQL that has a single placeholder.
	 */
	private static List<UsageGroup> readUsageSubtree(UsageRequestPayload payload, Long rootId, String findSubfolderSql, DsEntityType type) throws SQLException {
		return readUsageSubtree (payload, rootId, false, findSubfolderSql, type);
	}

	/**
	 * Works in one of two modes. With a root id above 1, it collects the root and every folder
	 * below it and filters by parent_id IN that list. For example, root 10 with children 11 and
	 * 12, where 12 has child 13, gives [10, 11, 12, 13] and four placeholders. Otherwise it
	 * filters by parent_type in the given types, and with no types it adds no scope at all.
	 */
	private static List<UsageGroup> readUsageSubtree(UsageRequestPayload payload, Long rootId, boolean sheetAsParent, String findSubfolderSql, DsEntityType... type) throws SQLException {
		SearchQuery searchQuery = payload.getSearchQuery();
		Map<DsEntity, UsageGroup> map = new LinkedHashMap<>();
		List<Long> allFolderIds = new ArrayList<>();
		StringBuilder sb = new StringBuilder(getBaseSql(payload));
		// A null root, 0 or 1 all take the parent-type branch.
		boolean isSubFolderSearch = rootId != null && rootId > 1;
		if (isSubFolderSearch) {
			// IMPORTANT: add starting id because it contains usage that we search for
			allFolderIds.add (rootId);
			findAllFoldersInSubtree(rootId, sheetAsParent, findSubfolderSql, allFolderIds);
			// One placeholder per collected id; these follow the search and filter placeholders.
			String placeholders = String.join(",", Collections.nCopies(allFolderIds.size(), "?"));
			sb.append (" AND parent_id IN (").append(placeholders).append(")");
		} else {
			// no subfolder id in rootId: restrict by parent type only
			if (type != null && type.length > 0) {
				sb.append (" AND parent_type in ('");
				for (DsEntityType t : type) {
					sb.append(t.abbreviation ()).append("','");
				}
				// Each type appends its abbreviation and "','", so two types X and Y give
				// "('X','Y','"; removing the last two characters leaves "('X','Y'" and the closing
				// parenthesis completes the list.
				sb.deleteCharAt(sb.length()-1);
				sb.deleteCharAt(sb.length()-1);
				sb.append (")");
			}
		}
		sb.append (getOrderBy());
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement preparedStatement = conn.prepareStatement(sb.toString())) {
			int paramIndex = 1;
			//set the search text placeholder
			preparedStatement.setString(paramIndex++, "%" + searchQuery.getSearchText() + "%");
			// Add metadata filters after setting the ixvinix_usage parameter
			if (payload.getMetadataFilters() != null && !payload.getMetadataFilters().isEmpty()) {
				for (UsageMetadata filter : payload.getMetadataFilters()) {
					preparedStatement.setString (paramIndex++, filter.getLocation());
					preparedStatement.setString (paramIndex++, filter.getField());
				}
			}
			// If this is a subfolder search, bind location IDs for the subfolders
			if (isSubFolderSearch) {
				for (Long id : allFolderIds) {
					preparedStatement.setLong (paramIndex++, id);
				}
			}
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					mapUsage(resultSet, map);
				}
			}
		}
		return new ArrayList<>(map.values());
	}

	/**
	 * Applies only the search text and metadata filters, with no location scope.
	 */
	private static List<UsageGroup> readUsageAll(UsageRequestPayload payload) throws SQLException {
		SearchQuery searchQuery = payload.getSearchQuery();
		Map<DsEntity, UsageGroup> map = new LinkedHashMap<>();

		// Build the SQL query for a complete search without subtree filters
		String sql = getBaseSql(payload) + getOrderBy();

		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
			// Set parameter for search text
			int paramIndex = 1;
			preparedStatement.setString(paramIndex++, "%" + searchQuery.getSearchText() + "%");

			// Add metadata filter parameters if they exist
			if (payload.getMetadataFilters() != null && !payload.getMetadataFilters().isEmpty()) {
				for (UsageMetadata filter : payload.getMetadataFilters()) {
					preparedStatement.setString (paramIndex++, filter.getLocation());
					preparedStatement.setString (paramIndex++, filter.getField());
				}
			}

			// Execute query and process results
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					mapUsage(resultSet, map);
				}
			}
		}

		return new ArrayList<>(map.values());
	}

	/**
	 * Walks the tree depth-first: each folder's direct children are added before any of them is
	 * searched, and each visited folder costs one query on its own pooled connection. Nothing here
	 * records visited ids, so the parent links are taken to form a tree. For root 10 the list goes
	 * [10], then [10, 11, 12], then [10, 11, 12, 13].
	 */
	private static void findAllFoldersInSubtree(Long rootId, boolean sheetAsParent, String findSubfolderSql, List<Long> foldersInSubtree) throws SQLException {
		List<Long> subfolders = findFoldersInSubtree(rootId, sheetAsParent, findSubfolderSql);

		if (!subfolders.isEmpty()) {
			foldersInSubtree.addAll(subfolders);
			for (Long folderId : subfolders) {
				findAllFoldersInSubtree(folderId, sheetAsParent, findSubfolderSql, foldersInSubtree); // Recursive call for nested subfolders
			}
		}
	}

	/**
	 * Column 1 is read by position, since the subfolder queries name their column differently. A
	 * SQL NULL id reads as 0 through getLong.
	 */
	private static List<Long> findFoldersInSubtree(Long rootId, boolean sheetAsParent, String findSubfolderSql) throws SQLException {
		List<Long> folders = new ArrayList<>();

		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement preparedStatement = conn.prepareStatement(findSubfolderSql)) {
			preparedStatement.setLong(1, rootId);
			if (sheetAsParent) {
				// The transaction SQL takes the same parent id in both halves of its union.
				preparedStatement.setLong(2, rootId);
			}
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					folders.add(resultSet.getLong(1));
				}
			}
		}

		return folders;
	}



	/**
	 * Turns one result row into a Usage and files it under the group for its entity. getLong
	 * returns 0 for SQL NULL, so wasNull restores null for the first and third keys. The first row
	 * for an entity fixes the group's location and element name; later rows only add usages the
	 * list does not yet contain, as judged by Usage's equals. Rows that differ only in columns a
	 * Usage does not keep, such as parent_id, would otherwise add the same usage twice.
	 */
	private static void mapUsage (ResultSet resultSet, Map<DsEntity, UsageGroup> usageGroupListMap) throws SQLException {
		Usage usage = new Usage();
		String ixvinixUsage = resultSet.getString ("ixvinix_usage");
		String field = resultSet.getString ("field");
		String location = resultSet.getString ("location");
		String elementName = resultSet.getString ("element_name");
		Long key1 = resultSet.getLong ("location_key1");
		if (resultSet.wasNull())
			key1 = null;
		String key2 = resultSet.getString ("location_key2");
		Long key3 = resultSet.getLong ("location_key3");
		if (resultSet.wasNull())
			key3 = null;
		DsEntityType entityType = DsEntityType.fromAbbreviation (resultSet.getString ("location_type"));

		usage.setIxvinixUsage(ixvinixUsage);
		usage.setField(field);
		usage.setType(entityType);

		DsEntity dsEntity = new DsEntity(entityType, key1, key2, key3);
		UsageGroup usageGroup = usageGroupListMap.computeIfAbsent(dsEntity, k -> {
			UsageGroup group = new UsageGroup();

			group.setDsEntity(dsEntity);
			group.setLocationName (location);
			group.setElementName(elementName);
			group.setUsages (new ArrayList<>());
			return group;
		});

		List<Usage> usages = usageGroup.getUsages();
		if (!usages.contains(usage)) {
			usages.add(usage);
		}
	}

	/**
	 * One connection serves every lookup, and the cache lives only for this call, so a folder
	 * shared by several groups is queried once per request.
	 */
	private static void fillPaths (List<UsageGroup> usageGroups) throws SQLException {
		Map<DsEntity, String> pathCache = new HashMap<>();
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			for (UsageGroup group : usageGroups) {
				group.setPath (getPath (group, pathCache, conn));
			}
		}
	}

	/**
	 * Only the first key is used as the id for each type. An entity or type that is null gives an
	 * empty path. The result, even an empty one, is cached under the group's entity, so a later
	 * group with an equal entity reuses it. Types without a branch fall back to the element name
	 * read in mapUsage.
	 */
	private static String getPath (UsageGroup group, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		DsEntity entity = group.getDsEntity();
		if (entity == null || entity.getDsEntityType() == null)
			return "";

		if (pathCache.containsKey(entity)) {
			return pathCache.get(entity);
		}

		String path;
		DsEntityType type = entity.getDsEntityType();
		Long id = entity.getLocationKey1();

		switch (type) {
		case SHEET:
			path = getSheetPath(id, pathCache, conn);
			break;
		case FOLDER:
			path = getFolderPath(id, pathCache, conn);
			break;
		case ACTION:
			path = getActionPath(id, pathCache, conn);
			break;
		case OBJECT:
			path = getObjectPath(id, pathCache, conn);
			break;
		case BATCH:
			path = getBatchPath(id, pathCache, conn);
			break;
		case BATCH_FOLDER:
			path = getBatchFolderPath(id, pathCache, conn);
			break;
		case ARTIFACT:
			path = getArtifactPath(id, pathCache, conn);
			break;
		case ARTIFACT_FOLDER:
			path = getArtifactFolderPath(id, pathCache, conn);
			break;
		case PROJECT:
			path = getProjectPath(id, conn);
			break;
		default:
			// For types not handled, use the element name
			path = group.getElementName();
		}

		pathCache.put(entity, path);
		return path;
	}

	/**
	 * Joins the folder path and the diagram group's name, for example "A/B" and "S" give "A/B/S".
	 * A missing group gives "", and a NULL folder id reads as 0 and is looked up as folder 0. The
	 * sheet's own path is not cached here, so each action or object under it repeats this query.
	 */
	private static String getSheetPath (Long sheetId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT sqts_diagram_group_name, sqts_diagram_folder_id FROM vv_sqts_diagram_group WHERE sqts_diagram_group_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, sheetId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					long folderId = rs.getLong(2);
					String parentPath = getFolderPath (folderId, pathCache, conn);
					return parentPath.isEmpty() ? name : parentPath + "/" + name;
				}
			}
		}
		return "";
	}

	/**
	 * Climbs the parent chain one query per level and caches each folder under its FOLDER entity,
	 * so siblings reuse the shared part. For folder 7 named "Sub" whose parent 3 is named "Root"
	 * and has no parent, folder 3 gives "Root" and folder 7 gives "Root/Sub". A missing folder
	 * returns "" and is not cached, so its child's path is the child's name alone.
	 */
	private static String getFolderPath(Long folderId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		DsEntity entity = new DsEntity(DsEntityType.FOLDER, folderId);
		if (pathCache.containsKey(entity)) {
			return pathCache.get(entity);
		}

		String sql = "SELECT sqts_diagram_folder_name, sqts_parent_diagram_folder_id FROM vv_sqts_diagram_folder WHERE sqts_diagram_folder_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					Long parentId = rs.getLong(2);
					if (rs.wasNull()) parentId = null;
					String path;
					// A NULL or 0 parent both end the climb, making this folder's name the whole
					// path.
					if (parentId == null || parentId == 0) {
						path = name;
					} else {
						String parentPath = getFolderPath(parentId, pathCache, conn);
						path = parentPath.isEmpty() ? name : parentPath + "/" + name;
					}
					pathCache.put(entity, path);
					return path;
				}
			}
		}
		return "";
	}

	/**
	 * The second column is the diagram group id, which retrievePathString resolves as a sheet
	 * path.
	 */
	private static String getActionPath(Long actionId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT action_name, sqts_diagram_group_id FROM vv_sqts_action WHERE sqts_action_id = ?";
		return retrievePathString(actionId, pathCache, conn, sql);
	}

	/**
	 * Uses the object's table name as the last path element, under the same sheet-based resolution
	 * as actions.
	 */
	private static String getObjectPath(Long objectId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT tab_name, sqts_diagram_group_id FROM vv_sqts_object WHERE sqts_object_id = ?";
		return retrievePathString(objectId, pathCache, conn, sql);
	}

	/**
	 * Shared by actions and objects: the query must return a name first and a diagram group id
	 * second. The name is appended to the sheet path, or stands alone when that path is empty; a
	 * missing row gives "".
	 */
	private static String retrievePathString(Long objectId, Map<DsEntity, String> pathCache, DsProxyConnection conn, String sql) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, objectId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					long sheetId = rs.getLong(2);
					String parentPath = getSheetPath(sheetId, pathCache, conn);
					return parentPath.isEmpty() ? name : parentPath + "/" + name;
				}
			}
		}
		return "";
	}

	/**
	 * Joins the batch folder path and the batch name; a missing batch gives "", and a NULL folder
	 * id reads as 0.
	 */
	private static String getBatchPath (Long batchId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT batch_name, sqts_batch_folder_id FROM vv_sqts_batch WHERE sqts_batch_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, batchId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					long folderId = rs.getLong(2);
					String parentPath = getBatchFolderPath(folderId, pathCache, conn);
					return parentPath.isEmpty() ? name : parentPath + "/" + name;
				}
			}
		}
		return "";
	}

	/**
	 * Same climb as getFolderPath over batch folders, cached under BATCH_FOLDER entities; a NULL
	 * or 0 parent ends the chain.
	 */
	private static String getBatchFolderPath (Long folderId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		DsEntity entity = new DsEntity(DsEntityType.BATCH_FOLDER, folderId);
		if (pathCache.containsKey(entity)) {
			return pathCache.get(entity);
		}

		String sql = "SELECT sqts_batch_folder_name, sqts_parent_batch_folder_id FROM vv_sqts_batch_folder WHERE sqts_batch_folder_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					Long parentId = rs.getLong(2);
					if (rs.wasNull()) parentId = null;
					String path;
					if (parentId == null || parentId == 0) {
						path = name;
					} else {
						String parentPath = getBatchFolderPath (parentId, pathCache, conn);
						path = parentPath.isEmpty() ? name : parentPath + "/" + name;
					}
					pathCache.put(entity, path);
					return path;
				}
			}
		}
		return "";
	}

	/**
	 * Joins the artifact folder path and the artifact name; a missing artifact gives "".
	 */
	private static String getArtifactPath (Long artifactId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT artifact_name, artifact_parent_id FROM vv_ixvinix_artifact WHERE artifact_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, artifactId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					long folderId = rs.getLong(2);
					String parentPath = getArtifactFolderPath (folderId, pathCache, conn);
					return parentPath.isEmpty() ? name : parentPath + "/" + name;
				}
			}
		}
		return "";
	}

	/**
	 * Same climb as getFolderPath over artifact folders, cached under ARTIFACT_FOLDER entities; a
	 * NULL or 0 parent ends the chain.
	 */
	private static String getArtifactFolderPath (Long folderId, Map<DsEntity, String> pathCache, DsProxyConnection conn) throws SQLException {
		DsEntity entity = new DsEntity(DsEntityType.ARTIFACT_FOLDER, folderId);
		if (pathCache.containsKey(entity)) {
			return pathCache.get(entity);
		}

		String sql = "SELECT folder_name, folder_parent_folder_id FROM vv_ixvinix_folder WHERE folder_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString(1);
					Long parentId = rs.getLong(2);
					if (rs.wasNull()) parentId = null;
					String path;
					if (parentId == null || parentId == 0) {
						path = name;
					} else {
						String parentPath = getArtifactFolderPath (parentId, pathCache, conn);
						path = parentPath.isEmpty() ? name : parentPath + "/" + name;
					}
					pathCache.put(entity, path);
					return path;
				}
			}
		}
		return "";
	}

	/**
	 * A project's path is its name alone, with no parent chain; getPath caches it, and a missing
	 * project gives "".
	 */
	private static String getProjectPath (Long projectId, DsProxyConnection conn) throws SQLException {
		String sql = "SELECT project_name FROM vv_ixvinix_project WHERE project_id = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, projectId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}
		return "";
	}
}
