/*
 * Validates the first action node of a client sheet: attaches variables and trigger statements for
 * that action to the request, runs it through SQTSExecutor, and then rewrites the returned list of
 * validation objects in a fixed sequence of steps. The steps are normalizing and deduplicating
 * statement tables and views, merging in model tables from sheet edges, flagging entries tied to
 * UNKNOWN statements, and dropping entries outside known schemas. Object type names and database
 * schemas are loaded from the database once into static caches shared by all calls. A text trace
 * of each step is collected and written out together with the executor's own debug log.
 */
package de.galvevel.ixvinix.service.validate;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.entity.sheet.Sheet;
import de.galvevel.ixvinix.entity.sheet.SheetEdge;
import de.galvevel.ixvinix.entity.sheet.SheetNode;
import de.galvevel.ixvinix.entity.trigger.TriggerStatement;
import de.galvevel.ixvinix.entity.validate.ValidateRequestPayload;
import de.galvevel.ixvinix.entity.validate.ValidateResponsePayload;
import de.galvevel.ixvinix.entity.validate.ValidationObject;
import de.galvevel.ixvinix.entity.variable.Variable;
import de.galvevel.ixvinix.executor.ExecutorService;
import de.galvevel.ixvinix.executor.SQTSExecutor;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.utils.DbUtils;
import de.galvevel.ixvinix.variables.VariableManager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ValidateService
{
    /**
     * Tag passed to Log.writeInfo for every log entry written by this class.
     */
    private static final String CLASS = "VALIDATESERVICE";

    /**
     * Maps object type id to type name; stays null until ensureNamesLoaded runs, which also serves
     * as the "already loaded" flag.
     */
    private static HashMap<Long,String> objectTypes = null;
    /**
     * Pairs of database id and lower-case schema name known to the database; the set object also
     * serves as the lock in ensureNamesLoaded.
     */
    private static HashSet<Schema> schemaSet = new HashSet<>();
    
    /**
     * These nvl overloads only feed print, so null fields appear as -1, "<null>" or false instead
     * of breaking String.format.
     */
    private static long nvl( Long x ) 
    {
        if( x == null ) return -1L;
        return x;
    }

    private static String nvl( String x ) 
    {
        if( x == null ) return "<null>";
        return x;
    }

    private static boolean nvl( Boolean x )
    {
        if( x == null ) return false;
        return x;
    }

    /**
     * Writes one trace line per validation object, statement side first and model side second, or
     * a single line when the payload or its list is null.
     */
    private static void print(String logLevel, StringBuilder logString, String where, ValidateResponsePayload respPayload)
    {
        List<ValidationObject> vol = null;        
        if( respPayload != null )
        {
            vol = respPayload.getValidationObjects();
        }
        if( vol != null )
        {
            log(logLevel,logString, where + ": object list" );
            for( ValidationObject row : vol )
            {
                // Ten placeholders for ten values; for example a row with only a model side prints
                // as "-1 <null> <null> <null> <null> false 7 OWNER T1 TABLE".
                String buf = String.format("%d %s %s %s %s %s %d %s %s %s"
                        , nvl( row.getStatementDatabaseId() )
                        , nvl( row.getStatementObjectOwner() )
                        , nvl( row.getStatementObjectName()  )
                        , nvl( row.getStatementObjectType()  )
                        , nvl( row.getStatementSchemaVariable() )
                        , nvl( row.getStatementCannotValidate() ) ? "true" : "false"
                        
                        , nvl( row.getModelDatabaseId() )
                        , nvl( row.getModelObjectOwner() )
                        , nvl( row.getModelObjectName()  )
                        , nvl( row.getModelObjectType()  )
                        );
                log(logLevel,logString,buf);                        
            }
        }
        else
        {
            log(logLevel,logString, where + ": no object list" );                   
        }
    }    
    
    /**
     * A level of exactly "SEVERE" turns tracing off completely; any other level string appends the
     * line.
     */
    private static void log(String logLevel,StringBuilder logString,String s)
    {
        if( "SEVERE".equals( logLevel ) ) return;
        logString.append( s + "\n" );
    }
    
    /**
     * Requires a sheet containing at least one action node; each post-processing step reads the
     * list left by the previous one, and the trace is stored under debug key "log".
     */
    public static ServerResponse validate(ServerRequest serverRequest) throws Exception
    {
        Integer requestId = serverRequest.getRequestId();
        String command = serverRequest.getCommand();    

        StringBuilder logString = new StringBuilder();
        String logLevel = "SEVERE";
        
        ValidateRequestPayload valPayload = serverRequest.getPayload( ValidateRequestPayload.class );  
        
        Log.writeInfo( CLASS, command, "payload: " + JsonMapper.toJson(valPayload) );
        
        /* Identify the ID for the action to validate */
        long actionId = valPayload.getSheet().getNodes().stream().filter(SheetNode::isAction).findFirst().get().getId();
        
        // The action id comes from the first node whose isAction is true; findFirst().get() throws
        // NoSuchElementException when the sheet has none.
        Log.writeInfo( CLASS, command, "action with id: " + actionId );

        /* Read debug information for this action and set it, if necessary */
        try(DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);)
        {
            // The connection used for the debug level lookup is closed straight away; later steps
            // open their own pooled connections.
            DbUtils.setDebugLevel( conn, serverRequest, actionId );
        }
        
        logLevel = serverRequest.getLoglevel();
        // A missing or empty level falls back to SEVERE, which makes every later log call a no-op.
        if( logLevel == null || logLevel.length() == 0 )
        {
            logLevel = "SEVERE";
        }
        
        log( logLevel, logString, "action with id: " + actionId );
                
        // Variables and trigger statements must be on the request before the executor runs,
        // because both are set on the request object it receives.
        serverRequest = addVariables( serverRequest, valPayload.getSheet() );
        serverRequest = addTriggerStatements( serverRequest, valPayload.getSheet() );
        

        SQTSExecutor executor = new SQTSExecutor();
        ServerResponse response = executor.execute( serverRequest );
        
        Map<String,String> debugData = response.getDebugData();
        if( debugData != null )
        {
            // The executor's own log text comes first in logString, ahead of the post-processing
            // trace added below.
            String moduleLog = debugData.get("log");
            if( moduleLog != null )
            {
                logString.append( moduleLog );            
            }
        }
        
        ValidateResponsePayload respPayload = response.getPayload( ValidateResponsePayload.class );
        if( respPayload != null )
        {
            print(logLevel, logString, "vaildate: ", respPayload );
            // Normalizing first keeps only TABLE, VIEW and UNKNOWN entries, so model objects added
            // afterwards are not removed by that type filter.
            respPayload = normalizeDependencies( respPayload );
            print(logLevel, logString, "vaildate normalized: ", respPayload );
            // Model tables are merged after normalizing so they match against the normalized
            // statement entries; source nodes may add new entries, target nodes only enrich
            // existing ones.
            respPayload = addModelDependenciesSource( respPayload, valPayload.getSheet(), actionId );
            print(logLevel, logString, "vaildate ModelSource: ", respPayload );
            respPayload = addModelDependenciesTarget( respPayload, valPayload.getSheet(), actionId );
            print(logLevel, logString, "vaildate Modeltarget: ", respPayload );
            // markUnknown runs after the model merge because it compares model database ids that
            // are set only by that merge.
            respPayload = markUnknown( respPayload );
            print(logLevel, logString, "vaildate markUnknown: ", respPayload );
            // Schema filtering comes last; entries that carry a model object name are kept even
            // when their schema is unknown.
            respPayload = removeSchemaDependencies( respPayload );
            print(logLevel, logString, "vaildate removeSchema: ", respPayload );
            // The rewritten payload replaces the executor's payload on the same response object.
            response.setPayload( JsonMapper.toJsonNode(respPayload) );
            
        }

        try(DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);)
        {
            // A debug map is created when the executor returned none, so the collected trace is
            // always stored.
            if( debugData == null )
            {
                debugData = new HashMap<>();
                response.setDebugData( debugData );
            }
            debugData.put("log",logString.toString());

            // Log streams are written on a fresh connection and committed before the response is
            // returned.
            DbUtils.writeLogStreams(conn, requestId, response);
            
            conn.commit();
        }

        
        return response;
    }

    /**
     * Read global trigger and Datasource and action dependent Trigger
     * 
     * @param serverRequest
     * 
     * @return The updated serverRequest
     * 
     * @throws Exception
     */
    private static ServerRequest addTriggerStatements(ServerRequest serverRequest, Sheet sheet) throws Exception
    {
        // Trigger statements are looked up for the first action node, its "module" attribute, the
        // current time and the node's own trigger setting.
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);)
        {               
            SheetNode node = sheet.getNodes().stream().filter(SheetNode::isAction).findFirst().get();
            
            String module = node.getAttribute("module", String.class);
            Long actionId = node.getId();
            
            List<TriggerStatement> trigger = ExecutorService.getTriggerStatementList(conn, actionId, module, Timestamp.from(Instant.now()), node.getTrigger() );

            serverRequest.setTriggerStatementList( trigger );
        }
            
        return serverRequest;
    }
        
    
    /**
     * Builds the variable list for the first action node from the database and adds two variables
     * that a real run would otherwise provide.
     */
    private static ServerRequest addVariables(ServerRequest serverRequest, Sheet sheet) throws Exception
    {
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);)
        {
            SheetNode node = sheet.getNodes().stream().filter(SheetNode::isAction).findFirst().get();
            String module = node.getAttribute("module", String.class);
            Long actionId = node.getId();
                        
            // The first argument is passed as 0L, and the request id is passed along with the
            // action id and module.
            VariableManager varMan = ExecutorService.getVariables(conn, 0L, actionId, serverRequest.getRequestId(), module);
            
            // schedule_date is the current instant in ISO-8601 text and batch_instance_id is fixed
            // at -1, so validation does not depend on any batch instance.
            varMan.addVariable( new Variable("schedule_date","TIMESTAMP", Instant.now().toString() ) );
            varMan.addVariable( new Variable("batch_instance_id","LONG", Long.toString(-1L) ) );
            
            serverRequest.setVariableList( varMan.allVisibleVariables() );
        }
        catch( Exception e )
        {
            // The failure is logged and then rethrown unchanged, so validate aborts with the same
            // exception.
            Log.writeInfo( CLASS, "addVariables", e );
            throw e;
        }
        
        return serverRequest;
    }
    
    /**
     * Replaces a null list with an empty one stored on the payload, so steps that add to or edit
     * the list in place change the payload itself.
     */
    private static List<ValidationObject> getValidationObject(ValidateResponsePayload respPayload)
    {
        List<ValidationObject> vol = respPayload.getValidationObjects();
        if( vol == null )
        {
            vol = new LinkedList<>();
            respPayload.setValidationObjects( vol );
        }
        return vol;
        
    }
    
    /**
     * Mark objects with statementCannotValidate = true, 
     * where their model database matches the statement database of an entry with statementObjectType == UNKNOWN 
     * 
     * @param respPayload 
     * @return The marked respPayload 
     */
    private static  ValidateResponsePayload markUnknown(ValidateResponsePayload respPayload)        
    {
        // For example, an UNKNOWN entry with statement database 5 marks every entry whose model
        // database is 5, including the UNKNOWN entry itself when its own model database is 5.
        List<ValidationObject> vol = getValidationObject( respPayload );
        
        vol.stream().filter(o -> "UNKNOWN".equals(o.getStatementObjectType())).forEach((ValidationObject unknownVO) ->
            {
                vol.forEach((ValidationObject vo)->
                {
                    // Objects.equals treats two nulls as equal, so an UNKNOWN entry without a
                    // statement database id matches every entry that has no model database id.
                    if( Objects.equals( vo.getModelDatabaseId(), unknownVO.getStatementDatabaseId() ) )
                    {
                        vo.setStatementCannotValidate( Boolean.TRUE );
                        // The statement owner and name are overwritten with the model owner and
                        // name for each marked entry.
                        vo.setStatementObjectOwner( vo.getModelObjectOwner() );
                        vo.setStatementObjectName( vo.getModelObjectName()  );
                    }
                });            
            });
        
        return respPayload;
    }

    /**
     * Keep only entries that relate to known schemes in the database or to model objects
     * 
     * @param respPayload
     * @return The updated respPayload
     */
    private static  ValidateResponsePayload removeSchemaDependencies(ValidateResponsePayload respPayload)
    {
        // Loads the schema set first; if loading failed the set may be empty, and then only
        // entries that have a model object name remain.
        ensureNamesLoaded();
        List<ValidationObject> vol = getValidationObject( respPayload );
        List<ValidationObject> voList = new LinkedList<>();
                
        vol.forEach((ValidationObject vo)->
        {
            // The common owner is lower-cased to match the lower-case schema names in schemaSet,
            // so owner case does not matter; a null owner only matches a stored null schema name.
            if( schemaSet.contains( new Schema( vo.getCommonDatabaseId(), vo.getCommonObjectOwner() == null ? null : vo.getCommonObjectOwner().toLowerCase() ) ) )
            {
                voList.add(vo);
            }
            else if( vo.getModelObjectName() != null )
            {
                voList.add(vo);
            }
        });
        
        respPayload.setValidationObjects(voList);
        
        return respPayload;
    }

    /**
     * Keep only TABLE, VIEW and UNKNOWN entries; tables and views are normalized
     * and duplicates among them are removed.
     * 
     * @param respPayload 
     * @return The respPayload with removed duplicates
     */

    private static  ValidateResponsePayload normalizeDependencies(ValidateResponsePayload respPayload)        
    {
        // Builds a new list in the original order; statement types other than TABLE, VIEW and
        // UNKNOWN are dropped.
        List<ValidationObject> vol = getValidationObject( respPayload );
        List<ValidationObject> voList = new LinkedList<>();
        
        vol.forEach((ValidationObject vo)->
        {
            String typeName = vo.getStatementObjectType();
            if( "TABLE".equals(typeName) || "VIEW".equals(typeName) )
            {
                ValidationObject voNorm = vo.normalized(); 
                    
                // Each new table or view is compared with every entry kept so far, so of two
                // matching entries only the first one's normalized form is kept.
                Optional<ValidationObject> opt = voList.stream()
                    .filter( o -> o.matches( voNorm ) )
                    .findFirst();
                    
                if( !opt.isPresent() )
                {
                    voList.add( voNorm );
                }
            }    
            else if( "UNKNOWN".equals(typeName) )
            {
                // UNKNOWN entries are kept unnormalized and never deduplicated.
                voList.add( vo );
            }
        });

        respPayload.setValidationObjects(voList);
        
        return respPayload;
    }
    
    /**
     * Walks the edges that end at the action, so the objects feeding into the action are merged
     * with addMissing set to true.
     */
    private static ValidateResponsePayload addModelDependenciesSource(ValidateResponsePayload respPayload, Sheet sheet, long actionId)
    {
        List<ValidationObject> vol = getValidationObject( respPayload );
  
        sheet.getEdgesTo(actionId).forEach( (SheetEdge edge) ->
        {
            SheetNode node = sheet.getNode( edge.getFrom() );
            addModelObject(vol,node,true);            
        });

        return respPayload;
    }
    
    /**
     * Walks the edges that start at the action; these target objects are merged with addMissing
     * set to false, so they never create new entries.
     */
    private static ValidateResponsePayload addModelDependenciesTarget(ValidateResponsePayload respPayload, Sheet sheet, long actionId)
    {
        List<ValidationObject> vol = getValidationObject( respPayload );

        sheet.getEdgesFrom(actionId).forEach( (SheetEdge edge) ->
        {
            SheetNode node = sheet.getNode( edge.getTo() );
            addModelObject(vol,node,false);            
        });

        return respPayload;
    }
        
    /**
     * Only object nodes whose type name resolves to TABLE have an effect; all other nodes are
     * ignored.
     */
    private static void addModelObject( List<ValidationObject> vol, SheetNode node, boolean addMissing )
    {
        if( node.isObject() )
        {
            String objectTypeName = getObjectTypeName( node.getAttribute("objectTypeId", Long.class) );
            
            ValidationObject vo = new ValidationObject();
            vo.setModelDatabaseId( node.getAttribute("connectionId", Long.class ) );
            vo.setModelObjectName( node.getName() );
            vo.setModelObjectOwner( node.getAttribute("field2", String.class) );
            vo.setModelObjectType( objectTypeName );
            
            if( "TABLE".equals( objectTypeName ) )
            {
                ValidationObject voNorm = vo.normalized();
            
                Optional<ValidationObject> opt = vol.stream()
                    .filter( o -> o.matches( voNorm ) )
                    .findFirst();
            
                // When a matching entry exists, only its model fields are overwritten; its
                // statement fields stay as the executor returned them.
                if( opt.isPresent() )
                {
                    opt.get().setModelDatabaseId( voNorm.getModelDatabaseId() );
                    opt.get().setModelObjectName( voNorm.getModelObjectName() );
                    opt.get().setModelObjectOwner( voNorm.getModelObjectOwner() );
                    opt.get().setModelObjectType( voNorm.getModelObjectType() );
                }
                else if( addMissing )
                {
                    // A source table that no statement referenced is added as a model-only entry,
                    // so later steps can still report it.
                    vol.add(voNorm);
                }
            }    
        }
    }

    /**
     * Returns the name of the object type with the given ID.
     * The meta information is loaded from the database on first use.
     */
    public static String getObjectTypeName(Long typeId)
    {
        // Returns null for an id that is not in VV_SQTS_OBJECT_TYPE or when loading failed.
        ensureNamesLoaded();
        return objectTypes.get(typeId);
    }
    
    /**
     * Loads some meta information from the database. 
     * After this call, the following members will be non null
     * 
     * schemaSet, where  schemaName is lower case
     * objectTypes
     * 
     * When an error occurs at database access, the data structures may be incomplete.
     */
    private static void ensureNamesLoaded()
    {
        // Synchronizing on the shared schemaSet ensures only one thread loads both caches.
        synchronized( schemaSet )
        {        
            if( objectTypes == null )
            {
                // objectTypes is assigned before the queries run, so a failed load is never
                // retried and leaves whatever was read up to the error.
                objectTypes = new HashMap<>();
                
                try( DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
                     Statement stmnt = conn.createStatement(); )  
                {
                    try ( ResultSet rs = stmnt.executeQuery("SELECT SQTS_OBJECT_TYPE_ID, OBJECT_TYPE_NAME FROM VV_SQTS_OBJECT_TYPE" ); )
                    {        
                        while( rs.next() )
                        {
                            objectTypes.put( rs.getLong(1), rs.getString(2) );
                        }
                    }
                    
                    try ( ResultSet rs = stmnt.executeQuery("SELECT DATABASE_ID, SCHEMA_NAME FROM VV_SQTS_DATABASE_SCHEMA" ); )
                    {        
                        while( rs.next() )
                        {
                            // Schema names are stored lower-case so removeSchemaDependencies can
                            // compare owners case-insensitively.
                            schemaSet.add( new Schema( rs.getLong(1), rs.getString(2).toLowerCase() ) );
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.writeInfo( CLASS, "ensureNamesLoaded", e );
                }
            }
        }
    }    

    /**
     * Key for schemaSet; two instances are equal when both the database id and the schema name are
     * equal, nulls included.
     */
    private static class Schema
    {
        Long databaseId;
        String schemaName;
        
        public Schema( Long id, String name )
        {
            databaseId = id;
            schemaName = name;
        }            
        
        @Override
        public boolean equals( Object otherObject )
        {
            if( otherObject instanceof Schema )
            {
                Schema other = (Schema) otherObject;
                
                return Objects.equals( this.databaseId, other.databaseId )
                    && Objects.equals( this.schemaName, other.schemaName );
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            // Sums the two field hashes, so instances that are equal under equals always get the
            // same hash.
            return ( this.databaseId == null ? 0 : this.databaseId.hashCode() ) 
            + ( this.schemaName == null ? 0 : this.schemaName.hashCode() ) ;
        }                
    }

    
    /**
     * Writes an info entry under this class's log tag with the given location and text.
     */
    public static void writeInfo(String where, String what)
    {
        Log.writeInfo( CLASS, where, what );
    }

}
