-- Repository schema, run once by DsProxyConnection on a repository without SQTS_ACTION_QUEUE.
-- A versioned table is created as tv_x with its own columns only; CALL VERSIONED('x', 'key columns')
-- then adds sqdv_valid_from_dt (default 1900-01-01), sqdv_valid_to_dt (default 9999-12-31),
-- sqdv_delete_flag (default 'N'), the primary key (key columns, sqdv_valid_from_dt), the views
-- vv_x (valid now, not deleted) and vd_x (valid now, deleted) and the INSTEAD OF trigger that
-- turns INSERT, UPDATE and DELETE on vv_x into new versions. Sections may be appended below; after
-- ALTER TABLE tv_x, CALL VERSIONED('x', ...) again so that the views and the trigger see the new columns.

CREATE ALIAS RIGHT_NOW FOR 'de.ixvinix.dsproxy.Versioning.rightNow';
CREATE ALIAS TRUNC_DATE FOR 'de.ixvinix.dsproxy.Versioning.truncDate';
CREATE ALIAS VERSIONED FOR 'de.ixvinix.dsproxy.Versioning.versioned';
CREATE SEQUENCE sq_sqts_obj START WITH 1000;
CREATE SEQUENCE sq_sqts_prj START WITH 1000;
CREATE SEQUENCE sq_sqts_run START WITH 1;

-- runtime tables
CREATE TABLE sqts_action_queue(sqts_queue_id BIGINT PRIMARY KEY, sqts_batch_instance_id BIGINT, sqts_action_id BIGINT, action_name VARCHAR,
	status CHAR(1), execution_mode CHAR(1), priority INT, start_mode VARCHAR, insert_dt TIMESTAMP, is_current CHAR(1), start_dt TIMESTAMP,
	end_dt TIMESTAMP, insert_user VARCHAR, max_temp_space_bytes BIGINT, previous_temp_space_bytes BIGINT, previous_duration BIGINT,
	error_code BIGINT, error_source VARCHAR, status_text VARCHAR, rows_processed BIGINT);
CREATE TABLE sqts_batch_instance(sqts_batch_instance_id BIGINT PRIMARY KEY, sqts_batch_id BIGINT, status CHAR(1), error_code BIGINT,
	status_text VARCHAR, start_dt TIMESTAMP, end_dt TIMESTAMP);
CREATE TABLE sqts_batch_instance_dependency(sqts_batch_instance_id BIGINT, dependent_sqts_queue_id BIGINT, depends_on_sqts_queue_id BIGINT);
CREATE TABLE sqts_request_result(request_id BIGINT, server_id BIGINT, result_type_id INT, result_timestamp TIMESTAMP, value_numeric BIGINT,
	value_character CLOB);
CREATE TABLE ixvinix_batch_next_run(batch_id BIGINT PRIMARY KEY, start_dt TIMESTAMP);
CREATE TABLE ixvinix_instance(ixvinix_instance_uuid VARCHAR);

-- versioned tables
CREATE TABLE tv_ixvinix_artifact(artifact_id BIGINT, artifact_name VARCHAR, artifact_desc VARCHAR, artifact_type_id BIGINT,
	artifact_parent_id BIGINT, artifact_sorting VARCHAR, artifact_content CLOB);
CALL VERSIONED('ixvinix_artifact', 'artifact_id');
CREATE TABLE tv_ixvinix_artifact_type(artifact_type_id BIGINT, artifact_type_name VARCHAR, artifact_content_type VARCHAR,
	artifact_is_binary CHAR(1), artifact_icon_id BIGINT);
CALL VERSIONED('ixvinix_artifact_type', 'artifact_type_id');
CREATE TABLE tv_ixvinix_folder(folder_id BIGINT, folder_name VARCHAR, folder_parent_folder_id BIGINT, folder_attribute_type_id BIGINT,
	folder_attribute_value VARCHAR, folder_icon_id BIGINT, folder_type_id BIGINT, folder_deletable CHAR(1), folder_sorting VARCHAR);
