/*
 * Takes a DRY_RUN or DEPLOY request with an HJSON script and converts the script to JSON to bind
 * it to a DsRepository. Each part then runs as a separate step on one pooled connection, under a
 * new deployment instance id drawn from a database sequence. Every step reports start, end and
 * failure events through a DeploymentEventConsumer that forwards them to clients on the
 * project-server deployment topic. The response carries the instance id and whether all steps
 * succeeded; a failed step does not stop the later ones.
 */
package de.galvevel.ixvinix.service.deploy;

import java.sql.SQLException;
import java.util.Objects;
import java.util.function.Consumer;

import org.hjson.JsonValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import de.galvevel.ixvinix.deployment.DeploymentEvent;
import de.galvevel.ixvinix.deployment.DeploymentEventFactory;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.galvevel.ixvinix.entity.deploy.DeployDsRepositoryRequestPayload;
import de.galvevel.ixvinix.entity.deploy.DeployDsRepositoryResponsePayload;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.repository.DsRepository;
import de.galvevel.ixvinix.repository.dsartifact.DsArtifactData;
import de.galvevel.ixvinix.repository.dsconnection.DsConnectionData;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.SequenceUtil;
import de.galvevel.ixvinix.service.deploy.dsconnection.DsConnectionTypeTriggerDao;
import de.galvevel.ixvinix.service.deploy.dsconnection.DsStatementSetDao;
import de.galvevel.ixvinix.service.tree.TreeWriteService;
import de.galvevel.ixvinix.service.websocket.NotifyClientService;
import de.galvevel.ixvinix.utils.ThrowingConsumer;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.deployment.DeploymentMode;
import de.ixvinix.entity.deployment.context.DeploymentContext;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.ixvinix.notification.NotificationTopic;

/**
 * Deploys a repository script: its connection data, its artifact folders and each of its
 * artifacts, in this order, on one repository connection. Each step is committed on its own (rolled
 * back in a dry run), so that an artifact that fails, and is rolled back, takes nothing else with
 * it; the next artifact still deploys.
 */
@Service
public class DeployDsRepositoryService {

	private static final String CLASS = "DEPLOYDSREPOSITORY";

	/**
	 * Database sequence that numbers deployment instances; deployDsRepository draws one value per
	 * call.
	 */
	public static final String SEQUENCE_NAME = "sq_ixvinix_deployment";

	@Autowired
	private NotifyClientService notifyClientService;
	@Autowired
	private DeployElementService deployElementService;
	@Autowired
	private TreeWriteService treeWriteService;
	@Autowired
	private DsStatementSetDao dsStatementSetDao;
	@Autowired
	private DsConnectionTypeTriggerDao dsConnectionTypeTriggerDao;

