package de.galvevel.ixvinix.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * The ixvinix server based on the Spring framework.
 * 
 */
@SpringBootApplication
@ComponentScan(basePackages = { "de.galvevel.ixvinix", "de.ixvinix.*"})
public class IxvinixServer {
	
	/**
	 * Main method of the application
 	 * 
	 * @param args
	 */
	public static void main(String... args) {
		// The component scan covers both package roots, so beans from either tree are picked up.
		SpringApplication.run(IxvinixServer.class, args);
	}

}
