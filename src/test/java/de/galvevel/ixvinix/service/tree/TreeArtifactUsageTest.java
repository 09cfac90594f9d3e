/*
 * Exercises folders and artifacts through the server requests addTreeElement,
 * readArtifactByEditTime, deleteArtifact, deleteFolder, readUsage and readUsageMetadata, and
 * directly through the injected TreeReadService. Small helpers build each request as JSON text
 * with String.formatted, parse it and unwrap the answer, so each test reads as a chain of calls
 * and assertions. Tests pick distinct ids in the 55xx range and names starting with I5 so that
 * their rows stay apart. Edit-time reads depend on sleeps around a captured timestamp to separate
 * two saved versions.
 */
package de.galvevel.ixvinix.service.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;

import de.galvevel.ixvinix.ServerTestBase;
import de.galvevel.ixvinix.json.JsonMapper;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.deployment.DeploymentEntity;
import de.ixvinix.entity.deployment.DsdbConverter;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.TreeElement;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.ixvinix.util.HJsonUtil;

class TreeArtifactUsageTest extends ServerTestBase {

	/**
	 * Content of a dsdb artifact: an object header for table CUSTOMER and a current version "2"
	 * with one data row (ID 1, NAME Ann), used both as artifact content and as direct converter
	 * input.
	 */
	private static final String DSDB = """
			{"object": {"type": "TABLE", "name": "CUSTOMER"},
			 "current": {"version": "2", "data": [{"object": {"type": "TABLE", "name": "CUSTOMER"}, "values": {"ID": 1, "NAME": "Ann"}}]}}""";

	@Autowired
	private TreeReadService treeReadService;

	private static JsonNode json(String text) throws Exception {
		return JsonMapper.getMapper().readTree(text);
	}

	/**
	 * parentId is formatted unquoted, so a null Long becomes the JSON literal null and makes a
	 * root folder; the name is inserted unescaped, so it must not contain quotes. Returns the
	 * whole answer, not just its payload.
	 */
	private JsonNode addFolder(long id, String name, Long parentId) throws Exception {
		return call("addTreeElement", json("{\"treeElement\": {\"kind\": \"folder\", \"id\": %d, \"name\": \"%s\", \"parentId\": %s, \"folderTypeId\": 1, \"deletable\": true}}"
				.formatted(id, name, parentId)));
	}

	/**
	 * A null id is formatted as JSON null and creates a new artifact, while an existing id saves a
	 * new version of that artifact, as the version test does; content is raw JSON inserted as is.
	 * Returns only the payload.
	 */
	private JsonNode addArtifact(Long id, String name, long parentId, long typeId, String content) throws Exception {
		return call("addTreeElement", json("{\"treeElement\": {\"kind\": \"artifact\", \"id\": %s, \"name\": \"%s\", \"description\": \"about %s\", \"parentId\": %d, \"artifactTypeId\": %d, \"artifactContent\": %s}}"
				.formatted(id, name, name, parentId, typeId, content))).get("payload");
	}

	private JsonNode readArtifact(long id, LocalDateTime at) throws Exception {
		// A null time is sent as JSON null and yields the current version; otherwise the
		// LocalDateTime's toString text is quoted as a JSON string.
		return call("readArtifactByEditTime", json("{\"artifactId\": %d, \"editTimeStamp\": %s}".formatted(id, at == null ? null : "\"" + at + "\"")));
	}

	/**
	 * key1 and filters are formatted unquoted, so null becomes JSON null; filters is a JSON array
	 * of location/field pairs restricting which fields may match. Returns payload.usageGroups, one
	 * group per matching element.
	 */
	private JsonNode readUsage(String text, boolean caseSensitive, String type, Long key1, String filters) throws Exception {
		return call("readUsage", json("{\"searchQuery\": {\"searchText\": \"%s\", \"caseSensitive\": %s}, \"searchLocation\": {\"dsEntityType\": \"%s\", \"locationKey1\": %s}, \"metadataFilters\": %s}"
				.formatted(text, caseSensitive, type, key1, filters))).get("payload").get("usageGroups");
	}

