/*
 * Serves export and read requests for sheets, transformation folder trees, artifact folders and
 * connection data. Each request takes a pooled DsProxyConnection, which try-with-resources closes
 * before the response is returned. Script exports build an object graph, either a DsRepository or
 * the private Dsr wrapper. That graph is turned into a Jackson JsonNode, whose text is parsed by
 * the Hjson library and written out in Hjson syntax. retrieveDsRepository prefers the
 * transformation folder subtree and its sheets, and falls back to tree folders and artifacts only
 * when no transformation folder matched.
 */
package de.galvevel.ixvinix.service.exportscript;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.TreeElement;
import de.ixvinix.entity.tree.artifact.Artifact;
import de.galvevel.ixvinix.entity.exportsheetscript.ExportDsRepositoryRequestPayload;
import de.galvevel.ixvinix.entity.exportsheetscript.ExportDsRepositoryScriptResponsePayload;
import de.galvevel.ixvinix.entity.exportsheetscript.ExportSheetScriptRequestPayload;
import de.galvevel.ixvinix.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.ixvinix.entity.exportsheetscript.ExportTransformationFolderScriptRequestPayload;
import de.galvevel.ixvinix.entity.exportsheetscript.ReadSheetRequestPayload;
import de.galvevel.ixvinix.entity.sheet.Sheet;
import de.galvevel.ixvinix.entity.sheet.SheetBuilder;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.repository.DsRepository;
import de.galvevel.ixvinix.repository.dsartifact.DsArtifactData;
import de.galvevel.ixvinix.repository.dsconnection.DsConnectionData;
import de.galvevel.ixvinix.repository.dstransformation.DsTransformationData;
import de.galvevel.ixvinix.repository.dstransformation.DsTransformationFolder;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.deploy.dsconnection.DsConnectionDataService;
import de.galvevel.ixvinix.service.tree.TreeReadService;
import de.galvevel.ixvinix.service.tree.artifact.ArtifactService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hjson.JsonValue;
import org.hjson.Stringify;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Produces a json export structure
 * </p>
 */
@Service
public class ExportSheetScriptService {

    /**
     * Returns the sheet ids of one diagram folder in ascending order, which fixes the order of the
     * sheets within each folder of the export.
     */
    private static final String READ_SHEET_SQL = "SELECT sqts_diagram_group_id FROM vv_sqts_diagram_group "
            + "WHERE sqts_diagram_folder_id = ? ORDER BY sqts_diagram_group_id";

    /**
     * Loads the connection data for readConnections and exportConnectionScript.
     */
    @Autowired
    private DsConnectionDataService dsConnectionDataService;

    /**
     * Supplies the transformation folder list and the subtree elements below a folder.
     */
    @Autowired
    private TreeReadService treeReadService;

    /**
     * Re-reads each artifact in full when an artifact export includes content.
     */
    @Autowired
    private ArtifactService artifactService;

    public ExportSheetScriptService() {
    }

    /**
     * Exports the repository rooted at the requested folder as Hjson text, with UTF-8 declared as
     * the file encoding. withContent decides whether sheets or artifacts are included, or only the
     * folder structure.
     */
    public ServerResponse exportSheetFolderScript(ServerRequest request) throws Exception {
        ExportTransformationFolderScriptRequestPayload payload = request
                .getPayload(ExportTransformationFolderScriptRequestPayload.class);
        Long startFolderId = payload.getTransformationFolderId();
        boolean withContent = payload.getWithContent();

        try (DsProxyConnection connection = DsProxyConnection.getPooledConnection(0L)) {
            DsRepository dsr = retrieveDsRepository(startFolderId, withContent, connection);
            JsonNode dsrAsJson = JsonMapper.toJsonNode(dsr);

            ExportSheetScriptResponsePayload responsePayload = new ExportSheetScriptResponsePayload();
            // The JSON text is re-read as Hjson and written back in Hjson syntax, which becomes
            // the script.
            String hJson = JsonValue.readHjson(dsrAsJson.toString()).toString(Stringify.HJSON);
            responsePayload.setSheetScript(hJson);
            responsePayload.setFileEncoding("UTF-8");
            return new ServerResponse(request.getRequestId(), responsePayload);
        }
    }

