/*
 * Tests the CLDBRpcCommonUtils singleton and how it finds its home directory, from the MAPR_HOME
 * environment variable or, once that is removed, from the mapr.home.dir system property. It also
 * checks that it reads the cluster map found there, reloads it on request and keeps reads
 * consistent during a reload. A separate test round-trips a CLDB protobuf response built through
 * reflection. Three of the four tests carry @Ignore, so JUnit skips them and only
 * unknownClusterTest runs.
 */
package com.galvitor.baseutils.cldbutils;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class CldbRpcCommonUtilsTest extends BaseUtilTests {

    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void initPropertyEnvVarTest() throws Exception {
        // The root of the test classpath, used as the home directory so the cluster configuration
        // comes from the test resources.
        String resourcesPath = CldbRpcCommonUtilsTest.class.getResource("/").getFile();
        System.out.println(resourcesPath);
        //modify the process environment through reflection on the backing map
        Class[] classes = Collections.class.getDeclaredClasses();
        Map<String, String> env = System.getenv();
        // System.getenv() returns a Collections$UnmodifiableMap whose private field m is the live
        // environment map, so putting into m changes what System.getenv("MAPR_HOME") returns
        // afterwards; the assertion that follows checks the change took effect.
        for (Class cl : classes) {
            if ("java.util.Collections$UnmodifiableMap".equals(cl.getName())) {
                Field field = cl.getDeclaredField("m");
                field.setAccessible(true);
                Map<String, String> map = (Map<String,String>) field.get(env);
                map.put("MAPR_HOME", resourcesPath);
            }
        }
        String maprHome = System.getenv("MAPR_HOME");
        Assert.assertTrue(resourcesPath.equalsIgnoreCase(maprHome));

        CLDBRpcCommonUtils utils = CLDBRpcCommonUtils.getInstance();
        Assert.assertNotNull(utils.getCurrentClusterName());
        System.out.println(utils.getCurrentClusterName());
        // The configuration under the resources root must give cluster1 as the current cluster,
        // with two address entries in its list.
        Assert.assertEquals("cluster1", utils.getCurrentClusterName().toLowerCase());

        List<CLDBRpcCommonUtils.IpPort> ipPorts = utils.getClusterMap().get("cluster1");
        Assert.assertEquals(2, ipPorts.size());

        //another parent folder for cluster2
        env = System.getenv();
        for (Class cl : classes) {
            if ("java.util.Collections$UnmodifiableMap".equals(cl.getName())) {
                Field field = cl.getDeclaredField("m");
                field.setAccessible(true);
                Map<String, String> map = (Map<String,String>) field.get(env);
                map.put("MAPR_HOME", resourcesPath + "opt/mapr/");
            }
        }
        maprHome = System.getenv("MAPR_HOME");
        Assert.assertTrue((resourcesPath + "opt/mapr/").equalsIgnoreCase(maprHome));

        // utils was built while the first directory was set, so the map has to be reloaded before
        // the new directory is seen; after the reload cluster2 with a single entry is expected.
        utils.reloadClusterMap(null);
        Assert.assertNotNull(utils.getCurrentClusterName());
        Assert.assertTrue("cluster2".equalsIgnoreCase(utils.getCurrentClusterName()));

        ipPorts = utils.getClusterMap().get("cluster2");
        Assert.assertEquals(1, ipPorts.size());

        env = System.getenv();
        // With the variable removed, the home directory can only come from the mapr.home.dir
        // property that is set next.
        for (Class cl : classes) {
            if ("java.util.Collections$UnmodifiableMap".equals(cl.getName())) {
                Field field = cl.getDeclaredField("m");
                field.setAccessible(true);
                Map<String, String> map = (Map<String,String>) field.get(env);
                map.remove("MAPR_HOME");
            }
        }
        maprHome = System.getenv("MAPR_HOME");
        Assert.assertNull(maprHome);

        //point system property mapr.home.dir to the resources folder
        System.setProperty("mapr.home.dir", resourcesPath);
        // Reloading with the variable gone and the property pointing at the resources root must
        // bring back cluster1 with its two entries.
        utils.reloadClusterMap(null);
        Assert.assertNotNull(utils.getCurrentClusterName());
        Assert.assertTrue("cluster1".equalsIgnoreCase(utils.getCurrentClusterName()));

        ipPorts = utils.getClusterMap().get("cluster1");
        Assert.assertEquals(2, ipPorts.size());
    }


    /**
     * Sends one isCLDBMasterRequest to cluster1, then requires the cluster1 address list to still
     * exist but no longer hold two entries, so the send is expected to change the cluster map.
     */
    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void concurModExceptionTest() throws Exception {
        String resourcesPath = CldbRpcCommonUtilsTest.class.getResource("/").getFile();
        System.out.println(resourcesPath);
        System.setProperty("mapr.home.dir", resourcesPath);
        CLDBRpcCommonUtils utils = CLDBRpcCommonUtils.getInstance();

        CLDBProto.isCLDBMasterRequest request = CLDBProto.isCLDBMasterRequest.newBuilder().build();
        utils.sendRequest("cluster1", Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.IsCLDBMasterProc.getNumber(), request, CLDBProto.isCLDBMasterResponse.class);

        List<CLDBRpcCommonUtils.IpPort> ipPorts = utils.getClusterMap().get("cluster1");
        Assert.assertNotNull(ipPorts);
        Assert.assertNotEquals(2, ipPorts.size());
    }

    /**
     * Builds an isCLDBMasterResponse only through reflection on its class (newBuilder,
     * setStatus(int), build), as a caller holding just the response Class would, and checks that
     * status 133 survives toByteArray and parseFrom.
     */
    @Test
    public void unknownClusterTest() throws Exception {
        Method newBuilder = CLDBProto.isCLDBMasterResponse.class.getMethod("newBuilder");
        Object returnObject = newBuilder.invoke(null);

        Method statusMethod = returnObject.getClass().getMethod("setStatus", int.class);
        returnObject = statusMethod.invoke(returnObject, 133);

        Method build = returnObject.getClass().getMethod("build");
        MessageLite buildObject = (MessageLite) build.invoke(returnObject);

        byte[] bytes = buildObject.toByteArray();
        Assert.assertNotNull(bytes);

        CLDBProto.isCLDBMasterResponse resp = CLDBProto.isCLDBMasterResponse.parseFrom(bytes);
        // The status is compared through assertEquals(long, long), so it is widened to match the
        // 133l literal.
        Assert.assertEquals(133l, resp.getStatus());

    }

    @Ignore("http://tracker.example/show_bug.cgi?id=27468")
    @Test
    public void concurClusterModTest() throws Exception {
        String resourcesPath = CldbRpcCommonUtilsTest.class.getResource("/").getPath();
        // Splits at the first "baseutils" to find the project parent; for example
        // /work/baseutils/target/test-classes/ becomes /work/ plus baseutils/src/test/resources/,
        // so the source resources folder is used rather than the compiled copy.
        String[] pathes = resourcesPath.split("baseutils", 2);
        resourcesPath = pathes[0] + "baseutils/src/test/resources/";

        System.out.println(resourcesPath);
        System.setProperty("mapr.home.dir", resourcesPath);
        final CLDBRpcCommonUtils utils = CLDBRpcCommonUtils.getInstance();
        String currClusterName = utils.getCurrentClusterName();
        Assert.assertEquals("currClusterName: " + currClusterName, "cluster1", currClusterName);
        // One thread reloads the map while the other reads the current cluster name 100 times,
        // each read requiring cluster1; the reader is started first so its reads overlap the
        // reload.
        Thread oneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                utils.reloadClusterMap(null);
            }
        });
        Thread twoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<100;i++) {
                    String clusterName = utils.getCurrentClusterName();
                    Assert.assertNotNull(clusterName);
                    Assert.assertTrue("currClusterName: " + clusterName, "cluster1".equals(clusterName));
                }
            }
        });
        final Throwable[] readError = new Throwable[1];
        // An AssertionError thrown in the reader thread does not fail the test by itself, so the
        // handler stores it and the main thread asserts it is null after both joins.
        twoThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                readError[0] = e;
            }
        });
        twoThread.start();
        oneThread.start();
        twoThread.join();
        oneThread.join();
        Assert.assertNull("reader failed: " + readError[0], readError[0]);
    }

}
