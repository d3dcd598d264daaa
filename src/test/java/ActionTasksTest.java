/*
 * Runs whole jobs through the Jobs helper and checks the action tasks from outside. The tests
 * cover a saved linked job, a breakpoint that a side thread resumes, commands, mail through an
 * in-memory GreenMail SMTP server, HTTP and a tunnel against a JDK HttpServer that echoes each
 * request, and GPIO writes read back as files. Each test inspects the finished tracker: its
 * status, the items a named task passed on and the variables the tasks set.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.crushftp.client.Common;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import crushftp.server.ServerStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ActionTasksTest {
	@Test
	void linkRunsTheSavedJobAndFailsWithIt()throws Exception{
		Properties ok = Jobs.job(Jobs.task("UserVariable", "mark", "varName", "ITEM_linked", "varValue", "yes {name}"));
		// The command false exits with a nonzero status, so this job fails.
		Properties bad = Jobs.job(Jobs.task("Execute", "fail", "execute_command", "false"));
		for(Properties job : new Properties[]{ok, bad}){
			new File(Jobs.dir, "jobs_location/jobs/" + job.get("scheduleName")).mkdirs();
			Common.writeXMLObject(Jobs.dir + "/jobs_location/jobs/" + job.get("scheduleName") + "/job.XML", job, "job");
		}
		Properties t = Jobs.run(Jobs.job(Jobs.task("Link", "ok", "link_job", ok.getProperty("scheduleName")), Jobs.task("Link", "bad", "link_job", bad.getProperty("scheduleName"))), Jobs.files("a.txt", "1"));
		// The linked job's variable reaches the ok step's items with {name} expanded, while the
		// failing link marks the outer job with errors.
		assertEquals(Arrays.asList("yes a.txt"), Jobs.values(Jobs.out(t, "ok"), "ITEM_linked"));
		assertTrue(t.get("errors").toString().contains("completed-errors"));
	}

	@Test
	void breakpointWaitsForTheHost()throws Exception{
		Properties job = Jobs.job(Jobs.task("Breakpoint", "stop"));
		// A one-element array lets the lambda set a flag that the test then reads.
		boolean[] seen = {false};
		new Thread(() -> {
			// Polls up to 100 times, 100 ms apart, and stops once the pause has been seen.
			for(int x=0; x<100 && !seen[0]; x++){
				for(Object o : new Vector((Vector)Common.System2.getOrDefault("running_tasks", new Vector()))){
					Properties tracker = (Properties)o;
					// seen is set only when this job's tracker is paused; setting it back to
					// running is what lets the breakpoint finish.
					if(tracker.get("scheduleName").equals(job.get("scheduleName")) && (seen[0] = tracker.get("status").equals("paused")))
						tracker.put("status", "running");
				}
				try{Thread.sleep(100);}catch(Exception e){}
			}
		}).start();
		Properties t = Jobs.run(job, Jobs.files("a.txt", "1"));
		assertTrue(seen[0]);
		assertEquals("completed", t.get("status"));
		assertEquals(1, Jobs.out(t, "stop").size());
	}

	@Test
	void executeRunsTheCommandPerItem()throws Exception{
		Properties t = Jobs.run(Jobs.job(Jobs.task("Execute", "cat", "execute_command", "cat", "execute_args", "-n {name}", "execute_dir", "{path}"), Jobs.task("Execute", "fail", "execute_command", "false")), Jobs.files("a b.txt", "hi"));
		// cat -n reads the file whose name holds a space, so the name arrives as one argument.
		assertEquals(Arrays.asList("     1\thi"), Jobs.values(Jobs.out(t, "cat"), "execute_log"));
		assertEquals("completed-errors", t.get("status"));
	}

	@Test
	void emailSendsThroughTheBridge()throws Exception{
		GreenMail mail = new GreenMail(ServerSetup.SMTP.dynamicPort());
		mail.start();
		// Points the server's SMTP setting at GreenMail's dynamic port.
		ServerStatus.server_settings.put("smtp_server", "localhost:" + mail.getSmtp().getPort());
		new File(Jobs.dir, "s3_root/depot").mkdirs();
		Files.write(new File(Jobs.dir, "s3_root/depot/plan.txt").toPath(), "attached".getBytes());
		Properties t = Jobs.run(Jobs.job(Jobs.task("Find", "find", "url", "s3://depot/"), Jobs.task("Email", "mail", "emailFrom", "job@a.test", "emailTo", "to@a.test", "emailCc", "cc@a.test", "emailSubject", "got {name}", "emailBody", "size {size}", "emailAttach", "true")), new Vector());
		assertEquals("completed", t.get("status"));
		// GreenMail keeps one copy per recipient, one for To and one for Cc.
		assertEquals(2, mail.getReceivedMessages().length);
		assertEquals("got plan.txt", mail.getReceivedMessages()[0].getSubject());
		String body = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
		// {size} expands to the 8 bytes of "attached", and the file travels as an attachment.
		assertTrue(body.contains("size 8") && body.contains("filename=plan.txt") && body.contains("attached"));
		mail.stop();
		// With the mail server stopped, sending fails and the job ends with errors.
		assertEquals("completed-errors", Jobs.run(Jobs.job(Jobs.task("Email", "mail", "emailFrom", "job@a.test", "emailTo", "to@a.test")), new Vector()).get("status"));
	}

	static HttpServer server()throws Exception{
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", x -> {
			// The echo is the method, the path, the X-Name header (null when absent) and the body.
			byte[] b = (x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Name") + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
			// Only /bad answers 404.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/bad") ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		return s;
	}

	@Test
	void httpKeepsTheResponse()throws Exception{
		HttpServer s = server();
		String url = "http://localhost:" + s.getAddress().getPort() + "/";
		Properties t = Jobs.run(Jobs.job(Jobs.task("Http", "post", "http_method", "POST", "http_url", url + "{name}", "http_headers", "X-Name: {name}\nX-Other: 1", "http_body", "size {size}"), Jobs.task("UserVariable", "keep", "varName", "ITEM_first", "varValue", "{http_response_code} {http_response}"), Jobs.task("Http", "bad", "http_url", url + "bad")), Jobs.files("a.txt", "12"));
		s.stop(0);
		// The POST to /a.txt carries X-Name a.txt and "size 2" for the two-byte file.
		assertEquals(Arrays.asList("200 POST /a.txt a.txt size 2"), Jobs.values(Jobs.out(t, "keep"), "ITEM_first"));
		// The job-level values hold the last Http step's response, a GET with no header and no
		// body.
		assertEquals("GET /bad null ", t.get("http_response"));
		assertEquals("404", t.get("http_response_code"));
		assertEquals("completed-errors", t.get("status"));
	}

	@Test
	void tunnelForwardsForLaterTasks()throws Exception{
		HttpServer s = server();
		// Opening and closing a socket yields a free port for the tunnel to listen on.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Properties t = Jobs.run(Jobs.job(Jobs.task("Tunnel", "tunnel", "tunnel_local_port", "" + port, "tunnel_host", "localhost", "tunnel_port", "" + s.getAddress().getPort()), Jobs.task("Http", "get", "http_url", "http://localhost:" + port + "/via")), new Vector());
		assertEquals("GET /via null ", t.get("http_response"));
		// After the job ends, the tunnel's accept loop stops within its 500 ms timeout and closes
		// the listener, so a new connection is refused.
		Thread.sleep(1000);
		assertThrows(Exception.class, () -> new Socket("localhost", port));
		s.stop(0);
	}

	@Test
	void raspberryPiWritesTheGpioFiles()throws Exception{
		File root = new File(Jobs.dir, "gpio_root");
		new File(root, "gpio17").mkdirs();
		new File(root, "gpio18").mkdirs();
		// The second step loads the same class through the Java task's full_class.
		Properties t = Jobs.run(Jobs.job(Jobs.task("RaspberryPi", "pin", "gpio_pin", "17", "gpio_value", "{size}"), Jobs.task("Java", "java", "full_class", "tasks.RaspberryPi", "gpio_pin", "18", "gpio_value", "0")), Jobs.files("a.txt", "1"));
		assertEquals("completed", t.get("status"));
		assertEquals("out", Jobs.read(root + "/gpio17/direction"));
		assertEquals("1", Jobs.read(root + "/gpio17/value"));
		// export holds only 18, because each export write replaces the file.
		assertEquals("18", Jobs.read(root + "/export"));
		assertEquals("0", Jobs.read(root + "/gpio18/value"));
	}
}
