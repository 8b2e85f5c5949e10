package net.sf.ralterex.gate.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.exception.ExceptionCommand;
import net.sf.ralterex.gate.XMLConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gate context initializer is a servlet context listener that reads Gate
 * component descriptor files with their configuration parameters from your
 * application resources. 
 * 
 * Properties: 
 * It reads 2 optional context parameters that can be declared in your
 * web.xml file:
 * <br/>
 * GateConfigFilesPattern: This property should be set to the name pattern of
 * the Gate component descriptor files. The default value is Gate.*.xml which
 * means all files that starts as Gate. and ends with .xml will be searched.
 * <br/>
 * GateConfigPath: This property should be set if you want to use a different
 * directory to find the Gate component descriptor file(s). If it is not set,
 * the java web application WEB-INF folder is used.
 * 
 *
 */
public class GateContextInitializer implements ServletContextListener {
	
	private static Log log = LogFactory.getLog(GateContextInitializer.class);
	
	/*
	 * Holds if this web container Gate initialized	
	 */
	private static boolean initialized = false;
	
	/**
	 * Shared by every call; only logs the exception, leaving the throw to the caller of execute().
	 */
	private static ExceptionCommand cmdLogError = new ExceptionCommand() {
		public void execute(Exception e) {
			if(log.isErrorEnabled())
				log.error(e.getMessage(), e);
		}
	};


	public void contextInitialized(ServletContextEvent event) {
		initializeAsWebApp(event.getServletContext());
	}
	
	public void contextDestroyed(ServletContextEvent event) {
		//Do nothing
	}
	
	/**
	 * Reads and processes the Gate configuration files of the web application.
	 * It is called on context initialization or directly by consumers; only
	 * the first call has any effect.
	 * 
	 * @param sctx
	 */
	public static synchronized void initializeAsWebApp(ServletContext sctx) {
		
		// Checked and set under the class lock, so a second call, even from a different web
		// application in the same class loader, returns at once, including after an earlier call
		// that found no config.
		if(initialized)
			return;
		
		//Sets the flag that this web container is initialized already
		initialized = true;
		
		log.info("Initialing Gate Context....");
		
		// The value is used as a Java regular expression, not a file glob: in the default
		// "Gate.*.xml" each dot matches any character.
		String configFile = sctx.getInitParameter("GateConfigFilesPattern");
		if(configFile == null) {
			configFile = "Gate.*.xml";
			log.info("GateConfigFilesPattern context parameter not found in web.xml file!" + 
					configFile + " pattern will be used!");
		} else {
			log.info("GateFile:" + configFile);
		}
	
		
		String configPath = sctx.getInitParameter("GateConfigPath");
		if(configPath == null) {
			log.info("GateConfigPath context parameter not found in web.xml file! /WEB-INF pattern will be used!");
			
			try {
				// getRealPath returns null when the application is not expanded on disk, for
				// example when served from an unpacked archive; the URL route below is tried next.
				configPath = sctx.getRealPath("/WEB-INF/web.xml");
				if(configPath != null) {
					// Keeps the path up to and including the trailing separator, e.g.
					// "/app/WEB-INF/web.xml" becomes "/app/WEB-INF/".
					configPath = configPath.substring(0, configPath.indexOf("web.xml"));
				} else {
					log.info("Couldn't access to /WEB-INF/web.xml file! Trying via URL resource!");
					//Try best effort to locate the WEB-INF directory
					URL url = sctx.getResource("/WEB-INF/web.xml");
					
					// Fails when the resource is missing (null URL) or is not a file URL; the
					// catch below turns either case into a null path.
					File f = new File(url.toURI());
					configPath = f.getPath().substring(0, f.getPath().indexOf("web.xml"));
				}
			} catch(Exception e) {
				log.error(
						"An error occured while accessing WEB-INF directory", e);
				configPath = null;
			}
		}
		
		// Initialization stops here for good, because the flag was already set above.
		if(configPath == null) {
			log.warn("Couldn't access to config path! Gate context initializer skipping reading configuration files!");
			return;
		}
		
		log.info("GateConfigPath:" + configPath);
		
		
		
		File dir = new File(configPath);
		if(!dir.isDirectory()) {
			log.error("GateConfigConfigPath context parameter (" + configPath + ") is not a directory!");
			return;
		}
			
		// Files are only registered here; processing happens once, after every matching file is
		// in.
		boolean found = registerConfigFiles(dir, configFile);
		
		if(!found) {
			log.warn("There is no config file found under " + configPath + 
					" directory that matches " + configFile + 
					" pattern that specified in web.xml file!");
		} else {
			//Here all the configuration we collected from XML files are processing.
			XMLConfig.processRegisteredXMLConfig();
		}
	}
	
	private static boolean registerConfigFiles(File dir, String configFile) {
		// listFiles is not recursive, so descriptors in subdirectories are not read.
		File[] files = dir.listFiles();
		
		boolean found = false;
		
		for(File file: files) {
			if(file.isFile()) {
				// getName holds no directory part already, so this leaves the name unchanged in
				// practice.
				String name = file.getName().substring(file.getName().lastIndexOf(File.pathSeparator)+1);
				
				if(file.isFile() && name.matches(configFile)) {
					try {
						// The stream is handed over to XMLConfig and not closed here.
						XMLConfig.registerXMLConfig(new FileInputStream(file));
						found = true;
					} catch (FileNotFoundException e) {
						// A file that vanishes between listing and opening ends the whole scan
						// with an IllegalStateException after logging it.
						ExceptionBuilder.with(IllegalStateException.class).
							fill("An error occured while trying to access %1! file that matches %2! pattern that specified in web.xml file!", file.getName(), configFile).
							execute(cmdLogError).
							throwIt();
					}
				} 
			} 
		}
		
		return found;
	}

}
