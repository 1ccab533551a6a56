/*
 * Command-line client that looks up a peer's remote RMI object and invokes one operation on it:
 * backup, restore, delete, reclaim or state. It checks the argument count before the lookup and
 * again for each operation after it, then prints the peer's reply string.
 */
package service;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class Client {

  private Client() {
  }

  public static void main(String[] args) {
    System.out.println("CLIENT");
    try {
      int argc = args.length;

      // Every call needs the access point and an operation, and no operation takes more than two
      // operands.
      if (argc < 2 || argc > 4) {
        print_usage();
        return;
      }

      // The access point has the form host:name; the host picks the registry and the name is the
      // binding looked up. Without a colon, reading index 1 throws and the outer catch prints the
      // exception.
      String[] acess_point = args[0].split(":");

      String ip = acess_point[0];
      String id = acess_point[1];
      String sub_protocol = args[1];

      Registry registry = LocateRegistry.getRegistry(ip);
      RMI rmi = (RMI) registry.lookup(id);

      String response;

      switch (sub_protocol) {
        case "BACKUP":
          if (argc != 4) {
            print_error_ops(sub_protocol);
            return;
          }

          String file_path = args[2];
          // A non-numeric degree throws NumberFormatException, which the outer catch reports.
          int replication_degree = Integer.parseInt(args[3]);

          response = rmi.backup(file_path, replication_degree);
          System.out.println("response: " + response);
          break;

        case "RESTORE":
          if (argc != 3) {
            print_error_ops(sub_protocol);
            return;
          }

          file_path = args[2];

          response = rmi.restore(file_path);
          System.out.println("response: " + response);
          break;

        case "DELETE":
          if (argc != 3) {
            print_error_ops(sub_protocol);
            return;
          }

          file_path = args[2];

          response = rmi.delete(file_path);
          System.out.println("response: " + response);
          break;

        case "RECLAIM":
          if (argc != 3) {
            print_error_ops(sub_protocol);
            return;
          }

          // The space is parsed as a long, so a non-numeric value also ends in the outer catch.
          long disk_space = Long.parseLong(args[2]);

          response = rmi.reclaim(disk_space);
          System.out.println("response: " + response);
          break;

        case "STATE":
          if (argc != 2) {
            print_error_ops(sub_protocol);
            return;
          }

          response = rmi.state();
          System.out.println("response: " + response);
          break;
      }
    } catch (Exception e) {
      // Registry, lookup, remote and parse failures all end here as one line on standard error.
      System.err.println("Client exception: " + e.toString());
    }
  }

  /**
   * Prints the general help, shown when there are fewer than 2 or more than 4 arguments.
   */
  public static void print_usage() {
    System.out.println("Usage: :\n");
    System.out.println("  java Client <peer_ap> <operation> <opnd_1> <opnd_2> \n");
    System.out.println("  - <peer_ap> -> peer's acess point\n");
      System.out.println("  - <operation> -> Subprotocol ops: BACKUP, RESTORE, DELETE, RECLAIM;  Enhancements: ops with ENH in the end. State: STATE \n");
    System.out.println("  - <opnd_1> -> path name of the file or in case of op RECLAIM the max amout of disk space\n");
    System.out.println("  - <opnd_2>* -> integer that specifies the desired replication degree\n");
  }

  /**
   * Prints the expected form for a known operation given the wrong number of operands; any other
   * name falls through to the final unknown-op line.
   */
  public static void print_error_ops(String error) {
    switch (error) {
      case "BACKUP":
        System.out.println("ERROR on BACKUP format. Must be:\n");
        System.out.println("> BACKUP <file_path> <replication_degree>");
        return;

      case "RESTORE":
        System.out.println("ERROR on RESTORE format. Must be:\n");
        System.out.println("> RESTORE <file_path>");
        return;

      case "DELETE":
        System.out.println("ERROR on DELETE format. Must be:\n");
        System.out.println("> DELETE <file_path>");
        return;

      case "RECLAIM":
        System.out.println("ERROR on RECLAIM format. Must be:\n");
        System.out.println("> RECLAIM <disk_space>");
        return;

      case "STATE":
        System.out.println("ERROR on STATE format. Must be:\n");
        System.out.println("> STATE");
        return;
    }

    System.out.println("ERROR. Unkown op");
  }
}
