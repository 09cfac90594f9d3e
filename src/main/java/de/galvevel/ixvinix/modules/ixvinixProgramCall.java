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

	/**
	 * Starts command as a process (words split at blanks, "double quotes" keep a word together),
	 * writes the request as JSON to its standard input and reads its response as JSON from its
	 * standard output. Standard error is kept in the response's debug data under stdError. A
	 * process that ends with an exit code other than 0, or answers no response, gives an error
	 * with that code (-6 for no response at exit code 0). An interrupt of the calling thread
	 * destroys the process and answers error -9, killed.
	 */
	public static ServerResponse callSubprogram(ServerRequest request, String caller, String name, String command, ixvinixDebugOutput debugOutput) {
		Integer requestId = request.getRequestId();
		java.util.List<String> words = new java.util.ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		Process process;
		byte[] input;
		try {
			input = de.galvevel.ixvinix.json.JsonMapper.toJson(request).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			process = new ProcessBuilder(words).start();
		} catch (Exception e) {
			return ServerResponse.exceptionResponse(requestId, -5, caller, e, "Cannot start " + name + ": " + e.getMessage());
		}
		debugOutput.writeInfo("callSubprogram", name + " started: " + command);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		// Each stream gets its own thread, so a full pipe never blocks the process and the wait
		// below stays interruptible.
		java.util.List<Thread> pipes = new java.util.ArrayList<>();
		for (int i = 0; i < 3; i++) {
			int pipe = i;
			Thread t = new Thread(() -> {
				try {
					if (pipe == 0) {
						try (java.io.OutputStream in = process.getOutputStream()) {
							in.write(input);
						}
					} else {
						(pipe == 1 ? process.getInputStream() : process.getErrorStream()).transferTo(pipe == 1 ? out : err);
					}
				} catch (java.io.IOException e) {
					// the process ended or does not read its input: what it wrote is kept
				}
			}, name + " pipe " + pipe);
			t.setDaemon(true);
			t.start();
			pipes.add(t);
		}
		int exitCode;
		try {
			exitCode = process.waitFor();
			for (Thread t : pipes) {
				t.join();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			debugOutput.writeInfo("callSubprogram", name + " killed");
			ServerResponse killed = ServerResponse.errorResponse(requestId, -9, caller, name + " was killed", null);
			killed.setDebugData(new java.util.HashMap<>(java.util.Map.of(de.galvevel.ixvinix.serverinterface.ChannelType.stdError.name(),
					err.toString(java.nio.charset.StandardCharsets.UTF_8))));
			return killed;
		}
		String stdOut = out.toString(java.nio.charset.StandardCharsets.UTF_8);
		String stdErr = err.toString(java.nio.charset.StandardCharsets.UTF_8);
		debugOutput.writeInfo("callSubprogram", name + " ended with exit code " + exitCode);
		ServerResponse response;
		try {
			response = de.galvevel.ixvinix.json.JsonMapper.getMapper().readValue(stdOut, ServerResponse.class);
		} catch (Exception e) {
			response = null;
		}
		if (response == null) {
			response = ServerResponse.errorResponse(requestId, exitCode != 0 ? exitCode : -6, caller,
					name + " ended with exit code " + exitCode + " and no response", null);
			response.setDebugData(new java.util.HashMap<>(java.util.Map.of(de.galvevel.ixvinix.serverinterface.ChannelType.stdOut.name(), stdOut)));
		} else if (exitCode != 0 && response.getError() == null) {
			response.setError(new ServerResponse.Error(exitCode, caller, name + " ended with exit code " + exitCode, null));
		}
		if (response.getDebugData() == null) {
			response.setDebugData(new java.util.HashMap<>());
		}
		if (!stdErr.isEmpty()) {
			response.getDebugData().merge(de.galvevel.ixvinix.serverinterface.ChannelType.stdError.name(), stdErr, String::concat);
		}
		return response;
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