CALL VERSIONED('ixvinix_folder', 'folder_id');
CREATE TABLE tv_ixvinix_folder_type(folder_type_id BIGINT, folder_type_name VARCHAR);
CALL VERSIONED('ixvinix_folder_type', 'folder_type_id');
CREATE TABLE tv_ixvinix_folder_attribute_type(folder_attribute_type_id BIGINT, folder_attribute_type_name VARCHAR);
CALL VERSIONED('ixvinix_folder_attribute_type', 'folder_attribute_type_id');
CREATE TABLE tv_ixvinix_project(project_id BIGINT, project_name VARCHAR, project_description VARCHAR, project_deployment_hint VARCHAR,
	project_type_id BIGINT);
CALL VERSIONED('ixvinix_project', 'project_id');
CREATE TABLE tv_ixvinix_project_element(project_id BIGINT, element_type VARCHAR, element_id BIGINT, prev_element_id BIGINT, enabled CHAR(1));
CALL VERSIONED('ixvinix_project_element', 'project_id, element_type, element_id');
CREATE TABLE tv_ixvinix_business_area(business_area_id BIGINT, business_area_name VARCHAR, business_area_description VARCHAR, icon_id BIGINT,
	business_area_sorting VARCHAR);
CALL VERSIONED('ixvinix_business_area', 'business_area_id');
CREATE TABLE tv_ixvinix_statement_set(statement_set_name VARCHAR, sorting BIGINT, method VARCHAR, ignore_errors CHAR(1), statement VARCHAR,
	description VARCHAR);
CALL VERSIONED('ixvinix_statement_set', 'statement_set_name, sorting');
CREATE TABLE tv_ixvinix_database_type_trigger(database_type_id BIGINT, trigger_name VARCHAR, statement_set_name VARCHAR);
CALL VERSIONED('ixvinix_database_type_trigger', 'database_type_id, trigger_name');
CREATE TABLE tv_ixvinix_database_trigger(database_id BIGINT, trigger_name VARCHAR, statement_set_name VARCHAR);
CALL VERSIONED('ixvinix_database_trigger', 'database_id, trigger_name');
CREATE TABLE tv_ixvinix_module_trigger(module VARCHAR, trigger_name VARCHAR, trigger_level VARCHAR);
CALL VERSIONED('ixvinix_module_trigger', 'module, trigger_name');
-- target databases: getPooledConnection(database_id) connects with jdbc_url, jdbc_user, jdbc_password
CREATE TABLE tv_sqts_database(database_id BIGINT, database_name VARCHAR, database_type_id BIGINT, jdbc_url VARCHAR, jdbc_user VARCHAR,
	jdbc_password VARCHAR);
CALL VERSIONED('sqts_database', 'database_id');
CREATE TABLE tv_sqts_database_schema(database_id BIGINT, schema_name VARCHAR);
CALL VERSIONED('sqts_database_schema', 'database_id, schema_name');
CREATE TABLE tv_sqts_database_statement(database_statement_id BIGINT, database_statement_name VARCHAR, database_statement VARCHAR);
CALL VERSIONED('sqts_database_statement', 'database_statement_id');
CREATE TABLE tv_sqts_object_type(sqts_object_type_id BIGINT, object_type_name VARCHAR);
CALL VERSIONED('sqts_object_type', 'sqts_object_type_id');
CREATE TABLE tv_sqts_object(sqts_object_id BIGINT, sqts_object_type_id BIGINT, database_id BIGINT, tab_name VARCHAR, sqts_diagram_group_id BIGINT);
CALL VERSIONED('sqts_object', 'sqts_object_id');
CREATE TABLE tv_sqts_action(sqts_action_id BIGINT, action_name VARCHAR, sqts_diagram_group_id BIGINT);
CALL VERSIONED('sqts_action', 'sqts_action_id');
CREATE TABLE tv_sqts_action_source(sqts_action_id BIGINT, sqts_object_id BIGINT);
CALL VERSIONED('sqts_action_source', 'sqts_action_id, sqts_object_id');
CREATE TABLE tv_sqts_action_target(sqts_action_id BIGINT, sqts_object_id BIGINT);
CALL VERSIONED('sqts_action_target', 'sqts_action_id, sqts_object_id');
CREATE TABLE tv_sqts_diagram_group(sqts_diagram_group_id BIGINT, sqts_diagram_group_name VARCHAR, sqts_diagram_folder_id BIGINT);
CALL VERSIONED('sqts_diagram_group', 'sqts_diagram_group_id');
CREATE TABLE tv_sqts_diagram_folder(sqts_diagram_folder_id BIGINT, sqts_diagram_folder_name VARCHAR, sqts_parent_diagram_folder_id BIGINT,
	sqts_diagram_folder_sorting VARCHAR);
