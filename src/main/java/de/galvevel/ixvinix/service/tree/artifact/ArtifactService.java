package de.galvevel.ixvinix.service.tree.artifact;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.deployment.DsdbConverter;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.ixvinix.entity.tree.artifact.ArtifactType;
import de.ixvinix.entity.tree.artifact.BinaryArtifactContent;
import de.ixvinix.entity.tree.artifact.DsdbArtifactContent;
import de.ixvinix.entity.tree.artifact.SimpleArtifactContent;
import de.ixvinix.errorhandling.IxvinixError;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.ixvinix.errorhandling.IxvinixException;
import de.galvevel.ixvinix.entity.artifact.DeleteArtifactRequestPayload;
import de.galvevel.ixvinix.entity.editinfo.ArtifactByEditInfoRequestPayload;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.tree.TreeMetadataServices;
import de.galvevel.ixvinix.service.tree.TreeReadService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for artifacts.
 */
@Service
public class ArtifactService
{
    /** SQL query statement for the read by edit time service. */
    private static final String READ_ARTIFACT_BY_EDIT_TIME_SQL =
           "SELECT  artifact_id\n"
               + "      , artifact_name\n"
               + "      , artifact_desc\n"
               + "      , artifact_type_id\n"
               + "      , artifact_parent_id\n"
               + "      , artifact_sorting\n"
               + "      , artifact_content\n"
               + "FROM tv_ixvinix_artifact\n"
               + "WHERE artifact_id = ?\n"
               + "AND SQDV_VALID_FROM_DT <= COALESCE(? , RIGHT_NOW())\n"
               + "AND SQDV_VALID_TO_DT > COALESCE(? , RIGHT_NOW())\n"
               + "AND SQDV_DELETE_FLAG = 'N'\n"
               ;
    /** SQL query statement for getting info for deleted artifact at the read by edit time service. */
    private static final String READ_DELETED_ARTIFACT_BY_EDIT_TIME_SQL =
            "SELECT artifact_id\n"
                + "      , artifact_name\n"
                + "      , artifact_desc\n"
                + "      , artifact_type_id\n"
                + "      , artifact_parent_id\n"
                + "      , artifact_sorting\n"
                + "      , artifact_content\n"
                + "FROM vd_ixvinix_artifact\n"
                + "WHERE artifact_id = ?\n" // Just find the artifact, without a time criterion
                ;
    /** SQL query statement for delete a artifact. */
    private static final String DELETE_ARTIFACT =
            "DELETE FROM vv_ixvinix_artifact WHERE artifact_id = ?\n";
    
    
	@Autowired
	private TreeReadService treeReadService;

    @Autowired
    private TreeMetadataServices treeMetadataServices;

    /**
     * Reads artifact information from a given ResultSet
     * 
     * @param resultSet
     *     an SQL ResultSet instance that is used to read the artifact information
     * 
     * @throws SQLException
     *     if an error occurs at reading from the result set
     * @throws IxvinixException 
     *     When an error occurs at converting dsdb artifacts
     */
    private Artifact readArtifact(ResultSet resultSet) throws IxvinixException, SQLException
    {
        Artifact artifact = new Artifact();
        // getLong returns 0 for SQL NULL, so a missing parent id or type id reads as 0, not null.
        artifact.setId(resultSet.getLong("artifact_id"));
        artifact.setName(resultSet.getString("artifact_name"));
        artifact.setDescription(resultSet.getString("artifact_desc"));
        artifact.setArtifactTypeId(resultSet.getLong("artifact_type_id"));
        artifact.setParentId(resultSet.getLong("artifact_parent_id"));
        artifact.setSorting(resultSet.getString("artifact_sorting"));
        
        /* Read the artifact type */
        ArtifactType artifactType = treeMetadataServices.readArtifactTypes().get(artifact.getArtifactTypeId());
        
        /* Read the artifact content */
        String content = resultSet.getString("artifact_content");

        // Binary decoding wins over the "dsdb" check, so a binary type with content "dsdb" is
        // decoded as Base64. A null content always falls through to the simple branch, which
        // yields a SimpleArtifactContent holding null.
        if(artifactType.getArtifactIsBinary() && content != null)
        {
            /* Binary content: Decode from Base64 */
            byte[] decodedContent = Base64.getDecoder().decode(content);
            
            BinaryArtifactContent binaryArtifactContent = new BinaryArtifactContent();
            binaryArtifactContent.setArtifactContent(decodedContent);
            artifact.setArtifactContent(binaryArtifactContent);
        }
        else if(artifactType.getArtifactContentType().equals("dsdb") && content != null)
        {
            /* DsDB content: Convert with the DsdbConverter */
            try 
            {
                DsdbArtifactContent dsdbArtifactContent = new DsdbArtifactContent();
                dsdbArtifactContent.setArtifactContent(DsdbConverter.convertDsdb(content, artifact.getName()));
                artifact.setArtifactContent(dsdbArtifactContent);
            }
            catch (IOException e) 
            {
                // The IOException from the converter is wrapped so callers only deal with
                // IxvinixException and SQLException.
                IxvinixError ixvinixError = new IxvinixError(IxvinixErrorID.ERR_UNEXPECTED_IO_ERROR, "ixvinix service", "Read Artifact", getClass().getName(), e);
                throw new IxvinixException(ixvinixError);
            }
        }
        else
        {
            /* Simple artifact */
            SimpleArtifactContent simpleArtifactContent = new SimpleArtifactContent();
            simpleArtifactContent.setArtifactContent(content);
            artifact.setArtifactContent(simpleArtifactContent);
        }
        
        return artifact;
    }
    
