/*
 * Validates every action of a stored sheet and returns the problems found as a list of
 * SheetValidationError records. The sheet is built in execute format. Each action node is then cut
 * out as its own sub-sheet and sent through ValidateService under a new request id. The outcome is
 * mapped into error records that are added to one LinkedList, which the caller supplies. A failure
 * in one action is recorded and never stops the remaining actions. The list therefore gathers all
 * findings before validateSheet puts it into the response payload.
 */
package de.galvevel.ixvinix.service.validatesheet;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.entity.sheet.Sheet;
import de.galvevel.ixvinix.entity.sheet.SheetBuilder;
import de.galvevel.ixvinix.entity.sheetvalidate.SheetValidationError;
import de.galvevel.ixvinix.entity.sheetvalidate.SheetValidationRequestPayload;
import de.galvevel.ixvinix.entity.sheetvalidate.SheetValidationResponsePayload;
import de.galvevel.ixvinix.entity.validate.ValidateRequestPayload;
import de.galvevel.ixvinix.entity.validate.ValidateResponsePayload;
import de.galvevel.ixvinix.entity.validate.ValidationObject;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.requestid.RequestIdService;
import de.galvevel.ixvinix.service.validate.ValidateService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Validates the actions inside a sheet using the @link de.galvevel.ixvinix.service.validate.ValidateService
 */
