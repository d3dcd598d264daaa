// Stand-in of the host server's task bridge, which the host puts into tasks.Task.task_bridge. Email
// templates come from the host setting email_templates (a Vector of Properties, each with its name),
// email goes out through SMTP to the server in the host settings smtp_server (host:port), smtp_user
// and smtp_pass, and alerts are queued in Common.System2 alerts_queue.
package crushftp.server;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class TaskBridge {
	public Properties getEmailTemplate(String name){
		Vector templates = (Vector)ServerStatus.server_settings.get("email_templates");
		for(int x=0; templates != null && x<templates.size(); x++){
			if(((Properties)templates.elementAt(x)).getProperty("name", "").equals(name))
				return (Properties)templates.elementAt(x);
		}
		return null;
	}

	/** Sends one email with the files as attachments, and returns "Success"; a failure throws. */
	public String sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] attachments, Vector file_names, Vector mime_types)throws Exception{
		String server = ServerStatus.SG("smtp_server");
		Properties props = new Properties();
		props.put("mail.smtp.host", server.split(":")[0]);
		props.put("mail.smtp.port", server.indexOf(":") < 0 ? "25" : server.split(":")[1]);
		MimeMessage m = new MimeMessage(Session.getInstance(props));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		if(!reply_to.equals("")) m.setReplyTo(InternetAddress.parse(reply_to));
		m.setSubject(subject);
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		parts.addBodyPart(text);
		for(int x=0; x<attachments.length; x++){
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(attachments[x]);
			parts.addBodyPart(part);
		}
		m.setContent(parts);
		if(ServerStatus.SG("smtp_user").equals(""))
			Transport.send(m);
		else
			Transport.send(m, ServerStatus.SG("smtp_user"), Common.encryptDecrypt(ServerStatus.SG("smtp_pass"), false));
		return "Success";
	}

	public void runPluginMessageAlert(String msg, Properties settings){
		if(Common.System2.get("alerts_queue") == null)
			Common.System2.put("alerts_queue", new Vector());
		Properties alert = new Properties();
		alert.put("msg", msg);
		alert.put("scheduleName", settings.getProperty("scheduleName", ""));
		((Vector)Common.System2.get("alerts_queue")).addElement(alert);
	}
}