	@Test
	void artifactsAreSavedAndReadBackWithContentAndEarlierVersions() throws Exception {
		assertEquals("I5 Docs", addFolder(5501, "I5 Docs", null).get("payload").get("name").asText());
		// Throughout these tests, artifact type ids 3, 2 and 1 go with content kinds simple,
		// binary and dsdb.
		long text = addArtifact(null, "notes.txt", 5501, 3, "{\"kind\": \"simple\", \"artifactContent\": \"first\"}").get("id").asLong();
		long bin = addArtifact(null, "sheet.xlsx", 5501, 2, "{\"kind\": \"binary\", \"artifactContent\": \"AAECAw==\"}").get("id").asLong();
		JsonNode dsdb = addArtifact(null, "customer.dsdb", 5501, 1, "{\"kind\": \"dsdb\", \"artifactContent\": " + DSDB + "}");

		assertEquals("binary", readArtifact(bin, null).get("payload").get("artifactContent").get("kind").asText());
		assertEquals("AAECAw==", readArtifact(bin, null).get("payload").get("artifactContent").get("artifactContent").asText());
		// A dsdb artifact's content comes back as a JSON tree rather than text, so its data row's
		// fields can be reached directly.
		JsonNode dsdbRead = readArtifact(dsdb.get("id").asLong(), null).get("payload").get("artifactContent");
		assertEquals("dsdb", dsdbRead.get("kind").asText());
		assertEquals("Ann", dsdbRead.get("artifactContent").get("current").get("data").get(0).get("values").get("NAME").asText());

		// Sleeping on both sides of the captured instant places it strictly after the first save
		// and before the second, so the edit-time read below resolves to "first".
		Thread.sleep(20);
		LocalDateTime between = LocalDateTime.now();
		Thread.sleep(20);
		addArtifact(text, "notes.txt", 5501, 3, "{\"kind\": \"simple\", \"artifactContent\": \"second\"}");
		assertEquals("second", readArtifact(text, null).get("payload").get("artifactContent").get("artifactContent").asText());
		assertEquals("first", readArtifact(text, between).get("payload").get("artifactContent").get("artifactContent").asText());
	}

