// Stand-in for the platform that loads the plug-in: boots Spring, Hibernate (H2) and the web server.
package bap.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.context.annotation.PropertySource;

// Boot's multipart handling is off: the plug-in reads the request body with commons-fileupload.
@SpringBootApplication(scanBasePackages = "bap", exclude = MultipartAutoConfiguration.class)
@EntityScan("bap.plugins.upload")
@PropertySource("classpath:contextVariables.properties")
public class Launcher {
	public static void main(String[] args) {
		SpringApplication.run(Launcher.class, args);
	}
}
