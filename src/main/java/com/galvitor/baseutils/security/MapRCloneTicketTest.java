/*
 * Creates a random server key and a root ticket under /tmp, then clones that ticket into a second
 * file with a new expiry. main loads the native client library and sets up basic log4j logging.
 * setUp then writes the key file and the ticket file and registers both with Security.
 * generateMapRLoginTicket then reads the ticket file back and writes its clone beside it with a
 * .new suffix. The clone step needs setUp to have run first, because it opens the ticket file that
 * setUp writes.
 */
package com.galvitor.baseutils.security;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;

public class MapRCloneTicketTest {

	/**
	 * default MapR ticket expiry in milliseconds. 7 days
	 */
	public static final long DEFAULT_MAPR_TICKET_EXPIRY = 7 * 24 * 60 * 60
			* 1000L;
	
	public static final String TEST_TICKET_FILE = "/tmp/ticket-file";
	
	public static final String TEST_KEY_FILE = "/tmp/key-file";

	/**
	 * Opens the ticket file for reading and TEST_TICKET_FILE + ".new" for writing, then asks
	 * Security.CloneAndGenerateTicketFile to copy the ticket into the new file with a fresh
	 * expiry; any Throwable is rethrown as an IOException naming the user, and the finally block
	 * closes both streams.
	 */
	public static void generateMapRLoginTicket() throws Exception {
		String userName = System.getProperty("user.name");

		System.out.println("Generating MapR ticket for user " + userName + " at "+ TEST_TICKET_FILE);
		DataInputStream fsin = new DataInputStream(new FileInputStream(TEST_TICKET_FILE));
		DataOutputStream outTicket = new DataOutputStream(new FileOutputStream(TEST_TICKET_FILE+
						".new"));
		// The expiry is an absolute time: now plus 604,800,000 ms, from 7 * 24 * 60 * 60 seconds
		// times 1000L.
		long expiration = System.currentTimeMillis()
				+ DEFAULT_MAPR_TICKET_EXPIRY;
		try {

			if (fsin != null) {
				System.out.println("Cloning existing ticket");
				Security.CloneAndGenerateTicketFile(fsin, expiration, outTicket);
			}

		} catch (Throwable t) {
			throw new IOException("Security Ticket for user: " + userName
					+ " failed", t);
		} finally {
			if (fsin != null) {
				fsin.close();
			}
			outTicket.close();
		}
	}

	public static void setUp() throws Exception {
		MutableInt err = new MutableInt();
		com.galvitor.fs.proto.Security.Key k = Security.GenerateRandomKey();
		byte[] fileData;

		/* Generate key file */
		fileData = Security.EncodeDataForWritingToKeyFile(k.toByteArray(), err);
		// The key file holds the encoded key followed by a newline.
		FileOutputStream fout = new FileOutputStream(TEST_KEY_FILE);
		fout.write(fileData);
		fout.write("\n".getBytes("UTF-8"));
		fout.close();

		// The key file is registered before GenerateTicketAndKey below, which asks for the same
		// ServerKey type.
		Security.SetKeyFile(com.galvitor.fs.proto.Security.ServerKeyType.ServerKey, TEST_KEY_FILE);

		int[] gids = new int[1];
		gids[0] = 0;

		// Generate ticket file
		TicketOptionalParams tOptionalParams= new TicketOptionalParams();
		tOptionalParams.setIsExternal(true);
		com.galvitor.fs.proto.Security.TicketAndKey ticketAndKey = Security.GenerateTicketAndKey(
				com.galvitor.fs.proto.Security.ServerKeyType.ServerKey, "root", 0,
				gids,
				Security.MAX_EXPIRY_TIME,
				0L,
				tOptionalParams,
				err);

		fileData = Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);
		// Each ticket line is the current cluster name, a space, then the encoded ticket, so a
		// reader can split it into those two fields.
		String clusterName = CLDBRpcCommonUtils.getInstance()
				.getCurrentClusterName();
		System.out.println("Current cluster name is " + clusterName);
		fout = new FileOutputStream(TEST_TICKET_FILE);
		fout.write(clusterName.getBytes("UTF-8"));
		fout.write(" ".getBytes("UTF-8"));
		fout.write(fileData);
		fout.write("\n".getBytes("UTF-8"));
		fout.close();

		// Registers the ticket file that generateMapRLoginTicket later reads as its input.
		Security.SetTicketAndKeyFile(TEST_TICKET_FILE);
	}

	public static void main(String[] args) throws Exception {

		System.loadLibrary("MapRClient");
		BasicConfigurator.configure();
		setUp();
		System.out.println("Cloning MapR ticket");
		generateMapRLoginTicket();
		System.out.println("Successfully cloned MapR ticket at "+TEST_TICKET_FILE+".new");
	}

}
