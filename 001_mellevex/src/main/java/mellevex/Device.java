/*
 * Brings one device up in a fixed order. It makes and selects the database and runs the bundled
 * schema script. It then starts a Jetty server that serves the web pages with JSP support and the
 * remote-call servlet, and only after that starts the task runner. start returns the running
 * server so that main can wait on it.
 */
package mellevex;

import com.calretro.rmisubstitute.RMISubstituteCore;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.TaskRunner;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

/**
 * Starts one device: its database, the web server on 127.0.0.1 with the remote-call endpoint and the pages, and
 * the task runner. The device's environment (IMEnvBase) names its home, port and database.
 */
public class Device
{
	public static void main(String[] args) throws Exception
	{
		// join blocks until the server stops, which keeps the process alive.
		start().join();
	}

	public static Server start() throws Exception
	{
		try (Connection con = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"), IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD"));
				Statement stmt = con.createStatement();
				InputStream schema = Device.class.getResourceAsStream("imsession/schema.sql")) {
			stmt.execute("CREATE DATABASE IF NOT EXISTS " + IMEnvBase.getEnv("DB_NAME"));
			stmt.execute("USE " + IMEnvBase.getEnv("DB_NAME"));
			// Only whole lines beginning with -- are dropped; each non-blank piece between
			// semicolons then runs as its own statement, so every statement in the script must end
			// with a semicolon.
			for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"))
				if (sql.trim().length() > 0)
					stmt.execute(sql);
		}

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT")));
		server.addConnector(connector);

		WebAppContext pages = new WebAppContext();
		pages.setContextPath("/");
		pages.setResourceBase(Device.class.getResource("/webapp").toExternalForm());
		File jspDir = new File(IMEnvBase.getEnv("TMP"), "jsp");
		jspDir.mkdirs();
		pages.setAttribute("javax.servlet.context.tempdir", jspDir);
		pages.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// The Jasper initializer and the instance manager let the container compile and run JSP
		// pages, using the temp dir set above.
		pages.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		pages.addBean(new ServletContainerInitializersStarter(pages), true);
		pages.setParentLoaderPriority(true);
		pages.addServlet(RMISubstituteCore.class, RMISubstituteCore.PATH + "/*");
		server.setHandler(pages);
		server.start();

		// If server.start throws, the task runner is never started.
		new TaskRunner().start();
		return server;
	}
}
