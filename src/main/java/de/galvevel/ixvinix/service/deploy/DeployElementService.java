/*
 * Deploys one repository artifact into a target database, or deletes it from the tree when it is
 * flagged as deleted. For DSDB artifacts, the connection ID and schema are looked up through the
 * parent ID, and a deployer is obtained for that connection. The schema is then set on the entity
 * and its data entries, and the version table is read before and written after
 * DeploymentController applies the entity. Progress and failures reach both the caller's
 * DeploymentEventConsumer and websocket subscribers through notifySubscriber. Two connections take
 * part: the repository connection passed in and the deployer's own target connection, and each is
 * committed or rolled back separately.
 */
package de.galvevel.ixvinix.service.deploy;

import de.ixvinix.entity.deployment.DeploymentDataEntry;
import de.ixvinix.entity.deployment.DeploymentEntity;
import de.ixvinix.entity.deployment.DeploymentMode;
import de.ixvinix.entity.deployment.context.DeploymentContext;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.FolderAttributeType;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.ixvinix.entity.tree.artifact.ArtifactContent;
import de.ixvinix.entity.tree.artifact.ArtifactType;
import de.ixvinix.entity.tree.artifact.DsdbArtifactContent;
import de.ixvinix.errorhandling.IxvinixError;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.ixvinix.errorhandling.IxvinixException;
import de.ixvinix.notification.NotificationTopic;
import de.galvevel.ixvinix.deployment.BaseDeployer;
import de.galvevel.ixvinix.deployment.DeploymentEvent;
import de.galvevel.ixvinix.deployment.DeploymentEventFactory;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.galvevel.ixvinix.service.tree.TreeReadService;
import de.galvevel.ixvinix.service.tree.TreeWriteService;
import de.galvevel.ixvinix.service.tree.artifact.ArtifactService;
import de.galvevel.ixvinix.service.websocket.NotifyClientService;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DeployElementService {

    private static final Logger LOGGER = Logger.getLogger(DeployElementService.class.getName());

    /**
     * Used only through notifySubscriber, so every broadcast event goes to one topic.
     */
    @Autowired
    private NotifyClientService notifyClientService;
    @Autowired
    private ArtifactService artifactService;
    @Autowired
    private DsdbDeployerFactory dsdbDeployerFactory;
    @Autowired
    private TreeWriteService treeWriteService;
    @Autowired
    private DeploymentVersionTableService deploymentVersionTableService;
    @Autowired
    private TreeReadService treeReadService;

    /**
     * Deploy a single Artifact/deployment entity.
     *
     * @param artifact                the artifact representing the deployment entity to be deployed.
     * @param deploymentContext       the context of the deployment
     * @param deploymentMode          the mode e.g. DRY_RUN does not write elements to database.
     * @param connection              the database connection to repository database.
     * @param deploymentEventConsumer consumer for log/fail messages
     * @throws Exception if deployment fails
     */
    public void deployArtifact(@NonNull final Artifact artifact, @NonNull final DeploymentContext deploymentContext,
                               @NonNull final DeploymentMode deploymentMode,
                               @NonNull final Connection connection,
                               @NonNull DeploymentEventConsumer deploymentEventConsumer) throws Exception {
        // @NonNull is only an annotation with no runtime check, so this fails fast with
        // NullPointerException before any repository work starts.
        Objects.requireNonNull(deploymentContext, "Deployment sequence must not be null");
        final String startMessage = "Starting deployment for Artifact with ID: " + artifact.getId();
        LOGGER.fine(startMessage);

        // Deleted artifacts skip all type handling; deletion works on the repository connection
        // alone, and this method commits nothing on that path.
        if (artifact.isDeleted()) {
            this.treeWriteService.deleteArtifact(connection, artifact, deploymentEventConsumer);
        } else {
            String schema;
            if (ArtifactType.TYPE_DSDB_ID.equals(artifact.getArtifactTypeId()))
            {
                // The parent folder is read first so that later failures can also be reported
                // against the folder itself.
                Folder parentFolder = treeReadService.readFolderById(connection, artifact.getParentId());
                if (parentFolder == null) {
                    String message = "parent folder of artifact %s [%d] is null".formatted(artifact.getName(), artifact.getId());
                    IxvinixError de = new IxvinixError(
                            IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                            "ixvinix service",
                            "deploy artifact",
                            getClass().getName(),
                            message);
                    // The consumer gets the reason before the exception leaves; unlike the
                    // missing-attribute branch below, no rollback is issued here.
                    deploymentEventConsumer.failEvent(message);
                    throw new IxvinixException(de);
                }
                // A copy of the context bound to the parent folder, so the folder-level fail event
                // below is attributed to the folder rather than the artifact.
                DeploymentContext folderDeploymentContext = DeploymentContext.copyForElement(deploymentContext, parentFolder);

                String connectionID = this.artifactService.searchParentAttribute(connection, artifact.getParentId(), FolderAttributeType.ATTRIBUTE_TYPE_CONNECTION_ID);
                schema = this.artifactService.searchParentAttribute(connection, artifact.getParentId(), FolderAttributeType.ATTRIBUTE_TYPE_SCHEMA_ID);
                // Both attributes are required; if either is missing, two fail events are
                // broadcast (artifact and folder), the repository connection is rolled back, and
                // an ERR_DEPLOYMENT_PARENT_FOLDER_ATTRIBUTES error is thrown.
                if (connectionID == null || schema == null) {
                    final String message = "Deployment failed for element ID: %d (missing connection or schema in parent folder %s [%d])"
                            .formatted(artifact.getId(), parentFolder.getName(), parentFolder.getId());
                    LOGGER.warning(message);
                    DeploymentEvent deploymentEvent = DeploymentEventFactory.fail(deploymentContext, message);
                    this.notifySubscriber(deploymentEvent);
                    DeploymentEvent folderDeploymentEvent = DeploymentEventFactory.fail(folderDeploymentContext, "Missing connection or schema in folder.");
                    this.notifySubscriber(folderDeploymentEvent);
                    connection.rollback();
                    throw new IxvinixException(new IxvinixError(
                            IxvinixErrorID.ERR_DEPLOYMENT_PARENT_FOLDER_ATTRIBUTES,
                            "ixvinix service",
                            "deploy artifact",
                            getClass().getName(),
                            message
                    ));
                }

                // The deployer carries its own target connection, which the finally block below
                // closes once the try block is entered.
                BaseDeployer deployer = this.dsdbDeployerFactory.getDeployerByConnection(connectionID, deploymentEventConsumer);
                DeploymentController deploymentController = new DeploymentController(deploymentEventConsumer);
                DeploymentEntity deploymentEntity = getDeploymentEntity(artifact);

                // apply the schema of the parent folder to the object and its data entries
                deploymentEntity.getObject().setSchema(schema);
                // A null data list is tolerated; each entry gets the same schema as the object, so
                // the rows target the same schema the object is created in.
                List<DeploymentDataEntry> data = deploymentEntity.getCurrent().getData();
                if (data != null) {
                    for (DeploymentDataEntry dataEntry : data) {
                        dataEntry.getObject().setSchema(schema);
                    }
                }

                // Only DRY_RUN suppresses writes; every other mode writes to the target, the
                // version table and the repository tree.
                final boolean dryRun = deploymentMode == DeploymentMode.DRY_RUN;
                deployer.setDryRun(dryRun);

                // The schema and table name are converted into the target connection's metadata
                // form before the version lookup, so the version key matches that form; the entity
                // itself keeps the unconverted schema set above.
                schema = deployer.getConnection().identifierToMetadata(schema);
                String table = deployer.getConnection().identifierToMetadata(deploymentEntity.getObject().getName());

                DeploymentEvent deploymentEvent = DeploymentEventFactory.log(deploymentContext, "Deploying artifact: " + table);
                this.notifySubscriber(deploymentEvent);

                try {
                    // The version is keyed by object type, schema and table; the controller
                    // receives it and returns the new version, or null when nothing was deployed.
                    String version = this.deploymentVersionTableService.getVersion(deployer.getConnection(), deploymentEntity.getObject().getType(), schema, table);
                    String newVersion = deploymentController.deployDeploymentEntity(deployer, version, deploymentEntity);
                    // The version table is updated only on a real run that produced a version; a
                    // null result or a dry run yields the "Nothing Deployed" log instead.
                    if (!dryRun && newVersion != null) {
                        this.deploymentVersionTableService.setVersion(deployer.getConnection(), deploymentEntity.getObject().getType(), schema, table, newVersion);
                        deploymentEvent = DeploymentEventFactory.log(deploymentContext, "Artifact with ID: " + artifact.getId() + " created in database (version: " + newVersion + ")");
                    } else {
                        deploymentEvent = DeploymentEventFactory.log(deploymentContext, "Nothing Deployed! " + (dryRun ? " - dry run !" : ""));
                    }
                    // The artifact is recorded in the repository tree only when the run was not a
                    // dry run.
                    if (!dryRun)
                        this.treeWriteService.addTreeElement(artifact, connection);
                    this.notifySubscriber(deploymentEvent);
                    // The deployer commits in both modes, while the repository connection is
                    // committed only outside a dry run; the target is committed before the
                    // repository.
                    deployer.commit();
                    if (!dryRun)
                        connection.commit();
                } catch (Exception e) {
                    // Only the cause's message is broadcast, so an exception without a cause
                    // reaches subscribers only through the rethrow. Both connections are then
                    // rolled back and the original exception propagates unchanged.
                    if (e.getCause() != null)
                        this.notifySubscriber(DeploymentEventFactory.log(deploymentContext, e.getCause().getMessage()));
                    deployer.getConnection().rollback();
                    connection.rollback();
                    throw e;
                } finally {
                    // Runs on success and on failure; only the target connection is closed, and
                    // the repository connection remains open for the caller.
                    deployer.getConnection().close();
                }
                // Reached only after the try block completes, so the consumer logs success only
                // for deployments that committed.
                deploymentEventConsumer.logEvent("Deployed Artifact %s [%d]".formatted(artifact.getName(), artifact.getId()));
            } else if (ArtifactType.TYPE_XLSX_ID.equals(artifact.getArtifactTypeId())) {
                // Excel artifacts produce a fail event but no exception and no rollback, so the
                // method returns normally to the caller.
                String message = "Deployment of Excel files not yet supported";
                LOGGER.warning(message);
                DeploymentEvent deploymentEvent = DeploymentEventFactory.fail(deploymentContext, message);
                this.notifySubscriber(deploymentEvent);
            } else {
                final String message = "Deployment failed for element ID: " + artifact.getId() + " (status: unknown type)";
                LOGGER.warning(message);
               // Unknown types are rolled back and surface as IllegalArgumentException rather than
               // IxvinixException. The exception's stack trace is included in the broadcast
               // event.
               IllegalArgumentException e = new IllegalArgumentException("Unknown artifact type: " + artifact.getArtifactTypeId());
                DeploymentEvent deploymentEvent = DeploymentEventFactory.fail(message + "\n" + e.getMessage(), e.getStackTrace(), deploymentContext);
                this.notifySubscriber(deploymentEvent);
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Get deployment entity from artifact. With fall-back if not {@link DsdbArtifactContent}.
     * @param artifact the artifact to get deployment entity from.
     * @return deployment entity or empty instance.
     */
    @NonNull
    private DeploymentEntity getDeploymentEntity(Artifact artifact) {
        // Any content that is not DSDB content, including null (instanceof is false for null),
        // falls through to a fresh empty DeploymentEntity.
        ArtifactContent artifactContent = artifact.getArtifactContent();
        if (artifactContent instanceof DsdbArtifactContent dsdbArtifactContent) {
            return dsdbArtifactContent.getArtifactContent();
        }
        return new DeploymentEntity();
    }



    /**
     * notify subscriber about deployment event using the {@link NotifyClientService}.
     *
     * @param deploymentEvent the deployment event to be notified.
     */
    private void notifySubscriber(final DeploymentEvent deploymentEvent) {
        // Every event, whether log or fail, is broadcast on DEPLOYMENT_LOG_PROJECT_SERVER; the
        // caller's consumer is not involved here.
        this.notifyClientService.broadCastMessage(deploymentEvent, NotificationTopic.DEPLOYMENT_LOG_PROJECT_SERVER);
    }


}
