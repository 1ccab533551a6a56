/*
 * Thread that answers for a stored chunk by building a CHUNK message that carries the chunk's
 * content. It sends the message on the cloud's restore channel after a short random pause.
 */
package protocols;

import channels.Message;
import channels.MessageHeader;

import java.util.Random;

import service.Chunk;
import service.Cloud;
import service.Constants;

public class SendChunkMessageProtocol extends Thread {
    Cloud father;
    Chunk toSend;

    public SendChunkMessageProtocol(Chunk c,Cloud f){
        father = f;
        toSend = c;
    }

    @Override
    public void run() {
        // The header fields go in this order: message type, protocol version, this peer's id, file
        // id and chunk number.
        String [] headerElements = new String [Constants.CHUNK_N_ARGS];
        headerElements[0] = Constants.CHUNK;
        headerElements[1] = father.getProtocolVersion();
        headerElements[2] = Integer.toString(father.getID());
        headerElements[3] = toSend.getFileId();
       headerElements[4] = toSend.getChunkNumber();

        //prepare the message to send
        try {
            MessageHeader h = new MessageHeader(headerElements.clone());
            Message m = new Message(h, toSend.getChunkContent());
            //waiting random time before answering
            waitRandomTime();
            // send the message
            father.restoreCh.sendMessage(m);
        }
        catch (InterruptedException e){
            // If the thread is interrupted during the pause, the message is not sent and only the
            // error is printed.
            System.out.println("Error in send message protocol -> "+e.getMessage());
        }
    }

    public void waitRandomTime() throws InterruptedException {
        Random r = new Random();

        int low = 1;
        int high = 401;
        // nextInt(400) yields 0 to 399, so the pause lasts 1 to 400 milliseconds.
        int result = r.nextInt(high-low) + low;
        Thread.sleep(result);
    }
}
