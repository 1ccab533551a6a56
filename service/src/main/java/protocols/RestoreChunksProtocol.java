/*
 * Requests one chunk by resending its header, with doubling waits between sends, until the cloud
 * reports the chunk restored. The Callable returns true on success and false once the tries run
 * out.
 */
package protocols;

import channels.MessageHeader;

import java.util.concurrent.Callable;

import service.Cloud;
import service.Constants;

public class RestoreChunksProtocol implements Callable<Object> {
  Cloud cloud;
  MessageHeader message_header;

  public RestoreChunksProtocol(Cloud c, MessageHeader mh) {
    cloud = c;
    message_header = mh;
  }

  @Override
  public Object call() throws Exception {

    int numberOfTries = 0;
    int multiplier = 1;

    while (numberOfTries < Constants.MAX_PUTCHUNK_MESSAGES) {
      // send the chunk request
      cloud.sendHeader(message_header);

      // Uses the same backoff as the backup retry: 1, 2, 4, 8 and 16 seconds across
      // MAX_PUTCHUNK_MESSAGES tries.
      Thread.sleep(1000 * multiplier);

      if (cloud.checkIfChunkWasRestored(message_header.getFileId(), message_header.getChunkNumber())) {
        // finished
        System.out.println(message_header.getChunkNumber() + " restored");
        return true;
      }

      multiplier *= 2; // update sequence of numbers
      numberOfTries++;
    }

    System.out.println("ERROR: " + message_header.getChunkNumber() + " could not be restored!");

    return false;
  }
}
