/*
 * Returns the licenses.zip resource from the classpath root as an attachment at GET
 * /downloadlicenses, with the content type application/zip.
 */
package de.galvevel.ixvinix.server.ui;

import java.io.IOException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LicenseServlet {

    // Classpath resource holding the third party licenses
    private static final String LICENSES_ZIP = "licenses.zip";

    @GetMapping(path = "/downloadlicenses", produces = "application/zip")
    @ResponseStatus(HttpStatus.OK)
    protected ResponseEntity<ClassPathResource> getLicenses() throws IOException {

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition", "attachment;filename=\"" + LICENSES_ZIP + "\"");

        // ClassPathResource drops the leading slash, so this names licenses.zip at the classpath
        // root. The content is read only when Spring writes the response body.
        ClassPathResource resource = new ClassPathResource("/" + LICENSES_ZIP);
        return new ResponseEntity<>(resource, headers, HttpStatus.OK);
    }
}
