package de.galvevel.ixvinix.service.runshell;

import de.galvevel.ixvinix.entity.runshell.RunShellRequestPayload;
import de.galvevel.ixvinix.entity.runshell.RunShellResponsePayload;
import de.galvevel.ixvinix.modules.ixvinixProgramCall;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.io.IOException;

public class RunShellService {

	/**
	 * Handle request of clients
	 * @param serverRequest The payload contains the command to be executed and other options
	 * @return The payload contains stdout, stderr and other Information of the process executed
	 * @throws IOException
	 */
	public ServerResponse runShell(ServerRequest serverRequest) throws IOException {
		RunShellRequestPayload payload= serverRequest.getPayload(RunShellRequestPayload.class);
		// The response payload differs to the request payload
		RunShellResponsePayload res= null;
		ServerResponse response= null;
		try {
			res= ixvinixProgramCall.callProcess(payload);
			response= new ServerResponse(serverRequest.getRequestId(), res);
			// The killed check comes first, so a killed process reports "Process was killed"
			// whatever its exit code. A process that is not killed and exits with 0 gets no error
			// set.
			if (res.isWasKilled()) {
				// Generate error from that
				response.setError(new ServerResponse.Error(res.getErrorCode(), getClass().getName(), "Process was killed", null));
			} else if (res.getErrorCode() != 0) {
				// Generate error from that
				response.setError(new ServerResponse.Error(res.getErrorCode(), getClass().getName(), "Process exited with error " + res.getErrorCode(), null));
			}
		} catch (Exception ex) {
			int errorCode= res == null ? -1 : res.getErrorCode(); // Don't know if a valid code is present
			// This replaces any response built in the try block. res is still null here when
			// callProcess itself threw.
			response= ServerResponse.exceptionResponse(serverRequest.getRequestId(), errorCode, getClass().getName(), ex, "Exception during running shell command: " + serverRequest.getCommand());
		}
		return response;
	}
	
}
