/*
 * Sends a prepared backup message for one chunk over and over until the cloud reports that the
 * chunk's replication degree was reached, then records the chunk there. It runs as a Callable
 * whose Boolean result tells whether it succeeded.
 */
package protocols;

import channels.Message;

import java.util.concurrent.Callable;

import service.Chunk;
import service.Cloud;
import service.Constants;

public class BackupChunkProtocol implements Callable<Object> {
  Cloud storage;
  Chunk chunk;
  int repDegree;
  Message builtChunkMessage;

  public BackupChunkProtocol(Cloud c, Chunk chunkToBeStored, Message m, int replication_degree) {
    storage = c;
    chunk = chunkToBeStored;
    repDegree = replication_degree;
    builtChunkMessage = m;
  }

  @Override
  public Object call() throws Exception {
    int numberOfTries = 0;
    int multiplier = 1;

    // Only a header the cloud accepts as awaiting stores enters the retry loop; otherwise the
    // method goes straight to the error line and returns false.
    if (storage.insertAwaitingStoreFile(builtChunkMessage.getHeader())) {
      while (numberOfTries < Constants.MAX_PUTCHUNK_MESSAGES) {
        // Build putchunkMessage and send it
        storage.sendBackupMessage(builtChunkMessage);

        // Waits 1, 2, 4, 8 and then 16 seconds, so five unanswered tries take 31 seconds before
        // giving up.
        Thread.sleep(1000 * multiplier);

        if (storage.wasTheRepDegreeMatched(chunk)) {
          // finished
          storage.addChunk(chunk);
          System.out.println(chunk.getChunkNumber() + " replication degree matched!");
          return true;
        }

        multiplier *= 2; // update sequence of numbers
        numberOfTries++;
      }
    }

    System.out.println("ERROR: " + chunk.getFileId() + " replication degree not matched!");
    return false;
  }
}