CALL VERSIONED('sqts_diagram_folder', 'sqts_diagram_folder_id');
CREATE TABLE tv_sqts_batch(sqts_batch_id BIGINT, batch_name VARCHAR, sqts_batch_folder_id BIGINT, frequency VARCHAR, day_offset BIGINT,
	time_offset BIGINT, start_from_dt TIMESTAMP, is_enabled CHAR(1));
CALL VERSIONED('sqts_batch', 'sqts_batch_id');
CREATE TABLE tv_sqts_batch_folder(sqts_batch_folder_id BIGINT, sqts_batch_folder_name VARCHAR, sqts_parent_batch_folder_id BIGINT);
CALL VERSIONED('sqts_batch_folder', 'sqts_batch_folder_id');
CREATE TABLE tv_sqts_module(module VARCHAR, module_command VARCHAR, module_type_id BIGINT);
CALL VERSIONED('sqts_module', 'module');
CREATE TABLE tv_sqts_module_type(module_type_id BIGINT, module_type_name VARCHAR, module_type_command VARCHAR);
CALL VERSIONED('sqts_module_type', 'module_type_id');
CREATE TABLE tv_sqts_result_type(result_type_id INT, result_type_name VARCHAR, log_enabled CHAR(1));
CALL VERSIONED('sqts_result_type', 'result_type_id');
CREATE TABLE tv_sqts_config(config_key1 VARCHAR, config_key2 VARCHAR, config_key3 VARCHAR, config_key4 VARCHAR, config_value VARCHAR);
CALL VERSIONED('sqts_config', 'config_key1, config_key2, config_key3, config_key4');
CREATE VIEW vw_sqts_config_all AS SELECT config_value, config_key1, config_key2, config_key3, config_key4 FROM vv_sqts_config;

-- reference rows (ids as in ArtifactType, FolderType, FolderAttributeType)
INSERT INTO tv_sqts_result_type(result_type_id, result_type_name, log_enabled) VALUES (1, 'stdout', 'Y'), (2, 'stderror', 'Y'), (3, 'log', 'Y'),
	(4, 'rows_processed', 'Y');
INSERT INTO tv_sqts_object_type(sqts_object_type_id, object_type_name) VALUES (1, 'TABLE'), (2, 'VIEW');
INSERT INTO tv_ixvinix_artifact_type(artifact_type_id, artifact_type_name, artifact_content_type, artifact_is_binary)
	VALUES (1, 'DSDB', 'dsdb', 'N'), (2, 'XLSX', 'xlsx', 'Y'), (3, 'Text', 'text', 'N');
INSERT INTO tv_ixvinix_folder_type(folder_type_id, folder_type_name) VALUES (1, 'Artifacts');
INSERT INTO tv_ixvinix_folder_attribute_type(folder_attribute_type_id, folder_attribute_type_name) VALUES (1, 'Connection'), (2, 'Schema');

