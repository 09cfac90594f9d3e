/*
 * Fills the model for the server's web UI pages and returns each page's view name: status,
 * settings, figures, licenses and client download. The status and client pages both call
 * getGuiBinaries. It scans fixed per-OS subfolders of the download directory and keeps only
 * regular files with a matching .info file, whose text becomes the description. The settings page
 * lists JVM system properties and environment variables under sorted keys.
 */
package de.galvevel.ixvinix.server.ui;

import de.galvevel.ixvinix.licenses.Dependency;
import de.galvevel.ixvinix.licenses.ThirdPartyLibraries;
import de.galvevel.ixvinix.server.VersionBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * This class builds the status page of the ixvinix server UI.
 * 
 */
@Controller
public class StatusController {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatusController.class);
	private static final String WINDOWS = "Windows";
	private static final String LINUX = "Linux";
	private static final String OSX = "macOS";
	/**
	 * Appended to an executable's full file name to find its info file, so app.exe pairs with
	 * app.exe.info.
	 */
	private static final String INFO = ".info";
	
	// The directory that contains the files to download
	@Value("${de.galvevel.ixvinix.gui.downloaddir}")
	private String downloadDirName;

	@GetMapping(path = "/")
	public String showStatusPage(Model model) {

		VersionBean versionBean = new VersionBean();
		model.addAttribute("version", versionBean.getVersion());
		model.addAttribute("gitTag", versionBean.getGitTag());
		model.addAttribute("gitDate", versionBean.getGitDate());
		model.addAttribute("gitHash", versionBean.getGitHash());
		model.addAttribute("buildJavaVendor", versionBean.getBuildJavaVendor());
		model.addAttribute("buildJavaVersion", versionBean.getBuildJavaVersion());

		model.addAttribute("javaRuntimeName", System.getProperty("java.runtime.name"));
		model.addAttribute("javaRuntimeVendor", System.getProperty("java.vendor"));
		model.addAttribute("javaRuntimeVersion", System.getProperty("java.version"));

		String hostName;
		try {
			// If the local host name cannot be resolved, the page shows a placeholder instead of
			// failing.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "---UNKNOWN---";
		}
		model.addAttribute("hostName", hostName);

		List<Gui> guiBinaries = getGuiBinaries();
		// The status page only needs to know whether any client exists. The list itself is used by
		// the client page.
		model.addAttribute("enableDownload", guiBinaries.size() > 0);

		return "statusPage";
	}

	@GetMapping(path = "/settings")
	public String showSettingsPage(Model model) {
		Properties properties = System.getProperties();
		Set<String> keys = properties.stringPropertyNames();
		// The keys are copied and sorted so the page lists them alphabetically. The full property
		// and environment objects are passed along for lookups by key.
		List<String> propertyKeys = new ArrayList<>(keys);
		Collections.sort(propertyKeys);
		model.addAttribute("propertyKeys", propertyKeys);
		model.addAttribute("properties", properties);

		Map<String, String> envMap = System.getenv();
		Set<String> keySet = envMap.keySet();
		List<String> envKeys = new ArrayList<>(keySet);
		Collections.sort(envKeys);
		model.addAttribute("envKeys", envKeys);
		model.addAttribute("envMap", envMap);

		return "settingsPage";
	}

	@GetMapping(path = "/figures")
	public String showFiguresPage(Model model) {
		return "figuresPage";
	}

	@GetMapping(path = "/licenses")
	public String showLicensesPage(Model model) {
		ThirdPartyLibraries thirdPartyLibraries = new ThirdPartyLibraries();
		List<Dependency> dependencyList = thirdPartyLibraries.readDependencies();
		
		for (Dependency dependency : dependencyList) {
			String url = dependency.getUrl();
			// Null, empty and the literal "no url defined" are all turned into null, so the page
			// has one value meaning no link.
			if (url == null || url.length() == 0 ||
					"no url defined".equals(url)) {
				dependency.setUrl(null);
			}
		}
		model.addAttribute("dependencyList", dependencyList);

		return "licensesPage";
	}

	@GetMapping(path = "/client")
	public String showDownloadPage(Model model) {

		List<Gui> guiBinaries = getGuiBinaries();
		model.addAttribute("guiBinaries", guiBinaries);

		return "clientPage";
	}

	/**
	 * Finds all available GUI executables that this UI should display.
	 * 
	 * @return
	 */
	private List<Gui> getGuiBinaries() {

		List<Gui> guiBinaryList = new ArrayList<>();

		// Folders are scanned in this order, so macOS entries come first, then Linux, then
		// Windows. Within one folder, the order is whatever the directory stream yields.
		String[] osStrings = { OSX, LINUX, WINDOWS };

		LOGGER.trace(downloadDirName); 
		if (downloadDirName != null) {
			Path downloadDir = Paths.get(downloadDirName);
			if (Files.exists(downloadDir)) {
				for (String osString : osStrings) {
					LOGGER.trace(osString);
					Path dir = Paths.get(downloadDirName, osString);
					// A missing OS folder is skipped, so a missing download directory or folders
					// just give a shorter or empty list.
					if (Files.exists(dir)) {
	
						try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, getFilter())) {
	
							for (Path guiBinary : dirStream) {
								String description = getDescription(guiBinary);
								// The path is stored relative to the download directory, so
								// <dir>/Linux/app gives Linux/app, the form ClientDownloadServlet
								// accepts as its file parameter.
								Path path = downloadDir.relativize(guiBinary);
								Gui gui = new Gui(osString, guiBinary.getFileName().toString(), path.toString(),
										description);
								guiBinaryList.add(gui);
								LOGGER.trace(gui.toString());
							}
	
						} catch (IOException e) {
							// An I/O error while listing or reading a description ends only this
							// OS folder. Entries already added and the other folders are kept.
							LOGGER.error("Error when reading GUI download directory", e);
						}
					}
				}
			}
		}

		return guiBinaryList;
	}

	private static DirectoryStream.Filter<? super Path> getFilter() {
		return entry -> {
			// Only regular files qualify. An info file itself is normally dropped because it has
			// no info file of its own.
			if (Files.isRegularFile(entry)) {
				// Only list executables that have a corresponding info file
				Path info = entry.resolveSibling(entry.getFileName() + INFO);
				LOGGER.trace("entry={} info={}: {}", entry, info, Files.exists(info));
				return Files.exists(info);
			}
			return false;
		};
	}

	private String getDescription(Path guiBinary) throws IOException {
		// The .info file next to the executable holds the description this UI displays.
		Path info = guiBinary.resolveSibling(guiBinary.getFileName() + INFO);
		// Lines are joined with no separator, so the two lines "Client" and "for Linux" give
		// "Clientfor Linux".
		return Files.readAllLines(info, StandardCharsets.UTF_8).stream().collect(Collectors.joining());
	}
}
