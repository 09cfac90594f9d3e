/*
 * Writes tree folders and artifacts to two database tables over JDBC, and keeps artifacts-type
 * folders in line with a deployment's folder list. The request entry points open a pooled
 * connection, run one insert or delete, commit, and return a response carrying the request id. The
 * other methods use the caller's connection and never commit, so the caller owns the transaction.
 * A folder or artifact whose id is null or negative gets a fresh id from the object sequence
 * before its insert. Folder sync compares incoming folders with the deployable folders already
 * read, writes new or changed ones, then deletes childless artifacts-type folders that were not
 * listed, reporting each step to a per-folder event consumer.
 */
package de.galvevel.ixvinix.service.tree;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.deployment.DeploymentEntity;
import de.ixvinix.entity.deployment.context.DeploymentContext;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.FolderType;
import de.ixvinix.entity.tree.TreeElement;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.ixvinix.entity.tree.artifact.ArtifactContent;
import de.ixvinix.entity.tree.artifact.BinaryArtifactContent;
import de.ixvinix.entity.tree.artifact.DsdbArtifactContent;
import de.ixvinix.entity.tree.artifact.SimpleArtifactContent;
import de.ixvinix.errorhandling.IxvinixError;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.ixvinix.errorhandling.IxvinixException;
import de.ixvinix.util.HJsonUtil;
import de.galvevel.ixvinix.deployment.DeploymentEvent;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.galvevel.ixvinix.entity.artifact.SaveTreeElementRequestPayload;
import de.galvevel.ixvinix.entity.tree.DeleteFolderRequestPayload;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.SequenceUtil;
import de.galvevel.ixvinix.service.tree.artifact.ArtifactService;
import de.galvevel.ixvinix.utils.PrepareStatementUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes tree elements to the DB.
 */
@Service
public class TreeWriteService {
    private static final Logger LOGGER = Logger.getLogger(TreeWriteService.class.getName());

    /**
     * Folders and artifacts both draw ids from this one sequence, so a generated folder id and a
     * generated artifact id never come from separate counters.
     */
    public static final String SEQUENCE_NAME = "sq_sqts_obj";

    /**
     * Nine placeholders, bound in column order by the folder insert; folder_deletable receives "Y"
     * or "N", and folder_sorting receives the name when the folder has no sorting.
     */
    private static final String INSERT_FOLDER =
            """
                    INSERT INTO vv_ixvinix_folder (
                          folder_id
                        , folder_name
                        , folder_parent_folder_id
                        , folder_attribute_type_id
                        , folder_attribute_value
                        , folder_icon_id
                        , folder_type_id
                        , folder_deletable
                        , folder_sorting)
                    VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);
                    """;

    /**
     * Seven placeholders; artifact_content is first bound to SQL null and replaced with a CLOB
     * only when the artifact has both a type id and content.
     */
    private static final String INSERT_ARTIFACT_SQL =
            """
                    INSERT INTO vv_ixvinix_artifact (
                      artifact_id
                    , artifact_name
                    , artifact_desc
                    , artifact_type_id
                    , artifact_parent_id
                    , artifact_sorting
                    , artifact_content)
                    VALUES(?, ?, ?, ?, ?, ?, ?);
                    """;

    /**
     * Shared by the request-driven delete and by the sync's cleanup pass.
     */
    private static final String DELETE_FOLDER_SQL = """
            DELETE FROM vv_ixvinix_folder WHERE folder_id = ?;
            """;

    /**
     * Besides executing, this text is sent as the command event and attached to the error details
     * when the delete fails.
     */
    public static final String DELETE_ARTIFACT_SQL = """
            DELETE FROM vv_ixvinix_artifact WHERE artifact_id = ?""";

    @Autowired
    private TreeMetadataServices treeMetadataServices;

    @Autowired
    private ArtifactService artifactService;

    @Autowired
    private TreeReadService treeReadService;

    /**
     * Add tree element to tree
     *
     * @param serverRequest
     *            Server request with the tree element to add
     */
    public ServerResponse addTreeElement(ServerRequest serverRequest) throws Exception {
        ServerResponse serverResponse = new ServerResponse();

        // Set request id to allow the client to assign the response to the request
        serverResponse.setRequestId(serverRequest.getRequestId());

        // Extract request payload
        SaveTreeElementRequestPayload payload = serverRequest.getPayload(SaveTreeElementRequestPayload.class);
        // When the element is neither a Folder nor an Artifact, no row is written, but the commit
        // still runs and the response goes back with only the request id.
        TreeElement treeElement = payload.getTreeElement();

        // The commit below is reached only when the insert finishes without an exception;
        // try-with-resources closes the connection either way.
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            if (treeElement instanceof Folder folder) {
                // A null event consumer means no command event is emitted for folders added
                // through a request.
                addTreeElement(folder, conn, null);
                // The folder is returned as received, with the generated id when its id was null or
                // negative.
                serverResponse.setPayloadByObject(folder);
            } else if (treeElement instanceof Artifact artifact) {
                // The artifact object itself never receives a generated id, so the response uses
                // the copy read back from the database, which carries the id actually stored.
                TreeElement savedTreeElement = addTreeElement(artifact, conn);
                serverResponse.setPayloadByObject(savedTreeElement);
            }

            conn.commit();
        }

