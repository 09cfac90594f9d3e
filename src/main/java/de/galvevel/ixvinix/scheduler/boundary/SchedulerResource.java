/*
 * Exposes one JSON POST endpoint at /service that passes the raw body and the Authorization header
 * to RestService and returns its string reply unchanged. Before that, it logs each distinct
 * X-Client-Version value the first time it arrives, keeping the values already seen for the life
 * of this controller.
 */
package de.galvevel.ixvinix.scheduler.boundary;

import de.galvevel.ixvinix.service.RestService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class provides the REST services.
 * 
 */
@RestController
@RequestMapping(
		path = "/",
		produces = MediaType.APPLICATION_JSON_VALUE, 
		consumes = MediaType.APPLICATION_JSON_VALUE)
public class SchedulerResource {

	private static final Logger LOGGER = Logger.getLogger(SchedulerResource.class.getName());

	@Autowired
	RestService rs;
	
	/**
	 * Only grows. A request without the version header is recorded as the empty string because of
	 * the header's default value.
	 */
	private final Set<String> clientVersionSet = ConcurrentHashMap.newKeySet();

	/**
	 * Provides all http REST service methods
	 * @param jsonString 
	 * @param authentication 
	 * @param clientVersion 
	 * @return
	 * @throws Exception
	 */
	@PostMapping(path="service")
	public String service(@RequestBody String jsonString, @RequestHeader(value="Authorization", defaultValue="") String authentication,
						  @RequestHeader(value="X-Client-Version", defaultValue="") String clientVersion) throws Exception {
		
		if (!clientVersionSet.contains(clientVersion)) {
			LOGGER.info("Received request from client with version %s".formatted(clientVersion));
			clientVersionSet.add(clientVersion);
		}

		// Declared exceptions from RestService propagate to Spring unchanged, since this method
		// declares throws Exception.
		return rs.processRequests("service", jsonString, authentication);
	}
	
}