    /**
     * Read a artifact by ID and edittime.
     * 
     * @param serverRequest
     *      Request from client
     * 
     * @return
     *      Response with artifact
     * 
     * @throws Exception
     *      When an error occured at reading the artifact
     */
    public ServerResponse readArtifactByEditTime(ServerRequest serverRequest) throws Exception
    {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setRequestId(serverRequest.getRequestId());
        
        ArtifactByEditInfoRequestPayload payload = serverRequest.getPayload(ArtifactByEditInfoRequestPayload.class);

        Long artifactId = payload.getArtifactId();
        LocalDateTime editTimeStamp = payload.getEditTimeStamp();

        ResultSet resultSet = null;
        
        // Both statements are prepared up front on one pooled connection. The deleted-artifact
        // query then needs no second connection when the first lookup finds nothing.
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); 
             PreparedStatement preparedStatement = conn.prepareStatement(READ_ARTIFACT_BY_EDIT_TIME_SQL); 
             PreparedStatement preparedStatementDeletedArtifact = conn.prepareStatement(READ_DELETED_ARTIFACT_BY_EDIT_TIME_SQL))
        {

            resultSet = getResultSetForArtifact(preparedStatement, artifactId, editTimeStamp);

            // Only the first row is read. The validity window is meant to match at most one
            // version per id.
            if(resultSet.next())
            {
                Artifact artifact = readArtifact(resultSet);
                serverResponse.setPayloadByObject(artifact);
            }
            else
            {
                /* If not found check for deleted artifact, but only for id.
                 * We allow just any date.
                 */
                resultSet.close();
                // The first result set is closed and cleared before reuse. That way the finally
                // block closes only the second one, and never the first twice.
                resultSet = null;
                
                // The fallback binds only the id and applies no time window, so any row for that
                // id in this view is returned and flagged as deleted.
                preparedStatementDeletedArtifact.setLong(1, artifactId);
                resultSet = preparedStatementDeletedArtifact.executeQuery();

                if(resultSet.next())
                {
                    Artifact artifact = readArtifact(resultSet);
                    artifact.setDeleted(true);
                    serverResponse.setPayloadByObject(artifact);
                }
                /* else: Found nothing. Return empty payload */
            }
        }
        finally
        {
            // The result set is not in the try-with-resources header because the variable is
            // reassigned. It is closed here after the statements and the connection have already
            // been closed.
            if(resultSet != null)
            {
                resultSet.close();
            }
        }

        
        // The response always carries the request id. With no match it carries no payload, and no
        // error is raised.
        return serverResponse;
    }

    /**
     * Binds the time-window query. Parameters 2 and 3 must get the same value so that valid-from
     * <= t < valid-to is tested at a single instant.
     */
    private static ResultSet getResultSetForArtifact(PreparedStatement preparedStatement, Long artifactId, LocalDateTime editTimeStamp) throws SQLException
    {
        /* The artifact id ... */
        preparedStatement.setLong(1, artifactId);

        /* The edit time is bound for both the valid-from and the valid-to check; null means now */	
        if(editTimeStamp != null)
        {
            // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone.
            preparedStatement.setTimestamp(2, Timestamp.valueOf(editTimeStamp));
            preparedStatement.setTimestamp(3, Timestamp.valueOf(editTimeStamp));	
        }
        else
        {
            // A typed null lets COALESCE in the SQL fall back to RIGHT_NOW().
            preparedStatement.setTimestamp(2, null);
            preparedStatement.setTimestamp(3, null);	
        }
        
        return preparedStatement.executeQuery();
    }

    /**
     * Delete a artifact by ID.
     * 
     * @param serverRequest
     *      Request from client
     * 
     * @return
     *      Response without payload
     * 
     * @throws Exception
     *      When an error occured at deleting the artifact
     */
    public ServerResponse deleteArtifact(ServerRequest serverRequest) throws Exception
    {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setRequestId(serverRequest.getRequestId());
        
        DeleteArtifactRequestPayload payload = serverRequest.getPayload(DeleteArtifactRequestPayload.class);

        Long artifactId = payload.getArtifactId();

        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); 
             PreparedStatement preparedStatement = conn.prepareStatement(DELETE_ARTIFACT))
        {
        	// setLong unboxes the id, so a null artifactId throws a NullPointerException before
        	// the statement runs.
        	preparedStatement.setLong(1, artifactId);
        	
            preparedStatement.executeUpdate(); 
        	
           // The delete takes effect only after this explicit commit. The affected row count is
           // ignored, so a missing id still gives a normal response.
           conn.commit();
        }

        return serverResponse;
    }

    /**
     * Reads a artifact from virtual table.
     * 
     * @param artifactId ID for artifact
     * @param connection connection to database
     * @throws SQLException error at DB
     * @throws IxvinixException error at handling artifact
     */
    public Artifact readArtifact(Long artifactId, Connection connection) throws SQLException, IxvinixException
    {
        // Reuses the edit-time query with no timestamp, so only the version valid now is returned.
        // A deleted artifact is not returned here.
        try (PreparedStatement preparedStatement = connection.prepareStatement(READ_ARTIFACT_BY_EDIT_TIME_SQL)) 
        {
            /* The artifact id ... */
            preparedStatement.setLong(1, artifactId);

            /* No edit time: the query uses the current time */	
            preparedStatement.setTimestamp(2, null);
            preparedStatement.setTimestamp(3, null);	
            
            try(ResultSet resultSet = preparedStatement.executeQuery())
            {
                if (resultSet.next()) 
                {
                    return readArtifact(resultSet);
                } 
            }
        }
        
        // Reached when no current row exists. Callers must handle null.
        return null;
    }

     /**
     * Searches for parent folder with the given attribute type.
     * 
     * @param connection 
     *        to the database
     * @param parentId 
     *        ID of the parent folder
     * @param folderAttributeTypeId 
     *        attribute type ID
     * @return
     *       attribute value
     * @throws Exception
     *       folder not found
     */
    
    public String searchParentAttribute(Connection connection, Long parentId, Long folderAttributeTypeId) throws Exception
    {
    	// Recursion ends at the root, where parentId is null, and yields null when no ancestor has
    	// the attribute type.
    	if( parentId == null ) return null;
    	
    	Folder folder = treeReadService.readFolderById(connection, parentId );
    	
    	// An id that points to a missing folder is treated as an error, not as the end of the
    	// search.
    	if( folder == null) throw new Exception("Folder with id " + parentId + " not found.");
    	
    	// The nearest ancestor wins. Objects.equals makes a null attribute type match a folder
    	// whose type is also null.
    	if( Objects.equals(folder.getFolderAttributeTypeId(), folderAttributeTypeId))
    	{
    		return folder.getFolderAttributeValue();    		
    	}
    	
    	// Search in parent folder 
    	return searchParentAttribute(connection, folder.getParentId(), folderAttributeTypeId);
    }
}