	public ServerResponse deployDsRepository(ServerRequest request) throws Exception {
		DeployDsRepositoryRequestPayload payload = request.getPayload(DeployDsRepositoryRequestPayload.class);
		// requireNonNull throws a NullPointerException with this text, which RestService turns
		// into an error response before any connection is opened.
		DeploymentMode mode = Objects.requireNonNull(payload.getDeploymentMode(), "deploymentMode (DRY_RUN or DEPLOY) is missing");
		String script = Objects.requireNonNull(payload.getScript(), "script is missing");
		// The HJSON script is parsed and printed again as strict JSON so the Jackson mapper can
		// bind it.
		DsRepository dsr = JsonMapper.getMapper().readValue(JsonValue.readHjson(script).toString(), DsRepository.class);
		// Every mode other than DRY_RUN leads to commits.
		boolean dryRun = mode == DeploymentMode.DRY_RUN;
		// Sends every step's events to the project-server deployment topic; the folder sync also
		// receives this callback directly.
		Consumer<DeploymentEvent> notify = e -> notifyClientService.broadCastMessage(e, NotificationTopic.DEPLOYMENT_LOG_PROJECT_SERVER);

		// All steps share this one pooled connection, which try-with-resources closes whether the
		// method returns or throws.
		try (DsProxyConnection connection = DsProxyConnection.getPooledConnection(0L)) {
			// The instance id is taken before any step runs, so the events of all steps share it.
			long instanceId = SequenceUtil.getNextObjectSequence(SequenceUtil.getNextObjectStatement(connection, SEQUENCE_NAME));
			Log.writeInfo(CLASS, "deployDsRepository", "deployment instance %d, mode %s".formatted(instanceId, mode));
			// Steps are folded in with &=, which does not short-circuit: one failed step makes the
			// result false, yet each later step still runs.
			boolean success = true;

			DsConnectionData connectionData = dsr.getConnectionData();
			if (connectionData != null) {
				// The connection data step is tagged "C" without an id. Statement sets are saved
				// before connection type triggers, both with the append flag, and both roll back
				// together if either fails.
				success &= step(connection, dryRun, context(instanceId, "C", null, "connection data"), notify, consumer -> {
					dsStatementSetDao.save(connection, connectionData.getStatementSets(), payload.isAppend(), consumer);
					dsConnectionTypeTriggerDao.save(connection, connectionData.getConnectionTypeTriggers(), payload.isAppend(), consumer);
				});
			}
			DsArtifactData artifactData = dsr.getDsArtifactData();
			if (artifactData != null) {
				// Folders are synced in their own step and transaction before any artifact. The
				// sync gets the raw notify callback rather than the step's consumer.
				success &= step(connection, dryRun, context(instanceId, "F", null, "artifact folders"), notify,
						consumer -> treeWriteService.syncArtifactFolder(artifactData.getFolders(), connection, instanceId, notify));
				// Each artifact gets its own step and a context with its id and name, so a failure
				// rolls back only that artifact's changes.
				for (Artifact artifact : artifactData.getArtifacts()) {
					DeploymentContext context = context(instanceId, "A", artifact.getId(), artifact.getName());
					success &= step(connection, dryRun, context, notify,
							consumer -> deployElementService.deployArtifact(artifact, context, mode, connection, consumer));
				}
			}

			// Announced once all steps have run, whether or not they succeeded.
			notifyClientService.broadCastDeploymentInstance(instanceId);
			return new ServerResponse(request.getRequestId(), new DeployDsRepositoryResponsePayload(instanceId, success));
		}
	}

	/**
	 * Runs one step between a start and an end event and commits it, or rolls it back in a dry run
	 * or when it fails; a failure becomes a fail event with its stack trace. Answers whether it
	 * succeeded.
	 */
	private boolean step(DsProxyConnection connection, boolean dryRun, DeploymentContext context, Consumer<DeploymentEvent> notify,
			ThrowingConsumer<DeploymentEventConsumer, Exception> work) throws SQLException {
		// The consumer ties this step's events to its context and forwards them to notify.
		DeploymentEventConsumer consumer = new DeploymentEventConsumer(context, notify);
		consumer.startElement();
		try {
			work.accept(consumer);
			// A dry run does all the work and then discards it; events already sent during the
			// work stay sent.
			if (dryRun)
				connection.rollback();
			else
				connection.commit();
			return true;
		} catch (Exception e) {
			// Discards whatever the failed work left uncommitted. If the rollback itself throws an
			// SQLException, that leaves the method, and finally still sends the end event.
			connection.rollback();
			Log.writeInfo(CLASS, "deployDsRepository " + context.getElementName(), e);
			// String.valueOf turns a null message into "null"; the stack trace goes along as raw
			// elements.
			notify.accept(DeploymentEventFactory.fail(String.valueOf(e.getMessage()), e.getStackTrace(), context));
			return false;
		} finally {
			// The end event comes after the fail event when there is one, so each started step is
			// closed.
			consumer.endElement();
		}
	}

	/**
	 * Builds a fresh context for each step; elementId stays null for every step except the
	 * artifact steps.
	 */
	private static DeploymentContext context(long instanceId, String elementType, Long elementId, String elementName) {
		DeploymentContext context = new DeploymentContext();
		context.setDeploymentInstanceId(instanceId);
		context.setElementType(elementType);
		context.setElementId(elementId);
		context.setElementName(elementName);
		return context;
	}
}
