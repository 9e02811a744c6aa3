/*
 * Stand-in CLDB server for CLDBRpcCommonUtils.sendRequest: it is the cluster's only CLDB, so it
 * answers IsCLDBMasterProc of CldbProgramId with an isCLDBMasterResponse of status 0, and closes
 * the connection on anything else. Run with Java's single-file launcher:
 *   java -cp target/classes:$(cat target/classpath.txt) stubs/CldbServer.java <port>
 * Request: int program id, int procedure id, int length, the request; reply: int length, the
 * response.
 */

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CldbServer {
  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("Usage: java stubs/CldbServer.java <port>");
      System.exit(1);
    }
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Stand-in CLDB listening on " + server.getLocalSocketAddress());
      while (true) {
        try (Socket socket = server.accept()) {
          DataInputStream in = new DataInputStream(socket.getInputStream());
          int programId = in.readInt();
          int procId = in.readInt();
          byte[] request = new byte[in.readInt()];
          in.readFully(request);
          if (programId != Common.MapRProgramId.CldbProgramId.getNumber()
              || procId != CLDBProto.CLDBProg.IsCLDBMasterProc.getNumber()) {
            System.out.println("Closing on unknown request " + programId + "/" + procId);
            continue;
          }
          CLDBProto.isCLDBMasterRequest.parseFrom(request);
          byte[] reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).build().toByteArray();
          DataOutputStream out = new DataOutputStream(socket.getOutputStream());
          out.writeInt(reply.length);
          out.write(reply);
          out.flush();
        } catch (IOException e) {
          System.out.println("Connection failed: " + e);
        }
      }
    }
  }
}