-- folders, artifacts and usage search
-- Every searchable text, one row per element and field. location_type and parent_type are the
-- abbreviations of DsEntityType; parent_id is the folder (or sheet) the element lies in, and the
-- top folders of a tree name their own type as parent type. Binary artifact content is left out.
CREATE VIEW vw_ixvinix_usage(location, field, element_name, location_key1, location_type, location_key2, location_key3, parent_id,
	parent_type, ixvinix_usage) AS
	SELECT 'Artifact folder', 'Name', folder_name, folder_id, 'r', CAST(NULL AS VARCHAR), CAST(NULL AS BIGINT), folder_parent_folder_id, 'r',
		CAST(folder_name AS CLOB) FROM vv_ixvinix_folder
	UNION ALL SELECT 'Artifact folder', 'Attribute value', folder_name, folder_id, 'r', NULL, NULL, folder_parent_folder_id, 'r',
		folder_attribute_value FROM vv_ixvinix_folder
	UNION ALL SELECT 'Artifact', 'Name', artifact_name, artifact_id, 'R', NULL, NULL, artifact_parent_id, 'r', artifact_name FROM vv_ixvinix_artifact
	UNION ALL SELECT 'Artifact', 'Description', artifact_name, artifact_id, 'R', NULL, NULL, artifact_parent_id, 'r', artifact_desc
		FROM vv_ixvinix_artifact
	UNION ALL SELECT 'Artifact', 'Content', artifact_name, artifact_id, 'R', NULL, NULL, artifact_parent_id, 'r', artifact_content
		FROM vv_ixvinix_artifact a WHERE NOT EXISTS (SELECT 1 FROM vv_ixvinix_artifact_type t
			WHERE t.artifact_type_id = a.artifact_type_id AND t.artifact_is_binary = 'Y')
	UNION ALL SELECT 'Folder', 'Name', sqts_diagram_folder_name, sqts_diagram_folder_id, 'F', NULL, NULL, sqts_parent_diagram_folder_id, 'F',
		sqts_diagram_folder_name FROM vv_sqts_diagram_folder
	UNION ALL SELECT 'Sheet', 'Name', sqts_diagram_group_name, sqts_diagram_group_id, 'S', NULL, NULL, sqts_diagram_folder_id, 'F',
		sqts_diagram_group_name FROM vv_sqts_diagram_group
	UNION ALL SELECT 'Action', 'Name', action_name, sqts_action_id, 'A', NULL, NULL, sqts_diagram_group_id, 'S', action_name FROM vv_sqts_action
	UNION ALL SELECT 'Object', 'Table name', tab_name, sqts_object_id, 'O', NULL, NULL, sqts_diagram_group_id, 'S', tab_name FROM vv_sqts_object
	UNION ALL SELECT 'Batch folder', 'Name', sqts_batch_folder_name, sqts_batch_folder_id, 'b', NULL, NULL, sqts_parent_batch_folder_id, 'b',
		sqts_batch_folder_name FROM vv_sqts_batch_folder
	UNION ALL SELECT 'Batch', 'Name', batch_name, sqts_batch_id, 'B', NULL, NULL, sqts_batch_folder_id, 'b', batch_name FROM vv_sqts_batch
	UNION ALL SELECT 'Project', 'Name', project_name, project_id, 'P', NULL, NULL, NULL, 'p', project_name FROM vv_ixvinix_project
	UNION ALL SELECT 'Project', 'Description', project_name, project_id, 'P', NULL, NULL, NULL, 'p', project_description FROM vv_ixvinix_project
	UNION ALL SELECT 'Project', 'Deployment hint', project_name, project_id, 'P', NULL, NULL, NULL, 'p', project_deployment_hint
		FROM vv_ixvinix_project;

