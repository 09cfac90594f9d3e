/*
 * Serves a file from the configured download directory as an attachment at GET /downloadclient.
 * The file parameter is decoded and appended to the directory, and the normalized absolute result
 * must still lie under the directory's normalized absolute path. Only then is the file opened and
 * streamed, with headers that forbid caching.
 */
package de.galvevel.ixvinix.server.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class provides a download service for GUI executable files.
 * 
 */
@RestController
public class ClientDownloadServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientDownloadServlet.class);

    // The directory that contains the files to download
    @Value("${de.galvevel.ixvinix.gui.downloaddir}")
    private String downloadDirName;

    @GetMapping(path = "/downloadclient", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<InputStreamResource> downloadClient(@RequestParam String file) throws IOException {

        // Spring has already decoded the query parameter once, so this is a second decode. For
        // example, a%252Fb arrives as a%2Fb and becomes a/b.
        file = URLDecoder.decode(file, StandardCharsets.UTF_8.toString());
        LOGGER.trace(file);
        // The name may include a subfolder, such as Linux/app, which is the relative form
        // StatusController lists.
        File guiBinary = new File(downloadDirName + "/" + file);
        LOGGER.trace(guiBinary.toString());
        // only serve files inside the download directory
        if (!guiBinary.toPath().toAbsolutePath().normalize()
                .startsWith(Paths.get(downloadDirName).toAbsolutePath().normalize())) {
            // With directory /d, the name ../x normalizes to /x and is rejected here before
            // anything is opened. Path.startsWith compares whole components, so /dd/x does not
            // count as under /d either.
            throw new FileNotFoundException(file);
        }
        // A missing file makes this constructor throw FileNotFoundException.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(guiBinary));

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition", String.format("attachment; filename=\"%s\"", guiBinary.getName()));
        // Together these three headers tell HTTP/1.1 and HTTP/1.0 clients and caches not to keep
        // the download.
        headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "0");

        return ResponseEntity.ok()
                .headers(headers)
                .contentLength(guiBinary.length())
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .body(resource);
    }
}
