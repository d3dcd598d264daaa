/*
 * Logs in to one mail folder over IMAP or POP3, walks its messages in order and saves each body or
 * attachment that passes the read, subject, from, to and file-name filters to a destination built
 * from mail_path and mail_name. run() connects, filters each message and hands its content to
 * extractContent(), which recurses through multiparts and attached messages and uploads each leaf
 * part through a GenericClient. Both methods share the inherited fields d (the date used for name
 * tokens and the modified time), lastItem and newItems. Files that are written and kept are
 * appended to newItems for later tasks; the task's incoming items are placed there first.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.CrushOAuth2Provider;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Variables;
import com.sun.mail.imap.IMAPNestedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.text.Normalizer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Reads a mailbox over IMAP or POP3 (Enterprise only), saves the bodies and attachments that pass its
 * filters at mail_path/mail_name, marks read, copies and deletes as set, and passes the saved files on.
 */
public class PopImapTask extends Task {

	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	
	public void run()
	{		
		try{
			int skipped=0;
			// Incoming items are kept first, so the saved mail files are added after them.
			newItems.addAll(items);
			Start.checkStatus(tracker, this);
			Folder srcMailFolder = null;
			Folder dstMailFolder = null;
			Store mailStore = null;
			// d is a field that run() and extractContent() overwrite for each message; it is put
			// back in the finally block so the task's own date is unchanged afterwards.
			Date originalDate = d;
			Message lastMessage = null;
			// lastMessage and last_x let the catch block below find the message that was being
			// handled when a failure occurred.
			int last_x = -1;
			try{
				// A missing enterprise_level property defaults to "0", which fails this check.
				if(Integer.parseInt(com.crushftp.client.Common.System2.getProperty("enterprise_level", "0"))<=0)
					throw new Exception("This feature is only for Enterprise licenses.");
				Properties prop = new Properties();
				// These are JVM-wide system properties, not session properties, so they affect
				// every mail session in the process; they make MIME-encoded part parameters and
				// file names come back decoded.
				System.setProperty("mail.mime.decodeparameters", "true");
				System.setProperty("mail.mime.encodefilename", "true");
				System.setProperty("mail.mime.decodefilename", "true");
				// partialfetch defaults to false, so parts are fetched whole; fetchsize defaults
				// to 1048576 bytes (1 MiB) per fetch.
				prop.put("mail.imap.partialfetch", prefs.getProperty("mail_partialfetch", "false"));
				prop.put("mail.imap.fetchsize", prefs.getProperty("mail_fetchsize", "1048576"));
				prop.put("mail.imaps.partialfetch", prefs.getProperty("mail_partialfetch", "false"));
				prop.put("mail.imaps.fetchsize", prefs.getProperty("mail_fetchsize", "1048576"));
				// 300000 ms gives a five-minute socket read timeout for both imap and imaps.
				prop.setProperty("mail.imaps.timeout", "300000");
				prop.setProperty("mail.imap.timeout", "300000");
				String pass = prefs.getProperty("mail_pass");
				// The stored password is kept encrypted and is decrypted only when it is not
				// empty.
				if(!pass.equals(""))
					pass = Common.encryptDecrypt(pass, false);
				String mail_user = this.replace_vars_line(prefs.getProperty("mail_user"), new Properties(), info);
				if(prefs.getProperty("mail_protocol", "imaps").equalsIgnoreCase("imaps"))
				{
					prop.put("mail.imap.ssl.enable", "true");
					prop.put("mail.imaps.ssl.enable", "true");
					prop.put("mail.imap.ssl.checkserveridentity", "true");
					prop.put("mail.imaps.ssl.checkserveridentity", "true");
					
					// Gmail XOAUTH2: mail_user holds user~client_id~encrypted_secret, mail_pass holds the refresh token
					if(prefs.getProperty("mail_host", "").contains("gmail.com") && mail_user.indexOf("~")>=0 && prefs.getProperty("mail_protocol", "imaps").equalsIgnoreCase("imaps"))
					{
						Security.addProvider(new CrushOAuth2Provider());
						prop.put("mail.imaps.sasl.enable", "true"); 
						prop.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
						String client_id = mail_user.split("~")[1];
						String secret = Common.encryptDecrypt(mail_user.split("~")[2], false);
						if(client_id.equals(""))
							throw new Exception("Error : Google client id is required!");
						if(secret.equals(""))
							throw new Exception("Error : Google client secret is required!");
						// The refresh token held in pass is exchanged for an access token, which
						// SASL then sends in place of a password.
						Properties token = Common.google_renew_tokens(pass, client_id, secret);
						if(token == null || token.getProperty("access_token", "").equals(""))
							throw new Exception("Error : XOAUTH2 Could not get access token.");
						prop.put("mail.sasl.mechanisms.oauth2.oauthToken", token.getProperty("access_token", ""));
						msg("XOAUTH2 : Got the access token.");
						// Only the first field is the real login name; pass is cleared because the
						// access token now authenticates.
						mail_user = mail_user.split("~")[0];
						pass = "";
					}
				}

				prop.put("mail.imap.starttls.enable", prefs.getProperty("start_tls", "false"));
				prop.put("mail.imaps.starttls.enable", prefs.getProperty("start_tls", "false"));
				prop.put("mail.store.protocol", this.replace_vars_line(prefs.getProperty("mail_protocol", "imaps"), new Properties(), info));
				if(prefs.getProperty("mail_debug", "false").equals("true"))
				{
					prop.put("mail.debug", "true");
				}
				Session session = Session.getInstance(prop, null);
				session.setDebug(prefs.getProperty("mail_debug", "false").equals("true"));
				mailStore = session.getStore(prop.getProperty("mail.store.protocol"));
				msg(new StringBuffer("Connecting to server ").append( prop.getProperty("mail.store.protocol")).append("://").append(prefs.getProperty("mail_host")).append(":").append(prefs.getProperty("mail_port")).toString());
				// A port of -1 (the default) makes javax.mail use the protocol's standard port.
				mailStore.connect(this.replace_vars_line(prefs.getProperty("mail_host"), new Properties(), info),
						Integer.parseInt(this.replace_vars_line(prefs.getProperty("mail_port", "-1"), new Properties(), info)),
						mail_user, this.replace_vars_line(pass, new Properties(), info));
				srcMailFolder = mailStore.getFolder(prefs.getProperty("mail_inbox", "Inbox"));
				if (!prefs.getProperty("mail_copy_folder", "").equals("")) {
					dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));
				}
				// The copy folder is opened read-write only when mail_copy_folder is set;
				// copyMessages at the end of the loop relies on it being open.
				if (dstMailFolder != null) {
					dstMailFolder.open(Folder.READ_WRITE);
				}
				// READ_WRITE is needed so the SEEN and DELETED flags can be set on source
				// messages.
				srcMailFolder.open(Folder.READ_WRITE);
				Message[] messages = srcMailFolder.getMessages();

				msg(new StringBuffer("Found ").append(messages.length).append(" messages.").toString());

				int processed = 0;
				// With process_first set to true, the loop stops after the first message that
				// reaches extraction; otherwise every message is visited.
				for (int x = 0; x < messages.length && 
						!(processed>0 && prefs.getProperty("process_first", "false").equals("true")); x++) 
				{
					Start.checkStatus(tracker, this);
					Message message = messages[x];
					lastMessage = message;
					last_x = x;						
					// The message date falls back from sent date to received date to the current
					// time; it feeds the date tokens and the modified value of saved files.
					d = message.getSentDate();
					if(d == null)
						d = message.getReceivedDate();
					if(d == null)
						d = new Date();
					String subject = message.getSubject();
					if(subject == null)
						subject = "";
					// This placeholder means no sender was found; Reply-To is tried first, then
					// From, and a failing header read leaves the previous value.
					String from = "unknown@domain.com";
					try{
						if(message.getReplyTo().length >= 1)
							from = message.getReplyTo()[0].toString();
					}
					catch(Exception e2)
					{
					}
					try{
						if(from.equals("unknown@domain.com") && message.getFrom().length >= 1)
							from = message.getFrom()[0].toString();
					}
					catch(Exception e2)
					{
					}
					Address[] to = message.getAllRecipients();
					// With mail_unread true, messages already flagged SEEN are skipped before any
					// filter runs.
					if (message.isSet(Flags.Flag.SEEN) && replace_vars_line(prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true")) {
						skipped++;
						// With log_first_skipped true, only the first ten skipped messages are
						// logged; the count covers every skip reason together.
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg(new StringBuffer("Skipping message ").append(x).append(" since its already read:").append(prefs.getProperty("mail_host")).append(":").append(prefs.getProperty("mail_port")).append(":").append(prefs.getProperty("mail_inbox", "Inbox")).append(":").append(from).append(":").append(subject).toString());
					} else if (!Common.do_search(replace_vars_line(prefs.getProperty("mail_subject_filter"), new Properties(), info), subject, false, 0)) {
						skipped++;
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg(new StringBuffer("Skipping message ").append(x).append(" since subject doesn't match:").append(prefs.getProperty("mail_host")).append(":").append(prefs.getProperty("mail_port")).append(":").append(prefs.getProperty("mail_inbox", "Inbox")).append(":").append(from).append(":").append(subject).toString());
					} else if (!Common.do_search(replace_vars_line(prefs.getProperty("mail_from_filter"), new Properties(), info),from, false, 0)) {
						skipped++;
						if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
							msg(new StringBuffer("Skipping message ").append(x).append(" since from doesn't match:").append(prefs.getProperty("mail_host")).append(":").append(prefs.getProperty("mail_port")).append(":").append(prefs.getProperty("mail_inbox", "Inbox")).append(":").append(from).append(":").append(subject).toString());
					} else {
						boolean found_one=false;
						// A message with no recipients counts as a match only when the to filter
						// is the default "*"; otherwise one matching recipient is enough.
						if(to == null && prefs.getProperty("mail_to_filter", "*").equals("*"))
							found_one = true;
						for(int xx=0;to!=null && xx<to.length;xx++)
						{
							if(Common.do_search(replace_vars_line(prefs.getProperty("mail_to_filter", "*"), new Properties(), info),to[xx].toString(), false, 0))
								found_one = true;
						}
						if(!found_one)
						{
							skipped++;
							if(!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped<=10)
								msg(new StringBuffer("Skipping message ").append(x).append(" since to doesn't match:").append(prefs.getProperty("mail_host")).append(":").append(prefs.getProperty("mail_port")).append(":").append(prefs.getProperty("mail_inbox", "Inbox")).append(":").append(from).append(":").append(subject).toString());
						}
						else
						{
							if(from.indexOf("<")>=0 && from.indexOf(">")>=0)
								from = from.substring(from.indexOf("<")+1, from.indexOf(">"));

							msg(new StringBuffer("Extracting message ").append(x).append(" from:").append(from).append(" subject:").append(subject).toString());
							Object msg_content = null;
							try{
								msg_content = message.getContent();
							}
							catch(Exception e2)
							{
								msg("IMAP server bug, attempting raw message download and local parsing:"+e2);
								// Folder message numbers start at 1, hence x+1; copying into a new
								// MimeMessage downloads the raw message so it is parsed locally.
								MimeMessage temp_mm = (MimeMessage)srcMailFolder.getMessage(x+1);
								temp_mm = new MimeMessage(temp_mm);
								msg_content = temp_mm.getContent();
							}
							// processed counts before extraction, so a message whose extraction
							// fails still ends the loop when process_first is set.
							processed++;
							try{
								extractContent(msg_content, x, subject, from, 0);
							}
							catch(Exception e2)
							{
								msg(e2);
								// On a failed extraction the message is not marked read, copied or
								// deleted, and the loop moves on.
								continue;
							}
							if (replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true")) {
								msg(new StringBuffer("Marking message ").append(x).append(" as read.").toString());
								message.setFlag(Flags.Flag.SEEN, true);
							}
							if (dstMailFolder != null) {
								srcMailFolder.copyMessages(new Message[] { message }, dstMailFolder);
								msg(new StringBuffer("Copying message ").append(x).append(" to copy folder.").toString());
							}
							if (replace_vars_line(prefs.getProperty("mail_delete"), new Properties(), info).equalsIgnoreCase("true")) {
								msg(new StringBuffer("Marking message ").append(x).append(" as deleted.").toString());
								// The DELETED flag takes effect only when the folder is closed
								// with expunge true in the finally block.
								message.setFlag(Flags.Flag.DELETED, true);
							}
						}
					}
				}
				msg(new StringBuffer("Finished processing ").append(processed).append(" messages.").toString());
			}
			catch(Exception e)
			{
				msg(e);
				// When mail_read is on, the message being handled at the failure is put back to
				// unread so a later run picks it up again.
				if (replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true")) {
					msg(new StringBuffer("Marking message ").append(last_x).append(" as unread due to failure with extraction.").toString());
					if(lastMessage!=null)
						lastMessage.setFlag(Flags.Flag.SEEN, false);
				}
				throw e;
			}
			finally {
				if (srcMailFolder != null && srcMailFolder.isOpen())
					srcMailFolder.close(true);
				if (dstMailFolder != null && dstMailFolder.isOpen())
					dstMailFolder.close(true);
				if (mailStore != null)
					mailStore.close();
				
				d = originalDate;
			}
		}
		catch(Exception e)
		{
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// After a failure the last item written is added to newItems if it is not already
			// there, so later tasks still see it.
			if(lastItem!=null && newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}

	/**
	 * Plain string content is first wrapped in a one-part multipart so that every case goes
	 * through the same loop. Nested multiparts recurse at the same depth, attached messages
	 * recurse at depth+1 when recurse_messages is true, and all other parts are named, filtered
	 * and uploaded. Reassigning subject or d inside the loop carries over to the later parts of
	 * the same call.
	 */
	public void extractContent(Object content, int index, String subject, String from, int depth) throws Exception
	{
		if(content instanceof String)
		{
			Multipart m = new MimeMultipart();
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(content.toString());
			m.addBodyPart(bp);
			content = m;
		}
		if(content instanceof Multipart)
		{
			msg(new StringBuffer("Checking body part count:").append(((Multipart)content).getCount()).toString());
			for(int x=0;x<((Multipart)content).getCount();x++)
			{
				Start.checkStatus(tracker, this);
				MimeBodyPart part = (MimeBodyPart)((Multipart)content).getBodyPart(x);
				Object mcontent = null;
				try{
					mcontent = part.getContent();
				}
				catch(IOException io)
				{
					// Only an IOException whose text contains "No content" is tolerated; it is
					// logged and mcontent stays null. Any other IOException propagates to run().
					if((new StringBuffer().append(io).toString()).indexOf("No content")<0){
						throw io;
					}
					msg(new StringBuffer().append(io).toString());
				}
				if(mcontent instanceof Multipart)
				{
					extractContent(mcontent, index, subject, from, depth);
				}
				else if(mcontent instanceof IMAPNestedMessage && this.prefs.getProperty("recurse_messages", "true").equalsIgnoreCase("true"))
				{
					extractContent(((IMAPNestedMessage)mcontent).getContent(), index, subject, from, depth+1);
				}
				else
				{
					Start.checkStatus(tracker, this);
					String type="";
					// Text parts get a fixed body.* name, but a part with a file name of its own
					// uses that name instead, decoded and NFC-normalized.
					if(part.isMimeType("text/html"))
						type = "body.html";
					else if(part.isMimeType("text/plain"))
						type = "body.txt";
					else if(part.isMimeType("text/xml"))
						type = "body.xml";
					if(part.getDataHandler().getName()!=null)
						type = Normalizer.normalize(MimeUtility.decodeText(part.getFileName()), Normalizer.Form.NFC);

					// START - IMAP ATTACHMENT
					String prepend = null;
					// An attached message without a file name is saved as a .eml file: its header
					// lines go into prepend, to be written before the content, and its subject and
					// date replace the outer ones.
					if(type.equals("") && mcontent instanceof IMAPNestedMessage)
					{
						prepend = "";
						subject = ((IMAPNestedMessage)mcontent).getSubject();
						if(subject == null)
							subject = "";
						Enumeration headers = ((IMAPNestedMessage)mcontent).getAllHeaderLines();
						while(headers.hasMoreElements())
						{
							prepend += headers.nextElement() + "\r\n";
						}
						// For example, subject "Report" with index 3 and part 1 gives "Report
						// {dd}{MM}{yy}_{HH}{mm}{ss}_3_1.eml", and the date tokens are filled in
						// from d below.
						type = subject.trim() + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((IMAPNestedMessage)mcontent).getSentDate();
						if(d == null)
							d = ((IMAPNestedMessage)mcontent).getReceivedDate();
						if(d == null)
							d = new Date();
					}
					else if(type.equals("") && (mcontent instanceof MimeMessage))
					{
						prepend = "";
						subject = ((MimeMessage)mcontent).getSubject();
						if(subject == null)
							subject = "";
						Enumeration headers = ((MimeMessage)mcontent).getAllHeaderLines();
						while(headers.hasMoreElements())
						{
							prepend += headers.nextElement() + "\r\n";
						}
						type = subject.trim() + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						d = ((MimeMessage)mcontent).getSentDate();
						if(d == null)
							d = ((MimeMessage)mcontent).getReceivedDate();
						if(d == null)
							d = new Date();
					}
					else if(type.equals(""))
					{
						// Any other unnamed part is parsed as a raw message from its content
						// stream and recursed into; continue skips saving the part itself.
						type = type + " {dd}{MM}{yy}_{HH}{mm}{ss}_" + index + "_" + x + ".eml";
						MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null), (InputStream)mcontent);
						msg(new StringBuffer("Pulling out attachment base64decoded:").append(index).append(":").append(type).append(":").append(message).toString());
						extractContent(message.getContent(), index, subject, from, depth);
						continue;
					}
					// END - IMAP ATTACHMENT

					// the date tokens of the .eml names; the sender's text is expanded no further
					Variables vars = new Variables();
					// Only date tokens are expanded here, using the date of the message or
					// attached message set above.
					vars.setDate(d);
					type = vars.replace_vars_line_date(type, new Properties(), "{", "}");
					// replace unsafe filename characters, braces too so that no variable of the job is
					// expanded from the name, and cap the name at 200 characters
					type = new StringBuffer(type.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_').replace('{', '_').replace('}', '_')).append("                                                                                                                                                                                                        ").toString().substring(0,200).trim();

					// A null mcontent is logged as "null class", meaning the part had no content
					// and only an empty file is written.
					msg(new StringBuffer("Pulling out attachment:").append(index).append(":").append(type).append(":").append(mcontent==null?"null class":new StringBuffer().append(mcontent.getClass()).toString()).toString());
					Properties item = new Properties();
					item.put("subject", subject);
					item.put("from", from);
					item.put("from_prefix", from.split("@", 2)[0].trim());
					item.put("mail_index", String.valueOf(index));
					item.put("mail_type", type);
					item.put("the_file_path2", "");
					// The url is first built from mail_path alone, expanded with this item's
					// variables.
					item.put("url", this.replace_vars_line(prefs.getProperty("mail_path"), item, this.info));
					if(item.getProperty("url").indexOf(":")<3)
					{
						if(item.getProperty("url").startsWith("/"))
							item.put("url", new StringBuffer("file:/").append(item.getProperty("url")).toString());
						else
							item.put("url", new StringBuffer("file://").append(item.getProperty("url")).toString());
					}
					item.put("the_file_name", type);
					// These provisional values exist so that the mail_name template expanded next
					// can refer to them; they are replaced just below.
					item.put("the_file_path", new StringBuffer(String.valueOf(this.replace_vars_line(prefs.getProperty("mail_path"), item, this.info).trim().replace('\t', '_'))).append(type).toString());
					item.put("modified", String.valueOf(d.getTime()));
					String mail_name = replace_vars_line(prefs.getProperty("mail_name"), item, info);
					// {mail_depth} is filled in by plain string replacement, so depth 0 is the top
					// message and each nested attached message adds 1.
					mail_name = Common.replace_str(mail_name, "{mail_depth}", String.valueOf(depth));
					item.put("the_file_name", mail_name);
					item.put("name", mail_name);
					item.put("the_file_path", new StringBuffer("/").append(mail_name).toString());
					item.put("path", new StringBuffer("/").append(mail_name).toString());
					// mail_name is appended directly to the mail_path url, so mail_path needs its
					// own trailing separator.
					item.put("url", new StringBuffer(String.valueOf(item.getProperty("url"))).append(mail_name).toString());
					boolean ok = false;
					// Body parts are kept when mail_body is true; other parts are kept only when
					// mail_attachments is true and their name matches mail_file_filter.
					if (replace_vars_line(prefs.getProperty("mail_body"), new Properties(), info).equalsIgnoreCase("true") && (type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml")))
						ok=true;
					if (replace_vars_line(prefs.getProperty("mail_attachments"), new Properties(), info).equalsIgnoreCase("true") && !(type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml")))
					{
						if(Common.do_search(replace_vars_line(prefs.getProperty("mail_file_filter"), item, info),type, false, -1))
							ok = true;
					}
					if(ok)
					{
						// lastItem is set before upload, so the outer catch in run() can still
						// hand on an item whose write failed partway.
						lastItem=item;
						VRL vrl = new VRL(item.getProperty("url"));
						msg("VRL results in:"+vrl.safe());
						OutputStream out=null;
						InputStream in=null;
						boolean body = false;
						if(type.equals("body.txt") || type.equals("body.html") || type.equals("body.xml"))
							body = true;
						String bodyText="";
						long bytesWritten=0;
						msg(new StringBuffer("Connecting to:").append(VRL.safe(item)).toString());
						GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);						
						try{
							setClientConfig(prefs, c, vrl);
							c.setConfig("simple", prefs.getProperty("simple", "false"));
							c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
							// S3 clients log in with the parent path of the destination; other
							// clients get a fixed label.
							if(c instanceof S3CrushClient)
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
							else
								c.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
							msg("Making folders for:"+(new VRL(Common.all_but_last(vrl.toString())).safe()));
							// Parent folders are created first so that the upload has a place to
							// write.
							c.makedirs(Common.all_but_last(vrl.getPath()));
							msg("Writing file to:"+vrl.safe());
							out = c.upload(vrl.getPath(), 0, true, true);
							if(mcontent!=null)
							{
								// For attached messages the saved headers are written before the
								// part's bytes, so the file holds a complete .eml.
								if(prepend!=null)
									out.write(prepend.getBytes("UTF8"));
								in = part.getInputStream();
								
								int bytes = 0;
								byte [] b = new byte[32768];
								// Reading continues until read() returns -1; a return of 0 writes
								// nothing and loops again.
								while(bytes >= 0)
								{
									Start.checkStatus(tracker, this);
									bytes = in.read(b);
									if(bytes > 0)
									{
										out.write(b, 0, bytes);
										bytesWritten += bytes;
										if(body)
											bodyText += new String(b, 0, bytes, "UTF8");
									}
								}
							}
							if(body)
							{
								// For body parts the stored text is taken from the decoded part
								// content, replacing the text built from the raw bytes in the
								// loop.
								bodyText = (String)part.getContent();
							}
						}
						finally{
							// Streams and the client session are closed even when the upload
							// throws.
							if(in!=null)
								in.close();
							if(out!=null)
								out.close();
							if(c!=null)
								c.logout();
						}
						item.put("body", bodyText);
						item.put("size", String.valueOf(bytesWritten));
						item.put("the_file_size", String.valueOf(bytesWritten));
						// Attachments under a positive mail_size are removed again: with mail_size
						// 1024, a 500-byte file is deleted and not passed on. Body parts are
						// always kept.
						if(body==false && Long.parseLong(this.replace_vars_line(prefs.getProperty("mail_size"), new Properties(), this.info))>0 && bytesWritten < Long.parseLong(this.replace_vars_line(prefs.getProperty("mail_size"), new Properties(), this.info)))
						{
							GenericClient dc = connect(vrl, item);
							dc.delete(vrl.getPath());
							dc.logout();
						}
						else
						{
							// Only files that are kept are passed on to later tasks and counted in
							// the stats.
							newItems.addElement(item);
							addStat(item, true);
						}
					}
				}
			}
		}
	}

}
