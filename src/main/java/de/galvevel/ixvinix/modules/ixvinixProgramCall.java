package de.galvevel.ixvinix.modules;

import de.galvevel.ixvinix.entity.runshell.RunShellRequestPayload;
import de.galvevel.ixvinix.entity.runshell.RunShellResponsePayload;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ixvinixProgramCall {

	public static ServerResponse callSubprogram(ServerRequest request, String caller, String name, String command, ixvinixDebugOutput debugOutput) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs the payload's command with the system shell and answers its standard output, standard
	 * error and exit code. A process still running when the time limit ends (none if not positive),
	 * or when the calling thread is interrupted, is destroyed with its children and answered as killed.
	 *
	 * @param payload command and time limit in seconds
	 * @return output, error output, exit code and whether the process was killed
	 * @throws IOException if the process cannot be started
	 */
	public static RunShellResponsePayload callProcess(RunShellRequestPayload payload) throws IOException {
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", payload.getCommand())
				: new ProcessBuilder("sh", "-c", payload.getCommand());
		Log.writeInfo("PROGRAMCALL", "callProcess", "Starting: " + payload.getCommand());
		Process process = builder.start();
		process.getOutputStream().close();
		// Both streams are read on threads of their own, so that a full pipe does not block the process
		Function<InputStream, CompletableFuture<String>> reader = in -> CompletableFuture.supplyAsync(() -> {
			try (in) {
				return new String(in.readAllBytes());
			} catch (IOException e) {
				return "";
			}
		}, r -> new Thread(r, "callProcess").start());
		CompletableFuture<String> stdOut = reader.apply(process.getInputStream());
		CompletableFuture<String> stdError = reader.apply(process.getErrorStream());

		Integer timeout = payload.getTimeoutInSeconds();
		boolean finished;
		boolean interrupted = false;
		try {
			if (timeout == null || timeout <= 0) {
				process.waitFor();
				finished = true;
			} else {
				finished = process.waitFor(timeout, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			finished = false;
			interrupted = true;
		}
		RunShellResponsePayload result = new RunShellResponsePayload();
		if (!finished) {
			Log.writeInfo("PROGRAMCALL", "callProcess", "Killing: " + payload.getCommand());
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			result.setWasKilled(true);
		}
		// join() waits without being interruptible, the interrupt is passed on afterwards
		result.setErrorCode(process.onExit().join().exitValue());
		result.setStdOut(stdOut.join());
		result.setStdError(stdError.join());
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
