/*
 * Publishes data to a Kafka topic for each input item that matches the source filter. A
 * KafkaProducer is built from prefs, with SASL PLAIN authentication over plaintext or SSL only
 * when a username is set. Either one templated message is sent for the first matching item, or
 * each matching file is downloaded through a GenericClient and streamed to the topic in chunks,
 * with sendData waiting for each acknowledgement. The producer is closed whenever run ends, even
 * after a failure.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaTask extends Task{
	
	public KafkaTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go(){
		run();
		return null;
	}

	public void run() {
		KafkaProducer producer = null;
		try{
			Properties fake_item = null;
			// placeholder item so a custom topic message can be sent without input items
			if( items.size() == 0 ){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			
			Properties props = new Properties();
			// The broker address is host:port, defaulting to localhost:9092; keys are strings and
			// values raw bytes, and sends block at most 10 s while each request waits up to 20 s.
			props.put("bootstrap.servers", new StringBuffer().append(prefs.getProperty("kafka_host", "localhost")).append(":").append(prefs.getProperty("kafka_port", "9092")).toString());
			props.put("client.id", "CrushFTP");
			props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
			
			props.put("max.block.ms", "10000");
			props.put("request.timeout.ms", "20000");
			
			if(!prefs.getProperty("kafka_username", "").equals("")){
				if(prefs.getProperty("kafka_ssl", "false").equals("false")){
					props.put("security.protocol","SASL_PLAINTEXT");
				}else{
					props.put("security.protocol", "SASL_SSL");
					if(!prefs.getProperty("kafka_keystore_path", "").equals("")){
					props.put("ssl.keystore.location", prefs.getProperty("kafka_keystore_path", ""));
					props.put("ssl.keystore.password", Common.encryptDecrypt(prefs.getProperty("kafka_keystore_pass", ""), false));}
					// With no truststore path the JVM's own cacerts is used, with the JDK default
					// password changeit unless one is given.
					if(prefs.getProperty("kafka_truststore_path", "").equals("")){
						props.put("ssl.truststore.location", new StringBuffer().append(System.getProperty("java.home")).append("/lib/security/cacerts").toString());
						if(prefs.getProperty("kafka_truststore_pass", "").equals("")){
							props.put("ssl.truststore.password","changeit");
						}else{
							props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
						}
					}else{
					props.put("ssl.truststore.location", prefs.getProperty("kafka_truststore_path", ""));
					props.put("ssl.truststore.password", Common.encryptDecrypt(prefs.getProperty("kafka_truststore_pass", ""), false));
					}
					// Any value other than true sets an empty endpoint identification algorithm,
					// which stops Kafka checking the broker host name against its certificate.
					if(!prefs.getProperty("kafka_ssl_endpoint_algoritm", "true").equals("true")){
						props.put("ssl.endpoint.identification.algorithm", "");
					}
				}
				props.put("sasl.mechanism", "PLAIN");
				props.put("sasl.jaas.config", 
						new StringBuffer()
						.append("org.apache.kafka.common.security.plain.PlainLoginModule required \nusername=\"")
						.append(prefs.getProperty("kafka_username", ""))
						.append("\" \n")
						.append("password=\"")
						.append(Common.encryptDecrypt(prefs.getProperty("kafka_password", ""), false))
						.append("\";")
						.toString());
			}
			producer = new KafkaProducer(props);
		for( int x = 0; x < items.size(); x++ ){
			Start.checkStatus(tracker, this);
			Properties item = (Properties)items.elementAt(x);
			lastItem = item;
			String url = item.getProperty("url");
			boolean result = Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0);
			if(result ){
				Start.checkStatus(tracker, this);
				VRL vrl = new VRL(url);
				String name = replace_vars_line(prefs.getProperty("kafka_topic_name", "test"), item, info);
				// Custom message mode sends one message built from kafka_topic_message for the
				// first matching item, passes all items on unchanged and stops.
				if(prefs.getProperty("kafka_costum_topic","false").equals("true")){
					sendData(producer, name,prefs.getProperty("kafka_message_key", ""),replace_vars_line(prefs.getProperty("kafka_topic_message", ""), item, info).getBytes("UTF8"));
					newItems=items;
					break;
				}
				// Paths ending in a slash are skipped and not passed on.
				if(!vrl.getPath().endsWith("/")){
					msg("KafkaTask item :" + vrl.safe());
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null);
					setClientConfig(prefs, c, vrl);
					c.setupConfig(tempPrefs, item);
					if( c instanceof S3CrushClient )
						c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						c.login(vrl.getUsername(), vrl.getPassword(), "KafkaTask");
					
					Start.checkStatus(tracker, this);
					InputStream in = null;
					try{			
						in = c.download(vrl.getPath(), 0, -1, true);
						// e.g. a 150000-byte file goes out as messages of 65535, 65535 and 18930
						// bytes; copyOf trims each to bytes_read so stale buffer bytes are never
						// sent.
						byte[] b = new byte[65535];
						int bytes_read = 0;
						int count = 0;
						// each chunk of the file is sent as its own message, keyed by the chunk number
						while(bytes_read>=0){
							Start.checkStatus(tracker, this);
							bytes_read=in.read(b);
							if(bytes_read>0){
							sendData(producer,name, new StringBuffer().append(count).toString(),  Arrays.copyOf(b, bytes_read));
							count++;}
						}
					}catch(Exception e){
						// Errors whose text mentions "exists" are ignored and the item still
						// counts as sent; any other error is rethrown to failed().
						if( new StringBuffer().append(e).toString().toLowerCase().indexOf("exists") < 0 ){
							throw e;
						}
					}finally{
						if( in != null )
							in.close();
						// The stream is closed and the client logged out whether or not the
						// transfer fails.
						c.logout();
					}
					
					log(true, "true", item);
					addStat(item, true);

					newItems.add(item);

					// process_first stops after the first file sent.
					if( prefs.getProperty("process_first", "false").equals("true") ){
						break;
					}
				}
			}
		}
			// In custom message mode newItems is the items vector itself, so this also takes the
			// placeholder out of items.
			if( fake_item != null )
				newItems.remove(fake_item);
		}catch(Exception e){
			failed(e);
		}finally{
			if( producer != null )
				producer.close();
		}
	}

	/**
	 * Sends one record and blocks on get() until the broker acknowledges it, logging topic,
	 * partition and offset; a send failure is logged and rethrown, so run stops at the first
	 * record not written.
	 */
	public void sendData(KafkaProducer producer, String name, String key, byte[] value) throws Exception{
		ProducerRecord data = new ProducerRecord(name, key, value);
		RecordMetadata metadata = null;
		try {
			metadata = (RecordMetadata) producer.send(data).get();
			msg(" Producer1: Sent: {" + key + ":" + name + "}, topic: " + metadata.topic() + ", partition: " + 
					metadata.partition() + ", offset: " + metadata.offset());
					} catch (Exception e) {
					msg(e);
		            throw e;
		        }
    }
}
