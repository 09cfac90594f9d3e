/*
 * Requests the server's HTML status pages and download endpoints through the shared rest client
 * and checks their content. Client files are written under downloads/ in the working directory
 * before all tests and removed after them. The last test connects over STOMP/WebSocket to the
 * server status topic and switches the GracefulShutdownManager between start and stop to see the
 * broadcasts.
 */
package de.galvevel.ixvinix.server.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvevel.ixvinix.ServerTestBase;
import de.galvevel.ixvinix.server.GracefulShutdownManager;
import de.ixvinix.notification.NotificationTopic;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class StatusPagesTest extends ServerTestBase {

	// the download folder of application.properties, under the working directory
	private static final Path CLIENT = Paths.get("downloads", "Linux", "ixvtest-client.sh");
	/**
	 * This file has no .info companion, so the client page must leave it out.
	 */
	private static final Path NO_INFO = Paths.get("downloads", "Windows", "ixvtest-noinfo.exe");
	/**
	 * The description file is the client's name plus ".info", i.e.
	 * downloads/Linux/ixvtest-client.sh.info; its text appears as the client's description.
	 */
	private static final Path INFO = Paths.get(CLIENT + ".info");

	@LocalServerPort
	private int port;

	@Autowired
	private GracefulShutdownManager shutdownManager;

	@BeforeAll
	static void clientFiles() throws Exception {
		// createDirectories does nothing if the folders already exist, so repeated runs work.
		Files.createDirectories(CLIENT.getParent());
		Files.createDirectories(NO_INFO.getParent());
		Files.writeString(CLIENT, "#!/bin/sh\necho ixvinix client\n");
		Files.writeString(INFO, "ixvinix test client for Linux");
		Files.writeString(NO_INFO, "not listed");
	}

	@AfterAll
	static void removeClientFiles() throws Exception {
		// deleteIfExists lets cleanup go on even if setup stopped halfway; the folders themselves
		// are kept.
		for (Path p : new Path[] { CLIENT, INFO, NO_INFO }) {
			Files.deleteIfExists(p);
		}
	}

	private String page(String path) {
		ResponseEntity<String> r = rest.getForEntity(path, String.class);
		// The path is the message, so a failing status names the page.
		assertEquals(200, r.getStatusCode().value(), path);
		return r.getBody();
	}

	@Test
	void statusPageShowsVersionAndLinksClientPage() {
		String html = page("/");
		// Compares the fixed version text and the running JVM's java.version.
		assertTrue(html.contains("5.2.9-0-ga4d3adb"));
		assertTrue(html.contains(System.getProperty("java.version")));
		assertTrue(html.contains("href=\"/client\""));
	}

	@Test
	void settingsPageListsPropertiesAndEnvironment() {
		String html = page("/settings");
		assertTrue(html.contains("<td>java.version</td><td>" + System.getProperty("java.version") + "</td>"));
		// The raw PATH value of the server process must appear unchanged in its table cell.
		assertTrue(html.contains("<td>PATH</td><td>" + System.getenv("PATH") + "</td>"));
	}

	@Test
	void figuresPageRenders() {
		assertTrue(page("/figures").contains("<h1>Figures</h1>"));
	}

	@Test
	void licensesPageListsBuildDependencies() {
		String html = page("/licenses");
		assertTrue(html.contains("<a href=\"https://github.com/hjson/hjson-java\">Hjson Library</a>"));
		// licenses with parentheses inside and several licenses of one library
		assertTrue(html.contains("<td>The MIT License (MIT)</td>"));
		assertTrue(html.contains("<td>EPL 1.0 / MPL 2.0</td>"));
		assertTrue(html.contains("<a href=\"https://github.com/spring-projects/spring-framework\">Spring Expression Language (SpEL)</a>"));
	}

	@Test
	void clientPageListsOnlyClientsWithInfo() {
		String html = page("/client");
		assertTrue(html.contains("<td>Linux</td>"));
		// The download link carries the path relative to the downloads folder, as folder/file.
		assertTrue(html.contains("href=\"/downloadclient?file=Linux/ixvtest-client.sh\">ixvtest-client.sh</a>"));
		assertTrue(html.contains("<td>ixvinix test client for Linux</td>"));
		assertFalse(html.contains("ixvtest-noinfo"));
	}

	@Test
	void clientDownloadAnswersTheFile() throws Exception {
		ResponseEntity<byte[]> r = rest.getForEntity("/downloadclient?file=Linux/ixvtest-client.sh", byte[].class);
		assertEquals(200, r.getStatusCode().value());
		// The body must match the file byte for byte.
		assertArrayEquals(Files.readAllBytes(CLIENT), r.getBody());
	}

	@Test
	void clientDownloadOutsideTheFolderIsRefused() {
		// A path that climbs out of the downloads folder must give status 500, and the body must
		// not contain the project file.
		ResponseEntity<String> r = rest.getForEntity("/downloadclient?file=../pom.xml", String.class);
		assertEquals(500, r.getStatusCode().value());
		assertFalse(r.getBody().contains("<project"));
	}

	@Test
	void licensesZipHoldsTheList() throws Exception {
		ResponseEntity<byte[]> r = rest.getForEntity("/downloadlicenses", byte[].class);
		assertEquals(200, r.getStatusCode().value());
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.getBody()))) {
			ZipEntry entry = zip.getNextEntry();
			// The first zip entry is THIRD-PARTY.txt, and it must list the hjson coordinate.
			assertEquals("THIRD-PARTY.txt", entry.getName());
			assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("(org.hjson:hjson:3.1.0 - "));
		}
	}

	@Test
	void serverStatusIsBroadcastToStompSubscribers() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Connects within 10 seconds to the /ws endpoint on the random server port.
		WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
		StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
		}).get(10, TimeUnit.SECONDS);
		session.subscribe(NotificationTopic.SERVER_STATUS.getTopicName(), new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				// The payload is read as bytes, so the raw JSON text is compared, quotes included:
				// "\"STARTED\"".
				return byte[].class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add(new String((byte[]) payload, StandardCharsets.UTF_8));
			}
		});
		try {
			// the subscription reaches the broker asynchronously: repeat STARTED until it arrives
			String status = null;
			// Up to 50 tries, 100 ms each, until a message arrives.
			for (int i = 0; i < 50 && status == null; i++) {
				shutdownManager.start();
				status = received.poll(100, TimeUnit.MILLISECONDS);
			}
			assertEquals("\"STARTED\"", status);
			shutdownManager.stop();
			// Skips STARTED messages still in flight from the repeated starts; if nothing comes
			// within 5 seconds, poll returns null and the assertion below fails.
			do {
				status = received.poll(5, TimeUnit.SECONDS);
			} while ("\"STARTED\"".equals(status));
			assertEquals("\"SHUTDOWN\"", status);
		} finally {
			// Starts the server again so that later tests find it running, even if an assertion
			// failed.
			shutdownManager.start();
			session.disconnect();
		}
	}
}
