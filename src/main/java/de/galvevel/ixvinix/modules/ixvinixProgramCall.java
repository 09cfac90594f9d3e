package de.galvevel.ixvinix.modules;

import de.galvevel.ixvinix.entity.runshell.RunShellRequestPayload;
import de.galvevel.ixvinix.entity.runshell.RunShellResponsePayload;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

public class ixvinixProgramCall {

	public static ServerResponse callSubprogram(ServerRequest request, String caller, String name, String command, ixvinixDebugOutput debugOutput) {
		throw new UnsupportedOperationException();
	}

	public static RunShellResponsePayload callProcess(RunShellRequestPayload payload) {
		throw new UnsupportedOperationException();
	}
}