    /**
     * Does the same export as exportSheetFolderScript, but returns a file name instead of an
     * encoding.
     */
    public ServerResponse exportDsRepositoryScript(ServerRequest request) throws Exception {
        ExportDsRepositoryRequestPayload payload = request.getPayload(ExportDsRepositoryRequestPayload.class);
        boolean withContent = payload.getWithContent();
        Long startFolderId = payload.getRootFolderId();

        try (DsProxyConnection connection = DsProxyConnection.getPooledConnection(0L)) {
            DsRepository dsr = retrieveDsRepository(startFolderId, withContent, connection);
            JsonNode dsrAsJson = JsonMapper.toJsonNode(dsr);

            ExportDsRepositoryScriptResponsePayload rpl = new ExportDsRepositoryScriptResponsePayload();
            String hJson = JsonValue.readHjson(dsrAsJson.toString()).toString(Stringify.HJSON);
            rpl.setScript(hJson);
            String fullExport = withContent ? "-full" : "";
            // The file name is the root folder name plus "-full" for exports with content. For
            // "Orders", a full export gives "Orders-full.dsr" and an export without content gives
            // "Orders.dsr".
            rpl.setFileName("%s%s.dsr".formatted(payload.getRootFolderName(), fullExport));
            return new ServerResponse(request.getRequestId(), rpl);
        }
    }

    /**
     * Folders of the subtree are always collected. Artifacts are collected only when withContent
     * is set, and each is re-read by id through ArtifactService, so the export holds the full
     * artifact rather than the tree element. The result is never null, but its lists may be empty.
     */
    @NonNull
    public DsArtifactData retrieveDsArtifactData(@NonNull Long startFolderId, boolean withContent, Connection connection)
            throws Exception {
        Set<TreeElement> subTreeElements = treeReadService.readSubTreeElements(startFolderId, connection);
        DsArtifactData dsArtifactData = new DsArtifactData();
        for (TreeElement treeElement : subTreeElements) {
            if (treeElement instanceof Folder folder) {
                dsArtifactData.getFolders().add(folder);
            }
            if (withContent && treeElement instanceof Artifact artifact) {
                Artifact retrievedArtifact = artifactService.readArtifact(artifact.getId(), connection);
                dsArtifactData.getArtifacts().add(retrievedArtifact);
            }
        }
        return dsArtifactData;
    }

    /**
     * The version is fixed at "1". Transformation data wins when at least one transformation
     * folder was found for the start id. Otherwise artifact data is attached only if it holds a
     * folder or an artifact, so a start id that matches nothing yields a repository with just the
     * version.
     */
    @NonNull
    public DsRepository retrieveDsRepository(Long startFolderId, boolean withContent, Connection connection)
            throws Exception {
        DsRepository dsr = new DsRepository();
        dsr.setVersion("1");

        DsTransformationData transformationData = retrieveDsTransformationData(startFolderId, withContent, connection);
        if (transformationData.getTransformationFolders() != null && !transformationData.getTransformationFolders().isEmpty()) {
            dsr.setTransformationData(transformationData);
        } else {
            DsArtifactData dsArtifactData = retrieveDsArtifactData(startFolderId, withContent, connection);
            if (!dsArtifactData.getFolders().isEmpty() || !dsArtifactData.getArtifacts().isEmpty()) {
                dsr.setDsArtifactData(dsArtifactData);
            }
        }
        return dsr;
    }

    /**
     * A folder id takes precedence and returns all sheets of that folder. Only when it is null is
     * the single sheet id used. Both branches return Sheet objects as the payload, not script
     * text.
     */
    public ServerResponse exportSheet(ServerRequest request) throws Exception {
        ExportSheetScriptRequestPayload payload = request.getPayload(ExportSheetScriptRequestPayload.class);
        Long folderId = payload.getFolderId();
        if (folderId != null) {
            try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
                List<Sheet> sheets = getSheetByFolder(conn, folderId);
                return new ServerResponse(request.getRequestId(), sheets);
            }
        }

