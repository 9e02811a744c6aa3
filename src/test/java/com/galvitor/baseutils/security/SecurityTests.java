/*
 * Tests ticket merging through MergeAndGenerateTicketFile. setUpBeforeClass writes a random server
 * key to /tmp/key-file and a root ticket for cluster "default" lasting MAX_EXPIRY_TIME to
 * /tmp/ticket-file, and registers both. tearDownAfterClass deletes both files. Each test merges
 * one input (none, the shared ticket file, a two-cluster file or an empty file) into a root ticket
 * lasting 30000 ms. It then decodes every output line of the form "cluster encodedTicket" to check
 * the user and expiry. All three tests carry @Ignore, so JUnit skips them, and the per-test setUp
 * and tearDown do nothing.
 */
package com.galvitor.baseutils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MutableInt;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class SecurityTests extends BaseUtilTests {
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {          
        MutableInt err = new MutableInt();
        // The key file is written and registered before GenerateTicketAndKey below, which asks for
        // the same ServerKey type.
        Security.Key k = com.galvitor.security.Security.GenerateRandomKey();
        byte[] fileData;

        /* Generate key file */
        fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(k.toByteArray(), err);
        FileOutputStream fout = new FileOutputStream("/tmp/key-file");
        fout.write(fileData);
        fout.write("\n".getBytes("UTF-8"));        
        fout.close();  
        
        System.out.println(com.galvitor.security.Security.ByteArrayToString("Key", k.getKey().toByteArray()));

        com.galvitor.security.Security.SetKeyFile(Security.ServerKeyType.ServerKey, "/tmp/key-file"); 

        int[] gids = new int[1];
        gids[0] = 0;
        
        TicketOptionalParams tOptionalParams= new TicketOptionalParams();
    	tOptionalParams.setIsExternal(true);
    	// The ticket is for user root with uid 0 and the single group 0, is marked external and
    	// lasts MAX_EXPIRY_TIME.
    	Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey, "root", 0, gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L,
        		tOptionalParams, err);
       
        fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);                
         
        // The trailing space is the separator, so the line reads "default <encoded ticket>" and
        // later splits on a space into exactly two fields.
        String clusterName = "default ";
       
        fout = new FileOutputStream("/tmp/ticket-file");
        fout.write(clusterName.getBytes("UTF-8"));
        
        fout.write(fileData);
        fout.write("\n".getBytes("UTF-8"));
        fout.close();  
        
        // Registers the ticket file; testMergeTicket later reads /tmp/ticket-file back as its
        // merge input.
        com.galvitor.security.Security.SetTicketAndKeyFile("/tmp/ticket-file");
        
        System.out.println("Calling GetTicketAndKeyForCluster");
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        File delFile = new File("/tmp/key-file");
        
        // canWrite is false for a missing file, so delete is only tried on a file that exists and
        // can be written.
        if (delFile.canWrite()) 
            delFile.delete();
        
        File delTicketFile = new File("/tmp/ticket-file");
        
        if (delTicketFile.canWrite()) 
            delTicketFile.delete();
    }

    @Before
    public void setUp() throws Exception { }

    @After
    public void tearDown() throws Exception { }

    /**
     * Runs the merge twice, first with a null input stream and then with the one-line ticket file
     * from setUpBeforeClass, and both times requires a single default line whose ticket has user
     * root and expiry 30.
     */
    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void testMergeTicket() throws Exception {
        String line;
        
        // Test generation of new ticket file when input stream is null
        DataOutputStream dout = new DataOutputStream(new FileOutputStream(new File("/tmp/repro-ticket")));
        
        // 30000L is in milliseconds, and the checks below require getExpiryTime() to be 30, which
        // is 30000 / 1000, so the stored expiry is expected in seconds.
        com.galvitor.security.Security.MergeAndGenerateTicketFile(null, "root", 30000L, dout);
        assertNotNull(dout);
        dout.close();
        
        File ticketFile = new File("/tmp/repro-ticket");
        assertNotNull(ticketFile);
        assertTrue(ticketFile.canRead());
        
        BufferedReader fis = new BufferedReader(new InputStreamReader(new FileInputStream(ticketFile), "UTF-8"));
        boolean readLine = false;
        MutableInt err = new MutableInt();
        
        // assertFalse(readLine) fails if a second line appears and assertTrue after the loop fails
        // if there was none, so exactly one line is required.
        while((line = fis.readLine()) != null) {
            assertFalse(readLine);
            String lines[] = line.split(" ");
            assertNotNull(lines);
            assertEquals(lines.length, 2);
            assertEquals("default", lines[0]);
            
            // The second field is decoded with the key-file decoder; the test requires err to stay
            // 0 and the bytes to parse as a TicketAndKey.
            byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(lines[1].getBytes(), err);
            assertTrue(err.GetValue() == 0);
            Security.TicketAndKey tk = Security.TicketAndKey.parseFrom(ticketBytes);
            assertTrue(tk.getUserCreds().getUserName().equals("root"));
            assertEquals(tk.getExpiryTime(), 30);
            readLine = true;
        } 
        assertTrue(readLine);
        fis.close(); 
        ticketFile.delete();
        dout = new DataOutputStream(new FileOutputStream(new File("/tmp/repro-ticket")));
        // The input now holds one default entry lasting MAX_EXPIRY_TIME, yet the output must still
        // be a single default line with expiry 30, so the entry is replaced, not added beside the
        // old one.
        DataInputStream dis = new DataInputStream(new FileInputStream("/tmp/ticket-file"));
          
        com.galvitor.security.Security.MergeAndGenerateTicketFile(dis, "root", 30000L, dout);
        ticketFile = new File("/tmp/repro-ticket");
        assertNotNull(ticketFile);
        assertTrue(ticketFile.canRead());
        dout.close();
        readLine = false; 
        
        fis = new BufferedReader(new InputStreamReader(new FileInputStream("/tmp/repro-ticket"), "UTF-8"));
        
        while((line = fis.readLine()) != null) {
            assertFalse(readLine);
            String lines[] = line.split(" ");
            assertNotNull(lines);
            assertEquals(lines.length, 2);
            assertTrue(lines[0].equals("default"));
            
            byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(lines[1].getBytes(), err);
            assertTrue(err.GetValue() == 0);
            Security.TicketAndKey tk = Security.TicketAndKey.parseFrom(ticketBytes);
            assertTrue(tk.getUserCreds().getUserName().equals("root"));
            assertEquals(tk.getExpiryTime(), 30);
            readLine = true;
        }
        assertTrue(readLine);
        
        fis.close();
        dis.close();
        ticketFile.delete();
    }

    /**
     * Writes two lines, default and cluster1, with the same root ticket lasting MAX_EXPIRY_TIME,
     * and merges them; the output must keep both lines in that order, with only default given the
     * new 30 second expiry and cluster1 keeping MAX_EXPIRY_TIME.
     */
    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void testMergeTicket2() throws Exception {
        MutableInt err = new MutableInt();
        byte[] fileData;
        int[] gids = new int[1];
        gids[0] = 0;        
        TicketOptionalParams tOptionalParams= new TicketOptionalParams();
    	tOptionalParams.setIsExternal(true);
    	Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey, "root", 0, 
    			gids,
    			com.galvitor.security.Security.MAX_EXPIRY_TIME,
    			0L, tOptionalParams, err);
       
        fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);

        String clusterName = "default ";
        
        /* Write two clusters into the input ticket file and verify that the
         * new ticket file keeps an entry for each of them.
         */
        File tempTicket = new File("/tmp/ticket-file2");
        FileOutputStream fout = new FileOutputStream("/tmp/ticket-file2");
        fout.write(clusterName.getBytes("UTF-8"));
        fout.write(fileData);
        fout.write("\n".getBytes("UTF-8"));
        
        /* Write second cluster*/
        fout.write("cluster1 ".getBytes("UTF-8"));
        fout.write(fileData);
        fout.write("\n".getBytes("UTF-8"));
        fout.close();
        // Registers the two-cluster file as the ticket file before the merge reads it.
        com.galvitor.security.Security.SetTicketAndKeyFile("/tmp/ticket-file2");     
        
        DataInputStream dis = new DataInputStream(new FileInputStream("/tmp/ticket-file2"));
        DataOutputStream dout = new DataOutputStream(new FileOutputStream(new File("/tmp/repro-ticket")));
        com.galvitor.security.Security.MergeAndGenerateTicketFile(dis, "root", 30000L, dout);
        assertNotNull(dout);
        dout.close();        
        dis.close();
        
        File ticketFile = new File("/tmp/repro-ticket");
        assertNotNull(ticketFile);
        assertTrue(ticketFile.canRead());
        
        BufferedReader fis = new BufferedReader(new InputStreamReader(new FileInputStream(ticketFile), "UTF-8"));        
        String line;
        int linesCount = 0;
        
        // linesCount picks the check for each line, and the final assertion requires exactly two
        // lines.
        while((line = fis.readLine()) != null) {
            linesCount++;
            String lines[] = line.split(" ");
            assertNotNull(lines);
            assertEquals(lines.length, 2);
            
            if (linesCount == 1) {
                assertEquals("default", lines[0]);            
                byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(lines[1].getBytes(), err);
                assertTrue(err.GetValue() == 0);
                Security.TicketAndKey tk = Security.TicketAndKey.parseFrom(ticketBytes);
                assertEquals("root", tk.getUserCreds().getUserName());
                assertEquals(30, tk.getExpiryTime());
            }
            if (linesCount == 2) {
                assertTrue(lines[0].equals("cluster1"));
                
                byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(lines[1].getBytes(), err);
                assertTrue(err.GetValue() == 0);
                Security.TicketAndKey tk = Security.TicketAndKey.parseFrom(ticketBytes);
                assertTrue(tk.getUserCreds().getUserName().equals("root"));
                assertEquals(tk.getExpiryTime(), com.galvitor.security.Security.MAX_EXPIRY_TIME);                
            }
        } 
        assertEquals(linesCount, 2);
        fis.close();
        ticketFile.delete();
        tempTicket.delete();
    }

    /**
     * An empty input file must give the same result as the null input in testMergeTicket: one
     * default line for root with expiry 30.
     */
    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void testMergeTicket3() throws Exception {
        String line;
        
        // Test generation of new ticket file when input file is empty
        File ticketFile = new File("/tmp/ticket-file3");
        // createNewFile leaves an existing file as it is, so the empty-input case needs
        // /tmp/ticket-file3 not to exist beforehand.
        ticketFile.createNewFile(); // create an empty file. 
        DataInputStream dis = new DataInputStream(new FileInputStream("/tmp/ticket-file3"));
        
        File ticketReproFile = new File("/tmp/repro-ticket");
        DataOutputStream dout = new DataOutputStream(new FileOutputStream(new File("/tmp/repro-ticket")));
        
        com.galvitor.security.Security.MergeAndGenerateTicketFile(dis, "root", 30000L, dout);
        assertNotNull(dout);
        dout.close();
        dis.close();
        boolean readLine = false;
        MutableInt err = new MutableInt();
        
        BufferedReader fis = new BufferedReader(new InputStreamReader(new FileInputStream("/tmp/repro-ticket"), "UTF-8"));
        
        while((line = fis.readLine()) != null) {
            assertFalse(readLine);

            String lines[] = line.split(" ");            
            assertNotNull(lines);
            assertEquals(lines.length, 2);
            assertEquals("default", lines[0]);
            
            byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(lines[1].getBytes(), err);
            assertTrue(err.GetValue() == 0);
            Security.TicketAndKey tk = Security.TicketAndKey.parseFrom(ticketBytes);
            assertTrue(tk.getUserCreds().getUserName().equals("root"));
            assertEquals(tk.getExpiryTime(), 30);
            readLine = true;
        }
        assertTrue(readLine);
        
        fis.close();
        // Removes both temporary files; the shared /tmp/ticket-file is left for
        // tearDownAfterClass.
        ticketFile.delete();
        ticketReproFile.delete();
    }
}
