/*
 * Registers MaprSaslProvider and checks that the standard Sasl factories then create a server and
 * a client for the MAPR-SECURITY mechanism. Both are created with no protocol, server name,
 * properties or callback handler. The test also checks that the server refuses to report
 * negotiated properties before any exchange.
 */
package com.galvitor.baseutils.sasl;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.security.maprsasl.MaprSaslProvider;

import java.security.Security;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestMapRSasl extends BaseUtilTests {

	@BeforeClass
	public static void setup_TestMapRSasl() {
		// Runs once before the tests so the mechanism can be found when Sasl looks up factories
		// among the installed providers.
		Security.addProvider(new MaprSaslProvider());
	}

	@Test
	public void testSaslClientServerInstantiation() throws SaslException {
		// Protocol, server name, properties and callback handler are all null here.
		SaslServer server = Sasl.createSaslServer("MAPR-SECURITY",
				null, null, null, null);
		Assert.assertNotNull(server);
		Assert.assertEquals("MAPR-SECURITY", server
				.getMechanismName());

		SaslClient client = Sasl.createSaslClient(
				new String[] { "MAPR-SECURITY" }, null, null, null,
				null, null);

		Assert.assertNotNull(client);
		Assert.assertEquals("MAPR-SECURITY", client
				.getMechanismName());

		// querying a negotiated property before authentication completes
		// must throw IllegalStateException.
		try {
			// Assert.fail throws an AssertionError, which this catch does not take, so only an
			// IllegalStateException lets the test pass.
			server.getNegotiatedProperty(Sasl.MAX_BUFFER);
			Assert.fail();
		} catch (IllegalStateException e) {
		}

	}

}
