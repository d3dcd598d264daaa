/*
 * Tests for tasks that talk to outside services: Kafka, POP/IMAP mail and a Glacier vault, each
 * served locally. Kafka runs as an in-process test cluster, and mail is handled by GreenMail on
 * free ports. The Glacier vault is a folder under the glacier_vaults root that Jobs sets up. Each
 * test runs a job and checks what the service received or what the task passed on.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import crushftp.server.ServerStatus;
import crushftp.server.TaskBridge;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.Test;

class ServiceTasksTest {
	@Test
	void kafkaPublishesFilesInChunksAndACustomMessage()throws Exception{
		// Starts a single node that acts as both broker and controller; try-with-resources shuts
		// it down at the end.
		try(KafkaClusterTestKit k = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()){
			k.format();
			k.startup();
			k.waitForReadyBrokers();
			// Splits the first bootstrap server into host and port for the task prefs.
			String[] hp = k.bootstrapServers().split(",")[0].split(":");
			Properties t = Jobs.run(Jobs.job(Jobs.task("Kafka", "send", "kafka_host", hp[0], "kafka_port", hp[1], "kafka_topic_name", "files"),
				Jobs.task("Kafka", "note", "kafka_host", hp[0], "kafka_port", hp[1], "kafka_topic_name", "files", "kafka_costum_topic", "true", "kafka_message_key", "k", "kafka_topic_message", "sent {name}")),
				Jobs.files("a.txt", "x".repeat(70000), "b.txt", "345"));
			assertEquals("completed", t.getProperty("status"));
			assertEquals(2, Jobs.out(t, "note").size());
			Properties p = k.clientProperties();
			p.put("key.deserializer", StringDeserializer.class.getName());
			p.put("value.deserializer", StringDeserializer.class.getName());
			Vector got = new Vector();
			// The consumer is assigned partition 0 and reads it from the start. It polls up to 20
			// times, 500 ms each, until four records have arrived.
			try(KafkaConsumer<String, String> c = new KafkaConsumer<>(p)){
				List<TopicPartition> tp = List.of(new TopicPartition("files", 0));
				c.assign(tp);
				c.seekToBeginning(tp);
				for(int x=0; x<20 && got.size()<4; x++)
					for(ConsumerRecord<String, String> r : c.poll(Duration.ofMillis(500)))
						got.add(r.key() + ":" + r.value().length() + ":" + r.value().substring(0, 3));
			}
			// The 70000-byte file goes out in chunks keyed by index: 65535 bytes, then 70000 -
			// 65535 = 4465. b.txt is one chunk with key 0. Last comes one custom message, 10
			// characters long, under key k.
			assertEquals(Arrays.asList("0:65535:xxx", "1:4465:xxx", "0:3:345", "k:10:sen"), got);
			// a failed file still closes the producer
			t = Jobs.run(Jobs.job(Jobs.task("Kafka", "gone", "kafka_host", hp[0], "kafka_port", hp[1])), new Vector(List.of(Jobs.props("url", "file:///gone/a.txt"))));
			assertEquals("completed-errors", t.getProperty("status"));
			// No producer network thread is left running, which shows the producer was closed
			// after the failure.
			assertFalse(Thread.getAllStackTraces().keySet().toString().contains("kafka-producer-network-thread | CrushFTP"));
		}
	}

	@Test
	void popImapSavesBodiesAndAttachmentsOnlyWhenLicensed()throws Exception{
		// Port 0 gives both the SMTP and IMAP servers free ports.
		GreenMail g = new GreenMail(new ServerSetup[]{new ServerSetup(0, "localhost", "smtp"), new ServerSetup(0, "localhost", "imap")});
		g.start();
		// javax.mail's mailcap comes first on the classpath; GreenMail's jakarta.mail needs its own handler
		MailcapCommandMap m = new MailcapCommandMap();
		m.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
		CommandMap.setDefaultCommandMap(m);
		try{
			g.setUser("u@localhost", "u", "pw");
			File out = Files.createTempDirectory(Jobs.dir.toPath(), "mail").toFile();
			// Points the mail sending in TaskBridge at GreenMail's SMTP port.
			ServerStatus.server_settings.put("smtp_server", "localhost:" + g.getSmtp().getPort());
			for(String n : new String[]{"a", "b"}){
				// Each attachment's file name contains "{from}". In the saved name, the braces
				// come back as underscores.
				Files.writeString(new File(out, n + "{from}.bin").toPath(), "data " + n);
				new TaskBridge().sendEmail("u@localhost", "", "", "s@localhost", "", "subject " + n, "body " + n, new File_B[]{new File_B(out + "/" + n + "{from}.bin")}, null, null);
			}
			// The task reads unread mail, marks it read, keeps it on the server and saves both
			// bodies and attachments into out. All filters are "*" and mail_size is "0".
			Properties task = Jobs.task("PopImap", "mail", "mail_protocol", "imap", "mail_host", "localhost", "mail_port", "" + g.getImap().getPort(), "mail_user", "u", "mail_pass", Common.encryptDecrypt("pw", true),
				"mail_path", out + "/", "mail_name", "{mail_index}_{mail_type}", "mail_unread", "true", "mail_read", "true", "mail_delete", "false", "mail_body", "true", "mail_attachments", "true",
				"mail_subject_filter", "*", "mail_from_filter", "*", "mail_file_filter", "*", "mail_size", "0");
			Properties t = Jobs.run(Jobs.job(task), new Vector());
			// Without the enterprise level, the task refuses to run and the job ends with errors.
			assertEquals("completed-errors", t.getProperty("status"));
			assertTrue(t.get("errors").toString().contains("only for Enterprise licenses"));
			Common.System2.put("enterprise_level", "1");
			try{
				// a run with other settings (TLS on a plain port) leaves nothing behind for the next
				Properties tls = (Properties)task.clone();
				tls.put("mail_protocol", "imaps");
				// Asking for imaps on a plain IMAP port fails.
				assertEquals("completed-errors", Jobs.run(Jobs.job(tls), new Vector()).getProperty("status"));
				t = Jobs.run(Jobs.job(task), new Vector());
			}finally{
				Common.System2.remove("enterprise_level");
			}
			assertEquals("completed", t.getProperty("status"));
			// For each mail, in index order, the task passes on the body first and then the
			// attachment, both carrying that mail's subject.
			assertEquals(Arrays.asList("0_body.txt", "0_a_from_.bin", "1_body.txt", "1_b_from_.bin"), Jobs.values(Jobs.out(t, "mail"), "name"));
			assertEquals(Arrays.asList("subject a", "subject a", "subject b", "subject b"), Jobs.values(Jobs.out(t, "mail"), "subject"));
			assertEquals("body b", Jobs.read(out + "/1_body.txt").trim());
			assertEquals("data b", Jobs.read(out + "/1_b_from_.bin"));
			// mail_read set to true leaves the SEEN flag on the message at the server.
			assertTrue(g.getReceivedMessages()[0].getFlags().contains(jakarta.mail.Flags.Flag.SEEN));
		}finally{
			g.stop();
		}
	}

	@Test
	void glacierIndexesTheVaultsArchives()throws Exception{
		// Archives are plain files in the vault folder. Each is paired with a ".desc" file naming
		// the path it holds.
		File vault = new File(Jobs.dir, "glacier_vaults/v1");
		vault.mkdirs();
		Files.writeString(new File(vault, "a1").toPath(), "abc");
		// a1's description is XML with a Base64 path (docs/a.txt), while b2's is a bare name. Both
		// forms are expected to resolve to a path.
		Files.writeString(new File(vault, "a1.desc").toPath(), "<m><v>1</v><p>" + java.util.Base64.getEncoder().encodeToString("docs/a.txt".getBytes()) + "</p></m>");
		Files.writeString(new File(vault, "b2").toPath(), "defg");
		Files.writeString(new File(vault, "b2.desc").toPath(), "b.txt");
		Properties t = Jobs.run(Jobs.job(Jobs.task("Glacier", "inventory", "url", "glacier://v1/", "wait_till_complete", "true")), new Vector());
		assertEquals("completed", t.getProperty("status"));
		Vector out = Jobs.out(t, "inventory");
		// The items are compared as a set because the order of the two archives is not fixed. Each
		// entry joins url, archiveId and byte size.
		assertEquals(Set.of("glacier://v1/docs/a.txt:a1:3", "glacier://v1/b.txt:b2:4"), new HashSet(Arrays.asList(
			Jobs.values(out, "url").get(0) + ":" + Jobs.values(out, "archiveId").get(0) + ":" + Jobs.values(out, "size").get(0),
			Jobs.values(out, "url").get(1) + ":" + Jobs.values(out, "archiveId").get(1) + ":" + Jobs.values(out, "size").get(1))));
		// The inventory also writes an index entry under glacier_root at the archive's path,
		// recording the archiveId it came from.
		assertEquals("a1", ((Properties)Common.readXMLObject(new File(System.getProperty("crushftp.glacier_root"), "v1/docs/a.txt"))).getProperty("archiveId"));
	}
}
