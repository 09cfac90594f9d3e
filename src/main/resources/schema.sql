
-- issue 6: sheets, variables, request ids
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
-- statistics of the module stand-in (stubs/ModuleStandIn.java)
INSERT INTO tv_sqts_result_type(result_type_id, result_type_name, log_enabled) VALUES (61, 'tables_read', 'Y'), (62, 'tables_written', 'Y');