	@Test
	void deletedArtifactIsAnsweredAsDeletedAndEmptyFolderIsRemoved() throws Exception {
		// The id is taken from the answer rather than the -1 that was sent.
		long folder = addFolder(-1, "I5 Trash", null).get("payload").get("id").asLong();
		long id = addArtifact(null, "old.txt", folder, 3, "{\"kind\": \"simple\", \"artifactContent\": \"gone\"}").get("id").asLong();
		call("deleteArtifact", json("{\"artifactId\": " + id + "}"));
		// A deleted artifact is still readable: the answer flags it as deleted and keeps its last
		// content.
		JsonNode deleted = readArtifact(id, null).get("payload");
		assertTrue(deleted.get("deleted").asBoolean());
		assertEquals("gone", deleted.get("artifactContent").get("artifactContent").asText());

		// The folder outlives its artifact's deletion; only the explicit deleteFolder makes
		// readFolderById answer null.
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			assertEquals("I5 Trash", treeReadService.readFolderById(conn, folder).getName());
		}
		call("deleteFolder", json("{\"folderId\": " + folder + "}"));
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			assertNull(treeReadService.readFolderById(conn, folder));
		}
	}

	@Test
	void usageIsFoundUnderTheFolderByCaseAndFilterWithItsPath() throws Exception {
		addFolder(5521, "I5 Search", null);
		addFolder(5522, "Reports", 5521L);
		addArtifact(null, "q3.txt", 5522, 3, "{\"kind\": \"simple\", \"artifactContent\": \"Zyx Revenue of Q3\"}");
		addArtifact(null, "raw.xlsx", 5522, 2, "{\"kind\": \"binary\", \"artifactContent\": \"Wnl4IFJldmVudWU=\"}");

		// Only q3.txt matches, since the binary artifact yields no group; the path joins folder
		// names and artifact name with slashes.
		JsonNode groups = readUsage("zyx revenue", false, "ARTIFACT_FOLDER", 5521L, null);
		assertEquals(1, groups.size());
		assertEquals("I5 Search/Reports/q3.txt", groups.get(0).get("path").asText());
		assertEquals("ARTIFACT", groups.get(0).get("dsEntity").get("dsEntityType").asText());
		assertEquals("Content", groups.get(0).get("usages").get(0).get("field").asText());
		// With caseSensitive true only the exact-case text matches; a filter on Artifact/Name
		// drops the content match, while one on Artifact/Content keeps it.
		assertEquals(0, readUsage("zyx revenue", true, "ARTIFACT_FOLDER", 5521L, null).size());
		assertEquals(1, readUsage("Zyx Revenue", true, "ARTIFACT_FOLDER", 5521L, null).size());
		assertEquals(0, readUsage("Zyx", false, "ARTIFACT_FOLDER", 5521L, "[{\"location\": \"Artifact\", \"field\": \"Name\"}]").size());
		assertEquals(1, readUsage("Zyx", false, "ARTIFACT_FOLDER", 5521L, "[{\"location\": \"Artifact\", \"field\": \"Content\"}]").size());
		// a folder's name is found under its parent, and the whole tree is searched from a connection
		assertEquals("I5 Search/Reports", readUsage("Reports", true, "ARTIFACT_FOLDER", 5521L, null).get(0).get("path").asText());
		// A CONNECTION location with a null key searches beyond folder 5521, and this phrase is
		// expected to yield exactly one group across the whole tree.
		assertEquals(1, readUsage("Zyx Revenue of", true, "CONNECTION", null, null).size());
	}

	@Test
	void usageMetadataListsAllFieldsAndThoseOfOneType() throws Exception {
		// Without dsEntityType the metadata spans every location; fields flattens each entry to
		// "location/field" for containment checks.
		List<String> all = fields(call("readUsageMetadata", json("{}")).get("payload"));
		assertTrue(all.containsAll(List.of("Artifact/Content", "Sheet/Name", "Object/Table name", "Batch/Name", "Project/Deployment hint")));
		List<String> artifacts = fields(call("readUsageMetadata", json("{\"dsEntityType\": \"ARTIFACT_FOLDER\"}")).get("payload"));
		assertTrue(artifacts.containsAll(List.of("Artifact folder/Name", "Artifact/Content")));
		assertFalse(artifacts.contains("Sheet/Name"));
		// child types are followed: connection -> diagram folder -> sheet -> action
		assertTrue(fields(call("readUsageMetadata", json("{\"dsEntityType\": \"CONNECTION\"}")).get("payload")).contains("Action/Name"));
	}

	private static List<String> fields(JsonNode metadata) {
		List<String> fields = new ArrayList<>();
		metadata.forEach(m -> fields.add(m.get("location").asText() + "/" + m.get("field").asText()));
		return fields;
	}

	@Test
	void dsdbContentRoundTripsThroughHjsonAndBadTextIsAnError() throws Exception {
		// convertDsdb parses Hjson, which accepts the plain JSON in DSDB; converting the written
		// text again under another name gives identical output, so the passed name does not
		// replace a name already present.
		DeploymentEntity entity = DsdbConverter.convertDsdb(DSDB, "customer");
		String hjson = HJsonUtil.write(entity);
		assertEquals(hjson, HJsonUtil.write(DsdbConverter.convertDsdb(hjson, "other")));
		assertEquals("2", entity.getCurrent().getVersion());
		// assertEquals boxes 1 as an Integer, so this holds only if the parsed number is kept as
		// an Integer rather than a Long.
		assertEquals(1, entity.getCurrent().getData().get(0).getValues().get("ID"));
		// When the object has no name, the name argument fills it.
		assertEquals("orders", DsdbConverter.convertDsdb("{object: {type: \"TABLE\"}}", "orders").getObject().getName());
		assertThrows(IOException.class, () -> DsdbConverter.convertDsdb("{object: ", "x"));

		// Bad content is written by SQL, bypassing addTreeElement, and reading it returns an error
		// answer instead of a payload.
		sql("INSERT INTO vv_ixvinix_artifact(artifact_id, artifact_name, artifact_type_id, artifact_content) VALUES (5531, 'bad.dsdb', 1, '{object: ')");
		assertTrue(readArtifact(5531, null).get("error").get("errorMessage").asText().contains("no valid Hjson"));
	}

	@Test
	void treeReadServiceReadsSubtreesFoldersAndDiagramFolders() throws Exception {
		addFolder(5541, "I5 Tree", null);
		addFolder(5542, "Sub", 5541L);
		addFolder(5543, "Empty", 5541L);
		long id = addArtifact(null, "deep.txt", 5542, 3, "{\"kind\": \"simple\", \"artifactContent\": \"x\"}").get("id").asLong();
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			// The list comparison checks iteration order, so the returned Set must be ordered: the
			// root first, then child folders (Empty before Sub), then artifacts.
			Set<TreeElement> elements = treeReadService.readSubTreeElements(5541L, conn);
			List<Long> ids = elements.stream().map(TreeElement::getId).toList();
			// folders by sorting, which defaults to the name
			assertEquals(List.of(5541L, 5543L, 5542L, id), ids);
			assertTrue(elements.stream().anyMatch(e -> e instanceof Artifact a && a.getParentId() == 5542L));
			// An unknown root id yields an empty set, and a null folder id yields null instead of
			// an exception.
			assertTrue(treeReadService.readSubTreeElements(5599L, conn).isEmpty());
			assertNull(treeReadService.readFolderById(conn, null));
			assertNull(treeReadService.readFolderById(conn, 5541L).getParentId());
		}
		// readDeployableFolder opens its own connection; hasChildren is true for Sub, which holds
		// an artifact, and false for the empty folder.
		List<Folder> folders = treeReadService.readDeployableFolder();
		assertTrue(folders.stream().anyMatch(f -> f.getId() == 5542L && f.hasChildren()));
		assertTrue(folders.stream().anyMatch(f -> f.getId() == 5543L && !f.hasChildren() && f.getFolderTypeId() == 1L));

		// A diagram folder is inserted by SQL; readTransformationFolder maps such rows to Folder
		// and keeps the sorting as text.
		sql("INSERT INTO vv_sqts_diagram_folder(sqts_diagram_folder_id, sqts_diagram_folder_name, sqts_parent_diagram_folder_id, sqts_diagram_folder_sorting) VALUES (5551, 'I5 Flows', NULL, '07')");
		Folder flows = treeReadService.readTransformationFolder().stream().filter(f -> f.getId() == 5551L).findFirst().orElseThrow();
		assertEquals("07", flows.getSorting());
		assertNull(flows.getParentId());
	}
}