public class ValidateSheetService
{
    /**
     * Validates the actions inside a sheet using the @link de.galvevel.ixvinix.service.validate.ValidateService
     *
     * @param serverRequest the server request
     * @return the server response with the SheetValidationResponsePayload
     * @throws Exception if the payload cannot be read or the sheet cannot be built
     */
    public static ServerResponse validateSheet (ServerRequest serverRequest) throws Exception
    {
        SheetValidationRequestPayload payload = serverRequest.getPayload(SheetValidationRequestPayload.class);

        Long sheetId = payload.getSheetId();

        ServerResponse response = new ServerResponse();
        SheetValidationResponsePayload respPayload = new SheetValidationResponsePayload();
        LinkedList<SheetValidationError> sheetValidationErrors = new LinkedList<>();

        // The pooled connection is used only by SheetBuilder. Try-with-resources closes it before
        // the payload is assembled. If build throws, the exception leaves validateSheet and no
        // response is created.
        try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0))
        {
            SheetBuilder sb = new SheetBuilder(conn);

            SheetBuilder.Format format = SheetBuilder.Format.FORMAT_EXECUTE;

            Sheet sheet = sb.build(sheetId, format);

            // Validation results are added to sheetValidationErrors in place. The list is complete
            // once this call returns.
            validateActionsForSheet(sheetValidationErrors, sheet);
        }
        // Finally build respPayload from the collected validation errors
        respPayload.setSheetValidationErrors(sheetValidationErrors);

        response.setPayload(JsonMapper.toJsonNode(respPayload));

        return response;
    }

    /**
     * Validates the actions inside a sheet using the @link de.galvevel.ixvinix.service.validate.ValidateService
     *
     * @param sheetValidationErrors the list of SheetValidationError
     * @param sheet the sheet
     */
    public static void validateActionsForSheetWithDefaults(LinkedList<SheetValidationError> sheetValidationErrors,
                                                           Sheet sheet) throws SQLException, IOException
    {
        // A null sheet or a sheet without nodes adds nothing and never opens a connection.
        if (sheet != null && sheet.getNodes() != null)
        {
            try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0))
            {
                SheetBuilder sb = new SheetBuilder(conn);

                // The sheet returned by fillDefaultValues is what gets validated, so defaulted
                // values take part in the checks.
                validateActionsForSheet(sheetValidationErrors, sb.fillDefaultValues(sheet));
            }
        }
    }

    /**
     * Validates the actions inside a sheet using the @link de.galvevel.ixvinix.service.validate.ValidateService
     *
     * @param sheetValidationErrors the list of SheetValidationError
     * @param sheet the sheet
     */
    public static void validateActionsForSheet(LinkedList<SheetValidationError> sheetValidationErrors, Sheet sheet)
    {
        // The same null guard as the defaults variant. An empty node collection simply adds no
        // errors.
        if (sheet != null && sheet.getNodes() != null)
        {
            // Nodes that are not actions are skipped. Each action is validated on its own, so the
            // list receives entries in node order.
            sheet.getNodes().forEach(node ->
                                     {
                                         if (node.isAction())
                                         {
                                             String actionName = node.getName();
                                             // The Long id is narrowed to int because the request
                                             // id service and the error record take an int.
                                             int actionId = node.getId().intValue();

                                             // Only the part of the sheet that belongs to this
                                             // action is validated, not the whole sheet.
                                             Sheet actionSheet = SheetBuilder.getSheetForAction(sheet, node.getId());
                                             ValidateRequestPayload vrp = new ValidateRequestPayload(actionSheet);

                                             try
                                             {
                                                 // A fresh request id is fetched for every action.
                                                 // The id is keyed by "Validate", the action id and
                                                 // "A".
                                                 Integer requestId = RequestIdService.getNextRequestId("Validate",
                                                                                                       actionId,
                                                                                                       "A");
                                                 ServerRequest req = new ServerRequest(vrp);
                                                 req.setRequestId (requestId);
                                                 ServerResponse valResp = ValidateService.validate(req);
                                                 evaluateResults(valResp, sheetValidationErrors, actionName, actionId);
                                             }
                                             catch (Exception e)
                                             {
                                                 // error with the request
                                                 SheetValidationError sve = new SheetValidationError();
                                                 sve.setActionName(actionName);
                                                 sve.setErrorClass("E");
                                                 sve.setErrorCode(-2);
                                                 sve.setErrorMsg(e.getMessage());
                                                 sve.setSqtsActionId(actionId);
                                                 sve.setStackTrace(e.getStackTrace());
                                                 sheetValidationErrors.add(sve);
                                             }
                                         }
                                     });
        }
    }


    /**
     * Turns one validation response into zero or more entries. A response error and its validation
     * objects are both checked, so a single response can add several entries. For example, a
     * response with an error plus two objects, one of which has a null model owner, adds two
     * entries.
     */
    private static void evaluateResults (ServerResponse valResp, LinkedList<SheetValidationError> sheetValidationErrors, String actionName,
                                         int actionId) throws IOException
    {
        // First check major error
        ServerResponse.Error error = valResp.getError();
        // A response-level error is recorded as type "VAL-SRC", carrying the server's code and
        // message. Processing then continues with the payload.
        if (error != null)
        {
            // there was an error evaluating this sheet action
            SheetValidationError sve = new SheetValidationError();
            sve.setActionName(actionName);
            sve.setSqtsActionId(actionId);
            sve.setErrorClass("E");
            sve.setErrorType("VAL-SRC");
            sve.setErrorCode(error.getErrorCode());
            sve.setErrorMsg(error.getErrorMessage());
            sheetValidationErrors.add(sve);
        }

        // Then iterate the returned ValidationObjects
        List<ValidationObject> vol = null;
        // If reading the payload throws IOException, the exception reaches the caller's catch and
        // is recorded with code -2.
        ValidateResponsePayload resPayload = valResp.getPayload(ValidateResponsePayload.class);
        if (resPayload != null) {
            vol = resPayload.getValidationObjects();
        }
        if (vol != null) {
            vol.forEach(vo -> {
                SheetValidationError sve = new SheetValidationError();
                sve.setActionName(actionName);
                sve.setSqtsActionId(actionId);
                // The first branch wins, so an object with both owners null is reported as
                // SRC-MISSING. An object with both owners set adds nothing. Null parts are
                // concatenated as "null" in the message.
                if (vo.getModelObjectOwner() == null) {
                    // Missing right object side
                    sve.setErrorClass("E");
                    sve.setErrorType("SRC-MISSING");
                    sve.setErrorMsg(vo.getStatementObjectOwner() + "." + vo.getStatementObjectName());
                    sheetValidationErrors.add(sve);
                } else if (vo.getStatementObjectOwner() == null) {
                    // Too many right object side versions found
                    sve.setErrorClass("W");
                    sve.setErrorType("SRC-TOO_MANY");
                    sve.setErrorMsg(vo.getModelObjectOwner() + "." + vo.getModelObjectName());
                    sheetValidationErrors.add(sve);
                }
            });
        }

    }

}
