/*
 * Thread that re-sends a backup message for one chunk after a random pause. It retries with
 * doubling delays until the cloud counts at least the replication degree carried in the message
 * header.
 */
package protocols;

import channels.Message;

import java.util.Random;

import service.Cloud;
import service.Constants;

public class recoverChunkRepDegreeProtocol extends Thread {
    Cloud father;
    Message toSend;
    String fileId;
    String chunkNo;

    public recoverChunkRepDegreeProtocol(Cloud c, Message m){
        father = c;
        toSend = m;
        // The file id and chunk number are read from the header once, so run can use them in each
        // degree check.
        fileId = m.getHeader().getFileId();
        chunkNo = m.getHeader().getChunkNumber();
    }

    @Override
    public void run(){
        int numberOfTries = 0;
        int multiplier = 1;

        try {
            // Pauses 1 to 400 ms before the first send.
            waitRandomTime();
            while (numberOfTries < Constants.MAX_PUTCHUNK_MESSAGES) {
                // Build putchunkMessage and send it
                father.sendBackupMessage(toSend);

                Thread.sleep(1000 * multiplier);

                // Success needs the current count to reach the degree parsed from the header, for
                // example 2 stored copies for degree 2. After five failed tries the thread ends
                // without printing anything.
                if (father.getChunkCurrentRepDegree(fileId, chunkNo) >= Integer.parseInt(toSend.getHeader().getDegree())) {
                    // finished
                    System.out.println("replication degree for " + chunkNo + " restored.");
                    return;
                }

                multiplier *= 2; // update sequence of numbers
                numberOfTries++;
            }
        }
        catch (InterruptedException e){
            System.out.println(e.getMessage());
        }
    }

    public void waitRandomTime() throws InterruptedException {
        Random r = new Random();

        int low = 1;
        int high = 401;
        int result = r.nextInt(high-low) + low;
        Thread.sleep(result);
    }
}