        Long sheetId = payload.getSheetId();
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            Sheet sheet = getSheet(SheetBuilder.Format.FORMAT_EXPORT, conn, sheetId);
            return new ServerResponse(request.getRequestId(), sheet);
        }
    }

    /**
     * Exports a single sheet as a script in export format. exportDeleteSheetScript takes the same
     * path with the delete format.
     */
    public ServerResponse exportSheetScript(ServerRequest request) throws Exception {
        return exportScript(request, SheetBuilder.Format.FORMAT_EXPORT);
    }

    /**
     * Works like the sheet-id branch of exportSheet, but fills the response through setters.
     */
    public ServerResponse readSheet(ServerRequest serverRequest) throws Exception {
        ReadSheetRequestPayload payload = serverRequest.getPayload(ReadSheetRequestPayload.class);
        Long sheetId = payload.getSheetId();
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            Sheet sheet = getSheet(SheetBuilder.Format.FORMAT_EXPORT, conn, sheetId);
            ServerResponse serverResponse = new ServerResponse();
            serverResponse.setRequestId(serverRequest.getRequestId());
            serverResponse.setPayloadByObject(sheet);
            return serverResponse;
        }
    }

    /**
     * Returns the loaded connection data as the payload, without turning it into script text.
     */
    public ServerResponse readConnections(ServerRequest serverRequest) throws Exception {
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            DsConnectionData dsConnectionData = dsConnectionDataService.load(conn);
            return new ServerResponse(serverRequest.getRequestId(), dsConnectionData);
        }
    }

    public ServerResponse exportDeleteSheetScript(ServerRequest request) throws Exception {
        return exportScript(request, SheetBuilder.Format.FORMAT_DELETE);
    }

    /**
     * Wraps the connection data in a version "1" DsRepository and returns it as Hjson script text.
     */
    public ServerResponse exportConnectionScript(ServerRequest request) throws Exception {
        DsRepository dsr = new DsRepository();
        dsr.setVersion("1");
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            DsConnectionData dsConnectionData = dsConnectionDataService.load(conn);
            dsr.setConnectionData(dsConnectionData);
            JsonNode jdsr = JsonMapper.toJsonNode(dsr);

            ExportSheetScriptResponsePayload rpl = new ExportSheetScriptResponsePayload();
            String hJson = JsonValue.readHjson(jdsr.toString()).toString(Stringify.HJSON);
            rpl.setSheetScript(hJson);
            rpl.setFileEncoding("UTF-8");
            return new ServerResponse(request.getRequestId(), rpl);
        }
    }

    /**
     * Reads all transformation folders and narrows them to the start folder's subtree. With
     * content, it builds every sheet of each folder in export format, listed folder by folder in
     * subtree order and then by sheet id. Without content, the sheet list stays empty.
     */
    @NonNull
    private DsTransformationData retrieveDsTransformationData(Long startFolderId, boolean withContent, Connection connection)
            throws Exception {
        DsTransformationFolder startFolder = null;
        List<Folder> folders = treeReadService.readTransformationFolder();
        // startFolder is passed in as null. collectTransformationFolders only reassigns its own
        // parameter, so this local stays null.
        List<DsTransformationFolder> targetFolder = collectTransformationFolders(startFolderId, folders, startFolder);

        List<Sheet> sheets = new ArrayList<>();
        if (withContent) {
            for (DsTransformationFolder folder : targetFolder) {
                SheetBuilder sb = new SheetBuilder(connection);
                try (PreparedStatement stmt = connection.prepareStatement(READ_SHEET_SQL)) {
                    stmt.setLong(1, folder.getDiagramFolderId());
                    try (ResultSet rsSheetId = stmt.executeQuery()) {
                        while (rsSheetId.next()) {
                            long sheetId = rsSheetId.getLong(1);
                            sheets.add(sb.build(sheetId, SheetBuilder.Format.FORMAT_EXPORT));
                        }
                    }
                }
            }
        }
        DsTransformationData transformationData = new DsTransformationData();
        transformationData.setTransformationFolders(targetFolder);
        transformationData.setSheets(sheets);
        return transformationData;
    }

    /**
     * Maps the folders to DsTransformationFolder, builds a map from parent id to children, then
     * walks breadth-first from the start folder. The result begins with the start folder and lists
     * its descendants level by level, each level in input order. A start id that is not present
     * yields an empty list.
     */
    private List<DsTransformationFolder> collectTransformationFolders(Long startFolderId, List<Folder> transformationFolders,
                                                                      DsTransformationFolder startFolder) throws Exception {
        List<DsTransformationFolder> transformationFolder = transformationFolders.stream()
                .map(ExportSheetScriptService::mapFolderToDsFolder).toList();

        Map<Long, List<DsTransformationFolder>> childFolder = new HashMap<>();
        for (DsTransformationFolder folder : transformationFolder) {
            if (folder.getDiagramFolderId().equals(startFolderId)) {
                startFolder = folder;
            }
            // A null or zero start id selects a parentless folder as the start. Once that folder's
            // nonzero id replaces the start id, later parentless folders no longer match, so the
            // first root in list order wins.
            if (startFolderId == null || startFolderId == 0L) {
                if (folder.getParentDiagramFolderId() == null) {
                    startFolder = folder;
                    startFolderId = folder.getDiagramFolderId();
                }
            }

            // Every folder gets an entry even without children, so lookups for visited ids find an
            // empty list instead of null.
            if (!childFolder.containsKey(folder.getDiagramFolderId())) {
                childFolder.put(folder.getDiagramFolderId(), new ArrayList<>());
            }
            if (folder.getParentDiagramFolderId() != null) {
                if (!childFolder.containsKey(folder.getParentDiagramFolderId())) {
                    childFolder.put(folder.getParentDiagramFolderId(), new ArrayList<>());
                }

                childFolder.get(folder.getParentDiagramFolderId()).add(folder);
            }
        }

        // This is reached only when no id was given and no root folder exists, and the message
        // then reads "Folder Id null not found in Repository". A zero id with no root stays zero
        // and ends in the empty list instead.
        if (startFolderId == null) {
            throw new Exception("Folder Id " + startFolderId + " not found in Repository");
        }
        if (startFolder != null) {
            List<DsTransformationFolder> targetFolder = new ArrayList<>();
            targetFolder.add(startFolder);
            List<Long> folderIDs = new ArrayList<>();
            folderIDs.add(startFolderId);
            // folderIDs grows during the loop, so the index-based loop works as a queue. For
            // example, start 1 with children 2 and 3, and 4 under 2, gives the order 1, 2, 3, 4.
            for (int i = 0; i < folderIDs.size(); i++) {
                Long folderID = folderIDs.get(i);
                List<DsTransformationFolder> dsTransformationFolders = childFolder.get(folderID);
                if (dsTransformationFolders != null) {
                    for (DsTransformationFolder folder : dsTransformationFolders) {
                        folderIDs.add(folder.getDiagramFolderId());
                        targetFolder.add(folder);
                    }
                }
            }

            return targetFolder;
        }

        return new ArrayList<>();
    }

    /**
     * Copies id, name, sorting and parent id. A null parent id marks a root for
     * collectTransformationFolders.
     */
    private static DsTransformationFolder mapFolderToDsFolder(Folder folder) {
        DsTransformationFolder dsFolder = new DsTransformationFolder();
        dsFolder.setDiagramFolderId(folder.getId());
        dsFolder.setDiagramFolderName(folder.getName());
        dsFolder.setDiagramFolderOrder(folder.getSorting());
        dsFolder.setParentDiagramFolderId(folder.getParentId());
        return dsFolder;
    }

    /**
     * Shared by the export and delete script requests. The sheet is wrapped in a Dsr, so the
     * script nests the single sheet under a version and a transformationData.
     */
    private ServerResponse exportScript(ServerRequest request, SheetBuilder.Format format) throws Exception {
        ExportSheetScriptRequestPayload payload = request.getPayload(ExportSheetScriptRequestPayload.class);
        Long sheetId = payload.getSheetId();
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0L)) {
            Sheet sheet = getSheet(format, conn, sheetId);

            JsonNode dsr = JsonMapper.toJsonNode(new Dsr(sheet));

            ExportSheetScriptResponsePayload rpl = new ExportSheetScriptResponsePayload();
            String hJson = JsonValue.readHjson(dsr.toString()).toString(Stringify.HJSON);
            rpl.setSheetScript(hJson);
            rpl.setFileEncoding("UTF-8");
            return new ServerResponse(request.getRequestId(), rpl);
        }
    }

    private List<Sheet> getSheetByFolder(Connection conn, Long folderId) throws Exception {
        SheetBuilder sb = new SheetBuilder(conn);
        return sb.buildByFolderId(folderId);
    }

    private Sheet getSheet(SheetBuilder.Format format, Connection conn, Long sheetId) throws Exception {
        SheetBuilder sb = new SheetBuilder(conn);
        return sb.build(sheetId, format);
    }

    /**
     * Holds the sheet list for Dsr. The list is created once and filled through getSheets.
     */
    private static class TransformationData {
        private final List<Sheet> sheets = new ArrayList<>();

        TransformationData() {
        }

        public List<Sheet> getSheets() {
            return this.sheets;
        }

    }

    /**
     * A minimal repository wrapper for one sheet, with the version fixed at 1.
     */
    private static class Dsr {
        private final int version = 1;

        private final TransformationData transformationData = new TransformationData();

        Dsr() {
        }

        /**
         * Chains to the no-argument constructor, then adds the single sheet.
         */
        Dsr(Sheet sheet) {
            this();
            this.transformationData.getSheets().add(sheet);
        }

    }
}
