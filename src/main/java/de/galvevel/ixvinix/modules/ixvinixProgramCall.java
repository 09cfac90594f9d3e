package de.galvevel.ixvinix.modules;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.galvevel.ixvinix.entity.runshell.RunShellRequestPayload;
import de.galvevel.ixvinix.entity.runshell.RunShellResponsePayload;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.serverinterface.ChannelType;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs outside programs: the modules that run actions, and shell commands.
 */
public class ixvinixProgramCall {

	private static final String CLASS = "PROGRAMCALL";

	/** A word of a module command: "double quotes" keep blanks in a word. */
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * Starts command as a process (words split at blanks, "double quotes" keep a word together),
	 * writes the request as JSON to its standard input and reads its response as JSON from its
	 * standard output. Standard error is kept in the response's debug data under stdError. A
	 * process that ends with an exit code other than 0, or answers no response, gives an error
	 * with that code (-6 for no response at exit code 0). An interrupt of the calling thread
	 * destroys the process with its descendants and answers error -9, killed.
	 */
	public static ServerResponse callSubprogram(ServerRequest request, String caller, String name, String command, ixvinixDebugOutput debugOutput) {
		Integer requestId = request.getRequestId();
		List<String> words = new ArrayList<>();
		// An unclosed quote does not form a quoted word: "a b gives the words "a and b.
		Matcher m = WORD.matcher(command);
		while (m.find()) {
			// Quotes are dropped, and an empty pair "" gives an empty word.
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		Process process;
		byte[] input;
		try {
			// Serializing comes before the start, so a request that cannot become JSON also ends
			// as -5 without a process. An empty command fails in start and ends the same way.
			input = JsonMapper.toJson(request).getBytes(UTF_8);
			process = new ProcessBuilder(words).start();
		} catch (Exception e) {
			return ServerResponse.exceptionResponse(requestId, -5, caller, e, "Cannot start " + name + ": " + e.getMessage());
		}
		debugOutput.writeInfo("callSubprogram", name + " started: " + command);
		// Both readers run before any input is written, so a process that fills its output pipe
		// before reading all of its input cannot block the exchange.
		CompletableFuture<String> out = read(process.getInputStream());
		CompletableFuture<String> err = read(process.getErrorStream());
		// Writing on its own thread keeps waitFor reachable even if the process never reads its
		// input. Closing the stream gives the process end of input.
		Thread writer = new Thread(() -> {
			try (OutputStream in = process.getOutputStream()) {
				in.write(input);
			} catch (IOException e) {
				// the process ended or does not read its input
			}
		}, name + " input");
		// A daemon thread, so a blocked writer does not keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		int exitCode;
		String stdOut, stdErr;
		try {
			exitCode = process.waitFor();
			// The readers end only when the streams close, which can be later than the exit if a
			// descendant still holds them.
			stdOut = out.get();
			stdErr = err.get();
		} catch (InterruptedException | ExecutionException e) {
			// only an interrupt: the readers never fail
			destroy(process);
			debugOutput.writeInfo("callSubprogram", name + " killed");
			ServerResponse killed = ServerResponse.errorResponse(requestId, -9, caller, name + " was killed", null);
			// getNow gives error output only if its reader has already finished, and empty text
			// otherwise. The HashMap makes the debug data changeable, which Map.of is not.
			killed.setDebugData(new HashMap<>(Map.of(ChannelType.stdError.name(), err.getNow(""))));
			return killed;
		}
		debugOutput.writeInfo("callSubprogram", name + " ended with exit code " + exitCode);
		ServerResponse response;
		try {
			// Empty or non-JSON output, and the JSON literal null, all count as no response.
			response = JsonMapper.getMapper().readValue(stdOut, ServerResponse.class);
		} catch (Exception e) {
			response = null;
		}
		if (response == null) {
			// Example: exit code 3 without a response gives error 3, and exit code 0 without a
			// response gives -6.
			response = ServerResponse.errorResponse(requestId, exitCode != 0 ? exitCode : -6, caller,
					name + " ended with exit code " + exitCode + " and no response", null);
			response.setDebugData(new HashMap<>(Map.of(ChannelType.stdOut.name(), stdOut)));
		} else if (exitCode != 0 && response.getError() == null) {
			response.setError(new ServerResponse.Error(exitCode, caller, name + " ended with exit code " + exitCode, null));
		}
		// The merge below needs a changeable map, including when the process sent no debug data.
		if (response.getDebugData() == null) {
			response.setDebugData(new HashMap<>());
		}
		if (!stdErr.isEmpty()) {
			// Appended directly to any stdError the response brought itself, with no separator.
			response.getDebugData().merge(ChannelType.stdError.name(), stdErr, String::concat);
		}
		return response;
	}

	/**
	 * Destroys the process and then its descendants, listed first: a shell destroyed after its
	 * children could start its next command, and children listed afterwards are no longer found.
	 */
	private static void destroy(Process process) {
		List<ProcessHandle> descendants = process.descendants().toList();
		process.destroyForcibly();
		descendants.forEach(ProcessHandle::destroyForcibly);
	}

	/** Reads a stream to its end on a thread of its own, so that a full pipe never blocks the process. */
	private static CompletableFuture<String> read(InputStream in) {
		return CompletableFuture.supplyAsync(() -> {
			try (in) {
				return new String(in.readAllBytes(), UTF_8);
			} catch (IOException e) {
				return "";
			}
		}, r -> {
			Thread t = new Thread(r, "program output");
			t.setDaemon(true);
			t.start();
		});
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
		// Any os.name that starts with "windows", in any case, uses cmd /c. Every other system
		// uses sh -c.
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", payload.getCommand())
				: new ProcessBuilder("sh", "-c", payload.getCommand());
		Log.writeInfo(CLASS, "callProcess", "Starting: " + payload.getCommand());
		Process process = builder.start();
		// Closed at once, so the command sees end of input instead of waiting for input that never
		// comes.
		process.getOutputStream().close();
		CompletableFuture<String> stdOut = read(process.getInputStream());
		CompletableFuture<String> stdError = read(process.getErrorStream());

		Integer timeout = payload.getTimeoutInSeconds();
		boolean finished;
		boolean interrupted = false;
		try {
			// A null, 0 or negative limit waits without end. Example: a limit of 30 waits at most
			// 30 seconds.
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
			Log.writeInfo(CLASS, "callProcess", "Killing: " + payload.getCommand());
			destroy(process);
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
