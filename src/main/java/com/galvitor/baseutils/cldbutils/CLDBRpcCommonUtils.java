package com.galvitor.baseutils.cldbutils;

import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The clusters of the home's conf/clusters.conf and their CLDB addresses, and requests to a
 * cluster's CLDB. Each line of clusters.conf is "<cluster name> <ip:port> [<ip:port> ...]"; the
 * first cluster is the current one.
 */
public class CLDBRpcCommonUtils {
  private static final Logger LOG = Logger.getLogger(CLDBRpcCommonUtils.class);

  private static final String DEFAULT_CLUSTER_NAME = "default";
  private static final int ENOENT = 2;
  private static final int ECONNREFUSED = 111;

  private static CLDBRpcCommonUtils instance;

  /** In file order, so the first key is the current cluster. Replaced whole on reload. */
  private volatile Map<String, List<IpPort>> clusterMap;

  public static class IpPort {
    private final String host;
    private final int port;

    IpPort(String host, int port) {
      this.host = host;
      this.port = port;
    }

    @Override
    public String toString() {
      return host + ":" + port;
    }
  }

  /**
   * The home folder: the MAPR_HOME environment variable, else the mapr.home.dir system property,
   * else /opt/mapr. Configuration files live in its conf folder.
   */
  public static String getMaprHome() {
    String home = System.getenv("MAPR_HOME");
    return home != null ? home : System.getProperty("mapr.home.dir", "/opt/mapr");
  }

  private CLDBRpcCommonUtils() {
    reloadClusterMap(null);
  }

  public static synchronized CLDBRpcCommonUtils getInstance() {
    if (instance == null) {
      instance = new CLDBRpcCommonUtils();
    }
    return instance;
  }

  public String getCurrentClusterName() {
    Map<String, List<IpPort>> clusters = clusterMap;
    return clusters.isEmpty() ? DEFAULT_CLUSTER_NAME : clusters.keySet().iterator().next();
  }

  public Map<String, List<IpPort>> getClusterMap() {
    return clusterMap;
  }

  /**
   * Reads the cluster list again from confFile, or from the home's conf/clusters.conf when it is
   * null. A missing file gives an empty map.
   */
  public void reloadClusterMap(String confFile) {
    File file = confFile != null ? new File(confFile) : new File(getMaprHome(), "conf/clusters.conf");
    Map<String, List<IpPort>> clusters = new LinkedHashMap<>();
    try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        String[] fields = line.trim().split("\\s+");
        if (fields[0].isEmpty()) {
          continue;
        }
        List<IpPort> ipPorts = new CopyOnWriteArrayList<>();
        for (int i = 1; i < fields.length; i++) {
          int colon = fields[i].lastIndexOf(':');
          ipPorts.add(new IpPort(fields[i].substring(0, colon), Integer.parseInt(fields[i].substring(colon + 1))));
        }
        clusters.put(fields[0], ipPorts);
      }
    } catch (IOException e) {
      LOG.info("Cannot read cluster list " + file + ": " + e);
    }
    clusterMap = Collections.unmodifiableMap(clusters);
  }

  /**
   * Sends the request to the cluster's CLDB addresses in order and returns the first reply. An
   * address that refuses the connection is dropped from the cluster's list. An unknown cluster
   * gives a response with status ENOENT, and one with no address left ECONNREFUSED.
   */
  public <T extends MessageLite> T sendRequest(String clusterName, int programId, int procId,
      MessageLite request, Class<T> responseClass) throws Exception {
    List<IpPort> ipPorts = clusterMap.get(clusterName);
    if (ipPorts == null) {
      return errorResponse(responseClass, ENOENT);
    }
    // The list is copied on write, so this loop walks a snapshot while refused addresses go.
    for (IpPort ipPort : ipPorts) {
      try (Socket socket = new Socket(ipPort.host, ipPort.port)) {
        byte[] data = request.toByteArray();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(programId);
        out.writeInt(procId);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return responseClass.cast(responseClass.getMethod("parseFrom", byte[].class).invoke(null, reply));
      } catch (ConnectException e) {
        LOG.warn("CLDB " + ipPort + " of cluster " + clusterName + " refused the connection");
        ipPorts.remove(ipPort);
      }
    }
    return errorResponse(responseClass, ECONNREFUSED);
  }

  private static <T extends MessageLite> T errorResponse(Class<T> responseClass, int status) throws Exception {
    Object builder = responseClass.getMethod("newBuilder").invoke(null);
    builder = builder.getClass().getMethod("setStatus", int.class).invoke(builder, status);
    return responseClass.cast(builder.getClass().getMethod("build").invoke(builder));
  }
}