        return serverResponse;
    }

    /**
     * Add artifact to DB.
     *
     * @param artifact
     *            The artifact to add.
     * @param connection
     *            The database connection.
     * @return The saved artifact.
     */
    public TreeElement addTreeElement(Artifact artifact, Connection connection) throws IxvinixException {
        // Kept in a local variable; the passed artifact is not updated with a generated id.
        Long artifactId = artifact.getId();

        try (PreparedStatement insertArtifact = connection.prepareStatement(INSERT_ARTIFACT_SQL)) {
            // For example, a client sending id -1 for a new artifact gets the next sequence value,
            // while id 0 or any positive id is inserted unchanged.
            if (artifactId == null || artifactId < 0) {
                PreparedStatement nextObjectStatement = SequenceUtil.getNextObjectStatement(connection, SEQUENCE_NAME);
                artifactId = SequenceUtil.getNextObjectSequence(nextObjectStatement);
            }

            insertArtifact.setLong(1, artifactId);
            insertArtifact.setString(2, artifact.getName());
            insertArtifact.setString(3, artifact.getDescription());
            // setObject is used for the nullable type id and parent id, so a missing value reaches
            // the column as SQL null instead of failing on unboxing.
            insertArtifact.setObject(4, artifact.getArtifactTypeId());
            insertArtifact.setObject(5, artifact.getParentId());
            insertArtifact.setString(6, artifact.getSorting());
            insertArtifact.setObject(7, null);

            ArtifactContent artifactContent = artifact.getArtifactContent();
            // Content is stored only when a type id is present, because the binary check below
            // needs the type's metadata.
            if (artifact.getArtifactTypeId() != null && artifactContent != null) {
                // Whether content is binary comes from the artifact type's metadata, not from the
                // content's class; when the flag is true, the content is cast to
                // BinaryArtifactContent.
                Boolean artifactIsBinary = treeMetadataServices.readArtifactTypes().get(artifact.getArtifactTypeId()).getArtifactIsBinary();
                if (artifactIsBinary != null && artifactIsBinary) {
                    // Binary bytes are stored as Base64 text in the CLOB; for example, 3 raw bytes
                    // become 4 characters.
                    String base64 = Base64.getEncoder().encodeToString(((BinaryArtifactContent) artifactContent).getArtifactContent());
                    PrepareStatementUtil.setClob(insertArtifact, 7, base64.getBytes(StandardCharsets.UTF_8));
                } else if (artifactContent instanceof SimpleArtifactContent simpleArtifactContent) {
                    PrepareStatementUtil.setClob(insertArtifact, 7, simpleArtifactContent.getArtifactContent().getBytes(StandardCharsets.UTF_8));
                } else if (artifactContent instanceof DsdbArtifactContent dsdbArtifactContent) {
                    DeploymentEntity deploymentEntity = dsdbArtifactContent.getArtifactContent();
                    // DSDB content is serialized to JSON text with HJsonUtil before being stored
                    // as UTF-8 bytes.
                    String jsonOutput = HJsonUtil.write(deploymentEntity);
                    PrepareStatementUtil.setClob(insertArtifact, 7, jsonOutput.getBytes(StandardCharsets.UTF_8));
                }
            }

            insertArtifact.executeUpdate();

            // The read-back uses the same uncommitted connection, so it sees the row just
            // inserted.
            return artifactService.readArtifact(artifactId, connection);
        } catch (SQLException e) {
            IxvinixError ixvinixError = new IxvinixError(IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                    "ixvinix service",
                    "add tree element",
                    getClass().getName(),
                    e);

            throw new IxvinixException(ixvinixError);
        } catch (IOException e) {
            IxvinixError ixvinixError = new IxvinixError(IxvinixErrorID.ERR_UNEXPECTED_IO_ERROR,
                    "ixvinix service",
                    "add tree element",
                    getClass().getName(),
                    e);
            throw new IxvinixException(ixvinixError);
        }
    }

    /**
     * Add new folder to tree.
     *
     * @param folder
     *            The folder to add.
     */
    private void addTreeElement(Folder folder, Connection connection, DeploymentEventConsumer folderEventConsumer) throws Exception {
        try (PreparedStatement insertFolderPreparedStatement = connection.prepareStatement(INSERT_FOLDER)) {
            LOGGER.info("Connection: " + connection);

            // Only the sync path passes a consumer; it receives the insert text as a command event
            // before the insert runs.
            if (folderEventConsumer != null) {
                folderEventConsumer.commandEvent(INSERT_FOLDER);
            }

            Long folderId = folder.getId();
            // Unlike the artifact insert, the generated id is written back to the folder, so the
            // request response and the sync's delete bookkeeping both see the new id.
            if (folderId == null || folderId < 0) {
                PreparedStatement nextObjectStatement = SequenceUtil.getNextObjectStatement(connection, SEQUENCE_NAME);
                folderId = SequenceUtil.getNextObjectSequence(nextObjectStatement);
                folder.setId(folderId);
            }

            insertFolderPreparedStatement.setLong(1, folderId);
            insertFolderPreparedStatement.setString(2, folder.getName());
            insertFolderPreparedStatement.setObject(3, folder.getParentId());
            insertFolderPreparedStatement.setObject(4, folder.getFolderAttributeTypeId());
            insertFolderPreparedStatement.setString(5, folder.getFolderAttributeValue());
            insertFolderPreparedStatement.setObject(6, folder.getIconId());
            insertFolderPreparedStatement.setObject(7, folder.getFolderTypeId());
            // The boolean flag is stored as a "Y"/"N" character.
            insertFolderPreparedStatement.setString(8, folder.isDeletable() ? "Y" : "N");
            // Uses the same fallback that isUpToDate compares against, so a folder saved without a
            // sorting still counts as unchanged on the next sync.
            insertFolderPreparedStatement.setString(9, storedSorting(folder));

            insertFolderPreparedStatement.execute();
        }
    }

    /**
     * Delete folder from tree
     *
     * @param serverRequest
     *            Server request with the tree element to delete
     */
    public ServerResponse deleteFolder(ServerRequest serverRequest) throws Exception {
        ServerResponse serverResponse = new ServerResponse();

        // Set request id to allow the client to assign the response to the request
        serverResponse.setRequestId(serverRequest.getRequestId());

        // Extract request payload
        DeleteFolderRequestPayload payload = serverRequest.getPayload(DeleteFolderRequestPayload.class);

        // Only the folder's own row is deleted; the response carries just the request id and no
        // payload.
        Long folderId = payload.getFolderId();
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L);
                PreparedStatement deleteFolderPreparedStatement = conn.prepareStatement(DELETE_FOLDER_SQL)) {
            deleteFolderPreparedStatement.setLong(1, folderId);
            deleteFolderPreparedStatement.executeUpdate();

            conn.commit();
        }

        return serverResponse;
    }

    /**
     * Compare the current artifact folders with the given ones, add new or changed folders and delete obsolete
     * folders.
     *
     * @param folders
     *            The folders to synchronize.
     * @throws Exception
     *             Error syncing folders.
     */
    public void syncArtifactFolder(List<Folder> folders,
            Connection connection,
            Long deploymentInstanceId,
            Consumer<DeploymentEvent> notifySubscriber) throws Exception {
        List<Folder> currentFolders = treeReadService.readDeployableFolder();
        // Delete candidates are limited to artifacts-type folders, so folders of other types are
        // never removed by this sync even when they are not listed.
        Set<Long> toBeRemovedFolderIds = currentFolders.stream()
                .filter(Objects::nonNull)
                .filter(f -> Objects.equals(f.getFolderTypeId(), FolderType.ARTIFACTS_ID))
                .map(TreeElement::getId)
                .collect(Collectors.toSet());

        for (Folder folder : folders) {
            boolean existsAndUpToDate = false;
            // Incoming folders are matched to current ones by id with a linear scan over the
            // current list for each incoming folder.
            for (Folder currentFolder : currentFolders) {
                if (!currentFolder.getId().equals(folder.getId())) {
                    continue;
                }

                // A folder whose id matches but whose fields differ stays marked as not up to
                // date, so it is passed to the insert again.
                if (isUpToDate(currentFolder, folder)) {
                    existsAndUpToDate = true;
                }
                // The scan stops at the first current folder with the same id, whether or not it
                // was up to date.
                break;
            }

            if (!existsAndUpToDate) {
                LOGGER.info("Adding or updating folder " + folder.getId() + " to database");
                // Each written folder gets its own consumer, so every event is tagged with that
                // folder's id and name.
                DeploymentEventConsumer folderEventConsumer = getDeploymentInstanceEventConsumer(deploymentInstanceId, notifySubscriber, folder);

                // startElement and endElement bracket the write; if the insert throws, endElement
                // is skipped and the exception goes to the caller, whose connection has not been
                // committed here.
                folderEventConsumer.startElement();
                folderEventConsumer.logEvent(folder,
                        "Adding or updating folder %s [%d] to database.".formatted(folder.getName(), folder.getId()));

                addTreeElement(folder, connection, folderEventConsumer);

                folderEventConsumer.endElement();
            }
            // Every folder of the script, unchanged or just written, is kept off the delete set.
            toBeRemovedFolderIds.remove(folder.getId());
        }

        // Deletion runs after all inserts so that folders just written are not considered. Only
        // childless folders of the artifacts type that no incoming folder matched are deleted; a
        // folder that still has children stays even if it is no longer listed.
        for (Folder folder : currentFolders) {
            // hasChildren reflects the state read at the start of the sync, before any inserts in
            // this call.
            if (!folder.hasChildren() && toBeRemovedFolderIds.contains(folder.getId())) {
                LOGGER.info("Deleting folder " + folder.getId());
                DeploymentEventConsumer folderEventConsumer = getDeploymentInstanceEventConsumer(deploymentInstanceId, notifySubscriber, folder);

                folderEventConsumer.startElement();
                folderEventConsumer.logEvent(folder,
                        "Deleting folder %s [%d].".formatted(folder.getName(), folder.getId()));
                // Runs on the caller's connection, so the deletes commit or roll back together
                // with the inserts above.
                try (PreparedStatement deleteFolderPreparedStatement = connection.prepareStatement(DELETE_FOLDER_SQL)) {
                    deleteFolderPreparedStatement.setLong(1, folder.getId());

                    deleteFolderPreparedStatement.executeUpdate();
                }

                folderEventConsumer.endElement();
            }
        }
    }

    /**
     * Deletes one artifact row on the caller's connection; the command event is sent before the
     * delete, and the log event is sent only after it succeeds.
     */
    public void deleteArtifact(Connection connection, Artifact artifact, DeploymentEventConsumer deploymentEventConsumer)
            throws IxvinixException {
        try (PreparedStatement deleteArtifactPreparedStatement = connection.prepareStatement(DELETE_ARTIFACT_SQL)) {
            deleteArtifactPreparedStatement.setLong(1, artifact.getId());

            deploymentEventConsumer.commandEvent(DELETE_ARTIFACT_SQL);
            deleteArtifactPreparedStatement.executeUpdate();
            deploymentEventConsumer.logEvent("Artifact %s [%d] deleted.".formatted(artifact.getName(), artifact.getId()));
        } catch (SQLException e) {
            // An exception occurred, throw a ixvinix exception
            IxvinixError ixvinixError = new IxvinixError(IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                    "ixvinix service",
                    "Delete Artifact",
                    getClass().getName(),
                    e);

            // Attaches the SQL text and the artifact id to the error, so a failure report shows
            // which row was targeted.
            ixvinixError.defineErrorCausingObjectDetails(DELETE_ARTIFACT_SQL,
                    new String[] { Long.toString(artifact.getId()) },
                    null);

            throw new IxvinixException(ixvinixError);
        }
    }

    /**
     * Builds a consumer whose context names the deployment instance, the element type "F" and the
     * given folder's id and name.
     */
    private static DeploymentEventConsumer getDeploymentInstanceEventConsumer(Long deploymentInstanceId, Consumer<DeploymentEvent> notifySubscriber,
            Folder folder) {
        DeploymentContext deploymentContext = new DeploymentContext();
        deploymentContext.setDeploymentInstanceId(deploymentInstanceId);
        deploymentContext.setElementType("F");

        DeploymentEventConsumer folderEventConsumer = new DeploymentEventConsumer(deploymentContext, notifySubscriber);

        deploymentContext.setElementId(folder.getId());
        deploymentContext.setElementName(folder.getName());
        return folderEventConsumer;
    }

    /**
     * Compares every folder field that the insert stores, so a difference in any one of them
     * causes a rewrite; the sorting comparison uses the stored form of the incoming folder.
     */
    private boolean isUpToDate(Folder currentFolder, Folder folder) {
        return Objects.equals(currentFolder.getName(), folder.getName()) &&
                Objects.equals(currentFolder.getParentId(), folder.getParentId()) &&
                Objects.equals(currentFolder.getFolderAttributeTypeId(), folder.getFolderAttributeTypeId()) &&
                Objects.equals(currentFolder.getFolderAttributeValue(), folder.getFolderAttributeValue()) &&
                Objects.equals(currentFolder.getIconId(), folder.getIconId()) &&
                Objects.equals(currentFolder.getFolderTypeId(), folder.getFolderTypeId()) &&
                currentFolder.isDeletable() == folder.isDeletable() &&
                Objects.equals(currentFolder.getSorting(), storedSorting(folder));
    }

    /** The sorting as the folder insert writes it: the name when the folder has no sorting. */
    private static String storedSorting(Folder folder) {
        // For example, a folder named "Docs" with a null sorting is stored and compared with
        // sorting "Docs".
        return folder.getSorting() == null ? folder.getName() : folder.getSorting();
    }
}