-- The fields of vw_ixvinix_usage by entity type and the type it lies in; the top folders of the
-- artifact, diagram and batch trees also lie in a connection ('C').
CREATE VIEW vw_ixvinix_usage_metadata(location, field, entity_type, parent_entity_type) AS SELECT * FROM (VALUES
	('Artifact folder', 'Name', 'r', 'r'), ('Artifact folder', 'Name', 'r', 'C'),
	('Artifact folder', 'Attribute value', 'r', 'r'), ('Artifact folder', 'Attribute value', 'r', 'C'),
	('Artifact', 'Name', 'R', 'r'), ('Artifact', 'Description', 'R', 'r'), ('Artifact', 'Content', 'R', 'r'),
	('Folder', 'Name', 'F', 'F'), ('Folder', 'Name', 'F', 'C'), ('Sheet', 'Name', 'S', 'F'),
	('Action', 'Name', 'A', 'S'), ('Object', 'Table name', 'O', 'S'),
	('Batch folder', 'Name', 'b', 'b'), ('Batch folder', 'Name', 'b', 'C'), ('Batch', 'Name', 'B', 'b'),
	('Project', 'Name', 'P', 'p'), ('Project', 'Description', 'P', 'p'), ('Project', 'Deployment hint', 'P', 'p'));

-- deployment
-- deployDsRepository draws the id of each deployment instance from it
CREATE SEQUENCE sq_ixvinix_deployment START WITH 1;

-- sheets, variables, request ids
-- A request id is a row of sqts_request: request_kind 'Run' for a queue entry (ref_id_type 'Q'),
-- 'Validate' for an action (ref_id_type 'A'); SQTS_REQUEST_RESULT.request_id refers to it.
CREATE SEQUENCE sq_sqts_request START WITH 1;
CREATE TABLE sqts_request(request_id INT PRIMARY KEY, request_kind VARCHAR, ref_id BIGINT, ref_id_type VARCHAR, request_dt TIMESTAMP);
-- the variables of a batch instance, passed to the modules of its actions
CREATE TABLE sqts_batch_instance_variable(sqts_batch_instance_id BIGINT, variable_name VARCHAR, variable_type VARCHAR, variable_value VARCHAR,
	PRIMARY KEY (sqts_batch_instance_id, variable_name));
-- attributes of sheet nodes: node_type 'ACTION' (module, statement, ...) or 'OBJECT' (field2 = owner, ...)
CREATE TABLE tv_sqts_node_attribute(node_type VARCHAR, node_id BIGINT, attribute_name VARCHAR, attribute_value VARCHAR);
CALL VERSIONED('sqts_node_attribute', 'node_type, node_id, attribute_name');
-- an action's trigger overrides: the statement set to run for a trigger instead of the database's ('' disables it)
CREATE TABLE tv_sqts_action_trigger(sqts_action_id BIGINT, trigger_name VARCHAR, statement_set_name VARCHAR);
CALL VERSIONED('sqts_action_trigger', 'sqts_action_id, trigger_name');
-- defaults of attributes a node leaves empty
CREATE TABLE tv_sqts_attribute_default(node_type VARCHAR, attribute_name VARCHAR, default_value VARCHAR);
CALL VERSIONED('sqts_attribute_default', 'node_type, attribute_name');

-- scheduler
-- the actions a batch runs, its mailing list
CREATE TABLE tv_sqts_batch_action(sqts_batch_id BIGINT, sqts_action_id BIGINT);
CALL VERSIONED('sqts_batch_action', 'sqts_batch_id, sqts_action_id');
CREATE TABLE tv_sqts_batch_mail(sqts_batch_id BIGINT, mail_address VARCHAR);
CALL VERSIONED('sqts_batch_mail', 'sqts_batch_id, mail_address');
-- an entry's duration in seconds, the start of this server's session
ALTER TABLE sqts_action_queue ADD COLUMN duration BIGINT;
ALTER TABLE ixvinix_instance ADD COLUMN session_start_dt TIMESTAMP;
-- sender and texts of the mails sent when an instance ends F or E
INSERT INTO tv_sqts_config(config_key1, config_key2, config_key3, config_key4, config_value) VALUES
	('SERVER', 'MAIL', 'SENDER', '-', 'ixvinix@localhost'),
	('SERVER', 'MAIL', 'MESSAGE', 'F', 'Batch ${batch_name}, instance ${instance_id}, has finished.'),
	('SERVER', 'MAIL', 'MESSAGE', 'E', 'Batch ${batch_name}, instance ${instance_id}, has ended with an error: ${status_text}');
